package cn.jpush.android.cell;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Drives the Wi-Fi scan of a LocationFinder: 1 = a tick each second until timeoutMs, 5 = give up on Wi-Fi
final class ScanHandler extends Handler {
	private final LocationFinder finder;

	ScanHandler(LocationFinder finder) {
		super(Looper.getMainLooper());
		this.finder = finder;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (finder.stage != 2) {
			return;
		}
		if (msg.what == 1) {
			if (++finder.scanCount * 1000L < LocationFinder.timeoutMs) {
				sendEmptyMessageDelayed(1, 1000L);
				return;
			}
		} else if (msg.what != 5) {
			return;
		}
		LocationFinder.setStageDone(finder, 3);
		LocationFinder.clearResultPending(finder, false);
		finder.onCollected();
	}
}
