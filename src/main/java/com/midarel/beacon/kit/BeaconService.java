/*
 * Runs a BLE scan and turns its results into a live set of beacons keyed by MAC address. Each scan
 * result goes through a BeaconParser together with the broadcast key map. A parsed beacon is
 * registered as new only when it has a serial number; otherwise, if already known, its fields are
 * merged into the stored one. New beacons are announced with entered=true. At the end of every
 * scan cycle, beacons not seen within beaconExpireTime are dropped and announced with
 * entered=false, and the rest are sent as one list. Every result leaves the service as an Intent
 * started at IntentProcessorService.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.scanner.BLEScanCallback;
import com.android.scanner.BLEScanner;
import com.android.scanner.ScanBLEFilter;
import com.android.scanner.ScanBLEResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconService extends Service implements BLEScanCallback {
    private static final String TAG = BeaconService.class.getSimpleName();

    /**
     * Intent extra keys: MONITORED_BEACON carries one MonitoredBeacon for an enter or exit, and
     * UPDATE_BEACONS carries the list of beacons still visible.
     */
    public final static String MONITORED_BEACON = "MONITORED_BEACON";
    public final static String UPDATE_BEACONS = "UPDATE_BEACONS";

    private HashMap<String, byte[]> broadcastKeyMap = new HashMap();
    /**
     * Keyed by MAC address. The concurrent map lets removeExpiredBeacons remove entries while
     * iterating over entrySet without ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, Beacon> beaconMap = new ConcurrentHashMap();
    /**
     * Rebuilt from scratch at each cycle end and then copied into the update intent.
     */
    private ArrayList<Beacon> visibleBeacons = new ArrayList<>();
    private BLEScanner bleScanner;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service registers itself as the callback, so results arrive in onLeScan and cycle
        // ends arrive in onScanCycleFinish.
        bleScanner = BLEScanner.createScanner(this.getApplicationContext(), this);
        List<ScanBLEFilter> filterList = new ArrayList<>();
        // A single filter, built from a builder with no criteria set, is installed as the only
        // filter.
        ScanBLEFilter.Builder builder = new ScanBLEFilter.Builder();
        ScanBLEFilter filter = builder.build();
        filterList.add(filter);
        bleScanner.setScanBLEFilters(filterList);
        // Scanning starts with foreground timing; setBackgroundMode switches it later.
        bleScanner.setScanPeriod(MidarelBeaconManager.foregroundScanPeriod);
        bleScanner.setBetweenScanPeriod(MidarelBeaconManager.foregroundBetweenScanPeriod);
        bleScanner.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Stops scanning before the service is torn down, so no further callbacks reach it.
        bleScanner.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local binder: callers in the same process get the service instance through getService,
        // for example to call setBroadcastKeyMap or setBackgroundMode.
        return new BeaconServiceV4Binder();
    }

    public class BeaconServiceV4Binder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    @Override
    public void onLeScan(ScanBLEResult scanBLEResult) {
        BeaconParser parser = null;
        // The parser receives the key map while this thread holds that map's monitor.
        synchronized (broadcastKeyMap) {
            parser = new BeaconParser(scanBLEResult, broadcastKeyMap);
        }
        Beacon beacon = parser.parse();
        // Results the parser turns into null are dropped without touching beaconMap.
        if (beacon != null) {
            handleBeacon(beacon);
        }
    }

    @Override
    public void onScanCycleFinish() {
        processScanCycle();
    }

    public void setBroadcastKeyMap(HashMap<String, byte[]> map) {
        broadcastKeyMap = map;
    }

    /**
     * Before onCreate the scanner is null and this call does nothing. Going to background only
     * changes the periods. Returning to foreground also stops and restarts the scanner, so the
     * foreground timing takes effect at once.
     */
    public void setBackgroundMode(boolean backgroundMode) {
        if (bleScanner != null) {
            if (backgroundMode) {
                bleScanner.setScanPeriod(MidarelBeaconManager.backgroundScanPeriod);
                bleScanner.setBetweenScanPeriod(MidarelBeaconManager.backgroundBetweenScanPeriod);
            } else {
                bleScanner.setScanPeriod(MidarelBeaconManager.foregroundScanPeriod);
                bleScanner.setBetweenScanPeriod(MidarelBeaconManager.foregroundBetweenScanPeriod);
                bleScanner.stop();
                bleScanner.start();
            }
        }
    }

    private void processScanCycle() {
        // Expiry runs first, so the update list built next holds only beacons seen within
        // beaconExpireTime.
        removeExpiredBeacons();
        sendUpdateBeacons();
    }

    private void removeExpiredBeacons() {
        visibleBeacons.clear();
        for (Map.Entry<String, Beacon> entry : beaconMap.entrySet()) {
            Beacon beacon = entry.getValue();
            // The comparison is strict: with a beaconExpireTime of 10000, a beacon last seen 10000
            // ms ago stays visible and one seen 10001 ms ago expires. The current time is read
            // again for each beacon.
            if (System.currentTimeMillis() - beacon.lastSeenTime > MidarelBeaconManager.beaconExpireTime) {
                Beacon cloneBeacon = null;
                try {
                    // The clone gives the exit notice a snapshot separate from the object being
                    // removed.
                    cloneBeacon = beacon.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                intent.setClass(this, IntentProcessorService.class);
                MonitoredBeacon monitoredBeacon = new MonitoredBeacon(cloneBeacon, false);
                intent.putExtra(MONITORED_BEACON, monitoredBeacon);
                startService(intent);
                // Removes the beacon by MAC while iterating; it is not added to visibleBeacons, so
                // it is left out of this cycle's update list.
                beaconMap.remove(beacon.getMacAddress());
            } else {
                visibleBeacons.add(beacon);
            }
        }
    }

    private void sendUpdateBeacons() {
        // Copies the list so the next clear in removeExpiredBeacons does not empty the list held
        // by this intent. The Beacon objects inside are the same instances stored in beaconMap.
        ArrayList<Beacon> cloneList = (ArrayList<Beacon>) visibleBeacons.clone();
        Intent intent = new Intent();
        intent.setClass(this, IntentProcessorService.class);
        intent.putParcelableArrayListExtra(UPDATE_BEACONS, cloneList);
        startService(intent);
    }

    /**
     * Announces a newly registered beacon with entered=true, sending a clone so later merges into
     * the stored beacon do not alter the notice.
     */
    private void sendMonitoredBeacon(Beacon source) {
        Beacon cloneBeacon = null;
        try {
            cloneBeacon = source.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(this, IntentProcessorService.class);
        MonitoredBeacon monitoredBeacon = new MonitoredBeacon(cloneBeacon, true);
        intent.putExtra(MONITORED_BEACON, monitoredBeacon);
        startService(intent);
    }

    private void handleBeacon(Beacon beacon) {
        Beacon existingBeacon = beaconMap.get(beacon.macAddress);
        if (existingBeacon == null) {
            // Register a new beacon only if it has a serial number
            if (beacon.serialNumber != null) {
                beaconMap.put(beacon.macAddress, beacon);
                // Only the first accepted sighting for a MAC sends an enter notice; later
                // sightings go to mergeBeacon.
                sendMonitoredBeacon(beacon);
            }
        } else {
            // Update beacon
            mergeBeacon(beacon, existingBeacon);
        }
    }

    /**
     * Copies values from a fresh parse into the stored beacon, grouped by the kind of data that
     * parse carried; fields for kinds absent from the packet keep their earlier values. For a
     * parse with only urlDataFlag set, rssi, accuracy, proximity, lastSeenTime and the two URL
     * fields change, while major and minor stay. serialNumber, macAddress, firmware and hardware
     * fields are never merged, so they keep the values from first registration.
     */
    private void mergeBeacon(Beacon source, Beacon target) {
        // Always update these properties
        target.rssi = source.rssi;
        target.accuracy = source.accuracy;
        target.proximity = source.proximity;
        // Updating lastSeenTime on every sighting is what keeps the beacon from expiring in
        // removeExpiredBeacons.
        target.lastSeenTime = source.lastSeenTime;

        if (source.sensorDataFlag) {
            target.batteryLevel = source.batteryLevel;
            target.secretEnabled = source.secretEnabled;
            target.major = source.major;
            target.minor = source.minor;
            target.temperature = source.temperature;
            target.light = source.light;
            target.accelerometerCount = source.accelerometerCount;
            target.movingState = source.movingState;
        }

        // Overlaps the sensor block; when both flags are set the values come from the same source,
        // so the order of the blocks does not matter.
        if (source.settingsDataFlag) {
            target.batteryLevel = source.batteryLevel;
            target.transmitPower = source.transmitPower;
            target.advertisingInterval = source.advertisingInterval;
            target.energySavingMode = source.energySavingMode;
            target.passwordEnabled = source.passwordEnabled;
            target.secretEnabled = source.secretEnabled;
            target.energySavingEnabled = source.energySavingEnabled;
            target.aliBeaconEnabled = source.aliBeaconEnabled;
            target.backgroundEnhancementEnabled = source.backgroundEnhancementEnabled;
            target.major = source.major;
            target.minor = source.minor;
            target.measuredPower = source.measuredPower;
            target.temperature = source.temperature;
            target.light = source.light;
            target.accelerometerCount = source.accelerometerCount;
            target.movingState = source.movingState;
            target.eddystoneEnabled = source.eddystoneEnabled;
        }

        if (source.iBeaconDataFlag) {
            target.proximityUUID = source.proximityUUID;
            target.major = source.major;
            target.minor = source.minor;
            target.iBeaconEnabled = source.iBeaconEnabled;
            target.measuredPower = source.measuredPower;
        }

        if (source.uidDataFlag) {
            target.eddystoneUIDEnabled = source.eddystoneUIDEnabled;
            target.eddystoneUID = source.eddystoneUID;
        }

        if (source.urlDataFlag) {
            target.eddystoneURLEnabled = source.eddystoneURLEnabled;
            target.eddystoneURL = source.eddystoneURL;
        }

        if (source.tlmDataFlag) {
            target.eddystoneTLMEnabled = source.eddystoneTLMEnabled;
            target.eddystoneTLM = source.eddystoneTLM;
            target.eddystoneTLMInterval = source.eddystoneTLMInterval;
        }
    }
}
