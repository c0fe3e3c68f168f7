package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.SdkState;
import cn.jpush.core.net.packet.PacketEnvelope;
import cn.jpush.protocol.messages.ConnectConfig;
import cn.jpush.protocol.messages.StateChange;
import cn.jpush.protocol.messages.StateItem;

/**
 * Runs the push service's connection steps on the main looper.
 */
final class PushHandler extends Handler {

	/** Posted by {@link ConnectionTask}; obj is the connection id, arg1 the login result code. */
	static final int MSG_LOGIN_OK = 7401;
	static final int MSG_LOGIN_FAILED = 7402;
	static final int MSG_CLOSED = 7403;
	static final int MSG_HEARTBEAT_REPLY = 7404;

	private final PushService service;

	PushHandler(PushService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1003:
			service.stopSelf();
			break;
		case 1004:
		case 1006:
			service.sendHeartbeat(true);
			break;
		case 1005:
			service.sendHeartbeat(false);
			break;
		case 1011:
			service.tryConnect();
			break;
		case 1022:
			service.onHeartbeatTimeout();
			break;
		case 7501:
			onConnectConfig((ConnectConfig) ((PacketEnvelope) msg.obj).getPacket().getBody());
			break;
		case 7502:
			Context context = service.getApplicationContext();
			StateChange change = (StateChange) ((PacketEnvelope) msg.obj).getPacket().getBody();
			for (StateItem item : change.getItemsList()) {
				SdkState.saveState(context, item.getName() == null ? "" : item.getName().toStringUtf8(), item.getState());
			}
			break;
		case MSG_LOGIN_OK:
			service.onLoginSucceeded((Long) msg.obj);
			break;
		case MSG_LOGIN_FAILED:
			service.onLoginFailed((Long) msg.obj, msg.arg1);
			break;
		case MSG_CLOSED:
			// onDestroy shuts the executor down: a close reported after it starts no reconnect
			if (!service.executor.isShutdown()) {
				service.onDisconnected((Long) msg.obj);
			}
			break;
		case MSG_HEARTBEAT_REPLY:
			service.onHeartbeatResponse((Long) msg.obj);
			break;
		default:
			break;
		}
	}

	/** Keeps the server's address and interval; a new address is used by the next connection. */
	private void onConnectConfig(ConnectConfig config) {
		Context context = service.getApplicationContext();
		String host = config.getServer() == null ? "" : config.getServer().toStringUtf8();
		boolean moved = !host.equals(SdkState.getHost(context)) || config.getPort() != SdkState.getPort(context);
		SdkState.saveServer(context, host, config.getPort(), config.getInterval());
		if (moved && service.connectionTask != null) {
			service.connectionTask.close();
		}
	}
}
