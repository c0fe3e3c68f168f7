/*
 * Result message with one int code at field 1, carried as payload field 30 and written there ahead
 * of any body.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Common result of a packet; code 0 means success.
 */
public final class PacketMeta extends ProtoMessage {

	int code;

	public static PacketMetaBuilder newBuilder() {
		return new PacketMetaBuilder();
	}

	public int getCode() {
		return code;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Written even when it is zero, so a code of 0 still appears on the wire.
		out.writeInt32(1, code);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				code = in.readInt32();
				return true;
			default:
				return false;
		}
	}
}
