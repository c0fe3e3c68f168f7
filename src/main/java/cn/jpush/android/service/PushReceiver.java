/*
 * Routes each broadcast this receiver gets to one handler chosen by its action, using action
 * names, extra keys and log text taken from the string table z. The handlers report package
 * installs and removals, start the installer for a downloaded APK, open messages relayed from
 * other apps, show a styled toast or forward a notification click, and follow connectivity
 * changes. No action is handled until Config.init succeeds for the application context. Network
 * handling writes the shared NetworkState.connected flag and the saved network state, and flushes
 * pending DownloadService tasks when a connection comes up.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;

import java.io.File;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Static download-task slot; the class initializer sets it to null, and onReceive never reads
	 * it.
	 */
	public static cn.jpush.android.data.DownloadTask a_4;
	/**
	 * Interned strings that onReceive reads by index; indices 0 to 50 are used.
	 */
	private static final String[] z;

	// Decodes the string table: every char is XORed with a key chosen by its position modulo 5
	static {
		// Holds 51 entries, so index 50, the highest one read, exists.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 25;
					break;
				case 1:
				case 2:
					key = 30;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 14;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			}
			// Interning lets equal decoded strings share one instance.
			decoded[index] = new String(chars).intern();
		}
		z = decoded;
		a_4 = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			Logger.w(z[8], z[11]);
			return;
		}

		String action = null;

		try {
			action = intent.getAction();
			Logger.d(z[8], new StringBuilder(z[13]).append(action)
					.toString());
		} catch (NullPointerException ex) {
			Logger.w(z[8], z[23]);
			return;
		}

		// Stops for every action when configuration cannot be initialised, so no handler runs
		// without it.
		if (!cn.jpush.android.Config.init(context.getApplicationContext())) {
			return;
		}

		if (action.equals(z[34])) {
			cn.jpush.android.util.m.d(context);
			ServiceInterface.c(context, 500);
		} else if (action.equals(z[26])) {

			String packageName = intent.getDataString();

			if (packageName == null) {
				Logger.w(z[8], action + z[14]);
				return;
			}
			// A trimmed length above 8 guarantees that substring(8) leaves a non-empty remainder
			// after the expected prefix.
			if (packageName.trim().length() <= 8
					|| !packageName.startsWith(z[24])) {
				Logger.w(z[8], new StringBuilder(z[47])
						.append(packageName).toString());
				return;
			} else {
				packageName = packageName.substring(8);
			}

			// A package-added report is sent whether or not a stored record exists; the extra
			// steps below run only for a non-empty record.
			String local = cn.jpush.android.data.PackageRecords.get(context,
					packageName);
			cn.jpush.android.helpers.ActionHelper.sendReport(context,
					PackageReports.added(packageName));
			try {
				if (!TextUtils.isEmpty(local)) {
					String[] temp = local.split("");
					if (temp.length <= 0) {
						return;
					}
					// The record's first field is the key for reports; the second and third fields
					// default to "" when the split yields fewer elements.
					String appKey = temp[0];
					cn.jpush.android.helpers.ActionHelper.reportAction(
							appKey, 1002, context);
					String str = (temp.length >= 2) ? temp[1] : "";
					String notificationD = (temp.length >= 3) ? temp[2] : "";
					Logger.error();
					// Reports 1100 only when the second field differs from z[49] and
					// isAppInstalled returns false for this package.
					if (!str.equals(z[49])
							&& !cn.jpush.android.util.IntentUtils.isAppInstalled(context, packageName, str)) {
						Logger.debug();
						cn.jpush.android.helpers.ActionHelper.reportAction(
								appKey, 1100, context);
					}

					// Cancels the notification keyed by the third field, falling back to the first
					// field when the third is empty.
					cn.jpush.android.api.NotificationHelper.cancelMessageNotification(context,
							StringUtils.isEmpty(notificationD) ? appKey
									: notificationD);
					return;
				}

			} catch (Exception e) {
				e.getMessage();
				Logger.error();
				return;
			}

		} else if (action.equals(z[44])) {
			String packageName = intent.getDataString();
			if (packageName == null) {
				Logger.w(z[8], action + z[14]);
				return;
			}
			if (packageName.trim().length() <= 8
					|| !packageName.startsWith(z[24])) {
				Logger.w(z[8], new StringBuilder(z[47])
						.append(packageName).toString());
				return;
			} else {
				packageName = packageName.substring(8);
			}
			cn.jpush.android.helpers.ActionHelper.sendReport(
					context,
					PackageReports.removed(packageName));
		} else if (action.equals(z[37])) {
			ServiceInterface.c(context);
			return;

		} else if (action.equals(z[7])) {
			cn.jpush.android.data.DownloadTask message = (cn.jpush.android.data.DownloadTask) intent
					.getSerializableExtra(z[10]);
			// The cast below relies on isApk() meaning the task is an ApkTask.
			if (message != null && message.isApk()) {
				cn.jpush.android.helpers.ActionHelper.reportAction(message.messageId,
						1015, context);

				cn.jpush.android.data.ApkTask msg = (cn.jpush.android.data.ApkTask) message;

				Intent intent_install = new Intent();
				// A receiver's context is not an Activity, so startActivity needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent_install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent_install.setAction(z[40]);
				intent_install.setDataAndType(
						Uri.fromFile(new File(msg.apkPath)),
						z[16]);
				context.startActivity(intent_install);
			}
		} else if (action.startsWith(z[32])) {

			int netType = intent.getIntExtra(z[0], 0);

			new StringBuilder(z[4]).append(netType);
			Logger.debug();

			{
				// The stopped-push and relay-permission checks apply only when the extra is 0 or
				// missing; any other value skips both.
				if (0 == netType) {
					if (ServiceInterface.isPushStopped(context)) {
						Logger.info();
						return;
					}
					if (!cn.jpush.android.util.IntentUtils.mayShowRelayedMessages(context)) {
						Logger.info();
						return;
					}
				}

				String appId = intent.getStringExtra(z[41]);

				if (StringUtils.isEmpty(appId)) {
					return;
				}

				String msgId = intent.getStringExtra(z[1]);
				String rom_process = intent
						.getStringExtra(z[25]);
				String intentUri = intent
						.getStringExtra(z[18]);

				cn.jpush.android.data.RelayedMessage message = cn.jpush.android.helpers.MessageHelper
						.create(
								context, appId,
								rom_process, msgId, intentUri);

				if (message == null) {
					Logger.warn();
					return;
				}

				// The message is opened only when it carries an intent, and it is marked as coming
				// from another app first.
				if (message.hasIntent) {
					message.viaOtherApp = true;
					cn.jpush.android.helpers.MessageHelper.open(context, message);
				}


				// Runs even when the message was not opened, so an ordered broadcast never reaches
				// lower-priority receivers after this one.
				this.abortBroadcast();
				return;

			}
		} else if (action.startsWith(z[45])) {
			if (intent.getBooleanExtra(z[22], false)) {
				String message = intent
						.getStringExtra(z[48]);
				int style = intent.getIntExtra(z[2], -1);
				// Style -1, the default, shows a plain toast whose text is replaced by the title
				// when one is given.
				if (style == -1) {
					String title = intent
							.getStringExtra(z[15]);
					Toast toast = Toast.makeText(context, message,
							Toast.LENGTH_LONG);
					View toastView = toast.getView();
					if (toastView instanceof LinearLayout) {
						LinearLayout toastLayout = (LinearLayout) toastView;
						View v = toastLayout.getChildAt(0);
						if (v instanceof TextView) {
							TextView tv = (TextView) v;
							if (!StringUtils.isEmpty(title)) {
								tv.setText(title);
							}
							tv.setTextSize(13F);
						}
					}
					toast.show();
					return;
				}
				if (StringUtils.isEmpty(message)) {
					return;
				}
				String head = z[20];
				String body = z[38];
				String middle = z[28];
				String footer = z[29];
				// Styles 1 and 2 swap the body and footer; any other style keeps the defaults
				// above.
				switch (style) {
				case 1:
					body = z[9];
					middle = z[28];
					footer = z[30];
					break;
				case 2:
					body = z[42];
					middle = z[28];
					footer = z[5];
					break;
				}

				StringBuilder sb = new StringBuilder();
				SpannableStringBuilder ssb;
				sb.append(head);
				sb.append(message);
				sb.append(body);
				sb.append(middle);
				sb.append(footer);
				sb.append(z[50]);

				ssb = new SpannableStringBuilder(sb);
				// The three coloured spans are the message, the body without its first two
				// characters, and the footer. For example, head 3, message 5, body 6 and middle 2
				// give spans [3,8), [10,14) and [16,16+footer). The body must have at least two
				// characters.
				int start = head.length();
				ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, start + message.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = start + message.length() + 2;
				ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, start + body.length() - 2,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start += body.length() - 2 + middle.length();
				ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, start + footer.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				Toast toast = Toast.makeText(context, message,
						Toast.LENGTH_LONG);
				View toastView = toast.getView();

				if (toastView instanceof LinearLayout) {
					LinearLayout toastLayout = (LinearLayout) toastView;
					View v = toastLayout.getChildAt(0);
					if (v instanceof TextView) {
						TextView tv = (TextView) v;
						tv.setText(ssb);
						tv.setTextSize(13F);
					}
				}
				toast.show();
			} else {
				String msgId = intent.getStringExtra(z[36]);
				if (!StringUtils.isEmpty(msgId)) {
					String pkg = intent.getStringExtra(z[21]);

					new StringBuilder(z[17]).append(pkg);
					Logger.debug();
					// A null package also passes this test, so only an explicit "" skips the
					// report.
					if (!"".equals(pkg)) {
						cn.jpush.android.helpers.ActionHelper.reportAction(msgId, 1000,
								context);
					}
				}
				// When something receives the forward action, the click goes out as a broadcast
				// with the same extras; otherwise the app is opened.
				if (cn.jpush.android.util.IntentUtils.hasReceiver(context, z[19],
						true)) {
					Intent intent_brocast = new Intent(z[19]);
					intent_brocast.putExtras(intent.getExtras());

					String category = intent
							.getStringExtra(z[31]);

					// The category defaults to this app's package, and it also forms the prefix of
					// the required permission.
					if (StringUtils.isEmpty(category)) {
						category = context.getPackageName();
					}

					intent_brocast.addCategory(category);
					new StringBuilder(z[12]).append(category);
					Logger.info();
					context.sendBroadcast(intent_brocast,
							category + z[27]);
				} else {
					Logger.d(z[8], z[46]);
					cn.jpush.android.util.IntentUtils.openApp(context);
				}
			}
		} else if (action.equalsIgnoreCase(z[33])) {

			NetworkInfo networkInfo = intent
					.getParcelableExtra(z[43]);

			if (networkInfo == null) {
				Logger.warn();
				return;
			}

			new StringBuilder(z[6]).append(
					networkInfo.toString());
			Logger.debug();

			// MMS and SUPL connectivity changes are ignored, so they never change the stored
			// state.
			if (ConnectivityManager.TYPE_MOBILE_MMS != networkInfo.getType()
					&& ConnectivityManager.TYPE_MOBILE_SUPL != networkInfo.getType()) {
				boolean newNetState = true;

				// When this extra is true, the network counts as down whatever state the
				// NetworkInfo reports.
				if (intent.getBooleanExtra(z[3], false)) {
					Logger.debug();
					NetworkState.connected = false;
					ServiceInterface.notifyNetworkDown(context);
					newNetState = false;
				} else if (NetworkInfo.State.CONNECTED == networkInfo
						.getState()) {
					Logger.debug();
					ServiceInterface.notifyNetworkUp(context);
					NetworkState.connected = true;
					// Downloads queued while offline are flushed once a connection is reported.
					if (DownloadService.hasPendingTasks()) {
						DownloadService.flushQueue(context);
					}
				} else {
					if (NetworkInfo.State.DISCONNECTED == networkInfo
							.getState()) {
						Logger.debug();
						NetworkState.connected = false;
						ServiceInterface.notifyNetworkDown(context);
					} else {
						new StringBuilder(z[39]).append(networkInfo.getState())
								.append(z[35]);
						Logger.debug();
					}
					newNetState = false;
				}
				// Saves true only for the CONNECTED case; every other path reaching here saves
				// false.
				cn.jpush.android.util.IntentUtils.saveNetworkState(context,
						newNetState);
			} else {
				Logger.debug();
			}
		}

	}

}
