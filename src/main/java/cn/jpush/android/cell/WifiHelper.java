/*
 * Reads the Wi-Fi state and turns the nearby access points into a JSON array. getWifiData puts the
 * connected access point first, marked connected true. It then adds each scan result whose BSSID
 * differs from the connected one, each marked false, so the connected point is not listed twice.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Wraps the WifiManager: state and the access points in reach
final class WifiHelper {
	private final WifiManager wifiManager;

	WifiHelper(Context context) {
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	final WifiManager getWifiManager() {
		return this.wifiManager;
	}

	final boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	// The connected access point first, then the other scan results
	final JSONArray getWifiData() {
		JSONArray jsonArray = new JSONArray();
		try {
			WifiInfo info = wifiManager.getConnectionInfo();
			String connected = null;
			// A network id of -1 means the device is not associated with any network, so no
			// connected entry is added.
			if (info != null && info.getNetworkId() != -1) {
				connected = info.getBSSID();
				jsonArray.put(toJson(connected, info.getSSID(), info.getRssi(), true));
			}
			List<ScanResult> results = wifiManager.getScanResults();
			if (results != null) {
				for (ScanResult result : results) {
					// While not connected, connected is null and equals(null) is false, so every
					// scan result is kept.
					if (!result.BSSID.equals(connected)) {
						jsonArray.put(toJson(result.BSSID, result.SSID, result.level, false));
					}
				}
			}
		} catch (JSONException e) {
			// On a JSONException, the entries added before it are still returned.
			Logger.e();
		}
		return jsonArray;
	}

	private static JSONObject toJson(String bssid, String ssid, int level, boolean connected)
			throws JSONException {
		return new JSONObject().put("bssid", bssid).put("ssid", ssid).put("level", level)
				.put("connected", connected);
	}
}
