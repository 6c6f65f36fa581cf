/*
 * Wraps a scanned BluetoothDevice with its RSSI, scan and sync times, status and update-progress
 * fields. decodeScanRecord splits raw advertising bytes into AD structures keyed by type. It then
 * calls decodeManufactureSpecData, which builds a PSCScanData from the type 0xFF entry. equals and
 * hashCode use only the BluetoothDevice, so entries for the same device match in sets and maps
 * whatever their other state.
 */
package com.galdelor.micro_pallet.model;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

public class PSCPeripheralDevice {

    private BluetoothDevice bluetoothDevice;
    private int deviceRssiValues;
    private boolean showUpdating;
    private boolean updated;
    private PSCScanData scanData;
    private boolean updater = false;
    public static int MAX_PALLETS = 1000;
    /**
     * Maps AD type to data bytes. It is rebuilt on each decodeScanRecord call, and when a type
     * repeats the later structure overwrites the earlier one.
     */
    private HashMap<Integer, byte[]> scanRecordMap;
    private long lastScanTime;
    private long lastSyncTime;
    private String status;
    private boolean syncFailed;
    private String procentUpdate;
    private String speedUpdate;
    private int progressUpdate;
    private boolean updatedSettings;

    public PSCPeripheralDevice(BluetoothDevice bluetoothDevice, int deviceRssiValues) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceRssiValues = deviceRssiValues;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getDeviceRssiValues() {
        return deviceRssiValues;
    }

    public void setDeviceRssiValues(int deviceRssiValues) {
        this.deviceRssiValues = deviceRssiValues;
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    public void setLastScanTime(long lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isSyncFailed() {
        return syncFailed;
    }

    public void setSyncFailed(boolean syncFailed) {
        this.syncFailed = syncFailed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PSCPeripheralDevice that = (PSCPeripheralDevice) o;

        // RSSI, status and scan data are ignored, so a fresh scan result for the same device
        // equals the stored one.
        return bluetoothDevice != null ? bluetoothDevice.equals(that.bluetoothDevice) : that.bluetoothDevice == null;

    }

    @Override
    public int hashCode() {
        return bluetoothDevice != null ? bluetoothDevice.hashCode() : 0;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isShowUpdating() {
        return showUpdating;
    }

    public void setShowUpdating(boolean showUpdating) {
        this.showUpdating = showUpdating;
    }

    public String getProcentUpdate() {
        return procentUpdate;
    }

    public void setProcentUpdate(String procentUpdate) {
        this.procentUpdate = procentUpdate;
    }

    public String getSpeedUpdate() {
        return speedUpdate;
    }

    public void setSpeedUpdate(String speedUpdate) {
        this.speedUpdate = speedUpdate;
    }

    public int getProgressUpdate() {
        return progressUpdate;
    }

    public void setProgressUpdate(int progressUpdate) {
        this.progressUpdate = progressUpdate;
    }

    public void setUpdater(boolean updater) {
        this.updater = updater;
    }

    public boolean isUpdater() {
        return updater;
    }

    public PSCScanData getScanData() {
        return scanData;
    }

    public void setScanData(PSCScanData scanData) {
        this.scanData = scanData;
    }

    @Override
    public String toString() {
        return "PSCPeripheralDevice{" +
                "bluetoothDevice=" + bluetoothDevice +
                ", updater=" + updater +
                ", lastScanTime=" + lastScanTime +
                ", lastSyncTime=" + lastSyncTime +
                ", status='" + status + '\'' +
                ", syncFailed=" + syncFailed +
                ", updated=" + updated +
                '}';
    }

    /**
     * Each structure is a length byte, then a type byte, then length-1 data bytes. For 02 01 06,
     * length is 2, the type is 0x01 and the data is [06], and position moves to 3.
     */
    public void decodeScanRecord(byte[] scanRecord) {
        scanRecordMap = new HashMap<>();
        int position = 0;
        while (position < scanRecord.length) {
            int length = scanRecord[position++] & 0xFF;
            // A zero length ends the record, and trailing zero padding stops here.
            if (length == 0) {
                break;
            }
            // A structure that runs past the array ends parsing, and it and anything after it are
            // dropped.
            if ((position + length) > scanRecord.length) {
                break;
            }

            // Fill the dataLength with the rest of the data.
            int dataLength = length - 1;
            // A length of 1 carries only a type byte, so nothing is stored for it.
            if (dataLength > 0) {
                // Read the AD type.
                int fieldCode = scanRecord[position] & 0xFF;

                // Copy the data for the field.
                byte[] fieldData = new byte[dataLength];
                System.arraycopy(scanRecord, position + 1, fieldData, 0, dataLength);

                scanRecordMap.put(fieldCode, fieldData);

            }
            // Skip the AD type and its data.
            position += length;
        }
        // This replaces scanData, which becomes null when the record has no 0xFF structure.
        scanData = decodeManufactureSpecData();
    }

    public PSCScanData decodeManufactureSpecData() {
        if (scanRecordMap == null) return null;
        // AD type 0xFF: manufacturer specific data
        byte[] data = scanRecordMap.get(255);
        if (data == null) return null;

        PSCScanData dataHolder = new PSCScanData();
        double temperature = 0;
        int flags = 0;
        byte[] bytes = new byte[6];

        if (data.length >= 6) {
            // data[4] is a signed byte in half steps from 20, so 10 gives 25.0 and 0xF6 (-10)
            // gives 15.0. Bytes 0 to 3 are not read.
            temperature = 20 + 0.5 * data[4];
            // This is sign-extended, so 0x80 becomes -128.
            flags = data[5];
        }

        if (data.length >= 9) {
            // There is x, y, z acceleration
            dataHolder.x = data[6];
            dataHolder.y = data[7];
            dataHolder.z = data[8];
        }

        // With fewer than 15 bytes, the address stays six zeros, which gives serial "0" and
        // address "00:00:00:00:00:00".
        if (data.length >= 15) {
            // Reconstruct bdAddress.
            bytes = new byte[]{
                    data[9],
                    data[10],
                    data[11],
                    data[12],
                    data[13],
                    data[14]
            };

        }

        dataHolder.serial = decodeSerialFromAddress(bytes);
        dataHolder.temperature = temperature;
        // This is fixed at 255 for this format, since the payload carries no battery byte here.
        dataHolder.batteryLevel = 0xFF;
        dataHolder.signalStrength = deviceRssiValues;
        dataHolder.flags = flags;
        dataHolder.address = addressToString(bytes);

        return dataHolder;
    }

    private String decodeSerialFromAddress(byte[] address) {

        String serial;
        if (address == null) {
            serial = "000000";
        } else if (address.length != 6) {
            serial = "000000";
        } else {
            // The last three bytes are read as one unsigned big-endian number, so 01 02 03 gives
            // 0x010203 = 66051. No leading zeros are added.
            int serialNumberInt = ((0x0000FF & address[3]) << 16) | ((0x0000FF & address[4]) << 8) | (0x0000FF & address[5]);
            serialNumberInt = serialNumberInt & 0x00FFFFFF;

            serial = String.format("%d", serialNumberInt);
        }
        return serial;
    }

    private String addressToString(byte[] address) {
        String addressStr;
        if (address == null) {
            addressStr = "00:00:00:00:00:00";
        } else if (address.length != 6) {
            addressStr = "00:00:00:00:00:00";
        } else {
            addressStr = "00:00:00:00:00:00";
            // The placeholder is cleared at i == 0, then each byte is added as uppercase hex with
            // a colon except the last. Formatting a byte with %02X gives its unsigned form, so -95
            // prints "A1".
            for (int i = 0; i < address.length; i += 1) {
                if (i != address.length - 1) {
                    if (i == 0) addressStr = "";
                    addressStr += String.format("%02X:", address[i]);
                } else {
                    addressStr += String.format("%02X", address[i]);
                }
            }
        }

        return addressStr;
    }

    public boolean isUpdatedSettings() {
        return updatedSettings;
    }

    public void setUpdatedSettings(boolean updatedSettings) {
        this.updatedSettings = updatedSettings;
    }
}
