/*
 * Reuses PSCFWDialog's layout and buttons but hides both check boxes, so the left button passes on
 * only the typed temperature.
 */
package com.galdelor.micro_pallet.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galdelor.micro_pallet.R;

/**
 * The firmware dialog with only the real temperature field: calibration without an update.
 */
public class PSCCalibrateDialog extends PSCFWDialog {

    public PSCCalibrateDialog(final Context context, final String firmwareRev) {
        super(context, firmwareRev);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, which finds the views; before that the fields are null.
        title.setText(R.string.calibrate_dialog_title);
        notifyMode.setVisibility(View.GONE);
        calibration.setVisibility(View.GONE);
    }

    public interface OnClickLeftDialogListener {
        void onClickLeft(String temperature);
    }

    /**
     * This overloads, not overrides, the parent's setOnClickLeft and drops the two check box
     * states.
     */
    public void setOnClickLeft(final OnClickLeftDialogListener listenerLeft) {
        super.setOnClickLeft(new PSCFWDialog.OnClickLeftDialogListener() {
            @Override
            public void onClickLeft(boolean enableNotifyMode, boolean enableCalibration, String temperature) {
                listenerLeft.onClickLeft(temperature);
            }
        });
    }
}
