package ch.bribedex.sphmtb.service.tasks;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;

/**
 * Builds the task that speaks the periodic summary of the recording.
 */
public class AnnouncementPeriodicTaskFactory {

	AnnouncementTask create(Context context) {
		return new AnnouncementTask(context);
	}

	/**
	 * Speaks distance, time and average moving speed, or pace when the speed report is off, with
	 * the same wording as the session report. Nothing is said before the speech engine is ready or
	 * while the distance is 0.
	 */
	static class AnnouncementTask implements TextToSpeech.OnInitListener {
		private static final String TAG = "SPH." + AnnouncementTask.class.getSimpleName();

		private final Context context;
		private final TextToSpeech tts;
		private volatile boolean ready = false;

		AnnouncementTask(Context context) {
			this.context = context;
			tts = new TextToSpeech(context, this);
		}

		@Override
		public void onInit(int status) {
			ready = status == TextToSpeech.SUCCESS;
			Log.d(TAG, "Speech engine ready: " + ready);
		}

		void announce(TrainingStatistics stats, int measureUnits) {
			if (!ready || stats == null || stats.getTotalDistance() == 0) {
				return;
			}
			// Kilometres and km/h, or miles and mph.
			double factor = measureUnits == 0 ? 1 : 0.621371192;
			double distance = stats.getTotalDistance() * 0.001 * factor;
			double speed = stats.getAverageMovingSpeed() * 3.6 * factor;
			String speedOrPace;
			if (PrefUtils.getBoolean(context, R.string.report_speed_key, true)) {
				speedOrPace = context.getResources().getQuantityString(measureUnits == 0 ? R.plurals.voiceSpeedKilometersPerHour
						: R.plurals.voiceSpeedMilesPerHour, NumericUtils.getQuantityCount(speed), speed);
			} else {
				speedOrPace = context.getString(measureUnits == 0 ? R.string.voice_pace_per_kilometer : R.string.voice_pace_per_mile,
						NumericUtils.getTimeAnnouncement(context, speed == 0 ? 0 : (long) (3600 / speed)));
			}
			String distanceText = context.getResources().getQuantityString(measureUnits == 0 ? R.plurals.voiceTotalDistanceKilometers
					: R.plurals.voiceTotalDistanceMiles, NumericUtils.getQuantityCount(distance), distance);
			String announcement = context.getString(R.string.voice_template, distanceText,
					NumericUtils.getTimeAnnouncement(context, stats.getTotalTime()), speedOrPace);
			tts.speak(announcement.replaceAll(",", context.getString(R.string.voice_decimal_separator)), TextToSpeech.QUEUE_FLUSH, null);
		}

		void shutdown() {
			tts.shutdown();
		}
	}
}
