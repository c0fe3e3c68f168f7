package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.util.Logger;

/** Flushes collected reports after a heartbeat reply; nothing is collected yet. */
public final class ReportHelper {

	private ReportHelper() {
	}

	public static void report(Context context, boolean force, String tag, boolean log, boolean report) {
		if (log) {
			Logger.d(tag, String.valueOf(report));
		}
	}
}
