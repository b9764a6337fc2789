// Stand-in for the vendor's BeaconPlus SDK: a peripheral's MAC address and latest RSSI.
package com.minew.beaconplus.sdk;

public class MTFrameHandler {

    private final String mac;
    int rssi;

    MTFrameHandler(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }
}
