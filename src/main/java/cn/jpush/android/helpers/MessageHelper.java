package cn.jpush.android.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.RelayedMessage;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;

/** Messages handed on by another app, and in-app content. */
public final class MessageHelper {

	private MessageHelper() {
	}

	/** Builds the message, or null without a message id. */
	public static RelayedMessage create(Context context, String appId, String romProcess, String msgId, String intentUri) {
		if (StringUtils.isEmpty(msgId)) {
			return null;
		}
		RelayedMessage message = new RelayedMessage();
		message.appId = appId;
		message.romProcess = romProcess;
		message.msgId = msgId;
		message.intentUri = intentUri;
		message.hasIntent = !StringUtils.isEmpty(intentUri);
		return message;
	}

	/** Opens the message's intent and reports it opened (1000). */
	public static void open(Context context, RelayedMessage message) {
		try {
			Intent intent = Intent.parseUri(message.intentUri, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			ActionHelper.reportAction(message.msgId, 1000, context);
		} catch (Exception e) {
			Logger.error();
		}
	}

	/** Shows in-app content in a dialog over the activity. */
	public static void showInAppContent(Context context, String content) {
		new AlertDialog.Builder(context).setMessage(content).show();
	}
}
