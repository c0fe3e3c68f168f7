package cn.jpush.android.util;

import android.content.Context;

/** Hook run before the receiver starts the push service; its work is not known, so it only logs. */
public final class m {

	private m() {
	}

	public static void d(Context context) {
		Logger.debug();
	}
}
