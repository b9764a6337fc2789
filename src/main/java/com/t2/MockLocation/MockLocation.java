/*
 * Cordova plugin that answers two JavaScript actions: an echo that sends a non-empty string
 * argument straight back, and a check of whether the device's location comes from a mock provider.
 * execute picks the handler by action name and returns false for any other name, which Cordova
 * reports to JavaScript as an invalid action. Before API 18 the mock check reads a system setting.
 * On newer devices it asks the fused location client for the last fix and passes it to
 * isMockLocation. Both paths answer with the string "true" or "false".
 */
package com.t2.MockLocation;

import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class echoes a string called from JavaScript.
 */
public class MockLocation extends CordovaPlugin {
    /**
     * Replaced by a new client on every check, so it only ever holds the client of the latest
     * request.
     */
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // org.json throws JSONException when the array has no element 0, and that exception
            // leaves execute.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;

        } else if (action.equals("isMockLocationEnabled")) {
            this.isMockLocationEnabled(callbackContext);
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

    private void isMockLocationEnabled(final CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 there is no per-fix flag, so the device-wide secure setting is read
            // instead; any value other than "0" is reported as "true".
            callbackContext.success(String.valueOf(!Settings.Secure.getString(cordova.getActivity().getContentResolver(), "mock_location").equals("0")));
        } else {

            // The client is built from the activity, and the listeners below are tied to that
            // activity's lifecycle.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(cordova.getActivity());

            // Only the last known fix is checked. With no cached location the answer is "false".
            // Results are sent as the strings "true" or "false"; a failed task, e.g. without
            // location permission, is sent as an error with its message.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this.cordova.getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        callbackContext.success(String.valueOf(isMockLocation(location)));
                    } else {
                        callbackContext.success(String.valueOf(false));
                    }
                }
            }).addOnFailureListener(this.cordova.getActivity(), new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    callbackContext.error(e.getMessage());
                }
            });
        }
    }

    /**
     * Returns false in two cases: on API levels below 18, where Location.isFromMockProvider does
     * not exist, and for a null location. Otherwise it returns the flag of the given fix.
     */
    public boolean isMockLocation(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location != null) {
            return location.isFromMockProvider();
        }
        return false;
    }
}
