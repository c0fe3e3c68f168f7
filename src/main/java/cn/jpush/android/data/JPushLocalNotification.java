package cn.jpush.android.data;

import java.io.Serializable;

/** A notification the app schedules locally; it is shown at the first heartbeat after {@code time}. */
public class JPushLocalNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String title;
	public String content;
	/** When to show it, in ms since the epoch. */
	public long time;
}
