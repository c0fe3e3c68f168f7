package cn.jpush.android.data;

/** An APK to download from {@code ac}; {@code apkPath} is the downloaded file. */
public class ApkTask extends DownloadTask {

	private static final long serialVersionUID = 1L;

	public String ac;
	public String apkPath;
	public String appPackage;
	public String appVersion;
	public String fallbackPackage;
	public boolean useCustomLabel;
	public String customLabel;
	public boolean showNotification;
	public boolean autoInstall;

	public ApkTask() {
		o_2 = TYPE_APK;
	}
}
