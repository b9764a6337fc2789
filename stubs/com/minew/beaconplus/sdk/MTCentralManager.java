// Stand-in for the vendor's BeaconPlus SDK, which no registry serves: it scans through Android's
// BluetoothLeScanner and reports every peripheral seen so far, with its latest RSSI.
package com.minew.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MTCentralManager {

    private static MTCentralManager instance;

    private final BluetoothAdapter adapter;
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener listener;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            MTPeripheral peripheral = peripherals.computeIfAbsent(mac, key -> new MTPeripheral(new MTFrameHandler(key)));
            peripheral.mMTFrameHandler.rssi = result.getRssi();
            if (listener != null) {
                listener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
            }
        }
    };

    private MTCentralManager(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null) {
            instance = new MTCentralManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        this.listener = listener;
    }

    /** The scanner is asked of the adapter each time, since it is null while Bluetooth is off. */
    public void startScan() {
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /** Forgets every peripheral seen so far. */
    public void clear() {
        peripherals.clear();
    }
}
