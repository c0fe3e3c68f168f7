/*
 * Chained builder that sets the code on one held PacketMeta, which build returns without copying.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link PacketMeta}.
 */
public final class PacketMetaBuilder {

	private final PacketMeta message = new PacketMeta();

	public PacketMetaBuilder setCode(int code) {
		message.code = code;
		return this;
	}

	public PacketMeta build() {
		return message;
	}
}
