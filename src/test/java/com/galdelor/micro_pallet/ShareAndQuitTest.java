/*
 * Drives the main screen through its menu and back button and checks what leaves the app. Sharing
 * the last log starts a chooser wrapping one ACTION_SEND_MULTIPLE whose first stream is the log
 * file's content URI, and the file already ends with the detected-pallets footer and version
 * lines. The first test then answers the chooser and lets a third sensor advertise, checking that
 * the same file goes on growing. Quitting through the dialog's left button finishes the activity,
 * and once the lifecycle has run down the kFileStorage preference names the log.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import standin.Phone;
import standin.SensorStandIn;

public class ShareAndQuitTest extends AppTest {

    @Test
    public void sharingTheLastLogSendsItWithItsFooterThenGoesOnWritingIt() throws Exception {
        launch();
        Intent chooser = shareLast();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File[] files = logFiles();
        // The test takes the array's last file as the one just shared.
        File log = files[files.length - 1];
        assertEquals(Uri.parse("content://com.galdelor.micro_pallet.fileprovider/log_data/" + log.getName()), uris.get(0));
        String shared = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(shared.contains("Sync success,\r\n\r\nDetected pallets,2\r\n\r\nCreated by,"));

        // Answering RESULT_OK ends the share, and the sensor found afterwards must still be
        // written into this same file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        new SensorStandIn("C0:1D:00:00:00:03");
        Phone.run(3000);
        // This is the part before the footer, the header and the two synced rows. The finished log
        // must begin with it, so the new row for sensor 03 falls between it and a footer recounted
        // to 3.
        String table = shared.substring(0, shared.indexOf("\r\nDetected pallets"));
        String ended = closeAndReadLog();
        assertTrue(ended.startsWith(table));
        assertTrue(ended.substring(table.length()).matches("[0-9.]+,AD,C0:1D:00:00:00:03,Sync success,\r\n\r\nDetected pallets,3\r\n(?s).*"));
        assertTrue(ended.endsWith("App Version,1.0 (1)\r\n"));
    }

    @Test
    public void afterTheAppSettingsSharingTheLastLogSendsTheCurrentOne() throws Exception {
        launch();
        menu(R.id.action_settings);
        // Cancelling the settings screen returns to the main activity before sharing.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Intent send = shareLast().getParcelableExtra(Intent.EXTRA_INTENT);
        File log = logFiles()[0];
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.galdelor.micro_pallet.fileprovider/log_data/" + log.getName()), uris.get(0));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Sync success,\r\n\r\nDetected pallets,2\r\n"));
    }

    @Test
    public void backThenYesClosesTheAppAndStoresTheLogList() {
        launch();
        main.onBackPressed();
        tap(R.id.dialog_button_left);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        String stored = main.getSharedPreferences(main.getString(R.string.app_name), 0).getString("kFileStorage", "");
        assertTrue(stored.contains(logFiles()[0].getName()));
    }

    /** Main menu "share", then "last": the chooser that the app starts. */
    private Intent shareLast() {
        menu(R.id.action_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }
}
