/*
 * Connection settings message: a 64-bit id, the server address as raw bytes, and an int port and
 * interval at fields 1 to 4, carried as payload field 13, with getters for each.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Type 13 body, sent by the server: id, server address, port and heartbeat interval.
 */
public final class ConnectConfig extends ProtoMessage {

	long id;
	ByteString server;
	int port;
	int interval;

	public static ConnectConfigBuilder newBuilder() {
		return new ConnectConfigBuilder();
	}

	public long getId() {
		return id;
	}

	public ByteString getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	public int getInterval() {
		return interval;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// The numeric fields are always written, so zero values still appear on the wire.
		out.writeInt64(1, id);
		writeBytes(out, 2, server);
		out.writeInt32(3, port);
		out.writeInt32(4, interval);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Server stays null when the frame omits field 2, and the numeric fields stay zero; an
		// unknown tag returns false.
		switch (field) {
			case 1:
				id = in.readInt64();
				return true;
			case 2:
				server = in.readBytes();
				return true;
			case 3:
				port = in.readInt32();
				return true;
			case 4:
				interval = in.readInt32();
				return true;
			default:
				return false;
		}
	}
}
