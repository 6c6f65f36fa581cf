/*
 * Walks through the firmware update from the main screen. enterPassword goes through the menu, its
 * confirm dialog and the password dialog; pick answers the file picker with a file or content URI;
 * startUpdate fills in the firmware dialog until the status reads UPDATER MODE. image builds .bin
 * files whose header row at 57312 carries the length and a type letter, so each test can pass or
 * fail the image checks on purpose. The update tests then run time and compare what each sensor
 * received with the rows, the notification and the log from closeAndReadLog. A calibration-only
 * run goes through its own menu.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import standin.Phone;

public class FirmwareTest extends AppTest {

    /**
     * The password these tests expect the dialog to accept; any other text gets "Wrong password!".
     */
    private static final String PASSWORD = "FIRMWARE_UPDATE_PASSWORD";
    private Intent picker;

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Firmware update menu, its confirm dialog and the password. */
    private void enterPassword(String password) {
        menu(R.id.action_firmware_update);
        tap(R.id.dialog_button_left);
        type(R.id.editText, password);
        tap(R.id.dialog_button_left);
    }

    /** The file picker hands back the file, as that app would. */
    private void pick(File file) {
        pick(Uri.fromFile(file));
    }

    private void pick(Uri uri) {
        // The picker intent is taken on the first pick and reused for every later pick in the same
        // test, so each result answers the same request.
        if (picker == null) {
            picker = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        // RESULT_OK with the URI as the data is the shape the main screen reads back from the
        // picker.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The picker hands back a document of its provider, as a content URI that names no file. */
    private void pickDocument(File file) throws Exception {
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // Opening the URI through the resolver yields the file's bytes.
        shadowOf(main.getContentResolver()).registerInputStream(document, new FileInputStream(file));
        // The cursor lets the app look up a display name: moveToFirst reports a row, and getString
        // returns the file name for any column, so the .bin check sees the real name.
        shadowOf(main.getContentResolver()).setCursor(document, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return file.getName();
            }

            @Override
            public void close() {
            }
        });
        pick(document);
    }

    /** An image of size bytes whose header row at 57312 names its length and type. */
    private File image(String name, int size, char type) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills every byte with a varying pattern, so a wrong offset or a partial copy shows
            // up in the byte compare.
            data[i] = (byte) (i * 7 + i / 256);
        }
        // Files of 57328 bytes or fewer get no header, which is why notes.txt and tiny.bin have
        // none.
        if (size > 57312 + 16) {
            // The length is stored in 4-byte words, low byte first: 60 KiB is 61440 bytes, or
            // 15360 words, written as 0x00 and then 0x3C.
            data[57312 + 6] = (byte) (size / 4);
            data[57312 + 7] = (byte) (size / 4 >> 8);
            // The type letter fills bytes 8 to 11 of the row; the tests expect E to pass and A to
            // be refused.
            for (int i = 8; i < 12; i++) {
                data[57312 + i] = (byte) type;
            }
        }
        // Written to the app's cache directory, so a file URI to it can be read back.
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Loads fw-1.2.3.bin and sets the firmware dialog; UPDATER MODE follows. */
    private File startUpdate(boolean notifyMode, boolean calibration) throws Exception {
        enterPassword(PASSWORD);
        File file = image("fw-1.2.3.bin", 60 * 1024, 'E');
        pick(file);
        ((CheckBox) dialog().findViewById(R.id.dialog_fw_notify)).setChecked(notifyMode);
        ((CheckBox) dialog().findViewById(R.id.dialog_fw_calibration)).setChecked(calibration);
        type(R.id.dialog_fw_temperature, "23.5");
        tap(R.id.dialog_button_left);
        // The status switching to UPDATER MODE shows the dialog was accepted.
        assertEquals("UPDATER MODE", text(R.id.sync_status));
        return file;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneOpensThePicker() {
        launch();
        enterPassword("guess");
        assertEquals("Wrong password!", dialogText(R.id.dialog_msg));
        // After the error is closed, the password field is shown again for another try.
        tap(R.id.dialog_close);
        assertEquals(android.view.View.VISIBLE, dialog().findViewById(R.id.editText).getVisibility());
        type(R.id.editText, PASSWORD);
        tap(R.id.dialog_button_left);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void onlyABinImageWithAnEHeaderOpensTheFirmwareDialog() throws Exception {
        launch();
        enterPassword(PASSWORD);
        pick(image("notes.txt", 100, 'E'));
        // Refused for its extension, before its size is looked at.
        assertEquals(main.getString(R.string.dialog_not_bin_file), dialogText(R.id.dialog_msg));
        pick(image("tiny.bin", 10, 'E'));
        // 10 bytes is refused as too small to be an image.
        assertEquals(main.getString(R.string.dialog_wrong_image_size), dialogText(R.id.dialog_msg));
        int shown = ShadowDialog.getShownDialogs().size();
        // An A header is refused with no dialog, so the count of shown dialogs must not change.
        pick(image("fw-2.0.0.bin", 60 * 1024, 'A'));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Picked as a content URI, so the name must come from the provider's cursor and not from
        // the path.
        pickDocument(image("fw-1.2.3.bin", 60 * 1024, 'E'));
        // The revision shown is taken from the name fw-1.2.3.bin.
        assertTrue(dialogText(R.id.dialog_fw_revision).endsWith("1.2.3"));
        type(R.id.dialog_fw_temperature, "abc");
        tap(R.id.dialog_button_left);
        // The bad number keeps the dialog open, and the mode stays unchanged.
        assertEquals("Wrong real temperature number format!", dialogText(R.id.dialog_msg));
        assertEquals("SYNC MODE", text(R.id.sync_status));
    }

    @Test
    public void timerPacedUpdateSkipsTheSensorAlreadyOnTheRevision() throws Exception {
        launch();
        // sensor1 is already on the image's revision, so it must be skipped and receive nothing.
        sensor1.firmwareRevision = "1.2.3 (build 7)";
        File file = startUpdate(false, false);
        Phone.run(10000);
        // The blocks go out on a timer of real time; the last one ends the programming.
        assertTrue(Phone.await(() -> ShadowLog.getLogsForTag("PSCMainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Wait for disconnect")), 120000));
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Progress 100 on the first notification shows that every block went out.
        assertEquals(100, shadowOf(notification).getProgress());
        Phone.run(3000);

        assertArrayEquals(Files.readAllBytes(file.toPath()), sensor2.image);
        // sensor2 also got a 7-byte clock write.
        assertEquals(7, sensor2.clock.length);
        assertNull(sensor1.image);
        // The skipped sensor still counts as updated, hence "2 updated".
        assertEquals("100 %", row(1).getProcentUpdate());
        assertEquals("2 pallets detected, 2 updated", text(R.id.pallets_number));
        String log = closeAndReadLog();
        assertTrue(log.contains(",AD,C0:1D:00:00:00:01,Update canceled,Already done\r\n"));
        assertTrue(log.contains(",AD,C0:1D:00:00:00:02,Update success,\r\n"));
    }

    @Test
    public void notifyPacedUpdateThenCalibratesAndALowBatteryFails() throws Exception {
        launch();
        // A 5 % battery makes sensor1 fail the update with a low-battery log entry.
        sensor1.battery = 5;
        File file = startUpdate(true, true);
        Phone.run(10000);
        // Here notifications from the sensor set the pace, so the test waits for the image itself,
        // for up to 60 s.
        assertTrue(Phone.await(() -> sensor2.image != null, 60000));
        Phone.run(3000);

        assertArrayEquals(Files.readAllBytes(file.toPath()), sensor2.image);
        assertEquals(7, sensor2.clock.length);
        // 23.5 °C is the byte 7; the sensor measures 3 (21.5 °C).
        assertEquals(4, sensor2.calibrationOffset);
        // sensor1 is not marked updated after its low-battery failure.
        assertTrue(!row(0).isUpdated());
        String log = closeAndReadLog();
        assertTrue(log.contains(",AD,C0:1D:00:00:00:01,Update failed,Low battery level!\r\n"));
        assertTrue(log.contains(",AD,C0:1D:00:00:00:02,Update success,\r\n"));
        assertTrue(log.contains(",AD,C0:1D:00:00:00:02,Calibration success,Real temperature = 23.5 Measurement temperature = 21.5\r\n"));
    }

    @Test
    public void calibrationOnlySetsTheTimeThenCalibratesEachSensor() throws Exception {
        launch();
        menu(R.id.action_calibrate);
        Dialog calibrate = dialog();
        EditText temperature = (EditText) calibrate.findViewById(R.id.dialog_fw_temperature);
        temperature.setText("abc");
        // The calibration dialog stays open after the error, so its own fields and button are used
        // again instead of dialog().
        calibrate.findViewById(R.id.dialog_button_left).performClick();
        assertEquals("Wrong real temperature number format!", dialogText(R.id.dialog_msg));
        temperature.setText("21.0");
        calibrate.findViewById(R.id.dialog_button_left).performClick();
        assertEquals("TEMPERATURE CALIBRATION MODE", text(R.id.sync_status));

        Phone.run(10000);
        // Calibration alone still writes the 7-byte clock.
        assertEquals(7, sensor1.clock.length);
        // On the scale given in the notify test, 21.0 °C is byte 2, one below the measured 3, so
        // each sensor gets an offset of -1.
        assertEquals(-1, sensor1.calibrationOffset);
        assertEquals(-1, sensor2.calibrationOffset);
        assertEquals("2 pallet(s) detected, 2 calibrated", text(R.id.pallets_number));
        assertTrue(closeAndReadLog().contains(",AD,C0:1D:00:00:00:01,Calibration success,Real temperature = 21.0 Measurement temperature = 21.5\r\n"));
    }
}
