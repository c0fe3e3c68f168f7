package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the protocol messages, written and read with the protobuf runtime. A message writes its set
 * fields in order and reads back the fields it knows; unknown fields are skipped.
 */
abstract class ProtoMessage {

	abstract void write(CodedOutputStream out) throws IOException;

	/** Reads one field; returns false if the field number is not one of this message's. */
	abstract boolean read(int field, CodedInputStream in) throws IOException;

	public final byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			CodedOutputStream out = CodedOutputStream.newInstance(bytes);
			write(out);
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	final void parse(CodedInputStream in) throws IOException {
		int tag;
		while ((tag = in.readTag()) != 0) {
			if (!read(tag >>> 3, in)) {
				in.skipField(tag);
			}
		}
	}

	static <T extends ProtoMessage> T parseFrom(byte[] bytes, T message) throws InvalidProtocolBufferException {
		try {
			message.parse(CodedInputStream.newInstance(bytes));
		} catch (InvalidProtocolBufferException e) {
			throw e;
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e);
		}
		return message;
	}

	static <T extends ProtoMessage> T readMessage(CodedInputStream in, T message) throws IOException {
		int limit = in.pushLimit(in.readRawVarint32());
		message.parse(in);
		in.popLimit(limit);
		return message;
	}

	static void writeMessage(CodedOutputStream out, int field, ProtoMessage message) throws IOException {
		if (message != null) {
			out.writeByteArray(field, message.toByteArray());
		}
	}

	static void writeBytes(CodedOutputStream out, int field, ByteString value) throws IOException {
		if (value != null) {
			out.writeBytes(field, value);
		}
	}
}
