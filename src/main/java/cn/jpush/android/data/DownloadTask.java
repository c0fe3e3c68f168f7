package cn.jpush.android.data;

import java.io.Serializable;

/** A message or download task; its type code {@code o_2} tells an APK, a rich-media page or a custom message apart. */
public class DownloadTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_APK = 1;
	public static final int TYPE_RICH_MEDIA = 2;
	public static final int TYPE_CUSTOM_MESSAGE = 3;

	public int o_2;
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
		return o_2 == TYPE_APK;
	}

	public boolean isRichMedia() {
		return o_2 == TYPE_RICH_MEDIA;
	}

	public boolean isCustomMessage() {
		return o_2 == TYPE_CUSTOM_MESSAGE;
	}
}
