package ch.bribedex.sphmtb.util;

import android.content.Context;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;

/**
 * Shared steps of the sync operations: whether a queued operation may still run, and the progress
 * counters that the screens watch to close the sync dialog.
 */
public final class SyncUtils {

	private static final String TAG = "SPH." + SyncUtils.class.getSimpleName();

	private SyncUtils() {
	}

	/**
	 * A forced stop or a lost network ends the whole sync (both phases); otherwise the operation
	 * runs while its phase is still flagged, so one failure stops every later queued step.
	 */
	public static boolean isSyncActiveAndValid(Context context, boolean isUpload) {
		if (PrefUtils.getBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false)) {
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);
			stopSync(context);
			return false;
		}
		if (!SystemUtils.isGenericNetworkConnected(context)) {
			stopSync(context);
			return false;
		}
		return PrefUtils.getBoolean(context, isUpload ? R.string.flag_app_is_synchronizing_upl_key
				: R.string.flag_app_is_synchronizing_dwl_key, false);
	}

	public static void signalSyncUplOperationCompleted(Context context, String operationName, int steps) {
		addSteps(context, R.string.counter_synchro_upl_progress_key, operationName, steps);
	}

	public static void signalSyncDwlOperationCompleted(Context context, String operationName, int steps) {
		addSteps(context, R.string.counter_synchro_dwl_progress_key, operationName, steps);
	}

	private static void stopSync(Context context) {
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
	}

	private static synchronized void addSteps(Context context, int counterKey, String operationName, int steps) {
		int done = PrefUtils.getInt(context, counterKey, 0) + steps;
		PrefUtils.setInt(context, counterKey, done);
		Log.d(TAG, operationName + " completed, progress " + done);
	}
}
