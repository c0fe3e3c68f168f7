/*
 * Type 16 body with no known fields: write emits nothing, and read rejects every field so
 * ProtoMessage.parse skips it.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 16 body; no field is known.
 */
public final class PlatformInfo extends ProtoMessage {

	@Override
	void write(CodedOutputStream out) throws IOException {
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		return false;
	}
}
