/*
 * Gathers the Android system calls the push and download code relies on. These cover whether the
 * push service component is enabled, a shared partial wake lock, the active network and broadcasts
 * limited to this app. They also cover the intents that open a downloaded file, an installed app,
 * this app, a link or the APK installer. The wake lock is the only state this class holds; two
 * methods write to SharedPreferences.
 */
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.helpers.InAppDisplay;
import cn.jpush.android.service.PushService;

import java.io.File;

public final class IntentUtils {

	private static PowerManager.WakeLock wakeLock;
	private static final String NET_PREFS = "cn.jpush.android.net";

	private IntentUtils() {
	}

	/** Whether the push service component has not been disabled. */
	public static boolean isServiceEnabled(Context context) {
		// Any setting but an explicit disabled one, including the default, counts as enabled.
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
		// One lock is made lazily and then reused; the methods are synchronized so that two
		// callers cannot create two locks.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
		}
		// Each acquire times out after 10 seconds, so the lock lets go even without
		// releaseWakeLock. Wake locks count references by default, so each acquire needs its own
		// release or timeout.
		wakeLock.acquire(10000L);
	}

	public static synchronized void releaseWakeLock() {
		// The isHeld check keeps release from throwing once the timeouts have already let the lock
		// go.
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
		// A missing connectivity service is treated as no network, so the callers see false or -1.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static void broadcast(Context context, String action, String extraName, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(extraName, data);
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** What a click on the task's notification opens: its file, its installed app, else this app. */
	public static Intent getClickIntent(Context context, DownloadTask task, boolean newTask) {
		Intent intent;
		// Only a custom message with a downloaded file opens that file; an empty path falls back
		// to launching an app.
		if (task.isCustomMessage() && !StringUtils.isEmpty(((CustomMessage) task).filePath)) {
			String path = ((CustomMessage) task).filePath;
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		} else {
			intent = launchIntent(context, task.isApk() ? ((ApkTask) task).appPackage : context.getPackageName());
		}
		if (newTask) {
			// NEW_TASK is needed when the intent is started from a context that is not an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static void openMessage(Context context, DownloadTask task) {
		context.startActivity(getClickIntent(context, task, true));
	}

	public static void installApk(Context context, String path) {
		context.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive"));
	}

	private static Intent launchIntent(Context context, String pkg) {
		Intent intent = pkg == null ? null : context.getPackageManager().getLaunchIntentForPackage(pkg);
		// Without a launch intent, a bare MAIN intent for the package is returned, so callers
		// never get null.
		return intent != null ? intent : new Intent(Intent.ACTION_MAIN).setPackage(pkg);
	}

	/** Whether the package is installed in the recorded version. */
	public static boolean isAppInstalled(Context context, String pkg, String version) {
		return InAppDisplay.isAppInstalled(pkg, version, context);
	}

	/** Whether messages that other apps hand on may be shown: the push service is enabled. */
	public static boolean mayShowRelayedMessages(Context context) {
		return isServiceEnabled(context);
	}

	/** Whether a receiver listens for the action (in this app only, when ownOnly). */
	public static boolean hasReceiver(Context context, String action, boolean ownOnly) {
		Intent intent = new Intent(action);
		if (ownOnly) {
			intent.setPackage(context.getPackageName());
		}
		// Flags 0 asks for every matching receiver; an empty list means no one would get the
		// broadcast.
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	/** Opens this app. */
	public static void openApp(Context context) {
		context.startActivity(launchIntent(context, context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Records whether the network is up. */
	public static void saveNetworkState(Context context, boolean connected) {
		context.getSharedPreferences(NET_PREFS, Context.MODE_PRIVATE).edit().putBoolean("connected", connected).apply();
	}

	/** Opens a link through a chooser with the given title. */
	public static void openLinkChooser(Context context, String title, String link) {
		context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), title)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Sets the sound (a resource under root) and the defaults of the notifications that are not silent. */
	public static void setNotificationSound(Context context, String root, String uri, int defaults) {
		NotificationHelper.style(context).edit().putString("sound", Uri.withAppendedPath(Uri.parse(root), uri).toString())
				.putInt("defaults", defaults).apply();
	}

	/** Opens a URL. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
