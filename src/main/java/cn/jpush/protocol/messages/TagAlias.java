/*
 * Type 5 body: a 64-bit message id, a 32-bit sequence, and three optional byte fields alias, tags
 * and extra, built with TagAliasBuilder.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 5 body: message id, sequence, alias, tags and extra.
 */
public final class TagAlias extends ProtoMessage {

	long msgId;
	int sequence;
	ByteString alias;
	ByteString tags;
	ByteString extra;

	public static TagAliasBuilder newBuilder() {
		return new TagAliasBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// msgId and sequence are always written. Each byte field is written only when it is not
		// null, and a field absent on read stays null.
		out.writeInt64(1, msgId);
		out.writeInt32(2, sequence);
		writeBytes(out, 3, alias);
		writeBytes(out, 4, tags);
		writeBytes(out, 5, extra);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				msgId = in.readInt64();
				return true;
			case 2:
				sequence = in.readInt32();
				return true;
			case 3:
				alias = in.readBytes();
				return true;
			case 4:
				tags = in.readBytes();
				return true;
			case 5:
				extra = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
