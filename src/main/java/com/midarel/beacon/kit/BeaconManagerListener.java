package com.midarel.beacon.kit;

import java.util.ArrayList;

/**
 * Receives the monitoring events of BeaconService, on the main thread.
 */
public interface BeaconManagerListener {
    void onBeaconEntered(Beacon beacon);

    void onBeaconExited(Beacon beacon);

    void onBeaconsUpdated(ArrayList<Beacon> beacons);
}
