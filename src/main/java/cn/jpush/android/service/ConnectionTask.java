package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.Config;
import cn.jpush.android.SdkState;
import cn.jpush.android.util.Logger;
import cn.jpush.core.net.packet.ProtoResponse;
import cn.jpush.protocol.messages.Connect;
import cn.jpush.protocol.messages.PacketMeta;
import cn.jpush.request.Packet;
import cn.jpush.request.ResponseHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection to the push server: connects, logs in with the app key, then hands every frame it reads
 * to {@link ResponseHandler}. A frame is a 4-byte big-endian length followed by the ProtoPacket bytes.
 */
final class ConnectionTask implements Runnable {

	private static final int CONNECT_TIMEOUT = 10000;

	/** Id of the open connection, 0 when there is none. */
	static final AtomicLong connection = new AtomicLong(0);
	/** True while connecting and logging in. */
	static final AtomicBoolean blocked = new AtomicBoolean(false);

	private static final AtomicLong lastId = new AtomicLong(0);
	private static ConnectionTask current;

	private final Context context;
	private final PushHandler handler;
	private Socket socket;
	private DataOutputStream out;
	private long id = 0;

	ConnectionTask(Context context, PushHandler handler, boolean flag) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		blocked.set(true);
		SdkState.setConnected(false);
		try {
			Socket s = new Socket();
			synchronized (this) {
				socket = s;
			}
			s.connect(new InetSocketAddress(SdkState.getHost(context), SdkState.getPort(context)), CONNECT_TIMEOUT);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			synchronized (ConnectionTask.class) {
				out = new DataOutputStream(s.getOutputStream());
				id = lastId.incrementAndGet();
				current = this;
				connection.set(id);
			}
			write(id, new Packet(1, 1, 0, Config.appKey, Connect.newBuilder().build()).toProto().toByteArray());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				ProtoResponse response = new ProtoResponse(frame);
				ResponseHandler.handleResponse(context, handler, response, frame);
				Packet packet = response.getPacket();
				int type = packet == null ? 0 : packet.getType();
				if (type == 1) {
					blocked.set(false);
					if (!SdkState.isConnected()) {
						PacketMeta meta = packet.getMeta();
						handler.obtainMessage(PushHandler.MSG_LOGIN_FAILED, meta == null ? -1 : meta.getCode(), 0, id)
								.sendToTarget();
						break;
					}
					handler.obtainMessage(PushHandler.MSG_LOGIN_OK, id).sendToTarget();
				} else if (type == 9) {
					handler.obtainMessage(PushHandler.MSG_HEARTBEAT_REPLY, id).sendToTarget();
				} else if (type == 2) {
					break;
				}
			}
		} catch (IOException e) {
			Logger.w("", String.valueOf(e));
		} finally {
			close();
			blocked.set(false);
			handler.obtainMessage(PushHandler.MSG_CLOSED, id).sendToTarget();
		}
	}

	/** Closes the socket; the connection id goes back to 0 before the read loop reports the close. */
	void close() {
		synchronized (ConnectionTask.class) {
			connection.compareAndSet(id, 0);
			if (current == this) {
				current = null;
			}
		}
		try {
			synchronized (this) {
				if (socket != null) {
					socket.close();
				}
			}
		} catch (IOException e) {
			Logger.warn();
		}
	}

	/** Writes one frame on the connection with the given id; false when it is not open. */
	static boolean write(long connectionId, byte[] bytes) {
		synchronized (ConnectionTask.class) {
			if (connectionId == 0 || current == null || current.id != connectionId) {
				return false;
			}
			try {
				current.out.writeInt(bytes.length);
				current.out.write(bytes);
				current.out.flush();
				return true;
			} catch (IOException e) {
				Logger.w("", String.valueOf(e));
				return false;
			}
		}
	}
}
