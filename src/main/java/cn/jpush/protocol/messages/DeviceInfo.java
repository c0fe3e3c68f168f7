/*
 * Device description message with an int platform and version plus a byte-string alias and token
 * at fields 1 to 4, carried as payload field 8, and read back one tag at a time.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 8 body: platform, version, alias and token.
 */
public final class DeviceInfo extends ProtoMessage {

	int platform;
	int version;
	ByteString alias;
	ByteString token;

	public static DeviceInfoBuilder newBuilder() {
		return new DeviceInfoBuilder();
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Both ints are written unconditionally, zero included.
		out.writeInt32(1, platform);
		out.writeInt32(2, version);
		writeBytes(out, 3, alias);
		writeBytes(out, 4, token);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Unrecognised fields return false, and later duplicates overwrite earlier values.
		switch (field) {
			case 1:
				platform = in.readInt32();
				return true;
			case 2:
				version = in.readInt32();
				return true;
			case 3:
				alias = in.readBytes();
				return true;
			case 4:
				token = in.readBytes();
				return true;
			default:
				return false;
		}
	}
}
