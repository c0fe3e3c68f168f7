/*
 * Empties the app's cache, external cache, files and databases folders while keeping the folders
 * themselves and shared_prefs. It works depth first, clearing each subfolder before deleting it.
 */
package com.peldarix.batms.util;

import android.content.Context;

import java.io.File;

/**
 * 清除应用数据；shared_prefs 保留，CacheManager 在其中记录版本
 */
public class DataCleanUtils {

	public static void cleanApplicationData(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		deleteContents(context.getFilesDir());
		deleteContents(context.getDatabasePath("x").getParentFile());
	}

	private static void deleteContents(File dir) {
		// A null folder, such as a missing external cache, and a plain file both list as null,
		// which ends the recursion.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			deleteContents(file);
			file.delete();
		}
	}
}
