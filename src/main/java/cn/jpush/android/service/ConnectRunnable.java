package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

/** Waits the given delay (ms), then asks the service to connect. */
final class ConnectRunnable implements Runnable {

	private final PushService service;
	private final long delay;

	ConnectRunnable(PushService service, long delay) {
		this.service = service;
		this.delay = delay;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Logger.warn();
			return;
		}
		service.handler.sendEmptyMessage(1011);
	}
}
