/*
 * One entry of a StateChange: name bytes, a 32-bit state, and a 64-bit id and time.
 * StateItemBuilder sets these fields, and the getters read them back after parsing.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * One state of a type 14 change: name, state, id and time.
 */
public final class StateItem extends ProtoMessage {

	ByteString name;
	int state;
	long id;
	long time;

	public static StateItemBuilder newBuilder() {
		return new StateItemBuilder();
	}

	public ByteString getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public long getId() {
		return id;
	}

	public long getTime() {
		return time;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// name is written only when not null, so a decoded item has a null name when the sender
		// left it out. state, id and time are always written, zeros included.
		writeBytes(out, 1, name);
		out.writeInt32(2, state);
		out.writeInt64(3, id);
		out.writeInt64(4, time);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		switch (field) {
			case 1:
				name = in.readBytes();
				return true;
			case 2:
				state = in.readInt32();
				return true;
			case 3:
				id = in.readInt64();
				return true;
			case 4:
				time = in.readInt64();
				return true;
			default:
				return false;
		}
	}
}
