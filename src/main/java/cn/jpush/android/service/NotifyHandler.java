package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/** Tells the user, on the main thread, that a download cannot be stored (message 0). */
final class NotifyHandler extends Handler {

	private final Context context;

	NotifyHandler(DownloadService service, Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			// the text is one of the hidden strings, so it stays empty
			Toast.makeText(context, "", Toast.LENGTH_LONG).show();
		}
	}
}
