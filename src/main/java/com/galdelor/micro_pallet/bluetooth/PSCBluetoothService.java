/*
 * Keeps one Android BluetoothGatt connection to the sensor and sends every result to the screens
 * bound through LocalBinder as a broadcast Intent. Callers run initialize() to get the adapter,
 * then connect(). The GATT callback starts service discovery once the link is up and announces it.
 * Only after that do the characteristic helpers find anything, since getCharacteristic returns
 * null while the GATT has no services. testMode6 and calibrateTemperature share mStatusPage: they
 * write a page to the setup characteristic, read the same characteristic back, and onStatusPage
 * turns that read, or any failure along the way, into one outcome broadcast.
 */
package com.galdelor.micro_pallet.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.galdelor.micro_pallet.R;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.UUID;

/**
 * Holds the one GATT connection to a pallet sensor for the screens that bind it. Every result
 * reaches them as a broadcast: the characteristic's UUID (lower case) and value go in
 * kCharacteristicUUID and kCharacteristicData, an RSSI in kIntegerData and a measured temperature
 * in kDoubleData.
 */
public class PSCBluetoothService extends Service {

    private static final String TAG = "PSCBluetoothService";
    private static final String PACKAGE = "com.galdelor.micro_pallet.";

    private static final String ACTION_GATT_SERVICES_DISCOVERED = PACKAGE + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DID_READ_CHARACTERISTIC = PACKAGE + "ACTION_DID_READ_CHARACTERISTIC";
    private static final String ACTION_DID_WRITE_CHARACTERISTIC = PACKAGE + "ACTION_DID_WRITE_CHARACTERISTIC";
    private static final String ACTION_DID_NOTIFY_CHARACTERISTIC = PACKAGE + "ACTION_DID_NOTIFY_CHARACTERISTIC";
    private static final String ACTION_RSSI_UPDATE = PACKAGE + "ACTION_RSSI_UPDATE";
    private static final String ACTION_DEVICE_DISCONNECTED = PACKAGE + "ACTION_DEVICE_DISCONNECTED";
    /**
     * Outcomes of testMode6, chosen in onStatusPage; A, B and E follow the letter the sensor puts
     * in the third byte of its status page.
     */
    private static final String START_OAD_IMG_A = PACKAGE + "START_OAD_IMG_A";
    private static final String START_OAD_IMG_B = PACKAGE + "START_OAD_IMG_B";
    private static final String START_OAD_IMG_E = PACKAGE + "START_OAD_IMG_E";
    private static final String START_OAD_IMG_FAILED = PACKAGE + "START_OAD_IMG_FAILED";
    private static final String START_OAD_IMG_BATTERY_FAILED = PACKAGE + "START_OAD_IMG_BATTERY_FAILED";
    /**
     * Outcomes of calibrateTemperature; only CALIBRATION_SUCCESS carries a value, the measured
     * temperature in EXTRA_DOUBLE.
     */
    private static final String CALIBRATION_SUCCESS = PACKAGE + "CALIBRATION_SUCCESS";
    private static final String CALIBRATION_FAILED = PACKAGE + "CALIBRATION_FAILED";

    /**
     * broadcastUpdate fills the first two keys, onReadRemoteRssi the integer and onStatusPage the
     * double.
     */
    private static final String EXTRA_UUID = "kCharacteristicUUID";
    private static final String EXTRA_DATA = "kCharacteristicData";
    private static final String EXTRA_INTEGER = "kIntegerData";
    private static final String EXTRA_DOUBLE = "kDoubleData";

    /**
     * The battery, device information and client configuration UUIDs are standard 16-bit Bluetooth
     * ones widened with the Bluetooth base UUID; the pallet and OAD ones are full 128-bit values.
     */
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_PALLET_SERVICE = UUID.fromString("99db3300-ac2d-11e3-a5e0-0800200c9a66");
    private static final UUID UUID_PALLET_TIME = UUID.fromString("99db3301-ac2d-11e3-a5e0-0800200c9a66");
    private static final UUID UUID_PALLET_SETUP = UUID.fromString("99db3302-ac2d-11e3-a5e0-0800200c9a66");
    private static final UUID UUID_PALLET_DATA = UUID.fromString("99db3305-ac2d-11e3-a5e0-0800200c9a66");
    private static final UUID UUID_OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID UUID_OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID UUID_OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * setNotification writes this descriptor so that the sensor itself starts or stops sending
     * notifications.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Setup pages that the sensor answers with a status page read back from the setup
     * characteristic: {page, status, value}.
     */
    private static final byte PAGE_CALIBRATION = 0x02;
    /**
     * A page byte is both the first byte of its frame and the value kept in mStatusPage, so
     * neither may be 0, which means nothing is pending.
     */
    private static final byte PAGE_TEST_MODE = 0x06;

    /**
     * startInBackground and updateProgressNotification share this id, so a progress update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The binder hands the service object straight to clients, which works only for clients in the
     * same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * connect sets CONNECTING, the GATT callback sets CONNECTED or DISCONNECTED, and close resets
     * it.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    // The page whose status is awaited, or 0 when no status page is pending.
    private byte mStatusPage;

    public class LocalBinder extends Binder {
        public PSCBluetoothService getService() {
            return PSCBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the phone has no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        // The manager is looked up once and kept, but the adapter is read again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Drops any earlier connection and connects to the sensor; services are discovered once it
     * is connected.
     */
    public boolean connect(final String address) {
        // initialize() has to succeed first; while mBluetoothAdapter is null, nothing connects.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Without this, the earlier GATT would stay open and report through the same mGattCallback
        // as the new one, and a status page left pending from it would capture the new
        // connection's setup reads.
        close();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // With autoConnect false this is a direct attempt; the outcome arrives later in
        // onConnectionStateChange, so true only means the attempt began.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Connects, then clears the phone's cached services of the sensor through the hidden
     * BluetoothGatt.refresh(), so that a sensor with new firmware is discovered anew.
     */
    public boolean connectWithRefreshCache(final String address) {
        boolean connecting = connect(address);
        if (connecting) {
            try {
                // refresh is not public API, so it is looked up by reflection; any failure is
                // logged and the connection goes on with the cache as it was.
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                // This runs right after connectGatt, before the link is up and so before
                // discoverServices.
                refresh.invoke(mBluetoothGatt);
            } catch (Exception e) {
                Log.e(TAG, "Refreshing the device cache failed: " + e);
            }
        }
        return connecting;
    }

    /**
     * After BluetoothGatt.close no further callbacks arrive, so closing sends no
     * ACTION_DEVICE_DISCONNECTED. State is reset and any pending status page is dropped even when
     * no GATT is held.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mStatusPage = 0;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Does nothing when the service is missing; the value comes back as
     * ACTION_DID_READ_CHARACTERISTIC.
     */
    public void readBatteryLevel() {
        read(getCharacteristic(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL));
    }

    public void readFirmware() {
        read(getCharacteristic(UUID_DEVICE_INFO_SERVICE, UUID_FIRMWARE_REVISION));
    }

    /**
     * The value arrives in onReadRemoteRssi and is sent as ACTION_RSSI_UPDATE.
     */
    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Once enabled, each value the sensor sends arrives through onCharacteristicChanged as
     * ACTION_DID_NOTIFY_CHARACTERISTIC.
     */
    public void notifyData(boolean enabled) {
        setNotification(getCharacteristic(UUID_PALLET_SERVICE, UUID_PALLET_DATA), enabled);
    }

    public void notifyOADBlock(boolean enabled) {
        setNotification(getCharacteristic(UUID_OAD_SERVICE, UUID_OAD_BLOCK), enabled);
    }

    /**
     * Date Time layout: year uint16 little-endian, month 1..12, day, hours, minutes, seconds.
     */
    public void setTimeDate() {
        // Calendar.getInstance uses the phone's default time zone, so the sensor gets local time.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The year goes out low byte first (year & 0xFF, then year >> 8), and 1 is added to the
        // month because Calendar.MONTH counts from 0: seven bytes in all.
        write(getCharacteristic(UUID_PALLET_SERVICE, UUID_PALLET_TIME), new byte[]{
                (byte) (year & 0xFF), (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)});
    }

    /**
     * The frame goes out as given. Its successful write is broadcast as
     * ACTION_DID_WRITE_CHARACTERISTIC, unless a status page is pending, in which case
     * onCharacteristicWrite takes the write as that page's.
     */
    public void writeSensorSetup(byte[] frame) {
        write(getCharacteristic(UUID_PALLET_SERVICE, UUID_PALLET_SETUP), frame);
    }

    /**
     * Page 6 puts the sensor in test mode 6 for an update, blinking at the given interval. The
     * outcome comes as START_OAD_IMG_A, _B or _E by the image type the sensor can take,
     * START_OAD_IMG_BATTERY_FAILED or START_OAD_IMG_FAILED. False when the pallet or OAD
     * characteristics are missing.
     */
    public boolean testMode6(int blinkInterval) {
        // When this returns false, no broadcast follows. True only means the page was handed on;
        // the outcome comes later as one of the broadcasts.
        BluetoothGattCharacteristic setup = getCharacteristic(UUID_PALLET_SERVICE, UUID_PALLET_SETUP);
        if (setup == null || getCharacteristic(UUID_OAD_SERVICE, UUID_OAD_IDENTIFY) == null
                || getCharacteristic(UUID_OAD_SERVICE, UUID_OAD_BLOCK) == null) {
            return false;
        }
        // The frame is 8 bytes: the page, then the blink interval cast to a byte so only its low 8
        // bits reach the sensor (300 becomes 44), then six zeros.
        writeStatusPage(setup, new byte[]{PAGE_TEST_MODE, (byte) blinkInterval, 0, 0, 0, 0, 0, 0});
        return true;
    }

    /**
     * Page 2 carries the real temperature in the sensor's own byte, 20 + b/2 degrees; the sensor
     * answers with the temperature it measured, broadcast as CALIBRATION_SUCCESS, or
     * CALIBRATION_FAILED.
     */
    public void calibrateTemperature(double realTemperature) {
        // Half-degree steps rounded to nearest: 23.5 gives (3.5)*2 = 7, 21.25 gives 2.5 rounded to
        // 3, and 19 gives -2, sent as 0xFE.
        byte b = (byte) Math.round((realTemperature - 20) * 2);
        // If the setup characteristic is missing, write returns false and writeStatusPage
        // broadcasts CALIBRATION_FAILED at once.
        writeStatusPage(getCharacteristic(UUID_PALLET_SERVICE, UUID_PALLET_SETUP),
                new byte[]{PAGE_CALIBRATION, b, 0, 0, 0, 0, 0, 0});
    }

    /**
     * False when the characteristic is missing or the write cannot start. Completion is never
     * broadcast, because onCharacteristicWrite reports only the time and setup characteristics.
     */
    public boolean writeOADIdentify(byte[] header) {
        return write(getCharacteristic(UUID_OAD_SERVICE, UUID_OAD_IDENTIFY), header);
    }

    public boolean writeOADBlock(byte[] block) {
        return write(getCharacteristic(UUID_OAD_SERVICE, UUID_OAD_BLOCK), block);
    }

    public void startInBackground() {
        // Moves the service to the foreground with an ongoing notification under NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notification("Working with the pallets").build());
    }

    public void updateProgressNotification(int percent) {
        // setProgress(100, percent, false) draws a bar that fills in proportion to percent out of
        // 100.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification("Firmware update " + percent + " %")
                .setProgress(100, percent, false).build());
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder notification(String text) {
        // Notification.Builder(Context) is deprecated, hence the annotation; setOngoing keeps the
        // user from swiping the notification away.
        return new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
    }

    /**
     * Null when there is no GATT, when services are not yet discovered, or when the sensor lacks
     * the service or characteristic; every caller either checks for null or passes the result to a
     * helper that does.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private void read(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            // The return value is ignored, so a read that cannot start sends nothing; a read that
            // starts is answered in onCharacteristicRead.
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null) {
            return false;
        }
        // The value is stored on the characteristic object before the write, using the older API
        // this annotation covers.
        characteristic.setValue(value);
        // False when the stack cannot start the write, for example while another GATT operation is
        // still running.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private void writeStatusPage(BluetoothGattCharacteristic setup, byte[] page) {
        // Set before writing, so that onCharacteristicWrite recognises the page's write and
        // onStatusPage(null) knows which failure to send.
        mStatusPage = page[0];
        if (!write(setup, page)) {
            // A write that cannot start ends the page at once with that page's failure broadcast.
            onStatusPage(null);
        }
    }

    /**
     * Broadcasts the outcome of the pending page 6 or page 2 from the status page read back, or
     * its failure when page is null.
     */
    private void onStatusPage(byte[] page) {
        // Clearing first gives each pending page exactly one broadcast; later setup reads and
        // writes go back to the normal broadcasts.
        byte pending = mStatusPage;
        mStatusPage = 0;
        // An answer must echo the pending page and hold at least 3 bytes. For page 6, {0x06, 0x00,
        // 'B'} gives START_OAD_IMG_B, a second byte of 1 gives the battery failure, and {0x06,
        // 0x00, 'X'} or a short value gives START_OAD_IMG_FAILED.
        boolean answered = page != null && page.length >= 3 && page[0] == pending;
        if (pending == PAGE_TEST_MODE) {
            String action = START_OAD_IMG_FAILED;
            if (answered && page[1] == 0) {
                if (page[2] == 'A') action = START_OAD_IMG_A;
                else if (page[2] == 'B') action = START_OAD_IMG_B;
                else if (page[2] == 'E') action = START_OAD_IMG_E;
            } else if (answered && page[1] == 1) {
                action = START_OAD_IMG_BATTERY_FAILED;
            }
            sendBroadcast(new Intent(action));
        } else if (answered && page[1] == 0) {
            Intent intent = new Intent(CALIBRATION_SUCCESS);
            // page[2] is a signed byte, so 7 reads as 23.5 and -2 as 19.0, the inverse of the
            // encoding in calibrateTemperature.
            intent.putExtra(EXTRA_DOUBLE, 20 + page[2] / 2.0);
            sendBroadcast(intent);
        } else {
            sendBroadcast(new Intent(CALIBRATION_FAILED));
        }
    }

    @SuppressWarnings("deprecation")
    private void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // setCharacteristicNotification only turns on delivery on the phone; the sensor sends
        // nothing until the descriptor below is written. If this call returns false, no descriptor
        // is written.
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    @SuppressWarnings("deprecation")
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // UUID.toString gives lower-case hex, which is why receivers see the UUID in lower case.
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts only here; ACTION_GATT_SERVICES_DISCOVERED follows on success, and
            // until then every characteristic helper finds nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The status argument is ignored, and connecting or disconnecting states leave
                // mConnectionState unchanged.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                sendBroadcast(new Intent(ACTION_DEVICE_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            // While a page is pending, a read of the setup characteristic is taken as its answer,
            // and a failed read as its failure; failed reads of anything else are dropped.
            if (mStatusPage != 0 && UUID_PALLET_SETUP.equals(characteristic.getUuid())) {
                onStatusPage(success ? characteristic.getValue() : null);
            } else if (success) {
                broadcastUpdate(ACTION_DID_READ_CHARACTERISTIC, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (mStatusPage != 0 && UUID_PALLET_SETUP.equals(uuid)) {
                // The sensor's answer to page 6 or page 2 is read back from the same characteristic.
                if (status != BluetoothGatt.GATT_SUCCESS || !gatt.readCharacteristic(characteristic)) {
                    // A failed write, or a read-back that cannot start, ends the page as a failure
                    // now, since no read callback will follow.
                    onStatusPage(null);
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS
                    && (UUID_PALLET_TIME.equals(uuid) || UUID_PALLET_SETUP.equals(uuid))) {
                broadcastUpdate(ACTION_DID_WRITE_CHARACTERISTIC, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is broadcast, from whichever characteristic has notifications on,
            // together with its value.
            broadcastUpdate(ACTION_DID_NOTIFY_CHARACTERISTIC, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_RSSI_UPDATE);
                // rssi is in dBm, normally a negative number.
                intent.putExtra(EXTRA_INTEGER, rssi);
                sendBroadcast(intent);
            }
        }
    };
}
