/*
 * Type 3 body with a message id and an optional Content, filled by PushBuilder. write always emits
 * msgId in field 1, zero included, and emits content in field 2 only when it is set.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 3 body: message id and content.
 */
public final class Push extends ProtoMessage {

	long msgId;
	Content content;

	public static PushBuilder newBuilder() {
		return new PushBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		out.writeInt64(1, msgId);
		writeMessage(out, 2, content);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				msgId = in.readInt64();
				return true;
			case 2:
				content = readMessage(in, new Content());
				return true;
			default:
				return false;
		}
	}
}
