/*
 * Checks how the main screen starts and what stops it: the list and the log on a normal launch,
 * the shortcut broadcast across two launches, and what happens when network, Bluetooth or GPS is
 * missing. Each test that changes the environment does so before the activity is created, so the
 * check made at start sees the change.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PSCStart;
import standin.Phone;

public class MainScreenTest extends AppTest {

    @Test
    public void launcherStartListsTheSensorsInSyncMode() throws Exception {
        launch();
        // SYNC MODE is the status right after launch.
        assertEquals("SYNC MODE", text(R.id.sync_status));
        assertEquals("2 pallet(s) detected", text(R.id.pallets_number));
        ListView list = (ListView) main.findViewById(R.id.devices_list);
        // Row views are built from the adapter, as the list would show them.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("AD", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("C0:1D:00:00:00:01", ((TextView) first.findViewById(R.id.address)).getText().toString());
        assertEquals("21.5 °C", ((TextView) first.findViewById(R.id.temperature)).getText().toString());
        assertEquals("-60 dBm", ((TextView) first.findViewById(R.id.rssi)).getText().toString());
        // Flags 0b0101: shock and high lit, low and battery not.
        int enabled = main.getResources().getColor(R.color.flag_enable);
        assertEquals(enabled, ((TextView) first.findViewById(R.id.flag_shock)).getCurrentTextColor());
        assertEquals(enabled, ((TextView) first.findViewById(R.id.flag_high)).getCurrentTextColor());
        assertTrue(enabled != ((TextView) first.findViewById(R.id.flag_low)).getCurrentTextColor());
        assertEquals("C0:1D:00:00:00:02", row(1).getBluetoothDevice().getAddress());
        // The CSV log must begin with its header row.
        assertTrue(closeAndReadLog().startsWith("Time_stamp,Device name,Device address,Status,Description\r\n"));

        // A second launch from the launcher; across both launches there must still be only one
        // INSTALL_SHORTCUT broadcast.
        Robolectric.buildActivity(PSCMainActivity.class, PSCStart.launcherIntent()).setup();
        long shortcuts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
        assertEquals(1, shortcuts);
    }

    @Test
    public void withoutANetworkTheAppCloses() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the main screen must show a toast and finish during setup.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(PSCMainActivity.class, PSCStart.launcherIntent()).setup().get();
        assertEquals("There is no internet connection!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSensorUnseenForFiveSecondsGoesOffline() {
        launch();
        sensor2.onAir = false;
        // sensor2 stops advertising; after 9 s it has been unseen for more than five seconds,
        // while sensor1 keeps advertising.
        Phone.run(9000);
        assertEquals("ONLINE", row(0).getStatus());
        assertEquals("OFFLINE", row(1).getStatus());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusingClosesTheApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // controller and main are set here rather than by launch(), because Bluetooth is switched
        // off first.
        controller = Robolectric.buildActivity(PSCMainActivity.class, PSCStart.launcherIntent()).setup();
        main = controller.get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing the enable request finishes the app.
        shadowOf(main).receiveResult(request, PSCMainActivity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void gpsOffOffersItsSettings() {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is turned off before launch, so the check made at start shows its dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertEquals(main.getString(R.string.gps_disabled), ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
