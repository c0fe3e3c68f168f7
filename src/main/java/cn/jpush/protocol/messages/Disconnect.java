/*
 * Message with one byte-string alias at field 1, carried as payload field 2; DisconnectBuilder
 * sets it and write/read map it to the wire.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 2 body: alias.
 */
public final class Disconnect extends ProtoMessage {

	ByteString alias;

	public static DisconnectBuilder newBuilder() {
		return new DisconnectBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, alias);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Other field numbers return false, and a repeated field 1 keeps the last alias.
		switch (field) {
			case 1:
				alias = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
