/*
 * Process-wide singleton over the default SharedPreferences. When first built it compares the
 * saved version code and name with the installed ones, saves the installed ones, and keeps the
 * result as a flag. cleanCacheIfNeed uses that flag to wipe application data through
 * DataCleanUtils. getDownloadFilePath builds a folder path under external storage named after the
 * app.
 */
package com.peldarix.batms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 缓存管理类
 */
public class CacheManager {
	private static final String TAG = "CacheManager";
	private static CacheManager sInstance;
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Computed once in the constructor; because the check overwrites the saved version, a later
	 * process on the same install sees false.
	 */
	private boolean isFirstEnterThisVerison;
	
	private CacheManager(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		isFirstEnterThisVerison = isFirstEnterThisVerison();
	}
	
	/**
	 * Double-checked on the class lock; the application context is stored, so the singleton holds
	 * no Activity.
	 */
	public static CacheManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (CacheManager.class) {
				if (sInstance == null) {
					sInstance = new CacheManager(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}
	
	public void cleanCacheIfNeed() {
		Log.i(TAG, "cleanCacheIfNeed: isFirstEnterThisVerison =" + isFirstEnterThisVerison);
		if (isFirstEnterThisVerison) {
			cleanCache();
		}
	}
	
	public void cleanCache() {
		Log.i(TAG, "cleanCache: cache is cleaning ...");
		DataCleanUtils.cleanApplicationData(mContext);
	}
	
	/**
	 * 判断该版本是否是第一次登陆，并保存当前版本号和版本名
	 */
	private boolean isFirstEnterThisVerison() {
		int originVersion = mSharedPreferences.getInt("saved_version_code", 0);
		final String originVersionName = mSharedPreferences.getString("saved_version_name", null);
		int localVersion = PackagesUtils.getVersionCode(mContext);
		final String localVersionName = PackagesUtils.getVersionName(mContext);
		Log.d(TAG, "originVersion = " + originVersion + " ,localVersion = " + localVersion);
		
		// Saved before the result is returned, so any later check compares against these values
		// rather than the older ones.
		mSharedPreferences.edit().putInt("saved_version_code", localVersion).apply();
		mSharedPreferences.edit().putString("saved_version_name", localVersionName).apply();
		
		// Both conditions must hold. Saved 3/"1.2" with installed 4/"1.3" gives true; a fresh
		// install reads 0/null, so installed 1/"1.0" also gives true; the same code with a new
		// name gives false.
		return (!TextUtils.equals(originVersionName,localVersionName)) && (localVersion > originVersion);
	}
	
	public static String getDownloadFilePath(Context context){
		return Environment.getExternalStorageDirectory().getPath()+ File.separator + PackagesUtils.getAppName(context);
	}
	

}
