package cn.jpush.android;

import android.content.Context;

import cn.jpush.android.util.StringUtils;

/**
 * Process-wide SDK configuration. The app key and the first push server address are set by the host app
 * before the service starts; the server may hand out another address later (kept in {@link SdkState}).
 */
public class Config {

	public static boolean serviceRunning = false;
	public static String appKey = "";
	public static int status = 0;
	public static boolean startConnectThread = false;
	public static int iconResId = 0;
	/** Whether in-app content may be shown (set by the host app). */
	public static boolean inAppEnabled = false;

	/** Push server used until the server sends its own address. */
	public static String host = "";
	public static int port = 0;

	public static boolean init(Context context) {
		Context app = context.getApplicationContext();
		SdkState.context = app != null ? app : context;
		iconResId = context.getApplicationInfo().icon;
		return !StringUtils.isEmpty(appKey);
	}
}
