package cn.jpush.android.service;

/** Push connection state: a = connected, b = lost. The names travel in intents. */
public enum ConnectionState {
	a, b
}
