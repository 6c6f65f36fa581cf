/*
 * Keeps the list of BLE pallet devices found during scanning and draws each one as a row in a list
 * view. Scan results come in through updatePeripheralDevice, which admits only devices named "AD",
 * creates or refreshes a PSCPeripheralDevice and reports whether anything changed. checkStatus
 * later marks stale entries OFFLINE. getView copies each entry's scan flags, temperature, status,
 * sync time and firmware-update progress into a recycled row through a ViewHolder. Every method
 * reads the one shared list, mLeDevices, and only clear calls notifyDataSetChanged, so callers
 * must redraw after the other changes.
 */
package com.galdelor.micro_pallet.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelor.micro_pallet.R;
import com.galdelor.micro_pallet.model.PSCPeripheralDevice;
import com.galdelor.micro_pallet.model.PSCScanData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PSCLeDeviceListAdapter extends BaseAdapter {

    private String TAG              = this.getClass().getSimpleName();

    /**
     * Backing list, re-sorted by NameComparator on each insertion and capped at
     * PSCPeripheralDevice.MAX_PALLETS entries.
     */
    private List<PSCPeripheralDevice> mLeDevices;
    private LayoutInflater mInflater;
    private OnClickCheckboxListener listener;
    /**
     * These hold resolved colors, not resource IDs; they are read once here and applied to the
     * flag labels by setEnableFlag.
     */
    private int enableFlagColorID;
    private int disableFlagColorID;

    public PSCLeDeviceListAdapter(Activity activity){
        super();
        mLeDevices = new ArrayList<>();
        mInflater = activity.getLayoutInflater();
        enableFlagColorID = activity.getResources().getColor(R.color.flag_enable);
        disableFlagColorID = activity.getResources().getColor(R.color.flag_disable);
    }

    /**
     * Returns true when a device was added or refreshed so the caller knows to redraw; this method
     * does not call notifyDataSetChanged itself.
     */
    public boolean updatePeripheralDevice(final BluetoothDevice device, int rssi,
                                          byte[] scanRecord) {
        boolean update = false;
        if (isPalletOnAir(device)) {

            PSCPeripheralDevice peripheralDevice = findPeripheral(device);
            if (peripheralDevice == null) {
                // Once the cap is reached, new devices are ignored and the method returns false.
                if (mLeDevices.size() < PSCPeripheralDevice.MAX_PALLETS) {
                    peripheralDevice = new PSCPeripheralDevice(device, rssi);
                    mLeDevices.add(peripheralDevice);
                    peripheralDevice.setDeviceRssiValues(rssi);
                    peripheralDevice.setLastScanTime(System.currentTimeMillis());
                    peripheralDevice.setStatus("ONLINE");
                    peripheralDevice.decodeScanRecord(scanRecord);

                    // Sorting happens only on insertion, and because isPalletOnAir admits only the
                    // name "AD", names always tie and the order comes from the address comparison.
                    Collections.sort(mLeDevices, new NameComparator());
                    update = true;
                }
            } else {
                long diffTime = System.currentTimeMillis() - peripheralDevice.getLastScanTime();
                // A known device is refreshed at most once per 500 ms: with scans at 0, 300 and
                // 600 ms, it refreshes at 0 and 600, and the 300 ms scan returns false.
                if(diffTime > 500) {
                    peripheralDevice.setDeviceRssiValues(rssi);
                    peripheralDevice.setLastScanTime(System.currentTimeMillis());
                    peripheralDevice.setStatus("ONLINE");
                    peripheralDevice.decodeScanRecord(scanRecord);
                    update = true;
                }

            }
        }
        return update;
    }

    /**
     * A null device or a device with no name is rejected; otherwise the name must be exactly "AD".
     */
    private boolean isPalletOnAir(BluetoothDevice device) {
        if (device == null){
            return false;
        }
        String name = device.getName();
        return name != null && name.equals("AD");
    }

    /**
     * Marks every entry except the given one OFFLINE once it has gone more than 5000 ms without a
     * scan. It returns true whenever any entry is set, even one that was already OFFLINE.
     */
    public boolean checkStatus(PSCPeripheralDevice scanPeripheralDevice) {
        boolean isChanged = false;
        for (PSCPeripheralDevice peripheralDevice : mLeDevices) {
            long diffTime = System.currentTimeMillis() - peripheralDevice.getLastScanTime();
            // The just-scanned device is skipped by PSCPeripheralDevice.equals, so its status is
            // left alone whatever its age.
            boolean isSame = peripheralDevice.equals(scanPeripheralDevice);
            if(!isSame && diffTime > 5000L)
            {
                peripheralDevice.setStatus("OFFLINE");
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Searches in order by BluetoothDevice equality and returns null when the device was never
     * added.
     */
    public PSCPeripheralDevice findPeripheral(BluetoothDevice device) {
        for(PSCPeripheralDevice peripheralDevice : mLeDevices) {
            if (peripheralDevice.getBluetoothDevice().equals(device)) {
                return peripheralDevice;
            }
        }
        return null;
    }

    /**
     * A sync time of zero is what getView shows as "NOT SYNCED", so every row reads that after its
     * next redraw.
     */
    public void resetLastSync() {
        for(PSCPeripheralDevice peripheralDevice : mLeDevices) {
            peripheralDevice.setLastSyncTime(0L);
            peripheralDevice.setUpdatedSettings(false);
            peripheralDevice.setUpdated(false);
        }
    }

    public PSCPeripheralDevice getPeripheralDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it reach getView without any
     * notifyDataSetChanged call.
     */
    public List<PSCPeripheralDevice> getmLeDevices() {
        return mLeDevices;
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    /**
     * The ID is the position, so it is not stable across the re-sorting that happens on insertion.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // General ListView optimization code.
        ViewHolder viewHolder;
        final PSCPeripheralDevice peripheralDevice = mLeDevices.get(i);
        final BluetoothDevice device = peripheralDevice.getBluetoothDevice();
        final String deviceName = device.getName();

        // Child views are looked up only when a new row is inflated; recycled rows reuse the
        // ViewHolder stored in the view's tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = this.mInflater.inflate(R.layout.adapter_ah_device_item, viewGroup, false);

            viewHolder.flagShock = (TextView)view.findViewById(R.id.flag_shock);
            viewHolder.flagLow = (TextView)view.findViewById(R.id.flag_low);
            viewHolder.flagHigh = (TextView)view.findViewById(R.id.flag_high);
            viewHolder.flagBattery = (TextView)view.findViewById(R.id.flag_battery);
            viewHolder.temperature = (TextView)view.findViewById(R.id.temperature);
            viewHolder.deviceAddress = (TextView)view.findViewById(R.id.address);
            viewHolder.deviceName = (TextView)view.findViewById(R.id.name);
            viewHolder.deviceTime = (TextView)view.findViewById(R.id.time);
            viewHolder.rssi = (TextView)view.findViewById(R.id.rssi);
            viewHolder.status = (TextView)view.findViewById(R.id.status);
            viewHolder.lastSync = (TextView)view.findViewById(R.id.last_sync);
            viewHolder.procent = (TextView)view.findViewById(R.id.firmware_procent);
            viewHolder.speed = (TextView)view.findViewById(R.id.firmware_speed);
            viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.firmware_progressBar);
            viewHolder.firmwarePanel = (RelativeLayout)view.findViewById(R.id.firmware_update_panel);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        PSCScanData scanData = peripheralDevice.getScanData();
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.deviceName.setText(deviceName);
        } else {
            viewHolder.deviceName.setText("Unknown device");
        }

        // Flag colors and temperature are written only when decoded scan data exists.
        if(scanData != null) {
            int flag = scanData.flags;
            // Bits 0 to 3 of flags drive the shock, low, high and battery labels, in that order.
            // For flags 0x05, bits 0 and 2 are set, so shock and high get the enable color and low
            // and battery get the disable color.
            for(int j = 0; j < 4; j ++) {
                if((flag & 0x01) != 0) {
                    setEnableFlag(viewHolder, j, true);
                } else {
                    setEnableFlag(viewHolder, j, false);
                }
                flag = flag >> 1;
            }

            if (viewHolder.temperature != null)
                viewHolder.temperature.setText(String.format(Locale.ENGLISH, "%.1f °C", Double.valueOf(scanData.temperature)));
        }

        viewHolder.deviceAddress.setText(device.getAddress());
        // The cast keeps only the low 8 bits, so RSSI values already within -128..127 print
        // unchanged.
        byte rssival = (byte) peripheralDevice.getDeviceRssiValues();
        viewHolder.rssi.setText(String.valueOf(rssival) + " dBm");

        long time = peripheralDevice.getLastScanTime();
        Date date = new Date();
        date.setTime(time);
        // Shows the last scan time as hours, minutes and seconds in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        viewHolder.deviceTime.setText(sdf.format(date));

        final String status = peripheralDevice.getStatus();
        // OFFLINE and FAILED share one color, and any other status, such as ONLINE, gets the
        // other.
        if(status.equals("OFFLINE") || status.equals("FAILED")) {
            viewHolder.status.setTextColor(Color.parseColor("#b54432"));
        } else {
            viewHolder.status.setTextColor(Color.parseColor("#4fb57b"));
        }
        viewHolder.status.setText(status);

        if(peripheralDevice.getLastSyncTime() == 0L) {
            viewHolder.lastSync.setText("NOT SYNCED");
        } else {
            long timeSync = peripheralDevice.getLastSyncTime();
            Date dateSync = new Date();
            dateSync.setTime(timeSync);
            SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm");
            viewHolder.lastSync.setText("SYNCED AT " + sdfs.format(dateSync));
        }
        // The color depends only on the failure flag, so a failed sync can still show an earlier
        // "SYNCED AT" time.
        if(peripheralDevice.isSyncFailed()) {
            viewHolder.lastSync.setTextColor(Color.parseColor("#b54432"));
        } else {
            viewHolder.lastSync.setTextColor(Color.DKGRAY);
        }

        // GONE removes the panel from the layout, so rows with no update in progress collapse.
        if(peripheralDevice.isShowUpdating()) {
            viewHolder.firmwarePanel.setVisibility(View.VISIBLE);
            viewHolder.procent.setText(peripheralDevice.getProcentUpdate());
            viewHolder.speed.setText(peripheralDevice.getSpeedUpdate());
            viewHolder.progressBar.setProgress(peripheralDevice.getProgressUpdate());
        } else {
            viewHolder.firmwarePanel.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * index is the bit position used in getView; values outside 0..3 match no case and change
     * nothing. The null checks let a layout leave out any flag label.
     */
    private void setEnableFlag(ViewHolder viewHolder, int index, boolean isChecked) {
        switch (index)
        {
            case 0:
                if(viewHolder.flagShock != null){
                    if(isChecked) {
                        viewHolder.flagShock.setTextColor(enableFlagColorID);
                    } else {
                        viewHolder.flagShock.setTextColor(disableFlagColorID);
                    }
                }
                break;
            case 1:
                if(viewHolder.flagLow != null) {
                    if(isChecked) {
                        viewHolder.flagLow.setTextColor(enableFlagColorID);
                    } else {
                        viewHolder.flagLow.setTextColor(disableFlagColorID);
                    }
                }
                break;
            case 2:
                if(viewHolder.flagHigh != null) {
                    if(isChecked) {
                        viewHolder.flagHigh.setTextColor(enableFlagColorID);
                    } else {
                        viewHolder.flagHigh.setTextColor(disableFlagColorID);
                    }
                }
                break;
            case 3:
                if(viewHolder.flagBattery != null) {
                    if(isChecked) {
                        viewHolder.flagBattery.setTextColor(enableFlagColorID);
                    } else {
                        viewHolder.flagBattery.setTextColor(disableFlagColorID);
                    }
                }
                break;
        }
    }

    /**
     * Caches one row's child views so that findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceTime;
        TextView rssi;
        TextView temperature;
        TextView status;
        TextView lastSync;
        TextView procent;
        TextView speed;
        TextView flagShock;
        TextView flagLow;
        TextView flagHigh;
        TextView flagBattery;
        ProgressBar progressBar;
        RelativeLayout firmwarePanel;
    }

    /**
     * Orders by device name, then by address when the names tie; a null device, name or address
     * makes the pair compare as equal.
     */
    class NameComparator implements Comparator<PSCPeripheralDevice> {
        @Override
        public int compare(PSCPeripheralDevice c1, PSCPeripheralDevice c2) {
            if (c1 == null || c1.getBluetoothDevice() == null || c2 == null || c2.getBluetoothDevice() == null) return 0;
            String n1 = c1.getBluetoothDevice().getName();
            String n2 = c2.getBluetoothDevice().getName();
            if (n1 == null || n2 == null) return 0;
            int r = n1.compareTo(n2);
            if(r != 0) {
                return r;
            } else {
                String ns1 = c1.getBluetoothDevice().getAddress();
                String ns2 = c2.getBluetoothDevice().getAddress();
                if (ns1 == null || ns2 == null) return 0;
                return ns1.compareTo(ns2);
            }
        }
    }

    /**
     * Callback for a row checkbox, carrying its checked state and list position; it is registered
     * through setListener.
     */
    public interface OnClickCheckboxListener {
        void onClickItem(boolean isChecked, int position);
    }

    public void setListener(OnClickCheckboxListener listener) {
        this.listener = listener;
    }
}
