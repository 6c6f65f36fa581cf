/*
 * Builds each settings picker from the attributes of its first tag in sensor_settings.xml, then
 * overwrites its private range fields by reflection so the wheel covers other ranges, including
 * negative ones. Each test stores a value, creates the dialog view and reads the label at the
 * wheel's current position. This checks that the dialog opens on the stored value, not on a
 * position counted from zero.
 */
package com.galdelor.micro_pallet.settings;

import static org.junit.Assert.assertEquals;

import android.content.res.XmlResourceParser;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.NumberPicker;

import com.galdelor.micro_pallet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;

/** The sensor settings' wheels, with other ranges than sensor_settings.xml gives them. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** The first picker of the type in sensor_settings.xml, given the range: names and values in turn. */
    private static <T extends DialogPreference> T picker(Class<T> type, Object... range) throws Exception {
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.sensor_settings);
        // Stops on the matching start tag so that the constructor reads that tag's attributes. The
        // tag name must equal the class's fully qualified name.
        while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals(type.getName())) {
        }
        // The parser serves as the AttributeSet while it sits on the matched tag.
        T picker = type.getConstructor(android.content.Context.class, android.util.AttributeSet.class)
                .newInstance(RuntimeEnvironment.getApplication(), parser);
        // The range array holds name/value pairs, so the loop steps by two. An odd length would
        // index past the end.
        for (int i = 0; i < range.length; i += 2) {
            Field field = type.getDeclaredField((String) range[i]);
            field.setAccessible(true);
            field.set(picker, range[i + 1]);
        }
        return picker;
    }

    /** The label that the wheel of the dialog shows. */
    private static String shown(View dialog) {
        NumberPicker wheel = (NumberPicker) dialog.findViewById(R.id.personal_picker);
        // The wheel's value minus its minimum indexes the displayed labels. For the range -40..85
        // in steps of 5, the label "-5" is at index (-5 + 40) / 5 = 7.
        return wheel.getDisplayedValues()[wheel.getValue() - wheel.getMinValue()];
    }

    @Test
    public void eachWheelOpensOnTheStoredValueWhateverItsMinimum() throws Exception {
        PSCIntNumberPicker aboveZero = picker(PSCIntNumberPicker.class, "minValue", 20, "maxValue", 60, "step", 10);
        aboveZero.setValue(30);
        assertEquals("30", shown(aboveZero.onCreateDialogView()));
        PSCIntNumberPicker belowZero = picker(PSCIntNumberPicker.class, "minValue", -40, "maxValue", 85, "step", 5);
        belowZero.setValue(-5);
        assertEquals("-5", shown(belowZero.onCreateDialogView()));

        PSCNumberPicker aboveOne = picker(PSCNumberPicker.class, "min", 2.0, "max", 10.0, "step", 0.5);
        aboveOne.setValue(3.0);
        // The decimal picker labels with two decimals, so the value 3.0 shows as "3.00".
        assertEquals("3.00", shown(aboveOne.onCreateDialogView()));
        PSCNumberPicker negative = picker(PSCNumberPicker.class, "min", -5.0, "max", 5.0, "step", 1.0);
        negative.setValue(-2);
        assertEquals("-2.00", shown(negative.onCreateDialogView()));
        // Creating the dialog view leaves the stored value at -2.
        assertEquals(-2, negative.getValue(), 0);
    }
}
