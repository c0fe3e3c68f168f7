package cn.jpush.android.data;

/** An APK to download from {@code downloadUrl}; {@code apkPath} is the downloaded file. */
public class ApkTask extends DownloadTask {

	private static final long serialVersionUID = 1L;

	public String downloadUrl;
	public String apkPath;
	public String appPackage;
	public String appVersion;
	public String fallbackPackage;
	public boolean useCustomLabel;
	public String customLabel;
	public boolean showNotification;
	public boolean autoInstall;

	public ApkTask() {
		type = TYPE_APK;
	}
}
