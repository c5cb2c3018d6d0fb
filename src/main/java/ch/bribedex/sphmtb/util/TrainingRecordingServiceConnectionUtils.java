package ch.bribedex.sphmtb.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;

/**
 * Helpers for the screens' connection to TrainingRecordingService.
 */
public final class TrainingRecordingServiceConnectionUtils {

	private TrainingRecordingServiceConnectionUtils() {
	}

	public static boolean isRecordingServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TrainingRecordingService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Connects only to a service that is already running; starting one is startAndBind's job.
	 */
	public static void startConnection(Context context, TrainingRecordingServiceConnection connection) {
		if (isRecordingServiceRunning(context)) {
			connection.startAndBind();
		}
	}

	/**
	 * Ends the recording through the bound service, which then stops itself. Without a bound
	 * service the recording state is cleared and the service stopped directly. The third argument
	 * has no effect.
	 */
	public static void stopRecording(Context context, TrainingRecordingServiceConnection connection, boolean unused) {
		TrainingRecordingService service = connection.getServiceIfBound();
		if (service != null) {
			service.endCurrentSession();
		} else {
			PrefUtils.setLong(context, R.string.recording_session_id_key, -1);
			context.stopService(new Intent(context, TrainingRecordingService.class));
		}
	}
}
