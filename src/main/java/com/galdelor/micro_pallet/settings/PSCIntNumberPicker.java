/*
 * Offers integer choices from min to max in steps, on a wheel whose positions run 0, 1, 2 and so
 * on. setValue converts a value to a position before the dialog is built. onCreateDialogView
 * labels each position min + position × step, and getValue converts the chosen position back. OK
 * writes -1 and then the position index, not the value.
 */
package com.galdelor.micro_pallet.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdelor.micro_pallet.R;

import java.util.ArrayList;
import java.util.List;

public class PSCIntNumberPicker extends DialogPreference {

    private final String TAG = getClass().getSimpleName();

    private int minValue = 0;
    private int maxValue = 100;
    private int step = 1;

    private String msg = "";

    private NumberPicker mNumberPicker;

    private int value;

    private final int DEFAULT_VALUE;

    public PSCIntNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRange(attrs);

        DEFAULT_VALUE = 0;

        setDialogLayoutResource(R.layout.picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // Two writes: -1 first, then the wheel position, an index rather than min + index ×
            // step.
            persistInt(-1);
            persistInt(mNumberPicker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, DEFAULT_VALUE);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setCancelable(false);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.picker_dialog, null);

        mNumberPicker = (NumberPicker) view.findViewById(R.id.personal_picker);

        List<String> valueSet = new ArrayList<>();
        // Labels stop at the last step not above max: min 0, max 10 and step 3 give "0", "3", "6"
        // and "9", so 9 is the largest choice.
        for (int i = minValue; i <= maxValue; i += step) {
            valueSet.add(String.format("%d", i));
        }

        String[] array = valueSet.toArray(new String[valueSet.size()]);

        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(array.length - 1);
        mNumberPicker.setDisplayedValues(array);
        // value holds the position stored by setValue, or 0, the first label.
        mNumberPicker.setValue(value);
        mNumberPicker.setWrapSelectorWheel(false);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        TextView tv = (TextView) view.findViewById(R.id.text_picker);
        tv.setText(msg);

        return view;
    }

    /**
     * Example: min 10, step 10 and value 35 give position 2, labelled "30".
     */
    protected void setValue(int value) {
        // The wheel index of value; integer division truncates toward zero.
        this.value = (value - minValue) / step;
    }

    protected int getValue() {
        // Inverse of setValue: position 2 with min 10 and step 10 gives 30. This needs the dialog
        // view to exist, and it leaves value holding this number rather than a position.
        this.value = (mNumberPicker.getValue() * step) + minValue;
        return value;
    }

    private void initRange(AttributeSet attrs) {

        // Read with no namespace; missing attributes keep these defaults, and msg becomes null.
        minValue = attrs.getAttributeIntValue(null, "min", 0);
        maxValue = attrs.getAttributeIntValue(null, "max", 100);
        msg = attrs.getAttributeValue(null, "msg");
        step = attrs.getAttributeIntValue(null, "step", 1);
    }
}
