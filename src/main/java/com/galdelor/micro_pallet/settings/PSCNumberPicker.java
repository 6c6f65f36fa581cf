/*
 * Offers decimal choices on a wheel whose integer positions each show position × step with two
 * decimals. min and max bound the positions, not the values, and step scales them. setValue
 * divides a value by step to get a position, onCreateDialogView places the wheel there, and
 * getValue multiplies back. OK writes -1 and then the raw position index.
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

import java.util.Locale;

public class PSCNumberPicker extends DialogPreference {

    private final String TAG = getClass().getSimpleName();

    private double min = 0;
    private double max = 100;
    private double step = 1;

    private String msg = "";

    private NumberPicker mNumberPicker;

    private double value;

    private final int DEFAULT_VALUE;

    public PSCNumberPicker(Context context, AttributeSet attrs) {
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
            // The stored int is the wheel position; with a negative min it is the shifted index
            // counted from 0.
            persistInt(-1);
            persistInt(mNumberPicker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute yields DEFAULT_VALUE, 0.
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

        // One label a wheel position, min to max. Example: min 0, max 10 and step 0.5 give 11
        // labels, "0.00" to "5.00".
        String[] valueSet = new String[(int) (max - min + 1)];

        for (int i = 0; i < valueSet.length; ++i) {
            valueSet[i] = String.format(Locale.ENGLISH, "%.2f", ((min + i) * step));
        }

        // NumberPicker does not accept a negative minimum, so a negative range is shifted to start
        // at position 0. Example: min -5, max 5 and step 0.5 give positions 0 to 10, labelled
        // "-2.50" to "2.50".
        if (min < 0) {
            mNumberPicker.setMaxValue((int) max - (int) min);
            mNumberPicker.setMinValue(0);
            mNumberPicker.setWrapSelectorWheel(false);
            mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mNumberPicker.setDisplayedValues(valueSet);
            // Example: a stored 2 (1.0 at step 0.5) with min -5 lands on position 7, labelled
            // "1.00".
            mNumberPicker.setValue((int) value - (int) min);
        }
        else {
            // With min 0 or more the wheel spans min to max directly and position p shows label p
            // − min, which reads p × step.
            mNumberPicker.setMaxValue((int) max);
            mNumberPicker.setMinValue((int) min);
            mNumberPicker.setWrapSelectorWheel(false);
            mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            mNumberPicker.setDisplayedValues(valueSet);
            mNumberPicker.setValue((int) value);
        }

        TextView tv = (TextView) view.findViewById(R.id.text_picker);
        tv.setText(msg);

        return view;
    }

    /**
     * Not rounded here; onCreateDialogView truncates, so 1.2 at step 0.5 becomes 2.4 and then
     * position 2, labelled "1.00".
     */
    protected void setValue(double value) {
        this.value = value / step;
    }

    protected double getValue() {
        // Example: position 5 × step 0.5 = 2.5. A negative min is shifted, so position 0 is min.
        this.value = (mNumberPicker.getValue() + Math.min(min, 0)) * step;
        return value;
    }

    private void initRange(AttributeSet attrs) {

        // min and max are read as integers and count positions; only step may be fractional.
        min = attrs.getAttributeIntValue(null, "min", 0);
        max = attrs.getAttributeIntValue(null, "max", 100);
        msg = attrs.getAttributeValue(null, "msg");
        step = attrs.getAttributeFloatValue(null, "step", 1);
    }
}
