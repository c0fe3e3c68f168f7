package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.ConnectionState;

/** Tells the app about the push connection state. */
public final class ConnectingHelper {

	public static final String ACTION_CONNECTION = ".CONNECTION_STATE";
	public static final String EXTRA_STATE = "state";

	private ConnectingHelper() {
	}

	public static void sendConnectionChanged(Context context, ConnectionState state) {
		Intent intent = new Intent(context.getPackageName() + ACTION_CONNECTION);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** Login flag carried by each heartbeat; nothing sets another one. */
	public static int getIMLoginFlag() {
		return 0;
	}
}
