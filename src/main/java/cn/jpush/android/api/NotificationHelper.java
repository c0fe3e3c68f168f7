package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedList;

/**
 * Posts the SDK's notifications and keeps their ids, oldest first.
 */
public final class NotificationHelper {

	private static final String CHANNEL = "jpush";
	private static final LinkedList<Integer> postedIds = new LinkedList<Integer>();

	private NotificationHelper() {
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static Notification.Builder newBuilder(Context context) {
		manager(context).createNotificationChannel(
				new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(context, CHANNEL);
	}

	public static void show(Context context, int id, Notification notification) {
		manager(context).notify(id, notification);
		synchronized (postedIds) {
			postedIds.remove(Integer.valueOf(id));
			postedIds.add(id);
		}
	}

	/** Cancels the oldest notifications until at most max remain. */
	public static void trimNotifications(Context context, int max) {
		synchronized (postedIds) {
			while (postedIds.size() > Math.max(max, 0)) {
				manager(context).cancel(postedIds.removeFirst());
			}
		}
	}
}
