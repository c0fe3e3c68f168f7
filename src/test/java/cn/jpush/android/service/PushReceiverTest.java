/*
 * Robolectric tests of PushReceiver.onReceive. An empty action starts PushService only after a
 * delay, and a null intent or an empty app key starts nothing. An action from elsewhere whose
 * extra is an intent URI opens that activity and reports to PushService, unless push has been
 * turned off through SdkState. Config.appKey is static, so setUp sets it again before every test.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.Config;
import cn.jpush.android.SdkState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private Application app;
	private ShadowApplication shadow;

	@Before
	public void setUp() {
		Config.appKey = "key";
		app = RuntimeEnvironment.getApplication();
		shadow = shadowOf(app);
	}

	@Test
	public void emptyActionStartsThePushServiceAfterItsDelay() {
		// Nothing starts during the call itself; the start runs within 500 ms of main-looper time
		// and carries the package name.
		new PushReceiver().onReceive(app, new Intent(""));
		assertNull(shadow.getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent started = shadow.getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		assertEquals(app.getPackageName(), started.getStringExtra(""));
	}

	@Test
	public void nullIntentAndMissingAppKeyAreRefused() {
		// A null intent must return without throwing. After that, an empty app key blocks an
		// otherwise valid empty action even after a full second of looper time.
		new PushReceiver().onReceive(app, null);
		Config.appKey = "";
		new PushReceiver().onReceive(app, new Intent(""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadow.getNextStartedService());
	}

	@Test
	public void messageFromAnotherAppIsOpenedAndReported() {
		// The extra is an intent URI; the started activity carries its action, and the report to
		// PushService carries 23.
		new PushReceiver().onReceive(app, new Intent("other").putExtra("", "intent:#Intent;action=app.OPEN;end"));
		assertEquals("app.OPEN", shadow.getNextStartedActivity().getAction());
		Intent report = shadow.getNextStartedService();
		assertEquals(PushService.class.getName(), report.getComponent().getClassName());
		assertEquals(23, report.getIntExtra("", 0));
	}

	@Test
	public void messageIsDroppedWhenPushIsOff() {
		// Turning push off through SdkState makes the same message start no activity.
		SdkState.setPushEnabled(app, false);
		new PushReceiver().onReceive(app, new Intent("other").putExtra("", "intent:#Intent;action=app.OPEN;end"));
		assertNull(shadow.getNextStartedActivity());
	}
}
