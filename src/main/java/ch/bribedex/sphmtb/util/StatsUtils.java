package ch.bribedex.sphmtb.util;

import android.app.Activity;

/**
 * Statistics helpers for the screens.
 */
public final class StatsUtils {

	private StatsUtils() {
	}

	/**
	 * The recording screen hands in its net elapsed time every second. Nothing in the app reads a
	 * stored total time (the service's statistics hold it), so the value is not kept.
	 */
	public static void setTotalTimeValue(Activity activity, long totalTime) {
	}
}
