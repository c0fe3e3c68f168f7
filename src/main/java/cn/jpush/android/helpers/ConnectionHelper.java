/*
 * Broadcasts the lost state (b) to the app through ConnectingHelper when the server ends the
 * session.
 */
package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.service.ConnectionState;

/** The server ended the session. */
public final class ConnectionHelper {

	private ConnectionHelper() {
	}

	public static void onDisconnected(Context context) {
		ConnectingHelper.sendConnectionChanged(context, ConnectionState.b);
	}
}
