package cn.jpush.core.net.packet;

import cn.jpush.request.Packet;

/**
 * A request packet with its id, as sent by the service thread and as handed to the push handler.
 */
public class PacketEnvelope extends cn.jpush.proto.core.packets.Packet {

	private final long requestId;

	private final Packet packet;

	public PacketEnvelope(long requestId, Packet packet) {
		this.requestId = requestId;
		this.packet = packet;
	}

	public long getRequestId() {
		return requestId;
	}

	public Packet getPacket() {
		return packet;
	}

	@Override
	public byte[] toByteArray() {
		return packet.toProto().toByteArray();
	}
}
