/*
 * Builds a type-1 Packet whose Connect body carries a title, content, style and extra text.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Connect;
import cn.jpush.protocol.messages.ConnectBuilder;

public class LocalNotificationRequest extends Request {

	@com.google.gson.annotations.Expose
	String title;

	@com.google.gson.annotations.Expose
	String content;

	@com.google.gson.annotations.Expose
	int style;
	
	@com.google.gson.annotations.Expose
	String extra;

	@Override
	final Packet build(long timeout, String data) {
		// Style is always set, and is 0 when absent from the JSON. Each string is written as UTF-8
		// bytes only when non-null.
		ConnectBuilder builder = Connect.newBuilder().setStyle(style);
		if (title != null) {
			builder.setTitle(com.google.protobuf.ByteString.copyFromUtf8(title));
		}
		if (content != null) {
			builder.setContent(com.google.protobuf.ByteString.copyFromUtf8(content));
		}
		if (extra != null) {
			builder.setExtra(com.google.protobuf.ByteString.copyFromUtf8(extra));
		}
		return new Packet(1, 1, timeout, data, builder.build());
	}
}
