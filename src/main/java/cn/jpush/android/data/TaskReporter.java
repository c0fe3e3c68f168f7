package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.helpers.ActionHelper;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports that the APK of a task was downloaded, with its package and label. */
public class TaskReporter {

	public static void report(Context context, DownloadTask task, String pkg, String label) {
		try {
			ActionHelper.sendReport(context, new JSONObject().put("type", "app_download").put("msg_id", task.messageId)
					.put("package", pkg).put("label", label));
		} catch (JSONException e) {
			Logger.warn();
		}
	}
}
