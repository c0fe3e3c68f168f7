package cn.jpush.android.service;

import cn.jpush.protocol.messages.Heartbeat;
import cn.jpush.request.Packet;

/**
 * Frames the push service writes itself.
 */
final class PushProtocol {

	private PushProtocol() {
	}

	/** Writes one heartbeat (type 9) on the given connection; uid, sid, timestamp and flag travel as header data. */
	static boolean HbJPush(long connection, long uid, int sid, long timestamp, int flag) {
		Packet packet = new Packet(9, 1, 0, uid + "," + sid + "," + timestamp + "," + flag,
				Heartbeat.newBuilder().setMsgId(timestamp).build());
		return ConnectionTask.write(connection, packet.toProto().toByteArray());
	}
}
