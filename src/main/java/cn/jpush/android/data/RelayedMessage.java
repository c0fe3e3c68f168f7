package cn.jpush.android.data;

/** A message that another app hands on by broadcast (built by {@link cn.jpush.android.helpers.MessageHelper}). */
public class RelayedMessage {

	public String appId;
	public String msgId;
	public String romProcess;
	public String intentUri;
	/** The message has an intent to open. */
	public boolean hasIntent;
	/** The message came through another app. */
	public boolean viaOtherApp;
}
