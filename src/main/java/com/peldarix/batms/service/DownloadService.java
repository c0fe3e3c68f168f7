/*
 * Downloads one file over HTTP into the cache download directory on a background thread, then
 * stops the service. The URL comes from the intent given to onStartCommand or onBind.
 * DownloadBinder.start takes a copy of it and runs at most one worker at a time. The body goes to
 * a .part file, which is renamed to the URL's last path segment only after the copy loop finishes.
 */
package com.peldarix.batms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.peldarix.batms.util.CacheManager;
import com.peldarix.batms.util.HttpConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 下载新版本 APK 到 CacheManager.getDownloadFilePath
 */
public class DownloadService extends Service {
	private String url;
	private Thread worker;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only records the URL; the download starts when a bound client calls start.
			url = intent.getStringExtra("url");
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		url = intent.getStringExtra("url");
		return new DownloadBinder();
	}

	private void download(String url) {
		HttpURLConnection conn = HttpConnectionManager.getIntance().getHttpconnect(url);
		try {
			if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				File dir = new File(CacheManager.getDownloadFilePath(this));
				dir.mkdirs();
				// The file name is everything after the last '/', so any query string stays in the
				// name.
				File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
				File part = new File(dir, file.getName() + ".part");
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
				part.renameTo(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached after success and failure alike, so the service stops whatever the outcome.
		stopSelf();
	}

	public class DownloadBinder extends Binder {
		public synchronized void start() {
			if (worker != null && worker.isAlive()) {
				return;
			}
			// Copied so that a later onStartCommand or onBind changing url does not change the
			// running download.
			final String target = url;
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					download(target);
				}
			});
			worker.start();
		}
	}
}
