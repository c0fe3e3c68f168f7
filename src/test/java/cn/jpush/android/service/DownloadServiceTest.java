/*
 * Robolectric tests that run the download service end to end against a local HTTP server. setUp
 * serves the same bytes at two paths and builds the service. The download helper queues a task and
 * runs a TaskScheduler with a ServiceCallback. Each test then checks the file on disk, the pending
 * queue, the started services and activities, and the posted notifications. The pending queue is
 * static and shared across tests, so setUp empties it before each one, and tearDown stops the
 * server.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.DownloadTask;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Served at both paths and compared byte for byte with what the download writes to disk.
	 */
	private static final byte[] FILE = "file body".getBytes();
	private UpdateServer server;
	private DownloadService service;
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which url() reads back through getPort.
		server = new UpdateServer(0);
		server.putFile("/files/app.apk", FILE);
		server.putFile("/files/doc.txt", FILE);
		service = Robolectric.buildService(DownloadService.class).create().get();
		// looked up by a hidden (empty) name in onCreate, so the test hands it in
		service.notificationManager = service.getSystemService(NotificationManager.class);
		app = shadowOf(service.getApplication());
		// pendingTasks is static and outlives each service instance, so tasks left over from an
		// earlier test would change what hasPendingTasks reports.
		DownloadService.pendingTasks.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	/**
	 * The task must be in pendingTasks before the scheduler runs, because the tests later check
	 * that it was taken out. Every test asserts right after this returns, so the tests rely on the
	 * transfer being finished by the time the constructor call ends.
	 */
	private void download(DownloadTask task, boolean isReceiver) {
		DownloadService.pendingTasks.offer(task);
		// The callback gets the id for index 1. The tests find the success notification under
		// index 0 and the retry notification under index 1.
		int id = NotificationHelper.getNotificationId(task, 1);
		new TaskScheduler(service, task, new Bundle(), new ServiceCallback(service, isReceiver, id), 3000);
	}

	private Notification posted(DownloadTask task, int which) {
		return shadowOf(service.notificationManager).getNotification(NotificationHelper.getNotificationId(task, which));
	}

	@Test
	public void apkIsDownloadedReportedNotifiedAndInstalled() throws Exception {
		ApkTask task = new ApkTask();
		task.messageId = "m1";
		task.downloadUrl = url("/files/app.apk");
		// The package is not installed, and the test expects an ACTION_VIEW Intent for the
		// downloaded file to be started.
		task.appPackage = "com.example.absent";
		task.showNotification = true;
		task.autoInstall = true;
		download(task, false);
		assertArrayEquals(FILE, Files.readAllBytes(Paths.get(task.apkPath)));
		assertFalse(DownloadService.hasPendingTasks());
		// The first started service carries 23, the same value PushReceiverTest checks on its
		// report intent.
		assertEquals(23, app.getNextStartedService().getIntExtra("", 0));
		assertNotNull(posted(task, 0));
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(task.apkPath, install.getData().getPath());
	}

	@Test
	public void customMessageFileIsDownloadedAndNotified() throws Exception {
		CustomMessage task = new CustomMessage();
		task.messageId = "m2";
		task.fileUrl = url("/files/doc.txt");
		download(task, true);
		assertArrayEquals(FILE, Files.readAllBytes(Paths.get(task.filePath)));
		assertNotNull(posted(task, 0));
	}

	@Test
	public void failedDownloadShowsTheRetryResult() {
		CustomMessage task = new CustomMessage();
		task.messageId = "m3";
		task.fileUrl = url("/files/missing.txt");
		download(task, true);
		assertFalse(DownloadService.hasPendingTasks());
		// The failure notification's PendingIntent restarts DownloadService with the task as an
		// extra, and the copy of the task it carries has retryState -1.
		Intent retry = shadowOf(posted(task, 1).contentIntent).getSavedIntent();
		assertEquals(DownloadService.class.getName(), retry.getComponent().getClassName());
		assertEquals(-1, ((DownloadTask) retry.getSerializableExtra("")).retryState);
	}

	@Test
	public void withoutNetworkTheTaskWaitsAndFlushQueueResumesIt() {
		// With no active network the download waits: the task is flagged needResume and stays
		// queued.
		shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		CustomMessage task = new CustomMessage();
		task.fileUrl = url("/files/doc.txt");
		download(task, true);
		assertTrue(task.needResume);
		assertTrue(DownloadService.hasPendingTasks());
		DownloadTask kept = new CustomMessage();
		DownloadService.pendingTasks.offer(kept);
		// flushQueue restarts the service for the waiting task. Afterwards only one entry is left,
		// and it is the one offered last, so the waiting task was taken out.
		DownloadService.flushQueue(service);
		Intent resumed = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), resumed.getComponent().getClassName());
		assertEquals(1, DownloadService.pendingTasks.size());
		assertSame(kept, DownloadService.pendingTasks.peek());
	}

	@Test
	public void handleIntentWithoutStorageTellsTheUser() {
		service.onHandleIntent(new Intent().putExtra("", new CustomMessage()));
		// The toast is posted to the main looper, so the looper is idled before the toasts are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
