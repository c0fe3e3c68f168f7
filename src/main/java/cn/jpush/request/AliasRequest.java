/*
 * Turns a JSON-filled alias into a type-2 Packet whose body is a Disconnect message; the caller's
 * timeout value becomes the packet's request id.
 */
package cn.jpush.request;

import cn.jpush.protocol.messages.Disconnect;
import cn.jpush.protocol.messages.DisconnectBuilder;

public class AliasRequest extends Request {

	@com.google.gson.annotations.Expose
	String alias;
	
	@Override
	final Packet build(long timeout, String data) {
		DisconnectBuilder builder = Disconnect.newBuilder();
		// Without an alias the Disconnect message is sent with that field unset.
		if (alias != null) {
			builder.setAlias(com.google.protobuf.ByteString.copyFromUtf8(alias));
		}
		return new Packet(2, 1, timeout, data, builder.build());
	}
}
