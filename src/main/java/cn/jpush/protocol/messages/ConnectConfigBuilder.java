/*
 * Chained builder for ConnectConfig: each setter assigns one field on a single held instance and
 * returns the builder, and build returns that same instance, so later setter calls still alter it.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link ConnectConfig}.
 */
public final class ConnectConfigBuilder {

	private final ConnectConfig message = new ConnectConfig();

	public ConnectConfigBuilder setId(long id) {
		message.id = id;
		return this;
	}

	public ConnectConfigBuilder setServer(ByteString server) {
		message.server = server;
		return this;
	}

	public ConnectConfigBuilder setPort(int port) {
		message.port = port;
		return this;
	}

	public ConnectConfigBuilder setInterval(int interval) {
		message.interval = interval;
		return this;
	}

	public ConnectConfig build() {
		return message;
	}
}
