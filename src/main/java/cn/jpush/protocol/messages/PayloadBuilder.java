/*
 * Chained builder for Payload: each setter assigns the meta or one body field on a single held
 * instance and returns the builder, and build hands that instance back.
 */
package cn.jpush.protocol.messages;

/**
 * Builds a {@link Payload}.
 */
public final class PayloadBuilder {

	/**
	 * One instance is shared by every setter and returned by build without copying, so a builder
	 * reused after build keeps changing the Payload it already returned.
	 */
	private final Payload message = new Payload();

	/**
	 * The setters only assign; setting the same body twice keeps the last value, and nothing stops
	 * several bodies being set at once.
	 */
	public PayloadBuilder setMeta(PacketMeta meta) {
		message.meta = meta;
		return this;
	}

	public PayloadBuilder setConnect(Connect connect) {
		message.connect = connect;
		return this;
	}

	public PayloadBuilder setDisconnect(Disconnect disconnect) {
		message.disconnect = disconnect;
		return this;
	}

	public PayloadBuilder setPush(Push push) {
		message.push = push;
		return this;
	}

	public PayloadBuilder setNotification(Notification notification) {
		message.notification = notification;
		return this;
	}

	public PayloadBuilder setTagAlias(TagAlias tagAlias) {
		message.tagAlias = tagAlias;
		return this;
	}

	public PayloadBuilder setMessageId(MessageId messageId) {
		message.messageId = messageId;
		return this;
	}

	public PayloadBuilder setQos(Qos qos) {
		message.qos = qos;
		return this;
	}

	public PayloadBuilder setDeviceInfo(DeviceInfo deviceInfo) {
		message.deviceInfo = deviceInfo;
		return this;
	}

	public PayloadBuilder setHeartbeat(Heartbeat heartbeat) {
		message.heartbeat = heartbeat;
		return this;
	}

	public PayloadBuilder setRemoveIds(RemoveIds removeIds) {
		message.removeIds = removeIds;
		return this;
	}

	public PayloadBuilder setIdCount(IdCount idCount) {
		message.idCount = idCount;
		return this;
	}

	public PayloadBuilder setSchedule(Schedule schedule) {
		message.schedule = schedule;
		return this;
	}

	/**
	 * SessionPacket calls newBuilder().build() with no setter, so its Payload has every field
	 * null.
	 */
	public PayloadBuilder setConnectConfig(ConnectConfig connectConfig) {
		message.connectConfig = connectConfig;
		return this;
	}

	public PayloadBuilder setStateChange(StateChange stateChange) {
		message.stateChange = stateChange;
		return this;
	}

	public PayloadBuilder setLocalNotification(LocalNotification localNotification) {
		message.localNotification = localNotification;
		return this;
	}

	public PayloadBuilder setPlatformInfo(PlatformInfo platformInfo) {
		message.platformInfo = platformInfo;
		return this;
	}

	public PayloadBuilder setClientIds(ClientIds clientIds) {
		message.clientIds = clientIds;
		return this;
	}

	public PayloadBuilder setGroupIds(GroupIds groupIds) {
		message.groupIds = groupIds;
		return this;
	}

	public PayloadBuilder setErrorReport(ErrorReport errorReport) {
		message.errorReport = errorReport;
		return this;
	}

	/**
	 * Returns the held Payload, in which unset fields stay null.
	 */
	public Payload build() {
		return message;
	}
}
