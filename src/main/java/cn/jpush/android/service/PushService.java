/*
 * Runs a background Android service that keeps one long-lived push connection open, sends
 * heartbeats over it and reconnects when it drops. onCreate loads configuration, schedules a
 * repeating wake-up alarm at the heartbeat interval and may start a connect thread. onStartCommand
 * dispatches each incoming intent by its action: queuing outgoing requests, heartbeating, reacting
 * to connectivity changes, or updating stored settings and local notifications. Connection work
 * runs as a ConnectionTask on a single-thread executor, while PushHandler carries numbered delayed
 * messages. These include 1005 (posted to trigger a heartbeat), 1011 (pending reconnect) and 1022
 * (armed after a heartbeat, cancelled by its response). The callbacks onLoginSucceeded,
 * onDisconnected, onHeartbeatResponse and onHeartbeatTimeout share the fields connected,
 * retryCount, missedHeartbeats and lastHeartbeatTime.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import cn.jpush.android.Config;
import cn.jpush.android.PushBinder;
import cn.jpush.android.SdkState;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.ReportHelper;
import cn.jpush.android.helpers.ServiceBinder;
import cn.jpush.android.util.ConnectUtils;
import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.ReportSender;
import cn.jpush.android.util.StringUtils;
import cn.jpush.android.util.TaskUtils;
import cn.jpush.request.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	/**
	 * Cleared when Config.init fails or IntentUtils reports the service disabled; while false,
	 * onStartCommand only posts message 1003 and returns.
	 */
	private boolean serviceEnabled = true;
	public static String pushTag;
	/**
	 * Both flags are passed to ReportHelper.report on every heartbeat response; the static
	 * initializer sets both to false.
	 */
	public static boolean reportEnabled = false;
	public static boolean logEnabled = false;
	/**
	 * Positional table of log text, intent actions and bundle keys; every lookup in this class is
	 * by index, so reordering entries changes which action or key each branch matches.
	 */
	final static String[] strings;

	/**
	 * Id of the thread that ran onCreate.
	 */
	public static long mainThreadId;
	static {
		// XOR-decode with a five-value rolling key
		char[] chars = "".toCharArray();
		for (int i = 0, n = chars.length; i < n; i++) {
			switch(i%5){
			case 0:
				chars[i] = (char) (chars[i] ^ 3);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 22);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 78);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 100);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 121);
			}
		}
		// pushTag is later passed to ReportHelper.report on each heartbeat response.
		pushTag = new String(chars).intern();

		// The 71 assignments below fill indices 0 to 70 exactly; adding an entry without enlarging
		// the array throws ArrayIndexOutOfBoundsException.
		String[] s = new String[71];
		int i = 0;
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";
        s[i++] = "";

        s[i++] = "";

		strings = s;
		reportEnabled = Boolean.valueOf("false");
		logEnabled = Boolean.valueOf("false");
	}

	/**
	 * Created in onCreate, so onBind hands out the ServiceBinder wrapping this service.
	 */
	private PushBinder binder = null;

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug();
		return binder;
	}

	/**
	 * Only created when the service is enabled; onStartCommand returns early when it is not, so
	 * the branches that use it are not reached with it null.
	 */
	ServiceThread handlerThread;
	PushHandler handler;
	ExecutorService executor;
	ConnectionTask connectionTask;

	/**
	 * True from onLoginSucceeded until onDisconnected.
	 */
	boolean connected = false;
	// 重连次数
	int retryCount = 0;
	// 丢失的心跳个数
	int missedHeartbeats = 0;

	/**
	 * Wall-clock milliseconds of the last heartbeat response for the current connection;
	 * sendHeartbeat skips non-forced heartbeats within 30 s of it.
	 */
	long lastHeartbeatTime = 0;

	@Override
	public void onCreate() {
		Logger.info();
		new StringBuilder(strings[48]).append(Thread.currentThread().getId());
		Logger.verbose();

		Config.serviceRunning = true;
		
		binder = new ServiceBinder(this);
		mainThreadId = Thread.currentThread().getId();

		ServiceInterface.setServiceRunning(getApplicationContext(), true);

		super.onCreate();

		handler = new PushHandler(this);
		Logger.d(strings[7], strings[50]);

		// A failed Config.init leaves the service disabled.
		if (Config.init(getApplicationContext())) {
			this.serviceEnabled = IntentUtils
					.isServiceEnabled(getApplicationContext());
			if (!this.serviceEnabled) {
				Logger.w(strings[7], strings[47]);
			} else {
				this.handlerThread = new ServiceThread(getApplicationContext(),
						handler);
				Context context = getApplicationContext();
				String token = SdkState.getSavedAppKey();
				// A saved app key that is non-empty and matches neither strings[49] nor
				// Config.appKey (ignoring case) means stored state belongs to another key, so SDK
				// state and report state are reset.
				if (StringUtils.isEmpty(token) || strings[49].equals(token) ||
						Config.appKey.equalsIgnoreCase(token)) {
					// 不用检查
				} else {
					Logger.d(strings[51], strings[53]);
					SdkState.reset();
					ReportSender.reset(context);
				}
				IntentUtils.onServiceCreated(getApplicationContext());
			}
		} else {
			this.serviceEnabled = false;
		}
        Logger.verbose();

		// The heartbeat interval is multiplied by 1000 and used as milliseconds, e.g. 290 gives an
		// alarm every 290000 ms.
		long alarmInterval = 1000L * SdkState
				.getHeartbeatInterval();
		long triggerAtTime = System.currentTimeMillis() + alarmInterval;
		// The alarm is set even when the service is disabled; reusing request code 0 with the same
		// intent makes a later onCreate replace the existing alarm.
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent operation = PendingIntent.getBroadcast(this, 0,
				alarmIntent, 0);

		AlarmManager am = (AlarmManager) getSystemService(strings[52]);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime,
				alarmInterval, operation);

		// Starts a ConnectRunnable on a new thread with no delay.
		if(Config.startConnectThread){
			connectDelayed(0);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(strings[7],
				strings[31] + intent
						+ strings[14] + Config.status
						+ strings[42]
						+ ConnectionTask.connection.get());
		if (!this.serviceEnabled) {
			Logger.d(strings[7], strings[43]);
			// A disabled service only posts message 1003 after 100 ms; START_STICKY may bring it
			// back with a null intent.
			this.handler.sendEmptyMessageDelayed(1003, 100L);
			return START_STICKY;
		}

		String action = null;
		Bundle bundle = null;
		if (intent != null) {
			action = intent.getAction();
			bundle = intent.getExtras();
		}

		if (bundle != null) {
			new StringBuilder(strings[16]).append(bundle.toString());
			Logger.verbose();
		}
		// Intents lacking an action or extras, including the null intent of a sticky restart, are
		// ignored.
		if (action == null || bundle == null) {
			return START_STICKY;
		}

		Logger.d(strings[7], strings[25] + action);
		// Request action: content and a nonzero type are required before a packet is built with
		// the current app key.
		if (strings[29].equals(action)) {
			String content = bundle.getString(strings[1]);
			int type = bundle.getInt(strings[37]);

			if (content == null || type == 0) {
				Logger.e(strings[7], strings[33]);
				return START_STICKY;
			}

			cn.jpush.proto.core.packets.Packet p = Request.create(content, type).toPacket(
					Config.appKey);

			int delay = 60 * 1000;
			// Types 3 and 4 pass 300000 ms to handlerThread.send instead of 60000 ms.
			if (type == 3
					|| type == 4) {
				delay = 300 * 1000;
			}

			// Type 1 re-checks whether push is allowed; if so it resets connect status to 0 and
			// starts a fresh connection task before the packet is queued.
			if (type == 1) {
				if (ServiceInterface.isPushAllowed(getApplicationContext())) {
					SdkState.setPushEnabled(getApplicationContext(), true);
					SdkState.setConnectStatus(getApplicationContext(), 0);
					startConnectionTask();
				} else {
					SdkState.setPushEnabled(getApplicationContext(), false);
				}
			}
			this.handlerThread.send(p, delay);
		} else if (strings[27]
				.equals(action)) {

			// The wake lock is held for this branch only and released at its end.
			IntentUtils.acquireWakeLock(PushService.this);

			// With a live connection and a device id, a nonzero delay replaces pending 1004/1005
			// with one 1004 after that many milliseconds. A zero delay posts 1005 at once unless
			// 1004 is already pending. Without a device id, 1005 is posted directly. With no
			// connection, tryConnect runs instead.
			if (ConnectionTask.connection.get() != 0) {
				int delay = bundle.getInt(strings[22], 0);

				String deviceId = bundle.getString(strings[12]);
				if(!StringUtils.isEmpty(deviceId)){
					if(delay!=0){
						this.handler.removeMessages(1005);
						this.handler.removeMessages(1004);						
						this.handler.sendEmptyMessageDelayed(1004, delay);
					}else{
						this.handler.removeMessages(1005);
						if(!this.handler.hasMessages(1004))
							this.handler.sendEmptyMessage(1005);
					}
				}else{
					this.handler.sendEmptyMessage(1005);
				}
			}else{
				tryConnect();
			}
			IntentUtils.releaseWakeLock();
		} else if (strings[3]
				.equals(action)) {

			IntentUtils.acquireWakeLock(PushService.this);

			String state = bundle.getString(strings[13]);
			// Only the ConnectionState.a state acts: it reconnects when there is no connection,
			// otherwise posts message 1006; any other state is only logged.
			if (!StringUtils.isEmpty(state) && state.equals(ConnectionState.a.name())) {
				Logger.debug();
				if (ConnectionTask.connection.get() == 0) {
					tryConnect();
				}else{
					this.handler.sendEmptyMessage(1006);
				}
			} else if (!StringUtils.isEmpty(state)	&& state.equals(ConnectionState.b.name())) {
				Logger.debug();
			} else {
				Logger.debug();
			}
			IntentUtils.releaseWakeLock();
		} else if (strings[41].equals(action)) {
			SdkState
					.setConnectStatus(getApplicationContext(), 0);
			if (ConnectionTask.connection.get() == 0) {
				startConnectionTask();
			}else{
				Logger.debug();
			}
		} else if (strings[32].equals(action)) {
			// Records connect status 1, then handleConnectFailure tears the connection down and
			// stops the service.
			SdkState
					.setConnectStatus(getApplicationContext(), 1);

			String exception = bundle.getString(strings[10]);
			handleConnectFailure(exception, Config.appKey);
		} else if (strings[34].equals(action)) {
			String s = bundle.getString(strings[28]);
		} else if (strings[15].equals(action)) {
			int connectStatus = bundle.getInt(strings[6], -1);
			// A missing value reads as -1 and returns early; either way the result is
			// START_STICKY.
			if (connectStatus == -1)
			{
				return START_STICKY;
			} else
			{
				Logger.debug();
			}
		} else if (strings[38]
				.equals(action)) {
			
			// Starts a connection task first if none exists, then sends even if that connection is
			// not yet up.
			if (ConnectionTask.connection.get() == 0) {
				startConnectionTask();
			}

			String dataJson = bundle
					.getString(strings[20]);
			String group = bundle.getString(strings[4]);

			long msgId = bundle.getLong(strings[21], 0);

			// At least one of the two fields must be present; the JSON body carries only the ones
			// that are, and a missing message id reads as 0.
			if (dataJson == null && group == null) {
				return START_STICKY;
			}

			JSONObject json = new JSONObject();
			try {
				if (dataJson != null)
					json.put(strings[20], dataJson);
				if (group != null)
					json.put(strings[4], group);

				String body = json.toString();

				cn.jpush.proto.core.packets.SessionPacket p = new cn.jpush.proto.core.packets.SessionPacket(
						msgId, Config.appKey, body);
				handlerThread.send(p,
						20000);
			} catch (JSONException e) {
				new StringBuilder(strings[30])
						.append(e.getMessage());
				Logger.warn();
			}
		} else if (strings[11].equals(action)) {
			SdkState
					.setConnectStatus(getApplicationContext(), 0);

			if (ConnectionTask.connection.get() == 0) {
				startConnectionTask();
			} else {
				Logger.debug();
			}

			return START_STICKY;
		} else if (strings[2].equals(action) || strings[9].equals(action)) {
			// nothing to do for these actions
		} else if (strings[23].equals(action)) {
			// The command number picks which stored setting to change; unknown numbers are
			// ignored.
			int cmd = bundle.getInt(strings[24]);
			new StringBuilder(strings[5]).append(cmd);
			Logger.verbose();
			switch (cmd) {
			case 1:
				String appKey = bundle.getString(strings[36]);
				String pkgName = bundle.getString(strings[26]);
				SdkState.saveSettings(getApplicationContext(), appKey, pkgName);
				break;
			case 2:
				int maxcnt = bundle.getInt(strings[35]);
				int currentMaxcnt = SdkState
						.getMaxNotificationCount(getApplicationContext());
				// Lowering the limit, e.g. from 5 to 3, trims shown notifications down to 3 before
				// the new limit is stored; raising it only stores the value.
				if (maxcnt < currentMaxcnt) {
					int delCnt = currentMaxcnt - maxcnt;
					new StringBuilder(strings[39])
							.append(delCnt);
					Logger.verbose();
					NotificationHelper.trimNotifications(getApplicationContext(), maxcnt);
				}

				SdkState.setMaxNotificationCount(getApplicationContext(), maxcnt);
				break;
			case 3:
				String token = bundle.getString(strings[17]);
				SdkState.setToken(getApplicationContext(), token);
				break;
			case 4:
				String alias = bundle.getString(strings[8]);
				SdkState.setAlias(getApplicationContext(), alias);
				break;
			case 5:
				boolean enabled = bundle.getBoolean(strings[40]);
				SdkState.setPushEnabled(getApplicationContext(),enabled);
				break;
			case 6:
				// 添加推送信息
				JPushLocalNotification notification = (JPushLocalNotification) bundle
						.getSerializable(strings[0]);
				// Cases 6 to 8 add, remove by id or clear local notifications through the
				// ActionHelper singleton.
				ActionHelper.getInstance(getApplicationContext())
						.add(getApplicationContext(), notification);
				break;
			case 7:
				long notificationId = bundle.getLong(strings[19]);

				ActionHelper.getInstance(getApplicationContext()).remove(getApplicationContext(),
						notificationId);
				break;
			case 8:
				// 清空推送信息
				ActionHelper.getInstance(getApplicationContext()).clear(
						getApplicationContext());
				break;
			default:
				break;
			}
		} else {
			new StringBuilder(strings[18]).append(action);
			Logger.warn();
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.error();

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new StringBuilder(strings[68]).append(android.os.Process.myPid());
		Logger.debug();
		Config.serviceRunning = false;
		if (this.handler != null) {
			// Dropping all pending messages keeps delayed heartbeats or reconnects from running
			// against a destroyed service.
			this.handler.removeCallbacksAndMessages(null);
		}
		
		IntentUtils.onServiceDestroyed(getApplicationContext());

		if (this.handlerThread != null) {
			// From API 18, quitSafely lets already-due messages finish; older releases only have
			// quit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				this.handlerThread.quitSafely();
			}else{
				this.handlerThread.quit();
			}
		}

		// The connection is closed only when one is open, and the executor is shut down last.
		if (connectionTask != null && ConnectionTask.connection.get() != 0) {
			connectionTask.close();
		}

		if (executor != null) {
			if (!executor.isShutdown())
				shutdownExecutor(executor);
		}
	}

	private void handleConnectFailure(String id, String appKey) {
		try {
			StringBuilder sb = new StringBuilder(strings[61]);
			sb.append(appKey);
			Logger.debug();
			if (StringUtils.isEmpty(id) || StringUtils.isEmpty(appKey)) {
				String.format(strings[60],
						id, appKey);
				Logger.error();
			}
		} catch (Exception e) {
			// ignored; the connection is torn down below in any case
		} finally {
			// The finally block runs the teardown even if logging throws. It cancels a pending
			// heartbeat, broadcasts state b, closes any connection task, marks the thread
			// disconnected and stops the service.
			if (handler.hasMessages(1005)) {
				Logger.verbose();
				handler.removeMessages(1005);
			}
			ConnectingHelper.sendConnectionChanged(getApplicationContext(),
					ConnectionState.b);
			if (connectionTask == null) {
				Logger.warn();
				this.handlerThread.onDisconnected();
				stopSelf();
			} else {
				connectionTask.close();
				this.handlerThread.onDisconnected();
				stopSelf();
			}
		}
	}

	private final void connectDelayed(final long delay) {
		Logger.debug();

		// Each call starts a new thread; onHeartbeatResponse calls this with 3600 after every
		// response when Config.startConnectThread is set.
		new Thread(new ConnectRunnable(this, delay)).start();
	}

	void onLoginSucceeded(long connection) {
		Logger.d(strings[7], strings[57] + connection);
		connected = true;
		// Counters reset on login, and the first heartbeat message is posted 15 s later.
		retryCount = 0;
		missedHeartbeats = 0;
		ConnectingHelper.sendConnectionChanged(getApplicationContext(),
				ConnectionState.a);
		handler.sendEmptyMessageDelayed(1005, 15000L);
		handlerThread.onConnected();
	}

	void onLoginFailed(long connection, int code) {
		Logger.d(strings[7], strings[62] + connection + strings[63] + code);
	}

	void sendHeartbeat(boolean force) {
		// Non-forced calls within 30 s of the last response do nothing, e.g. a response 20 s ago
		// skips the beat and leaves any pending 1005 in place. A heartbeat goes out only while
		// connected and not blocked, and arms one 1022 timeout 10 s later.
		if (force || System.currentTimeMillis() - lastHeartbeatTime >= 30000L) {
			Logger.d(strings[7], strings[70]);
			handler.removeMessages(1005);
			if (!ConnectionTask.blocked.get() && connected) {
				Long uid = SdkState.getUid();
				int sid = SdkState.getSid();
				long timestamp = SdkState.getTimestamp();
				PushProtocol.HbJPush(ConnectionTask.connection.get(), uid, sid,
						timestamp, ConnectingHelper.getIMLoginFlag());
				if (!handler.hasMessages(1022)) {
					handler.sendEmptyMessageDelayed(1022, 10000L);
				}
				return;
			}
		}
		Logger.verbose();
	}

	void onDisconnected(long connection) {
		Logger.d(strings[7], strings[54] + connection);
		boolean hasConnectStatus = SdkState.getConnectStatus(getApplicationContext()) > 0;
		// Nothing happens when there is no connection and a connect status above 0 is stored.
		if (ConnectionTask.connection.get() == 0 && hasConnectStatus) {
			Logger.debug();
			return;
		}
		handlerThread.onDisconnected();
		connected = false;
		missedHeartbeats = 0;
		ConnectingHelper.sendConnectionChanged(getApplicationContext(),
				ConnectionState.b);
		shutdownExecutor(executor);
		// Reconnect is scheduled only with network, but retryCount grows either way, lengthening
		// the next backoff.
		if (IntentUtils.isNetworkConnected(getApplicationContext())) {
			scheduleReconnect();
		}
		retryCount++;
	}

	void onHeartbeatResponse(long connection) {
		Logger.d(strings[7], strings[69] + connection);
		// Responses carrying an old connection handle are ignored.
		if (connection != ConnectionTask.connection.get()) {
			Logger.debug();
			return;
		}
		if (handler.hasMessages(1022)) {
			handler.removeMessages(1022);
		}
		// Recording the time and clearing misses here is what keeps tryConnect and
		// onHeartbeatTimeout from treating the link as dead.
		lastHeartbeatTime = System.currentTimeMillis();
		missedHeartbeats = 0;
		ActionHelper.getInstance(getApplicationContext()).onHeartbeat(getApplicationContext());
		if (SdkState.isConnectCheckEnabled()) {
			ConnectUtils.check(getApplicationContext());
		}
		if (SdkState.isTaskEnabled()) {
			TaskUtils.run(getApplicationContext());
		}
		if (SdkState.isReportEnabled()) {
			ReportHelper.report(getApplicationContext(), true, pushTag, logEnabled, reportEnabled);
		}
		if (Config.startConnectThread) {
			connectDelayed(3600L);
		}
	}

	void onHeartbeatTimeout() {
		missedHeartbeats++;
		Logger.d(strings[7], strings[65] + missedHeartbeats);
		Logger.v(strings[7], strings[67]);
		long delay;
		// A connection awaiting login retries the heartbeat after 10 s. Not being connected, or
		// missing two or more beats, closes the task and schedules a reconnect. A first miss while
		// connected retries after 5 s, e.g. missedHeartbeats 1 waits 5 s and 2 reconnects.
		if (shouldConnect()) {
			Logger.d(strings[7], strings[64]);
			delay = 10000L;
		} else if (!connected || hasMissedHeartbeats()) {
			// heartbeat lost: drop the connection and schedule a reconnect
			if (connectionTask != null) {
				connectionTask.close();
			}
			scheduleReconnect();
			return;
		} else {
			Logger.d(strings[7], strings[66]);
			delay = 5000L;
		}
		handler.sendEmptyMessageDelayed(1005, delay);
	}

	/**
	 * Waits up to 100 ms for orderly shutdown, then forces it and waits up to another 100 ms; an
	 * interrupt forces shutdown and restores the interrupt flag.
	 */
	private static void shutdownExecutor(ExecutorService e) {
		Logger.verbose();
		if (e == null)
			return;
		e.shutdown();
		try {
			// Wait a while for existing tasks to terminate
			if (!e.awaitTermination(100, TimeUnit.MILLISECONDS)) {
				e.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				if (!e.awaitTermination(100, TimeUnit.MILLISECONDS))
					Logger.verbose();
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			e.shutdownNow();
			Logger.verbose();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
		Logger.verbose();
	}

	/**
	 * Synchronized so concurrent callers cannot create two executors at once; without network it
	 * does nothing.
	 */
	synchronized private void startConnectionTask() {
		Logger.d(strings[7],strings[58]
				+ android.os.Process.myPid());
		
		if(!IntentUtils.isNetworkConnected(getApplicationContext())){
			Logger.i(strings[7], strings[59]);
			return;
		}

		// Any running executor is shut down before the new one, so each ConnectionTask gets its
		// own single-thread executor.
		if (executor != null && !executor.isShutdown()) {
			Logger.debug();
			shutdownExecutor(executor);
		}

		executor = Executors.newSingleThreadExecutor();
		connectionTask = new ConnectionTask(getApplicationContext(), handler, false);
		executor.execute(connectionTask);
	}

	final void tryConnect() {
		Logger.v(strings[7], strings[45]);

		// Skips while a connection exists but login has not finished, or while connected with at
		// most one missed heartbeat; otherwise it clears pending reconnect and heartbeat messages
		// and starts a new connection task.
		if (shouldConnect()) {
			Logger.d(strings[7], strings[44]);
			return;
		}

		if (connected && !hasMissedHeartbeats()) {
			Logger.d(strings[7], strings[46]);
			return;
		}

		handler.removeMessages(1011);
		handler.removeMessages(1005);

		startConnectionTask();
	}

	final void scheduleReconnect() {
		Logger.d(strings[7], strings[55] + retryCount);

		int networkType = IntentUtils
				.getNetworkType(getApplicationContext());

		// Delay is 3000 ms times 2 to the power retryCount, capped at half the heartbeat interval.
		// For example, retryCount 3 gives 24000 ms, while retryCount 6 gives 192000 ms, capped to
		// 145000 ms with a 290 interval.
		int delay = (int) (Math.pow(2, retryCount) * 1000 * 3);
		int maxDelay = (SdkState
				.getHeartbeatInterval() * 1000) / 2;

		if (delay > maxDelay)
			delay = maxDelay;

		// From the fifth retry on, reconnects are scheduled only on Wi-Fi.
		if (retryCount >= 5 && networkType != ConnectivityManager.TYPE_WIFI) {
			Logger.debug();
			return;
		}

		// At most one reconnect message is pending at a time.
		if (!handler.hasMessages(1011)) {
			Logger.d(strings[7], strings[56] + delay);
			handler.sendEmptyMessageDelayed(1011,
					delay);
		} else {
			Logger.debug();
		}
	}

	final boolean hasMissedHeartbeats() {
		// True from the second consecutive missed heartbeat.
		return missedHeartbeats > 1;
	}

	final boolean shouldConnect() {
		// True while a connection handle exists but login has not yet succeeded.
		return (ConnectionTask.connection.get() != 0 && !connected);
	}
}
