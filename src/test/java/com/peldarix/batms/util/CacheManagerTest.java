/*
 * Checks that the cache manager empties the app's cache directory on the first start of a version
 * and records that version in the default shared preferences. It then resets the singleton by
 * reflection and checks that a second start with the same stored version leaves the cache alone.
 */
package com.peldarix.batms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	@Test
	public void cleansOnFirstStartOfVersionOnly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File cached = new File(app.getCacheDir(), "old.tmp");
		// createNewFile returns true only if the file did not already exist, so this also proves
		// the cache starts without it.
		assertTrue(cached.createNewFile());
		CacheManager manager = CacheManager.getInstance(app);
		manager.cleanCacheIfNeed();
		assertFalse(cached.exists());
		// Both keys default to 0 and null when absent, so these asserts pass only if
		// cleanCacheIfNeed wrote them.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("saved_version_code", 0));
		assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(app).getString("saved_version_name", null));
		assertTrue(CacheManager.getDownloadFilePath(app).endsWith(File.separator + "batms"));

		// The next start of the same version: a new instance reads the stored version.
		Field instance = CacheManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Field.set with a null target sets the static field, and clearing sInstance makes
		// getInstance build a fresh manager that must read the stored version.
		instance.set(null, null);
		assertTrue(cached.createNewFile());
		CacheManager.getInstance(app).cleanCacheIfNeed();
		assertTrue(cached.exists());
	}
}
