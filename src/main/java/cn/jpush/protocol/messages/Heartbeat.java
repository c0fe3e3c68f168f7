/*
 * Message with one 64-bit message id at field 1, carried as payload field 9, with a getter, a
 * builder and a one-field wire mapping.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 9 body: message id.
 */
public final class Heartbeat extends ProtoMessage {

	long msgId;

	public static HeartbeatBuilder newBuilder() {
		return new HeartbeatBuilder();
	}

	public long getMsgId() {
		return msgId;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Written even when it is zero.
		out.writeInt64(1, msgId);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				msgId = in.readInt64();
				return true;
			default:
				return false;
		}
	}
}
