package cn.jpush.android.helpers;

import cn.jpush.android.PushBinder;
import cn.jpush.android.service.PushService;

/** Binder handed to clients of the push service. */
public class ServiceBinder extends PushBinder {

	public ServiceBinder(PushService service) {
	}
}
