/*
 * Chained builder for Header: the setters assign type, version, request id and data on one held
 * instance, which build returns without copying; SessionPacket uses it with type 0 and version 1.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link Header}.
 */
public final class HeaderBuilder {

	private final Header message = new Header();

	public HeaderBuilder setType(int type) {
		message.type = type;
		return this;
	}

	public HeaderBuilder setVersion(int version) {
		message.version = version;
		return this;
	}

	public HeaderBuilder setRequestId(long requestId) {
		message.requestId = requestId;
		return this;
	}

	public HeaderBuilder setData(ByteString data) {
		message.data = data;
		return this;
	}

	public Header build() {
		return message;
	}
}
