/*
 * Message with one byte-string content at field 1, carried as payload field 23.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 23 body: content.
 */
public final class ErrorReport extends ProtoMessage {

	ByteString content;

	public static ErrorReportBuilder newBuilder() {
		return new ErrorReportBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, content);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Other field numbers return false, and a repeated field 1 keeps the last content.
		switch (field) {
			case 1:
				content = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
