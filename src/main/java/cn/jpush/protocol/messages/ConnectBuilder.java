/*
 * Chained builder for Connect: each setter assigns one field on a single held instance, and build
 * returns that instance itself rather than a copy, so setters called after build still change it.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link Connect}.
 */
public final class ConnectBuilder {

	private final Connect message = new Connect();

	public ConnectBuilder setStyle(int style) {
		message.style = style;
		return this;
	}

	public ConnectBuilder setTitle(ByteString title) {
		message.title = title;
		return this;
	}

	public ConnectBuilder setContent(ByteString content) {
		message.content = content;
		return this;
	}

	public ConnectBuilder setExtra(ByteString extra) {
		message.extra = extra;
		return this;
	}

	public Connect build() {
		return message;
	}
}
