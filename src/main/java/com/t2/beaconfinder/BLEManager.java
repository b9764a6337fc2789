/*
 * Wraps Android Bluetooth LE scanning and reports the devices it finds to one listener. The
 * constructor gets the adapter and builds low-power scan settings. scanLeDevice or scanByFilter
 * starts a scan, and the mScanning flag keeps a second start from running while one is active.
 * Results pass through leScanCallback into addScanResult, which fills the shared beaconModel and
 * hands it to bleListener. stopScan clears the flag so that a new scan can start.
 */
package com.t2.beaconfinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.altbeacon.beacon.BeaconManager;

public class BLEManager {

    private Intent intent;
    private UUID UUID;
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The scanner is taken from the default adapter once, when the object is created. It is null
     * if Bluetooth is off at that moment, and it is not fetched again later.
     */
    private BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    private String bluetoothAddress;
    private BeaconManager mBeaconManager;
    /**
     * Guards against starting a second scan. Both start methods set it, and stopScan or a failed
     * filtered start clears it.
     */
    private Boolean mScanning = false;
    private final Long SCAN_PERIOD = 10000L;
    public BLEListener bleListener = null;
    private final String TAG = "BLEManager: ";
    private ScanSettings scanSettings = null;
    private BluetoothDevice device = null;
    /**
     * Only one model instance exists, so each reported device overwrites the fields of the
     * previous one.
     */
    BeaconModel beaconModel = new BeaconModel();
    private Boolean isScanning = false;
    BluetoothGatt bluetoothGatt;



    public BLEManager(Context ctx) {
        context = ctx;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A report delay of 0 makes results arrive one at a time through onScanResult rather than
        // in batches.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0).build();
    }

    /**
     * Set this before scanning, because the scan callbacks and failure paths call bleListener
     * directly.
     */
    public void setBleListener(BLEListener listener){
        bleListener = listener;
    }

    /**
     * Returns true when there is no adapter or Bluetooth is disabled, and false when Bluetooth is
     * on.
     */
    public Boolean checkBLAvailable() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return true;
        } else {

            return false;
        }
    }


    /**
     * Ignored while a scan is running. An unfiltered start uses the system default settings, not
     * scanSettings. With Bluetooth off there is no scanner, and the listener is told the scan failed.
     */
    public void scanLeDevice() {
        if (!mScanning) {
            if (bluetoothLeScanner == null) {
                bleListener.scanFailed();
                return;
            }
            mScanning = true;
            bluetoothLeScanner.startScan(leScanCallback);
        }
    }

    public void scanByFilter(String address) {
        if (!mScanning) {
            // An empty address falls back to an unfiltered scan with the default settings.
            if (address.isEmpty()) {
                scanLeDevice();
            } else {
                ArrayList<ScanFilter> filters = new ArrayList<>();
                // With a single filter on the device address, only that device is reported.
                filters.add(getScanFilter(address));
                // The flag is set before startScan and cleared again if the start throws, e.g. with
                // Bluetooth off; the listener is then told the scan failed.
                mScanning = true;
                try {
                    bluetoothLeScanner.startScan(filters, scanSettings, leScanCallback);
                } catch (Exception e) {
                    mScanning = false;
                    Log.d(TAG, Objects.toString(e.getMessage()));
                    bleListener.scanFailed();
                }
            }
        }
    }

    public void stopScan() {
        // The flag is cleared even when there is no scanner, so a later start can try again.
        mScanning = false;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }

    private ScanFilter getScanFilter(String address) {
        return new ScanFilter.Builder().setDeviceAddress(address).build();
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A scan that fails after starting is passed on to the listener in the same way as a
            // failed start.
            bleListener.scanFailed();
            Log.d(TAG, "scan failed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addScanResult(result);
        }

        private void addScanResult(ScanResult result) {
            // Only advertisements that carry service UUIDs are passed on; all others are dropped
            // without notice.
            if (result.getScanRecord().getServiceUuids() != null) {
                beaconModel.id = result.getDevice().getAddress();
                beaconModel.name = result.getDevice().getName();
                beaconModel.rssi = result.getRssi();
                // The listener receives the same object every time, so it must copy the values if
                // it keeps them.
                bleListener.onDeviceFound(beaconModel);
            }
        }
    };


}
