package cn.jpush.android.data;

/** A custom message with a file to download from {@code fileUrl}; {@code filePath} is the downloaded file. */
public class CustomMessage extends DownloadTask {

	private static final long serialVersionUID = 1L;

	public String fileUrl;
	public String filePath;

	public CustomMessage() {
		type = TYPE_CUSTOM_MESSAGE;
	}
}
