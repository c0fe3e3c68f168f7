/*
 * Tests of Request.create and the Packet wire format. requests() maps each supported type number
 * to the Request subclass it should give and that type's JSON fields. create() wraps those fields,
 * together with a shared session id and timeout, into one JSON object. The tests check that
 * parsing picks the right subclass and that every request, once made into a PacketEnvelope,
 * survives protobuf encoding and decoding byte for byte. They also check that ProtoResponse reads
 * received frames, skips unknown fields and gives null for bad bytes.
 */
package cn.jpush.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;
import cn.jpush.core.net.packet.PacketEnvelope;
import cn.jpush.core.net.packet.ProtoResponse;
import cn.jpush.protocol.messages.ConnectConfig;
import cn.jpush.protocol.messages.Header;
import cn.jpush.protocol.messages.Payload;
import cn.jpush.protocol.messages.ProtoPacket;
import cn.jpush.protocol.messages.StateChange;
import cn.jpush.protocol.messages.StateItem;
import com.google.protobuf.ByteString;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestPacketTest {

	/**
	 * Every request shares sessionId 5 and timeout 77. The envelope's request id is the session
	 * id, while on the wire the timeout shows up as the packet's requestId.
	 */
	private static final String BASE = "\"sessionId\":5,\"timeout\":77";

	/** JSON of each supported type and the request class it gives. */
	private static Map<Integer, Object[]> requests() {
		// Types 7 and 12 carry only a field no request reads, so parsing must ignore unknown keys.
		// Numbers 13 to 17 and 20 to 22 have no entry.
		Map<Integer, Object[]> map = new LinkedHashMap<>();
		map.put(1, new Object[] {LocalNotificationRequest.class, "\"title\":\"t\",\"content\":\"c\",\"style\":2,\"extra\":\"x\""});
		map.put(2, new Object[] {AliasRequest.class, "\"alias\":\"a\""});
		map.put(3, new Object[] {PushRequest.class, "\"msgId\":3,\"content\":\"c\""});
		map.put(4, new Object[] {NotificationRequest.class, "\"msgId\":4,\"content\":\"c\""});
		map.put(5, new Object[] {TagAliasRequest.class, "\"msgId\":1,\"alias\":\"a\",\"tags\":\"t1,t2\",\"sequence\":4,\"extra\":\"e\""});
		map.put(6, new Object[] {MessageIdRequest.class, "\"msgId\":6"});
		map.put(7, new Object[] {QosRequest.class, "\"unknown\":1"});
		map.put(8, new Object[] {DeviceInfoRequest.class, "\"alias\":\"a\",\"token\":\"tk\",\"platform\":1,\"version\":2"});
		map.put(9, new Object[] {HeartbeatRequest.class, "\"msgId\":9"});
		map.put(10, new Object[] {RemoveIdsRequest.class, "\"msgId\":10,\"ids\":[1,2]"});
		map.put(11, new Object[] {IdCountRequest.class, "\"msgId\":11,\"ids\":[3,4,5]"});
		map.put(12, new Object[] {ScheduleRequest.class, "\"unknown\":1"});
		map.put(18, new Object[] {ClientIdsRequest.class, "\"ids\":[6]"});
		map.put(19, new Object[] {GroupIdsRequest.class, "\"ids\":[7,8]"});
		map.put(23, new Object[] {ReportRequest.class, "\"content\":\"err\""});
		return map;
	}

	private static Request create(int type) {
		// For type 2 this gives {"sessionId":5,"timeout":77,"alias":"a"}.
		return Request.create("{" + BASE + "," + requests().get(type)[1] + "}", type);
	}

	@Test
	public void createGivesTheRequestOfEachTypeWithItsJsonFields() {
		for (Map.Entry<Integer, Object[]> entry : requests().entrySet()) {
			Request request = create(entry.getKey());
			assertSame("type " + entry.getKey(), entry.getValue()[0], request.getClass());
			assertEquals(5, request.sessionId);
			assertEquals(77, request.timeout);
		}
		TagAliasRequest tagAlias = (TagAliasRequest) create(5);
		assertEquals("a", tagAlias.alias);
		assertEquals("t1,t2", tagAlias.tags);
		assertEquals(4, tagAlias.sequence);
		// The ids JSON array comes back as a list of longs.
		assertEquals(Arrays.asList(3L, 4L, 5L), ((IdCountRequest) create(11)).ids);
		// Type 17 has no request class, so create returns null.
		assertNull(Request.create("{}", 17));
	}

	@Test
	public void everyTypeSurvivesTheWireAndAnUnknownTypeIsLogged() throws Exception {
		for (int type : requests().keySet()) {
			// The app key passed here is read back as the decoded packet's data.
			PacketEnvelope envelope = create(type).toPacket("appKey");
			assertEquals(5, envelope.getRequestId());
			byte[] bytes = envelope.getPacket().toProto().toByteArray();
			Packet packet = new Packet(bytes);
			assertEquals(type, packet.getType());
			assertEquals(77, packet.requestId);
			assertEquals("appKey", packet.data);
			assertSame("type " + type, envelope.getPacket().body.getClass(), packet.getBody().getClass());
			// every field read back is written again
			assertArrayEquals("type " + type, bytes, packet.toProto().toByteArray());
		}
		// A data string of one space comes back as null after a round trip.
		assertNull(new Packet(new Packet(9, 1, 1, " ", null).toProto().toByteArray()).data);

		// Type 99 has no body mapping; toProto returns after logging the type number at error
		// level.
		new Packet(99, 1, 1, null, new Object()).toProto();
		assertEquals(Log.ERROR, ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).type);
		assertEquals("99", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);
	}

	@Test
	public void aReceivedFrameGivesItsPacketAndRequestId() throws Exception {
		// Builds a type-14 frame with request id 42 that carries one state item.
		StateChange states = StateChange.newBuilder()
				.addItem(StateItem.newBuilder().setName(ByteString.copyFromUtf8("tag")).setState(1).setId(2).setTime(3).build())
				.build();
		byte[] frame = ProtoPacket.newBuilder()
				.setHeader(Header.newBuilder().setType(14).setVersion(1).setRequestId(42).build())
				.setPayload(Payload.newBuilder().setStateChange(states).build()).build().toByteArray();
		// a field this reader does not know (number 9, varint 1) is skipped
		byte[] withUnknown = Arrays.copyOf(frame, frame.length + 2);
		// A protobuf tag byte is the field number shifted left by three, with the wire type (0,
		// varint) in the low bits: 9 << 3 = 72, followed by the value 1.
		withUnknown[frame.length] = 9 << 3;
		withUnknown[frame.length + 1] = 1;

		ProtoResponse response = new ProtoResponse(withUnknown);
		assertEquals(14, response.getPacket().getType());
		assertEquals(42, response.getHead().getRequestId());
		StateItem item = ((StateChange) response.getPacket().getBody()).getItemsList().get(0);
		assertEquals("tag", item.getName().toStringUtf8());
		assertEquals(3, item.getTime());

		ConnectConfig config = ConnectConfig.newBuilder().setId(1).setServer(ByteString.copyFromUtf8("127.0.0.1"))
				.setPort(3000).setInterval(290).build();
		// Type 13 carries a ConnectConfig, and encoding with Packet and decoding with
		// ProtoResponse keeps the server, port and interval.
		response = new ProtoResponse(new Packet(13, 1, 7, null, config).toProto().toByteArray());
		config = (ConnectConfig) response.getPacket().getBody();
		assertEquals("127.0.0.1", config.getServer().toStringUtf8());
		assertEquals(3000, config.getPort());
		assertEquals(290, config.getInterval());

		// A lone 0xff byte is not a valid frame, so getPacket gives null.
		assertNull(new ProtoResponse(new byte[] {(byte) 0xff}).getPacket());
	}
}
