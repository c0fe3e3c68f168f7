package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.Config;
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
}
