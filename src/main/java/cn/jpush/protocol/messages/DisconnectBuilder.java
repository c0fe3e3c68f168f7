/*
 * Chained builder that sets the alias of one held Disconnect; build returns that instance, not a
 * copy.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link Disconnect}.
 */
public final class DisconnectBuilder {

	private final Disconnect message = new Disconnect();

	public DisconnectBuilder setAlias(ByteString alias) {
		message.alias = alias;
		return this;
	}

	public Disconnect build() {
		return message;
	}
}
