/*
 * Callback through which BleScanner hands each found device's JSON text to its caller.
 */
package com.t2.bleplussacnner;

public interface BleInterface {

    void BleData(String data);
}
