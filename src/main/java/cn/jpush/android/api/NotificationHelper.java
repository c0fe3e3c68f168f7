package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.jpush.android.Config;
import cn.jpush.android.SdkState;
import cn.jpush.android.data.DownloadTask;

import java.util.HashMap;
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

	/** The sound and defaults of the notifications that are not silent (set by IntentUtils). */
	public static SharedPreferences style(Context context) {
		return context.getSharedPreferences("cn.jpush.android.style", Context.MODE_PRIVATE);
	}

	/** Notification defaults (sound, vibration, lights) from a code. */
	public static int toDefaults(int code) {
		return code & Notification.DEFAULT_ALL;
	}

	/** Below SDK 11 only: the title, text and click of a notification built without a builder. */
	public static void setEventInfo(Notification notification, Context context, String title, String text, PendingIntent intent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = intent;
	}

	/** The id of a task's notification: which 0 = the task, 1 = its download progress. */
	public static int getNotificationId(DownloadTask task, int which) {
		return idOf(task.messageId, which);
	}

	private static int idOf(String messageId, int which) {
		return (String.valueOf(messageId).hashCode() & 0xFFFFFFF) * 2 + which;
	}

	public static Notification buildNotification(Context context, int id, Intent intent, DownloadTask task, boolean silent,
			boolean toReceiver) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent click = toReceiver ? PendingIntent.getBroadcast(context, id, intent, flags)
				: PendingIntent.getActivity(context, id, intent, flags);
		Notification.Builder builder = newBuilder(context).setContentTitle(task.title).setContentIntent(click)
				.setSmallIcon(Config.iconResId != 0 ? Config.iconResId : android.R.drawable.stat_sys_download_done)
				.setAutoCancel(true);
		if (!silent) {
			SharedPreferences style = style(context);
			String sound = style.getString("sound", null);
			if (sound != null) {
				builder.setSound(Uri.parse(sound));
			}
			builder.setDefaults(style.getInt("defaults", Notification.DEFAULT_ALL));
		}
		return builder.build();
	}

	/** Ids of this app's resources by name; the names not found are left out. */
	public static HashMap<String, Integer> getResourceIds(String defType, String[] names) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		Context context = SdkState.getContext();
		for (int i = 0; context != null && i < names.length; i++) {
			int id = context.getResources().getIdentifier(names[i], defType, context.getPackageName());
			if (id != 0) {
				ids.put(names[i], id);
			}
		}
		return ids;
	}

	/** Cancels the notification of a message. */
	public static void cancelMessageNotification(Context context, String messageId) {
		manager(context).cancel(idOf(messageId, 0));
	}

	/** Cancels a task's notification (which 0) or its progress (which 1). */
	public static void cancelNotification(Context context, DownloadTask task, int which) {
		manager(context).cancel(getNotificationId(task, which));
	}
}
