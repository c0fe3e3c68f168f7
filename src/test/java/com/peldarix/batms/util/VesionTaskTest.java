/*
 * Drives VesionTask against an UpdateServer whose base URL is put in the batms.service and
 * batms.download system properties before the activity is built. Each check runs the task, waits
 * up to ten seconds for its background result, then advances the main looper so posted UI work
 * such as the update dialog runs. The tests cover dialog text and button, the cases without a
 * dialog, and downloading the APK through DownloadService.
 */
package com.peldarix.batms.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.peldarix.batms.R;
import com.peldarix.batms.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VesionTaskTest {
	private UpdateServer server;
	private String base;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer(0);
		base = "http://127.0.0.1:" + server.getPort();
		System.setProperty("batms.service", base);
		System.setProperty("batms.download", base);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private VesionTask check() throws Exception {
		VesionTask task = new VesionTask();
		task.execute(activity);
		// get blocks until the background work ends, and a TimeoutException after ten seconds
		// fails the test.
		task.get(10, TimeUnit.SECONDS);
		// idleFor runs main-looper tasks due within the next two seconds, including delayed posts.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		return task;
	}

	@Test
	public void newVersionShowsDialogWithServerTips() throws Exception {
		// Stores {"result":true,"objValue":"2.0"} at /batms/rest/sys/getVersion. Since a reply of
		// 1.0 gives no dialog below, 2.0 is the case treated as newer.
		server.reply("getVersion", true, "2.0");
		server.reply("getUpdateTips", true, "修复了问题");
		check();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.updateremind), shadowOf(dialog).getTitle());
		assertEquals("修复了问题", shadowOf(dialog).getMessage());
		// Not cancelable means the dialog cannot be dismissed with back or an outside touch.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The positive button is expected to open the download base plus "/app/" in a viewer.
		assertEquals(base + "/app/", view.getDataString());
	}

	@Test
	public void emptyTipsShowPackagedText() throws Exception {
		server.reply("getVersion", true, "2.0");
		// With no getUpdateTips reply, that path answers 404, and the dialog is expected to fall
		// back to the packaged string.
		check();
		assertEquals(activity.getString(R.string.are_you_need_replace),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noDialogForSameVersionFalseResultOrEmptyReply() throws Exception {
		// Three replies are tried in turn: none at all (404), result false, and the same version
		// 1.0. A null latest dialog shows none of them built a dialog.
		check();
		server.reply("getVersion", false, "2.0");
		check();
		server.reply("getVersion", true, "1.0");
		check();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startDownloadsApk() throws Exception {
		byte[] apk = "apk bytes".getBytes();
		// The file name app2.0.apk follows from the version 2.0 in the reply below, and the same
		// name is expected under the download path.
		server.putFile("/app/Android/app2.0.apk", apk);
		server.reply("getVersion", true, "2.0");
		VesionTask task = check();
		// Robolectric does not run services by itself, so the test creates DownloadService and
		// registers its binder so that bindService from the task connects to it.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, DownloadService.class), service.get().onBind(new Intent()));
		task.start();
		// The start request the task made is delivered to the service by hand, with startId 1.
		service.get().onStartCommand(shadowOf(activity).getNextStartedService(), 0, 1);
		shadowOf(getMainLooper()).idle();
		File file = new File(CacheManager.getDownloadFilePath(activity), "app2.0.apk");
		// The download finishes off the main thread, so this polls up to 50 × 100 ms = 5 s for the
		// file.
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file.exists());
		assertEquals(new String(apk), new String(Files.readAllBytes(file.toPath())));
	}
}
