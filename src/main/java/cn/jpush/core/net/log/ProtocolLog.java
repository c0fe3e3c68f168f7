package cn.jpush.core.net.log;

import android.util.Log;

/**
 * Log of the protocol layer.
 */
public final class ProtocolLog {

	private static final String TAG = "ProtocolLog";

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
