/*
 * Keeps local notifications in a private SharedPreferences file, one JSON string of title, content
 * and time per notification id. Access goes through one instance tied to the application context.
 * add, remove and clear edit that store. onHeartbeat walks it, posts each notification whose time
 * has come, then deletes that entry.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.Config;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store of the local notifications; each heartbeat reply shows those that are due.
 */
final class ActionHelper {

	private static ActionHelper instance;
	private final SharedPreferences prefs;

	private ActionHelper(Context context) {
		prefs = context.getSharedPreferences("cn.jpush.android.local", Context.MODE_PRIVATE);
	}

	static synchronized ActionHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is used so the long-lived instance does not keep the
			// caller's context.
			instance = new ActionHelper(context.getApplicationContext());
		}
		return instance;
	}

	void add(Context context, JPushLocalNotification notification) {
		if (notification == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject().put("title", notification.title)
					.put("content", notification.content).put("time", notification.time);
			// The id is the key, so a second add with the same id replaces the stored entry.
			prefs.edit().putString(String.valueOf(notification.id), json.toString()).apply();
		} catch (JSONException e) {
			Logger.warn();
		}
	}

	void remove(Context context, long id) {
		prefs.edit().remove(String.valueOf(id)).apply();
	}

	void clear(Context context) {
		prefs.edit().clear().apply();
	}

	void onHeartbeat(Context context) {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				JSONObject json = new JSONObject((String) entry.getValue());
				// An entry whose time is still ahead stays for a later heartbeat; a time of 0 or
				// any past time is due now.
				if (json.getLong("time") > now) {
					continue;
				}
				Notification notification = NotificationHelper.newBuilder(context)
						.setSmallIcon(Config.iconResId != 0 ? Config.iconResId : android.R.drawable.stat_notify_chat)
						.setContentTitle(json.optString("title")).setContentText(json.optString("content"))
						.setAutoCancel(true).build();
				NotificationHelper.show(context, (int) Long.parseLong(entry.getKey()), notification);
			} catch (JSONException e) {
				Logger.warn();
			}
			// This is reached for every due entry, even when its JSON failed to parse, so a broken
			// entry is dropped rather than retried on each heartbeat.
			remove(context, Long.parseLong(entry.getKey()));
		}
	}
}
