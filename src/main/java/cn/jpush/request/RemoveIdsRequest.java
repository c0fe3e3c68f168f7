/*
 * Builds a type-10 Packet whose RemoveIds body holds msgId, the id list and its length.
 */
package cn.jpush.request;

import java.util.List;

public class RemoveIdsRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@com.google.gson.annotations.Expose
	List<Long> ids;
	
	@Override
	protected final Packet build(long timeout, String data) {
		// count is ids.size(), so ids must be non-null; an empty list gives count 0.
		cn.jpush.protocol.messages.RemoveIds body = cn.jpush.protocol.messages.RemoveIds.newBuilder()
				.setMsgId(msgId).addAllIds(ids).setCount(ids.size()).build();
		return new Packet(10, 1, timeout, data, body);
	}
}
