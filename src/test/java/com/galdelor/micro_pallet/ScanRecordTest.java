/*
 * Tests the model and adapter classes directly, without the main screen: the manufacturer-data
 * decoder, the name parser, the device list adapter and the first setup page. device() gets a
 * remote device from the default adapter and names it through its shadow, and null gives a
 * nameless device.
 */
package com.galdelor.micro_pallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galdelor.micro_pallet.adapters.PSCLeDeviceListAdapter;
import com.galdelor.micro_pallet.model.PSCFirstPageSettings;
import com.galdelor.micro_pallet.model.PSCPeripheralDevice;
import com.galdelor.micro_pallet.model.PSCScanData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The rules under the scan list, the scan data and the set-up frames. */
@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void manufacturerDataDecodesSignedTemperatureAndStopsAtAShortField() {
        // No Bluetooth device is needed to decode a raw record.
        PSCPeripheralDevice device = new PSCPeripheralDevice(null, -70);
        // The first byte, 16, is the field length and covers the 16 bytes after it; the last bytes
        // lie past that field.
        device.decodeScanRecord(new byte[]{16, (byte) 0xFF, 0, 0, 1, 1, (byte) 0xF0, 0x0A, 1, -2, 64,
                0, 0, 0, 1, 2, 3, 0, 9, 9});
        PSCScanData data = device.getScanData();
        assertEquals(12.0, data.temperature, 0);
        assertEquals(10, data.flags);
        assertEquals(-2, data.y);
        assertEquals("00:00:00:01:02:03", data.address);
        // The serial is the three bytes 1, 2 and 3 read with the most significant byte first:
        // 65536 + 512 + 3 = 66051.
        assertEquals("66051", data.serial);

        // A field of length 5 holds too little for the values, so the test expects temperature 0
        // and a zero address.
        device.decodeScanRecord(new byte[]{5, (byte) 0xFF, 0, 0, 1, 1});
        assertEquals(0, device.getScanData().temperature, 0);
        assertEquals("00:00:00:00:00:00", device.getScanData().address);
        // The length byte says 9, but only 3 bytes follow, so the field is short and no scan data
        // is kept.
        device.decodeScanRecord(new byte[]{9, (byte) 0xFF, 0, 0});
        assertNull(device.getScanData());
    }

    @Test
    public void aNameAfterTheAdMarkerCarriesSerialTemperatureAndBattery() {
        // The expected serial, temperature and battery are read from the name after its leading
        // AD, and the address comes from the device.
        PSCScanData data = PSCScanData.parseScanData(new PSCPeripheralDevice(device("C0:1D:00:00:00:05", "AD12345678021CAG"), -70));
        assertEquals("12345678", data.serial);
        assertEquals(21.0, data.temperature, 0);
        assertEquals(100, data.batteryLevel);
        assertEquals("C0:1D:00:00:00:05", data.address);
        // A device with no name gives no data.
        assertNull(PSCScanData.parseScanData(new PSCPeripheralDevice(device("C0:1D:00:00:00:06", null), -70)));
    }

    @Test
    public void onlyAdSensorsAreListedInAddressOrderAndRefreshedAtMostTwiceASecond() {
        PSCLeDeviceListAdapter adapter = new PSCLeDeviceListAdapter(Robolectric.buildActivity(Activity.class).get());
        byte[] record = {2, 0x01, 0x06};
        // A name other than AD is not listed, and the call returns false.
        assertFalse(adapter.updatePeripheralDevice(device("C0:1D:00:00:00:09", "Phone"), -50, record));
        adapter.updatePeripheralDevice(device("C0:1D:00:00:00:02", "AD"), -50, record);
        // Added after the 02 device yet expected first, because the list is kept in address order.
        adapter.updatePeripheralDevice(device("C0:1D:00:00:00:01", "AD"), -50, record);
        assertEquals(2, adapter.getCount());
        assertEquals("C0:1D:00:00:00:01", adapter.getPeripheralDevice(0).getBluetoothDevice().getAddress());
        // An update right after the last one is not applied, so the call returns false and the
        // RSSI stays at -50.
        assertFalse(adapter.updatePeripheralDevice(device("C0:1D:00:00:00:01", "AD"), -40, record));
        assertEquals(-50, adapter.getPeripheralDevice(0).getDeviceRssiValues());
    }

    @Test
    public void anUnknownAdvertisingIntervalIsSentAs852Ms() {
        PSCFirstPageSettings page = new PSCFirstPageSettings();
        page.advInterval = new PSCFirstPageSettings.AdvertisingIntervals(4, 100.0);
        // 600 is sent as 150, the threshold divided by 4; interval index 4 is not a known one, so
        // the test expects the byte for 852 ms in sixth place.
        page.activationThreshold = 600;
        assertArrayEquals(new byte[]{0x00, (byte) 150, 6, 0, 30, 0x17, 30, 8}, page.createSetup());
    }
}
