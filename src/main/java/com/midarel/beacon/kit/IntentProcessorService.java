/*
 * Started service that passes one BeaconService event per start to the listener held by
 * MidarelBeaconManager. A MONITORED_BEACON extra wins over UPDATE_BEACONS. With a null intent or
 * no listener, the event is dropped.
 */
package com.midarel.beacon.kit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the entered, exited and updated beacons that BeaconService sends to the app's
 * BeaconManagerListener.
 */
public class IntentProcessorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BeaconManagerListener listener = MidarelBeaconManager.getInstance(getApplicationContext()).getBeaconManagerListener();
        if (null != intent && null != listener) {
            // Unparceling the kit's Beacon types needs the kit's class loader.
            intent.setExtrasClassLoader(Beacon.class.getClassLoader());
            if (intent.hasExtra(BeaconService.MONITORED_BEACON)) {
                MonitoredBeacon monitoredBeacon = intent.getParcelableExtra(BeaconService.MONITORED_BEACON);
                if (monitoredBeacon.entered) listener.onBeaconEntered(monitoredBeacon.beacon);
                else listener.onBeaconExited(monitoredBeacon.beacon);
            } else if (intent.hasExtra(BeaconService.UPDATE_BEACONS)) {
                listener.onBeaconsUpdated(intent.<Beacon>getParcelableArrayListExtra(BeaconService.UPDATE_BEACONS));
            }
        }
        // stopSelf(startId) stops only if no later start is pending, and START_NOT_STICKY keeps
        // the system from restarting the service.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
