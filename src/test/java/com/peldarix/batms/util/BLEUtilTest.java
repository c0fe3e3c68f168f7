/*
 * Checks each outcome of BLEUtil.isSupport on a freshly set-up activity. It returns true when the
 * LE feature is present and the adapter is on, shows a toast and finishes the activity when the
 * feature or the adapter is missing, and shows an enable dialog when Bluetooth is off. In that
 * dialog the negative button starts the system enable request, while the positive button finishes
 * the activity.
 */
package com.peldarix.batms.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BLEUtilTest {

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The LE feature stays off unless this runs, which gives withoutBleOrAdapterFinishes its first
	 * case.
	 */
	private void withBle() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@Test
	public void trueWhenBleAndBluetoothOn() {
		withBle();
		Activity activity = activity();
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		assertTrue(BLEUtil.isSupport(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutBleOrAdapterFinishes() {
		Activity activity = activity();
		assertFalse(BLEUtil.isSupport(activity));
		// Missing the LE feature alone is enough for this toast and for finishing.
		assertEquals("该设备不支持低功耗蓝牙", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		withBle();
		// With the feature present but no Bluetooth support reported, a different toast is shown.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = activity();
		assertFalse(BLEUtil.isSupport(activity));
		assertEquals("该设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnable() {
		withBle();
		Activity activity = activity();
		assertFalse(BLEUtil.isSupport(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否打开蓝牙", shadowOf(dialog).getTitle());
		// The negative button, not the positive one, asks the system to enable Bluetooth and keeps
		// the activity open.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());

		// Calling again on the same activity opens a new dialog, which getLatestAlertDialog then
		// returns.
		BLEUtil.isSupport(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
