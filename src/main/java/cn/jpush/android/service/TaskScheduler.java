/*
 * Does all its work in the constructor. Unless the device is offline, it downloads the task's file
 * over HTTP into the app's external files directory and reports progress through the callback. It
 * then passes the task and a result code to onFinished. An offline task is marked needResume and
 * gets NO_NETWORK. isRetryable treats NO_NETWORK and FAILED as worth another try.
 */
package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the file of a task while it is constructed, and hands the result to the callback. */
final class TaskScheduler {

	static final int OK = 0;
	/** No network: the task waits to be resumed. */
	static final int NO_NETWORK = 1;
	static final int FAILED = 2;
	/** The file could not be written. */
	static final int NO_FILE = 3;

	TaskScheduler(DownloadService service, DownloadTask task, Bundle sharedBundle, ServiceCallback callback, int timeout) {
		int result;
		// needResume is set on every run, so a task that was offline before is cleared once the
		// network is back.
		task.needResume = !IntentUtils.isNetworkConnected(service);
		if (task.needResume) {
			result = NO_NETWORK;
		} else {
			result = download(service, task, callback, timeout);
		}
		callback.onFinished(task, result);
	}

	static boolean isRetryable(int result) {
		return result == NO_NETWORK || result == FAILED;
	}

	private static int download(DownloadService service, DownloadTask task, ServiceCallback callback, int timeout) {
		String url = task.isApk() ? ((ApkTask) task).downloadUrl : task.isCustomMessage() ? ((CustomMessage) task).fileUrl : null;
		if (url == null) {
			// A task that is neither an APK nor a custom message has nothing to fetch and counts
			// as done.
			return OK;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return FAILED;
			}
			long total = connection.getContentLengthLong();
			// The file name is the URL's last path segment, e.g. a URL ending /a/b.apk gives
			// b.apk.
			File file = new File(service.getExternalFilesDir(null), url.substring(url.lastIndexOf('/') + 1));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int shown = -1;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported only when the whole percent changes, e.g. 512 of 2048
					// bytes is 25. An unknown length (-1) keeps the percent at 0, so only the
					// first chunk is reported.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != shown) {
						shown = percent;
						callback.onProgress(task, done, total);
					}
				}
			}
			if (task.isApk()) {
				((ApkTask) task).apkPath = file.getPath();
			} else {
				((CustomMessage) task).filePath = file.getPath();
			}
			return OK;
		} catch (FileNotFoundException e) {
			// the reply was read as OK, so it is the file that could not be opened
			return NO_FILE;
		} catch (IOException e) {
			Logger.w("", String.valueOf(e));
			return FAILED;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
