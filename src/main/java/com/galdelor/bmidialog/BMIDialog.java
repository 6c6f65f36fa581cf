/*
 * Shows an Android dialog whose layout is set by a BMIDialogType: one close button, two buttons,
 * or two buttons with a text field for a password. The constructors only store strings; onCreate
 * inflates the layout, looks up the views, widens the message margins for long text, applies the
 * per-type setup and points every button at this class. onClick calls the listener that matches
 * the pressed button's id and then always dismisses, while the back key calls the right-button
 * listener. Listeners may be set at any time before a click, but getEditText needs the views that
 * onCreate creates.
 */
package com.galdelor.bmidialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Custom Dialog
 */
public class BMIDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    /**
     * Read once in onCreate to choose the window setup; a null type throws NullPointerException at
     * the switch.
     */
    private final BMIDialogType type;

    /*
     One-Button Dialog Listener
     */
    private OnClickDialogListener listener;

    /*
     Two-Button Dialog Listener
     */
    private OnClickLeftDialogListener listenerLeft;
    /**
     * Also called by onBackPressed, so back acts like the right button.
     */
    private OnClickRightDialogListener listenerRight;

    /*
     Layout
     */
    private Button close;
    private LinearLayout twoButtonsPanel;
    private TextView title;
    private TextView message;

    /*
     Attributes
     */
    private String titleString;
    private String textString;
    private String leftButtonName;
    private String rightButtonName;

    /*
     Two-Button and Password Dialog Layout
     */
    private EditText editText;
    private Button btLeft;
    private Button btRight;

    private int[] data;

    /**
     * Set in onCreate from the message text; four or more lines trigger the wider margins.
     */
    private int lines;

    /*
     One-Button Dialog Constructor
     */
    public BMIDialog(final Context context, final BMIDialogType type, final String titleString,
                     final String textString) {
        // Button names stay null here, so a two-button or password type built this way keeps the
        // button text from the layout.
        super(context);
        this.context= context;
        this.type = type;
        this.titleString= titleString;
        this.textString= textString;
    }

    /*
     Two-Button and Password Dialog Constructor
     */
    public BMIDialog(final Context context, final BMIDialogType type, final String titleString,
                     final String textString, final String leftButtonName,
                     final String rightButtonName) {
        super(context);
        this.context= context;
        this.type = type;
        this.titleString= titleString;
        this.textString= textString;
        this.leftButtonName= leftButtonName;
        this.rightButtonName= rightButtonName;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close the dialog; the back key still does.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog);

        title = (TextView) findViewById(R.id.dialog_title);
        message = (TextView) findViewById(R.id.dialog_msg);
        close = (Button) findViewById(R.id.dialog_close);
        btLeft = (Button) findViewById(R.id.dialog_button_left);
        btRight = (Button) findViewById(R.id.dialog_button_right);
        twoButtonsPanel = (LinearLayout) findViewById(R.id.dialog_two_btn_panel);
        editText = (EditText) findViewById(R.id.editText);

        // adjust the message margins when there are four or more lines
        lines = textString == null ? 0 : textString.split("\n").length;
        if (lines >= 4) {
            // The cast needs the message view's parent in R.layout.dialog to be a RelativeLayout,
            // or it throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) message.getLayoutParams();
            params.setMargins(dpToPx(20), dpToPx(15), dpToPx(35), 0);
            message.setLayoutParams(params);
        }

        switch (type) {
            case DIALOG_ONE_BUTTON:
                configOneButtonWindow();
                break;
            case DIALOG_TWO_BUTTON:
                configTwoButtonWindow();
                break;
            case DIALOG_PASSWORD:
                configPasswordWindow();
                break;
        }

        // All three buttons get listeners whatever the type; buttons hidden by the setup cannot be
        // tapped.
        close.setOnClickListener(this);
        btLeft.setOnClickListener(this);
        btRight.setOnClickListener(this);
    }

    /*
     Back button Action.
     */
    @Override
    public void onBackPressed() {
        // The base call closes the dialog before the right listener runs.
        super.onBackPressed();
        if (listenerRight != null) listenerRight.onClickRight();
    }

    /*
     Button Action Event.
     */
    @Override
    public void onClick(final View v) {
        final int buttonID= v.getId();
        if (buttonID == R.id.dialog_button_left) {
            if (listenerLeft != null) listenerLeft.onClickLeft();
        } else if (buttonID == R.id.dialog_button_right) {
            if (listenerRight != null) listenerRight.onClickRight();
        } else if (buttonID == R.id.dialog_close) {
            if (listener != null) listener.onClick();
        }
        // Runs for every button, with or without a listener, so each click closes the dialog.
        dismiss();
    }

    /*========================================= Window Configuration ==========================================*/
    private void configOneButtonWindow() {
        if (titleString != null) title.setText(titleString);
        if (textString != null) message.setText(textString);
    }

    private void configPasswordWindow() {
        close.setVisibility(View.GONE);
        twoButtonsPanel.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the message's space in the layout, so the text set below is held but not
        // shown.
        message.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.VISIBLE);
        if (titleString != null) title.setText(titleString);
        if (textString != null) message.setText(textString);
        if (leftButtonName != null) btLeft.setText(leftButtonName);
        if (rightButtonName != null) btRight.setText(rightButtonName);
    }

    private void configTwoButtonWindow() {
        close.setVisibility(View.GONE);
        twoButtonsPanel.setVisibility(View.VISIBLE);
        if (titleString != null) title.setText(titleString);
        if (textString != null) message.setText(textString);
        if (leftButtonName != null) btLeft.setText(leftButtonName);
        if (rightButtonName != null) btRight.setText(rightButtonName);
    }
    /*=========================================================================================================*/

    /*
     Convert dp to px.
     */
    public int dpToPx(final int dp) {
        // Uses the system display density and truncates, e.g. 15 dp at density 2.625 gives 39.375,
        // returned as 39.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /*==================================================== Listeners ===============================================*/
    /*
     One Button Dialog
     */
    public interface OnClickDialogListener {
        void onClick();
    }

    /*
     Two Buttons Dialog
     */
    public interface OnClickLeftDialogListener {
        void onClickLeft();
    }

    public interface OnClickRightDialogListener {
        void onClickRight();
    }

    /*
     Un boton Set Listener
     */
    public void setOnClick(final OnClickDialogListener listener) {
        this.listener= listener;
    }

    /*
     Dos boton Set Listeners
     */
    public void setOnClickLeft(final OnClickLeftDialogListener listenerLeft) {
        this.listenerLeft= listenerLeft;
    }

    public void setOnClickRight(final OnClickRightDialogListener listenerRight) {
        this.listenerRight= listenerRight;
    }
    /*================================================================================================================*/

    public String getEditText() {
        // Throws NullPointerException before onCreate has run; after dismiss the view still holds
        // the typed text.
        return editText.getText().toString();
    }
}
