/*
 * Message holding a list of 64-bit ids as repeated field 1, carried as payload field 19;
 * GroupIdsBuilder fills the list.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 19 body: ids.
 */
public final class GroupIds extends ProtoMessage {

	final List<Long> ids = new ArrayList<>();

	public static GroupIdsBuilder newBuilder() {
		return new GroupIdsBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// One field-1 entry per id, in list order, and none for an empty list; read appends one
		// per entry, so the order round-trips.
		for (long id : ids) {
			out.writeInt64(1, id);
		}
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				ids.add(in.readInt64());
				return true;
			default:
				return false;
		}
	}
}
