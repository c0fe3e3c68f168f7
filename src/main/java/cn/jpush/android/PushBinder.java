package cn.jpush.android;

import android.os.Binder;

/** Base binder of the push service. */
public class PushBinder extends Binder {
}
