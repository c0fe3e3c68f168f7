/*
 * Builds a type-4 Packet whose Notification body carries msgId and an optional text.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Content;
import cn.jpush.protocol.messages.Notification;
import cn.jpush.protocol.messages.NotificationBuilder;

public class NotificationRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@com.google.gson.annotations.Expose
	String content;
	
	@Override
	final Packet build(long timeout, String data) {
		NotificationBuilder builder = Notification.newBuilder().setMsgId(msgId);
		// The text goes inside a nested Content message. Without content, the Notification carries
		// only msgId.
		if (content != null) {
			builder.setContent(Content.newBuilder().setText(com.google.protobuf.ByteString.copyFromUtf8(content)).build());
		}
		return new Packet(4, 1, timeout, data, builder.build());
	}
}
