/*
 * Chained builder for DeviceInfo: the setters write platform, version, alias and token straight
 * into one held instance, and build hands back that instance without copying, so it is not frozen.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.ByteString;

/**
 * Builds a {@link DeviceInfo}.
 */
public final class DeviceInfoBuilder {

	private final DeviceInfo message = new DeviceInfo();

	public DeviceInfoBuilder setPlatform(int platform) {
		message.platform = platform;
		return this;
	}

	public DeviceInfoBuilder setVersion(int version) {
		message.version = version;
		return this;
	}

	public DeviceInfoBuilder setAlias(ByteString alias) {
		message.alias = alias;
		return this;
	}

	public DeviceInfoBuilder setToken(ByteString token) {
		message.token = token;
		return this;
	}

	public DeviceInfo build() {
		return message;
	}
}
