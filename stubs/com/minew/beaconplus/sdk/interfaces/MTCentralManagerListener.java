// Stand-in for the vendor's BeaconPlus SDK: receives the peripherals seen so far after each hit.
package com.minew.beaconplus.sdk.interfaces;

import com.minew.beaconplus.sdk.MTPeripheral;

import java.util.List;

public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
