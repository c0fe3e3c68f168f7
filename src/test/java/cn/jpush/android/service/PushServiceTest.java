/*
 * Robolectric tests of PushService against a local PushServer on a free port. Config points the
 * client at that server, and the tests drive login, heartbeats, reconnect backoff, server-sent
 * config and state changes, local notifications and shutdown. They then check how many packets of
 * each type the server received, the handler messages pending, and the service fields. Work
 * happens on background threads and on the main looper, so await polls while idling the looper,
 * and advance moves Robolectric's clock so delayed messages fire. setUp accepts that onCreate
 * stops early, and each test ends with the service destroyed and the server closed.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.Config;
import cn.jpush.android.SdkState;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helpers.ServiceBinder;
import cn.jpush.request.Packet;
import cn.jpush.request.Request;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private PushServer server;
	private PushService service;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, which is copied into Config.port so the service connects
		// there.
		server = new PushServer(0);
		Config.appKey = "key";
		Config.host = "127.0.0.1";
		Config.port = server.getPort();
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class);
		// create() is expected to throw, but the partly created service is still used, and tests
		// start the connection themselves with tryConnect.
		try {
			controller.create();
		} catch (NullPointerException expected) {
			// onCreate stops at the alarm service it looks up by a hidden (empty) name
		}
		service = controller.get();
		context = service.getApplicationContext();
	}

	@After
	public void tearDown() throws Exception {
		// Some tests already call onDestroy themselves, so in those tests it runs a second time
		// here.
		service.onDestroy();
		server.close();
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so posted
	 * callbacks run, then fails if the condition still does not hold.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * In these tests type 1 is the login packet, 6 a message-id request and 9 a heartbeat.
	 */
	private static int count(PushServer s, int type) {
		int n = 0;
		for (Packet p : s.getReceived()) {
			n += p.getType() == type ? 1 : 0;
		}
		return n;
	}

	private void login() throws InterruptedException {
		service.tryConnect();
		await(() -> service.connected);
	}

	@Test
	public void loginReachesOnLoginSucceeded() throws Exception {
		login();
		assertEquals(1, server.getReceived().get(0).getType());
		// A nonzero connection handle marks an open link; after disconnects and onDestroy the
		// tests expect it back at 0.
		assertTrue(ConnectionTask.connection.get() != 0);
		Intent last = null;
		// Keeps the last broadcast that has a state extra; after login it must name
		// ConnectionState.a.
		for (Intent i : shadowOf(service.getApplication()).getBroadcastIntents()) {
			last = i.hasExtra("state") ? i : last;
		}
		assertEquals(ConnectionState.a.name(), last.getStringExtra("state"));
	}

	@Test
	public void refusedLoginReachesOnLoginFailedAndReconnects() throws Exception {
		// The server refuses login with code 777. The log line ending in that code shows the
		// refusal was handled, and a reconnect is then scheduled as message 1011.
		server.setLoginCode(777);
		service.tryConnect();
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("777")));
		await(() -> service.retryCount == 1);
		assertFalse(service.connected);
		assertTrue(service.handler.hasMessages(1011));
	}

	@Test
	public void queuedRequestIsWrittenAfterLoginAndExpiredOneDropped() throws Exception {
		// Both requests are queued before login, one with a lifetime of 60000 ms and one with 1
		// ms. Only the first is still valid at login, so exactly one type-6 packet arrives, and
		// the login packet still comes first.
		service.handlerThread.send(Request.create("{\"msgId\":42}", 6).toPacket(Config.appKey), 60000);
		service.handlerThread.send(Request.create("{\"msgId\":43}", 6).toPacket(Config.appKey), 1);
		Thread.sleep(50);
		assertEquals(0, server.getReceived().size());
		login();
		await(() -> count(server, 6) == 1);
		// Waits a little longer to show that the expired request is not sent late.
		Thread.sleep(100);
		assertEquals(1, count(server, 6));
		assertEquals(1, server.getReceived().get(0).getType());
	}

	@Test
	public void heartbeatReplyReachesOnHeartbeatResponse() throws Exception {
		login();
		// Sending a heartbeat posts timeout message 1022; the reply sets lastHeartbeatTime and
		// removes that message.
		service.sendHeartbeat(true);
		assertTrue(service.handler.hasMessages(1022));
		await(() -> service.lastHeartbeatTime > 0);
		assertEquals(1, count(server, 9));
		assertFalse(service.handler.hasMessages(1022));
	}

	@Test
	public void twoMissedHeartbeatsCloseAndReconnectWithBackoff() throws Exception {
		// With heartbeat replies off, each missed reply counts toward closing the link.
		server.setAnswerHeartbeats(false);
		login();
		service.sendHeartbeat(true);
		advance(10000);
		assertEquals(1, service.missedHeartbeats);
		advance(5000);
		await(() -> count(server, 9) == 2);
		advance(10000);
		await(() -> !service.connected && ConnectionTask.connection.get() == 0);
		// Trace: after 10 s one heartbeat is counted as missed, at 15 s a second heartbeat goes
		// out, and at 25 s the second miss closes the link. The reconnect waits 3000 ms, so at
		// 2900 ms there is still one login and at 3000 ms there are two.
		advance(2900);
		Thread.sleep(200);
		assertEquals(1, count(server, 1));
		advance(100);
		await(() -> count(server, 1) == 2);
	}

	@Test
	public void reconnectGivesUpAfterFiveTriesOffWifi() {
		// At retryCount 2 message 1011 is scheduled and is still pending after 11900 ms, so the
		// delay at that count is longer than that. At retryCount 5 nothing is scheduled at all.
		service.retryCount = 2;
		service.scheduleReconnect();
		assertTrue(service.handler.hasMessages(1011));
		advance(11900);
		assertTrue(service.handler.hasMessages(1011));
		service.handler.removeMessages(1011);
		service.retryCount = 5;
		service.scheduleReconnect();
		assertFalse(service.handler.hasMessages(1011));
	}

	@Test
	public void connectConfigMovesTheClientToTheNewServer() throws Exception {
		PushServer other = new PushServer(0);
		try {
			login();
			// Config message 7 points to the second server with interval 120. The client stores
			// the new port and interval and drops the current link, then after 3000 ms it logs in
			// once to the new server.
			server.sendConnectConfig(7, "127.0.0.1", other.getPort(), 120);
			await(() -> SdkState.getPort(context) == other.getPort() && !service.connected);
			assertEquals(120, SdkState.getHeartbeatInterval());
			advance(3000);
			await(() -> service.connected);
			assertEquals(1, count(other, 1));
		} finally {
			other.close();
		}
	}

	@Test
	public void destroyedServiceDoesNotReconnect() throws Exception {
		login();
		// After onDestroy, 60 s of looper time and real-time waits bring no second login, and the
		// executor is shut down.
		service.onDestroy();
		Thread.sleep(200);
		advance(60000);
		Thread.sleep(200);
		assertTrue(service.executor.isShutdown());
		assertEquals(1, count(server, 1));
	}

	@Test
	public void stateChangeIsStored() throws Exception {
		login();
		// A state change for the name tag with value 3 is stored in shared preferences under
		// state.tag.
		server.sendStateChange("tag", 3);
		await(() -> context.getSharedPreferences("cn.jpush.android.state", 0).getInt("state.tag", 0) == 3);
	}

	@Test
	public void disconnectReachesOnDisconnectedAndEachResponseIsBroadcast() throws Exception {
		login();
		// A disconnect sent by the server clears both the service flag and SdkState and schedules
		// reconnect 1011. Each server response is broadcast with a byte-array extra, and this
		// exchange gives two.
		server.sendDisconnect();
		await(() -> !service.connected);
		assertFalse(SdkState.isConnected());
		assertTrue(service.handler.hasMessages(1011));
		int responses = 0;
		for (Intent i : shadowOf(service.getApplication()).getBroadcastIntents()) {
			responses += i.getByteArrayExtra("") != null ? 1 : 0;
		}
		assertEquals(2, responses);
	}

	private static JPushLocalNotification local(long id, String title, long time) {
		JPushLocalNotification n = new JPushLocalNotification();
		n.id = id;
		n.title = title;
		n.time = time;
		return n;
	}

	@Test
	public void localNotificationsDueAtAHeartbeatReplyAreShown() throws Exception {
		ActionHelper helper = ActionHelper.getInstance(context);
		// ActionHelper's stored entries outlive a test, so they are cleared first. Of the three
		// entries, only id 1 is both due and still stored: id 2 is an hour ahead and id 3 was
		// removed. So the heartbeat reply shows one notification, id 1, titled due.
		helper.clear(context);
		long now = System.currentTimeMillis();
		helper.add(context, local(1, "due", now - 1000));
		helper.add(context, local(2, "later", now + 3600000));
		helper.add(context, local(3, "removed", now - 1000));
		helper.remove(context, 3);
		login();
		service.sendHeartbeat(true);
		await(() -> service.lastHeartbeatTime > 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("due", shadowOf(nm).getNotification(1).extras.getString("android.title"));
		helper.clear(context);
		helper.add(context, local(4, "cleared", now - 1000));
		helper.clear(context);
		// An entry that was added and then cleared is not shown by onHeartbeat, so the count stays
		// at 1.
		helper.onHeartbeat(context);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void trimKeepsTheNewestNotifications() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int id = 11; id <= 13; id++) {
			NotificationHelper.show(context, id, NotificationHelper.newBuilder(context).build());
		}
		// Trimming to 1 keeps only id 13, the last shown of ids 11 to 13.
		NotificationHelper.trimNotifications(context, 1);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertNotNull(shadowOf(nm).getNotification(13));
	}

	@Test
	public void onBindReturnsTheBinderAndOnDestroyStopsEverything() throws Exception {
		assertTrue(service.onBind(new Intent()) instanceof ServiceBinder);
		login();
		service.onDestroy();
		// The handler thread must exit after onDestroy; join waits up to 2 s for it.
		service.handlerThread.join(2000);
		assertFalse(service.handlerThread.isAlive());
		assertEquals(0, ConnectionTask.connection.get());
		assertTrue(service.executor.isShutdown());
	}

	@Test
	public void alarmAsksTheServiceForAHeartbeat() {
		// An alarm broadcast starts PushService with extras set.
		new AlarmReceiver().onReceive(context, new Intent());
		Intent started = shadowOf(service.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		assertNotNull(started.getExtras());
	}

	@Test
	public void serviceWithoutAppKeyStopsAtItsFirstCommand() {
		Config.appKey = "";
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class);
		try {
			controller.create();
		} catch (NullPointerException expected) {
			// the alarm service, as in setUp
		}
		// With an empty app key, the first command makes the service stop itself within 100 ms of
		// main-looper time.
		controller.get().onStartCommand(new Intent(), 0, 1);
		advance(100);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
