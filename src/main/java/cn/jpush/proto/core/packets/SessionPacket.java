package cn.jpush.proto.core.packets;

import cn.jpush.protocol.messages.Header;
import cn.jpush.protocol.messages.Payload;
import cn.jpush.protocol.messages.ProtoPacket;
import com.google.protobuf.ByteString;

/**
 * A session message: its id, the app key and a JSON body of data and group.
 */
public class SessionPacket extends Packet {

	private final long msgId;

	private final String appKey;

	private final String body;

	public SessionPacket(long msgId, String appKey, String body) {
		this.msgId = msgId;
		this.appKey = appKey;
		this.body = body;
	}

	/**
	 * No protocol type is known for a session message: the frame has type 0, the message id as request
	 * id and the JSON body as header data.
	 */
	@Override
	public byte[] toByteArray() {
		return ProtoPacket.newBuilder()
				.setHeader(Header.newBuilder().setType(0).setVersion(1).setRequestId(msgId)
						.setData(ByteString.copyFromUtf8(body)).build())
				.setPayload(Payload.newBuilder().build())
				.build().toByteArray();
	}
}
