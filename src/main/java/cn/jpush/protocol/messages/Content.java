/*
 * Message with one byte-string text at field 1; Notification nests it at its own field 2.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Text content of a push or a notification.
 */
public final class Content extends ProtoMessage {

	ByteString text;

	public static ContentBuilder newBuilder() {
		return new ContentBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, text);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Any other field number returns false, and a repeated field 1 leaves the last text.
		switch (field) {
			case 1:
				text = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
