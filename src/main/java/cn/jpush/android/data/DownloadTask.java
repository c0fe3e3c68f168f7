package cn.jpush.android.data;

import java.io.Serializable;

/** A message or download task; its {@code type} code tells an APK, a rich-media page or a custom message apart. */
public class DownloadTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_APK = 1;
	public static final int TYPE_RICH_MEDIA = 2;
	public static final int TYPE_CUSTOM_MESSAGE = 3;

	public int type;
	public String messageId;
	public String title;
	public String clickAction;
	public boolean silent;
	public boolean needResume;
	public boolean needReport;
	public boolean skipDownload;
	public int retryState;

	public boolean isSilent() {
		return silent;
	}

	public boolean isApk() {
		return type == TYPE_APK;
	}

	public boolean isRichMedia() {
		return type == TYPE_RICH_MEDIA;
	}

	public boolean isCustomMessage() {
		return type == TYPE_CUSTOM_MESSAGE;
	}
}
