/*
 * Runs a gateway screen that keeps scanning for Bluetooth LE pallet sensors and works through them
 * one at a time in the current mode: uploading a pallet's advertised readings to a server,
 * flashing a firmware image block by block, writing sensor settings or a reset frame, or
 * calibrating temperature. The scan callback fills the list adapter, and startConnecting, rerun
 * every 2 s, dispatches on mAppMode to pick the next eligible pallet as mActiveDevice. Step
 * results arrive as broadcasts in mGattUpdateReceiver, which moves the pallet on to its next step,
 * while Handler timeouts guard each step. Most success, failure and timeout handlers mark the row,
 * write a CSV log line, close the connection, clear mActiveDevice and call startConnecting again.
 * Location fixes are kept for uploads, and log files can be shared and then reopened for
 * appending.
 */
package com.galdelor.micro_pallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelor.bmidialog.BMIDialog;
import com.galdelor.bmidialog.BMIDialogType;
import com.galdelor.micro_pallet.activities.PSCDetailPallet;
import com.galdelor.micro_pallet.adapters.PSCLeDeviceListAdapter;
import com.galdelor.micro_pallet.bluetooth.PSCBluetoothService;
import com.galdelor.micro_pallet.dialog.PSCCalibrateDialog;
import com.galdelor.micro_pallet.dialog.PSCFWDialog;
import com.galdelor.micro_pallet.model.PSCDataEvent;
import com.galdelor.micro_pallet.model.PSCDataMessage;
import com.galdelor.micro_pallet.model.PSCFilesStorage;
import com.galdelor.micro_pallet.model.PSCFirstPageSettings;
import com.galdelor.micro_pallet.model.PSCLocation;
import com.galdelor.micro_pallet.model.PSCPeripheralDevice;
import com.galdelor.micro_pallet.model.PSCScanData;
import com.galdelor.micro_pallet.model.PSCSecondPageSettings;
import com.galdelor.micro_pallet.model.PSCSensorData;
import com.galdelor.micro_pallet.model.PSCSettings;
import com.galdelor.micro_pallet.network.PSCMessageTransmitter;
import com.galdelor.micro_pallet.settings.PSCSensorSettingsActivity;
import com.galdelor.micro_pallet.settings.PSCSettingsActivity;
import com.galdelor.micro_pallet.util.PSCUtil;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state below is used from the main thread: the receiver, the Handler runnables and the
 * runOnUiThread bodies of the timer tasks run there. That is why fields such as mActiveDevice and
 * mAppMode need no locking.
 */
public class PSCMainActivity extends ActionBarActivity {

    /**
     * Exact advertised name required by startConnectForSync and setupTestMode; the update,
     * settings, reset and calibration selection loops do not check the name.
     */
    public static final String SUPPORTED_DEVICE1 = "AD";
    private final String TAG = getClass().getSimpleName();

    private MenuItem mMenuItemSensorSettings;
    private MenuItem mMenuItemSyncMode;
    private MenuItem mMenuItemFirmwareUpdate;
    private MenuItem mMenuItemCalibrate;
    private TextView mEmptyTextView;
    private TextView mModeTextView;
    private TextView mPalletsNumberTextView;
    /**
     * Created in onCreate on the main thread. Every step timeout, the scan cycle, the status check
     * and the selection loop are posted here, so removeCallbacks with the same Runnable object
     * cancels a pending step.
     */
    private Handler mHandler;

    private BluetoothAdapter mBluetoothAdapter;
    private LocationListener mLocationListener;
    private LocationListener mLocationGPSListener;
    private PSCLeDeviceListAdapter mScanAdapter;
    private PSCBluetoothService mBluetoothLeService;
    private ServiceConnection mServiceConnection;

    /**
     * The one pallet being worked on, shared by the receiver and every timeout. Sync selection
     * starts only while it is null, and the end handlers clear it before calling startConnecting.
     * The update, settings, reset and calibration loops rely on the service reporting
     * STATE_DISCONNECTED instead.
     */
    private PSCPeripheralDevice mActiveDevice;

    /**
     * Request codes told apart in onActivityResult; only REQUEST_FU_UPDATE reads the returned
     * data.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_FILE_SENDER = 2;
    private static final int REQUEST_FU_UPDATE = 3;
    private static final int REQUEST_ENABLE_GPS = 4;
    private static final int REQUEST_SETTINGS = 5;
    private static final int REQUEST_ENABLE_SETTINGS = 6;
    private static final int REQUEST_DETAIL_PALLET = 7;

    /**
     * Timings in milliseconds. A connect must reach service discovery within 25 s, and the
     * selection loop reruns every 2 s. Scanning restarts every 20 s after a SCAN_PAUSE of 0 ms,
     * and a sync read and a server upload each get 20 s.
     */
    private static final int CONNECT_TIMEOUT = 25000;
    private static final int START_CONNECT_PERIOD = 2000;
    private static final int SCAN_TIMEOUT = 20000;
    private static final int SYNC_TIMEOUT = 20000;
    private static final int UPLOAD_TIMEOUT = 20000;
    private static final int SCAN_PAUSE = 0;
    /**
     * The status check reruns every 3 s. Location providers are asked for updates at most every 20
     * s.
     */
    private static final int CHECK_STATUS = 3000;
    private static final int MIN_TIME_DETECT_LOCATION = 20000;
    /**
     * A pallet is synced again only once more than 600000 ms, ten minutes, have passed since its
     * last stamp. The success, failure and timeout handlers below all set that stamp with
     * setLastSyncTime.
     */
    private static final long DIFF_SYNC_TIME = 600000;

    /**
     * Ten seconds. It is the connect limit when a flashed pallet is reconnected to set its clock,
     * and also the limit for the clock write itself.
     */
    private static final long SYNC_TIME_TIMEOUT = 10000;
    private static final String PREF_KEY_SHORTCUT_ADDED = "SHORTCUT_ADDED";

    /**
     * Log file bookkeeping restored from preferences. createLogFile and getLogFilesList supply the
     * CSV files written through the stream pair below.
     */
    private PSCFilesStorage mFilesStorage;
    /**
     * The stream and writer are opened and closed together. Both non-null means a log is open;
     * while either is null, writeToLogFile drops its rows.
     */
    private FileOutputStream mOutputStream;
    private OutputStreamWriter mOutputWriter;
    /**
     * Latest location, replaced on every fix. Uploads fall back to (0, 0) while it is still null.
     */
    private PSCLocation mLocation;
    /**
     * Read from kSettings; supplies the gateway name for uploads and the GPS switch used by
     * configLocation.
     */
    private PSCSettings mSettings;

    //OAD Dialog

    private static final long DIFF_OAD_TIME = 120000;
    /**
     * A flash word is 4 bytes and a block is 4 words, 16 bytes. A block write is 18 bytes because
     * a 2-byte block index leads it. The 262144-byte file buffer is only a starting value,
     * replaced by the loaded image.
     */
    private static final int HAL_FLASH_WORD_SIZE             = 4;
    private static final int OAD_BLOCK_SIZE                  = HAL_FLASH_WORD_SIZE * 4;
    private static final int OAD_BUFFER_SIZE                 = 2 + OAD_BLOCK_SIZE;
    private static final int FILE_BUFFER_SIZE                = 4096*64;
    private static final int OAD_IMG_HDR_SIZE                = 8;

    /**
     * Five minutes, counted from service discovery in OAD mode. programmingSuccess and
     * programmingAlreadyDone cancel it; otherwise oadTimeout fails the update.
     */
    private static final long OAD_TIMEOUT = 300000;

    /**
     * Sends one setup frame to the connected pallet. Pages 0 and 1 are built from JSON stored
     * under kFirstPageSettings and kSecondPageSettings, using a default object when the key is
     * absent, because Gson returns null for a null string. Page 90 sends a fixed eight-byte frame.
     * Any other page, or no bound service, sends nothing. The acknowledgement comes back as a
     * write on the 3302 characteristic, whose first byte chains page 0 to page 1 and then to
     * writeSettingsSuccess.
     */
    private void writeSettingsPage(int page) {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        Gson gson = new Gson();
        if (page == 0) {
            String ds = settings.getString("kFirstPageSettings", null);
            PSCFirstPageSettings firstPageSettings = gson.fromJson(ds, PSCFirstPageSettings.class);
            if (firstPageSettings == null) {
                firstPageSettings = new PSCFirstPageSettings();
            }
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeSensorSetup(firstPageSettings.createSetup());
            }
        } else if (page == 1) {
            String ds = settings.getString("kSecondPageSettings", null);
            PSCSecondPageSettings secondPageSettings = gson.fromJson(ds, PSCSecondPageSettings.class);
            if (secondPageSettings == null) {
                secondPageSettings = new PSCSecondPageSettings();
            }
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeSensorSetup(secondPageSettings.createSetup());
            }
        } else if (page == 90) {
            // The frame begins with 0x5A, the first byte that the 3302 write branch maps to
            // resettingSuccess.
            byte[] data = new byte[] {0x5A, 0x16, (byte)0xAA, 0x00, 0x00, 0x00, 0x00, 0x00};
            if (mBluetoothLeService != null) {
                mBluetoothLeService.writeSensorSetup(data);
            }
        }
    }

    /**
     * Ends the settings step for the active pallet. setUpdatedSettings(true) takes the pallet out
     * of settings and reset selection. The stamp and the closed connection let the 2 s loop move
     * on to the next pallet.
     */
    private void writeSettingsSuccess() {
        mHandler.removeCallbacks(settingsTimeout);

        if(mActiveDevice != null){
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdatedSettings(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Same ending as writeSettingsSuccess, except that it cancels resettingTimeout. Both set
     * isUpdatedSettings, the flag that the settings and reset selection loops skip on.
     */
    private void resettingSuccess() {
        mHandler.removeCallbacks(resettingTimeout);

        if(mActiveDevice != null){
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdatedSettings(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Fires once a second on the timer's own thread during a run. It hops to the UI thread to
     * count programmingSeconds, the divisor in getSpeed, and to refresh the progress row.
     */
    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgressInfo.programmingSeconds++;
                    updateProgressOAD();
                }
            });
        }
    }

    /**
     * Block pump for the mode without notifications. startProgramming starts it with a 1 s delay
     * and a 40 ms period. Each tick sends PACKAGE_NUMBER blocks on the UI thread, with 2 ms
     * pauses, while mProgramming holds. At 4 blocks of 16 bytes per 40 ms the ceiling is 1600
     * bytes a second, shown as about 1.6 kB/sec.
     */
    private class ProgressTimerTask extends TimerTask {

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgressInfo.mTick++;

                    if(mProgramming) {
                        for (int i = 0; i < PACKAGE_NUMBER; i++) {
                            onBlockTimer();
                            try {
                                Thread.sleep(PACKAGE_PAUSE_PACKAGE);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(PSCMainActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * PKT_INTERVAL is the pump period and also the amount added to iTimeElapsed per block call.
     * PACKAGE_NUMBER is the burst size for both the timer pump and the notify path, with
     * PACKAGE_PAUSE_PACKAGE ms between writes in a burst.
     */
    private int PKT_INTERVAL = 40;
    private final int PACKAGE_PAUSE_PACKAGE = 2;
    private final int PACKAGE_NOTIFY_NUMBER = 4;
    private final int PACKAGE_NUMBER = 4;

    /**
     * Ten-second limits for the reset, settings and calibration steps, counted from
     * startResetSettings, startSetSettings and startCalibrateTemperature.
     */
    private static final long RESETTING_TIMEOUT = 10000;
    private static final long SETTINGS_TIMEOUT = 10000;
    private static final long CALIBRATE_TIMEOUT = 10000;

    private ProgressInfo mProgressInfo = new ProgressInfo();
    /**
     * Modes the selection loop dispatches on. MODE_TIME and MODE_CALIBRATE are steps inside an
     * update run, entered after a flash; the time, calibration and connect end handlers turn them
     * back into MODE_OAD. startConnecting has no case for them, so it does nothing while one of
     * them is set.
     */
    private final int MODE_MAIN = 0x00;
    private final int MODE_OAD = 0x01;
    private final int MODE_TIME = 0x02;
    private final int MODE_CALIBRATE = 0x03;
    private final int MODE_SETTINGS = 0x04;
    private final int MODE_RESET_FLAGS = 0x05;
    private final int MODE_ONLY_CALIBRATE = 0x06;
    private int mAppMode = MODE_MAIN;
    /**
     * Reference temperature sent by calibrateTemperature. It is replaced by the value typed into
     * the firmware or calibration dialog, and logged beside the pallet's own reading.
     */
    private double mRealTemperature = 23.5;
    private Timer mTimer;
    private Timer mTimerRate;
    private TimerTask mTimerTaskRate;
    private ProgressTimerTask mTimerTask;
    /**
     * mProgramming holds while blocks remain and the pump should keep running.
     * mProgrammingByNotify picks the notify-driven path over the timer pump. mProgrammingSuccess
     * carries a completed run to the next disconnect. mCalibrateTemperature makes the clock-write
     * acknowledgement go on to calibration.
     */
    private boolean mProgramming;
    private boolean mProgrammingByNotify;
    private boolean mProgrammingSuccess;
    private boolean mCalibrateTemperature;
    /**
     * Header and bytes of the chosen firmware file, set by loadFile and loadFileSuccess. Every
     * update run reads them until another file is chosen.
     */
    private ImageHeader mImgHeader;
    private ImageFile mImageFile;

    /**
     * Decoded image header. headerData holds the 16 raw bytes sent as the identify write. When
     * decodeImageHeader rejects its input, headerData stays null and imgType stays ' ', which
     * callers treat as not an 'E' image.
     */
    public static class ImageHeader {

        public short version;
        public int length;
        public byte[] uuid = new byte[4];
        public Character imgType = ' ';
        public byte[] headerData;

        @Override
        public String toString() {
            return "ImageHeader{" +
                    "version=" + version +
                    ", length=" + length +
                    ", imgType=" + imgType +
                    ", uuid=" + Arrays.toString(uuid) +
                    ", headerData=" + PSCUtil.bytesToHexString(headerData) +
                    '}';
        }
    }

    /**
     * Counters for one update run, reset by startProgramming. iBlocks is the next block index to
     * send, and so also the count already sent, and nBlocks is the total. sentPackets counts
     * blocks written but not yet confirmed on the notify path. lastBlock is the last block index
     * the pallet reported.
     */
    private class ProgressInfo {

        private int iBytes = 0;
        private int lastBlock;
        private int sentPackets;
        private short iBlocks = 0;
        private short nBlocks = 0;
        private int iTimeElapsed = 0;
        private int mTick = 0;
        private int programmingSeconds = 0;

        void reset(ImageHeader imageHeader) {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
            sentPackets = 0;
            lastBlock = 0;
            programmingSeconds = 0;
            // length counts 4-byte words and a block holds 4 words, so dividing by 4 gives the
            // block count. A length of 15360 words gives 3840 blocks of 16 bytes, 61440 bytes in
            // all. A 16-bit length yields at most 16383 blocks, which the short cast keeps intact.
            nBlocks = (short) (imageHeader.length / HAL_FLASH_WORD_SIZE);
        }

        /**
         * Average kB/s since the run began, rounded half-up to one decimal; it is 0 before the
         * first rate tick. Example: iBytes 20480 after 10 s is 2048 B/s, shown as 2.0 kB/sec.
         */
        public float getSpeed() {
            return (programmingSeconds == 0) ? 0 : new BigDecimal(((float) iBytes / (float) programmingSeconds) / 1024.00f).setScale(1, RoundingMode.HALF_UP).floatValue();
        }
    }

    /**
     * Name and full contents of the loaded image. onBlockTimer copies 16-byte slices from
     * fileBuffer, and getFirmwareRev parses fileName.
     */
    private class ImageFile {

        public String fileName;
        public byte[] fileBuffer = new byte[FILE_BUFFER_SIZE];
    }

    /**
     * Shows the share of blocks sent, both on the active row and through the service's progress
     * notification. Nothing is shown once iBlocks passes nBlocks.
     */
    private void updateProgressOAD() {
        if(mProgressInfo.iBlocks <= mProgressInfo.nBlocks ) {

            int progress = 0;

            if(mProgressInfo.nBlocks != 0) {
               // Integer percent, rounded down: 1920 of 3840 blocks gives 50, and 3839 gives 99.
               // An empty image, with nBlocks 0, shows 0.
               progress =  (mProgressInfo.iBlocks * 100) / mProgressInfo.nBlocks ;
            }

            if( (mActiveDevice != null) && (mScanAdapter != null) ) {
                mActiveDevice.setShowUpdating(true);
                mActiveDevice.setProcentUpdate(progress + " %");
                mActiveDevice.setProgressUpdate(progress);
                mActiveDevice.setSpeedUpdate(mProgressInfo.getSpeed() + " kB/sec");
                mScanAdapter.notifyDataSetChanged();
            }

            Log.i(TAG, "Sent block: " + mProgressInfo.iBlocks+"/"+mProgressInfo.nBlocks);

            if( mBluetoothLeService != null) {
                mBluetoothLeService.updateProgressNotification(progress);
            }
        }
    }

    /**
     * Ends an update attempt as FAILED. It logs the reason, stops the timers, closes the
     * connection and picks the next pallet. The stamp keeps this pallet out of update selection
     * for 120 s; because isUpdated stays false, it is tried again after that.
     */
    private void updateFailed(String error) {

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null) {
                writeToLogFile(device, "Update failed", error);
            }else{
                writeToLogFile(null, "Update failed", error);
            }
            mActiveDevice.setStatus("FAILED");
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        stopProgramming();
        if(mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Runs on the disconnect that follows a complete flash and marks the pallet updated.
     * mActiveDevice is kept, and instead of calling startConnecting it reconnects to the same
     * pallet in MODE_TIME to set its clock.
     */
    private void programmingSuccess() {
        mHandler.removeCallbacks(oadTimeout);
        mBluetoothLeService.startInBackground();

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null) {
                writeToLogFile(device, "Update success", "");
            }else{
                writeToLogFile(null, "Update success", "");
            }
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdated(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        showDetectedPalletsNumber();
        startConnectForSyncTime();
    }

    /**
     * Called when the pallet already reports the chosen file's revision. The pallet counts as
     * updated without being flashed, and the loop moves on without the clock step.
     */
    private void programmingAlreadyDone() {
        mHandler.removeCallbacks(oadTimeout);
        mBluetoothLeService.startInBackground();

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null) {
                writeToLogFile(device, "Update canceled", "Already done");
            }else{
                writeToLogFile(null, "Update canceled", "Already done");
            }
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdated(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        showDetectedPalletsNumber();

        if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
            mAppMode = MODE_OAD;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Ends the clock step when no calibration follows. The stamp and the closed connection hand
     * control back to the selection loop.
     */
    private void syncTimeSuccess() {
        mHandler.removeCallbacks(syncTimeTimeout);

        if(mActiveDevice != null){
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdated(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        // Time and calibration are steps after a flash. Returning to MODE_OAD resumes update
        // selection, where this pallet's isUpdated flag keeps it from being flashed again.
        if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
            mAppMode = MODE_OAD;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Reached from syncTimeTimeout when the clock write is not acknowledged within 10 s. The
     * pallet is marked FAILED and syncFailed, but its isUpdated flag from the flash is left as it
     * was.
     */
    private void syncTimeFailed() {
        mHandler.removeCallbacks(syncTimeTimeout);

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null){
                writeToLogFile(device, "Failed", "Sync time failed");
            }else{
                writeToLogFile(null, "Failed", "Sync time failed");
            }
            mActiveDevice.setStatus("FAILED");
            mActiveDevice.setSyncFailed(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
            mAppMode = MODE_OAD;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * A pallet whose calibration ended without setUpdated is tried again once 30 s have passed
     * since its last stamp.
     */
    private static final long DIFF_CALIBRATE_TIME = 30000;

    /**
     * Handles CALIBRATION_SUCCESS. The log row records the reference temperature next to the
     * pallet's reading, for example 23.5 against 22.9. setUpdated(true) keeps the pallet out of
     * further MODE_ONLY_CALIBRATE selection.
     */
    private void calibrationSuccess(double measurementTemperature) {
        mHandler.removeCallbacks(calibrateTimeout);

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null){
                writeToLogFile(device, "Calibration success", "Real temperature = " + mRealTemperature + " Measurement temperature = " + measurementTemperature);
            }else{
                writeToLogFile(null, "Calibration success", "Real temperature = " + mRealTemperature + " Measurement temperature = " + measurementTemperature);
            }
            mActiveDevice.setStatus("UPDATED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setUpdated(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
            mAppMode = MODE_OAD;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Handles CALIBRATION_FAILED. isUpdated is not set here, so in MODE_ONLY_CALIBRATE the pallet
     * becomes eligible again 30 s after the stamp.
     */
    private void calibrationFailed() {
        mHandler.removeCallbacks(calibrateTimeout);

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null){
                writeToLogFile(device, "Failed", "Calibrate temperature failed");
            }else{
                writeToLogFile(null, "Failed", "Calibrate temperature failed");
            }
            mActiveDevice.setStatus("FAILED");
            mActiveDevice.setSyncFailed(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
            mAppMode = MODE_OAD;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.close();
        }

        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Loads the file storage and the app settings from the preferences file named after the app. A
     * missing key gives fresh defaults, so both fields are non-null afterwards. Called in onCreate
     * and again when the settings screen returns.
     */
    private void restoreAppData() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        Gson gson = new Gson();
        String fs = settings.getString("kFileStorage", null);
        String ss = settings.getString("kSettings", null);
        mFilesStorage = gson.fromJson(fs, PSCFilesStorage.class);
        mSettings = gson.fromJson(ss, PSCSettings.class);

        if (mFilesStorage == null) {
            mFilesStorage = new PSCFilesStorage();
        }
        if (mSettings == null) {
            mSettings = new PSCSettings(this);
        }
    }

    /**
     * Saves only the file storage; kSettings is read in restoreAppData but never written by this
     * class. Called before the settings screen opens and in onDestroy.
     */
    private void storeAppData() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString("kFileStorage", gson.toJson(mFilesStorage));
        editor.apply();
    }

    /**
     * Stores the fix as text with six decimals in the English locale, so the decimal mark is a
     * point whatever the device locale. A longitude of 12.3456789 is saved as "12.345679".
     */
    private void storeLocation(Location location) {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Lon", String.format(Locale.ENGLISH,"%.6f",location.getLongitude()));
        editor.putString("Lat", String.format(Locale.ENGLISH,"%.6f",location.getLatitude()));
        editor.apply();
    }

    /**
     * Starts GPS updates once; the listener field stops a second registration when configLocation
     * runs again. mLocation is first seeded from the network provider's last fix, so uploads have
     * a position before GPS reports.
     */
    private void initGPSLocation() {

        if (mLocationGPSListener == null) {
            // Get the location manager
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Get last known network location.
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            mLocation = new PSCLocation(loc);

            Log.i(TAG, "Last known coordinates:" + mLocation.toString());

            boolean isEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            // With GPS switched off, the user may open the location settings, whose return is
            // handled under REQUEST_ENABLE_GPS, or fall back to network updates. The GPS listener
            // below is registered in either case.
            if (!isEnabled) {
                String title = getString(R.string.gps_disabled);
                String text = getString(R.string.gps_enable_text);
                BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, text, "GPS settings", "CANCEL");
                dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                    @Override
                    public void onClickLeft() {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
                    }
                });
                dialog.setOnClickRight(new BMIDialog.OnClickRightDialogListener() {
                    @Override
                    public void onClickRight() {
                        initNetworkLocation();
                    }
                });
                dialog.show();
            }

            // Define a listener that responds to location updates
            mLocationGPSListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the GPS location provider.
                    updateLocation(location);
                    Log.i(TAG, "GPS: " + location.toString());
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };

            // Register the listener with the Location Manager to receive location updates
            // every 20 sec, 0 meters.
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME_DETECT_LOCATION, 0, mLocationGPSListener);
        }
    }

    /**
     * Starts network-provider updates once, guarded by mLocationListener, and seeds mLocation from
     * the last known network fix. It runs from configLocation and also as the fallback when GPS
     * stays off, so the guard prevents a double registration there too.
     */
    private void initNetworkLocation() {

        if (mLocationListener == null) {
            // Get the location manager
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Get last known network location.
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            mLocation = new PSCLocation(loc);

            Log.i(TAG, "Last known coordinates:" + mLocation.toString());

            // Define a listener that responds to location updates
            mLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found by the network location provider.
                    updateLocation(location);
                    Log.i(TAG, "Network: " + location.toString());
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };

            // Register the listener with the Location Manager to receive location updates
            // every 20 sec, 0 meters.
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_DETECT_LOCATION, 0, mLocationListener);
        }
    }

    /**
     * Common sink for both providers. It keeps the fix for uploads, persists it as Lon and Lat,
     * and broadcasts it under ACTION_LOCATION.
     */
    private void updateLocation(Location location) {
        mLocation = new PSCLocation(location);
        storeLocation(location);
        Intent intent = new Intent("com.galdelor.micro_pallet.ACTION_LOCATION");
        intent.putExtra("Lon", location.getLongitude());
        intent.putExtra("Lat", location.getLatitude());
        sendBroadcast(intent);
    }

    /**
     * Both providers feed updateLocation, so the latest fix from either one wins. GPS is used
     * only when the app settings allow it.
     */
    private void configLocation() {
        if (mSettings.isUseGPS()) {
            initGPSLocation();
        }
        initNetworkLocation();
    }

    /**
     * Opens a log file if none is open, starts the 20 s scan cycle and the 3 s status check, and
     * binds the service. Binding leads, through onServiceConnected, to the first startConnecting.
     */
    private void startSyncAllDevices() {
        startWriteLogFile();
        startScan(true);
        mHandler.removeCallbacks(startCheckStatus);
        mHandler.postDelayed(startCheckStatus, CHECK_STATUS);
        // Bound once: this runs again when the user turns Bluetooth on.
        if (mServiceConnection == null) {
            initServiceConnection();
        }
    }

    /**
     * Sets up the list and the shortcut, then closes if there is no network connection, no LE
     * support or no Bluetooth adapter. If Bluetooth is off, it asks to enable it but still starts
     * syncing. The receiver is registered before the service connection can report, since
     * onServiceConnected is delivered later on this same thread.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mModeTextView = (TextView) findViewById(R.id.sync_status);
        mEmptyTextView = (TextView) findViewById(R.id.empty_list);
        mPalletsNumberTextView = (TextView) findViewById(R.id.pallets_number);

        //Create adapter
        mScanAdapter = new PSCLeDeviceListAdapter(this);

        //Configure list
        ListView listView = (ListView) findViewById(R.id.devices_list);
        listView.setFooterDividersEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();
                PSCPeripheralDevice device = devicesList.get(position);
                // Offline pallets cannot be opened. Any other pallet goes to the detail screen as
                // JSON, and scanning stops until that screen returns under REQUEST_DETAIL_PALLET.
                if(device.getStatus().equals("OFFLINE")){
                    Toast.makeText(PSCMainActivity.this, "Sorry, pallet is offline!", Toast.LENGTH_SHORT).show();
                }else{
                    // Android 12+ gives a BluetoothDevice an AttributionSource, which Gson can
                    // neither write nor read back; the address is all the detail screen needs.
                    Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
                        public boolean shouldSkipField(FieldAttributes f) {
                            return f.getDeclaredClass().getName().equals("android.content.AttributionSource");
                        }
                        public boolean shouldSkipClass(Class<?> c) {
                            return false;
                        }
                    }).create();
                    String deviceStr = gson.toJson(device);
                    Intent intent = new Intent(PSCMainActivity.this, PSCDetailPallet.class);
                    intent.putExtra("Device", deviceStr);
                    startActivityForResult(intent, REQUEST_DETAIL_PALLET);
                    startScan(false);
                }
            }
        });

        listView.setAdapter(mScanAdapter);
        //Create shortcut of this app
        createShortcut();

        // mHandler and the restored settings must exist before startSyncAllDevices and
        // configLocation below use them.
        mHandler = new Handler();
        restoreAppData();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!isNetworkAvailable()) {
            // Without a network the activity closes straight away, before any scanning, binding or
            // receiver registration; onDestroy allows for that.
            Toast.makeText(this, "There is no internet connection!", Toast.LENGTH_LONG).show();
            finish();
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, getString(R.string.toast_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            } else {

                // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                if (!mBluetoothAdapter.isEnabled()) {
                    // The answer arrives as REQUEST_ENABLE_BT. Cancelling closes the activity, and
                    // accepting reruns startSyncAllDevices.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }

                mModeTextView.setText("SYNC MODE");
                startSyncAllDevices();
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                configLocation();
            }
        }
    }

    /**
     * Actions delivered to mGattUpdateReceiver, as plain strings that the sender must match
     * exactly.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DID_READ_CHARACTERISTIC");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DID_WRITE_CHARACTERISTIC");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DID_NOTIFY_CHARACTERISTIC");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_RSSI_UPDATE");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_ON_POST_RESULT");
        intentFilter.addAction("com.galdelor.micro_pallet.ACTION_DEVICE_DISCONNECTED");

        intentFilter.addAction("com.galdelor.micro_pallet.START_OAD_IMG_A");
        intentFilter.addAction("com.galdelor.micro_pallet.START_OAD_IMG_B");
        intentFilter.addAction("com.galdelor.micro_pallet.START_OAD_IMG_E");
        intentFilter.addAction("com.galdelor.micro_pallet.START_OAD_IMG_FAILED");
        intentFilter.addAction("com.galdelor.micro_pallet.START_OAD_IMG_BATTERY_FAILED");

        intentFilter.addAction("com.galdelor.micro_pallet.CALIBRATION_SUCCESS");
        intentFilter.addAction("com.galdelor.micro_pallet.CALIBRATION_FAILED");
        return intentFilter;
    }

    /**
     * Drives each pallet through its steps. Service discovery starts the mode's first step, and
     * read, write and notify results on given characteristic UUIDs choose the next one. The OAD,
     * calibration, upload and disconnect actions end steps. Runs on the main thread, alongside the
     * Handler runnables.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galdelor.micro_pallet.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery means the connect worked, so the connect timeout, 25 s or 10 s, is
                // cancelled before any mode step starts its own timeout.
                mHandler.removeCallbacks(connectTimeout);
                if (mAppMode == MODE_OAD) {
                    if((mActiveDevice != null) && (mActiveDevice.getBluetoothDevice() != null) && (mImgHeader != null)) {
                        Log.i(TAG, mActiveDevice.toString());
                        // getName can be null; String.valueOf turns it into "null", so contains
                        // cannot throw. Pallets whose name contains PA- accept only 'E' images.
                        if(String.valueOf(mActiveDevice.getBluetoothDevice().getName()).contains("PA-") && (mImgHeader.imgType != 'E')) {
                            updateFailed("Device doesn't support this image type!");
                        } else {
                            // The five-minute update limit starts here and the row shows 0 %. The
                            // firmware read below is answered in the READ branch, which chooses
                            // between flashing and programmingAlreadyDone.
                            mHandler.postDelayed(oadTimeout, OAD_TIMEOUT);
                            mActiveDevice.setShowUpdating(true);
                            mActiveDevice.setProcentUpdate("0 %");
                            mActiveDevice.setProgressUpdate(0);
                            mActiveDevice.setSpeedUpdate("0 kB/sec");
                            mScanAdapter.notifyDataSetChanged();
                            mBluetoothLeService.readFirmware();
                        }
                    }else{
                        updateFailed("Device null pointer exception!");
                    }

                } else if(mAppMode == MODE_TIME) {

                    startSyncTime();

                } else if(mAppMode == MODE_CALIBRATE) {

                    startCalibrateTemperature(MODE_CALIBRATE);

                } else if(mAppMode == MODE_ONLY_CALIBRATE) {

                    // Calibration-only runs set the clock first. The 3301 write acknowledgement
                    // then goes on to calibration, because startCalibrate set
                    // mCalibrateTemperature.
                    startSyncTime();

                } else if(mAppMode == MODE_SETTINGS) {

                    // Settings also begin with a clock write; its acknowledgement in MODE_SETTINGS
                    // starts page 0.
                    startSetSettings();

                } else if(mAppMode == MODE_RESET_FLAGS) {

                    // Reset skips the clock and writes the fixed frame at once.
                    startResetSettings();
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DID_READ_CHARACTERISTIC".equals(action)) {

                String characteristicUUID = intent.getStringExtra("kCharacteristicUUID");
                byte[] characteristicData = intent.getByteArrayExtra("kCharacteristicData");

                if (characteristicData != null && characteristicData.length > 0) {
                    // The Bluetooth Firmware Revision String characteristic, read as UTF-8 text
                    // and compared with the revision in the file name. An empty read is ignored,
                    // and the OAD timeout then ends the attempt.
                    if(characteristicUUID.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                        String target = new String(characteristicData, StandardCharsets.UTF_8);
                        if (!isFirmwareEqual(target)) {
                            setupTestMode();
                        }else{
                            programmingAlreadyDone();
                        }
                    }
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DID_WRITE_CHARACTERISTIC".equals(action)) {

                String characteristicUUID = intent.getStringExtra("kCharacteristicUUID");
                byte[] characteristicData = intent.getByteArrayExtra("kCharacteristicData");
                if (characteristicData != null && characteristicData.length > 0) {
                    // Acknowledgement of the clock write. In settings mode it chains to page 0
                    // under the settings timeout. In other modes it cancels the clock timeout and
                    // then either calibrates, when mCalibrateTemperature is set, or ends with
                    // syncTimeSuccess.
                    if (characteristicUUID.equals("99db3301-ac2d-11e3-a5e0-0800200c9a66")) {
                        Log.i(TAG, "Synchronize time success");

                        if(mAppMode == MODE_SETTINGS){
                            writeSettingsPage(0);
                        }else {
                            mHandler.removeCallbacks(syncTimeTimeout);
                            if (mCalibrateTemperature) {
                                // mAppMode is passed unchanged, so MODE_TIME or
                                // MODE_ONLY_CALIBRATE is kept through calibration and the end
                                // handlers know which loop to return to.
                                startCalibrateTemperature(mAppMode);
                            } else {
                                syncTimeSuccess();
                            }
                        }
                    } else if (characteristicUUID.equals("99db3302-ac2d-11e3-a5e0-0800200c9a66")) {
                        // Settings frame acknowledgements, told apart by their first byte: 0x00
                        // moves on to page 1, 0x01 finishes settings, and 0x5A finishes a reset.
                        // Any other first byte is ignored until a timeout fires.
                        if (characteristicData[0] == 0x00) {
                            writeSettingsPage(1);
                        } else if (characteristicData[0] == 0x01) {
                            writeSettingsSuccess();
                        } else if (characteristicData[0] == 0x5A) {
                            resettingSuccess();
                        }
                    }
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DID_NOTIFY_CHARACTERISTIC".equals(action)) {

                String characteristicUUID = intent.getStringExtra("kCharacteristicUUID");
                byte[] characteristicData = intent.getByteArrayExtra("kCharacteristicData");
                // Notifications drive the flash only when notify mode was chosen. Otherwise they
                // are ignored here and the timer pump sends the blocks.
                if(mProgrammingByNotify && characteristicData != null && characteristicData.length > 0) {
                    if (characteristicUUID.equals("f000ffc1-0451-4000-b000-000000000000")) {
                        // An image header notification is only decoded and logged; it changes no
                        // state.
                        ImageHeader targetImgHdr = decodeImageHeader(characteristicData);
                        Log.e(TAG, "Notify: " + PSCUtil.bytesToHexString(characteristicData));
                        Log.e(TAG, "Notify: " + targetImgHdr.toString());
                    } else if(characteristicUUID.equals("f000ffc2-0451-4000-b000-000000000000")) {

                        // Each block report cancels the 100 ms watchdog, which is reposted at the
                        // end of this branch.
                        mHandler.removeCallbacks(watchDogTimeout);

                        // Block index, little-endian: the low byte is masked to 0..255 and the
                        // high byte shifted up. The final mask drops the sign bits a negative high
                        // byte brings. The bytes 0x10, 0x01 give 272.
                        int iBlock = ((characteristicData[0] & 0xFF) | (characteristicData[1] << 8)) & 0xFFFF;

                        Log.i(TAG, "Notify BLOCK: " + iBlock+"-----------------------");

                        // Block 0 begins a run. A repeat of the last reported index is treated as
                        // a resend request: that block is sent once more, and the branch returns
                        // without reposting the watchdog.
                        if(iBlock == 0){
                            mProgressInfo.lastBlock = 0;
                        }else if( (iBlock - mProgressInfo.lastBlock) == 0 ){
                            mProgressInfo.iBlocks = (short)iBlock;
                            onBlockTimer();
                            mProgressInfo.lastBlock = iBlock;
                            return;
                        }

                        // sentPackets drops by the number of blocks the pallet has moved on.
                        // Example: after a burst of 4 from lastBlock 8, a report of 12 leaves 0
                        // and another burst of 4 goes out. A report of 10 leaves 2, and nothing is
                        // sent until the rest are confirmed.
                        mProgressInfo.sentPackets = mProgressInfo.sentPackets - (iBlock - mProgressInfo.lastBlock);

                        // The test passes only for exactly 0, so the loop makes PACKAGE_NUMBER
                        // calls, and each accepted write adds 1 to sentPackets.
                        if( mProgressInfo.sentPackets >= 0 && mProgressInfo.sentPackets < 1 ){

                            for(int i = mProgressInfo.sentPackets;i < PACKAGE_NUMBER;i++){
                                onBlockTimer();
                                try {
                                    Thread.sleep(PACKAGE_PAUSE_PACKAGE);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(PSCMainActivity.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }

                        mProgressInfo.lastBlock = iBlock;

                        // Reposted after each report that does not return early; watchDogTimeout
                        // covers a report that never comes.
                        mHandler.postDelayed(watchDogTimeout, 100);
                    }
                }

            } else if("com.galdelor.micro_pallet.START_OAD_IMG_E".equals(action)) {
                // Test mode was accepted. Programming starts 5000 ms later through the
                // startProgramming runnable, which onDestroy cancels if it is still pending.
                mHandler.postDelayed(startProgramming, 5000);
            } else if("com.galdelor.micro_pallet.START_OAD_IMG_FAILED".equals(action)){
                Log.i(TAG, "Setting test mode 6 failed!");
                updateFailed("Error setting test mode 6!");
            } else if("com.galdelor.micro_pallet.CALIBRATION_SUCCESS".equals(action)) {
                // 20.0 is used only when the broadcast carries no reading.
                double measurementTemperature = intent.getDoubleExtra("kDoubleData", 20.0);
                calibrationSuccess(measurementTemperature);
            } else if("com.galdelor.micro_pallet.CALIBRATION_FAILED".equals(action)) {
                calibrationFailed();
            } else if("com.galdelor.micro_pallet.START_OAD_IMG_BATTERY_FAILED".equals(action)) {
                Log.i(TAG, "Setting test mode 6 failed: low battery level!");
                updateFailed("Low battery level!");
            } else if("com.galdelor.micro_pallet.ACTION_ON_POST_RESULT".equals(action)) {

                // Server answer for the current upload. Only the exact text "Uploading success!"
                // counts as success; any other text goes to syncFailed as the log description.
                mHandler.removeCallbacks(uploadTimeout);
                String res = intent.getStringExtra("com.galdelor.micro_pallet.ACTION_ON_POST_RESULT");
                Log.i(TAG, "Server result: " + res);
                if (res.equals("Uploading success!")) {
                    syncSuccess();
                }else{
                    syncFailed(res);
                }

            } else if ("com.galdelor.micro_pallet.ACTION_DEVICE_DISCONNECTED".equals(action)) {

                // A disconnect after all blocks were sent is taken as the end of a successful
                // update, once. Any other disconnect ends programming and closes the connection
                // without the success path.
                if(mProgrammingSuccess) {
                    mProgrammingSuccess = false;
                    programmingSuccess();
                }else{
                    stopProgramming();
                    mBluetoothLeService.close();
                }
            }
        }
    };

    /**
     * Runnable wrapper, so that the delayed start can be cancelled with removeCallbacks.
     */
    private Runnable startProgramming = new Runnable() {
        @Override
        public void run() {
            startProgramming();
        }
    };

    /**
     * Fires five minutes after discovery in OAD mode unless programmingSuccess or
     * programmingAlreadyDone cancelled it. It fails the pallet, stops the timers, closes the
     * connection and resumes selection; the stamp keeps the pallet out for 120 s.
     */
    private Runnable oadTimeout = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "OAD timeout!");

            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
                if(device != null) {
                    writeToLogFile(device, "Failed", "Firmware update failed!");
                }else{
                    writeToLogFile(null, "Failed", "Firmware update failed!");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }

            stopProgramming();
            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService.startInBackground();
            mActiveDevice = null;
            startConnecting();
        }
    };

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        // May be called off the main thread, so the work is moved to the UI thread, where the
        // adapter and views live. The count is refreshed only when updatePeripheralDevice returns
        // true.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(mScanAdapter.updatePeripheralDevice(device, rssi, scanRecord)){
                        mEmptyTextView.setText("");
                        showDetectedPalletsNumber();
                    }
                }
            });
        }
    };

    /**
     * Leaving needs confirmation. Only the left button calls the default back handling, which
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        final String title = getString(R.string.dialog_quit);
        String message = getString(R.string.dialog_quit_massage);
        String leftButtonText = getString(R.string.dialog_yes);
        String rightButtonText = getString(R.string.dialog_no);
        BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, message, leftButtonText, rightButtonText);
        dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
            @Override
            public void onClickLeft() {
                PSCMainActivity.super.onBackPressed();
            }
        });
        dialog.show();
    }

    @Override

    public void onStop() {
        super.onStop();
    }

    /**
     * Closes the log with its footer, saves the file storage, stops scanning and cancels each
     * named Runnable posted to mHandler, so none fires after teardown. The receiver is
     * unregistered together with the unbinding, because both exist only when onCreate got past its
     * checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWriteLogFile();
        storeAppData();
        startScan(false);
        mHandler.removeCallbacks(scanTimeout);
        mHandler.removeCallbacks(connectTimeout);
        mHandler.removeCallbacks(syncTimeout);
        mHandler.removeCallbacks(uploadTimeout);
        mHandler.removeCallbacks(startConnect);
        mHandler.removeCallbacks(scanStart);
        mHandler.removeCallbacks(startCheckStatus);
        mHandler.removeCallbacks(oadTimeout);
        mHandler.removeCallbacks(syncTimeTimeout);
        mHandler.removeCallbacks(calibrateTimeout);
        mHandler.removeCallbacks(settingsTimeout);
        mHandler.removeCallbacks(resettingTimeout);
        mHandler.removeCallbacks(watchDogTimeout);
        mHandler.removeCallbacks(startProgramming);
        stopProgramming();

        if(mBluetoothLeService != null) {
            mBluetoothLeService.close();
            mBluetoothLeService.stopForeground(true);
        }

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            if (mLocationListener != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            if (mLocationGPSListener != null) {
                locationManager.removeUpdates(mLocationGPSListener);
            }
        }

        if(mServiceConnection != null){
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mServiceConnection =  null;
        }
    }

    /**
     * Keeps the four items whose visibility enableAppMode switches; enableAppMode needs this to
     * have run first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenuItemSensorSettings = menu.findItem(R.id.action_sensor_settings);
        mMenuItemSyncMode = menu.findItem(R.id.action_sync_mode);
        mMenuItemFirmwareUpdate = menu.findItem(R.id.action_firmware_update);
        mMenuItemCalibrate = menu.findItem(R.id.action_calibrate);
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(final MenuItem item) {
        BMIDialog dialog;
        int id = item.getItemId();

        if (id == R.id.action_share) {
            if(mFilesStorage == null || mFilesStorage.getLogFilesList().isEmpty()){
                String title = getString(R.string.dialog_sorry);
                String text = getString(R.string.dialog_no_files);
                dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                dialog.show();
            }else{
                shareFiles();
            }
            return true;
        }else if (id == R.id.action_settings) {
            // The file storage is saved before the settings screen opens. When it returns,
            // restoreAppData reloads both the file storage and the settings.
            storeAppData();
            startActivityForResult(new Intent(this, PSCSettingsActivity.class), REQUEST_SETTINGS);
        } else if (id == R.id.action_sensor_settings) {
            String title = getString(R.string.action_settings_mode);
            String text = getString(R.string.settings_sure);
            dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, text, "OK", "CANCEL");
            dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                @Override
                public void onClickLeft() {
                    Intent intent = new Intent(PSCMainActivity.this, PSCSensorSettingsActivity.class);
                    startActivityForResult(intent, REQUEST_ENABLE_SETTINGS);
                }
            });
            dialog.show();
        } else if (id == R.id.action_sync_mode) {
            String title = getString(R.string.action_sync_mode);
            String text = getString(R.string.sync_sure);
            dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, text, "OK", "CANCEL");
            dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                @Override
                public void onClickLeft() {
                    enableAppMode(MODE_MAIN);
                    showDetectedPalletsNumber();
                }
            });
            dialog.show();
            return true;
            } else if(id == R.id.action_firmware_update){
                String title = getString(R.string.action_firmware_update);
                String text = getString(R.string.firmware_sure);
                dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, text, "OK", "CANCEL");
                dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                    @Override
                    public void onClickLeft() {
                        showPasswordWindow();
                    }
                });
                dialog.show();
                return true;
            } else if(id == R.id.action_calibrate){
                startCalibrate();
                return true;
        }else if (id == R.id.action_about) {
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                String title = getString(R.string.about);
                String text = getString(R.string.about_app) + "\n\n" + getString(R.string.about_version) + " " + info.versionName +
                        getString(R.string.about_code) + " " + info.versionCode;
                dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                dialog.show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the entered text with a fixed string. A match opens the file picker. A wrong entry
     * shows a message whose button opens this dialog again, so the user can retry as often as
     * needed.
     */
    private void showPasswordWindow() {
        final BMIDialog dialogPassword = new BMIDialog(this, BMIDialogType.DIALOG_PASSWORD, "Enter password", null, "OK", "CANCEL");
        dialogPassword.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
            @Override
            public void onClickLeft() {
                if(dialogPassword.getEditText().equals("FIRMWARE_UPDATE_PASSWORD")){
                    loadNewFirmware();
                }else{
                    BMIDialog dialogInfo = new BMIDialog(PSCMainActivity.this, BMIDialogType.DIALOG_ONE_BUTTON, "Firmware Update", "Wrong password!");
                    dialogInfo.setOnClick(new BMIDialog.OnClickDialogListener() {
                        @Override
                        public void onClick() {
                            showPasswordWindow();
                        }
                    });
                    dialogInfo.show();
                }
            }
        });
        dialogPassword.show();
    }

    /**
     * Results for the request codes above. When the location settings screen comes back cancelled,
     * GPS is checked again, and the network provider is used if GPS is still off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            //User activated Bluetooth
            startSyncAllDevices();
        } else if(requestCode == REQUEST_ENABLE_GPS && resultCode == RESULT_CANCELED) {
            LocationManager locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            boolean isEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
            if (!isEnabled) {
                Log.e(TAG, "Enable GPS canceled");
                initNetworkLocation();
            }
        } else if(requestCode == REQUEST_SETTINGS) {
            // configLocation adds only listeners that are not yet registered, so switching GPS on
            // in settings starts GPS updates, and listeners already running stay registered.
            restoreAppData();
            configLocation();
        } else if(requestCode == REQUEST_ENABLE_SETTINGS){
            // OK enters settings mode and RESULT_RESET_FLAGS enters reset mode; any other result
            // keeps the current mode.
            if (resultCode == RESULT_OK) {
                enableAppMode(MODE_SETTINGS);
            } else if (resultCode == PSCSensorSettingsActivity.RESULT_RESET_FLAGS) {
                enableAppMode(MODE_RESET_FLAGS);
            }
        } else if (requestCode == REQUEST_FILE_SENDER) {
            // Sharing closed the log before the chooser opened. Whatever the chooser returns, the
            // last file is reopened for appending.
            continueWriteLogFile();
        }else if (requestCode == REQUEST_FU_UPDATE) {
            if (resultCode == RESULT_OK) {
                Uri firmwareUri = data.getData();
                // A picker hands back a content URI, whose path is no file path: the file's name
                // comes from its provider and its bytes through the content resolver.
                String imagePath = PSCUtil.getFileName(this, firmwareUri);
                Log.i(TAG, "Path: " + firmwareUri.getPath());

                if(imagePath != null ){
                    int lenStr = imagePath.length();
                    // Only names ending in bin are read. The header must then decode as an 'E'
                    // image before loadFileSuccess runs; a rejected header shows no message.
                    if(imagePath.substring(lenStr - 3 , lenStr ).equals("bin")){
                        File file = new File(imagePath);
                        String fileName = file.getName();
                        byte[] image = PSCUtil.convertFileToByteArray(this, firmwareUri);
                        if (image == null) {
                            String title = getString(R.string.dialog_sorry);
                            String text = getString(R.string.dialog_cant_open_file);
                            BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                            dialog.show();
                            return;
                        } else {
                            ImageHeader imgHeader = loadFile(fileName, image);
                            if(imgHeader != null) {
                                loadFileSuccess(imgHeader);
                            }
                        }
                    }else{
                        String title = getString(R.string.dialog_sorry);
                        String text = getString(R.string.dialog_not_bin_file);
                        BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                        dialog.show();
                    }
                }else{
                    String title = getString(R.string.dialog_sorry);
                    String text = getString(R.string.dialog_cant_open_file);
                    BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                    dialog.show();
                }
            }
        } else if(requestCode == REQUEST_DETAIL_PALLET){
            // Scanning paused when the detail screen opened and resumes here. Its timeout and
            // terminate results only produce toasts.
            startScan(true);

            if(resultCode == PSCDetailPallet.RESULT_TIMEOUT){
                Toast.makeText(this,"Connect timeout!",Toast.LENGTH_LONG).show();
            }else if(resultCode == PSCDetailPallet.RESULT_TERMINATE){
                Toast.makeText(this,"Pallet has been terminated!!",Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the mode that the selection loop dispatches on and hides the menu entry for the mode
     * just entered. MODE_TIME and MODE_CALIBRATE have no case here and only change mAppMode. Needs
     * the menu items from onCreateOptionsMenu.
     */
    private void enableAppMode(int appMode){

        mAppMode = appMode;

        switch(appMode){
            case MODE_MAIN:
                mMenuItemSensorSettings.setVisible(true);
                mMenuItemSyncMode.setVisible(false);
                mMenuItemFirmwareUpdate.setVisible(true);
                mMenuItemCalibrate.setVisible(true);
                mModeTextView.setText("SYNC MODE");
            break;
            case MODE_OAD:
                mMenuItemSensorSettings.setVisible(true);
                mMenuItemSyncMode.setVisible(true);
                mMenuItemFirmwareUpdate.setVisible(false);
                mMenuItemCalibrate.setVisible(true);
                mModeTextView.setText("UPDATER MODE");
            break;
            case MODE_SETTINGS:
                mMenuItemSensorSettings.setVisible(false);
                mMenuItemSyncMode.setVisible(true);
                mMenuItemFirmwareUpdate.setVisible(true);
                mMenuItemCalibrate.setVisible(true);
                mModeTextView.setText("SET-UP MODE");
                break;
            case MODE_RESET_FLAGS:
                mMenuItemSensorSettings.setVisible(false);
                mMenuItemSyncMode.setVisible(true);
                mMenuItemFirmwareUpdate.setVisible(true);
                mMenuItemCalibrate.setVisible(true);
                mModeTextView.setText("RESET FLAGS MODE");
                break;
            case MODE_ONLY_CALIBRATE:
                mMenuItemSensorSettings.setVisible(true);
                mMenuItemSyncMode.setVisible(true);
                mMenuItemFirmwareUpdate.setVisible(true);
                mMenuItemCalibrate.setVisible(false);
                mModeTextView.setText("TEMPERATURE CALIBRATION MODE");
                break;
        }

        if(mScanAdapter != null){
            mScanAdapter.resetLastSync();
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast once. A flag in this activity's private
     * preferences records that it was sent, whether or not a launcher acted on it.
     */
    public void createShortcut() {
        boolean shortCutWasAlreadyAdded = getPreferences(MODE_PRIVATE).getBoolean(PREF_KEY_SHORTCUT_ADDED, false);
        if (shortCutWasAlreadyAdded) return;
        Intent shortcutIntent = new Intent(getApplicationContext(), PSCMainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_KEY_SHORTCUT_ADDED, true);
        editor.apply();
    }

    /**
     * Starts or stops LE scanning. Starting also schedules scanTimeout, which stops scanning and
     * starts it again after SCAN_PAUSE, so scanning restarts every 20 s while it is on. Stopping
     * cancels that cycle.
     */
    private void startScan(boolean scan) {
        mHandler.removeCallbacks(scanTimeout);
        if(scan){
            if(mBluetoothAdapter != null) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            mHandler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        }else{
            if(mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Updates the count line for the current mode. OAD and calibration count pallets with
     * isUpdated, settings and reset count those with isUpdatedSettings, and other modes show only
     * the number detected. In OAD mode, 5 detected with 2 flashed shows "5 pallets detected, 2
     * updated".
     */
    private void showDetectedPalletsNumber( ){

        if(mAppMode == MODE_OAD) {

            int countUpdated = 0;
            for(PSCPeripheralDevice pallet : mScanAdapter.getmLeDevices()){
                if(pallet.isUpdated()){
                    countUpdated++;
                }
            }
            mPalletsNumberTextView.setText(String.format("%d pallets detected, %d updated", mScanAdapter.getCount(), countUpdated));

        } else if(mAppMode == MODE_SETTINGS) {

            int countUpdated = 0;
            for(PSCPeripheralDevice pallet : mScanAdapter.getmLeDevices()){
                if(pallet.isUpdatedSettings()){
                    countUpdated++;
                }
            }
            mPalletsNumberTextView.setText(String.format("%d pallet(s) detected, %d updated settings", mScanAdapter.getCount(), countUpdated));

        } else if(mAppMode == MODE_RESET_FLAGS) {

            int countUpdated = 0;
            for(PSCPeripheralDevice pallet : mScanAdapter.getmLeDevices()){
                if(pallet.isUpdatedSettings()){
                    countUpdated++;
                }
            }
            mPalletsNumberTextView.setText(String.format("%d pallet(s) detected, %d reset flags", mScanAdapter.getCount(), countUpdated));

        } else if(mAppMode == MODE_ONLY_CALIBRATE) {

            int countUpdated = 0;
            for(PSCPeripheralDevice pallet : mScanAdapter.getmLeDevices()){
                if(pallet.isUpdated()){
                    countUpdated++;
                }
            }
            mPalletsNumberTextView.setText(String.format("%d pallet(s) detected, %d calibrated", mScanAdapter.getCount(), countUpdated));

        } else {
            mPalletsNumberTextView.setText(String.format("%d pallet(s) detected", mScanAdapter.getCount()));
        }

        mScanAdapter.notifyDataSetChanged();
    }

    /**
     * Binds PSCBluetoothService with BIND_AUTO_CREATE, and the selection loop starts once it
     * connects. On an unexpected disconnect the service reference is cleared. Every
     * startConnectFor method then returns at once without reposting, so the loop stops.
     */
    public void initServiceConnection() {

        // Code to manage Service lifecycle.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((PSCBluetoothService.LocalBinder) service).getService();
                // A failed initialize is only logged; startInBackground and the loop still run.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }

                mBluetoothLeService.startInBackground();
                startConnecting();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService.stopForeground(true);
                mBluetoothLeService = null;
                Log.e(TAG, "BluetoothLeService has been killed!");
            }
        };

        Intent gattServiceIntent = new Intent(this, PSCBluetoothService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private Runnable scanTimeout = new Runnable() {
        public void run() {
            startScan(false);
            mHandler.removeCallbacks(scanStart);
            mHandler.postDelayed(scanStart, SCAN_PAUSE);
        }
    };

    private Runnable scanStart = new Runnable() {
        public void run() {
            startScan(true);
        }
    };

    /**
     * Notify-path fallback, posted 100 ms after each handled block report. It sends one block and
     * sets sentPackets to 1, so the next report that moves on by one brings it to 0 and sets off a
     * full burst.
     */
    private Runnable watchDogTimeout = new Runnable() {
        @Override
        public void run() {
            onBlockTimer();
            mProgressInfo.sentPackets = 1;
            Log.e(TAG, "WatchDogTimeout!");
        }
    };

    /**
     * Every 3 s the adapter re-evaluates the rows, given the active pallet, and the list is
     * redrawn when it reports a change.
     */
    private Runnable startCheckStatus = new Runnable() {
        public void run() {
            if(mScanAdapter != null) {
                if (mScanAdapter.checkStatus(mActiveDevice)) {
                    mScanAdapter.notifyDataSetChanged();
                }
            }
            mHandler.removeCallbacks(startCheckStatus);
            mHandler.postDelayed(startCheckStatus, CHECK_STATUS);
        }
    };

    private Runnable startConnect = new Runnable() {
        public void run() {
            startConnecting();
        }
    };

    /**
     * Single entry point for choosing the next pallet. MODE_TIME and MODE_CALIBRATE match no case,
     * because their steps continue on the connection already made.
     */
    private void startConnecting() {
        switch (mAppMode) {
            case MODE_MAIN: startConnectForSync(); break;
            case MODE_OAD: startConnectForUpdate(); break;
            case MODE_SETTINGS: startConnectForSettings(); break;
            case MODE_RESET_FLAGS: startConnectForResetting(); break;
            case MODE_ONLY_CALIBRATE: startConnectForCalibrate(); break;
        }
    }

    /**
     * Sync needs no GATT connection: the chosen pallet's advertised scan data is uploaded as it
     * is. It picks the first pallet named AD that is ONLINE and was last stamped more than 10
     * minutes ago, and only when no pallet is active. The loop reposts itself every 2 s, whatever
     * it finds.
     */
    private void startConnectForSync() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();

        if(devicesList.isEmpty()){
            mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
            return;
        }

        for (PSCPeripheralDevice peripheralDevice : devicesList) {

            long diffSyncTime = System.currentTimeMillis() - peripheralDevice.getLastSyncTime();
            if (mActiveDevice == null &&
                    SUPPORTED_DEVICE1.equals(peripheralDevice.getBluetoothDevice().getName()) &&
                    peripheralDevice.getStatus().equals("ONLINE") &&
                    (diffSyncTime > DIFF_SYNC_TIME)) {

                // The sync timeout starts before the checks below; uploadDataToServer swaps it for
                // the upload timeout.
                mHandler.postDelayed(syncTimeout, SYNC_TIMEOUT);
                BluetoothDevice bluetoothDevice = peripheralDevice.getBluetoothDevice();
                if(bluetoothDevice==null) {
                    return;
                }
                String deviceName = peripheralDevice.getBluetoothDevice().getName();
                if(deviceName==null) {
                    syncFailed("Error reading device name!");
                    return;
                }
                mActiveDevice = peripheralDevice;
                mActiveDevice.setStatus("SYNC");
                mScanAdapter.notifyDataSetChanged();
                // A pallet whose advertisement could not be parsed fails at once with a log row,
                // and the search starts again.
                PSCScanData scanData = peripheralDevice.getScanData();
                if( scanData == null ){
                    mHandler.removeCallbacks(syncTimeout);
                    if(mActiveDevice != null){
                        BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
                        if(device != null){
                            writeToLogFile(device, "Failed", "Parse Scan Data failed");
                        }else{
                            writeToLogFile(null, "Failed", "Parse Scan Data failed");
                        }
                        mActiveDevice.setStatus("FAILED");
                        mActiveDevice.setSyncFailed(true);
                        mActiveDevice.setShowUpdating(false);
                        mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                        mScanAdapter.notifyDataSetChanged();
                    }
                    if(mBluetoothLeService != null){
                        mBluetoothLeService.close();
                    }
                    mActiveDevice = null;
                    startConnecting();
                }else {
                    Log.i(TAG, scanData.toString());
                    uploadDataToServer(scanData);
                }
                break;
            }
        }

        mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
    }

    /**
     * Picks the first pallet that is ONLINE, not yet updated and last stamped more than 120 s ago,
     * and only while the service reports no connection. It connects and allows 25 s to reach
     * service discovery. The loop keeps rerunning every 2 s, and the connection-state test stops
     * it from choosing a second pallet meanwhile.
     */
    private void startConnectForUpdate() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();
        if(devicesList.isEmpty()){
            mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
            return;
        }

        for (PSCPeripheralDevice peripheralDevice : devicesList) {

            long diffSyncTime = System.currentTimeMillis() - peripheralDevice.getLastSyncTime();

            if( peripheralDevice.getStatus().equals("ONLINE") &&
                    (diffSyncTime > DIFF_OAD_TIME) &&
                    !peripheralDevice.isUpdated() &&
                    (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) ) {

                Log.e(TAG, "Start connect for OAD!");
                BluetoothDevice bluetoothDevice = peripheralDevice.getBluetoothDevice();
                mActiveDevice = peripheralDevice;
                mBluetoothLeService.connect(bluetoothDevice.getAddress());
                mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT );
                peripheralDevice.setStatus("CONNECTING");
                mScanAdapter.notifyDataSetChanged();
                break;
            }

        }

        mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
    }

    /**
     * Same selection as for updates, but with isUpdatedSettings as the done flag. The next step
     * comes from service discovery in MODE_SETTINGS.
     */
    private void startConnectForSettings() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();
        if(devicesList.isEmpty()){
            mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
            return;
        }

        for (PSCPeripheralDevice peripheralDevice : devicesList) {

            long diffSyncTime = System.currentTimeMillis() - peripheralDevice.getLastSyncTime();

            if( peripheralDevice.getStatus().equals("ONLINE") &&
                    (diffSyncTime > DIFF_OAD_TIME) &&
                    !peripheralDevice.isUpdatedSettings() &&
                    (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) ) {

                Log.e(TAG, "Start connect for Settings!");
                BluetoothDevice bluetoothDevice = peripheralDevice.getBluetoothDevice();
                mActiveDevice = peripheralDevice;
                mBluetoothLeService.connect(bluetoothDevice.getAddress());
                mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT );
                peripheralDevice.setStatus("CONNECTING");
                mScanAdapter.notifyDataSetChanged();
                break;
            }

        }

        mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
    }

    /**
     * Same as settings selection, sharing the isUpdatedSettings flag that resettingSuccess sets.
     */
    private void startConnectForResetting() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();
        if(devicesList.isEmpty()){
            mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
            return;
        }

        for (PSCPeripheralDevice peripheralDevice : devicesList) {

            long diffSyncTime = System.currentTimeMillis() - peripheralDevice.getLastSyncTime();

            if( peripheralDevice.getStatus().equals("ONLINE") &&
                    (diffSyncTime > DIFF_OAD_TIME) &&
                    !peripheralDevice.isUpdatedSettings() &&
                    (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) ) {

                Log.e(TAG, "Start connect for resetting!");
                BluetoothDevice bluetoothDevice = peripheralDevice.getBluetoothDevice();
                mActiveDevice = peripheralDevice;
                mBluetoothLeService.connect(bluetoothDevice.getAddress());
                mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT );
                peripheralDevice.setStatus("CONNECTING");
                mScanAdapter.notifyDataSetChanged();
                break;
            }

        }

        mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
    }

    /**
     * Reconnects the pallet just flashed, in MODE_TIME, with a 10 s connect limit. Nothing reposts
     * startConnect here; the loop resumes from the end handler of the clock or calibration step.
     */
    private void startConnectForSyncTime() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        if(mActiveDevice != null) {
            // connect time
            mAppMode = MODE_TIME;
            mBluetoothLeService.connect(mActiveDevice.getBluetoothDevice().getAddress());
            mActiveDevice.setStatus("CONNECTING");
            mScanAdapter.notifyDataSetChanged();
            mHandler.postDelayed(connectTimeout, SYNC_TIME_TIMEOUT);
        }
    }

    /**
     * Calibration selection requires a pallet that is ONLINE, not isUpdated and last stamped more
     * than 30 s ago, with the service disconnected. After discovery the clock is set first and
     * calibration follows.
     */
    private void startConnectForCalibrate() {

        mHandler.removeCallbacks(startConnect);

        if(mBluetoothLeService == null) {
            return;
        }

        List<PSCPeripheralDevice> devicesList = mScanAdapter.getmLeDevices();
        if(devicesList.isEmpty()){
            mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
            return;
        }

        for (PSCPeripheralDevice peripheralDevice : devicesList) {

            long diffSyncTime = System.currentTimeMillis() - peripheralDevice.getLastSyncTime();

            if( peripheralDevice.getStatus().equals("ONLINE") &&
                    (diffSyncTime > DIFF_CALIBRATE_TIME) &&
                    !peripheralDevice.isUpdated() &&
                    (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) ) {

                Log.e(TAG, "Start connect for calibration!");
                BluetoothDevice bluetoothDevice = peripheralDevice.getBluetoothDevice();
                mActiveDevice = peripheralDevice;
                mBluetoothLeService.connect(bluetoothDevice.getAddress());
                mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT );
                peripheralDevice.setStatus("CONNECTING");
                mScanAdapter.notifyDataSetChanged();
                break;
            }

        }

        mHandler.postDelayed(startConnect, START_CONNECT_PERIOD);
    }

    /**
     * Needs mActiveDevice set. Starts the 10 s clock limit and asks the service to write the time;
     * the acknowledgement comes back as a write on the 3301 characteristic.
     */
    private void startSyncTime() {

        mHandler.postDelayed(syncTimeTimeout, SYNC_TIME_TIMEOUT);

        mActiveDevice.setStatus("SYNCING TIME");
        mScanAdapter.notifyDataSetChanged();

        if(mBluetoothLeService != null) {
            mBluetoothLeService.setTimeDate();
        }
    }

    /**
     * Needs mActiveDevice set. Sends mRealTemperature to the pallet and waits up to 10 s for
     * CALIBRATION_SUCCESS or CALIBRATION_FAILED.
     */
    private void startCalibrateTemperature(int mode) {

        mAppMode = mode;

        mHandler.postDelayed(calibrateTimeout, CALIBRATE_TIMEOUT);

        mActiveDevice.setStatus("CALIBRATING");
        mScanAdapter.notifyDataSetChanged();

        if(mBluetoothLeService != null) {
            mBluetoothLeService.calibrateTemperature(mRealTemperature);
        }
    }

    /**
     * Settings begin with a clock write. Its acknowledgement sends page 0 and then page 1, all
     * within the one 10 s settingsTimeout.
     */
    private void startSetSettings() {

        mAppMode = MODE_SETTINGS;

        mHandler.postDelayed(settingsTimeout, SETTINGS_TIMEOUT);

        mActiveDevice.setStatus("CONFIGURE");
        mScanAdapter.notifyDataSetChanged();

        if(mBluetoothLeService != null) {
            mBluetoothLeService.setTimeDate();
        }
    }

    /**
     * Sends the reset frame directly; its acknowledgement must reach resettingSuccess within 10 s.
     */
    private void startResetSettings() {

        mAppMode = MODE_RESET_FLAGS;

        mHandler.postDelayed(resettingTimeout, RESETTING_TIMEOUT);

        mActiveDevice.setStatus("RESET FLAGS");
        mScanAdapter.notifyDataSetChanged();

        writeSettingsPage(90);
    }

    /**
     * The pallet never reached service discovery: 25 s after a selection connect, or 10 s after
     * the reconnect that follows a flash. An interrupted clock or calibration step falls back to
     * MODE_OAD before the next selection.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice();
                if(device != null){
                    writeToLogFile(device, "Failed", "Connecting failed");
                }
                else{
                    writeToLogFile(null, "Failed", "Connecting failed");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }

            if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
                mAppMode = MODE_OAD;
            }

            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * The sync read took more than 20 s. uploadDataToServer cancels this timeout once it starts,
     * so it fires only when no upload began for that selection.
     */
    private Runnable syncTimeout = new Runnable() {
        @Override
        public void run() {
            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice();
                if(device != null){
                    writeToLogFile(device, "Failed", "Reading data failed");
                }
                else{
                    writeToLogFile(null, "Failed", "Reading data failed");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }
            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * The clock write was not acknowledged within 10 s.
     */
    private Runnable syncTimeTimeout = new Runnable() {
        @Override
        public void run() {
            syncTimeFailed();
        }
    };

    /**
     * No calibration result within 10 s; handled the same way as calibrationFailed.
     */
    private Runnable calibrateTimeout = new Runnable() {
        @Override
        public void run() {
            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice();
                if(device != null){
                    writeToLogFile(device, "Failed", "Calibrate temperature failed");
                }
                else{
                    writeToLogFile(null, "Failed", "Calibrate temperature failed");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }

            if(mAppMode == MODE_TIME || mAppMode == MODE_CALIBRATE){
                mAppMode = MODE_OAD;
            }

            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * The clock write, page 0 and page 1 together took more than 10 s, or one of them was not
     * acknowledged.
     */
    private Runnable settingsTimeout = new Runnable() {
        @Override
        public void run() {
            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice();
                if(device != null){
                    writeToLogFile(device, "Failed", "Write Settings failed");
                }
                else{
                    writeToLogFile(null, "Failed", "Write Settings failed");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }

            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * The reset frame was not acknowledged within 10 s.
     */
    private Runnable resettingTimeout = new Runnable() {
        @Override
        public void run() {
            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice();
                if(device != null){
                    writeToLogFile(device, "Failed", "Reset flags failed");
                }
                else{
                    writeToLogFile(null, "Failed", "Reset flags failed");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }

            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * Builds one upload from the advertisement and posts it as JSON. The 20 s upload timeout is
     * set before the network check, so with no network the toast appears and the timeout later
     * marks the pallet FAILED.
     */
    private void uploadDataToServer(PSCScanData dataHolder) {

        mHandler.removeCallbacks(syncTimeout);
        mHandler.postDelayed(uploadTimeout, UPLOAD_TIMEOUT);

        if(!isNetworkAvailable()) {
            Toast.makeText(this, "There is no internet connection!", Toast.LENGTH_LONG).show();
        }else {

            PSCSensorData batteryData = new PSCSensorData("batteryLevel", new BigDecimal(dataHolder.batteryLevel));
            // Rounded half-up to one decimal. Example: 21.47 becomes 21.5.
            PSCSensorData temperatureData = new PSCSensorData("temperature", new BigDecimal(dataHolder.temperature).setScale(1, RoundingMode.HALF_UP));
            // Acceleration is always sent as zeros; only battery, temperature and signal come from
            // the scan.
            PSCSensorData accX = new PSCSensorData("acceleration_x", new BigDecimal(0));
            PSCSensorData accY = new PSCSensorData("acceleration_y", new BigDecimal(0));
            PSCSensorData accZ = new PSCSensorData("acceleration_z", new BigDecimal(0));
            PSCSensorData signal = new PSCSensorData("signalStrength", new BigDecimal(dataHolder.signalStrength));

            // The gateway name from settings serves as both the receiver of the event and the
            // sender of the message.
            String receiverId = mSettings.getGatewayName();

            String deviceId = dataHolder.address;

            List<PSCSensorData> data = new ArrayList<>();
            data.add(batteryData);
            data.add(temperatureData);
            data.add(accX);
            data.add(accY);
            data.add(accZ);
            data.add(signal);
            // With no fix yet, the event carries (0, 0).
            if (mLocation == null) {
                mLocation = new PSCLocation(0.0, 0.0);
            }
            PSCDataEvent event = new PSCDataEvent(receiverId, deviceId, data, mLocation);

            String senderId = mSettings.getGatewayName();

            List<PSCDataEvent> events = new ArrayList<>();
            events.add(event);
            PSCDataMessage dataMessage = new PSCDataMessage(senderId, events);

            String json = new Gson().toJson(dataMessage);
            Log.i(TAG, "Start upload to server! " + json);
            // The receiver's ACTION_ON_POST_RESULT branch cancels uploadTimeout and ends this
            // step.
            PSCMessageTransmitter transmitter = new PSCMessageTransmitter(getBaseContext());
            transmitter.execute(json);
        }
    }

    /**
     * No server answer within 20 s of the upload starting.
     */
    private Runnable uploadTimeout = new Runnable() {
        @Override
        public void run() {

            if(mActiveDevice != null){
                BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
                if(device != null){
                    writeToLogFile(device, "Failed", "Server timeout");
                }
                else{
                    writeToLogFile(null, "Failed", "Server timeout");
                }
                mActiveDevice.setStatus("FAILED");
                mActiveDevice.setSyncFailed(true);
                mActiveDevice.setShowUpdating(false);
                mActiveDevice.setLastSyncTime(System.currentTimeMillis());
                mScanAdapter.notifyDataSetChanged();
            }
            if(mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mActiveDevice = null;
            startConnecting();
        }
    };

    /**
     * True only when an active network exists and reports that it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * SYNCED is the status for a completed upload. The 10-minute rule on the stamp is what lets
     * this pallet be synced again later.
     */
    private void syncSuccess() {

        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null){
                writeToLogFile(device, "Sync success", "");
            }
            else{
                writeToLogFile(null, "Sync success", "");
            }
            mActiveDevice.setStatus("SYNCED");
            mActiveDevice.setSyncFailed(false);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        mBluetoothLeService.close();
        mActiveDevice = null;
        startConnecting();
    }

    /**
     * error is either the server's text or a local reason, and it lands in the log's Description
     * column.
     */
    private void syncFailed(String error) {
        if(mActiveDevice != null){
            BluetoothDevice device = mActiveDevice.getBluetoothDevice() ;
            if(device != null){
                writeToLogFile(device, "Sync failed", error);
            }
            else{
                writeToLogFile(null, "Sync failed", error);
            }
            mActiveDevice.setStatus("FAILED");
            mActiveDevice.setSyncFailed(true);
            mActiveDevice.setShowUpdating(false);
            mActiveDevice.setLastSyncTime(System.currentTimeMillis());
            mScanAdapter.notifyDataSetChanged();
        }

        if(mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        mActiveDevice = null;
        startConnecting();
    }

    /**
     * Opens a new log file with a CSV header row, only when none is open, so a second
     * startSyncAllDevices keeps the current file. An IOException is only printed.
     */
    private void startWriteLogFile(){
        if(mOutputStream == null && mOutputWriter == null) {
            File newFile = mFilesStorage.createLogFile(this);
            try {
                mOutputStream = new FileOutputStream(newFile);
                mOutputWriter = new OutputStreamWriter(mOutputStream);
                mOutputWriter.append("Time_stamp,Device name,Device address,Status,Description\r\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens the newest file for appending after sharing, only when no log is open; the list must
     * not be empty. removeLastLine is given 6, the number of footer lines stopWriteLogFile
     * appends, before appending resumes.
     */
    private void continueWriteLogFile(){
        if(mOutputStream == null && mOutputWriter == null) {
            List<File> fileList = mFilesStorage.getLogFilesList();
            File lastFile = fileList.get(fileList.size() - 1);
            try {
                mFilesStorage.removeLastLine(lastFile, 6);
                mOutputStream = new FileOutputStream(lastFile, true);
                mOutputWriter = new OutputStreamWriter(mOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeToLogFile(BluetoothDevice device, String status, String error){
        if(mOutputStream != null && mOutputWriter != null) {
            Log.i(TAG,"Write log: " + error);
            try {
                SimpleDateFormat stf = new SimpleDateFormat("HH.mm.ss.SSS", Locale.getDefault());
                String time = stf.format(new Date());
                if(device != null){
                    mOutputWriter.append(time + "," + device.getName() + "," + device.getAddress() + "," + status +
                            "," + error + "\r\n");
                }else{
                    mOutputWriter.append(time + "," + "N.A" + "," + "N.A" + "," + status +
                            "," + error + "\r\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Log.e(TAG,"mOutputStream:"+mOutputStream+" mOutputWriter:"+mOutputWriter);
        }
    }

    /**
     * Appends the six-line footer (blank, pallet count, blank, phone name, phone ID, app version),
     * then closes the writer and stream and nulls both, so the next open starts fresh.
     */
    private void stopWriteLogFile(){
        if(mOutputStream != null && mOutputWriter != null) {
            try {
                mOutputWriter.append("\r\n");
                mOutputWriter.append("Detected pallets,"+mScanAdapter.getCount()+"\r\n");
                mOutputWriter.append("\r\n");
                mOutputWriter.append("Created by,"+ PSCUtil.getPhoneName()+"\r\n");
                mOutputWriter.append("Phone ID,"+ PSCUtil.getPhoneId(this)+"\r\n");
                mOutputWriter.append("App Version,"+PSCUtil.getAppVersion(this)+"\r\n");
                mOutputWriter.close();
                mOutputStream.close();
                mOutputWriter = null;
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers five selections of log files and shares them as content URIs through the app's
     * FileProvider. Before the chooser opens, the open log is closed with its footer, and
     * REQUEST_FILE_SENDER reopens it.
     */
    private void shareFiles() {
        final List<File> storageFileList = mFilesStorage.getLogFilesList();
        Calendar calendar=Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight today in local time, the base for the day, week and month choices.
        final long currentTime = calendar.getTimeInMillis();
        Log.i(TAG, "Start of day: " + currentTime);
        final ArrayList<Uri> selectedFiles = new ArrayList<>();
        final String[] items = {getResources().getString(R.string.dialog_upload_last),
                                getResources().getString(R.string.dialog_upload_last_day),
                                getResources().getString(R.string.dialog_upload_last_week),
                                getResources().getString(R.string.dialog_upload_last_month),
                                getResources().getString(R.string.dialog_upload_last_all)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_upload_title))
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Choice 0 is the newest file and choice 4 is all files. onOptionsItemSelected
                    // calls shareFiles only with a non-empty list.
                    if(which == 0){
                        File lastFile = storageFileList.get(storageFileList.size()-1);
                        Uri contentUri = FileProvider.getUriForFile(PSCMainActivity.this, "com.galdelor.micro_pallet.fileprovider", lastFile);
                        selectedFiles.add(contentUri);
                        Log.i(TAG,"Upload File: "+lastFile.getPath()+" Can read:"+lastFile.canRead());
                        Log.i(TAG,"Last modify: "+lastFile.lastModified());
                    }else if(which == 4){
                        for(File file : storageFileList){
                            Uri contentUri = FileProvider.getUriForFile(PSCMainActivity.this, "com.galdelor.micro_pallet.fileprovider", file);
                            selectedFiles.add(contentUri);
                            Log.i(TAG,"Upload File: "+file.getPath()+" Can read:"+file.canRead());
                            Log.i(TAG,"Last modify: "+file.lastModified());
                        }
                    }else{
                        long selectTime = 0;
                        List<File> copyFileList = new ArrayList<>(storageFileList);
                        // Walks from newest to oldest and stops at the first file older than the
                        // limit, which relies on the stored list running from oldest to newest.
                        Collections.reverse(copyFileList);
                        switch(which){
                            case 1: selectTime = currentTime;
                                    break;
                            // 604800000 ms is 7 days and 2419200000 ms is 28 days, both counted
                            // back from midnight today. Choosing the week takes the files changed
                            // since midnight seven days earlier.
                            case 2: selectTime = currentTime - 604800000;
                                break;
                            case 3: selectTime = currentTime - 2419200000L;
                                break;
                            default: selectTime = 0;
                                     break;
                        }
                        for(File file : copyFileList){
                            if(file.lastModified() >= selectTime){
                                Uri contentUri = FileProvider.getUriForFile(PSCMainActivity.this, "com.galdelor.micro_pallet.fileprovider", file);
                                selectedFiles.add(contentUri);
                                Log.i(TAG,"Upload File: "+file.getPath()+" Can read:"+file.canRead());
                                Log.i(TAG,"Last modify: "+file.lastModified());
                            }else{
                                break;
                            }
                        }
                    }
                    // When nothing matched, for example no file changed since midnight, only a
                    // toast appears and the log stays open.
                    if(!selectedFiles.isEmpty()) {
                        stopWriteLogFile();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedFiles);
                        intent.setType("text/csv");
                        startActivityForResult(Intent.createChooser(intent, "Upload files ..."), REQUEST_FILE_SENDER);
                    }else{
                        Toast.makeText(PSCMainActivity.this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
                    }
                }
            });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lets the user pick any file typed as binary; the result comes back under REQUEST_FU_UPDATE.
     */
    private void loadNewFirmware(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("application/octet-stream");
        startActivityForResult(i, REQUEST_FU_UPDATE);
    }

    /**
     * Keeps the file as mImageFile and decodes the header from the 16-byte row at byte offset
     * 57312. Returns the header only for an 'E' image and null otherwise. Files of 12 bytes or
     * fewer get a size message instead.
     */
    private ImageHeader loadFile(String fileName, byte[] data) {

        if (data != null) {
            if (data.length > 12) {
                mImageFile = new ImageFile();
                mImageFile.fileName = fileName;
                mImageFile.fileBuffer = data;
                ImageHeader targetImgHdr;

                int buffLen = data.length;
                Map<Integer, byte[]> map = new HashMap<>();
                // Rows are keyed by byte offset, and a trailing part shorter than 16 bytes gets no
                // row. Offset 57312 is row 3582, so a file needs at least 57328 bytes for that row
                // to exist. A shorter file yields null there and a header with no type.
                int mapSize = buffLen / OAD_BLOCK_SIZE;
                for (int i=0; i<mapSize; i++ )
                {
                    byte[] row = new byte[OAD_BLOCK_SIZE];
                    System.arraycopy(data,(i * OAD_BLOCK_SIZE),row,0,OAD_BLOCK_SIZE);
                    map.put( (i * OAD_BLOCK_SIZE),row );
                }

                // Image header row at address 57312
                byte[] headerData = map.get(57312);
                targetImgHdr = decodeImageHeader(headerData);
                Log.i(TAG, targetImgHdr.toString());

                if(targetImgHdr.imgType == 'E') {
                    return targetImgHdr;
                }

            } else {
                String title = getString(R.string.dialog_sorry);
                String text = getString(R.string.dialog_wrong_image_size);
                BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
                dialog.show();
            }
        }
        return null;
    }

    /**
     * Accepts only exactly 16 bytes whose bytes 8 to 11 are equal. The type is byte 8 as a
     * character, the version comes from bytes 4 and 5, and the length in words from bytes 6 and 7.
     * Any other input returns a header with type ' ' and no data, never null.
     */
    private ImageHeader decodeImageHeader(byte[] data){
        ImageHeader header = new ImageHeader();
        if ( data != null && data.length == 16 ) {
            if(data[8] == data[9] && data[9] == data[10] && data[10] == data[11]) {
                header.imgType = (char)data[8];
                header.version = PSCUtil.buildUint16(data[5], data[4]);
                header.length = PSCUtil.buildUint16(data[7], data[6]) & 0xFFFF;//image length in word
                header.headerData = data;
            } else {
                Log.e(TAG, "Wrong image type");
            }
        }
        return header;
    }

    /**
     * For an 'E' image, opens the firmware dialog. Confirming stores the reference temperature and
     * the notify and calibration choices, then enters MODE_OAD. A temperature that does not parse
     * throws before any assignment, so nothing changes and the dialog stays open.
     */
    private void loadFileSuccess(ImageHeader imgHeader) {

        mImgHeader =imgHeader;

        if(mImgHeader == null) {
            Toast.makeText(this, getString(R.string.toast_not_selected_file), Toast.LENGTH_SHORT).show();
        } else if(mImgHeader.imgType == 'E') {
            final PSCFWDialog dialog = new PSCFWDialog(this, getFirmwareRev());
            dialog.setOnClickLeft(new PSCFWDialog.OnClickLeftDialogListener() {
                @Override
                public void onClickLeft(boolean enableNotifyMode, boolean enableCalibration, String temperature) {
                    try {
                        mRealTemperature = Double.parseDouble(temperature);
                        mProgrammingByNotify = enableNotifyMode;
                        mCalibrateTemperature = enableCalibration;
                        Log.i(TAG,"NotifyMode: " + enableNotifyMode + ", Calibration: " + enableCalibration + ", Temperature: " + mRealTemperature);
                        enableAppMode(MODE_OAD);
                        showDetectedPalletsNumber();
                        dialog.dismiss();
                    } catch(NumberFormatException e) {
                        BMIDialog dialogInfo = new BMIDialog(PSCMainActivity.this, BMIDialogType.DIALOG_ONE_BUTTON, "Number format error", "Wrong real temperature number format!");
                        dialogInfo.show();
                    }
                }
            });
            dialog.show();
        } else {
            String title = getString(R.string.dialog_sorry);
            String text = getString(R.string.dialog_wrong_image_type);
            BMIDialog dialog = new BMIDialog(this, BMIDialogType.DIALOG_ONE_BUTTON, title, text);
            dialog.show();
        }
    }

    /**
     * Same temperature entry as the firmware dialog, but it enters MODE_ONLY_CALIBRATE with
     * calibration switched on.
     */
    private void startCalibrate() {
        final PSCCalibrateDialog dialog = new PSCCalibrateDialog(this, getFirmwareRev());
        dialog.setOnClickLeft(new PSCCalibrateDialog.OnClickLeftDialogListener() {
            @Override
            public void onClickLeft(String temperature) {
                try {
                    mRealTemperature = Double.parseDouble(temperature);
                    Log.i(TAG,"Temperature: " + mRealTemperature);
                    enableAppMode(MODE_ONLY_CALIBRATE);
                    mCalibrateTemperature = true;
                    showDetectedPalletsNumber();
                    dialog.dismiss();
                } catch(NumberFormatException e) {
                    BMIDialog dialogInfo = new BMIDialog(PSCMainActivity.this, BMIDialogType.DIALOG_ONE_BUTTON, "Number format error", "Wrong real temperature number format!");
                    dialogInfo.show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Checks that the pallet and the image match, then asks the service for test mode with a blink
     * interval of 19. A false return fails the attempt at once. The receiver's START_OAD_IMG_E
     * branch then starts programming, and its two failure actions end the attempt.
     */
    private void setupTestMode() {

        if(mActiveDevice == null){
            updateFailed("Device not init!");
        }else if( mImgHeader == null || mImgHeader.imgType != 'E' || !SUPPORTED_DEVICE1.equals(mActiveDevice.getBluetoothDevice().getName())){
            // Flashing needs an 'E' image and a pallet named exactly AD.
            updateFailed("Device doesn't support this image type!");
        }else {

            int blinkInterval = 19;

            if (mBluetoothLeService != null) {
                if (!mBluetoothLeService.testMode6(blinkInterval)) {
                    updateFailed("Pallet service or characteristic not found!");
                }
            }
        }
    }

    /**
     * Begins a flash run. In notify mode it turns on block notifications. 200 ms later it sends
     * the 16-byte header through writeOADIdentify, and it resets the counters and starts the
     * timers. The timer pump runs only without notifications. The 1 s rate timer runs in both
     * modes and marks the run as active for stopProgramming.
     */
    private void startProgramming() {

        Log.i(TAG, "Programming started\n");
        mProgramming = true;

        byte[] buf = null;

        if (mImgHeader.imgType == 'E') {
            Log.i(TAG, "E type started\n");
            buf = mImgHeader.headerData;
        }

        if(mBluetoothLeService != null) {

            if(mProgrammingByNotify) {
                //Enable notifications
                mBluetoothLeService.notifyOADBlock(true);
            }

            final byte[] finalBuf = buf;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBluetoothLeService.writeOADIdentify(finalBuf)) {
                        Log.i(TAG, "Send image header: " + PSCUtil.bytesToHexString(finalBuf));
                    } else {
                        Log.e(TAG, "Error sent image header: " + PSCUtil.bytesToHexString(finalBuf));
                    }
                }
            }, 200);
        }

        // Timers from an earlier run are cancelled before new ones start, so two pumps never run
        // at once.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerRate != null) {
            mTimerRate.cancel();
            mTimerRate = null;
        }

        mProgressInfo.reset(mImgHeader);

        if(!mProgrammingByNotify) {
            mTimer = new Timer();

            mTimerTask = new ProgressTimerTask();

            mTimer.scheduleAtFixedRate(mTimerTask, 1000, PKT_INTERVAL);
        }
        mTimerRate = new Timer();
        mTimerTaskRate = new RateTimerTask();
        mTimerRate.scheduleAtFixedRate(mTimerTaskRate, 1000, 1000);
    }

    /**
     * Sends the block at index iBlocks while any remain, advancing the counters only when the
     * write is accepted, so a refused block is retried on the next call. Once iBlocks reaches
     * nBlocks, mProgramming clears and stopProgramming runs on the UI thread.
     */
    private void onBlockTimer() {

            if (mProgressInfo.iBlocks < mProgressInfo.nBlocks) {

                mProgramming = true;

                byte[] oadBuffer = new byte[OAD_BUFFER_SIZE];

                // Frame layout: index low byte, index high byte, then 16 image bytes. For iBlocks
                // 3 that is 0x03 0x00 followed by file bytes 48 to 63.
                oadBuffer[0] = PSCUtil.loUint16(mProgressInfo.iBlocks);
                oadBuffer[1] = PSCUtil.hiUint16(mProgressInfo.iBlocks);
                // iBytes first holds this block's offset. After an accepted write it holds the
                // bytes sent so far, which getSpeed divides by the elapsed seconds.
                mProgressInfo.iBytes = mProgressInfo.iBlocks * OAD_BLOCK_SIZE;
                System.arraycopy(mImageFile.fileBuffer, mProgressInfo.iBytes, oadBuffer, 2, OAD_BLOCK_SIZE);

                if (mBluetoothLeService != null) {
                    boolean success = mBluetoothLeService.writeOADBlock(oadBuffer);
                    if (success) {
                        mProgressInfo.sentPackets++;
                        mProgressInfo.iBlocks++;
                        mProgressInfo.iBytes += OAD_BLOCK_SIZE;
                    } else {
                        if (mBluetoothLeService == null) {
                            mProgramming = false;
                        }
                        Log.e(TAG, "Error write characteristic");
                    }
                }

            } else {
                mProgramming = false;
            }

        // Every call counts as one 40 ms interval, whether or not a block was sent.
        mProgressInfo.iTimeElapsed += PKT_INTERVAL;

        if(!mProgramming) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgramming();
                }
            });
        }
    }

    /**
     * Completion of the run being stopped, the one whose rate timer is set, is judged by iBlocks ==
     * nBlocks. The result is kept in mProgrammingSuccess and acted on when the device disconnects;
     * a call with no run going leaves it as it is.
     */
    private void stopProgramming() {

        boolean running = mTimerRate != null;

        // Both timers are stopped here, so neither posts to the UI thread any more.
        if (mTimerRate != null) {
            mTimerRate.cancel();
            mTimerRate.purge();
            mTimerRate = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mProgramming = false;

        if(!running) {
            return;
        }

        // Shows the final percentage before the pallet disconnects.
        if(mProgressInfo.iBlocks == mProgressInfo.nBlocks) {

            updateProgressOAD();

            Log.i(TAG, "Wait for disconnect...\n");
            mProgrammingSuccess = true;
        } else {
            Log.i(TAG, "Programming cancelled\n");
            mProgrammingSuccess = false;
        }
    }

    /**
     * Takes the text between the first '-' and the last ".bin" of the loaded file name, so
     * "pallet-1.4.2.bin" gives "1.4.2". No file, no dash, or no ".bin" after the dash gives "n/a".
     */
    private String getFirmwareRev() {
        String fileName = "";
        if(mImageFile != null) {
            fileName = mImageFile.fileName;
        }
        int position1 = fileName.indexOf("-");
        int position2 = fileName.lastIndexOf(".bin");
        String revision = "";
        if(position1 >= 0 && position1 < position2 && position2 < fileName.length()) {
            revision = fileName.substring(position1 + 1, position2);
        }
        if(revision.equals("")) {
            revision = "n/a";
        }
        return  revision;
    }

    /**
     * Cuts the pallet's revision text at the first '(', together with the character just before
     * it, then compares it exactly with the file's revision: "1.4.2 (x)" becomes "1.4.2". A '(' at
     * the very start leaves the text whole.
     */
    private boolean isFirmwareEqual(String targetFirmware) {

        String fw = targetFirmware;

        int position = fw.indexOf("(");
        if(position > 0 && position - 1 < fw.length()) {
            fw = targetFirmware.substring(0, position - 1);
        }
        Log.e(TAG, "Decode target firmware (" + fw+")");
        Log.e(TAG, "Decode file firmware (" + getFirmwareRev()+")");
        return fw.equals(getFirmwareRev());
    }
}
