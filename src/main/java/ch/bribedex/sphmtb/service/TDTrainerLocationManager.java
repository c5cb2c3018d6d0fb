package ch.bribedex.sphmtb.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Process;

/**
 * The app's access to the platform LocationManager. Fixes are allowed while the app holds the
 * fine location permission. After close the object is not used again.
 */
public class TDTrainerLocationManager {
	private final Context context;
	private LocationManager locationManager;

	public TDTrainerLocationManager(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAllowed() {
		return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Updates arrive on the Looper of the calling thread. Without the permission this throws a
	 * SecurityException.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}

	public void close() {
		locationManager = null;
	}
}
