package com.galdelor.micro_pallet.model;

import android.content.Context;

import com.galdelor.micro_pallet.util.PSCUtil;

public class PSCSettings {

    public static final String kSettings = "kSettings";
    private boolean useGPS = true;
    private boolean useDefaultName = true;
    private String gatewayName;

    /**
     * Default gateway name is the phone's own ID, not the Wi-Fi MAC that WifiManager reports:
     * newer Android releases return a fixed placeholder there, and none with Wi-Fi off.
     */
    public PSCSettings(Context context) {
        gatewayName = PSCUtil.getPhoneId(context);
    }

    public boolean isUseGPS() {
        return useGPS;
    }

    public void setUseGPS(boolean useGPS) {
        this.useGPS = useGPS;
    }

    public boolean isUseDefaultName() {
        return useDefaultName;
    }

    public void setUseDefaultName(boolean useDefaultName) {
        this.useDefaultName = useDefaultName;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }
}
