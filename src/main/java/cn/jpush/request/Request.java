package cn.jpush.request;

import cn.jpush.core.net.packet.PacketEnvelope;

public abstract class Request {
	
	private static final String logPrefix = decode("");
	
	@com.google.gson.annotations.Expose
	protected long sessionId = 0;
	
	@com.google.gson.annotations.Expose
	protected long timeout = 0;
	
	protected static com.google.gson.Gson gson;
	
	static {
		gson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}
	
	// XOR-decodes an obfuscated string with a five-value key cycle
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 57;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Create an instance of the request
	 * @param jsonRequest request data
	 * @param type request type
	 * @return request instance, or null for an unsupported type
	 */
	public static Request create(String jsonRequest, int type) {
		Class<? extends Request> clazz = null;
		switch (type) {
			case 1:
				clazz = LocalNotificationRequest.class;
				break;
			case 2:
				clazz = AliasRequest.class;
				break;
			case 3:
				clazz = PushRequest.class;
				break;
			case 4:
				clazz = NotificationRequest.class;
				break;
			case 5:
				clazz = TagAliasRequest.class;
				break;
			case 6:
				clazz = MessageIdRequest.class;
				break;
			case 7:
				clazz = QosRequest.class;
				break;
			case 8:
				clazz = DeviceInfoRequest.class;
				break;
			case 9:
				clazz = HeartbeatRequest.class;
				break;
			case 10:
				clazz = RemoveIdsRequest.class;
				break;
			case 11:
				clazz = IdCountRequest.class;
				break;
			case 12:
				clazz = ScheduleRequest.class;
				break;
			case 18:
				clazz = ClientIdsRequest.class;
				break;
			case 19:
				clazz = GroupIdsRequest.class;
				break;
			case 23:
				clazz = ReportRequest.class;
				break;
			default:
				System.out.println(logPrefix + type);
				return null;
		}
		return gson.fromJson(jsonRequest, clazz);
	}
	
	/**
	 * Create a packet containing the request data
	 * @param data append request data
	 * @return packet
	 */
	public final PacketEnvelope toPacket(String data) {
		return new PacketEnvelope(sessionId, build(timeout, data));
	}
	
	/**
	 * Create a protocol packet
	 * @param timeout request id written into the packet header
	 * @param data append request data
	 * @return packet
	 */
	abstract Packet build(long timeout, String data);
}
