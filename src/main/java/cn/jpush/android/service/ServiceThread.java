/*
 * Runs on its own looper thread, and send, onConnected and onDisconnected only post tasks to it,
 * so the queue and the connected flag are touched by that one thread. send stamps each packet with
 * a deadline of now plus its timeout. flush runs after each send and each connect: it drops
 * expired packets and, while connected, writes the rest in queue order.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.jpush.android.util.Logger;
import cn.jpush.proto.core.packets.Packet;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sender thread: queues packets until the client is logged in, then writes them on the connection.
 * A packet whose timeout has passed before it could be written is dropped.
 */
final class ServiceThread extends HandlerThread {

	private final Handler handler;
	private final LinkedList<Pending> queue = new LinkedList<Pending>();
	private boolean connected = false;

	private static final class Pending {
		final Packet packet;
		final long deadline;

		Pending(Packet packet, long deadline) {
			this.packet = packet;
			this.deadline = deadline;
		}
	}

	ServiceThread(Context context, PushHandler pushHandler) {
		super("ServiceThread");
		// The thread must be started before getLooper, which waits until the looper exists.
		start();
		handler = new Handler(getLooper());
	}

	void send(final Packet packet, int timeout) {
		final long deadline = System.currentTimeMillis() + timeout;
		handler.post(new Runnable() {
			@Override
			public void run() {
				queue.add(new Pending(packet, deadline));
				flush();
			}
		});
	}

	void onConnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				flush();
			}
		});
	}

	void onDisconnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = false;
			}
		});
	}

	private void flush() {
		long now = System.currentTimeMillis();
		for (Iterator<Pending> it = queue.iterator(); it.hasNext();) {
			Pending pending = it.next();
			if (pending.deadline < now) {
				Logger.debug();
				it.remove();
			} else if (connected) {
				if (!ConnectionTask.write(ConnectionTask.connection.get(), pending.packet.toByteArray())) {
					// A failed write ends the pass and keeps this packet and every later one
					// queued for the next flush.
					return;
				}
				it.remove();
			}
		}
	}
}
