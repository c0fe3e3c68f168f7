/*
 * Type 14 body: a repeated list of StateItem entries. Each entry is written as its own field-1
 * nested message, and read appends them in arrival order.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Type 14 body, sent by the server: the changed states.
 */
public final class StateChange extends ProtoMessage {

	final List<StateItem> items = new ArrayList<>();

	public static StateChangeBuilder newBuilder() {
		return new StateChangeBuilder();
	}

	/**
	 * Returns the live list, so a caller's changes alter what write emits; null entries are left
	 * out on write.
	 */
	public List<StateItem> getItemsList() {
		return items;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		for (StateItem item : items) {
			writeMessage(out, 1, item);
		}
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				items.add(readMessage(in, new StateItem()));
				return true;
			default:
				return false;
		}
	}
}
