/*
 * Sends msgId in a Heartbeat message as a type-9 Packet, with the timeout value as the request id.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Heartbeat;

public class HeartbeatRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@Override
	final Packet build(long timeout, String data) {
		Heartbeat body = Heartbeat.newBuilder().setMsgId(msgId).build();
		return new Packet(9, 1, timeout, data, body);
	}
}
