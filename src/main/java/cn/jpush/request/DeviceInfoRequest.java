/*
 * Builds a type-8 Packet carrying a DeviceInfo message from the platform, version, alias and token
 * fields that Gson fills from JSON.
 */
package cn.jpush.request;

public class DeviceInfoRequest extends Request {
	
	@com.google.gson.annotations.Expose
	String alias;
	
	@com.google.gson.annotations.Expose
	String token;
	
	@com.google.gson.annotations.Expose
	int platform;
	
	@com.google.gson.annotations.Expose
	int version;
	
	@Override
	protected final Packet build(long timeout, String data) {
		cn.jpush.protocol.messages.DeviceInfoBuilder builder = cn.jpush.protocol.messages.DeviceInfo.newBuilder().setPlatform(platform).setVersion(version);
		// Platform and version are ints and default to 0 when absent from the JSON. The string
		// fields are set only when non-null, so a missing alias or token leaves that field unset.
		if (alias != null) {
			builder.setAlias(com.google.protobuf.ByteString.copyFromUtf8(alias));
		}
		if (token != null) {
			builder.setToken(com.google.protobuf.ByteString.copyFromUtf8(token));
		}
		return new Packet(8, 1, timeout, data, builder.build());
	}
}
