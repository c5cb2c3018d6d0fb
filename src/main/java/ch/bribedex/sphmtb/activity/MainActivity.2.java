package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.RealTimeChartFragment;
import ch.bribedex.sphmtb.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.DevelopmentTools;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StatsUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.Timer;

/**
 * Screen shown while training: a tachimeter plus summary, chart or map fragments fed once per
 * second from the recording service and stored statistics. It also reacts to preference changes
 * written by the service and sync code, and speaks announcements through TextToSpeech.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener,
		TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	private Activity activity;

	private int subsessionState;
	private ImageButton btnSpecStay;
	private ImageButton btnSpecJump;
	private int expirationUiCounter;
	private boolean isAlreadyExpiredUi;
	private int measureUnits;
	private boolean internalTachimeterShowHeartrate = true;
	private int counterThresholdArrows = 0;
	/**
	 * The counter advances once per timer tick, so the limit counts seconds.
	 */
	private final int THRESHOLD_ARROWS_COUNTER_LIMIT = 10; // seconds before the shown threshold arrows are hidden
	private boolean isThresholdArrowsShown = false;
	private ActionBar actionBar;

	// ************************************************************************//
	// Screen locking and related stuff
	// ************************************************************************//
	private boolean isScreenLocked = false;
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	private boolean isCountdown = false;
	private int numberDim = 28;
	private boolean isStopFlashing = false;
	private boolean isSecondStop =  false;
	private boolean isStayFlashing = false;
	private boolean isJumpFlashing = false;
	private boolean isSecondStay = false;
	private boolean isSecondJump = false;

	// ************************************************************************//
	// User Interface Items variables
	// ************************************************************************//
	private Handler handler;
	private RealTimeSummaryFragment fragmentSummary;
	private RealTimeChartFragment fragmentChart;
	private StaticMapFragment mapFragment;
	private boolean isSummaryShow = false;
	private boolean isChartShow = false;
	private boolean isChartUpdate = false;
	private ProgressDialog waitSpinner;

	// ************************************************************************//
	// Service connection and flags
	// ************************************************************************//
	private final Timer timer = new Timer();
	boolean isTimerRunning = false;

	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	private TrackDataHub trackDataHub;

	/**
	 * -1 means no session.
	 */
	private long recordingSessionId = -1l;
	private long savingSessionId = -1l;
	private int subsessionsCounter = 1;
	public boolean isRecording = false;
	public boolean isRecordingPaused = false;
	private boolean isStoppingRec = false;
	public boolean isPathNeeded = false;
	public boolean isSessionPathNeeded = false;
	private boolean startNewRecording = false;
	private int chosenSessionType = 1;
	private long chosenSessionId = -1l;
	private long chosenPathId = -1l;
	private float chosenSessionTarget = 0;
	private float chosenSessionSubTarget = 0;
	private long chosenGhostId = -1l;
	private int chosenEquipmentId = -2;

	// ************************************************************************//
	// Tachimeter Items and Activities Variables
	// ************************************************************************//
	private int fieldToShow = 0;
	/**
	 * One enable flag per tachimeter field, indexed like fieldToShow.
	 */
	private boolean[] isFieldEnable = {true, true, true, true, false, false, false, true, true};
	private int updateCenterTachimeterCounter = 1;
	private boolean isFiveSeconds = false;
	private final int EXPIRATION_UI_LIMIT = 3;

	// ************************************************************************//
	// Local Variables for Updating the User Interface
	// ************************************************************************//
	private TrainingStatistics fromDbTrainingStatistics = null;
	private TDSensorManager tempSensorManager = null;

	private float currentSpeed = 0;
	private float currentPower = 0;
	private float currentCalories = 0;
	private float currentTotDistance = 0;
	private int currentAltitude = 0;
	private int currentHeartrate = 0;
	private int currentCadence = 0;

	private int circuitLapsCounter = 1;
	/**
	 * Flags are set cumulatively, so a higher checkpoint always marks all the lower ones.
	 */
	private boolean[] isTimeCheckpointNotified = new boolean[5]; // 25% 50% 75% 95% 100% time target checkpoints

	// ************************************************************************//
	// Power Saving Manager Variables
	// ************************************************************************//
	private boolean isEnergySaverEnabled = false;
	private final int SECS_TO_AUTOLOCK_SCREEN = 15; // like 15 seconds
	private int counterSecsToAutolockScreen = 0;
	private final int SECS_TO_DARKEN_SCREEN = 10; // like 10 seconds
	private int counterSecsToDarkenScreen = 0;
	private boolean isScreenDarkened = false;

	// ************************************************************************//
	// TDTrainer Utils Variables (usually very light objects)
	// ************************************************************************//
	private TDTrainerProviderUtils tdtrainerProviderUtils;

	// ************************************************************************//
	// Shared Preferences Changed (callback for live update)
	// ************************************************************************//
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences theSharedPrefs,
				final String changedKey) {

			// check if it is the first load from the autoresume procedure
			if (changedKey == null || changedKey.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {
				// A value of -1 means no session is recording. Every flag derived below depends on
				// this field being refreshed first.
				recordingSessionId = PrefUtils.getLong(activity, R.string.recording_session_id_key, -1);
				if (recordingSessionId != -1) {
					actionBar.hide();
					// A null key is handled as the first full load and starts the autoresume path.
					// A real key change instead starts and binds the service and reloads the
					// session.
					if (changedKey == null) {
						startAutoresumeProcedure();
					} else {
						trainingRecordingServiceConnection.startAndBind();
						trackDataHub.loadSession(recordingSessionId);
					}
				} else {
					unlockScreen(0);
					actionBar.show();
				}
			}

			// pause or resume TrackDataHub and timer on the UI thread when the recording session changes
			if (changedKey != null &&
					changedKey.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// check if you know that a recording session is still running
						isRecording = recordingSessionId != -1 ? true : false;
						if (!isRecording) {
							pauseTrackDataHub();
							pauseTimer();
						} else {
							resumeTrackDataHub();
							resumeTimer();
						}

					}
				});	
			}

			// check if the autoresume procedure is completed
			if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.autoresume_completed_signal_key))) {
				// Both resume steps run before the signal is cleared. Clearing it fires this
				// listener again with false, which this check ignores, so a later true write
				// triggers again.
				if (PrefUtils.getBoolean(activity, R.string.autoresume_completed_signal_key, false)) {
					// get the actual recording state!!!
					autoresumeRecordingStateStep1();
					autoresumeRecordingStateStep2();
					// set to false the autoresume signal asap
					PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, false);

					// save on MicroSd for debug
					long timeTms = SystemUtils.getCurrentTimeSecs();
					// The time is in seconds and is multiplied by 1000 for the date formatter.
					DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", timeTms, StringUtils.formatDateLinedTms(timeTms * 1000) + ";OK - Resuming " + recordingSessionId + " COMPLETED in MainActivity!", false);
				}
			}

			// subsession state changed
			if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.recording_current_subsession_state_key))) {

				// State 1 is the only state that turns the stay and jump buttons back on.
				subsessionState = PrefUtils.getInt(activity, R.string.recording_current_subsession_state_key, 1);

				// lighting again the buttons
				if (subsessionState == 1) {

					btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
					btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);

				}
			}

			// block/enable UI when uploading/downloading current activity data
			if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_dwl_key))) {
				// The spinner opens when a download starts and closes only once both download and
				// upload flags are false. The return ends this callback for that key.
				if (PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false)) {
					waitSpinner = SystemUtils.showSyncProgressBarDialog(activity);
				} else if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false)) {
					if (waitSpinner != null) {
						waitSpinner.setProgress(25);
						waitSpinner.dismiss();
						setTachimeterAppearance();
						SystemUtils.showSyncResultToast(activity);
						SystemUtils.moveToAccountLevelChangedIfNeeded(activity);
					}
					return;
				}
			} else if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_upl_key))) {
				if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false)) {
					if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false)) {
						if (waitSpinner != null) {
							waitSpinner.setProgress(25);
							waitSpinner.dismiss();
							setTachimeterAppearance();
							SystemUtils.showSyncResultToast(activity);
							SystemUtils.moveToAccountLevelChangedIfNeeded(activity);
						}
						return;
					}
				}
			}

			// update the progress dialog while dwl/upl are in progress
			if (changedKey != null && 
					(changedKey.equals(PrefUtils.getKey(activity, R.string.counter_synchro_upl_progress_key)) ||
					changedKey.equals(PrefUtils.getKey(activity, R.string.counter_synchro_dwl_progress_key)))) {

				// The dialog shows the sum of both counters, capped at 25. Upload reaching 9 and
				// download reaching 16 clear their own flags, which calls this listener again for
				// the flag keys and closes the spinner. Example: upload 9 and download 10 give 19.
				// Upload 9 and download 16 give the full 25.
				int tempUplProgress = PrefUtils.getInt(activity, R.string.counter_synchro_upl_progress_key, 0);
				int tempDwlProgress = PrefUtils.getInt(activity, R.string.counter_synchro_dwl_progress_key, 0);

				int tempProgress = tempUplProgress + tempDwlProgress;
				if (tempProgress > 25) {
					tempProgress = 25;
				}

				if (waitSpinner != null) {
					waitSpinner.setProgress(tempProgress);
				}

				if (tempUplProgress >= 9) {
					PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_upl_key,
							false);
				}
				if (tempDwlProgress >= 16) {
					PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key,
							false);
				}

			} else {
				// This is reached only for keys other than the two progress counters.
				if (changedKey != null && 
						changedKey.equals(PrefUtils.getKey(activity, R.string.propagate_circuit_laps_key))) {

					int tempCircuitLaps = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0);
					// Zero means there are no laps to propagate.
					if (tempCircuitLaps != 0) {
						propagateCircuitLapsWhileRecording(tempCircuitLaps);
					}
				}
				if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.propagate_stop_recording_key))) {

					boolean isStopRecordingNeeded = PrefUtils.getBoolean(activity, R.string.propagate_stop_recording_key, false);
					if (isStopRecordingNeeded) {
						propagateStopRecording();
						// Reset after handling so a later true write is seen again. The reset's
						// own callback reads false and does nothing.
						PrefUtils.setBoolean(activity, R.string.propagate_stop_recording_key, false);
					}

				}

				// retrieve updated measure units
				if (changedKey == null ||
						changedKey.equals(PrefUtils.getKey(activity, R.string.settings_profile_user_measure_units_key))) {
					measureUnits = PrefUtils.getInt(activity,
							R.string.settings_profile_user_measure_units_key, 0);
				}

				// check if user wants to see the heart rate in the tachimeter
				if (changedKey == null ||
						changedKey.equals(PrefUtils.getKey(activity, R.string.settings_show_heart_in_tachimeter_key))) {
					internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
				}

				// sensor signal state changes
				if (changedKey != null) {
					if (changedKey.equals(PrefUtils.getKey(
							activity, R.string.recording_signal_gps_key))) {

						manageGpsSignal();

					} else if (changedKey.equals(PrefUtils.getKey(
							activity, R.string.recording_signal_cardio_key))) {

						manageCardioSignal();

					} else if (changedKey.equals(PrefUtils.getKey(
							activity, R.string.recording_signal_power_key))) {

						managePowerSignal();

					} else if (changedKey.equals(PrefUtils.getKey(
							activity, R.string.recording_signal_cadence_key))) {

						manageCadenceSignal();
					}
				}

			}


		}
	};

	// ************************************************************************//
	// Service Connection Status Changed Callback; update signal on statuses change
	// ************************************************************************//
	private final Runnable bindChangedCallback =
			new Runnable() {
		// Run when the service binding changes. If the service is unbound or the start throws,
		// startNewRecording stays true, so the next binding change retries the start.
		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					isRecording = recordingSessionId != -1 ? true : false;				
					
				}
			});

			// start a previously registered session
			if (startNewRecording) {

				TrainingRecordingService trainingRecordingService =
						trainingRecordingServiceConnection.getServiceIfBound();
				if (trainingRecordingService == null) {
					Log.d(TAG, "Service not available to start a new recording!");
				} else {
					try {
						long sessionId = trainingRecordingService.startNewTraining(
								chosenSessionType, chosenSessionId, chosenPathId, chosenSessionTarget, chosenSessionSubTarget,
								chosenGhostId, chosenEquipmentId);
						Log.i(TAG, "Registering the session: " + sessionId);
						startNewRecording = false;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Unable to start a new recording.");
						Toast.makeText(activity, R.string.track_list_record_error, Toast.LENGTH_LONG)
						.show();
					}
				}
			}

		}
	};

	// ************************************************************************//
	// Timer Task for every seconds update; used for update the total time during the recording
	// ************************************************************************//
	private final Runnable updateTotalTime = new Runnable() {
		// Ticks once per second and always reposts itself at the end. The lock and arrow watchdogs
		// keep counting even when nothing is recording; only the statistics part is gated.
		@Override
		public void run() {
			// increment the watchdog
			counterSecsToAutolockScreen++;

			// check the screen tactile lock in case of inactivity
			if (!isScreenLocked && counterSecsToAutolockScreen >= SECS_TO_AUTOLOCK_SCREEN) {
				// The screen locks once the counter reaches 15 ticks while unlocked.
				lockScreen();
			}

			// increment watchdog for threshold arrows hide in multi sports sessions and check it
			if (isThresholdArrowsShown) {
				counterThresholdArrows++;
				if (counterThresholdArrows >= THRESHOLD_ARROWS_COUNTER_LIMIT) {
					// The arrows are hidden after 10 ticks on screen.
					showSubsessionArrowsInTachymeter(false, false);
				}
			}

			// get the service because whe need update its values
			TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();

			if (isSelectedSessionRecording() &&
					fromDbTrainingStatistics!= null && 
					trainingRecordingService != null) {

				// reset the UI once, after a few seconds of recording
				if (!isAlreadyExpiredUi) {
					// resetUi runs exactly once per activity lifetime, on the fourth recording
					// tick, when the counter first exceeds 3.
					expirationUiCounter++;
					if (expirationUiCounter > EXPIRATION_UI_LIMIT) {
						isAlreadyExpiredUi = true;
						resetUi(activity);
					}
				}
				
				// this is the time from start (at least for the subsession)
				long thisTime = SystemUtils.getCurrentTimeSecs();
				// Elapsed time minus pause time. Example: start 1000, now 1600, paused 100 gives
				// 500 s.
				long totalTime = thisTime - fromDbTrainingStatistics.getStartTime();

				// update the total time from the last starting session point
				totalTime -= trainingRecordingService.getUpdatedTotalTimePause(thisTime);

				// check what target type is
				if (chosenSessionType == 3 && 
						!isTimeCheckpointNotified[4] && 
						(totalTime >= chosenSessionTarget)) {
					isTimeCheckpointNotified[0] = true;
					isTimeCheckpointNotified[1] = true;
					isTimeCheckpointNotified[2] = true;
					isTimeCheckpointNotified[3] = true;
					isTimeCheckpointNotified[4] = true;
					propagateVoiceAnnouncement(2, 4, 0, 0);
				} else {
					if (chosenSessionType == 3 && 
							!isTimeCheckpointNotified[3] && 
							totalTime >= chosenSessionTarget / 100 * 95) {
						isTimeCheckpointNotified[0] = true;
						isTimeCheckpointNotified[1] = true;
						isTimeCheckpointNotified[2] = true;
						isTimeCheckpointNotified[3] = true;
						propagateVoiceAnnouncement(2, 3, 0, 0);
					} else {
						if (chosenSessionType == 3 && 
								!isTimeCheckpointNotified[2] && 
								totalTime >= chosenSessionTarget / 100 * 75) {
							isTimeCheckpointNotified[0] = true;
							isTimeCheckpointNotified[1] = true;
							isTimeCheckpointNotified[2] = true;
							propagateVoiceAnnouncement(2, 2, 0, 0);
						} else {
							if (chosenSessionType == 3 && 
									!isTimeCheckpointNotified[1] && 
									totalTime >= chosenSessionTarget / 100 * 50) {
								isTimeCheckpointNotified[0] = true;
								isTimeCheckpointNotified[1] = true;
								propagateVoiceAnnouncement(2, 1, 0, 0);
							} else {
								if (chosenSessionType == 3 && 
										!isTimeCheckpointNotified[0] &&
										totalTime >= chosenSessionTarget / 100 * 25) {
									isTimeCheckpointNotified[0] = true;
									propagateVoiceAnnouncement(2, 0, 0, 0);
								}
							}
						}
					}
				}
				
				// Only a positive total is stored, but the value is still formatted and shown
				// below.
				if (totalTime > 0) {
					StatsUtils.setTotalTimeValue(activity, totalTime);
				} else {
					Log.e(TAG, "Not valid total time!");
				}

				// set the String formatted total time
				String[] cronoTimeArray = StringUtils.formatCronoTimeArray(totalTime);
				String cronoTimeString = cronoTimeArray[0] + ":" +
						cronoTimeArray[1] + ":" + cronoTimeArray[2];

				// *****************************************************************************************
				// time to update parameters in tachimeter
				// ..................................................................................
				// Below update TACHY CENTER Field Variable
				// update the showing field in the tachimeter
				if ((PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true) &&
						updateCenterTachimeterCounter >= 5)) {
					updateCenterTachimeterCounter = 0;
					isFiveSeconds = true;
					nextVoice();
				} else {
					showFieldInTachimeter(fieldToShow);
				}
				updateCenterTachimeterCounter++;
				// ..................................................................................
				// update all signals state on the UI
				updateSensors();
				// ..................................................................................
				// Below update Summary Fragment Parameters
				if (isSummaryShow) {
					// update summary fragment
					isChartUpdate = false;
					// A stored total time of 0 chooses the time-only summary update.
					if (fromDbTrainingStatistics != null) {
						if (fromDbTrainingStatistics.getTotalTime() != 0) {
							fragmentSummary.updateInterface(fromDbTrainingStatistics, cronoTimeString,
									currentHeartrate, currentCadence);
						} else {
							fragmentSummary.updateInterface(cronoTimeString, currentHeartrate, currentCadence);
						}
					}

				} else if (isChartShow) {
					// update chart fragment
					if (isChartUpdate) {
						TDTrainerLocation lastSample = 
								(TDTrainerLocation) tdtrainerProviderUtils.getLastValidSessionSample(recordingSessionId);
						if (fromDbTrainingStatistics != null && lastSample != null) {
							if (fromDbTrainingStatistics.getTotalTime() != 0) {
								// The crono array is passed in reverse index order: 2, 1, 0.
								fragmentChart.updateChart(
										fromDbTrainingStatistics, 
										lastSample,
										Integer.parseInt(cronoTimeArray[2]),
										Integer.parseInt(cronoTimeArray[1]),
										Integer.parseInt(cronoTimeArray[0]),
										currentHeartrate);	
								isChartUpdate = true;
							}
						}
					} else {
						List<Location> tPoints = tdtrainerProviderUtils.getSessionSamplesBySessionId(recordingSessionId, false);
						if (!tPoints.isEmpty()) {
							fragmentChart.updateChart(tPoints, 
									Integer.parseInt(cronoTimeArray[2]),
									Integer.parseInt(cronoTimeArray[1]),
									Integer.parseInt(cronoTimeArray[0]));
							isChartUpdate = true;
						}
					}
				} else {
					// update map fragment
					isChartUpdate = false;
					List<Location> tempPoints = tdtrainerProviderUtils.getSessionSamplesBySessionId(recordingSessionId, false);
					if (tempPoints != null && tempPoints.size() > 0) {
						mapFragment.passAllPoints(tempPoints);
					}
				}

			}

			// ******************************************************************************************
			// resubmit the handler
			handler.postDelayed(this, 1000);

		}
	};

	// .................................................................................................
	// sub state: SHOW
	// .................................................................................................
	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_HALFED_BUTTON = 1;
	private final int SHOW_SUBSESSION_SPEC = 2;

	// ************************************************************************//
	// TextToSpeech
	// ************************************************************************//
	private TextToSpeech tts;
	private AudioManager audioManager;
	private boolean isPartOfFlow;

	/** This callback interface method is used to complete a tts notification. */
	private final TextToSpeech.OnUtteranceCompletedListener utteranceListener =
			new TextToSpeech.OnUtteranceCompletedListener() {
		// Audio focus is released only when the utterance is not part of a flow.
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			if (!isPartOfFlow) {
				// abandonAudioFocus will fail if we have not been
				// granted audio focus - but it is safe to call it anyway
				final int responseCode =
						audioManager.abandonAudioFocus(null);

				if (responseCode == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					Log.w(TAG, "Failed to relinquish audio focus.");
				}
			}
		}
	};

	private boolean isSpeechAllowed;

	/**
	 * Class to handle TTS, when the audio entertainment is interrupted by a
	 * phone call.
	 */
	private final PhoneStateListener phoneStateListener =
			new PhoneStateListener() {

		// Speech is allowed only while the phone is idle. Ringing or an active call stops the
		// current utterance.
		@Override
		public void onCallStateChanged(final int state, final String incomingNumber) {
			// handle unallowed speech
			isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);

			// stop the speaker if they're talking
			if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
				tts.stop();
			}

		}

	};

}
