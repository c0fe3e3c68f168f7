// Stand-in for the com.android.scanner library: a small working scanner over android.bluetooth.le.
package com.android.scanner;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans in cycles: scanPeriod ms of scanning, then onScanCycleFinish, then a pause of
 * betweenScanPeriod ms. The periods are read at each cycle. Nothing runs while the adapter is off.
 */
public class BLEScanner {
    private final Context context;
    private final BLEScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<ScanFilter> filters;
    private volatile long scanPeriod;
    private volatile long betweenScanPeriod;
    private BluetoothLeScanner leScanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            callback.onLeScan(new ScanBLEResult(result.getDevice(), result.getRssi(),
                    null == result.getScanRecord() ? null : result.getScanRecord().getBytes()));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    };

    private final Runnable startCycle = new Runnable() {
        @Override
        public void run() {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            leScanner = null == manager ? null : manager.getAdapter().getBluetoothLeScanner();
            if (null == leScanner) return;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            leScanner.startScan(filters, settings, scanCallback);
            handler.postDelayed(endCycle, scanPeriod);
        }
    };

    private final Runnable endCycle = new Runnable() {
        @Override
        public void run() {
            leScanner.stopScan(scanCallback);
            callback.onScanCycleFinish();
            handler.postDelayed(startCycle, betweenScanPeriod);
        }
    };

    private BLEScanner(Context context, BLEScanCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static BLEScanner createScanner(Context context, BLEScanCallback callback) {
        return new BLEScanner(context, callback);
    }

    /** An empty list becomes null, which lets every advertisement through. */
    public void setScanBLEFilters(List<ScanBLEFilter> scanBLEFilters) {
        if (null == scanBLEFilters || scanBLEFilters.isEmpty()) {
            filters = null;
            return;
        }
        filters = new ArrayList<>();
        for (ScanBLEFilter filter : scanBLEFilters) filters.add(filter.toScanFilter());
    }

    public void setScanPeriod(long scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void setBetweenScanPeriod(long betweenScanPeriod) {
        this.betweenScanPeriod = betweenScanPeriod;
    }

    public void start() {
        stop();
        startCycle.run();
    }

    public void stop() {
        handler.removeCallbacks(startCycle);
        handler.removeCallbacks(endCycle);
        if (null != leScanner) {
            leScanner.stopScan(scanCallback);
            leScanner = null;
        }
    }
}
