/*
 * Robolectric tests of InAppBridge, which acts on behalf of an Activity for an ApkTask with
 * message id "m1". setUp gives each test a fresh activity, shadow and bridge. The tests read
 * started activities and services from the shadows, and also check notifications, toasts and
 * dialogs.
 */
package cn.jpush.android.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import cn.jpush.android.Config;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBridgeTest {

	private Activity activity;
	private ShadowActivity shadow;
	private ShadowApplication app;
	private ApkTask task;
	private InAppBridge bridge;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadow = shadowOf(activity);
		app = shadowOf(activity.getApplication());
		task = new ApkTask();
		task.messageId = "m1";
		bridge = new InAppBridge(activity, task);
	}

	@Test
	public void finishAndOpenLink() {
		bridge.openLink("http://127.0.0.1/page");
		// A link is expected to open through a chooser intent, not directly.
		assertEquals(Intent.ACTION_CHOOSER, shadow.getNextStartedActivity().getAction());
		bridge.close();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startsActivitiesByClassNameOrAction() {
		bridge.startActivityByName("no.such.Activity", "x");
		// An unknown class name starts nothing, while a known one starts an explicit component.
		assertNull(shadow.getNextStartedActivity());
		bridge.startActivityByName(Activity.class.getName(), "x");
		assertEquals(Activity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		bridge.startActivityByAction("app.SHOW", "p");
		Intent started = shadow.getNextStartedActivity();
		assertEquals("app.SHOW", started.getAction());
		// Starting by action is expected to add the app's package name as a category.
		assertTrue(started.hasCategory(activity.getPackageName()));
	}

	@Test
	public void reportsResultCodeCancelsNotificationAndCloses() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// The notification is posted under the same id that NotificationHelper derives for this
		// task. This lets the test check that reportResult cancels exactly that one.
		int id = NotificationHelper.getNotificationId(task, 0);
		manager.notify(id, new Notification());
		bridge.reportResult("1005", "true", "true");
		// The started service is expected to carry 23 under the extra key "".
		assertEquals(23, app.getNextStartedService().getIntExtra("", 0));
		assertNull(shadowOf(manager).getNotification(id));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadsOrInstallsTheMessageFile() {
		bridge.download("http://127.0.0.1/app.apk");
		assertEquals("http://127.0.0.1/app.apk", task.downloadUrl);
		Intent download = app.getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// The extra is the very same task object, so the bridge hands over the task it was built
		// with.
		assertSame(task, download.getSerializableExtra(""));
		task.apkPath = "/sdcard/app.apk";
		// Once the task has a local apkPath, the same call starts an APK install activity instead
		// of a download.
		bridge.download("http://127.0.0.1/app.apk");
		assertEquals("application/vnd.android.package-archive", shadow.getNextStartedActivity().getType());
	}

	@Test
	public void showsToastAndInAppContent() {
		bridge.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		bridge.showInAppContent("content");
		// No dialog appears while Config.inAppEnabled is off.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Config.inAppEnabled = true;
		bridge.showInAppContent("content");
		// The static flag is reset before the assertion, so a failing check cannot leave it on for
		// other tests.
		Config.inAppEnabled = false;
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
