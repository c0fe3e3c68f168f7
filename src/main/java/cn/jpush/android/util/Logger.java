/*
 * Static logging front: the no-argument methods have empty bodies and print nothing, while the
 * tag-and-message methods pass straight to android.util.Log at the matching level.
 */
package cn.jpush.android.util;

import android.util.Log;

/**
 * SDK log. The no-argument forms had their messages stripped from the callers, so they log nothing.
 */
public final class Logger {

	private Logger() {
	}

	/**
	 * Empty body, like every no-argument method here, so a call such as Logger.debug() prints
	 * nothing.
	 */
	public static void d() {
	}

	public static void debug() {
	}

	public static void e() {
	}

	public static void error() {
	}

	public static void exception() {
	}

	public static void i() {
	}

	public static void info() {
	}

	public static void trace() {
	}

	public static void verbose() {
	}

	public static void warn() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Same debug level as d.
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
