/*
 * Stand-in for one pallet sensor ("AD"), a Bluetooth LE peripheral, on Robolectric's Bluetooth
 * shadows. It advertises about once a second while the phone scans, serves its GATT services when
 * the app connects, stands between the shadow and the app's callback to see what is written, and
 * answers from its own state. Its frames are the ones the README lists.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class SensorStandIn extends BluetoothGattCallback {

    static final UUID BATTERY_SERVICE = uuid16("180f");
    static final UUID BATTERY_LEVEL = uuid16("2a19");
    static final UUID DEVICE_INFO = uuid16("180a");
    static final UUID FIRMWARE_REVISION = uuid16("2a26");
    static final UUID CLIENT_CONFIG = uuid16("2902");
    static final UUID PALLET_SERVICE = pallet("3300");
    static final UUID PALLET_TIME = pallet("3301");
    static final UUID PALLET_SETUP = pallet("3302");
    static final UUID PALLET_DATA = pallet("3305");
    static final UUID OAD_SERVICE = oad("ffc0");
    static final UUID OAD_IDENTIFY = oad("ffc1");
    static final UUID OAD_BLOCK = oad("ffc2");

    public final String address;
    public final BluetoothDevice device;
    public int battery = 80;
    public String firmwareRevision = "1.0.0 (stand-in)";
    public char imageType = 'E';
    /** The sensor's own temperature byte: 20 + b/2 degrees. */
    public byte temperature = 3;
    public int flags = 0x05;
    public byte x = 0, y = 0, z = 64;
    public int rssi = -60;
    /** False: it never answers a connection. */
    public boolean answers = true;
    /** False: what the app writes is lost and never acknowledged. */
    public boolean acknowledges = true;
    /** False: it has gone out of range and advertises no more. */
    public boolean onAir = true;

    /** What the app wrote: the clock (Date Time layout), pages 0 and 1, the calibration offset. */
    public byte[] clock;
    public final byte[][] pages = new byte[2][];
    public int calibrationOffset;
    /** The last image installed. */
    public byte[] image;
    private byte[] receiving;
    private int nextBlock;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;

    public SensorStandIn(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("AD");
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(this::tick);
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID pallet(String id) {
        return UUID.fromString("99db" + id + "-ac2d-11e3-a5e0-0800200c9a66");
    }

    private static UUID oad(String id) {
        return UUID.fromString("f000" + id + "-0451-4000-b000-000000000000");
    }

    /** Flags, the name "AD" and the manufacturer data that PSCPeripheralDevice decodes. */
    private byte[] scanRecord() {
        byte[] record = new byte[3 + 4 + 17];
        byte[] head = {2, 0x01, 0x06, 3, 0x09, 'A', 'D', 16, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, 0x01,
                temperature, (byte) flags, x, y, z};
        System.arraycopy(head, 0, record, 0, head.length);
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[head.length + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return record;
    }

    /** Once a second: an advertisement while unconnected, the data notification while connected. */
    private void tick() {
        if (onAir && !isConnected()) {
            for (BluetoothAdapter.LeScanCallback callback
                    : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(device, rssi, scanRecord());
            }
        } else {
            notifyIfEnabled(PALLET_SERVICE, PALLET_DATA, new byte[]{temperature, x, y, z});
        }
        handler.postDelayed(this::tick, 1000);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!answers) {
            return;
        }
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : new BluetoothGattService[]{
                service(BATTERY_SERVICE, characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ,
                        new byte[]{(byte) battery})),
                service(DEVICE_INFO, characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                        firmwareRevision.getBytes(StandardCharsets.UTF_8))),
                service(PALLET_SERVICE, characteristic(PALLET_TIME, readWrite, null),
                        characteristic(PALLET_SETUP, readWrite, null),
                        characteristic(PALLET_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)),
                service(OAD_SERVICE, characteristic(OAD_IDENTIFY, writeNotify, null),
                        characteristic(OAD_BLOCK, writeNotify, null))}) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.setRssi(rssi);
        handler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    /** The sensor drops the connection, as when it reboots or goes out of range. */
    public void disconnect() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Connected, and the app has not closed the connection. */
    public boolean isConnected() {
        return connected && !shadowOf(gatt).isClosed();
    }

    private BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @SuppressWarnings("deprecation")
    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        return characteristic;
    }

    /** Notifies the app when it has switched the characteristic's notifications on. */
    @SuppressWarnings("deprecation")
    private void notifyIfEnabled(UUID service, UUID uuid, byte[] value) {
        if (!isConnected()) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(uuid);
        if (Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                     int status) {
        app.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        app.onReadRemoteRssi(gatt, rssi, status);
    }

    /** Takes what the app wrote into the sensor's state, then lets the app know it was written. */
    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!acknowledges) {
            return;
        }
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        if (PALLET_TIME.equals(uuid)) {
            clock = value.clone();
        } else if (PALLET_SETUP.equals(uuid)) {
            answerSetup(characteristic, value);
        } else if (OAD_IDENTIFY.equals(uuid) && value.length >= 12 && value[8] == imageType) {
            // Image header: the length is in 4-byte words at bytes 6 and 7.
            receiving = new byte[(((value[7] & 0xFF) << 8) | (value[6] & 0xFF)) * 4];
            nextBlock = 0;
            notifyIfEnabled(OAD_SERVICE, OAD_BLOCK, new byte[]{0, 0});
        } else if (OAD_BLOCK.equals(uuid) && receiving != null) {
            receiveBlock(value);
        }
        app.onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * Pages 0 and 1 are stored and page 90 clears the flags. Page 6 (test mode) answers status 0
     * with the image type it takes, or 1 for a low battery; page 2 (calibration) keeps the offset
     * to the real temperature and answers its own temperature byte.
     */
    @SuppressWarnings("deprecation")
    private void answerSetup(BluetoothGattCharacteristic characteristic, byte[] value) {
        switch (value[0]) {
            case 0x00:
            case 0x01:
                pages[value[0]] = value.clone();
                break;
            case 0x5A:
                flags = 0;
                break;
            case 0x06:
                characteristic.setValue(new byte[]{0x06, (byte) (battery < 10 ? 1 : 0), (byte) imageType});
                break;
            case 0x02:
                calibrationOffset = value[1] - temperature;
                characteristic.setValue(new byte[]{0x02, 0, temperature});
                break;
        }
    }

    /** A block is its index (little-endian) and 16 image bytes; the last one reboots the sensor. */
    private void receiveBlock(byte[] block) {
        int index = (block[0] & 0xFF) | ((block[1] & 0xFF) << 8);
        if (index == nextBlock) {
            System.arraycopy(block, 2, receiving, index * 16, 16);
            nextBlock++;
        }
        if (nextBlock * 16 == receiving.length) {
            image = receiving;
            receiving = null;
            handler.postDelayed(this::disconnect, 500);
        } else {
            notifyIfEnabled(OAD_SERVICE, OAD_BLOCK, new byte[]{(byte) nextBlock, (byte) (nextBlock >> 8)});
        }
    }
}
