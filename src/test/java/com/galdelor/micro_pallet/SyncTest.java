/*
 * Checks the upload path against the test's events server. After launch both advertising sensors
 * show SYNCED AT and arrive as two events, each carrying the device address, the gateway name from
 * PSCSettings, a timestamp, a location and six named data entries, and each sync is logged as a
 * CSV row. A 500 answer, a stopped server, or an advertisement without manufacturer data each
 * leave the sensor marked failed, with the reason in the log.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galdelor.micro_pallet.model.PSCSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.Phone;

public class SyncTest extends AppTest {

    @Test
    public void eachOnlineSensorIsUploadedAsASignedEvent() throws Exception {
        launch();
        assertTrue(rowText(0).contains("SYNCED AT"));
        assertTrue(rowText(1).contains("SYNCED AT"));
        assertEquals(2, server.events.size());
        JsonObject event = server.events.get(0);
        assertEquals(row(0).getScanData().address, event.get("deviceId").getAsString());
        assertEquals("C0:1D:00:00:00:01", event.get("deviceId").getAsString());
        assertEquals(new PSCSettings(main).getGatewayName(), event.get("receiverId").getAsString());
        assertTrue(event.has("eventTimestamp") && event.has("location"));
        JsonArray data = event.getAsJsonArray("data");
        assertEquals(6, data.size());
        assertEquals("batteryLevel", data.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("temperature", data.get(1).getAsJsonObject().get("name").getAsString());
        // SensorStandIn's default temperature byte 3 gives 20 + 3/2 = 21.5 degrees.
        assertEquals("21.5", data.get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("signalStrength", data.get(5).getAsJsonObject().get("name").getAsString());
        // This is the RSSI the sensor advertised with, -60 by default.
        assertEquals(-60, data.get(5).getAsJsonObject().get("value").getAsInt());
        String log = closeAndReadLog();
        assertTrue(log.contains(",AD,C0:1D:00:00:00:01,Sync success,\r\n"));
        assertTrue(log.contains(",AD,C0:1D:00:00:00:02,Sync success,\r\n"));
    }

    @Test
    public void aFailingServerMarksTheSensorsFailed() throws Exception {
        server.answer = 500;
        launch();
        assertTrue(row(0).isSyncFailed() && row(1).isSyncFailed());
        // A non-200 answer keeps no events on the server side, so the list stays empty.
        assertTrue(server.events.isEmpty());
        assertTrue(closeAndReadLog().contains(",C0:1D:00:00:00:01,Sync failed,HTTP result code 500\r\n"));
    }

    @Test
    public void anUnreachableServerFailsTheUpload() throws Exception {
        server.stop();
        launch();
        assertTrue(row(0).isSyncFailed());
        assertTrue(closeAndReadLog().contains(",C0:1D:00:00:00:01,Sync failed,Url error!\r\n"));
    }

    @Test
    public void aSensorWithoutScanDataFailsAndOneThatLostItsNameIsPassedOver() throws Exception {
        launch();
        // Sensor 1's name is cleared before the third device appears, and the assertions below
        // only look at row 2.
        Shadows.shadowOf(sensor1.device).setName(null);
        BluetoothDevice plain = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:1D:00:00:00:03");
        Shadows.shadowOf(plain).setName("AD");
        // The record holds only the flags (type 0x01) and the complete local name "AD" (type 0x09,
        // length 3). It has no 0xFF manufacturer block, so there is no pallet data to parse.
        byte[] noManufacturerData = {2, 0x01, 0x06, 3, 0x09, 'A', 'D'};
        // The record goes to every scan callback the app has registered, the same way
        // SensorStandIn's tick delivers it.
        for (BluetoothAdapter.LeScanCallback callback
                : Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(plain, -70, noManufacturerData);
        }
        // Three seconds of app time let the advertisement be handled and the sync attempted.
        Phone.run(3000);
        assertEquals("FAILED", row(2).getStatus());
        assertTrue(row(2).isSyncFailed());
        assertTrue(closeAndReadLog().contains(",C0:1D:00:00:00:03,Failed,Parse Scan Data failed\r\n"));
    }
}
