/*
 * Base class for the app's Robolectric tests. It builds the phone and a new events server before
 * each test and stops the server after it. launch() creates the two sensors, starts
 * PSCMainActivity from the launcher intent, and lets the app run before a test looks at it. The
 * helpers read views of the main screen, act on the latest dialog or the menu, and read the log
 * files the app writes under LOG_DATA.
 */
package com.galdelor.micro_pallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelor.micro_pallet.adapters.PSCLeDeviceListAdapter;
import com.galdelor.micro_pallet.model.PSCPeripheralDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import standin.EventsServerStandIn;
import standin.PSCStart;
import standin.Phone;
import standin.SensorStandIn;

/**
 * The phone and the events stand-in for each test; launch() adds two sensors and starts the app
 * from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected EventsServerStandIn server;
    protected SensorStandIn sensor1;
    protected SensorStandIn sensor2;
    protected ActivityController<PSCMainActivity> controller;
    protected PSCMainActivity main;

    @Before
    public void setUpPhone() throws Exception {
        Phone.setUp();
        server = new EventsServerStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void launch() {
        sensor1 = new SensorStandIn("C0:1D:00:00:00:01");
        sensor2 = new SensorStandIn("C0:1D:00:00:00:02");
        // The sensors are created before setup() takes the activity through onCreate, onStart and
        // onResume.
        controller = Robolectric.buildActivity(PSCMainActivity.class, PSCStart.launcherIntent()).setup();
        main = controller.get();
        Phone.run(3000);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected PSCPeripheralDevice row(int position) {
        ListView list = (ListView) main.findViewById(R.id.devices_list);
        return ((PSCLeDeviceListAdapter) list.getAdapter()).getPeripheralDevice(position);
    }

    /** The texts of the row as the list shows it. */
    protected String rowText(int position) {
        ListView list = (ListView) main.findViewById(R.id.devices_list);
        // A null convertView makes the adapter build a new row, so the text read is what the list
        // would show at that position.
        return PSCStart.text(list.getAdapter().getView(position, null, list));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a view of the dialog on screen. */
    protected static void tap(int id) {
        dialog().findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File[] logFiles() {
        File[] files = new File(main.getFilesDir(), "LOG_DATA").listFiles();
        // listFiles gives no defined order, so the files are sorted by name; the last name in
        // order is the one read as newest.
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    /** Closes the app, which ends its log, and reads the newest log file. */
    protected String closeAndReadLog() throws Exception {
        // Drives the activity through pause, stop and destroy, the full path to its end, before
        // the log is read.
        controller.pause().stop().destroy();
        File[] files = logFiles();
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }
}
