package cn.jpush.core.net.packet;

import cn.jpush.protocol.messages.Header;
import cn.jpush.protocol.messages.ProtoPacket;
import cn.jpush.request.Packet;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * A received frame: its header and its packet, both null when the bytes are not a protocol frame.
 */
public class ProtoResponse extends ReceivedPacket {

	private Header head;

	private Packet packet;

	public ProtoResponse(byte[] frame) {
		try {
			head = ProtoPacket.parseFrom(frame).getHeader();
			packet = new Packet(frame);
		} catch (InvalidProtocolBufferException e) {
			// not a protocol frame: getPacket() stays null
		}
	}

	public Header getHead() {
		return head;
	}

	public Packet getPacket() {
		return packet;
	}
}
