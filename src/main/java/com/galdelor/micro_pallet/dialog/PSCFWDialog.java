/*
 * Shows the firmware revision it was built with and collects options for the caller. onCreate
 * inflates the layout and finds the views, which it keeps in protected fields that a subclass may
 * change after calling super. onClick hands the left button's choices to the listener set through
 * setOnClickLeft and dismisses the dialog only for the right button.
 */
package com.galdelor.micro_pallet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdelor.micro_pallet.R;

/**
 * Firmware update options for the loaded image: its revision, notify-paced blocks, calibration
 * after the update and the real temperature to calibrate against. The left button hands them to
 * the listener and leaves closing to it; the right button closes the dialog.
 */
public class PSCFWDialog extends Dialog implements View.OnClickListener {

    private final String firmwareRev;
    private OnClickLeftDialogListener listenerLeft;

    protected TextView title;
    protected CheckBox notifyMode;
    protected CheckBox calibration;
    private EditText temperature;

    public PSCFWDialog(final Context context, final String firmwareRev) {
        super(context);
        this.firmwareRev = firmwareRev;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since a window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside no longer close the dialog, but it stays cancelable, so the back key
        // still does.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_firmware);

        title = (TextView) findViewById(R.id.dialog_title);
        notifyMode = (CheckBox) findViewById(R.id.dialog_fw_notify);
        calibration = (CheckBox) findViewById(R.id.dialog_fw_calibration);
        temperature = (EditText) findViewById(R.id.dialog_fw_temperature);
        ((TextView) findViewById(R.id.dialog_fw_revision)).setText("Firmware revision: " + firmwareRev);

        findViewById(R.id.dialog_button_left).setOnClickListener(this);
        findViewById(R.id.dialog_button_right).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // With no listener, the left button does nothing, and the dialog stays open either way.
        // The temperature is passed exactly as typed, possibly empty.
        if (v.getId() == R.id.dialog_button_left) {
            if (listenerLeft != null) {
                listenerLeft.onClickLeft(notifyMode.isChecked(), calibration.isChecked(),
                        temperature.getText().toString());
            }
        } else {
            // Every click other than the left button ends here, and the right button is the only
            // other view registered.
            dismiss();
        }
    }

    public interface OnClickLeftDialogListener {
        void onClickLeft(boolean enableNotifyMode, boolean enableCalibration, String temperature);
    }

    public void setOnClickLeft(final OnClickLeftDialogListener listenerLeft) {
        this.listenerLeft = listenerLeft;
    }
}
