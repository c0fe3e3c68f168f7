/*
 * Message with a 64-bit message id, an int count and a repeated list of 64-bit ids at fields 1, 2
 * and 3, carried as payload field 11.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 11 body: message id, count and ids.
 */
public final class IdCount extends ProtoMessage {

	long msgId;
	int count;
	final List<Long> ids = new ArrayList<>();

	public static IdCountBuilder newBuilder() {
		return new IdCountBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		out.writeInt64(1, msgId);
		// Count is written as set and is not checked against ids; for example, count 5 with two
		// ids writes 5 and then two field-3 entries.
		out.writeInt32(2, count);
		for (long id : ids) {
			out.writeInt64(3, id);
		}
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				msgId = in.readInt64();
				return true;
			case 2:
				count = in.readInt32();
				return true;
			case 3:
				ids.add(in.readInt64());
				return true;
			default:
				return false;
		}
	}
}
