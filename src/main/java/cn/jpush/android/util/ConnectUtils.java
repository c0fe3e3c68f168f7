package cn.jpush.android.util;

import android.content.Context;

/** Connectivity check run after a heartbeat reply. */
public final class ConnectUtils {

	private ConnectUtils() {
	}

	public static void check(Context context) {
		Logger.d("", String.valueOf(IntentUtils.getNetworkType(context)));
	}
}
