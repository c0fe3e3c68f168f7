/*
 * Message with an int style and byte-string title, content and extra at fields 1 to 4, carried as
 * payload field 1. ConnectBuilder fills the package-private fields, write emits them in
 * field-number order, and read sets one field per recognised tag.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 1 body: style, title, content and extra.
 */
public final class Connect extends ProtoMessage {

	int style;
	ByteString title;
	ByteString content;
	ByteString extra;

	public static ConnectBuilder newBuilder() {
		return new ConnectBuilder();
	}

	public int getStyle() {
		return style;
	}

	public ByteString getTitle() {
		return title;
	}

	public ByteString getContent() {
		return content;
	}

	public ByteString getExtra() {
		return extra;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Style is written even when it is zero, because writeInt32 is called unconditionally.
		out.writeInt32(1, style);
		writeBytes(out, 2, title);
		writeBytes(out, 3, content);
		writeBytes(out, 4, extra);
	}

	/**
	 * Unknown field numbers return false, and a repeated tag overwrites the earlier value.
	 */
	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				style = in.readInt32();
				return true;
			case 2:
				title = in.readBytes();
				return true;
			case 3:
				content = in.readBytes();
				return true;
			case 4:
				extra = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
