/*
 * Lets the user pick a multiplier on one wheel and one of nine fixed intervals on a second wheel,
 * and shows their product in milliseconds, never above 6425. setValue turns an
 * AdvertisingIntervals into wheel positions before the dialog is built. onCreateDialogView applies
 * those positions and wires both wheels to calculateTime, and getValue reads the wheels back into
 * a new AdvertisingIntervals. The chosen values are not persisted here; OK only toggles a stored
 * int.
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
import com.galdelor.micro_pallet.model.PSCFirstPageSettings;

import java.util.Locale;

public class PSCDoubleNumberPicker extends DialogPreference {

    private final String TAG = getClass().getSimpleName();

    private int min1 = 0;
    private int max1 = 100;
    private int step1 = 1;

    private int min2 = 0;
    private int max2 = 100;
    private int step2 = 1;

    private String msg = "";

    private int mPersistInt;

    private NumberPicker mNumberPicker1;
    private NumberPicker mNumberPicker2;
    private TextView mResultTextView;

    private int value1;
    private int value2;

    private final int DEFAULT_VALUE;

    public PSCDoubleNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRange(attrs);

        DEFAULT_VALUE = 0;

        setDialogLayoutResource(R.layout.picker_double_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // Starts at 0, so successive OK presses store -1, 0, -1 and so on; the picked values
            // are read through getValue instead.
            mPersistInt = ~mPersistInt;
            persistInt(mPersistInt);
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

        // With cancel disabled, the back key and outside taps do not dismiss the dialog; only OK
        // or Cancel close it.
        builder.setCancelable(false);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.picker_double_dialog, null);

        mNumberPicker1 = (NumberPicker) view.findViewById(R.id.personal_picker1);
        // Turning either wheel recomputes the product, which may also move this wheel down.
        mNumberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                calculateTime();
            }
        });

        mNumberPicker2 = (NumberPicker) view.findViewById(R.id.personal_picker2);
        mNumberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                calculateTime();
            }
        });

        // Labels for positions 0 to 8, in the same order as the table in getAdvertisingTime; one
        // decimal in Locale.ENGLISH, so 211.25 shows as "211.3" and 318.75 as "318.8".
        String[] valueSet2 = new String[9];
        for (int i = 0; i < valueSet2.length; ++i) {
            switch (i) {
                case 0:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 152.5);
                    break;
                case 1:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 211.25);
                    break;
                case 2:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 318.75);
                    break;
                case 3:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 417.5);
                    break;
                case 4:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 546.25);
                    break;
                case 5:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 760.0);
                    break;
                case 6:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 852.5);
                    break;
                case 7:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 1022.5);
                    break;
                case 8:
                    valueSet2[i] = String.format(Locale.ENGLISH, "%.1f", 1285.0);
                    break;
            }
        }

        // Positions index these nine labels, so the XML range of this wheel must fit within 0 to
        // 8.
        mNumberPicker2.setMaxValue(max2);
        mNumberPicker2.setMinValue(min2);
        mNumberPicker2.setWrapSelectorWheel(false);
        mNumberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker2.setDisplayedValues(valueSet2);
        // value2 is 0, the first label, unless setValue ran before the view was created.
        mNumberPicker2.setValue(value2);

        mNumberPicker1.setMaxValue(max1);
        mNumberPicker1.setMinValue(min1);
        mNumberPicker1.setWrapSelectorWheel(false);
        mNumberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker1.setValue(value1);

        mResultTextView = (TextView) view.findViewById(R.id.text_picker);

        // Runs once the result view exists, so the text is filled at open and an over-large saved
        // multiplier is already lowered.
        calculateTime();

        return view;
    }

    /**
     * The time becomes a 1-based index, then a position: 417.5 gives 4 and position 3; a time not
     * in the table gives 7, position 6 (852.5).
     */
    protected void setValue(PSCFirstPageSettings.AdvertisingIntervals value) {
        this.value1 = value.multiplier;
        this.value2 = getAdvertisingTime(value.time) - 1;
    }

    /**
     * Valid only after onCreateDialogView has created the wheels; the time comes from the table,
     * not from the shown label.
     */
    protected PSCFirstPageSettings.AdvertisingIntervals getValue() {
        return new PSCFirstPageSettings.AdvertisingIntervals(mNumberPicker1.getValue(),
                getAdvertisingTime());
    }

    private void initRange(AttributeSet attrs) {

        // Attributes are read with no namespace; missing ones keep the defaults shown, and msg
        // becomes null.
        min1 = attrs.getAttributeIntValue(null, "min1", 0);
        max1 = attrs.getAttributeIntValue(null, "max1", 100);
        step1 = attrs.getAttributeIntValue(null, "step1", 1);

        min2 = attrs.getAttributeIntValue(null, "min2", 0);
        max2 = attrs.getAttributeIntValue(null, "max2", 100);
        step2 = attrs.getAttributeIntValue(null, "step2", 1);

        msg = attrs.getAttributeValue(null, "msg");
    }

    private double getAdvertisingTime() {
        double time = 0;

        // Any position outside 0 to 8 leaves the time at 0.
        switch (mNumberPicker2.getValue()) {
            case 0: time = 152.5; break;
            case 1: time = 211.25; break;
            case 2: time = 318.75; break;
            case 3: time = 417.5; break;
            case 4: time = 546.25; break;
            case 5: time = 760.0; break;
            case 6: time = 852.5; break;
            case 7: time = 1022.5; break;
            case 8: time = 1285.0; break;
        }

        return time;
    }

    /**
     * Exact double compares match only values taken from the same table as getAdvertisingTime()
     * returns.
     */
    private int getAdvertisingTime(double timeValue) {
        int time = 7;

        if (timeValue == 152.5) time = 1;
        else
        if (timeValue == 211.25) time = 2;
        else
        if (timeValue == 318.75) time = 3;
        else
        if (timeValue == 417.5) time = 4;
        else
        if (timeValue == 546.25) time = 5;
        else
        if (timeValue == 760.0) time = 6;
        else
        if (timeValue == 852.5) time = 7;
        else
        if (timeValue == 1022.5) time = 8;
        else
        if (timeValue == 1285.0) time = 9;

        return time;
    }

    private void calculateTime() {
        // Skipped until onCreateDialogView has set the result view.
        if (null != mResultTextView) {
            // The total interval is capped at 6425 ms; the multiplier is lowered until it fits
            if (mNumberPicker1.getValue() * getAdvertisingTime() <= 6425) {
                mResultTextView.setText(String.format(Locale.ENGLISH, "= %.1f ms", (mNumberPicker1.getValue() * getAdvertisingTime())));
            } else {
                // Example: multiplier 10 with 760.0 gives 7600, so it steps down to 9 (6840) and
                // then 8 (6080), which fits.
                while (mNumberPicker1.getValue() * getAdvertisingTime() > 6425) {
                    mNumberPicker1.setValue(mNumberPicker1.getValue() - 1);
                }

                mResultTextView.setText(String.format(Locale.ENGLISH, "= %.1f ms", (mNumberPicker1.getValue() * getAdvertisingTime())));
            }

        }
    }
}
