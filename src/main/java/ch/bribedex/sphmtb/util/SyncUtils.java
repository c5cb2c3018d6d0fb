package ch.bribedex.sphmtb.util;

import java.io.File;

import android.content.Context;
import android.os.Environment;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.service.data.operation.PreviewPathDownload;
import ch.bribedex.sphmtb.service.data.operation.PreviewSessionDownload;

/**
 * Shared steps of the sync operations: whether a queued operation may still run, the progress
 * counters that the screens watch to close the sync dialog, the equipment's extra values and the
 * map previews.
 */
public final class SyncUtils {

	private static final String TAG = "SPH." + SyncUtils.class.getSimpleName();

	private static final String WHEEL_CIRC = "wheel_circ=";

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

	/** The server keeps it as opaque text. */
	public static String serializeAdditionalParamsForEquipment(float wheelCirc) {
		return WHEEL_CIRC + wheelCirc;
	}

	/** 0 when the server's object has no wheel circumference. */
	public static float deserializeAdditionalParamsForEquipment(String additionalParams) {
		if (additionalParams == null || !additionalParams.startsWith(WHEEL_CIRC)) {
			return 0;
		}
		try {
			return Float.parseFloat(additionalParams.substring(WHEEL_CIRC.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Queues the download of the session's map previews unless they are stored already. */
	public static void downloadSessionPreviewIfNeeded(Context context, long sessionId) {
		if (!previewFile("sessionPreviewSmall_", sessionId).exists()) {
			SyncManager.from(context).execute(RequestFactory.downloadSessionPreview()
					.put(PreviewSessionDownload.SESSION_ID_PARAM, sessionId), null);
		}
	}

	/** Queues the download of the path's map previews unless they are stored already. */
	public static void downloadPathPreviewIfNeeded(Context context, long pathId) {
		if (!previewFile("pathPreviewSmall_", pathId).exists()) {
			SyncManager.from(context).execute(RequestFactory.downloadPathPreview()
					.put(PreviewPathDownload.PATH_ID_PARAM, pathId), null);
		}
	}

	/** Where the preview operations store them and the lists read them. */
	private static File previewFile(String prefix, long id) {
		return new File(Environment.getDataDirectory(), "/data/ch.bribedex.sphmtb/files/" + prefix + id + ".png");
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
