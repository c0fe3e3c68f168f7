/*
 * Wraps a report payload in a JSON object whose content field holds the payload's JSON text, then
 * has the push service send it as request type 23. reportAction first builds the payload from a
 * message id and a result code.
 */
package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports user and SDK actions to the push server as report requests (type 23). */
public final class ActionHelper {

	static final int REPORT_REQUEST = 23;

	private ActionHelper() {
	}

	public static void reportAction(String msgId, int code, Context context) {
		try {
			sendReport(context, new JSONObject().put("msg_id", msgId).put("result", code));
		} catch (JSONException e) {
			Logger.warn();
		}
	}

	public static void sendReport(Context context, JSONObject report) {
		try {
			// The report travels as a string inside content, not as a nested object. On a
			// JSONException nothing is sent.
			String request = new JSONObject().put("content", report.toString()).toString();
			ServiceInterface.sendRequest(context, request, REPORT_REQUEST);
		} catch (JSONException e) {
			Logger.warn();
		}
	}
}
