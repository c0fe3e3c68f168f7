package cn.jpush.android.data;

/** A message that another app hands on by broadcast (built by {@code helpers.d}). */
public class a {

	public String appId;
	public String msgId;
	public String romProcess;
	public String intentUri;
	/** The message has something to show. */
	public boolean e_3;
	/** The message came through another app. */
	public boolean h_2;
}
