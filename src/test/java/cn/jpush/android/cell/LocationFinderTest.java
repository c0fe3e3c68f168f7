/*
 * Robolectric tests of LocationFinder and CellInfoCollector. Shadows set up the telephony, Wi-Fi
 * and location state. The Finder subclass counts its onCollected calls, and granted wraps the
 * application to pass every permission check. The tests then read the results back through
 * getCellCache, getCellData and getLocation. stop is expected to drop every location update
 * listener that start registered.
 */
package cn.jpush.android.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = app.getSystemService(LocationManager.class);

	/**
	 * Counts onCollected calls so each test can see whether a round of collection finished.
	 */
	static class Finder extends LocationFinder {
		int collected;

		Finder(Context context) {
			this(context, false, false);
		}

		Finder(Context context, boolean skipScan, boolean wifiLocation) {
			super(context, "test", skipScan, wifiLocation);
		}

		@Override
		public void onCollected() {
			collected++;
		}
	}

	// A device that grants the (hidden) permission names and answers the (hidden) service name with telephony
	private Context granted(final TelephonyManager telephony) {
		return new ContextWrapper(app) {
			@Override
			public int checkCallingOrSelfPermission(String permission) {
				return PackageManager.PERMISSION_GRANTED;
			}

			@Override
			public Object getSystemService(String name) {
				return name.isEmpty() ? telephony : super.getSystemService(name);
			}

			@Override
			public Context getApplicationContext() {
				// Returning the wrapper itself means a finder that asks for the application
				// context still reaches these overrides.
				return this;
			}
		};
	}

	/**
	 * Builds a GPS fix stamped with the current time, with a fixed longitude and the given
	 * latitude.
	 */
	private static Location fix(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(121.5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void startCollectsCellWifiAndLocationAndStopReleasesUpdates() throws Exception {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(300, 7);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -50, 2412)));
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2));
		Finder finder = new Finder(granted(telephony));

		// With everything available, start is expected to finish exactly one collection before it
		// returns.
		finder.start();
		assertEquals(1, finder.collected);
		assertEquals(1, finder.getCellCache().length());
		// The Wi-Fi scan result is expected to show up in the cell data as ssid "home" with level
		// -50.
		assertEquals("home", finder.getCellData().getJSONObject(0).getString("ssid"));
		assertEquals(-50, finder.getCellData().getJSONObject(0).getInt("level"));
		// Latitude 31.2 comes from the last known GPS location.
		assertEquals(31.2, new JSONObject(finder.getLocation()).getDouble("lat"), 1e-9);

		shadowOf(locationManager).simulateLocation(fix(31.3));
		// The update is delivered on the main looper, so the looper has to run before the new
		// latitude 31.3 shows.
		ShadowLooper.idleMainLooper();
		assertEquals(31.3, new JSONObject(finder.getLocation()).getDouble("lat"), 1e-9);
		finder.stop();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void startWithWifiAndLocationOffGivesNeitherAndTakesNoUpdates() {
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Finder finder = new Finder(granted(app.getSystemService(TelephonyManager.class)));

		finder.start();
		assertEquals(1, finder.collected);
		// With Wi-Fi and both providers off, collection still finishes once. There is no cell
		// data, the location is an empty string, and no update listener is registered.
		assertNull(finder.getCellData());
		assertEquals("", finder.getLocation());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void startKeepsTheConstructorsScanChoices() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Finder skipping = new Finder(granted(app.getSystemService(TelephonyManager.class)), true, false);
		skipping.start();
		// With skipScan set, start finishes no collection and leaves Wi-Fi alone.
		assertEquals(0, skipping.collected);
		assertFalse(wifi.isWifiEnabled());

		// Wi-Fi location on and Wi-Fi off: the finder switches Wi-Fi on and waits for its scan
		Finder scanning = new Finder(granted(app.getSystemService(TelephonyManager.class)), false, true);
		scanning.start();
		// With Wi-Fi location set, start turns Wi-Fi on and has not collected yet.
		assertEquals(0, scanning.collected);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void hiddenPermissionNamesAreRefusedSoNothingIsCollected() {
		// The plain application context is used here without the granting wrapper.
		Finder finder = new Finder(app);

		finder.start();
		// Even when permissions are refused, onCollected runs once. Cell cache and cell data are
		// null and the location is empty. stop must still be callable afterwards.
		assertEquals(1, finder.collected);
		assertNull(finder.getCellCache());
		assertNull(finder.getCellData());
		assertEquals("", finder.getLocation());
		finder.stop();
	}

	@Test
	public void collectGivesOneEntryPerCellWithConvertedSignal() throws Exception {
		// This sets up four neighbours with cell ids 21, 65535, 22 and 23. Their signal values are
		// 10, 5, 99 and 3.
		final List<NeighboringCellInfo> neighbours = Arrays.asList(new NeighboringCellInfo(10, 21),
				new NeighboringCellInfo(5, 65535), new NeighboringCellInfo(99, 22), new NeighboringCellInfo(3, 23));
		TelephonyManager telephony = new TelephonyManager(app) {
			@Override
			public List<NeighboringCellInfo> getNeighboringCellInfo() {
				return neighbours;
			}
		};
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(300, 7);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperator("46001");
		CellInfoCollector collector = new CellInfoCollector(granted(telephony));
		// This reports a serving signal of 20 through the listener the collector registered, so it
		// has to come after the collector is built.
		shadowOf(telephony).getListener().onSignalStrengthChanged(20);

		// the JSON keys are hidden (all ""), so the test labels their slots by index while it reads them
		Field field = CellInfoCollector.class.getDeclaredField("strings");
		field.setAccessible(true);
		// strings is a static array, so the test changes it in place.
		String[] strings = (String[]) field.get(null);
		int[] keys = { 5, 6, 9, 4, 17 };
		JSONArray cells;
		try {
			for (int key : keys) {
				strings[key] = "k" + key;
			}
			cells = collector.collect();
		} finally {
			// Resetting the slots in finally keeps the altered keys from leaking into other tests,
			// even when collect throws.
			for (int key : keys) {
				strings[key] = "";
			}
		}

		// Only three entries are expected: the serving cell, then the neighbours with ids 21 and
		// 22.
		assertEquals(3, cells.length());
		JSONObject serving = cells.getJSONObject(0);
		// Slots 5 and 6 hold the cell values 7 and 300 set above. Slot 9 holds 460, the first
		// three digits of the operator "46001". Slot 17 holds -73, which is 2 × 20 − 113.
		assertEquals("7 300 460 1 -73", serving.getInt("k5") + " " + serving.getInt("k6") + " "
				+ serving.getInt("k9") + " " + serving.getInt("k4") + " " + serving.getInt("k17"));
		// The neighbour's signal converts the same way: 2 × 10 − 113 gives -93.
		assertEquals("21 -93", cells.getJSONObject(1).getInt("k5") + " " + cells.getJSONObject(1).getInt("k17"));
		// A signal of 99 comes out as 0 instead of being converted.
		assertEquals("22 0", cells.getJSONObject(2).getInt("k5") + " " + cells.getJSONObject(2).getInt("k17"));
		assertTrue(collector.isGsmCell());
		assertEquals(1.0f, collector.getCellAccuracy(), 0f);
	}

	@Test
	public void cellRecordWithHiddenFormatGivesNoJson() {
		CellRecord record = new CellRecord();
		record.setCellId(7);
		// With the format keys empty, a record with a cell id still gives no JSON.
		assertNull(record.toJsonArray());
	}
}
