/*
 * Builds a type-3 Packet whose Push body holds msgId and, when present, the content text inside a
 * nested Content message.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Content;
import cn.jpush.protocol.messages.Push;
import cn.jpush.protocol.messages.PushBuilder;

public class PushRequest extends Request {

	/**
	 * Holds the fully qualified class name, cn.jpush.request.PushRequest.
	 */
	public final static String TAG = PushRequest.class.getName();
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@com.google.gson.annotations.Expose
	String content;
	
	@Override
	final Packet build(long timeout, String data) {
		PushBuilder builder = Push.newBuilder().setMsgId(msgId);
		if (content != null) {
			builder.setContent(Content.newBuilder().setText(com.google.protobuf.ByteString.copyFromUtf8(content)).build());
		}
		return new Packet(3, 1, timeout, data, builder.build());
	}
}
