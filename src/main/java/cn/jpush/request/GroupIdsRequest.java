/*
 * Wraps the id list in a GroupIds message and sends it as a type-19 Packet, using the timeout
 * value as the request id.
 */
package cn.jpush.request;

import java.util.List;

public class GroupIdsRequest extends Request {
	
	@com.google.gson.annotations.Expose
	List<Long> ids;
	
	@Override
	final Packet build(long timeout, String data) {
		cn.jpush.protocol.messages.GroupIds body = cn.jpush.protocol.messages.GroupIds.newBuilder().addAllIds(ids).build();
		return new Packet(19, 1, timeout, data, body);
	}
}
