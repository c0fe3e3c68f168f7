package cn.jpush.android.data;

import android.content.Context;

/** Records kept per package: "appKey, version, notification id". */
public class c {

	static final String PREFS = "cn.jpush.android.packages";

	public static String a(Context context, String pkg) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(pkg, null);
	}
}
