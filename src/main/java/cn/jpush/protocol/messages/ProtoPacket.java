/*
 * Top frame of the protocol, made of a Header in field 1 and a Payload in field 2. parseFrom runs
 * ProtoMessage.parse on a new packet, and read decodes each part as a length-limited nested
 * message. write emits header then payload, leaving out whichever is null.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;

/**
 * Top-level frame: a header and a payload.
 */
public final class ProtoPacket extends ProtoMessage {

	Header header;
	Payload payload;

	public static ProtoPacket parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
		return parseFrom(bytes, new ProtoPacket());
	}

	public static PacketBuilder newBuilder() {
		return new PacketBuilder();
	}

	public Header getHeader() {
		return header;
	}

	public Payload getPayload() {
		return payload;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		writeMessage(out, 1, header);
		writeMessage(out, 2, payload);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				header = readMessage(in, new Header());
				return true;
			case 2:
				payload = readMessage(in, new Payload());
				return true;
			// Other field numbers return false, so parse skips them instead of failing.
			default:
				return false;
		}
	}
}
