package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.util.IntentUtils;
import cn.jpush.android.util.Logger;

import java.util.Date;

import org.json.JSONArray;

public abstract class LocationFinder {
	private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode("") };
	public String tag;
	protected boolean wifiOwned;
	int stage;
	int[] cellIds;
	JSONArray cellData;
	public static int timeoutMs = 15000;
	int scanCount;
	WifiHelper wifiHelper;
	long scanStartTime;
	boolean wifiScanning;
	ScanHandler handler;
	boolean skipScan = false;
	private boolean started = false;
	private boolean wifiEnabledAtStart;
	private boolean receiverRegistered = false;
	private boolean wifiLocationEnabled = false;
	public static boolean wifiToggleAllowed = true;
	static boolean debugMode = false;
	private LocationHelper locationCache;
	Context context;
	private String cachedLocation;
	boolean resultPending;
	private int cacheHits;
	private final Date createdAt = new Date();
	CellInfoCollector cellCollector;
	private JSONArray cellCache;

	// Undoes the XOR masking of the string constants
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 14;
				break;
			case 1:
				mask = 21;
				break;
			case 2:
				mask = 77;
				break;
			case 3:
				mask = 100;
				break;
			default:
				mask = 66;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public abstract void onCollected();

	private static boolean hasPermissions(Context context) {
		return (IntentUtils.hasPermission(context, strings[2]))
				&& (IntentUtils.hasPermission(context, strings[1]))
				&& (IntentUtils.hasPermission(context, strings[3]))
				&& (IntentUtils.hasPermission(context, strings[0]));
	}

	static int setStageDone(LocationFinder finder, int value) {
		finder.stage = 3;
		return 3;
	}

	// Shows a debug toast when debug mode is on
	static void debugToast(LocationFinder finder, Object message) {
		if (debugMode) {
			message.toString();
			Logger.verbose();
			String text = String.valueOf(message);
			Toast.makeText(finder.context, text, Toast.LENGTH_SHORT).show();
		}
	}

	static boolean checkPermissions(LocationFinder finder, Context context) {
		return hasPermissions(context);
	}

	static boolean clearResultPending(LocationFinder finder, boolean value) {
		finder.resultPending = false;
		return false;
	}

	public final String getLocation() {
		String str = locationCache.getLocationInfo();
		if (str == null) {
			str = "";
		}
		return str;
	}

	public final void setCellCache(JSONArray cellCache) {
		this.cellCache = cellCache;
	}

	public final JSONArray getCellCache() {
		if (!IntentUtils.hasPermission(context, strings[2])) {
			return null;
		}
		if (cellCollector.isCdmaCell()) {
			return cellCollector.getCellInfoJson();
		}
		return cellCache;
	}

	public final void setCellData(JSONArray cellData) {
		this.cellData = cellData;
	}

	public final JSONArray getCellData() {
		if (this.cellData != null) {
			return this.cellData;
		}
		return null;
	}

	public final void startScan2() {
		if (stage != 1)
			return;

		CellLocation.requestLocationUpdate();

		stage = 2;
		handler.sendEmptyMessage(1);

		if (wifiHelper.getWifiManager().isWifiEnabled()) {
			wifiHelper.getWifiManager().startScan();
			wifiScanning = false;
		}else{
			if (!wifiLocationEnabled) {
				handler.sendEmptyMessageDelayed(5, 0L);
				return;
			}
			scanStartTime = System.currentTimeMillis();
			if ((wifiToggleAllowed) && (wifiHelper.getWifiManager().setWifiEnabled(true))) {
				wifiScanning = true;
				return;
			}
			handler.sendEmptyMessageDelayed(5, 8000L);

		}
			
	}

	public final void start() {
		if (started)
			return;

		started = true;

		if (IntentUtils.hasPermission(context, strings[2])) {
			cellCache = cellCollector.collect();
		} else {
			Logger.d();
			cellCache = null;
		}

		if (IntentUtils.hasPermission(context, strings[1])) {
			this.wifiEnabledAtStart = this.wifiHelper.isWifiEnabled();
			if (this.wifiEnabledAtStart) {
				this.cellData = this.wifiHelper.getWifiData();
			} else {
				if (!wifiLocationEnabled) {
					this.cellData = null;
				} else if (IntentUtils.hasPermission(this.context, strings[3])) {
					if (!this.skipScan) {
						this.context.registerReceiver(this.wifiReceiver,
								new IntentFilter(strings[5]));
						this.context.registerReceiver(this.wifiReceiver,
								new IntentFilter(strings[4]));
						wifiHelper.getWifiManager().setWifiEnabled(true);
						receiverRegistered = true;
					}
				} else {
					Logger.d();
					cellData = null;
				}
			}
		} else {
			Logger.d();
			cellData = null;
		}

		if (IntentUtils.hasPermission(context, strings[0])) {
			if (locationCache.isLocationEnabled()) {
				locationCache.startLocating();
				if ((!"".equals(locationCache.getLocationInfo()))
						&& (locationCache.getLocationInfo() != null)
						&& (System.currentTimeMillis()
								- locationCache.getLastUpdateTime() < 30000L)) {
					cacheHits = 0;
					cachedLocation = locationCache.getLocationInfo();
				}

			} else {
				this.cachedLocation = "";
			}
		} else {
			Logger.d();
			cachedLocation = "";
		}

		if ((!receiverRegistered) && (!skipScan))
			onCollected();
	}

	public final void stop() {
		started = false;
		if ((IntentUtils.hasPermission(context, strings[0]))
				&& locationCache.isLocationEnabled()) {
			locationCache.stopLocating();
		}

		if ((!wifiEnabledAtStart)
				&& (IntentUtils.hasPermission(context, strings[3]))) {
			wifiHelper.getWifiManager().setWifiEnabled(false);
		}
		
		if (stage <= 0)
			return;
		if (!hasPermissions(context))
			return;

		context.unregisterReceiver(wifiReceiver);
		handler = null;
		stage = 0;
		if (!wifiEnabledAtStart) {
			wifiOwned = false;
			wifiHelper.getWifiManager().setWifiEnabled(false);
		}
	}

	final BroadcastReceiver wifiReceiver = new WifiScanReceiver(this,
			(byte) 0);

	private LocationFinder(Context context) {
		this.context = context.getApplicationContext();
		this.cellCollector = new CellInfoCollector(context);
		this.wifiHelper = new WifiHelper(context);
		this.locationCache = new LocationHelper(context);
	}

	private LocationFinder(Context context, String tag) {
		this(context);
		if ((tag == null) || ("".equals(tag)))
			this.tag = strings[6];
		else
			this.tag = tag;
	}

	private LocationFinder(Context context, String tag,
			boolean skipScan) {
		this(context, tag);
		this.skipScan = skipScan;
	}

	public LocationFinder(Context context, String tag,
			boolean skipScan, boolean wifiLocationEnabled) {
		this(context, tag, skipScan);
		this.wifiLocationEnabled = wifiLocationEnabled;
	}
}
