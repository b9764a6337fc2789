// Stand-in for the vendor's BeaconPlus SDK: one peripheral seen by MTCentralManager's scan.
package com.minew.beaconplus.sdk;

public class MTPeripheral {

    public MTFrameHandler mMTFrameHandler;

    MTPeripheral(MTFrameHandler frameHandler) {
        mMTFrameHandler = frameHandler;
    }
}
