package cn.jpush.android.service;

import cn.jpush.android.data.DownloadTask;

/** Hands the progress and result of a download back to the download service. */
final class ServiceCallback {

	private final DownloadService service;
	private final boolean isReceiver;
	private final int notifyId;

	ServiceCallback(DownloadService service, boolean isReceiver, int notifyId) {
		this.service = service;
		this.isReceiver = isReceiver;
		this.notifyId = notifyId;
	}

	void onProgress(DownloadTask task, long downloaded, long total) {
		if (!isReceiver) {
			service.showProgressNotification(task, notifyId, downloaded, total);
		}
	}

	/** A task left to resume stays queued; any other is done. */
	void onFinished(DownloadTask task, int result) {
		if (!task.needResume) {
			DownloadService.pendingTasks.remove(task);
		}
		if (!isReceiver) {
			service.notificationManager.cancel(notifyId);
		}
		if (result == TaskScheduler.OK) {
			DownloadService.handleDownloadComplete(service, task);
		} else {
			DownloadService.showResultNotification(service, notifyId, task, result);
		}
	}
}
