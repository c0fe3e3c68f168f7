/*
 * Tracks the device's location for the cell package. startLocating seeds lastLocation with the
 * newest last-known fix over the enabled providers and registers this listener on each of them,
 * with callbacks on the main looper. onLocationChanged then replaces that fix with each new one,
 * and stopLocating removes all registrations. getLocationInfo and getLastUpdateTime both read this
 * single field.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// Wraps the LocationManager: follows the enabled providers and keeps the last fix
final class LocationHelper implements LocationListener {
	private final LocationManager locationManager;
	private Location lastLocation;

	LocationHelper(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	final boolean isLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	final void startLocating() {
		for (String provider : locationManager.getProviders(true)) {
			Location known = locationManager.getLastKnownLocation(provider);
			// Keeps whichever fix has the later getTime, so a stale fix from one provider cannot
			// replace a newer fix from another.
			if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
				lastLocation = known;
			}
			// A minimum time of 0 and a minimum distance of 0 request every update. Passing the
			// main looper delivers the callbacks on the main thread whichever thread calls this
			// method.
			locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
		}
	}

	final void stopLocating() {
		locationManager.removeUpdates(this);
	}

	// The last fix as JSON, or null before the first one
	final String getLocationInfo() {
		if (lastLocation == null) {
			return null;
		}
		try {
			return new JSONObject().put("lat", lastLocation.getLatitude())
					.put("lng", lastLocation.getLongitude())
					.put("accuracy", lastLocation.getAccuracy())
					.put("provider", lastLocation.getProvider()).toString();
		} catch (JSONException e) {
			Logger.e();
			return null;
		}
	}

	final long getLastUpdateTime() {
		// Returns 0 before any fix.
		return lastLocation == null ? 0L : lastLocation.getTime();
	}

	@Override
	public final void onLocationChanged(Location location) {
		// Unlike startLocating, this takes each fix without comparing times.
		this.lastLocation = location;
	}
}
