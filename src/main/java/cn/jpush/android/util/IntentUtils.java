package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import cn.jpush.android.service.PushService;

public final class IntentUtils {

	private static PowerManager.WakeLock wakeLock;

	private IntentUtils() {
	}

	/** Whether the push service component has not been disabled. */
	public static boolean isServiceEnabled(Context context) {
		return context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, PushService.class)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	public static void onServiceCreated(Context context) {
		Logger.debug();
	}

	public static void onServiceDestroyed(Context context) {
		Logger.debug();
	}

	public static synchronized void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
		}
		wakeLock.acquire(10000L);
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** Type of the active network (1 = wifi), or -1 when there is none. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? -1 : info.getType();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static void broadcast(Context context, String action, String extraName, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, data);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
