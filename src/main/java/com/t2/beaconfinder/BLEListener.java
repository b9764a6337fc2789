/*
 * Callback contract through which BLEManager reports found devices and scan failures.
 */
package com.t2.beaconfinder;

public interface BLEListener {
    public void onDeviceFound(BeaconModel beacon);
    public void scanFailed();
}
