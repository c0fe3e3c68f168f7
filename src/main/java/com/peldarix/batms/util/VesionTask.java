/*
 * AsyncTask that, in the background, fetches update tips and the server's version name and reads
 * the local version name. If the two names differ, it posts a message that opens an update dialog
 * linking to the download page. Messages and the dialog go through a Handler created with the
 * task, so they run on the thread that constructed it. start() separately starts and binds
 * DownloadService with an APK URL built from the server version.
 */
package com.peldarix.batms.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.peldarix.batms.R;
import com.peldarix.batms.service.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;

public class VesionTask extends AsyncTask<Context, Void, Integer> {

	/**
	 * 本地应用版本号
	 */
	private String verName;
	/**
	 * 服务器版本号
	 */
	private String verNameServer;
	private Context context;

	private String TAG = VesionTask.class.getSimpleName();

	private String vesionData = null;

	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * task; the dialog shown in handleMessage needs that to be the UI thread.
	 */
	private MyHandler handler = new MyHandler();

	/**
	 * Stays empty until getUpdateTips succeeds; VersionDialog then falls back to a string
	 * resource.
	 */
	private String updateTips = "";
	private String updateTipsData = null;

	/**
	 * 获取版本 若有新版本，提示更新
	 */
	@Override
	protected Integer doInBackground(Context... params) {
		// Order matters: the tips are fetched first so they are ready when the dialog message
		// fires, and verName is read before getVesion because JsonPrase compares against it.
		context = params[0];
		getUpdateTips();
		getVerName();
		getVesion();
		// There is no onPostExecute, so this null result is never used.
		return null;
	}

	/**
	 * 获取本地应用版本号
	 * 
	 * @return verName
	 */
	private String getVerName() {
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("TAG", e.getMessage());
		}
		return verName;
	}

	/**
	 * 服务器获取版本号
	 */
	private void getVesion() {

		try {
			// The base URL comes from the batms.service system property when it is set, otherwise
			// from the default.
			String url = System.getProperty("batms.service", "https://service.example") + "/batms/rest/sys/getVersion?type=android_version";
			vesionData = HttpConnectionManager.getIntance().getGetStringData(url);

			if (vesionData == null || vesionData.equals("")) {
				// getGetStringData returns "" on failure; MyHandler has no case for message 3, so
				// the failure shows nothing to the user.
				handler.sendEmptyMessage(3);
			} else {
				Log.d(TAG, "Json数据为：" + vesionData);
				JsonPrase(vesionData);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 服务器获取更新提示语
	 */
	private String getUpdateTips() {
		String updateTips = "";
		try {
			String url = System.getProperty("batms.service", "https://service.example") + "/batms/rest/sys/getUpdateTips";
			updateTipsData = HttpConnectionManager.getIntance().getGetStringData(url);
			if (updateTipsData == null || updateTipsData.equals("")) {
				handler.sendEmptyMessage(3);
			} else {
				Log.d(TAG, "Json数据为：" + updateTipsData);
				updateTips = JsonPraseUpdateTips(updateTipsData);
				this.updateTips = updateTips;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updateTips;

	}

	/**
	 * 解析
	 * 
	 * @param data
	 */
	public void JsonPrase(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.has("result")) {
				boolean result = jsonObject.getBoolean("result");
				if (result) {
					Log.d(TAG, "verName : " + verName);
					verNameServer = jsonObject.getString("objValue");
					// Any difference between the trimmed names, not only a newer server version,
					// posts message 4 after 1000 ms. If verName is null, the NullPointerException
					// is not a JSONException and is caught by getVesion's generic handler.
					if (!verName.trim().equals(verNameServer.trim())) {
						handler.sendEmptyMessageDelayed(4, 1000);
					}
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 解析UpdateTips
	 * 
	 * @param data
	 * @return
	 */
	public String JsonPraseUpdateTips(String data) {
		String updateTips = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.has("result")) {
				boolean result = jsonObject.getBoolean("result");
				if (result) {
					// Only a reply with result true yields text; any other reply or a JSON error
					// gives "".
					updateTips = jsonObject.getString("objValue");
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return updateTips;

	}

	/**
	 * 弹框提示更新
	 * 
	 */
	private void VersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.updateremind);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Stores the fallback back into updateTips, so later dialogs reuse it.
		updateTips = "".equals(updateTips) ? context
				.getString(R.string.are_you_need_replace) : updateTips;
		builder.setMessage(updateTips);
		builder.setPositiveButton(
				context.getString(R.string.immediatelyupdate),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// Opens the download page in whichever app handles ACTION_VIEW; this path
						// does not go through start() or DownloadService.
						Uri content_url = Uri
								.parse(System.getProperty("batms.download", "https://downloads.example") + "/app/");
						intent.setData(content_url);
						context.startActivity(intent);
					}
				});
		// The dialog cannot be cancelled and has one button, so the only way to close it is to
		// choose update.
		builder.setCancelable(false);
		builder.show();
	}

	@SuppressLint("HandlerLeak")
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only code 4 does anything (it shows the update dialog); every other code, including
			// 3, is ignored.
			switch (msg.what) {
			case 4:
				VersionDialog();
				break;

			default:
				break;
			}
		}
	}

	private DownloadService.DownloadBinder binder;
	/**
	 * Set once the service connects and never cleared, because onServiceDisconnected is empty.
	 */
	private boolean binded;
	
	
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service must return a DownloadService.DownloadBinder for this cast. The download
			// begins as soon as the first connection arrives.
			binder = (DownloadService.DownloadBinder) service;
			binded = true;
			binder.start();
		}
	};
	
	/**
	 * Before binding, this starts and binds the service with a URL built from verNameServer, which
	 * is null until a version check got a reply with result:true; once bound, it reuses the binder.
	 */
	public void start(){
		if(binded){
			binder.start();
		}else{
			Intent intent = new Intent(context, DownloadService.class);
			// String.replace throws NullPointerException if verNameServer is still null.
			intent.putExtra(
					"url",
					(System.getProperty("batms.download", "https://downloads.example") + "/app/Android/app{versionName}.apk")
							.replace("{versionName}",
									verNameServer));
			// Starting as well as binding keeps the service alive after an unbind; both calls
			// carry the same url extra.
			context.startService(intent);
			context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		}
			
	}

}
