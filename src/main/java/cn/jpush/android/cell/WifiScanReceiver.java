/*
 * Receives Wi-Fi broadcasts for a LocationFinder. When Wi-Fi is switched on, it clears
 * wifiScanning and starts a scan. When scan results arrive, it stores the access-point data in
 * finder.cellData, marks stage 3 done, clears the pending result and calls onCollected.
 */
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

// Scan results end the collection; Wi-Fi switched on starts the scan
final class WifiScanReceiver extends BroadcastReceiver {
	private final LocationFinder finder;

	WifiScanReceiver(LocationFinder finder, byte paramByte) {
		this.finder = finder;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// A missing state extra yields -1, which never equals WIFI_STATE_ENABLED.
			if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
				finder.wifiScanning = false;
				finder.wifiHelper.getWifiManager().startScan();
			}
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && finder.stage != 3) {
			finder.cellData = finder.wifiHelper.getWifiData();
			LocationFinder.setStageDone(finder, 3);
			LocationFinder.clearResultPending(finder, false);
			finder.onCollected();
		}
	}
}
