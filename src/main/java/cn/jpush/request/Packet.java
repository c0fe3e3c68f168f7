/*
 * Holds one protocol frame (type, version, request id, optional data string, typed body and
 * metadata) and converts it to and from the ProtoPacket protobuf wrapper. Request subclasses
 * create outgoing packets through the five-argument constructor. toProto turns such a packet into
 * a Header plus a Payload, filling the slot chosen by type. The byte-array constructor parses
 * incoming frames the other way, picking the body getter by the header type. The type number is
 * the key both directions share, so a message type needs a case in both switches to round-trip.
 * index and tag are read only by toString.
 */
package cn.jpush.request;

import cn.jpush.core.net.log.ProtocolLog;
import cn.jpush.protocol.messages.ClientIds;
import cn.jpush.protocol.messages.Connect;
import cn.jpush.protocol.messages.ConnectConfig;
import cn.jpush.protocol.messages.DeviceInfo;
import cn.jpush.protocol.messages.Disconnect;
import cn.jpush.protocol.messages.ErrorReport;
import cn.jpush.protocol.messages.GroupIds;
import cn.jpush.protocol.messages.Header;
import cn.jpush.protocol.messages.HeaderBuilder;
import cn.jpush.protocol.messages.Heartbeat;
import cn.jpush.protocol.messages.IdCount;
import cn.jpush.protocol.messages.LocalNotification;
import cn.jpush.protocol.messages.MessageId;
import cn.jpush.protocol.messages.Notification;
import cn.jpush.protocol.messages.PacketBuilder;
import cn.jpush.protocol.messages.PacketMeta;
import cn.jpush.protocol.messages.Payload;
import cn.jpush.protocol.messages.PayloadBuilder;
import cn.jpush.protocol.messages.PlatformInfo;
import cn.jpush.protocol.messages.ProtoPacket;
import cn.jpush.protocol.messages.Push;
import cn.jpush.protocol.messages.Qos;
import cn.jpush.protocol.messages.RemoveIds;
import cn.jpush.protocol.messages.Schedule;
import cn.jpush.protocol.messages.StateChange;
import cn.jpush.protocol.messages.TagAlias;
import com.google.protobuf.InvalidProtocolBufferException;

public final class Packet {
	
	/**
	 * Decoded once at class load. The entries are used as fixed text in log lines and in toString.
	 */
	private static final String[] strings = decode(new String[] {"", "", "", "", "", "", "", "", "", ""});
	
	// 协议类型
	int type;
	
	// 协议版本号
	int version;
	
	// 请求响应标识ID
	long requestId;
	
	// 附加字段
	String data;
	
	// 协议字段
	Object body;
	
	// 协议公共字段
	PacketMeta meta;
	
	/**
	 * -1 means no index. toString prints the index, and the tag, only when index is 0 or more.
	 */
	int index = -1;
	
	String tag;
	
	// XOR-decodes the obfuscated string table with a five-value key cycle
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 15;
						break;
					case 1:
						key = 29;
						break;
					case 2:
						key = 104;
						break;
					case 3:
						key = 65;
						break;
					default:
						key = 103;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
	
	/**
	 * Used by every Request.build. meta stays null and index stays -1 for packets made this way.
	 */
	public Packet(int type, int version, long requestId, String data, Object body) {
		this.type = type;
		this.version = 1;
		this.requestId = requestId;
		this.data = data;
		this.body = body;
	}
	
	/**
	 * Malformed bytes make parseFrom throw InvalidProtocolBufferException before any field is
	 * assigned.
	 */
	public Packet(byte[] bytes) throws InvalidProtocolBufferException {
		ProtoPacket wrapper = ProtoPacket.parseFrom(bytes);
		Header header = wrapper.getHeader();
		Payload payload = wrapper.getPayload();
		// 设置报头部分
		this.type = header.getType();
		this.version = header.getVersion();
		this.requestId = header.getRequestId();
		// A non-null data ByteString from the header is decoded as UTF-8 text.
		this.data = header.getData() != null ? header.getData().toStringUtf8() : null;
		
		// 设置主体部分
		this.meta = payload.getMeta();
		switch (this.type) {
			case 1:
				this.body = payload.getConnect();
				break;
			case 2:
				this.body = payload.getDisconnect();
				break;
			case 3:
				this.body = payload.getPush();
				break;
			case 4:
				this.body = payload.getNotification();
				break;
			case 5:
				this.body = payload.getTagAlias();
				break;
			case 6:
				this.body = payload.getMessageId();
				break;
			case 7:
				this.body = payload.getQos();
				break;
			case 8:
				this.body = payload.getDeviceInfo();
				break;
			case 9:
				this.body = payload.getHeartbeat();
				break;
			case 10:
				this.body = payload.getRemoveIds();
				break;
			case 11:
				this.body = payload.getIdCount();
				break;
			case 12:
				this.body = payload.getSchedule();
				break;
			case 13:
				this.body = payload.getConnectConfig();
				break;
			case 14:
				this.body = payload.getStateChange();
				break;
			case 15:
				this.body = payload.getLocalNotification();
				break;
			case 16:
				this.body = payload.getPlatformInfo();
				break;
			case 18:
				this.body = payload.getClientIds();
				break;
			case 19:
				this.body = payload.getGroupIds();
				break;
			case 23:
				this.body = payload.getErrorReport();
				break;
			// Types without a case, such as 17, leave body null and only print the type; the
			// packet is still constructed.
			default:
				System.out.println(strings[0] + strings[1] + this.type);
				break;
		}
	}
	
	/**
	 * 将请求转换为协议串
	 * @return 协议串
	 */
	public final ProtoPacket toProto() {
		HeaderBuilder headerbuilder = Header.newBuilder()
				.setType(type).setVersion(version).setRequestId(requestId);
		// Null, empty or whitespace-only data is left out of the header, so data of "  " adds no
		// data field. Otherwise the untrimmed string is sent.
		if (data != null && !"".equalsIgnoreCase(data.trim())) {
			headerbuilder.setData(com.google.protobuf.ByteString.copyFromUtf8(data));
		}
		PacketBuilder packetBuilder = ProtoPacket.newBuilder().setHeader(headerbuilder.build());
		PayloadBuilder payloadbuilder = Payload.newBuilder();
		if (meta != null) {
			payloadbuilder.setMeta(meta);
		}
		// With a null body the payload carries only meta, if set. Otherwise body is cast to the
		// class for its type, and a body of the wrong class throws ClassCastException; type 9, for
		// example, needs a Heartbeat.
		if (body != null) {
			switch (type) {
				case 1:
					payloadbuilder.setConnect((Connect) body);
					break;
				case 2:
					payloadbuilder.setDisconnect((Disconnect) body);
					break;
				case 3:
					payloadbuilder.setPush((Push) body);
					break;
				case 4:
					payloadbuilder.setNotification((Notification) body);
					break;
				case 5:
					payloadbuilder.setTagAlias((TagAlias) body);
					break;
				case 6:
					payloadbuilder.setMessageId((MessageId) body);
					break;
				case 7:
					payloadbuilder.setQos((Qos) body);
					break;
				case 8:
					payloadbuilder.setDeviceInfo((DeviceInfo) body);
					break;
				case 9:
					payloadbuilder.setHeartbeat((Heartbeat) body);
					break;
				case 10:
					payloadbuilder.setRemoveIds((RemoveIds) body);
					break;
				case 11:
					payloadbuilder.setIdCount((IdCount) body);
					break;
				case 12:
					payloadbuilder.setSchedule((Schedule) body);
					break;
				case 13:
					payloadbuilder.setConnectConfig((ConnectConfig) body);
					break;
				case 18:
					payloadbuilder.setClientIds((ClientIds) body);
					break;
				case 19:
					payloadbuilder.setGroupIds((GroupIds) body);
					break;
				case 16:
					payloadbuilder.setPlatformInfo((PlatformInfo) body);
					break;
				case 14:
					payloadbuilder.setStateChange((StateChange) body);
					break;
				case 15:
					payloadbuilder.setLocalNotification((LocalNotification) body);
					break;
				case 23:
					payloadbuilder.setErrorReport((ErrorReport) body);
					break;
				// An unmatched type is logged as an error, and the payload is sent with no body
				// slot filled.
				default:
					ProtocolLog.error(strings[9] + type);
					break;
			}
		}
		// The payload is always attached, even when it holds neither meta nor body.
		return packetBuilder.setPayload(payloadbuilder.build()).build();
	}
	
	/**
	 * 获取协议类型
	 * @return 协议类型
	 */
	public final int getType() {
		return type;
	}
	
	/**
	 * 获取协议字段
	 * @return 协议字段
	 */
	public final Object getBody() {
		// The runtime class follows getType(). Callers cast it to the matching message, as
		// ResponseHandler does for types 13 and 14.
		return body;
	}
	
	/**
	 * 获取协议公共字段
	 * @return 协议公共字段
	 */
	public final PacketMeta getMeta() {
		return meta;
	}
	
	@Override
	public final String toString() {
		// Type, version, requestId and data always appear. The index and tag parts and the body's
		// own toString are appended only when present.
		return new StringBuilder(strings[5]).append(type).append(strings[4]).append(version).append(strings[6]).append(requestId).append(strings[8])
				.append(data).append(index >= 0 ? strings[2] + index : "")
				.append(index >= 0 && tag != null ? strings[7] + tag : "")
				.append(body != null ? strings[3] + body.toString() : "").toString();
	}
}
