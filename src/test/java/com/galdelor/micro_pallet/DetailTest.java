/*
 * Drives the pallet detail screen from the main list inherited from AppTest. tapRow clicks a row,
 * takes the intent the main screen started and builds PSCDetailPallet from it, so later assertions
 * can read the detail views and its shadow result. returnToMain hands the detail's result code
 * back to the main screen, which is where the closing toasts appear and scanning starts again. The
 * map tests go one level further and open PSCMapsActivity from the detail menu in the same way.
 * Sensor fields are set before the row is tapped or time is run, so the asserted values come from
 * them.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelor.micro_pallet.activities.PSCDetailPallet;
import com.galdelor.micro_pallet.activities.PSCMapsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PSCStart;
import standin.Phone;

public class DetailTest extends AppTest {

    private Intent detailIntent;
    private PSCDetailPallet detail;

    /** Taps the row; an online one opens the detail screen. */
    private void tapRow(int position) {
        ListView list = (ListView) main.findViewById(R.id.devices_list);
        // The adapter's own row view is passed to performItemClick, so the list's click listener
        // gets the same row and position a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // This fails if the row started nothing, so the offline test clicks the list directly
        // instead of using this helper.
        detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the screen through create, start and resume, so the detail begins
        // connecting at once.
        detail = Robolectric.buildActivity(PSCDetailPallet.class, detailIntent).setup().get();
    }

    private String detailText(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void returnToMain() {
        // The detail's result code is passed with the original intent, as Android would deliver it
        // to onActivityResult on the main screen.
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
    }

    private boolean scanning() {
        // True while any LE scan callback is registered on the default adapter, so it tells
        // whether the main screen is scanning.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void anOnlinePalletShowsItsLiveValuesUntilItIsTerminated() {
        launch();
        sensor1.battery = 60;
        sensor1.x = 64;
        sensor1.z = 0;
        tapRow(0);
        // Scanning stops while the detail screen connects, and it must start again after returning
        // to the main screen.
        assertTrue(!scanning());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
                && "Connecting...".equals(shadowOf((ProgressDialog) dialog).getMessage().toString())));
        // Three seconds let the connection finish and the live values arrive.
        Phone.run(3000);
        assertEquals("60 %", detailText(R.id.battery_text_view));
        // Battery 60 % is expected to pick the 75 drawable, and RSSI -60 dBm the level-80 one.
        assertEquals(R.drawable.ic_battery_75, shadowOf(((ImageView) detail.findViewById(R.id.battery_image)).getDrawable()).getCreatedFromResId());
        assertEquals("-60 dBm", detailText(R.id.rssi_text_view));
        assertEquals(R.drawable.ic_level_80, shadowOf(((ImageView) detail.findViewById(R.id.rssi_image)).getDrawable()).getCreatedFromResId());
        assertEquals("21.5 °C", detailText(R.id.temperature_text_view));
        assertEquals("64", detailText(R.id.x_text_view));
        assertEquals("0", detailText(R.id.z_text_view));
        // With x at 64 and z at 0, the expected angles are 0 ° on x and 90 ° on z.
        assertEquals("0 °", detailText(R.id.ax_text_view));
        assertEquals("90 °", detailText(R.id.az_text_view));

        // Dropping the link from the sensor side must finish the detail screen within 100 ms.
        sensor1.disconnect();
        Phone.run(100);
        assertTrue(detail.isFinishing());
        returnToMain();
        assertEquals("Pallet has been terminated!!", ShadowToast.getTextOfLatestToast());
        assertTrue(scanning());
    }

    @Test
    public void aPalletThatNeverAnswersTimesOut() {
        launch();
        sensor2.answers = false;
        tapRow(1);
        // sensor2 never answers, so 25 s is enough for the connect timeout to fire.
        Phone.run(25000);
        assertTrue(detail.isFinishing());
        returnToMain();
        assertEquals("Connect timeout!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPalletLostWhileConnectingEndsTheDialogAndNoTimeoutFollows() {
        launch();
        sensor2.answers = false;
        tapRow(1);
        // The link is lost before any answer, while the Connecting dialog is still up.
        shadowOf(sensor2.device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        Phone.run(100);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        // Another 25 s is run so that any pending connect timeout would fire; the latest toast
        // must still be the termination one.
        Phone.run(25000);
        returnToMain();
        assertEquals("Pallet has been terminated!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfflinePalletCannotBeOpened() {
        launch();
        sensor1.onAir = false;
        Phone.run(9000);
        ListView list = (ListView) main.findViewById(R.id.devices_list);
        // The list is clicked directly because no detail screen is started for an offline row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Sorry, pallet is offline!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMapShowsTheLastPositionWithAMarker() {
        launch();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.137154);
        location.setLongitude(11.576124);
        // The position is set on the network provider before the row is tapped, so the map opened
        // from the detail has it.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);
        tapRow(0);
        shadowOf(detail).clickMenuItem(R.id.action_map);
        Intent mapIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        ActivityController<PSCMapsActivity> map = Robolectric.buildActivity(PSCMapsActivity.class, mapIntent).setup();
        Phone.run(2000);
        String shown = PSCStart.text(map.get().findViewById(R.id.map));
        // The whole shown text is the failure message, and only its start is checked.
        assertTrue(shown, shown.startsWith("Marker Pallet at 48.137154, 11.576124\nCamera at 48.137154, 11.576124 zoom 13.9"));
    }

    @Test
    public void theMapWithoutAPositionSaysSo() {
        launch();
        tapRow(0);
        shadowOf(detail).clickMenuItem(R.id.action_map);
        Intent mapIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        PSCMapsActivity map = Robolectric.buildActivity(PSCMapsActivity.class, mapIntent).setup().get();
        Phone.run(100);
        // With no position the map screen finishes at once; its result is handed back to the
        // detail screen, which shows the no_position toast.
        assertTrue(map.isFinishing());
        shadowOf(detail).receiveResult(mapIntent, shadowOf(map).getResultCode(), null);
        assertEquals(detail.getString(R.string.no_position), ShadowToast.getTextOfLatestToast());
    }
}
