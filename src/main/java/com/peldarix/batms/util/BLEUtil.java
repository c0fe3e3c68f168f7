/*
 * Checks, in order, that the device has the BLE feature, runs API 18 or later and has a Bluetooth
 * adapter, and at the first failed check shows a toast and finishes the calling Activity. If the
 * adapter exists but is switched off, it shows a dialog whose buttons either launch the system
 * enable request or finish the Activity.
 */
package com.peldarix.batms.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public class BLEUtil {
	/**
	 * The context is cast to Activity in every failure branch and in the refuse handler, so
	 * callers must pass an Activity. Returns true only when the adapter is already enabled.
	 */
	public static boolean isSupport(Context context){
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, "该设备不支持低功耗蓝牙", Toast.LENGTH_SHORT).show();
			((Activity) context).finish();
			return false;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Toast.makeText(context, "该设备不支持低功耗蓝牙", Toast.LENGTH_SHORT).show();
			((Activity) context).finish();
			return false;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter==null) {
			Toast.makeText(context, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			((Activity) context).finish();
			return false;
		}
		boolean status = mBluetoothAdapter.isEnabled();
		if (!status) {
			AlertDialog.Builder builder = new  AlertDialog.Builder(context);
			// The negative slot holds the accept label and fires the system enable request; the
			// positive slot holds the refuse label and closes the Activity.
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					context.startActivity(intent);
				}

			}).setPositiveButton("拒绝", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((Activity) context).finish();
				}
			}).setTitle("是否打开蓝牙");
			builder.show();
		}
		// This is the state read before the dialog appeared, so it stays false while the user
		// decides; whether the user then turned Bluetooth on has to be checked again later.
		return status;
	}

}
