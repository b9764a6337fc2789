/*
 * Cordova plugin with echo, startScan and stopScan actions, whose scans run through BleScanner.
 * startScan builds a BleScanner over the activity and keeps the JavaScript success callback open.
 * Each device it reports then arrives in JavaScript as a separate JSON string holding id and rssi.
 * stopScan stops the most recent BleScanner and always answers "Stop Scan". Any other action makes
 * execute return false.
 */
package com.t2.ble;

import com.t2.bleplussacnner.BleInterface;
import com.t2.bleplussacnner.BleScanner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class echoes a string called from JavaScript.
 */
public class BleBeaconScanner extends CordovaPlugin {

    private CallbackContext callbackContext;
    private PluginResult result;
    BleScanner bleScanner;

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
        // Each call replaces bleScanner without stopping the previous one, so stopScan reaches
        // only the scanner from the latest start.
        bleScanner = new BleScanner(this.cordova.getActivity());
        this.callbackContext = callbackContext;
        bleScanner.startScan(new BleInterface() {
            @Override
            public void BleData(String data) {
                // The payload is the JSON text from BleScanner, for example {"id":"…","rssi":-60}.
                // JavaScript receives it as a string and must parse it itself.
                result = new PluginResult(PluginResult.Status.OK,data);
                // Keeping the callback open lets the JavaScript success handler fire once per
                // device instead of only for the first one.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        });
    }

    /**
     * Answers "Stop Scan" even when no scan was started.
     */
    private  void stopScan(CallbackContext callbackContext){
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        callbackContext.success("Stop Scan");
    }

}
