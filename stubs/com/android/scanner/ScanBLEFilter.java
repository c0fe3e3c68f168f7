// Stand-in for the com.android.scanner library: a small working scanner over android.bluetooth.le.
package com.android.scanner;

import android.bluetooth.le.ScanFilter;

/** A filter with no criteria: it matches every advertisement. */
public class ScanBLEFilter {

    ScanFilter toScanFilter() {
        return new ScanFilter.Builder().build();
    }

    public static class Builder {
        public ScanBLEFilter build() {
            return new ScanBLEFilter();
        }
    }
}
