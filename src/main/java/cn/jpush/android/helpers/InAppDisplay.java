package cn.jpush.android.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.util.StringUtils;

/** Checks the apps installed on the device. */
public final class InAppDisplay {

	private InAppDisplay() {
	}

	/** Whether the package is installed, in the given version name when one is given. */
	public static boolean isAppInstalled(String pkg, String version, Context context) {
		if (StringUtils.isEmpty(pkg)) {
			return false;
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
			return StringUtils.isEmpty(version) || version.equals(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
