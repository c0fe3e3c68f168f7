/*
 * Chained builder that sets the text on one held Content, which build returns without copying.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link Content}.
 */
public final class ContentBuilder {

	private final Content message = new Content();

	public ContentBuilder setText(ByteString text) {
		message.text = text;
		return this;
	}

	public Content build() {
		return message;
	}
}
