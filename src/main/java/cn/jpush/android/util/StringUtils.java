/*
 * Null-safe emptiness test: null or a zero-length string counts as empty, but whitespace does not.
 */
package cn.jpush.android.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
