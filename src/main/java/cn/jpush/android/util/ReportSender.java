package cn.jpush.android.util;

import android.content.Context;

/** Keeps the report state of the SDK. */
public final class ReportSender {

	static final String PREFS = "cn.jpush.android.report";

	private ReportSender() {
	}

	/** Drops the stored report state (the app key changed). */
	public static void reset(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
