package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

/** The download service's handler on the main thread; nothing sends it a message. */
final class ServiceHandler extends Handler {

	ServiceHandler(DownloadService service) {
		super(Looper.getMainLooper());
	}
}
