/*
 * Drives the vendor central manager. startScan stores the callback, starts scanning and then
 * registers a listener. For each peripheral in every reported batch, the listener reads the MAC
 * and RSSI from its frame handler, builds a JSON string with id and rssi, and passes it to the
 * callback. Peripherals without a MAC are skipped. stopScan stops scanning and calls clear on the
 * manager.
 */
package com.t2.bleplussacnner;

import android.content.Context;

import com.minew.beaconplus.sdk.MTCentralManager;
import com.minew.beaconplus.sdk.MTFrameHandler;
import com.minew.beaconplus.sdk.MTPeripheral;
import com.minew.beaconplus.sdk.interfaces.MTCentralManagerListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BleScanner {

    private MTCentralManager mtCentralManager;
    private BleInterface bleInterface;
    /**
     * Replaced with a new object for each peripheral, so it only ever holds the last one sent.
     */
    private JSONObject data;

    public BleScanner(Context context){
        mtCentralManager = MTCentralManager.getInstance(context);

    }

    public void startScan(BleInterface i) {
        bleInterface = i;
        mtCentralManager.startScan();
        mtCentralManager.setMTCentralManagerListener(new MTCentralManagerListener() {
            @Override
            public void onScanedPeripheral(final List<MTPeripheral> mtPeripherals)

            {

                // Every peripheral in a batch is sent on its own, so one batch can produce several
                // callbacks.
                for (MTPeripheral mtPeripheral : mtPeripherals) {

                        MTFrameHandler mtFrameHandler = mtPeripheral.mMTFrameHandler;
                        // getMac is read a second time for the id, after this null check passes.
                        if (mtFrameHandler.getMac() != null) {
                            String id = mtFrameHandler.getMac();
                            int rssi = mtFrameHandler.getRssi();
                            data = new JSONObject();
                            try {
                                data.put("id",id);
                                data.put("rssi",rssi);
                                bleInterface.BleData(data.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                }
            }
        });
    }

    public void  stopScan(){
        mtCentralManager.stopScan();
        mtCentralManager.clear();
    }
}
