/*
 * Every scan action first stops any earlier BLEManager, then builds a new one and attaches a
 * listener. The listener turns each found BeaconModel into JSON with id, name, rssi and battery
 * and sends it to the current JavaScript callback, keeping that callback open. A scan failure
 * closes the callback with the error "Scan Failed". The two scan actions differ in payload type
 * and in how they handle a missing name.
 */
package com.t2.ble;

import com.t2.beaconfinder.BLEListener;
import com.t2.beaconfinder.BLEManager;
import com.t2.beaconfinder.BeaconModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the same JavaScript actions as BleBeaconScanner, plus scanByFilter, but scans through BLEManager.
 */
public class BleBeaconScannerHuawei extends CordovaPlugin {

    private CallbackContext callbackContext;
    private PluginResult result;

    BLEManager bleManager;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        if (action.equals("startScan")) {
            this.startScan(callbackContext);
            return true;
        }
        if (action.equals("scanByFilter")) {
            // Element 0 is the device address. An empty string turns this into an unfiltered scan
            // inside BLEManager.
            this.scanByFilter(args.getString(0), callbackContext);
            return true;
        }
        if (action.equals("stopScan")) {
            this.stopScan(callbackContext);
            return true;
        }

        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void startScan(CallbackContext callbackContext) {
        // Each start stops the previous BLEManager's scan and builds a fresh one.
        if (bleManager != null) {
            bleManager.stopScan();
        }
        // A fresh BLEManager takes a new scanner from the adapter. Bluetooth turned on after an
        // earlier failure is therefore picked up here.
        bleManager = new BLEManager(this.cordova.getActivity());
        this.callbackContext = callbackContext;
        bleManager.setBleListener(new BLEListener() {
            @Override
            public void onDeviceFound(BeaconModel beacon) {

                JSONObject result_json = new JSONObject();

                try {
                    result_json.put("id",beacon.id);
                    // Devices with no advertised name are sent as "No Name" here. scanByFilter
                    // passes null instead, and org.json's put with a null value leaves the "name"
                    // key out.
                    result_json.put("name",(beacon.name == null)?"No Name":beacon.name);
                    result_json.put("rssi",beacon.rssi);
                    // The value is the empty string set by BeaconModel's constructor unless
                    // something else sets the field.
                    result_json.put("battery",beacon.battery_level);
                } catch (JSONException e) {
                    // The result is still sent below, carrying whatever keys were set before the
                    // exception.
                    e.printStackTrace();
                }
                // A String payload reaches JavaScript as text that needs JSON.parse. The
                // scanByFilter path sends a JSONObject, which arrives already parsed as an object.
                result = new PluginResult(PluginResult.Status.OK,result_json.toString());
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void scanFailed() {
                // An error result without keepCallback ends this callback, so devices found
                // afterwards are not delivered to it.
                callbackContext.error("Scan Failed");
            }
        });

        // With no scanner, scanLeDevice calls scanFailed at once, before this method returns.
        bleManager.scanLeDevice();
    }

    private void scanByFilter(String mac,CallbackContext callbackContext) {
        if (bleManager != null) {
            bleManager.stopScan();
        }
        bleManager = new BLEManager(this.cordova.getActivity());
        this.callbackContext =  callbackContext;
        bleManager.setBleListener(new BLEListener() {
            @Override
            public void onDeviceFound(BeaconModel beacon) {

                JSONObject result_json = new JSONObject();

                try {
                    result_json.put("id",beacon.id);
                    result_json.put("name",beacon.name);
                    result_json.put("rssi",beacon.rssi);
                    result_json.put("battery",beacon.battery_level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Passing the JSONObject itself makes Cordova deliver it to JavaScript as an
                // object.
                result = new PluginResult(PluginResult.Status.OK,result_json);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void scanFailed() {
                callbackContext.error("Scan Failed");
            }
        });
        // If the start throws inside BLEManager, scanFailed runs at once and closes this callback
        // with the error.
        bleManager.scanByFilter(mac);
    }

    /**
     * Answers "Stop Scan" even when no scan was started.
     */
    private  void stopScan(CallbackContext callbackContext){
        if (bleManager != null) {
            bleManager.stopScan();
        }
        callbackContext.success("Stop Scan");
    }

}
