package com.galdelor.micro_pallet.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class PSCSettings {

    public static final String kSettings = "kSettings";
    private boolean useGPS = true;
    private boolean useDefaultName = true;
    private String gatewayName;

    /**
     * Default gateway name is the Wi-Fi MAC that WifiManager reports; newer Android releases
     * return a fixed placeholder there instead of the real hardware address.
     */
    public PSCSettings(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        gatewayName = info.getMacAddress();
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
