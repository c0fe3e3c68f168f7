/*
 * Frame header message with an int type and version, a 64-bit request id and optional raw data at
 * fields 1 to 4. SessionPacket builds one with type 0, version 1, its message id and a JSON body,
 * and ProtoResponse reads it back from a received frame.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Packet header: protocol type, version, request id and optional data.
 */
public final class Header extends ProtoMessage {

	int type;
	int version;
	long requestId;
	ByteString data;

	public static HeaderBuilder newBuilder() {
		return new HeaderBuilder();
	}

	public int getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	public long getRequestId() {
		return requestId;
	}

	public ByteString getData() {
		return data;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Type, version and request id are written even when they are zero.
		out.writeInt32(1, type);
		out.writeInt32(2, version);
		out.writeInt64(3, requestId);
		writeBytes(out, 4, data);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				type = in.readInt32();
				return true;
			case 2:
				version = in.readInt32();
				return true;
			case 3:
				requestId = in.readInt64();
				return true;
			case 4:
				data = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
