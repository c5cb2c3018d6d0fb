package ch.bribedex.sphmtb.util;

import android.location.Location;

/**
 * Checks on GPS fixes.
 */
public final class LocationUtils {

	private LocationUtils() {
	}

	public static boolean isValidLocation(Location location) {
		return location != null && Math.abs(location.getLatitude()) <= 90 && Math.abs(location.getLongitude()) <= 180;
	}

	/**
	 * The recording reads accuracy, speed and altitude of every fix, so all three must be present.
	 */
	public static boolean isCompleteLocation(Location location) {
		return location.hasAccuracy() && location.hasSpeed() && location.hasAltitude();
	}
}
