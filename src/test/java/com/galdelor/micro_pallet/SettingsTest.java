/*
 * Drives the app settings screen and the sensor settings screen, both started from the main menu.
 * open() takes the intent the main screen started and builds that screen. It keeps the intent in
 * started, so close() can destroy the screen and hand its result back as Android would. pick()
 * sets one or two number wheels in a preference dialog and confirms it. After close the main
 * screen changes mode, and running time lets the sensors receive the pages, the clock or the flag
 * resets that the tests then compare.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdelor.micro_pallet.settings.PSCSensorSettingsActivity;
import com.galdelor.micro_pallet.settings.PSCSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.PSCStart;
import standin.Phone;

public class SettingsTest extends AppTest {

    /**
     * Set by each open() and read by the next close(), so only one started screen can be tracked
     * at a time.
     */
    private Intent started;

    /** Opens the screen that the main screen started, the way Android would. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(screen, started).setup();
    }

    private static PreferenceFragment preferences(Activity screen) {
        // The preference fragment is the one placed in the content container.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a picker, turns its wheel to the index and presses OK. */
    private static void pick(PreferenceFragment fragment, String key, int... wheels) {
        DialogPreference picker = (DialogPreference) fragment.findPreference(key);
        picker.performClick(fragment.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // One wheel uses personal_picker and two use personal_picker1 and personal_picker2; more
        // wheels than ids would index past the array.
        int[] ids = wheels.length == 1 ? new int[]{R.id.personal_picker} : new int[]{R.id.personal_picker1, R.id.personal_picker2};
        for (int i = 0; i < wheels.length; i++) {
            ((NumberPicker) dialog.findViewById(ids[i])).setValue(wheels[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's posted work before any summary or value is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sensor settings screen, after its confirm dialog. */
    private ActivityController<PSCSensorSettingsActivity> openSensorSettings() {
        menu(R.id.action_sensor_settings);
        // Confirms the warning dialog before the sensor settings screen is started.
        tap(R.id.dialog_button_left);
        return open(PSCSensorSettingsActivity.class);
    }

    private void close(ActivityController<? extends Activity> screen) {
        // The screen is taken down first, so its result code is final before it is passed to the
        // main screen.
        screen.pause().stop().destroy();
        shadowOf(main).receiveResult(started, shadowOf(screen.get()).getResultCode(), null);
    }

    @Test
    public void aTypedGatewayNameNamesTheUploadsAndGpsOffIsHonoured() throws Exception {
        launch();
        menu(R.id.action_settings);
        ActivityController<PSCSettingsActivity> settings = open(PSCSettingsActivity.class);
        PreferenceFragment fragment = preferences(settings.get());
        ((CheckBoxPreference) fragment.findPreference(PSCSettingsActivity.KEY_ENABLE_NAME)).setChecked(false);
        ((EditTextPreference) fragment.findPreference(PSCSettingsActivity.KEY_DEFAULT_NAME)).setText("Gateway-7");
        ((CheckBoxPreference) fragment.findPreference(PSCSettingsActivity.KEY_ENABLE_GPS)).setChecked(false);
        // Home leaves the screen the same way the up arrow does.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        close(settings);
        // The old main screen is destroyed and a new one is built, so the stored settings are read
        // at start.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(PSCMainActivity.class, PSCStart.launcherIntent()).setup();
        main = controller.get();
        // Three seconds let the location requests and uploads happen.
        Phone.run(3000);
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        // With GPS off, only the network provider is asked for location.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // The typed name must be the receiverId of the latest event and the sender of the latest
        // upload.
        assertEquals("Gateway-7", server.events.get(server.events.size() - 1).get("receiverId").getAsString());
        assertEquals("Gateway-7", server.senders.get(server.senders.size() - 1));
    }

    @Test
    public void theDefaultGatewayNameIsThePhonesOwnId() {
        launch();
        menu(R.id.action_settings);
        PreferenceFragment fragment = preferences(open(PSCSettingsActivity.class).get());
        CheckBoxPreference defaultName = (CheckBoxPreference) fragment.findPreference(PSCSettingsActivity.KEY_ENABLE_NAME);
        defaultName.setChecked(false);
        // Checking it again must set the name field's summary back to the ANDROID_ID.
        defaultName.setChecked(true);
        assertEquals(Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID),
                fragment.findPreference(PSCSettingsActivity.KEY_DEFAULT_NAME).getSummary());
    }

    @Test
    public void chosenSettingsAreWrittenToEverySensorInSetUpMode() {
        launch();
        ActivityController<PSCSensorSettingsActivity> settings = openSensorSettings();
        PreferenceFragment fragment = preferences(settings.get());
        // Wheel index 10 on the activation threshold gives 40 mg, as the summary check shows; the
        // other indexes give the values in the page0 comment.
        pick(fragment, PSCSensorSettingsActivity.PREF_ACT_THRESHOLD, 10);
        pick(fragment, PSCSensorSettingsActivity.PREF_SH_THRESHOLD, 8);
        pick(fragment, PSCSensorSettingsActivity.PREF_LOW_THRESHOLD, 35);
        pick(fragment, PSCSensorSettingsActivity.PREF_ADV_INT_THRESHOLD, 3, 2);
        pick(fragment, PSCSensorSettingsActivity.PREF_TIME_WAKEUP_THRESHOLD, 30);
        assertEquals("40 mg", fragment.findPreference(PSCSensorSettingsActivity.PREF_ACT_THRESHOLD).getSummary());
        // Back opens the apply dialog; its left button applies the settings and starts SET-UP
        // MODE.
        settings.get().onBackPressed();
        tap(R.id.dialog_button_left);
        close(settings);
        assertEquals("SET-UP MODE", text(R.id.sync_status));

        Phone.run(10000);
        // 40 mg / 4, 250 mg / 31.25, -5 °C, 30 °C, 3 x 318.75 ms, 30 s, 100 ms / 12.5
        byte[] page0 = {0x00, 10, 8, -5, 30, 0x33, 30, 8};
        // 30 min and 60 min in ms, three bytes little-endian each
        byte[] page1 = {0x01, 0, 0x40, 0x77, 0x1B, (byte) 0x80, (byte) 0xEE, 0x36};
        assertArrayEquals(page0, sensor1.pages[0]);
        assertArrayEquals(page1, sensor1.pages[1]);
        assertArrayEquals(page0, sensor2.pages[0]);
        // sensor2 also gets a 7-byte clock.
        assertEquals(7, sensor2.clock.length);
        assertTrue(row(0).isUpdatedSettings() && row(1).isUpdatedSettings());
        assertEquals("2 pallet(s) detected, 2 updated settings", text(R.id.pallets_number));
    }

    @Test
    public void aSensorThatDropsTheLinkTwiceInSetUpModeIsNoUpdate() throws Exception {
        launch();
        // sensor1 never acknowledges, so it can get no success entry.
        sensor1.acknowledges = false;
        ActivityController<PSCSensorSettingsActivity> settings = openSensorSettings();
        settings.get().onBackPressed();
        tap(R.id.dialog_button_left);
        close(settings);
        for (int drop = 0; drop < 2; drop++) {
            // Before each drop, waits up to 100 steps of 100 ms for sensor1 to connect, so each
            // disconnect cuts a live link.
            for (int wait = 0; wait < 100 && !sensor1.isConnected(); wait++) {
                Phone.run(100);
            }
            sensor1.disconnect();
        }
        Phone.run(1000);
        // After two drops the log must hold no success entry.
        assertTrue(!closeAndReadLog().contains("Update success"));
    }

    @Test
    public void cancellingTheApplyDialogKeepsTheMode() {
        launch();
        ActivityController<PSCSensorSettingsActivity> settings = openSensorSettings();
        settings.get().onBackPressed();
        // The right button cancels the apply, so the mode must stay SYNC.
        tap(R.id.dialog_button_right);
        close(settings);
        assertEquals("SYNC MODE", text(R.id.sync_status));
    }

    @Test
    public void resetFlagsClearsTheFlagsOfEverySensorThenSyncModeReturns() throws Exception {
        launch();
        // sensor2 does not acknowledge, so its reset must fail.
        sensor2.acknowledges = false;
        ActivityController<PSCSensorSettingsActivity> settings = openSensorSettings();
        PreferenceFragment fragment = preferences(settings.get());
        // Clicking the reset-flags entry opens a dialog that the left button confirms.
        fragment.findPreference(PSCSensorSettingsActivity.PREF_RESET_FLAGS).performClick(fragment.getPreferenceScreen());
        tap(R.id.dialog_button_left);
        close(settings);
        assertEquals("RESET FLAGS MODE", text(R.id.sync_status));

        Phone.run(20000);
        assertEquals(0, sensor1.flags);
        // sensor2 keeps its flags at 5 and its row is marked as failed, so only one sensor is
        // counted as reset.
        assertEquals(5, sensor2.flags);
        assertTrue(row(1).isSyncFailed());
        assertEquals("2 pallet(s) detected, 1 reset flags", text(R.id.pallets_number));

        // Sync mode is restored from the menu once its dialog is confirmed.
        menu(R.id.action_sync_mode);
        tap(R.id.dialog_button_left);
        assertEquals("SYNC MODE", text(R.id.sync_status));
        assertTrue(closeAndReadLog().contains(",AD,C0:1D:00:00:00:02,Failed,Reset flags failed\r\n"));
    }

    @Test
    public void aboutShowsTheVersion() {
        launch();
        menu(R.id.action_about);
        String about = ((TextView) dialog().findViewById(R.id.dialog_msg)).getText().toString();
        // The about text must end with the app's version name and code.
        assertTrue(about, about.endsWith("Version 1.0, code 1"));
    }
}
