package com.galdelor.micro_pallet.model;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Carries the values decoded from one advertisement. parseScanData reads them from the device
 * name, and PSCPeripheralDevice fills them from manufacturer data. The name parser reads fixed
 * offsets from both ends of the name and falls back to defaults wherever a substring is out of
 * range or not numeric.
 */
public class PSCScanData {
    private static final String TAG = "PSCScanData";

    public String address;
    public int batteryLevel;
    public int signalStrength;
    public int flags;
    public double temperature;
    public String serial;
    /**
     * These are set only from manufacturer data, and the name parser leaves them 0.
     */
    public byte x, y, z;

    /**
     * Only a device whose name starts with "AD" is parsed, the serial, temperature and battery
     * following the marker; any other name, no name, and a null BluetoothDevice ("n/a") return null.
     */
    public static PSCScanData parseScanData(final PSCPeripheralDevice device) {
        BluetoothDevice scanDevice = device.getBluetoothDevice();
        String name = scanDevice != null ? scanDevice.getName() : "n/a";
        int rssi = device.getDeviceRssiValues();

        if (name != null && name.startsWith("AD")) {
            return parseScanDataPAType(name, scanDevice, rssi);
        } else {
            return null;
        }
    }

    private static PSCScanData parseScanDataPAType(String name, BluetoothDevice scanDevice, int rssi) {
        PSCScanData dataHolder = new PSCScanData();
        final String STATUS_MARKER = "C";

        String adMarker = "AD";

        String serialString = "00000000";
        double temperature = 90;
        int battery = 0;
        String alarm = "G";

        // Serial number
        int serialStart = name.indexOf(adMarker);
        if (serialStart != -1) {
            serialStart += adMarker.length();
        }
        // The name starts with "AD", so the serial is characters 2 to 9. For "AD12345678025CAG"
        // this is "12345678". A name shorter than 10 throws here and keeps "00000000".
        int serialEnd = serialStart + 8;
        try {
            serialString = name.substring(serialStart, serialEnd);
        } catch (IndexOutOfBoundsException e) {
        }

        // Temperature
        int tempStart = serialEnd;
        int tempEnd = tempStart + 3;
        try {
            // The three characters after the serial are parsed as a double, so "025" gives 25.0.
            // If they are missing or not numeric, the value stays 90.
            String tempString = name.substring(tempStart, tempEnd);
            temperature = Double.parseDouble(tempString);
        } catch (IndexOutOfBoundsException e) {
        } catch (NumberFormatException e) {
        }

        // Marker in front of the battery and alarm characters
        String alarmStatus = "Error";
        // The third-to-last character must be "C" for the last two characters to count as battery
        // and alarm. In the example, index 13 is 'C'. A name shorter than 3 gives a negative index
        // and leaves "Error".
        int marker = name.length() - 3;
        try {
            alarmStatus = name.substring(marker, marker + 1);
        } catch (IndexOutOfBoundsException e) {
        }

        // Battery
        int batteryStart = alarmStatus.equals(STATUS_MARKER) ? marker + 1 : -1;
        int batteryEnd = batteryStart + 1;
        String batteryString = "G";
        try {
            batteryString = name.substring(batteryStart, batteryEnd);
        } catch (IndexOutOfBoundsException e) {
        }

        // Alarm
        int alarmStart = name.length() - 3;
        if (!alarmStatus.equals(STATUS_MARKER)) {
            alarmStart = -1;
        } else {
            // The alarm is the last character, at marker + 2. Without the marker, -1 forces the
            // default "G".
            alarmStart = alarmStart + 2;
        }
        int alarmEnd = alarmStart + 1;
        String alarmString = "G";
        try {
            alarmString = name.substring(alarmStart, alarmEnd);
        } catch (IndexOutOfBoundsException e) {
        }

        battery = decodeBatteryString(batteryString);

        Log.i(TAG, "Serial string = " + serialString);
        Log.i(TAG, "Temperature   = " + temperature);
        Log.i(TAG, "Battery       = " + battery);
        Log.i(TAG, "Alarm         = " + alarmString);

        dataHolder.serial = serialString;
        dataHolder.temperature = temperature;
        dataHolder.batteryLevel = battery;
        dataHolder.signalStrength = rssi;
        // scanDevice is non-null here, since a null device gave the name "n/a", which fails the
        // "AD" test.
        dataHolder.address = scanDevice.getAddress();

        return dataHolder;
    }

    private static int decodeBatteryString(String batteryString) {
        int battery = 0;
        // A to F map to 100 down to 50 in steps of 10. Any other string, including the fallback
        // "G", gives 0.
        switch (batteryString) {
            case "F":
                battery = 50;
                break;
            case "E":
                battery = 60;
                break;
            case "D":
                battery = 70;
                break;
            case "C":
                battery = 80;
                break;
            case "B":
                battery = 90;
                break;
            case "A":
                battery = 100;
                break;
            default:
                break;
        }
        return battery;
    }

    private static PSCScanData parseScanDataAHType(String name, PSCPeripheralDevice peripheralDevice, int rssi) {
        return peripheralDevice.decodeManufactureSpecData();
    }

    @Override
    public String toString() {
        return "PSCScanData{" +
                "address='" + address + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", signalStrength=" + signalStrength +
                ", flags=" + flags +
                ", temperature=" + temperature +
                ", serial='" + serial + '\'' +
                '}';
    }
}
