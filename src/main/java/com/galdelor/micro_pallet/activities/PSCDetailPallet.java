/*
 * Shows the live state of one pallet sensor. It rebuilds the device from a JSON intent extra,
 * fills the screen from its scan-time values, then binds PSCBluetoothService, connects, and
 * follows a GATT sequence driven by broadcast intents. Service discovery cancels the connect
 * timeout and reads the battery level. That read turns on notifications and, 200 ms later,
 * requests signal strength; each notification updates temperature, tilt and the 3D cube and
 * requests signal strength again. The screen finishes with RESULT_TIMEOUT if no discovery arrives
 * within 25 seconds, or with RESULT_TERMINATE on disconnect.
 */
package com.galdelor.micro_pallet.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelor.micro_pallet.R;
import com.galdelor.micro_pallet.bluetooth.PSCBluetoothService;
import com.galdelor.micro_pallet.cube.PSCCubeRender;
import com.galdelor.micro_pallet.model.PSCPeripheralDevice;
import com.galdelor.micro_pallet.model.PSCScanData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PSCDetailPallet extends AppCompatActivity {

    // Constants
    public static final int RESULT_TIMEOUT = 2;
    /**
     * Set when the device disconnects; RESULT_TIMEOUT above is set by connectTimeout when no
     * service discovery arrives in time.
     */
    public static final int RESULT_TERMINATE = 3;
    private static final int SCAN_PAUSE = 0;
    /**
     * Request code for the map screen, matched in onActivityResult to report a missing position.
     */
    private static final int REQUEST_MAP = 1;
    /**
     * Milliseconds from the connect request until connectTimeout fires, unless a discovery or
     * disconnect broadcast removes it first.
     */
    private static final int CONNECT_TIMEOUT = 25000;
    private static final int SCAN_TIMEOUT = 20000;
    private static final int ONLINE_TIMEOUT = 5000;

    // Members
    private final String TAG = getClass().getSimpleName();
    /**
     * Rebuilt from the "Device" JSON extra; its Bluetooth address is used for the connect and its
     * scan data seeds the first display.
     */
    PSCPeripheralDevice mDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mProgressDialog;

    /**
     * Next slot updateRSSI overwrites once mRssiList holds six readings; it cycles from 0 to 5.
     */
    private int mRssiUpdateCount;
    /**
     * Created lazily on the first updateRSSI call and never grows past six readings.
     */
    private List<Integer> mRssiList;

    /**
     * Set when the bound service connects and cleared when it dies; the receiver callbacks call it
     * without a null check.
     */
    private PSCBluetoothService mBluetoothLeService;
    /**
     * Created on the main thread in onCreate, so the connect timeout and delayed signal reads run
     * on that thread.
     */
    private Handler mHandler;

    private ServiceConnection mServiceConnection;
    private GLSurfaceView mViewCube;
    private PSCCubeRender mCubeRenderer;


    /**
     * Lists every action mGattUpdateReceiver handles; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DID_READ_CHARACTERISTIC");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DID_NOTIFY_CHARACTERISTIC");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_RSSI_UPDATE");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DEVICE_DISCONNECTED");
        return intentFilter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_pallet);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Gson gson = new Gson();
        String deviceStr = getIntent().getStringExtra("Device");
        // A missing extra makes Gson return null, and the screen closes before any view is filled.
        mDevice = gson.fromJson(deviceStr, PSCPeripheralDevice.class);
        if (mDevice == null) {
            finish();
            return;
        }

        // init data
        initData(mDevice.getDeviceRssiValues(), mDevice.getScanData().temperature);

        // Handler
        mHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            finish();
            return;
        }

        // With Bluetooth off the activity finishes without binding or registering, so
        // mServiceConnection stays null and onDestroy skips both unregister and unbind.
        if (!mBluetoothAdapter.isEnabled()) {
            finish();
        } else {

            TextView infoTextView = (TextView) findViewById(R.id.text_info);
            infoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // launch the web page
                    openWebURL("http://www.pallet-sensor.example");
                }
            });

            LinearLayout view = (LinearLayout)findViewById(R.id.cube_view);
            mViewCube = new GLSurfaceView(this);
            mCubeRenderer = new PSCCubeRender(this);
            mViewCube.setRenderer(mCubeRenderer);
            view.addView(mViewCube);

            // The connect itself starts only in onServiceConnected, which runs later on the main
            // thread, so the receiver is registered before any connect is requested.
            initServiceConnection();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

    }

    /**
     * If no app handles ACTION_VIEW for the URI, startActivity throws ActivityNotFoundException.
     */
    public void openWebURL( String inURL ) {

        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );

        startActivity( browse );
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = true;

        int id = item.getItemId();

        // The map is started for a result so that a missing stored position can be reported back
        // here.
        if (id == R.id.action_map) {
            Intent intent = new Intent(this, PSCMapsActivity.class);
            startActivityForResult(intent, REQUEST_MAP);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The map screen returns RESULT_NULL when no position was stored; any other result passes
        // without a message.
        if (requestCode == REQUEST_MAP && resultCode == PSCMapsActivity.RESULT_NULL) {
            Toast.makeText(this, getString(R.string.no_position), Toast.LENGTH_LONG).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // the receiver is registered together with the service connection
        if (mServiceConnection != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
    }


    public void initServiceConnection() {

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((PSCBluetoothService.LocalBinder) service).getService();
                // A failed initialize is only logged; the connect below is still attempted.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }

                // Automatically connects to the device upon successful start-up initialization.
                mBluetoothLeService.connectWithRefreshCache(mDevice.getBluetoothDevice().getAddress());
                // Armed after the connect request; a discovery or disconnect broadcast removes it,
                // otherwise it closes the screen with RESULT_TIMEOUT.
                mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
                startProgress("Connecting...");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Cleared so that connectTimeout and onDestroy skip close() on a service that is
                // gone.
                mBluetoothLeService = null;
                Log.e(TAG, "BluetoothLeService has been killed!");
            }

        };

        Intent gattServiceIntent = new Intent(this, PSCBluetoothService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }


    /**
     * Dismisses any earlier dialog first, so at most one progress dialog is on screen. The dialog
     * cannot be cancelled by the user. Only stopProgress, called on discovery, link loss or
     * timeout, removes it.
     */
    private void startProgress(String text) {
        stopProgress();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }


    private void stopProgress() {
        // Only a dialog that is showing is dismissed and dropped; with no dialog the call does
        // nothing.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    /**
     * Seeds the screen from the scan-time values; the battery reads 0 % until the GATT battery
     * read arrives.
     */
    private void initData(int rssi, double temperature) {
        updateRSSI(rssi);
        updateBattery(0);

        TextView temperatureTV = (TextView) findViewById(R.id.temperature_text_view);
        temperatureTV.setText(String.format(Locale.ENGLISH, "%.1f °C", temperature));

    }

    private void updateRSSI(int rssi) {
        if(mRssiList == null)
            mRssiList = new ArrayList<>();

        // The first six readings are appended (sizes 0 to 5 still add), after that each reading
        // overwrites slot mRssiUpdateCount, oldest first, so the average covers the last six.
        if(mRssiList.size() <= 5)
            mRssiList.add(rssi);
        else
            mRssiList.set(mRssiUpdateCount++, rssi);

        // After slot 5 is written the counter reads 6 and wraps back to 0.
        if(mRssiUpdateCount > 5)
            mRssiUpdateCount = 0;

        int sum = 0;
        for (int rssiBuf : mRssiList) {
            sum += rssiBuf;
        }

        int avrRssi;
        // Integer division truncates toward zero: readings -60 and -61 sum to -121 and show -60
        // dBm. The list cannot be empty here, because a reading was just stored.
        if (mRssiList.size() != 0)
            avrRssi = sum / mRssiList.size();
        else
            avrRssi = rssi;

        TextView rssiTV = (TextView) findViewById(R.id.rssi_text_view);
        rssiTV.setText(String.format(Locale.ENGLISH, "%d dBm", avrRssi));

        ImageView rssiIV = (ImageView) findViewById(R.id.rssi_image);
        rssiIV.setImageDrawable(getLevelImage(avrRssi));
    }


    /**
     * Takes a percentage: 0 at start, then the first byte of the battery characteristic once the
     * GATT read arrives.
     */
    private void updateBattery(int battery) {
        TextView batteryTV = (TextView) findViewById(R.id.battery_text_view);
        batteryTV.setText(String.format(Locale.ENGLISH, "%d %%", battery));

        ImageView batteryIV = (ImageView) findViewById(R.id.battery_image);
        batteryIV.setImageDrawable(getBatteryImage(battery));
    }


    /**
     * Notification payload: byte 0 is temperature as a signed count of half degrees above 20 °C
     * (10 gives 25.0 °C, -40 gives 0.0 °C), and bytes 1 to 3 are signed axis values. Payloads
     * shorter than four bytes leave the screen unchanged, even though the receiver only checks for
     * one byte.
     */
    private void updateData(byte[] data) {
        if(data == null || data.length < 4)
            return;

        // temperature
        double temperature = 20.0 + data[0]/2.0;

        // rotation
        byte x = data[1];
        byte y = data[2];
        byte z = data[3];

        TextView temperatureTV = (TextView) findViewById(R.id.temperature_text_view);
        temperatureTV.setText(String.format(Locale.ENGLISH, "%.1f °C", temperature));

        TextView xTV = (TextView) findViewById(R.id.x_text_view);
        xTV.setText(String.format(Locale.ENGLISH, "%d", x));

        TextView yTV = (TextView) findViewById(R.id.y_text_view);
        yTV.setText(String.format(Locale.ENGLISH, "%d", y));

        TextView zTV = (TextView) findViewById(R.id.z_text_view);
        zTV.setText(String.format(Locale.ENGLISH, "%d", z));

        // The acos of each axis's share of the vector length is the angle between the vector and
        // that axis: x=0, y=0, z=64 gives 90°, 90° and 0°. Byte products are promoted to int, so
        // the sum cannot overflow.
        double vect = Math.sqrt(x * x + y * y + z * z);
        double cosX = x / vect;
        double cosY = y / vect;
        double cosZ = z / vect;

        TextView axTV = (TextView) findViewById(R.id.ax_text_view);
        axTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosX))));

        TextView ayTV = (TextView) findViewById(R.id.ay_text_view);
        ayTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosY))));

        TextView azTV = (TextView) findViewById(R.id.az_text_view);
        azTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosZ))));

        // The renderer gets the raw axis values, not the angles computed above.
        if(mCubeRenderer != null)
            mCubeRenderer.setAngle(x, y, z);
    }


    /**
     * Same display as the byte overload, but taken from decoded advertisement data whose
     * temperature is already in degrees.
     */
    private void updateData(PSCScanData scanData) {
        TextView temperatureTV = (TextView) findViewById(R.id.temperature_text_view);
        temperatureTV.setText(String.format(Locale.ENGLISH, "%.1f °C", scanData.temperature));

        TextView xTV = (TextView) findViewById(R.id.x_text_view);
        xTV.setText(String.format(Locale.ENGLISH, "%d", scanData.x));

        TextView yTV = (TextView) findViewById(R.id.y_text_view);
        yTV.setText(String.format(Locale.ENGLISH, "%d", scanData.y));

        TextView zTV = (TextView) findViewById(R.id.z_text_view);
        zTV.setText(String.format(Locale.ENGLISH, "%d", scanData.z));

        double vect = Math.sqrt(scanData.x * scanData.x + scanData.y * scanData.y + scanData.z * scanData.z);
        double cosX = scanData.x / vect;
        double cosY = scanData.y / vect;
        double cosZ = scanData.z / vect;

        TextView axTV = (TextView) findViewById(R.id.ax_text_view);
        axTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosX))));

        TextView ayTV = (TextView) findViewById(R.id.ay_text_view);
        ayTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosY))));

        TextView azTV = (TextView) findViewById(R.id.az_text_view);
        azTV.setText(String.format(Locale.ENGLISH, "%.0f °", (float) Math.toDegrees(Math.acos(cosZ))));

        if(mCubeRenderer != null)
            mCubeRenderer.setAngle(scanData.x, scanData.y, scanData.z);
    }


    private Drawable getLevelImage(int signalStrength) {
        // Buckets the averaged RSSI in 10 dB steps below -55 dBm: -70 falls in [-75, -65) and
        // shows ic_level_60. Anything below -95, including the -110 default for a missing extra,
        // shows ic_level_0.
        if (signalStrength >= -55)
            return getResources().getDrawable(R.drawable.ic_level_100);
        else if (signalStrength < -55 && signalStrength >= -65)
            return getResources().getDrawable(R.drawable.ic_level_80);
        else if (signalStrength < -65 && signalStrength >= -75)
            return getResources().getDrawable(R.drawable.ic_level_60);
        else if (signalStrength < -75 && signalStrength >= -85)
            return getResources().getDrawable(R.drawable.ic_level_40);
        else if (signalStrength < -85 && signalStrength >= -95)
            return getResources().getDrawable(R.drawable.ic_level_20);
        else
            return getResources().getDrawable(R.drawable.ic_level_0);
    }


    private Drawable getBatteryImage(int level) {
        // Buckets a percentage in quarters: 60 shows ic_battery_75, while 4 or any negative value
        // shows ic_battery_0.
        if (level >= 75)
            return getResources().getDrawable(R.drawable.ic_battery_100);
        else if (level < 75 && level >= 50)
            return getResources().getDrawable(R.drawable.ic_battery_75);
        else if (level < 50 && level >= 25)
            return getResources().getDrawable(R.drawable.ic_battery_50);
        else if (level < 25 && level >= 5)
            return getResources().getDrawable(R.drawable.ic_battery_25);
        else
            return getResources().getDrawable(R.drawable.ic_battery_0);
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galdelor.micro_pallet.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery ends the connect phase; the battery read issued here starts the chain
                // that enables notifications.
                mHandler.removeCallbacks(connectTimeout);
                stopProgress();
                mBluetoothLeService.readBatteryLevel();

            } else if("com.galdelor.micro_pallet.ACTION_RSSI_UPDATE".equals(action)) {
                // When the broadcast carries no value, -110 is used and enters the average as a
                // very weak reading.
                updateRSSI(intent.getIntExtra("kIntegerData", -110));

            } else if ("com.galdelor.micro_pallet.ACTION_DID_READ_CHARACTERISTIC".equals(action)) {
                String uuid = intent.getStringExtra("kCharacteristicUUID");
                byte[] data = intent.getByteArrayExtra("kCharacteristicData");

                // battery level characteristic
                if(data != null && data.length > 0 && uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                    updateBattery(data[0]);
                    // Each battery read turns notifications on and queues a signal-strength read
                    // 200 ms later on mHandler.
                    mBluetoothLeService.notifyData(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothLeService.readRemoteRssi();
                        }
                    }, 200);
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DID_NOTIFY_CHARACTERISTIC".equals(action)) {
                String uuid = intent.getStringExtra("kCharacteristicUUID");
                byte[] data = intent.getByteArrayExtra("kCharacteristicData");

                // Only the sensor-data characteristic updates the display, and each such
                // notification requests a fresh signal reading, so RSSI updates follow the
                // notification rate.
                if(data != null && data.length > 0 && uuid.equals("99db3305-ac2d-11e3-a5e0-0800200c9a66")) {
                    updateData(data);
                    mBluetoothLeService.readRemoteRssi();
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DEVICE_DISCONNECTED".equals(action)) {
                // RESULT_TERMINATE tells the caller the link dropped, as opposed to RESULT_TIMEOUT
                // from connectTimeout, which no longer runs; a drop while connecting also ends
                // the progress dialog.
                mHandler.removeCallbacks(connectTimeout);
                stopProgress();
                PSCDetailPallet.this.setResult(RESULT_TERMINATE);
                finish();
            }

        }
    };


    /**
     * Runs only if no discovery or disconnect broadcast removed it within CONNECT_TIMEOUT; it
     * closes the service and finishes with RESULT_TIMEOUT.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            stopProgress();
            if(mBluetoothLeService != null)
                mBluetoothLeService.close();
            setResult(RESULT_TIMEOUT);
            finish();
        }
    };




    // ============================================================================
    // Decode scan data
    // ============================================================================

    private PSCScanData decodeData(byte bytes[]) {
        // Walks the advertisement as records of a length byte, a type byte and data, where the
        // length counts the type plus the data. For 02 01 06 03 FF AA BB, the first record is type
        // 0x01 with data 06; the next starts at index 3 as type 0xFF with data AA BB, and the loop
        // ends at index 7.
        if (bytes != null) {
            HashMap<Integer, byte[]> parsedAdvertisementData = new HashMap<>();

            int packetLength = bytes.length;
            int i = 0;
            while (i < packetLength) {
                int fieldLength = bytes[i] & 0xFF;
                // A zero length marks trailing padding, and a length that runs past the buffer
                // stops parsing; either way the records read so far are decoded.
                if (fieldLength == 0 || i + fieldLength > packetLength) {
                    break;
                }
                int fieldDataLength = fieldLength - 1; //The field type is a single byte, the remaining data are field data
                if (fieldDataLength > 0) {
                    int fieldType = bytes[i + 1] & 0xFF; //Field type is an unsigned byte [1,255]
                    byte[] fieldData = new byte[fieldDataLength];
                    System.arraycopy(bytes, i + 2, fieldData, 0, fieldDataLength);
                    // If an AD type repeats, only the data of its last record is kept.
                    parsedAdvertisementData.put(fieldType, fieldData);
                }
                i += (fieldLength + 1); //Move on to the next field length
            }

            return decodeManufactureSpecData(parsedAdvertisementData);
        } else
            return null;
    }


    /**
     * Parses the manufacturer specific advertise data and constructs a data holder from it.
     * @param advData map of advertise data, key = AD type, value = data bytes
     * @return data holder, or null if there is no manufacturer specific data
     */
    public PSCScanData decodeManufactureSpecData(HashMap<Integer, byte[]> advData) {

        if (advData == null) return null;
        // 255 = manufacturer specific data AD type
        byte [] specData = advData.get(255);

        if (specData == null) return null;

        // Byte offsets in the payload: 4 is temperature, 5 is flags, 6 to 8 are the axes and 9 to
        // 14 the address. Each group is read only when the payload reaches it, otherwise the
        // defaults below stay.
        PSCScanData dataHolder = new PSCScanData();
        byte[] address = new byte[6];
        double temperature = 0;
        int flags = 0;

        // Shorter payloads keep temperature 0 and flags 0. Flags is sign-extended, so 0x80 becomes
        // -128.
        if (specData.length >= 6) {
            temperature = 20.0 + specData[4]/2.0;
            flags = specData[5];
        }

        if (specData.length >= 9) {
            dataHolder.x = specData[6];
            dataHolder.y = specData[7];
            dataHolder.z = specData[8];
        }

        // Without offsets 9 to 14 the address stays six zero bytes.
        if (specData.length >= 15) {
            address = new byte[] {
                    specData[9],
                    specData[10],
                    specData[11],
                    specData[12],
                    specData[13],
                    specData[14]
            };
        }

        dataHolder.serial = decodeSerialFromAddress(address);
        dataHolder.temperature = temperature;
        // Battery level is fixed at 255; no payload byte is read for it.
        dataHolder.batteryLevel = 255;
        dataHolder.flags = flags;
        dataHolder.address = addressToString(address);

        return dataHolder;
    }

    private String decodeSerialFromAddress(byte[] address) {
        if (address == null) return "000000";
        if (address.length != 6) return "000000";

        // The last three address bytes form an unsigned big-endian 24-bit number: 01 02 03 gives
        // 66051.
        int value = address[3] & 0x0FF;
        value <<= 8; value |= address[4] & 0x0FF;
        value <<= 8; value |= address[5] & 0x0FF;

        return String.format("%d", value & 0x0FFFFFF);
    }

    private String addressToString(byte[] address) {
        if (address == null) return "00:00:00:00:00:00";
        if (address.length != 6) return "00:00:00:00:00:00";

        String fullDataString = "";

        for (int i = 0; i < address.length; i++) {
            if (i != address.length - 1) {
                // %02X prints a byte as two uppercase hex digits, and a negative byte as its
                // unsigned value (-64 as C0); every byte except the last gets a trailing colon.
                fullDataString += String.format("%02X:", address[i]);
            } else {
                fullDataString += String.format("%02X", address[i]);
            }
        }

        return fullDataString;
    }

}
