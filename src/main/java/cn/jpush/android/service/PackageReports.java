/*
 * Builds the JSON payload reported when a package is added to or removed from the device: the
 * type, the package name and the time in whole seconds.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Report payloads for a package added to or removed from the device. */
final class PackageReports {

	private PackageReports() {
	}

	static JSONObject added(String pkg) {
		return payload("app_add", pkg);
	}

	static JSONObject removed(String pkg) {
		return payload("app_remove", pkg);
	}

	private static JSONObject payload(String type, String pkg) {
		JSONObject json = new JSONObject();
		try {
			// Dividing by 1000 turns milliseconds into seconds, e.g. 5999 ms becomes 5.
			json.put("type", type).put("package", pkg).put("time", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			Logger.warn();
		}
		return json;
	}
}
