package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Repeating alarm: tells the push service that a heartbeat is due. */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent tick = new Intent(context, PushService.class);
		tick.setAction(PushService.strings[27]);
		tick.putExtra(PushService.strings[22], 0);
		context.startService(tick);
	}
}
