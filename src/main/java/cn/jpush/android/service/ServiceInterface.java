package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.Config;
import cn.jpush.android.SdkState;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.StringUtils;

/**
 * App-side facade of the push service.
 */
public final class ServiceInterface {

	private static final String PREFS = "cn.jpush.android.service";

	private ServiceInterface() {
	}

	public static void setServiceRunning(Context context, boolean running) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("running", running).apply();
	}

	/** Push may be switched on once the app key is known and the service is not disabled. */
	public static boolean isPushAllowed(Context context) {
		return !StringUtils.isEmpty(Config.appKey) && IntentUtils.isServiceEnabled(context);
	}

	/** Has the push service send a request (PushService's send-request action). */
	public static void sendRequest(Context context, String content, int type) {
		context.startService(new Intent(context, PushService.class).setAction(PushService.strings[29])
				.putExtra(PushService.strings[1], content).putExtra(PushService.strings[37], type));
	}

	/** (Re)starts the download of a task. */
	public static void resumeTask(Context context, DownloadTask task) {
		context.startService(new Intent(context, DownloadService.class).putExtra(DownloadService.strings[14], task));
	}

	/** Starts or resumes the push service. */
	public static void c(Context context) {
		context.startService(new Intent(context, PushService.class).setAction(PushService.strings[41])
				.putExtra(PushService.strings[26], context.getPackageName()));
	}

	/** Starts or resumes the push service after a delay in ms. */
	public static void c(final Context context, int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				c(context);
			}
		}, delay);
	}

	/** Whether push was switched off. */
	public static boolean isPushStopped(Context context) {
		return !SdkState.isPushEnabled(context);
	}

	/** Tells the push service that the network is up. */
	public static void notifyNetworkUp(Context context) {
		networkState(context, ConnectionState.a);
	}

	/** Tells the push service that the network is down. */
	public static void notifyNetworkDown(Context context) {
		networkState(context, ConnectionState.b);
	}

	private static void networkState(Context context, ConnectionState state) {
		context.startService(new Intent(context, PushService.class).setAction(PushService.strings[3])
				.putExtra(PushService.strings[13], state.name()));
	}
}
