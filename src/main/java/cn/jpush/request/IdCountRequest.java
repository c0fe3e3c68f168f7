/*
 * Builds a type-11 Packet whose IdCount body holds msgId, the id list and its length.
 */
package cn.jpush.request;

import java.util.List;

public class IdCountRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@com.google.gson.annotations.Expose
	List<Long> ids;
	
	@Override
	final Packet build(long timeout, String data) {
		// The count is ids.size(), so ids must be non-null; a list of 3 ids gives a count of 3.
		cn.jpush.protocol.messages.IdCount body = cn.jpush.protocol.messages.IdCount.newBuilder()
				.setMsgId(msgId)
				.setCount(ids.size())
				.addAllIds(ids)
				.build();
		return new Packet(11, 1, timeout, data, body);
	}
}
