package pushserver;

import cn.jpush.protocol.messages.ConnectConfig;
import cn.jpush.protocol.messages.Disconnect;
import cn.jpush.protocol.messages.Header;
import cn.jpush.protocol.messages.Heartbeat;
import cn.jpush.protocol.messages.PacketMeta;
import cn.jpush.protocol.messages.Payload;
import cn.jpush.protocol.messages.ProtoPacket;
import cn.jpush.protocol.messages.StateChange;
import cn.jpush.protocol.messages.StateItem;
import cn.jpush.request.Packet;
import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server (outside code, not part of this project). Listens on 127.0.0.1 at the given port
 * (0 = any free port) and speaks the client's framing: a 4-byte big-endian length, then the ProtoPacket bytes.
 * It answers a login (type 1) with the configured result code and a heartbeat (type 9) with a heartbeat, records
 * every packet it receives, and on command sends a connect config (13), a state change (14) or a disconnect (2).
 */
public class PushServer implements Closeable {

	private final ServerSocket server;
	private final List<Packet> received = new CopyOnWriteArrayList<Packet>();
	private volatile int loginCode = 0;
	private volatile boolean answerHeartbeats = true;
	private Socket client;
	private DataOutputStream out;

	public PushServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "push-server");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Result code of the next login answers (0 = accepted). */
	public void setLoginCode(int code) {
		loginCode = code;
	}

	public void setAnswerHeartbeats(boolean answer) {
		answerHeartbeats = answer;
	}

	/** Packets received so far, oldest first. */
	public List<Packet> getReceived() {
		return received;
	}

	public void sendConnectConfig(long id, String host, int port, int interval) throws IOException {
		send(new Packet(13, 1, id, null, ConnectConfig.newBuilder().setId(id).setServer(ByteString.copyFromUtf8(host))
				.setPort(port).setInterval(interval).build()).toProto().toByteArray());
	}

	public void sendStateChange(String name, int state) throws IOException {
		StateItem item = StateItem.newBuilder().setName(ByteString.copyFromUtf8(name)).setState(state).setId(1)
				.setTime(System.currentTimeMillis()).build();
		send(new Packet(14, 1, 0, null, StateChange.newBuilder().addItem(item).build()).toProto().toByteArray());
	}

	public void sendDisconnect() throws IOException {
		send(new Packet(2, 1, 0, null, Disconnect.newBuilder().build()).toProto().toByteArray());
	}

	private synchronized void dropClient() throws IOException {
		if (client != null) {
			client.close();
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		dropClient();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				synchronized (this) {
					client = socket;
					out = new DataOutputStream(socket.getOutputStream());
				}
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "push-server-client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				Packet packet = new Packet(frame);
				received.add(packet);
				if (packet.getType() == 1) {
					PacketMeta meta = PacketMeta.newBuilder().setCode(loginCode).build();
					send(ProtoPacket.newBuilder().setHeader(Header.newBuilder().setType(1).setVersion(1).build())
							.setPayload(Payload.newBuilder().setMeta(meta).build()).build().toByteArray());
				} else if (packet.getType() == 9 && answerHeartbeats) {
					send(new Packet(9, 1, 0, null, Heartbeat.newBuilder().setMsgId(0).build()).toProto().toByteArray());
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private synchronized void send(byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/** Runs the stand-in: argument PORT (default 0); prints the port it listens on. */
	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("push server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
