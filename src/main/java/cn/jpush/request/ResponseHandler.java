/*
 * Dispatches a decoded server response by its packet type. Connect and disconnect results update
 * SdkState. Connection-config and state-change bodies are copied into fresh protobuf messages and
 * posted to the caller's Handler. After the switch, the raw response bytes are broadcast through
 * IntentUtils, so every response with a non-null packet takes that second path whatever its type.
 */
package cn.jpush.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.SdkState;
import cn.jpush.android.helpers.ConnectionHelper;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.core.net.packet.PacketEnvelope;
import cn.jpush.core.net.packet.ProtoResponse;
import cn.jpush.core.net.packet.ReceivedPacket;
import cn.jpush.protocol.messages.ConnectConfig;
import cn.jpush.protocol.messages.PacketMeta;
import cn.jpush.protocol.messages.StateChange;
import cn.jpush.protocol.messages.StateChangeBuilder;
import cn.jpush.protocol.messages.StateItem;

public final class ResponseHandler {
	
	/**
	 * Decoded once at class load and used as log text. The last and third-from-last entries are
	 * passed to IntentUtils.broadcast.
	 */
	private static final String[] strings = decode(new String[] {"", "", "", "", "", "", "", "", ""});
	
	// XOR-decodes the obfuscated string table with a five-value key cycle
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 58;
						break;
					case 1:
						key = 20;
						break;
					case 2:
						key = 67;
						break;
					case 3:
						key = 99;
						break;
					default:
						key = 79;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
	
	public static void handleResponse(final Context context, Handler handler, ReceivedPacket responsePacket, byte[] responseData) {
		// responsePacket must be a ProtoResponse, or this cast throws ClassCastException.
		ProtoResponse response = (ProtoResponse) responsePacket;
		Packet packet = response.getPacket();
		// A null packet ends handling early, so nothing is broadcast for it.
		if (packet == null) {
			Logger.error();
			return;
		}
		int requestType = packet.getType();
		// The request id is read from the response head, not from the Packet.
		long requestId = response.getHead().getRequestId();
		Logger.debug(strings[4], new StringBuilder(strings[2]).append(requestType)
				.append(strings[5]).append(requestId).toString());
		switch (requestType) {
			case 1:
				PacketMeta commonMeta = packet.meta;
				// Only a present meta with code 0 marks the SDK connected. A missing meta or any
				// other code leaves the connected flag untouched.
				if (commonMeta != null && commonMeta.getCode() == 0) {
					Logger.debug();
					SdkState.setConnected(true);
				} else {
					Logger.debug();
				}
				break;
			case 2:
				// The connected flag is set to false before ConnectionHelper.onDisconnected runs.
				Logger.debug();
				SdkState.setConnected(false);
				ConnectionHelper.onDisconnected(context);
				break;
			case 13:
				ConnectConfig connConfig = (ConnectConfig) packet.body;
				new StringBuilder(strings[7])
						.append(requestId).append(strings[3]).append(connConfig.getId());
				Logger.debug();
				// Only id, server, port and interval are copied. The copy replaces the body before
				// the packet is posted to the handler as message 7501.
				ConnectConfig newConfig = ConnectConfig.newBuilder()
						.setId(connConfig.getId())
						.setServer(connConfig.getServer())
						.setPort(connConfig.getPort())
						.setInterval(connConfig.getInterval())
						.build();
				packet.body = newConfig;
				Message.obtain(handler,
						7501,
						new PacketEnvelope(requestId, packet)).sendToTarget();
				break;
			case 14:
				updateAliases(handler, requestId, packet);
				break;
		}
		
		// With nine decoded strings this passes entries 8 and 6. It runs for every type, including
		// those with no case.
		IntentUtils.broadcast(context, strings[strings.length - 1], strings[strings.length - 3], responseData);
	}
	
	/**
	 * Handle 'state change' message from server
	 * @param handler message handler
	 * @param requestId request id 
	 * @param packet packet containing 'state change' message
	 */
	private static void updateAliases(Handler handler, long requestId, Packet packet) {
		new StringBuilder(strings[1]).append(requestId);
		Logger.debug();
		// Each StateItem is rebuilt with its name, state, id and time, keeping list order. An
		// empty item list yields an empty StateChange.
		StateChange originAliases = (StateChange) packet.body;
		StateChangeBuilder builder = StateChange.newBuilder();
		for (StateItem alias : originAliases.getItemsList()) {
			new StringBuilder(strings[0]).append(alias.getName());
			Logger.verbose();
			builder.addItem(StateItem.newBuilder()
					.setName(alias.getName())
					.setState(alias.getState())
					.setId(alias.getId())
					.setTime(alias.getTime())
					.build());
		}
		// The rebuilt message replaces the body, and the packet is posted as message 7502 under
		// the response's request id.
		packet.body = builder.build();
		Message.obtain(handler,
				7502,
				new PacketEnvelope(requestId, packet)).sendToTarget();
	}
}
