/*
 * Mutable holder for one scanned device's address, name, signal strength and battery text.
 */
package com.t2.beaconfinder;

public class BeaconModel {

    public String id;
    public String name;
    public int rssi;
    public String battery_level;

    public BeaconModel(){
        id = "";
        name = "";
        rssi = 0;
        battery_level = "";
    }
}
