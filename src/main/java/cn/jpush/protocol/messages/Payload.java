/*
 * Envelope message holding the shared PacketMeta and nineteen typed bodies, each bound to a fixed
 * protobuf field number. PayloadBuilder assigns the fields, write hands each one with its number
 * to writeMessage, and read builds a new message of the matching class for each recognised tag. A
 * sender sets the body for its type; SessionPacket, for example, sends one with no field set.
 */
package cn.jpush.protocol.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;

/**
 * Packet payload: the common meta and the body set under its protocol type (field number = type).
 */
public final class Payload extends ProtoMessage {

	/**
	 * Meta sits at field 30, outside the range of body numbers, so it never shares a number with a
	 * body type.
	 */
	PacketMeta meta;
	/**
	 * The body fields follow in field-number order from 1 to 16, then 18, 19 and 23; numbers 17
	 * and 20 to 22 have no field here.
	 */
	Connect connect;
	Disconnect disconnect;
	Push push;
	Notification notification;
	TagAlias tagAlias;
	MessageId messageId;
	Qos qos;
	DeviceInfo deviceInfo;
	Heartbeat heartbeat;
	RemoveIds removeIds;
	IdCount idCount;
	Schedule schedule;
	ConnectConfig connectConfig;
	StateChange stateChange;
	LocalNotification localNotification;
	PlatformInfo platformInfo;
	ClientIds clientIds;
	GroupIds groupIds;
	ErrorReport errorReport;

	public static PayloadBuilder newBuilder() {
		return new PayloadBuilder();
	}

	/**
	 * Each getter returns the field as stored, which is null when that body was neither set nor
	 * read.
	 */
	public PacketMeta getMeta() {
		return meta;
	}

	public Connect getConnect() {
		return connect;
	}

	public Disconnect getDisconnect() {
		return disconnect;
	}

	public Push getPush() {
		return push;
	}

	public Notification getNotification() {
		return notification;
	}

	public TagAlias getTagAlias() {
		return tagAlias;
	}

	public MessageId getMessageId() {
		return messageId;
	}

	public Qos getQos() {
		return qos;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public Heartbeat getHeartbeat() {
		return heartbeat;
	}

	public RemoveIds getRemoveIds() {
		return removeIds;
	}

	public IdCount getIdCount() {
		return idCount;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public ConnectConfig getConnectConfig() {
		return connectConfig;
	}

	public StateChange getStateChange() {
		return stateChange;
	}

	public LocalNotification getLocalNotification() {
		return localNotification;
	}

	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}

	public ClientIds getClientIds() {
		return clientIds;
	}

	public GroupIds getGroupIds() {
		return groupIds;
	}

	public ErrorReport getErrorReport() {
		return errorReport;
	}

	@Override
	void write(CodedOutputStream out) throws IOException {
		// Meta is written first even though its number is 30; read dispatches by number and not by
		// position, so this order affects only the byte layout.
		writeMessage(out, 30, meta);
		writeMessage(out, 1, connect);
		writeMessage(out, 2, disconnect);
		writeMessage(out, 3, push);
		writeMessage(out, 4, notification);
		writeMessage(out, 5, tagAlias);
		writeMessage(out, 6, messageId);
		writeMessage(out, 7, qos);
		writeMessage(out, 8, deviceInfo);
		writeMessage(out, 9, heartbeat);
		writeMessage(out, 10, removeIds);
		writeMessage(out, 11, idCount);
		writeMessage(out, 12, schedule);
		writeMessage(out, 13, connectConfig);
		writeMessage(out, 14, stateChange);
		writeMessage(out, 15, localNotification);
		writeMessage(out, 16, platformInfo);
		writeMessage(out, 18, clientIds);
		writeMessage(out, 19, groupIds);
		writeMessage(out, 23, errorReport);
	}

	@Override
	boolean read(int field, CodedInputStream in) throws IOException {
		// Dispatches on the field number; for example, an entry tagged 9 lands in heartbeat, while
		// a tag of 17 or 20 falls to default.
		switch (field) {
			case 30:
				// A new instance is built for each entry, so a second entry with the same number
				// replaces the first rather than merging with it.
				meta = readMessage(in, new PacketMeta());
				return true;
			case 1:
				connect = readMessage(in, new Connect());
				return true;
			case 2:
				disconnect = readMessage(in, new Disconnect());
				return true;
			case 3:
				push = readMessage(in, new Push());
				return true;
			case 4:
				notification = readMessage(in, new Notification());
				return true;
			case 5:
				tagAlias = readMessage(in, new TagAlias());
				return true;
			case 6:
				messageId = readMessage(in, new MessageId());
				return true;
			case 7:
				qos = readMessage(in, new Qos());
				return true;
			case 8:
				deviceInfo = readMessage(in, new DeviceInfo());
				return true;
			case 9:
				heartbeat = readMessage(in, new Heartbeat());
				return true;
			case 10:
				removeIds = readMessage(in, new RemoveIds());
				return true;
			case 11:
				idCount = readMessage(in, new IdCount());
				return true;
			case 12:
				schedule = readMessage(in, new Schedule());
				return true;
			case 13:
				connectConfig = readMessage(in, new ConnectConfig());
				return true;
			case 14:
				stateChange = readMessage(in, new StateChange());
				return true;
			case 15:
				localNotification = readMessage(in, new LocalNotification());
				return true;
			case 16:
				platformInfo = readMessage(in, new PlatformInfo());
				return true;
			case 18:
				clientIds = readMessage(in, new ClientIds());
				return true;
			case 19:
				groupIds = readMessage(in, new GroupIds());
				return true;
			case 23:
				errorReport = readMessage(in, new ErrorReport());
				return true;
			// Unknown numbers return false.
			default:
				return false;
		}
	}
}
