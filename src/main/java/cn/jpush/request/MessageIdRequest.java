/*
 * Sends msgId in a MessageId message as a type-6 Packet, with the timeout value as the request id.
 */
package cn.jpush.request;

public class MessageIdRequest extends Request {
	
	@com.google.gson.annotations.Expose
	long msgId;
	
	@Override
	final Packet build(long timeout, String data) {
		cn.jpush.protocol.messages.MessageIdBuilder builder = cn.jpush.protocol.messages.MessageId.newBuilder().setMsgId(msgId);
		return new Packet(6, 1, timeout, data, builder.build());
	}
}
