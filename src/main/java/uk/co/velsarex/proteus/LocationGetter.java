package uk.co.velsarex.proteus;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks the LocationManager for one fix from an enabled provider and calls back once. With no
 * provider enabled it calls back at once with null.
 */
public class LocationGetter implements LocationListener {
	public static final String TAG = "MantaLocationGetter";

	public interface OnGotLocationListener {
		void onGotLocation(Location location);
	}

	private LocationManager lm = null;
	private OnGotLocationListener listener = null;

	public void getLocation(Context c, OnGotLocationListener l) {
		cancelRequests();
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String p : providers) {
			if (lm.isProviderEnabled(p)) {
				Log.d(TAG, "requesting a fix from " + p);
				listener = l;
				lm.requestSingleUpdate(p, this, null);
				return;
			}
		}
		l.onGotLocation(null);
	}

	/**
	 * Removes the pending request, so no callback follows.
	 */
	public void cancelRequests() {
		if (lm != null) lm.removeUpdates(this);
		listener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		OnGotLocationListener l = listener;
		cancelRequests();
		if (l != null) l.onGotLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
