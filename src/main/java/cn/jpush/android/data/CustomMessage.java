package cn.jpush.android.data;

/** A custom message with a file to download from {@code W}; {@code filePath} is the downloaded file. */
public class CustomMessage extends DownloadTask {

	private static final long serialVersionUID = 1L;

	public String W;
	public String filePath;

	public CustomMessage() {
		o_2 = TYPE_CUSTOM_MESSAGE;
	}
}
