package cn.jpush.android.data;

import android.content.Context;

/** Records kept per package: "appKey, version, notification id". */
public class PackageRecords {

	static final String PREFS = "cn.jpush.android.packages";

	public static String get(Context context, String pkg) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(pkg, null);
	}
}
