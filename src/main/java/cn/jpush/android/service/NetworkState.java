package cn.jpush.android.service;

/** Network state for the download path, as the receiver last saw it. */
final class NetworkState {

	static boolean connected;

	private NetworkState() {
	}
}
