/*
 * Chained builder that sets the header and payload of one ProtoPacket; build returns that
 * instance, which SessionPacket serialises with toByteArray.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link ProtoPacket}.
 */
public final class PacketBuilder {

	private final ProtoPacket message = new ProtoPacket();

	public PacketBuilder setHeader(Header header) {
		message.header = header;
		return this;
	}

	public PacketBuilder setPayload(Payload payload) {
		message.payload = payload;
		return this;
	}

	public ProtoPacket build() {
		return message;
	}
}
