/*
 * Persists SDK settings and server-given values in one private SharedPreferences file, and keeps
 * the login result in a volatile in-memory flag beside it. Methods that take a Context open the
 * file directly, so a null ctx fails there. The getters without a context go through the context
 * stored by Config.init and return fixed defaults (null, 0, false or 290) while it is unset.
 * getHost and getPort fall back to Config.host and Config.port until saveServer stores an address.
 * Writes use apply(), which updates the in-memory preferences at once and writes to disk in the
 * background.
 */
package cn.jpush.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent SDK state. The getters without a context read through the context stored by {@link Config#init}.
 */
public final class SdkState {

	private static final String PREFS = "cn.jpush.android.state";
	/**
	 * Returned by getHeartbeatInterval both before Config.init and when no interval has been
	 * saved.
	 */
	private static final int DEFAULT_HEARTBEAT_INTERVAL = 290;

	/**
	 * Package-private so Config.init can set it; it stays null until then, which selects the
	 * default branch of every context-less getter.
	 */
	static Context context;
	/**
	 * Volatile because the login answer sets it on one thread and other threads read it, so they
	 * see the latest value without locking.
	 */
	private static volatile boolean connected = false;

	private SdkState() {
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences prefs() {
		// Returns null instead of throwing, which lets the getters below choose a default when the
		// SDK is not yet initialised.
		return context == null ? null : prefs(context);
	}

	/** The context stored by {@link Config#init}, or null before it. */
	public static Context getContext() {
		return context;
	}

	public static String getSavedAppKey() {
		SharedPreferences p = prefs();
		return p == null ? null : p.getString("appKey", null);
	}

	public static void reset() {
		SharedPreferences p = prefs();
		if (p != null) {
			// Clears every key in this file, including appKey, host, port and interval, so later
			// reads fall back to Config.host, Config.port and the 290 default.
			p.edit().clear().apply();
		}
	}

	public static int getHeartbeatInterval() {
		SharedPreferences p = prefs();
		return p == null ? DEFAULT_HEARTBEAT_INTERVAL : p.getInt("interval", DEFAULT_HEARTBEAT_INTERVAL);
	}

	public static void setPushEnabled(Context ctx, boolean enabled) {
		prefs(ctx).edit().putBoolean("pushEnabled", enabled).apply();
	}

	public static boolean isPushEnabled(Context ctx) {
		// Push stays enabled until setPushEnabled(ctx, false) is stored.
		return prefs(ctx).getBoolean("pushEnabled", true);
	}

	public static void setConnectStatus(Context ctx, int status) {
		prefs(ctx).edit().putInt("connectStatus", status).apply();
	}

	public static int getConnectStatus(Context ctx) {
		return prefs(ctx).getInt("connectStatus", 0);
	}

	public static void saveSettings(Context ctx, String appKey, String pkg) {
		prefs(ctx).edit().putString("appKey", appKey).putString("package", pkg).apply();
	}

	public static int getMaxNotificationCount(Context ctx) {
		return prefs(ctx).getInt("maxNotifications", 5);
	}

	public static void setMaxNotificationCount(Context ctx, int count) {
		prefs(ctx).edit().putInt("maxNotifications", count).apply();
	}

	public static void setToken(Context ctx, String token) {
		prefs(ctx).edit().putString("token", token).apply();
	}

	public static void setAlias(Context ctx, String alias) {
		prefs(ctx).edit().putString("alias", alias).apply();
	}

	public static Long getUid() {
		SharedPreferences p = prefs();
		// A missing uid and a missing context both give 0, boxed into a Long.
		return p == null ? 0L : p.getLong("uid", 0L);
	}

	public static int getSid() {
		SharedPreferences p = prefs();
		return p == null ? 0 : p.getInt("sid", 0);
	}

	public static long getTimestamp() {
		SharedPreferences p = prefs();
		return p == null ? 0L : p.getLong("timestamp", 0L);
	}

	public static boolean isConnectCheckEnabled() {
		SharedPreferences p = prefs();
		return p != null && p.getBoolean("connectCheck", false);
	}

	public static boolean isTaskEnabled() {
		SharedPreferences p = prefs();
		return p != null && p.getBoolean("task", false);
	}

	public static boolean isReportEnabled() {
		SharedPreferences p = prefs();
		return p != null && p.getBoolean("report", false);
	}

	/** Login result, set from the server's answer to the login packet. */
	public static void setConnected(boolean value) {
		connected = value;
	}

	public static boolean isConnected() {
		return connected;
	}

	/** Push server address and heartbeat interval given by the server (connect config). */
	public static void saveServer(Context ctx, String host, int port, int interval) {
		SharedPreferences.Editor e = prefs(ctx).edit().putString("host", host).putInt("port", port);
		// A zero or negative interval leaves the stored one alone. For example, saveServer(ctx,
		// "h", 80, 0) updates only host and port, and getHeartbeatInterval keeps its earlier value
		// or 290.
		if (interval > 0) {
			e.putInt("interval", interval);
		}
		e.apply();
	}

	public static String getHost(Context ctx) {
		// Config.host serves only as the default value, so a host saved by the server always wins
		// over it.
		return prefs(ctx).getString("host", Config.host);
	}

	public static int getPort(Context ctx) {
		return prefs(ctx).getInt("port", Config.port);
	}

	/** Alias and tag states given by the server (state change). */
	public static void saveState(Context ctx, String name, int state) {
		// Each name gets its own key, for example "state.alias", so the states of different names
		// never overwrite each other.
		prefs(ctx).edit().putInt("state." + name, state).apply();
	}
}
