// Stand-in for the com.android.scanner library: a small working scanner over android.bluetooth.le.
package com.android.scanner;

public interface BLEScanCallback {
    void onLeScan(ScanBLEResult scanBLEResult);

    void onScanCycleFinish();
}
