/*
 * Reads this app's own version code, version name and label from the PackageManager.
 */
package com.peldarix.batms.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class PackagesUtils {

	public static int getVersionCode(Context context) {
		try {
			// This looks up the app's own package with flags 0. If the lookup fails anyway, the
			// result falls back to 0 here and to null for the version name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
