package cn.jpush.android.util;

import android.content.Context;

/** Hook for periodic work run after a heartbeat reply. */
public final class TaskUtils {

	private TaskUtils() {
	}

	public static void run(Context context) {
		Logger.debug();
	}
}
