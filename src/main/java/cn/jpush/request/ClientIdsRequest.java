/*
 * Wraps the id list in a ClientIds message and sends it as a type-18 Packet, which Packet.toProto
 * puts in the client-ids payload slot.
 */
package cn.jpush.request;

import java.util.List;

public class ClientIdsRequest extends Request {
	
	@com.google.gson.annotations.Expose
	List<Long> ids;
	
	@Override
	final Packet build(long timeout, String data) {
		cn.jpush.protocol.messages.ClientIds body = cn.jpush.protocol.messages.ClientIds.newBuilder().addAllIds(ids).build();
		return new Packet(18, 1, timeout, data, body);
	}
}
