/*
 * Type 10 body: a message id, a repeated list of ids and a count, filled through RemoveIdsBuilder.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 10 body: message id, ids and their count.
 */
public final class RemoveIds extends ProtoMessage {

	long msgId;
	final List<Long> ids = new ArrayList<>();
	int count;

	public static RemoveIdsBuilder newBuilder() {
		return new RemoveIdsBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		out.writeInt64(1, msgId);
		// Each id goes out as its own field-2 entry, and read appends one per entry, so order is
		// kept.
		for (long id : ids) {
			out.writeInt64(2, id);
		}
		// count is written as set and is not checked against ids.size().
		out.writeInt32(3, count);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				msgId = in.readInt64();
				return true;
			case 2:
				ids.add(in.readInt64());
				return true;
			case 3:
				count = in.readInt32();
				return true;
			default:
				return false;
		}
	}
}
