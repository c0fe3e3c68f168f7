// Stand-in for the com.android.scanner library: a small working scanner over android.bluetooth.le.
package com.android.scanner;

import android.bluetooth.BluetoothDevice;

/** One advertisement: the device, its rssi and the raw scan record bytes. */
public class ScanBLEResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    ScanBLEResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
