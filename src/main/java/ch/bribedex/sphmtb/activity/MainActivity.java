/*
 * Runs the training screen: speed and power or heart-rate dials, a rotating central field, a
 * slide-to-unlock bar and buttons that drive a recording service. A start tap passes profile, GPS,
 * storage and battery checks and a countdown, then binds the service, whose bind callback starts a
 * training from the chosen* fields. Broadcasts and preference changes deliver live values, which a
 * one-second tick turns into elapsed time, checkpoint announcements, auto-lock and view refreshes.
 * Stopping finalizes the session in the provider and opens the report; onResume fires the
 * preference listener with a null key to load state and try an autoresume.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.SoundManager;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.content.TrackDataType;
import ch.bribedex.sphmtb.content.WeatherForecast;
import ch.bribedex.sphmtb.dialog.EshopAdvertisementDialog;
import ch.bribedex.sphmtb.dialog.Eula;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.fragment.RealTimeChartFragment;
import ch.bribedex.sphmtb.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.service.sensor.SensorManagerFactory;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.DevelopmentTools;
import ch.bribedex.sphmtb.util.DialogUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StatsUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;
import ch.bribedex.sphmtb.util.TrainingRecordingServiceConnectionUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
		
	private static final long STOPPING_UPDATE_PERIOD = 250; // time between updates in stopping animation
	private static final long PLAYING_UPDATE_PERIOD = 28; // time between updates in playing animation
	/**
	 * Intent actions of the broadcasts DataUpdateReceiver handles. onCreate registers and
	 * onReceive compares the same text as string literals rather than these constants, so renaming
	 * an action means changing those literals as well.
	 */
	public static final String CURRENT_VALUES = "recording_current_values3";
	public static final String HR_VALUES = "recording_hr_values3";
	public static final String CADENCE_VALUES = "recording_cad_values3";
	
	public static final String SHOW_TOAST_MSG = "recording_show_toast_message3";
	public static final String AUTOMATIC_PAUSE_MANAGER = "automatic_pause_manager3";
			
	/**
	 * Message codes carried in the "message" extra of the toast broadcast.
	 * propagateVoiceAnnouncement switches on the same numbers as literals, for example 6 for a
	 * completed subsession, 19 for the first one and 23 for an automatic pause change.
	 */
	public final static  int MSG_DISTANCE_CHECKPOINT = 1;
	public final static  int MSG_TIME_CHECKPOINT = 2;
	public final static  int MSG_CALORIES_CHECKPOINT = 3;	
	public final static  int MSG_SCHEDULED_SUBSESSION_COMPLETED = 6;
	public final static  int MSG_SCHEDULED_SUBSESSION_FIRST = 19;
	public final static  int MSG_SCHEDULED_SESSION_COMPLETED = 7;
	public final static  int MSG_AUTOMATIC_PAUSE = 23;
	public final static  int MSG_CIRCUIT_SESSION_LAP_DONE = 8;
	public final static  int MSG_CIRCUIT_SESSION_COMPLETED = 9;	
	public final static  int MSG_APP_ABANDONED_PARTIAL = 21; 
	public final static  int MSG_APP_ABANDONED_CLOSING = 22;
	public final static  int MSG_RECORDING_LOW_BATTERY = 20; 
	
	/**
	 * Code 15 carries the challenge outcome in param1, using the 3, 1 and 2 values that
	 * sessionsComparator returns.
	 */
	public final static  int MSG_CHALLENGE_COMPLETED = 15;
	public final static  int MSG_GPS_COUPLED = 16;
	
	/**
	 * Speed threshold codes play the low tone (600) when under and the high tone (1100) when over,
	 * unless speech is running.
	 */
	public final static  int MSG_THRESHOLD_SPEED_UNDER = 17;
	public final static  int MSG_THRESHOLD_SPEED_OVER = 18;
	
	/**
	 * Subsession alarm codes; 11 and 13 show the increase arrows, 12 and 14 the decrease arrows,
	 * and each plays a tone when speech is idle.
	 */
	public final static  int MSG_SUBSESSION_NO_HEARTRATE_ = 10;
	public final static  int MSG_SUBSESSION_MIN_HEARTRATE_EXCEEDED = 11;
	public final static  int MSG_SUBSESSION_MAX_HEARTRATE_EXCEEDED = 12;
	public final static  int MSG_SUBSESSION_MIN_POWER_EXCEEDED = 13;
	public final static  int MSG_SUBSESSION_MAX_POWER_EXCEEDED = 14;
		
	/**
	 * Centre of the 0..100 lock slider; lockScreen and onStopTrackingTouch reset the thumb to the
	 * literal 50 with the same meaning.
	 */
	private static final int ZERO_PROGRESS = 50 ;
	/**
	 * Seconds a flashing stop, stay or jump button waits for its confirming tap; the three timer
	 * tasks compare against the literal 5.
	 */
	private static final int STOP_CONFIRMATION_TIME = 5;
	
	/**
	 * Chooses whether the inner dial and its unit label show heart rate (true) or power; it
	 * follows the setting, but manual and automatic sessions override it per subsession type.
	 */
	private boolean internalTachimeterShowHeartrate = true;
	/**
	 * Inset in pixels applied to the outer speed dial inside the tachimeterSopra image when
	 * onWindowFocusChanged sizes it.
	 */
	private int BORDER = 8;
	/**
	 * Seconds the threshold arrows have been visible; showSubsessionArrowsInTachymeter zeroes it
	 * and the one-second tick hides them at THRESHOLD_ARROWS_COUNTER_LIMIT.
	 */
	private int counterThresholdArrows = 0;
	private final int THRESHOLD_ARROWS_COUNTER_LIMIT = 10; // seconds before the shown threshold arrows are hidden
	private boolean isThresholdArrowsShown = false;
	/**
	 * When true, lockScreen has hidden the action buttons and most click handlers and menu items
	 * do nothing until the slider unlocks.
	 */
	private boolean isScreenLocked = false;
	/**
	 * Copy of the flag passed to the latest speakAnnouncement call; utteranceListener gives up
	 * audio focus only when it is false.
	 */
	private boolean isPartOfFlow;
	
	private AudioManager audioManager;
	private SharedPreferences sharedPreferences;
	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	/**
	 * handler runs the one-second updateTotalTime tick; handlerTimer carries the Timer task bodies
	 * back to the UI thread, which works because both are created in onCreate on that thread.
	 */
	private Handler handler, handlerTimer;
	/**
	 * One Timer runs the countdown, stop, stay and jump tasks; onDestroy cancels it, after which
	 * it cannot schedule anything again.
	 */
	private final Timer timer = new Timer();
	/**
	 * Guards resumeTimer so only one updateTotalTime chain is ever posted, since each tick reposts
	 * itself.
	 */
	boolean isTimerRunning = false;
	/**
	 * Each task field is null while its animation is idle; the launch methods schedule a new task
	 * only when the field is null, and every task clears its own field when it ends.
	 */
	private TimerTask timeStartingTask, timeStoppingTask, timeStayingTask, timeJumpingTask;
	private FragmentManager fm;
	private Bundle fragmentBundle;
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	private StaticMapFragment mapFragment;
	/**
	 * Progress dialog shown while a download sync runs; the listener feeds it up to 25 and
	 * dismisses it when both sync flags are false.
	 */
	private ProgressDialog waitSpinner;
	private TextToSpeech tts;
	
	private LinearLayout layButtonOption, tachimeterLayout;
	private RelativeLayout layRecStopLeftRight, layRecStopSubSpecial, layExtraData, layInfoCenter, layUnlockScreen;
	private ImageButton  btnRecRight, btnSpecJump, btnSpecStay, btnSpecStop, btnPauseRight, btnStopLeft, btnRecStop, 
						 btnLockUnlockSx, btnLockUnlockDx, btnSummary, btnTrainingList, btnGraph, btnGPS;
	private SeekBar sbLocker;
	private TachimeterManager tachimeterInternal, tachimeterExternal, tachimeterInternalTarget, tachimeterCountdown;
	private TextView tvPowerHeartNow, tvPowerHeartNowMU, tvSpeedNow, tvSpeedNowMU, tvTimer, tvCountdown;
	private ImageView ivSessionType, imgGpsQuality, tachimeterSopra, imgPower, imgCadence,imgThresholdUp, imgThresholdDown, imgCardio, imgPrevVoice, imgNextVoice;
	private Activity activity;
	private ActionBar actionBar;
	
	/**
	 * Countdown colours read from the end of the array as the count falls; null, set for the
	 * longer countdown, makes every second use one fixed colour.
	 */
	private int[] colorArray;
	/**
	 * Text size of the countdown digit; it restarts at 28 for each count and grows by 2 on every
	 * 28 ms tick.
	 */
	private int numberDim = 28;
	/**
	 * counterStop, counterStay and counterJump count 250 ms flash ticks since the first tap;
	 * counterCountdown holds the seconds left in the countdown.
	 */
	private int counterStop, counterStay, counterJump,  counterCountdown;
	/**
	 * Two-tap confirmation state: isXFlashing is set by the first tap and isSecondX by the
	 * confirming tap within the five-second window.
	 */
	private boolean isStopFlashing = false;
	private boolean isSecondStop =  false;
	private boolean isStayFlashing = false;
	private boolean isJumpFlashing = false;
	private boolean isSecondStay = false;
	private boolean isSecondJump = false;
	/**
	 * Which view fills the main pager: summary, chart, or neither (the map, possibly under the
	 * dial). isChartUpdate is true once the chart has its full sample list and only needs the
	 * newest sample.
	 */
	private boolean isSummaryShow = false;
	private boolean isChartShow = false;
	private boolean isChartUpdate = false;
	/**
	 * Colour for the countdown dial and the slice index within the current second; counterSlice
	 * runs 0..36, so one count spans 37 ticks of 28 ms, about 1.04 s.
	 */
	private int color, counterSlice;
	private boolean isCountdown = false;
	public boolean isRecording = false;
	/**
	 * True only while stopRecording runs; onClick_btnRecStop refuses to start a new countdown
	 * meanwhile.
	 */
	private boolean isStoppingRec = false;
	public boolean isRecordingPaused = false;
	public boolean isPathNeeded = false;
	public boolean isSessionPathNeeded = false;
	
	/**
	 * Mirror of the recording session id preference; -1 means nothing is recording, and the
	 * listener, onResume and the bind callback derive isRecording from it.
	 */
	private long recordingSessionId = -1l;
	/**
	 * One-based position of the current subsession; onSubsessionUpdated advances it and autoresume
	 * restores it from the stored subsession id.
	 */
	private int subsessionsCounter = 1;
	/**
	 * Set by startRecording just before binding; bindChangedCallback starts the training when it
	 * sees it and clears it only on success, so a failed start is retried on the next bind change.
	 */
	private boolean startNewRecording = false;
	/**
	 * Training type shared by the whole screen; handleIncomingBundle and
	 * autoresumeRecordingStateStep1 set it, and the labelled cases there name each value.
	 */
	private int chosenSessionType = 1;
	private long chosenSessionId = -1l;
	private long chosenPathId = -1l;
	private long chosenGhostId = -1l;
	private float chosenSessionTarget = 0;
	private float chosenSessionSubTarget = 0;
	/**
	 * Equipment id sent to startNewTraining; -2 is what the default session case also uses when
	 * nothing was chosen.
	 */
	private int chosenEquipmentId = -2;
	/**
	 * Copy of recordingSessionId taken by stopRecording; the finalizing code and the dialogs it
	 * opens read this one.
	 */
	private long savingSessionId = -1l;
	

	/**
	 * Index of the field shown in the central box, 0..8, matching the cases of
	 * showFieldInTachimeter.
	 */
	private int fieldToShow = 0;
	/**
	 * One flag per field of showFieldInTachimeter. Index 0 starts true and is never cleared here,
	 * which ends the search loops of nextVoice and prevVoice; 4 (path), 5 (subsession count) and 6
	 * (target progress) are set by session setup and cleared by stopRecording.
	 */
	private boolean[] isFieldEnable = {true, true, true, true, false, false, false, true, true};
	/**
	 * Ticks since the central field last rolled; starting at 1, the rolling check fires on every
	 * fifth tick.
	 */
	private int updateCenterTachimeterCounter = 1;
	/**
	 * Slider unlock steps that onProgressChanged sets in order; isFiveSeconds lets the tick's roll
	 * call nextVoice even while recording or locked.
	 */
	private boolean isFirstCheckpointDone, isSecondCheckpointDone, isAllCheckpointDone, isFiveSeconds;
	/**
	 * Ticks allowed without a realtime broadcast before the dials are zeroed once; more than 3
	 * means the fourth silent tick resets them.
	 */
	private final int EXPIRATION_UI_LIMIT = 3;
	private boolean isAlreadyExpiredUi;
	private int expirationUiCounter;
	
	/**
	 * Statistics of the recording session as last delivered by onSessionUpdated; while null, the
	 * tick skips all recording work and updateUi falls back to resetUi.
	 */
	private TrainingStatistics fromDbTrainingStatistics = null;
	/**
	 * Sensor manager taken from the factory while no recording runs; updateSensors releases it
	 * once the service records.
	 */
	private TDSensorManager tempSensorManager = null;
	/**
	 * Latest values from the broadcasts; the distance comes from the "partialDistance" extra and
	 * the central field and dials read these between broadcasts.
	 */
	private float currentSpeed, currentPower, currentCalories, currentTotDistance;
	private int currentAltitude, currentHeartrate, currentCadence;
	/**
	 * Current circuit lap counted from one, i.e. laps done plus one.
	 */
	private int circuitLapsCounter = 1;
	private boolean[] isTimeCheckpointNotified = new boolean[5]; // 25% 50% 75% 95% 100% time target checkpoints
	/**
	 * Number of subsessions of the chosen manual or automatic session, shown as the total in
	 * central field 5.
	 */
	private int subsessionCount;
	/**
	 * Mirror of the current subsession state preference; the stay button needs 1, the jump button
	 * 1 or 3, and a return to 1 relights both buttons.
	 */
	private int subsessionState;
	/**
	 * Account level read at creation, -1 by default. Paid menu items need at least 1, sync needs
	 * at least 0, and levels 2 and 3 switch central field 3 to power.
	 */
	private int accountLevel;
	
	// For unlock_screen
	private boolean isEnergySaverEnabled = false;
	/**
	 * Every click handler and slider touch zeroes the counter, so the tick locks the screen only
	 * after 15 quiet seconds.
	 */
	private final int SECS_TO_AUTOLOCK_SCREEN = 15; // like 15 seconds
	private int counterSecsToAutolockScreen = 0; // counter for SECS_TO_AUTOLOCK_SCREEN
	private final int SECS_TO_DARKEN_SCREEN = 10; // like 10 seconds
	private int counterSecsToDarkenScreen = 0; // counter for SECS_TO_DARKEN_SCREEN
	private boolean isScreenDarkened = false;
	/**
	 * 0 shows metric units and any other value imperial ones; the listener refreshes it whenever
	 * the setting changes.
	 */
	private int measureUnits;

	// ************************************************************************//
	// Shared Preferences Changed (callback for live update)
	// ************************************************************************//
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		// Central dispatcher for preference changes; onResume also calls it with a null key, which
		// reloads the recording id, measure units and heart-rate setting and starts the autoresume
		// checks. Each block below reacts to one key, so a write from the service or from this
		// activity turns into UI updates here.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences theSharedPrefs,
				final String changedKey) {

			// check if it is the first load from the autoresume procedure
			if (changedKey == null || changedKey.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {
				// A missing id reads as -1, the same as no recording.
				recordingSessionId = PrefUtils.getLong(activity, R.string.recording_session_id_key, -1);
				if (recordingSessionId != -1) {
					// Hiding the action bar keeps the menu out of reach while a session records.
					actionBar.hide();
					if (changedKey == null) {
						// A null key means a fresh resume, so the stored session must pass the
						// autoresume checks; a real key change means a live id was just written,
						// so the service is started and bound again and the hub loads that
						// session.
						startAutoresumeProcedure();
					} else {
						trainingRecordingServiceConnection.startAndBind();
						trackDataHub.loadSession(recordingSessionId);
					}
				} else {
					// No recording: show the full record button and give the action bar back.
					unlockScreen(0);
					actionBar.show();
				}
			}

			// pause or resume TrackDataHub and timer on the UI thread when the recording session changes
			if (changedKey != null &&
					changedKey.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {

				// Registration with the hub and the one-second tick follow the recording state, so
				// updates stop as soon as the id goes back to -1.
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
				// Step 1 must run first: it sets chosenSessionType and the other chosen fields
				// that step 2 reads. Clearing the flag afterwards lets a later true write reach
				// this listener as a change again.
				if (PrefUtils.getBoolean(activity, R.string.autoresume_completed_signal_key, false)) {
					// get the actual recording state!!!
					autoresumeRecordingStateStep1();
					autoresumeRecordingStateStep2();
					// set to false the autoresume signal asap
					PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, false);

					// save on MicroSd for debug
					long timeTms = SystemUtils.getCurrentTimeSecs();
					// The debug log line stores the time in seconds and formats it after
					// multiplying by 1000 for milliseconds.
					DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", timeTms, StringUtils.formatDateLinedTms(timeTms * 1000) + ";OK - Resuming " + recordingSessionId + " COMPLETED in MainActivity!", false);
				}
			}

			// subsession state changed
			if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.recording_current_subsession_state_key))) {

				// Without a stored value the state reads as 1, the state in which stay and jump
				// are allowed.
				subsessionState = PrefUtils.getInt(activity, R.string.recording_current_subsession_state_key, 1);

				// lighting again the buttons
				if (subsessionState == 1) {

					// The stay and jump tasks leave their buttons on the off images; the return to
					// state 1 lights them again.
					btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
					btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);

				}
			}

			// block/enable UI when uploading/downloading current activity data
			if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_dwl_key))) {
				// Download sync started: open the progress dialog. When the download flag goes
				// false and upload is not running either, close it, refresh the dial look, report
				// the result and check for an account level change.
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
					// Returning here skips the later key checks, none of which can match this key
					// anyway.
					return;
				}
			} else if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_upl_key))) {
				// The dialog closes only when both sync directions are finished, whichever flag
				// turns false last.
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

				// Upload and download counters add up to the dialog progress, capped at 25. For
				// example 9 upload and 16 download give 25; 5 and 30 give 35, shown as 25.
				int tempUplProgress = PrefUtils.getInt(activity, R.string.counter_synchro_upl_progress_key, 0);
				int tempDwlProgress = PrefUtils.getInt(activity, R.string.counter_synchro_dwl_progress_key, 0);

				int tempProgress = tempUplProgress + tempDwlProgress;
				if (tempProgress > 25) {
					tempProgress = 25;
				}

				if (waitSpinner != null) {
					waitSpinner.setProgress(tempProgress);
				}

				// Reaching 9 upload or 16 download steps writes the flag false, which comes back
				// into this listener through the flag key and closes the dialog once both are
				// false.
				if (tempUplProgress >= 9) {
					PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_upl_key,
							false);
				}
				if (tempDwlProgress >= 16) {
					PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key,
							false);
				}

			} else {
				if (changedKey != null && 
						changedKey.equals(PrefUtils.getKey(activity, R.string.propagate_circuit_laps_key))) {

					// A lap count of 0 is ignored; 2 laps done make the counter show lap 3.
					int tempCircuitLaps = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0);
					if (tempCircuitLaps != 0) {
						propagateCircuitLapsWhileRecording(tempCircuitLaps);
					}
				}
				if (changedKey != null && changedKey.equals(PrefUtils.getKey(activity, R.string.propagate_stop_recording_key))) {

					// The stop request is cleared after the stop has run, so a later request
					// arrives as a new change; the false write comes back here and does nothing.
					boolean isStopRecordingNeeded = PrefUtils.getBoolean(activity, R.string.propagate_stop_recording_key, false);
					if (isStopRecordingNeeded) {
						propagateStopRecording();
						PrefUtils.setBoolean(activity, R.string.propagate_stop_recording_key, false);
					}

				}

				// retrieve updated measure units
				if (changedKey == null ||
						changedKey.equals(PrefUtils.getKey(activity, R.string.settings_profile_user_measure_units_key))) {
					// A null key refreshes this too, so onResume always picks up the current unit
					// setting.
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
					// Each signal key refreshes only its own icon; stopRecording writes -1 to all
					// four, which hides them through these calls.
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
		// Called when the service connection changes. isRecording is recomputed on the UI thread
		// from recordingSessionId, and a pending start request is turned into a training with the
		// chosen* fields once the service is bound.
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
				// Not bound yet: startNewRecording stays true, so the next connection change tries
				// again.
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
						// The flag stays true after a failure, so a later bind change repeats the
						// attempt.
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
		// One-second tick, reposted at the end of every run. It drives auto-lock and arrow
		// timeouts in all states; with statistics and a bound service it also computes elapsed
		// time without pauses, fires time checkpoints, rolls the central field, refreshes sensor
		// icons and updates whichever of summary, chart or map is shown. pauseTimer must remove
		// the callback to stop the chain.
		@Override
		public void run() {
			// increment the watchdog
			counterSecsToAutolockScreen++;

			// check the screen tactile lock in case of inactivity
			if (!isScreenLocked && counterSecsToAutolockScreen >= SECS_TO_AUTOLOCK_SCREEN) {
				// Auto-lock applies whether or not a session records; any tap resets the counter
				// first.
				lockScreen();
			}

			// increment watchdog for threshold arrows hide in multi sports sessions and check it
			if (isThresholdArrowsShown) {
				counterThresholdArrows++;
				if (counterThresholdArrows >= THRESHOLD_ARROWS_COUNTER_LIMIT) {
					// Hiding the arrows also zeroes the counter.
					showSubsessionArrowsInTachymeter(false, false);
				}
			}

			// get the service because whe need update its values
			TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();

			// isSelectedSessionRecording is true once the hub exists, so in practice statistics
			// and a bound service decide whether the recording work runs.
			if (isSelectedSessionRecording() &&
					fromDbTrainingStatistics!= null && 
					trainingRecordingService != null) {

				// reset the UI once, after a few seconds of recording
				if (!isAlreadyExpiredUi) {
					// If no realtime broadcast arrives for more than EXPIRATION_UI_LIMIT ticks,
					// the dials are zeroed once; the next broadcast clears the counter and the
					// flag so it can happen again.
					expirationUiCounter++;
					if (expirationUiCounter > EXPIRATION_UI_LIMIT) {
						isAlreadyExpiredUi = true;
						resetUi(activity);
					}
				}
				
				// this is the time from start (at least for the subsession)
				long thisTime = SystemUtils.getCurrentTimeSecs();
				// Elapsed time is wall time since the statistics' start minus the service's pause
				// total up to now. For example start 1000, now 1600 and 100 s paused give 500.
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
				
				// Only positive times are stored; zero or negative is logged.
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
					// The full summary needs a stored total time; before one exists only the clock
					// and the latest heart rate and cadence are shown.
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
					// The map is handed every sample of the session on each tick.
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

	/** This callback interface method is used to complete a tts notification. */
	private final TextToSpeech.OnUtteranceCompletedListener utteranceListener =
			new TextToSpeech.OnUtteranceCompletedListener() {
		// Runs when an utterance ends and gives up audio focus unless the latest spoken text was
		// part of a flow; since every utterance uses the same id, the check reads the flag of the
		// latest speakAnnouncement call.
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

	/**
	 * Hub delivering session and subsession updates, the content provider facade used for every
	 * database read and write here, and the receiver for the service's live broadcasts.
	 */
	private TrackDataHub trackDataHub;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private DataUpdateReceiver dataUpdateReceiver;

	/**
	 * Class to handle TTS, when the audio entertainment is interrupted by a
	 * phone call.
	 */
	private final PhoneStateListener phoneStateListener =
			new PhoneStateListener() {

		// Speech is allowed only while the phone is idle; a ringing or active call stops any
		// utterance in progress, and speakAnnouncement drops new ones until the call ends.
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

	/**
	 * Starts true in onCreate before the call-state listener is attached.
	 */
	private boolean isSpeechAllowed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		System.gc();
		
		// Inner classes and listeners use this field as their context.
		activity = this;
		final int GOOGLE_PLAY_SERVICE_STATUS;
		tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		// Settings read once here; the measure units and heart-rate choice are refreshed later by
		// the preference listener.
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
		isEnergySaverEnabled = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		activity.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The engine initializes asynchronously and calls onInit on this activity when ready.
		tts = new TextToSpeech(this, this);
		
		// set navigation mode in ActionBar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//handle google play service status:
		GOOGLE_PLAY_SERVICE_STATUS = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (GOOGLE_PLAY_SERVICE_STATUS) {
			case ConnectionResult.SERVICE_MISSING:
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
				GooglePlayServicesUtil.getErrorDialog(GOOGLE_PLAY_SERVICE_STATUS, this, 0).show();
				break;
		}
		
		// BroadcastReceiver for retrieving sensors data acquired by the service
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// One receiver instance is registered five times, once per action; the single
		// unregisterReceiver in onDestroy removes all five registrations.
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_current_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_hr_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_cad_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_show_toast_message3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("automatic_pause_manager3"));
		
		// Initialize fragment and add to FrameLayout
		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MainActivity");
		fm = getSupportFragmentManager();
		// After a recreation the fragment manager may already hold the map fragment, so a new one
		// is added only when none is found.
		mapFragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_main_pager);
		if (mapFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			mapFragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.activity_main_pager, mapFragment);
			ft.commit();
			// The path is locked and GPS mode is off for the map fragment in both branches.
			mapFragment.isPathLocked = true;
			mapFragment.inGps = false;
		} 
		else {
			mapFragment.isPathLocked = true;
			mapFragment.inGps = false;
		}
		
		ivSessionType = (ImageView) activity.findViewById(R.id.aMain_ivSessionType);
		imgNextVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoUp);
		imgPrevVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoDown);
		imgThresholdUp = (ImageView) activity.findViewById(R.id.aMain_imgThresholdUp);
		imgThresholdDown = (ImageView) activity.findViewById(R.id.aMain_imgThresholdDown);
		
		layInfoCenter = (RelativeLayout)activity.findViewById(R.id.aMain_layCenterData);
		
		imgGpsQuality = (ImageView) activity.findViewById(R.id.aMain_icoGpsSignalQuality);
		imgCardio = (ImageView) activity.findViewById(R.id.aMain_icoCardio);
		imgPower = (ImageView) activity.findViewById(R.id.aMain_icoPowerMeter);
		imgCadence = (ImageView) activity.findViewById(R.id.aMain_icoCadence);
		
		// A "FromActivity" extra marks a launch from the splash screen; any other extras are a
		// training configuration from the selection screen.
		boolean isFromSplash = false;
		Bundle bundle = getIntent().getExtras();
		
		// If there is extra data
		if ((bundle != null) && !bundle.isEmpty()) {
			// If it comes from Splash Activity
			if (bundle.containsKey("FromActivity")) {
				String fromActivity = bundle.getString("FromActivity");
				if (fromActivity.equals(SplashActivity.class.getSimpleName()))
					isFromSplash = true;
			}
			else {
				handleIncomingBundle(bundle); // Intent from someone else, not Splash Activity
			}
		}
		
		// Set some interface properties
		if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
			if (accountLevel == 2
			 || accountLevel == 3)
				isFieldEnable[3] = true;
			else
				isFieldEnable[3] = false;
		}
		// The listener below is attached to this named preference file, so only keys written there
		// trigger it.
		sharedPreferences = activity.getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		
		// Both handlers are created on the UI thread, so runnables posted to them run there.
		trackDataHub = TrackDataHub.newInstance(activity);
		handler = new Handler();
		handlerTimer = new Handler();
		
		// initialize Tachimeters and layouts
		tachimeterSopra = (ImageView) activity.findViewById(R.id.aMain_tachimeterUpper);
		tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterCountdown);
		tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterSpeed);
		tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterPower);
		tachimeterLayout = (LinearLayout) activity.findViewById(R.id.aMain_tachimeterLayout);
		tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterTarget);
		// Every creation turns the rolling central field back on.
		PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
		
		layExtraData = (RelativeLayout) activity.findViewById(R.id.aMain_layExtraData);
		
		tvSpeedNow = (TextView) activity.findViewById(R.id.aMain_lblSpeedNow);
		tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMain_lblSpeedNowMU);
		tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNow);
		tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNowMU);
		tvSpeedNowMU.setText((measureUnits == 0) ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
		
		tvCountdown = (TextView) activity.findViewById(R.id.aMain_Countdown);
		tvCountdown.setVisibility(View.INVISIBLE);
		tvTimer = (TextView) activity.findViewById(R.id.aMain_Timer);
		
		btnTrainingList = (ImageButton) activity.findViewById(R.id.aTraining_btnTrainingList);
		
		btnGPS = (ImageButton) activity.findViewById(R.id.aTraining_btnGPS);
		btnGraph = (ImageButton) activity.findViewById(R.id.aTraining_btnGraph);
		btnSummary = (ImageButton) activity.findViewById(R.id.aTraining_btnSummary);
		
		layUnlockScreen = (RelativeLayout) activity.findViewById(R.id.activity_main_LayoutStartStop);
		layButtonOption = (LinearLayout) activity.findViewById(R.id.aTraining_LayoutBottoniOpzioni);
		
		// Preference Manager
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(activity);
		
		// If license not accepted, show it
		boolean isEulaAccepted = prefs.getBoolean("eula_accepted_key", false);
		// Dialog order: licence first; after a splash launch the shop notice, if not yet accepted;
		// the sync toast otherwise, which only appears for splash launches.
		if (!isEulaAccepted) {
			Eula adb = new Eula(activity);
			adb.show();
		}
		else if (isFromSplash) {
			boolean isEshopAccepted = prefs.getBoolean("eshop_advertisement_accepted_key", false);
			if (!isEshopAccepted) {
				EshopAdvertisementDialog eshopDialog = new EshopAdvertisementDialog(activity);
				eshopDialog.show();
			}
			else // ESHOP adv already accepted; go directly to sync toast message
				showSyncToastIfNeeded(activity, isFromSplash);
		}
		else // License already accepted, not from splash, go directly to sync toast message
			showSyncToastIfNeeded(activity, isFromSplash);
		
		// Bind Recording Service Connection
		trainingRecordingServiceConnection = new TrainingRecordingServiceConnection(activity, bindChangedCallback);
		isSpeechAllowed = true;
		
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		/** 
		 * If coming from splash and the license has been accepted,
		 * check if version updates are available and show the help toast message
		 */
		if (isFromSplash)
			if (prefs.getBoolean("eula_accepted_key", false)) {
				// Manage check new version on server and show Help toast message
				Request checkInfo = tdtrainerProviderUtils.checkAppVersionSync(activity);
				SyncManager.from(this).addRequestListener(this, checkInfo);
				showHelpToastIfNeeded(activity, 0);
			}
	}
	
	/**
	 * Lock controls are looked up on every start and the screen shown as idle; onResume then locks
	 * it again when a countdown or a recording is running.
	 */
	@Override
	public void onStart() {
		super.onStart();
		sbLocker = (SeekBar) findViewById(R.id.activity_main_sbUnlock);
		sbLocker.setOnSeekBarChangeListener(this);
		
		// pulsante per registrare
		btnRecStop = (ImageButton) findViewById(R.id.activity_main_btnRecStop);
		btnLockUnlockSx = (ImageButton) findViewById(R.id.activity_main_lockScreenSx);
		btnLockUnlockDx = (ImageButton) findViewById(R.id.activity_main_lockScreenDx);
		layRecStopLeftRight = (RelativeLayout) findViewById(R.id.activity_main_LayoutHalfButtons);
		btnPauseRight = (ImageButton) findViewById(R.id.activity_main_btnPauseRight);
		btnRecRight = (ImageButton) findViewById(R.id.activity_main_btnRecRight);
		btnStopLeft = (ImageButton) findViewById(R.id.activity_main_btnStopLeft);
		
		layRecStopSubSpecial = (RelativeLayout) findViewById(R.id.activity_main_LayoutSubsessionSpecial);
		btnSpecStay = (ImageButton) findViewById(R.id.activity_main_btnSpecStay);
		btnSpecStop = (ImageButton) findViewById(R.id.activity_main_btnSpecStop);
		btnSpecJump = (ImageButton) findViewById(R.id.activity_main_btnSpecJump);
		
		unlockScreen(0);
	}
	
	/**
	 * Registers the preference listener and fires it once with a null key, which reloads the
	 * recording id and may start an autoresume. During a countdown the screen stays locked with
	 * the extra data hidden; during a recording it is locked, kept on, its sensor icons refreshed,
	 * the hub restarted and the tick resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setTachimeterAppearance();
		
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);
		
		// Path drawing uses the ids chosen at setup; a challenge draws the ghost session's track.
		if (isPathNeeded)
			mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
		
		if (isSessionPathNeeded)
			mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false));

		// Recomputed here because the listener call above may have changed recordingSessionId.
		isRecording = (recordingSessionId != -1);
		if (isCountdown) {
			lockScreen();
			setTachimeterAppearance();
			imgNextVoice.setVisibility(View.INVISIBLE);
			imgPrevVoice.setVisibility(View.INVISIBLE);
			layExtraData.setVisibility(View.INVISIBLE);
		}
		else if (isRecording) {
			lockScreen();
			setTachimeterAppearance();
			imgNextVoice.setVisibility(View.INVISIBLE);
			imgPrevVoice.setVisibility(View.INVISIBLE);
			layExtraData.setVisibility(View.VISIBLE);
			enableScreenAlwaysOn(true);
			manageGpsSignal();
			manageCardioSignal();
			managePowerSignal();
			manageCadenceSignal();
			prepareRecordingEnv(true);
			resumeTimer();
		}
	}
	
	/**
	 * Sizes the dials from the tachimeterSopra image, whose width and height are known only after
	 * layout. With a width of 700 the inner dials span 95 to 600 and the countdown dial 233 to 467
	 * horizontally; the centre info box is 700/2.7, rounded to 259, wide. Each focus change also
	 * zeroes the outer and inner dials.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    tachimeterLayout.setVisibility(((!isSummaryShow && !isChartShow) ? View.VISIBLE : View.INVISIBLE));

	    tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight());
		tachimeterExternal.updateExternalTachimeter(0.0f, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();
		
		tachimeterInternal.setDimension(Math.round((tachimeterSopra.getWidth()/7.0f)-5), Math.round((tachimeterSopra.getHeight()/7.0f)-5),
												Math.round((tachimeterSopra.getWidth()*6)/7.0f), Math.round((tachimeterSopra.getHeight()*6)/7.0f));
		tachimeterInternal.updateInternalTachimeter(0.0f, 0);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();
		
		tachimeterInternalTarget.setDimension(Math.round((tachimeterSopra.getWidth()/7.0f)-5), Math.round((tachimeterSopra.getHeight()/7.0f)-5),
												Math.round((tachimeterSopra.getWidth()*6)/7.0f), Math.round((tachimeterSopra.getHeight()*6)/7.0f));
		
		tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth()/3.0f), Math.round(tachimeterSopra.getHeight()/3.0f),
											Math.round((tachimeterSopra.getWidth()*2)/3.0f), Math.round((tachimeterSopra.getHeight()*2)/3.0f));
		tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterCountdown.invalidate();
		
		int heightInfo = Math.round(tachimeterSopra.getHeight()/2.3f);
		int widthInfo = Math.round(tachimeterSopra.getWidth()/2.7f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthInfo, heightInfo);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layInfoCenter.setLayoutParams(params);
	}
	
	/**
	 * Teardown in reverse of setup: listeners and receivers, the service binding, the hub, the
	 * speech engine, the tick, the shared Timer, the temporary sensor manager, the call-state
	 * listener and the keep-screen-on flag.
	 */
	@Override
	public void onDestroy() { 
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		if (dataUpdateReceiver != null)
			this.unregisterReceiver(dataUpdateReceiver);
		
		trainingRecordingServiceConnection.unbind();
		
		trackDataHub.stop();
		
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		
		handler.removeCallbacks(updateTotalTime);
		// A cancelled Timer cannot schedule new tasks, so no countdown or flash task can start
		// afterwards.
		timer.cancel();
		stopTempSensorManager();
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		enableScreenAlwaysOn(false);
		super.onDestroy();
	}
	
	/**
	 * While idle, Back behaves normally. While recording, it closes the summary or chart, or
	 * brings the dial back over the map, and otherwise moves the task to the background so the
	 * recording keeps running.
	 */
	@Override
	public void onBackPressed() {
		if (!isRecording)
			super.onBackPressed();
		else if (isSummaryShow) {
			hideFragment();
			btnSummary.setImageResource(R.drawable.ic_summary_on);
		}
		else if (isChartShow) {
			hideFragment();
			btnGraph.setImageResource(R.drawable.ic_graph_on);
		}
		else if (tachimeterLayout.getVisibility() == View.INVISIBLE) { // Tachimeter is not shown
			btnGPS.setImageResource(R.drawable.ic_gps_on);
			mapFragment.inGps = false;
			if (isSummaryShow) { // if summary is shown
				hideFragment();
				btnSummary.setImageResource(R.drawable.ic_summary_on);
			}
			else if (isChartShow) { // if graph is shown
				hideFragment();
				btnGraph.setImageResource(R.drawable.ic_graph_on);
			}
			else tachimeterLayout.setVisibility(View.VISIBLE);
		}
		else moveTaskToBack(true); // move to background
	}

    /**
     * Copies the training configuration from the incoming extras into the chosen* fields, keyed by
     * "PathType"; a missing key reads as 0 and lands in the default case. Each case also picks the
     * session icon, the path drawing flags and which central fields 4, 5 and 6 are available. For
     * example a distance "PathTarget" of "5/500" becomes 5500 and a time target of "1/30" becomes
     * 5400.
     */
    private void handleIncomingBundle(Bundle experience) {
        chosenSessionType = experience.getInt("PathType");
        switch (chosenSessionType) {
            // Free session
            case 1:
                Log.i(TAG, "Free session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
                break;

            // Distance session
            case 2:
                Log.i(TAG, "Distance session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, experience.getString("PathTarget"));
                chosenSessionSubTarget = experience.getFloat("PathSubTarget");
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.distance_training_white);
                isFieldEnable[6] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Time session
            case 3:
                Log.i(TAG, "Time session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, experience.getString("PathTarget"));
                chosenSessionSubTarget = experience.getFloat("PathSubTarget");
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.time_training_white);
                isFieldEnable[6] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Calories session
            case 4:
                Log.i(TAG, "Calories session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                // Calorie targets are parsed as they are, without computeSessionTarget.
                chosenSessionTarget = Float.parseFloat(experience.getString("PathTarget"));
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                isFieldEnable[6] = true;
                isPathNeeded = false;
                isFieldEnable[4] = false;
                isSessionPathNeeded = false;
                break;

            // Circuit session
            case 5:
                Log.i(TAG, "Circuit session configured!");
                chosenSessionId = -1;
                chosenPathId = experience.getLong("PathId");
                // The lap count is rounded, so "3" gives 3.0.
                chosenSessionTarget = Math.round(computeSessionTarget(chosenSessionType, experience.getString("PathTarget")));
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                isFieldEnable[6] = true;
                isPathNeeded = true;
                isFieldEnable[4] = true;
                isSessionPathNeeded = false;
                break;

            // Challenge session
            case 6:
                Log.i(TAG, "Challenge session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = experience.getLong("SessionId");
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                isPathNeeded = false;
                isSessionPathNeeded = true;
                break;

            // Manual session
            case 10:
                Log.i(TAG, "Manual session configured!");
                chosenSessionId = experience.getLong("SessionId");
                // The stored scheduled session supplies its path, and its subsession list supplies
                // the total shown in field 5.
                Session chosenManualSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenManualSession.getPathId();
                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                ivSessionType.setImageResource(R.drawable.manual_training_white);
                isSessionPathNeeded = false;
                isFieldEnable[5] = true;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Automatic session
            case 11:
                Log.i(TAG, "Automatic session configured!");
                chosenSessionId = experience.getLong("SessionId");
                Session chosenAutoSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenAutoSession.getPathId();
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = experience.getInt("Equipment");

                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();

                ivSessionType.setImageResource(R.drawable.automatic_training_white);
                isFieldEnable[5] = true;
                isSessionPathNeeded = false;
                if (chosenPathId != -1) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true;
                } else {
                    isPathNeeded = false;
                    isFieldEnable[4] = false;
                }
                break;

            // Default session
            default:
                Log.i(TAG, "Default session configured!");
                chosenSessionId = -1;
                chosenPathId = -1;
                chosenSessionTarget = 0;
                chosenSessionSubTarget = 0;
                chosenGhostId = -1;
                chosenEquipmentId = -2;

                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
                break;
        }
        Log.e(TAG, "chosenSessionType: " + chosenSessionType + " | chosenSessionId: " + chosenSessionId + " | chosenPathId: " + chosenPathId + " | chosenSessionTarget: " + chosenSessionTarget + " | chosenSessionSubTarget: " + chosenSessionSubTarget
                + " | chosenGhostId: " + chosenGhostId + " | chosenEquipmentId: " + chosenEquipmentId);
    }

    /**
     * First tap of the two-tap stop: only while unlocked, recording and not already flashing. It
     * shows the single stop button, hides the lock buttons and starts the flash task; a second tap
     * on that button within five seconds sets isSecondStop.
     */
    private void handleStopCommand() {
        if (!isScreenLocked) {
            if (isRecording) {
                if (!isStopFlashing) {
                    Log.i(TAG, "Bloccaschermo: registrazione in stop (flashing)!");
                    layRecStopSubSpecial.setVisibility(View.GONE);
                    layRecStopLeftRight.setVisibility(View.GONE);
                    btnRecStop.setVisibility(View.VISIBLE);
                    counterStop = 0;
                    isStopFlashing = true;
                    manageFourButtonsIcons(true);
                    btnLockUnlockSx.setVisibility(View.INVISIBLE);
                    btnLockUnlockDx.setVisibility(View.INVISIBLE);
                    launchRecordingStopTask();
                }
            }
        }
    }

    /**
     * First tap of the two-tap stay: hides jump and stop and starts the flashing;
     * onClick_btnSpecStay has already checked the preconditions.
     */
    private void handleStayCommand() {
        Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (flashing)!");
        btnSpecJump.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterStay = 0;
        isStayFlashing = true;
        manageFourButtonsIcons(true);
        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);
        launchRecordingStayTask();
    }

    /**
     * First tap of the two-tap jump, mirroring the stay command with the stay and stop buttons
     * hidden.
     */
    private void handleJumpCommand() {
        Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (flashing)!");
        btnSpecStay.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterJump = 0;
        isJumpFlashing = true;
        manageFourButtonsIcons(true);
        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);
        launchRecordingJumpTask();
    }

    /**
     * Refreshes the speed unit, the power or heart-rate unit and the upper dial background, which
     * shows whether the central field is rolling.
     */
    private void setTachimeterAppearance() {

        // Measure units
        tvSpeedNowMU.setText(measureUnits == 0 ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);

        // Power / Heartrate
        if (internalTachimeterShowHeartrate)
            tvPowerHeartNowMU.setText(R.string.unit_heartrate);
        else
            tvPowerHeartNowMU.setText(R.string.unit_watt_ext);

        // Tachimeter
        if (!PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true)) {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_off);
        } else {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
        }
    }

    /**
     * Shows both arrows with the same increase or decrease image, or hides them; the counter is
     * zeroed either way, so shown arrows stay ten seconds unless replaced.
     */
    private void showSubsessionArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
        counterThresholdArrows = 0;
        if (!isToShow) {
            isThresholdArrowsShown = false;
            imgThresholdDown.setVisibility(View.GONE);
            imgThresholdUp.setVisibility(View.GONE);
        } else {
            isThresholdArrowsShown = true;
            if (isToIncrease) {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_increase);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
            } else {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_decrease);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
            }
        }
    }

    /**
     * True when the profile or avatar changed or when any of the six entity queries with argument
     * 2 returns at least one row; used only to decide on the pending-sync toast.
     */
    private boolean checkPendingLocalSynchronizations() {
        return (PrefUtils.getBoolean(activity, R.string.settings_profile_user_changed_key, false)
                || PrefUtils.getBoolean(activity, R.string.settings_profile_avatar_changed_key, false)
                || tdtrainerProviderUtils.getAllSessions(2).size() > 0
                || tdtrainerProviderUtils.getAllTests(2).size() > 0
                || tdtrainerProviderUtils.getAllPaths(2).size() > 0
                || tdtrainerProviderUtils.getAllSubsessionModels(2).size() > 0
                || tdtrainerProviderUtils.getAllSessionModels(2).size() > 0
                || tdtrainerProviderUtils.getAllEquipments(2).size() > 0);
    }

    /**
     * Moves the central field forward to the next enabled entry, skipping disabled ones by
     * recursion and wrapping past index 8 to 0, which is always enabled here. It runs when idle
     * and unlocked, or when the tick set isFiveSeconds. For example from 3 with 4, 5 and 6
     * disabled it lands on 7.
     */
    private void nextVoice() {
        if (!isRecording && !isScreenLocked || isFiveSeconds) {
            fieldToShow++;
            if (fieldToShow <= isFieldEnable.length - 1) {
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    nextVoice();
                }
            } else {
                fieldToShow = 0;
                showFieldInTachimeter(fieldToShow);
            }
            isFiveSeconds = false;
        }
    }

    /**
     * Moves backward to the previous enabled entry, wrapping below 0 to the last one; only when
     * idle and unlocked, since there is no tick-driven path back.
     */
    private void prevVoice() {
        if (!isRecording && !isScreenLocked) {
            fieldToShow--;
            if (fieldToShow >= 0) {
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            } else {
                fieldToShow = isFieldEnable.length - 1;
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            }
        }
    }

    /**
     * Writes one field into the central box: its icon and its current text from the latest values,
     * the service's pause total or the chosen target.
     */
    private void showFieldInTachimeter(int field) {
        switch (field) {
            case 0:
                if (chosenSessionType == 1) {
                    ivSessionType.setImageResource(R.drawable.free_training_white);
                } else if (chosenSessionType == 3) {
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                } else if (chosenSessionType == 2) {
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                } else if (chosenSessionType == 4) {
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                } else if (chosenSessionType == 5) {
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                } else if (chosenSessionType == 6) {
                    ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                } else if (chosenSessionType == 10) {
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11) {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                } else {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                // Elapsed time here matches the tick: now minus start minus paused time.
                if (fromDbTrainingStatistics != null && isRecording) {
                    // Current elapsed time without pauses
                    TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
                    if (service != null) {
                        long now = SystemUtils.getCurrentTimeSecs();
                        tvTimer.setText(StringUtils.formatDurationTime(now - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(now), 0));
                    }
                } else {
                    tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0));
                }
                break;
            case 1:
                ivSessionType.setImageResource(R.drawable.ic_distance_ruler_white);
                tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits));
                break;
            case 2:
                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                tvTimer.setText(StringUtils.formatCalories(activity, currentCalories));
                break;
            case 3:
                // Matches the enabling rule in onCreate: power for account levels 2 and 3 when the
                // heart-rate setting is on, heart rate otherwise.
                if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
                    if (accountLevel == 2 || accountLevel == 3) {
                        ivSessionType.setImageResource(R.drawable.ic_power_white);
                        tvTimer.setText(StringUtils.formatPower(activity, currentPower, true));
                    } else {
                        ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                        tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                    }
                } else {
                    ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                    tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                }
                break;
            case 4:
                ivSessionType.setImageResource(R.drawable.ic_path_white);
                String pathNameToWrite = tdtrainerProviderUtils.getPath(chosenPathId).getName();
                // A name longer than 31 characters keeps its first 30 plus the ellipsis string; a
                // 31-character name is shown whole.
                if (pathNameToWrite.length() > 31) {
                    pathNameToWrite = pathNameToWrite.substring(0, 30);
                    pathNameToWrite = pathNameToWrite.concat(getResources().getString(R.string.three_points));
                }
                tvTimer.setText(pathNameToWrite);
                break;
            case 5:
                if (chosenSessionType == 10) {
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11) {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                // Shown as position, separator word, total, for example 2 of 6.
                tvTimer.setText("" + subsessionsCounter + " " + getString(R.string.test_sample_number) + " " + subsessionCount);
                break;
            case 6:
                // Progress against the target per session type; circuit targets are shown as whole
                // laps.
                if (chosenSessionType == 3) {
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                    if (fromDbTrainingStatistics != null) {
                        // Current elapsed time without pauses
                        TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
                        if (service != null) {
                            long now = SystemUtils.getCurrentTimeSecs();
                            tvTimer.setText(StringUtils.formatDurationTime(now - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(now), 0) + " " + getString(R.string.test_sample_number) + " "
                                    + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
                        }
                    } else {
                        tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
                    }
                } else if (chosenSessionType == 2) {
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                    tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
                } else if (chosenSessionType == 4) {
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                    tvTimer.setText(StringUtils.formatCalories(activity, currentCalories) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatCalories(activity, chosenSessionTarget));
                } else if (chosenSessionType == 5) {
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                    tvTimer.setText(circuitLapsCounter + " " + getString(R.string.test_sample_number) + " " + (int) chosenSessionTarget);
                }
                break;
            case 7:
                ivSessionType.setImageResource(R.drawable.ic_altitude_white);
                // Altitude goes through the distance formatter so it follows the measure units.
                tvTimer.setText(StringUtils.formatDistance(activity, currentAltitude, measureUnits));
                break;
            case 8:
                ivSessionType.setImageResource(R.drawable.ic_pace_white);
                tvTimer.setText(StringUtils.formatCadence(activity, currentCadence));
                break;

            default:
                break;
        }
    }

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * HIDE FRAGMENT
     * ----------------------------------------------------------------------
     */
    private void hideFragment() {
        // Reset viewpager
        isSummaryShow = false;
        isChartShow = false;
        // Bring back the Tachimeter layout
        tachimeterLayout.setVisibility(View.VISIBLE);

        fragmentBundle = new Bundle();
        fragmentBundle.putString("index", "MainActivity");

        //Set static map fragment...
        FragmentTransaction ft = fm.beginTransaction();
        mapFragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(),fragmentBundle);
        ft.replace(R.id.activity_main_pager, mapFragment);
        ft.commit();
        mapFragment.inGps = false;
        mapFragment.isPathLocked = true;
    }

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Recording stuff (start and stop)
     * ----------------------------------------------------------------------
     */
    private void prepareRecordingEnv(boolean mStart) {
        if(mStart){
            TrainingRecordingServiceConnectionUtils.startConnection(activity, trainingRecordingServiceConnection);
            trackDataHub.start();
            resumeTrackDataHub();
        }else{
            Log.i(TAG, "Saving/Restoring the session: " + savingSessionId);

            // The stop flash task may still be scheduled when the stop came from the dialog or the
            // service.
            if (timeStoppingTask != null){
                timeStoppingTask.cancel();
                timeStoppingTask = null;
            }

            long stopTime = SystemUtils.getCurrentTimeSecs();
            long pauseTimeTotal = 0;
            // If recording stops during sessionpause, updating its duration since pause start.
            TrainingRecordingService service =
                    trainingRecordingServiceConnection.getServiceIfBound();
            // The pause total must be taken before the service stops recording; without a bound
            // service it counts as zero.
            if (service == null) {
                pauseTimeTotal = 0;
            } else {
                pauseTimeTotal = service.getUpdatedTotalTimePause(stopTime);
            }

            // Stops recording
            TrainingRecordingServiceConnectionUtils.stopRecording(activity,
                    trainingRecordingServiceConnection, true);
            pauseTrackDataHub();

            Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);

            // Zero or one sample counts as empty. Scheduled types 10 and 11 are rebuilt from their
            // planned fields and lose their samples so they can be run again; any other type is
            // deleted outright.
            if (savingSession.getSamplesCount() <= 1){
                if (savingSession.getTimeMoving() <= 0){
                    showSessionResetAlert();
                }
                if (savingSession.getSessionType() == 11 ||
                        savingSession.getSessionType() == 10){
                    Log.e(TAG, "Ripristinando (reset) la sessione appena conclusa per assenza di samples.");
                    // I cannot delete this session, retrieve the initial status

                    Session restoringSession = new Session();
                    restoringSession.setId(savingSession.getId());
                    restoringSession.setRid(savingSession.getRid());
                    restoringSession.setStartScheduled(savingSession.getStartScheduled());
                    restoringSession.setSessionName(savingSession.getSessionName());
                    restoringSession.setSessionType(savingSession.getSessionType());
                    restoringSession.setTrainingId(savingSession.getTrainingId());
                    restoringSession.setPathId(savingSession.getPathId());
                    restoringSession.setGhostId(savingSession.getGhostId());
                    restoringSession.setSessionTarget(savingSession.getSessionTarget());
                    restoringSession.setSessionModelId(savingSession.getSessionModelId());
                    restoringSession.setAutomatic(savingSession.getAutomatic());
                    restoringSession.setFirstIdSub(savingSession.getFirstIdSub());
                    restoringSession.setLastIdSub(savingSession.getLastIdSub());

                    tdtrainerProviderUtils.updateSession(restoringSession);

                    List<Subsession> savingSubsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(savingSession.getId());
                    for (Subsession savingSubsession : savingSubsessions){
                        // Same rule for subsessions: only the planned fields, the server id and
                        // the position are carried into the update.
                        Subsession restoringSubsession = new Subsession();
                        restoringSubsession.setId(savingSubsession.getId());
                        restoringSubsession.setRid(savingSubsession.getRid());
                        restoringSubsession.setPosition(savingSubsession.getPosition());
                        restoringSubsession.setSessionId(savingSubsession.getSessionId());
                        restoringSubsession.setSubsessionModelId(savingSubsession.getSubsessionModelId());
                        restoringSubsession.setName(savingSubsession.getName());
                        restoringSubsession.setDescription(savingSubsession.getDescription());
                        restoringSubsession.setSubsessionType(savingSubsession.getSubsessionType());
                        restoringSubsession.setSubsessionValueMin(savingSubsession.getSubsessionValueMin());
                        restoringSubsession.setSubsessionValueMax(savingSubsession.getSubsessionValueMax());
                        restoringSubsession.setSubsessionValueBisMin(savingSubsession.getSubsessionValueBisMin());
                        restoringSubsession.setSubsessionValueBisMax(savingSubsession.getSubsessionValueBisMax());
                        restoringSubsession.setDurationExpected(savingSubsession.getDurationExpected());

                        tdtrainerProviderUtils.updateSubsession(restoringSubsession);
                    }

                    List<Location> savingSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(savingSession.getId(), false);
                    for (Location savingSample : savingSamples){
                        tdtrainerProviderUtils.deleteSessionSample(((TDTrainerLocation) savingSample).getId());
                    }
                }else{
                    Log.e(TAG, "Ripristinando (delete) la sessione appena conclusa per assenza di samples.");
                    // otherwise if it contains not samples at all, I can delete the session.
                    tdtrainerProviderUtils.markForDeleteSession(savingSessionId);
                    tdtrainerProviderUtils.executeDeleteSession(savingSessionId);

                    chosenSessionId = -1;
                }
            }else{
                // Compute the training load when closing the session
                if (savingSession.getEffortEstimation() != 0){
                    // Training load is effort times moving time; an effort of 0 leaves it unset.
                    savingSession.setTrainingLoad(savingSession.getEffortEstimation() * savingSession.getTimeMoving());
                }
                // Get the weather forecasts, to compute the averages for the session
                float weatherAverages[] = computeSessionWeatherAverages(
                        tdtrainerProviderUtils.getAllWeatherForecastsBySessionId(savingSessionId),
                        savingSession.getStopReal());
                savingSession.setTemperatureAvg(weatherAverages[0]);
                savingSession.setWindPowerAvg(weatherAverages[1]);
                savingSession.setWindDirectionAvg(weatherAverages[2]);
                // Forecasts are removed for every session once this one has its averages.
                tdtrainerProviderUtils.deleteAllWeatherForecasts();
                // Complete the session recording.
                savingSession.setSyncTime(-1);
                savingSession.setStopReal(stopTime);
                // For example start 1000, stop 4600 and 600 s of pauses give 3000.
                savingSession.setTimeTot(stopTime - savingSession.getStartReal() - pauseTimeTotal);
                // Both weights come from the current profile weight.
                savingSession.setWeightBefore(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0));
                savingSession.setWeightAfter(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0));

                tdtrainerProviderUtils.updateSession(savingSession);

                if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)){
                    Location lastSessionSample = tdtrainerProviderUtils.getLastValidSessionSample(savingSessionId);
                    if (lastSessionSample != null){
                        tdtrainerProviderUtils.lastPositionSync(activity, true,
                                lastSessionSample.getLatitude(), lastSessionSample.getLongitude(),
                                0, 0, 0, 0,
                                savingSession.getDistanceTot(), (int) savingSession.getTimeTot(),
                                0, savingSession.getSpeedAvg());
                    }
                }

                // Path sessions of types 2, 3, 10 and 11 count for the path only if they started
                // and ended within 25 m of its ends. A larger gap, for example 30 m at the start,
                // asks the user first and returns, leaving the challenge step and the report to
                // the dialog buttons.
                if ((savingSession.getPathId() != -1)
                        && (savingSession.getSessionType() == 2
                            || savingSession.getSessionType() == 3
                            || savingSession.getSessionType() == 10
                            || savingSession.getSessionType() == 11)){
                    Log.i(TAG, "Verificando se la sessione segue fedelmente il path indicato...");

                    Location firstSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getFirstIdSam());
                    Location lastSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getLastIdSam());
                    Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());
                    Location firstPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getFirstId()).toLocation();
                    Location lastPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getLastId()).toLocation();

                    double firstDistances = (double) firstSessionSample.distanceTo(firstPathPoint);
                    double lastDistances = (double) lastSessionSample.distanceTo(lastPathPoint);

                    if ((firstDistances > 25) || (lastDistances > 25)){
                        showForcePathStatisticsUpdateDialog();
                        return;
                    }else{
                        updatePathStatistics();
                    }

                }else if ((savingSession.getPathId() != -1) && (savingSession.getSessionType() == 5)){
                    // If it is a circuit session, the update of its associated path is done
                    // by taking into account also the number of laps.
                    updatePathStatistics();
                }

                // A challenge without a result gets one from the ghost comparison; 999 is stored
                // when no matching ghost sample exists.
                if (savingSession.getSessionType() == 6 && savingSession.getGhostResult() == 0){
                    Log.w(TAG, "Missing the challenge result: computing partial result...");

                    savingSession.setGhostResult(sessionsComparator(savingSession));
                    tdtrainerProviderUtils.updateSession(savingSession);
                }

                // Types 1 to 5 open the plain summary; other types also pass their type and
                // challenge result.
                if (savingSession.getSessionType() != 1
                        && savingSession.getSessionType() != 2
                        && savingSession.getSessionType() != 3
                        && savingSession.getSessionType() != 4
                        && savingSession.getSessionType() != 5){
                    // Moving to the session report, passing the session type and result
                    moveToSessionReportActivity(savingSession.getSessionType(), savingSession.getGhostResult());
                }else{
                    // Moving to the session report summary
                    moveToSessionReportActivity();
                }
            }
        }
    }

    /**
     * Reloads the session so it sees the totals just written, then folds it into the path: circuit
     * sessions go lap by lap, others update min and max time, the execution count and the running
     * averages of time, speed and power. For example 3 executions averaging 600 s plus a new 900 s
     * give 4 executions and an average of 675.
     */
    private void updatePathStatistics(){
        Log.i(TAG, "Updating the associated path...");

        Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);
        Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());

        if (savingSession.getSessionType() == 5){
            updateLapStatistics(savingSession, associatedPath);
        }else{
            int executionsCount = associatedPath.getExecutionsCount();

            // A stored 0 means no time yet, so the first session sets both min and max.
            if ((associatedPath.getTimeMin() == 0)
                    || (associatedPath.getTimeMin() > savingSession.getTimeTot()))
                associatedPath.setTimeMin((int) savingSession.getTimeTot());

            if ((associatedPath.getTimeMax() == 0)
                    || (associatedPath.getTimeMax() < savingSession.getTimeTot()))
                associatedPath.setTimeMax((int) savingSession.getTimeTot());

            executionsCount = executionsCount + 1;

            associatedPath.setExecutionsCount(executionsCount);
            associatedPath.setTimeAvg(Math.round(((associatedPath.getTimeAvg() * (executionsCount - 1)) + savingSession.getTimeTot()) / (executionsCount)));
            associatedPath.setSpeedAvg(((associatedPath.getSpeedAvg() * (executionsCount - 1)) + savingSession.getSpeedAvg()) / (executionsCount));
            associatedPath.setPowerAvg(((associatedPath.getPowerAvg() * (executionsCount - 1)) + savingSession.getPowerAvg()) / (executionsCount));

            associatedPath.setSyncTime(-1);

            tdtrainerProviderUtils.updatePath(associatedPath);
        }
    }

    /**
     * Walks laps 1 to the session's lap target. A lap with no samples or whose summed sample
     * distances differ from the path length by more than 100 m is stored as a bare CircuitLap; a
     * valid lap is stored with its time and adds to the session's min, max and sums. Those sums
     * are then merged into the path, whose execution count counts laps.
     */
    private void updateLapStatistics(Session savingSession, Path associatedPath){

        float expectedLapLenght = associatedPath.getDistanceTot();
        int expectedLapsNumber = Math.round(savingSession.getSessionTarget());

        // braceforth, the variables noted with '<<Session'
        // relate to the session, gathered during its execution.
        int savingSessionValidLapsCount = 0;
        int savingSessionMinTime = 0;
        int savingSessionMaxTime = 0;

        int savingSessionAvgTimeAdder = 0;
        float savingSessionAvgSpeedAdder = 0;
        float savingSessionAvgPowerAdder = 0;
        TDTrainerLocation previousLapLastSample = null;

        for (int lap  = 1; lap <= expectedLapsNumber; lap++){

            List<Location> lapSamples = tdtrainerProviderUtils.getSessionSamplesBySessionIdAndLap(savingSession.getId(), lap);

            if (lapSamples == null || lapSamples.size() == 0){
                CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
                tdtrainerProviderUtils.insertCircuitLap(circuitLap);
            }else{
                // The previous lap's last sample is this lap's start, so consecutive lap times
                // share their boundary sample instead of losing the gap between laps.
                TDTrainerLocation firstLapSample = previousLapLastSample != null
                        ? previousLapLastSample : (TDTrainerLocation) lapSamples.get(0);
                TDTrainerLocation lastLapSample = (TDTrainerLocation) lapSamples.get(lapSamples.size() - 1);
                previousLapLastSample = lastLapSample;

                // Lap time runs from the previous lap's last sample (the line crossing; the ride's
                // first sample for lap 1) to this lap's last sample's relative time.
                int lapTime = (int)(lastLapSample.getTimeRelative()
                        - firstLapSample.getTimeRelative());
                float partialPowerSum = 0;
                float partialDistanceSum = 0;

                for (int i = 0; i < lapSamples.size(); i++){
                    partialPowerSum += ((TDTrainerLocation) lapSamples.get(i)).getPower();
                    partialDistanceSum += ((TDTrainerLocation) lapSamples.get(i)).getDistance();
                }

                float power = (partialPowerSum / (float) lapSamples.size());

                // For example a 2000 m path and a lap summing 2150 m differ by 150, so the lap is
                // stored without a time.
                if ((Math.abs(partialDistanceSum - expectedLapLenght)) > 100){
                    CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
                    tdtrainerProviderUtils.insertCircuitLap(circuitLap);
                }else{
                    Log.d(TAG, "Found a valid circuit lap for statistic's update...");

                    savingSessionValidLapsCount++;

                    if (savingSessionMinTime == 0 || lapTime < savingSessionMinTime){
                        savingSessionMinTime = lapTime;
                    }
                    if (savingSessionMaxTime == 0 || lapTime > savingSessionMaxTime){
                        savingSessionMaxTime = lapTime;
                    }
                    savingSessionAvgTimeAdder = savingSessionAvgTimeAdder + lapTime;
                    // Per-lap speed is lap distance over lap time; these sums are averaged over
                    // the lap count when merged.
                    savingSessionAvgSpeedAdder = savingSessionAvgSpeedAdder + (partialDistanceSum / lapTime);
                    savingSessionAvgPowerAdder = savingSessionAvgPowerAdder + power;

                    // Inserting this lap to the circuit lap table right here.
                    CircuitLap circuitLap = new CircuitLap();
                    circuitLap.setLapCounter(lap);
                    circuitLap.setLapTime(lapTime);
                    circuitLap.setSessionId(savingSession.getId());

                    tdtrainerProviderUtils.insertCircuitLap(circuitLap);
                }
            }
        }

        // braceforth, the variables noted with '<<Path'
        // relate to the current status of the associated path.
        int prevPathLapsCount = associatedPath.getExecutionsCount();
        int prevPathMinTime = associatedPath.getTimeMin();
        int prevPathMaxTime = associatedPath.getTimeMax();
        int prevPathAvgTime = associatedPath.getTimeAvg();
        float prevPathAvgSpeed = associatedPath.getSpeedAvg();
        float prevPathAvgPower = associatedPath.getPowerAvg();

        // braceforth, the variables with '<<Updated'
        // get the average reading of the two previous types.
        int updLapsCount = prevPathLapsCount + savingSessionValidLapsCount;

        // Zero means neither the path nor this session has a valid lap, so the path is left
        // unchanged.
        if (updLapsCount > 0){
            int updMinTime;
            // A session min time of 0 means no valid lap: keep the path's one
            if (prevPathMinTime == 0 || (savingSessionMinTime != 0 && savingSessionMinTime < prevPathMinTime))
                updMinTime = savingSessionMinTime;
            else
                updMinTime = prevPathMinTime;

            int updMaxTime;
            // A session without valid laps keeps its max at 0, which never beats a stored max.
            if (prevPathMaxTime == 0 || savingSessionMaxTime > prevPathMaxTime)
                updMaxTime = savingSessionMaxTime;
            else
                updMaxTime = prevPathMaxTime;

            // Weighted merge of the old averages and the new sums. For example 2 stored laps
            // averaging 300 s plus laps of 280 and 320 s give (600 + 600) / 4 = 300.
            int updAvgTime = ((prevPathAvgTime * prevPathLapsCount) + savingSessionAvgTimeAdder) / (updLapsCount);
            float updAvgSpeed = ((prevPathLapsCount * prevPathAvgSpeed) + savingSessionAvgSpeedAdder) / (updLapsCount);
            float updAvgPower = ((prevPathLapsCount * prevPathAvgPower) + savingSessionAvgPowerAdder) / (updLapsCount);

            associatedPath.setExecutionsCount(updLapsCount);
            associatedPath.setTimeMin(updMinTime);
            associatedPath.setTimeMax(updMaxTime);
            associatedPath.setTimeAvg(updAvgTime);
            associatedPath.setSpeedAvg(updAvgSpeed);
            associatedPath.setPowerAvg(updAvgPower);

            associatedPath.setSyncTime(-1);
            tdtrainerProviderUtils.updatePath(associatedPath);
        }
    }

    /**
     * Computes the time-weighted average temperature, wind power and wind direction
     * for a given weather forecast list of a session.
     * @param forecasts The session weather forecast list;
     * @param sessionStopRealTms The time when the session was stopped;
     * @return Three float values: first is the temperature, second the wind power,
     * third the wind direction.
     */
    private float[] computeSessionWeatherAverages(List<WeatherForecast> forecasts, long sessionStopRealTms) {
        // Each forecast is weighted by the seconds until the next one, the last until the stop
        // time. For example forecasts at 1000 (10 degrees) and 1600 (16 degrees) with a stop at
        // 2200 weigh 600 each, giving (6000 + 9600) / 1200 = 13.
        int durationWeight;
        long durationWeightSum = 0;
        float totalTemperature = 0f;
        float totalWindSpeed = 0f;
        float totalWindDirection = 0f;
        WeatherForecast forecastCurrent;
        WeatherForecast forecastNext;
        float[] resultOk;

        for (int i = 0; i < forecasts.size(); i++){
            forecastCurrent = forecasts.get(i);

            if ((i + 1) < forecasts.size()){
                forecastNext = forecasts.get(i + 1);
                durationWeight = (int) (forecastNext.getTimestamp() - forecastCurrent.getTimestamp());
            }else{
                // This is the last forecast available: durationWeight is the time between this
                // forecast and the moment the session has been stopped.
                durationWeight = (int) (sessionStopRealTms - forecastCurrent.getTimestamp());
            }

            durationWeightSum += durationWeight;

            totalTemperature += (forecastCurrent.getTemperature() * durationWeight);
            totalWindSpeed += (forecastCurrent.getWindSpeed() * durationWeight);
            totalWindDirection += (forecastCurrent.getWindBearing() * durationWeight);
        }

        // No forecasts give three zeros instead of a division.
        if (forecasts.size() == 0){
            resultOk = new float[]{0f, 0f, 0f};
        }else{
            resultOk = new float[]{totalTemperature / durationWeightSum, totalWindSpeed / durationWeightSum, totalWindDirection / durationWeightSum};
        }

        return resultOk;
    }

    /**
     * It computes the challenge result by comparing the records of the ghost session (pointed to by
     * currentSession.getGhostId()) and the passed current session.
     * @param currentSession : The current session containing a completed path to comparise;
     * @return 3 if the current session took more than 15 seconds less than the ghost,
     * 1 if it took more than 15 seconds more, 2 otherwise; 999 if no matching ghost sample is found.
     */
    private int sessionsComparator(Session currentSession){
        // Walks the ghost's samples adding up their distances and stops at the first one within 50
        // m of this session's total distance and within 15 m of its last position. The elapsed
        // times to those two samples are compared; for example 600 for the ghost and 580 for this
        // session differ by 20, more than 15, giving 3.
        List<Location> ghostSamplesList = tdtrainerProviderUtils
                .getSessionSamplesBySessionId(currentSession.getGhostId(), false);
        Location lastSampleRecorded = tdtrainerProviderUtils.getLastValidSessionSample(currentSession.getId());
        float distanceGhostPartial = 0;
        float distanceCurrentSession = currentSession.getDistanceTot();
        TDTrainerLocation ghostSample;

        for (int i = 0; i < ghostSamplesList.size(); i++){
            ghostSample = (TDTrainerLocation) ghostSamplesList.get(i);
            distanceGhostPartial += ghostSample.getDistance();

            // The track length difference should be no greater than 50mt, the position gap no greater than 15mt.
            if (!(Math.abs(distanceCurrentSession - distanceGhostPartial) > 50) && lastSampleRecorded.distanceTo(ghostSample) <= 15f){
                Session ghostSession = tdtrainerProviderUtils.getSession(currentSession.getGhostId());
                // Duration differences within 15 seconds count as a draw.
                int ghostDuration = (int) (ghostSample.getTime() - ghostSession.getStartReal());
                int currentDuration = (int) (lastSampleRecorded.getTime() - currentSession.getStartReal());

                int differenceDuration = ghostDuration - currentDuration;

                return differenceDuration > 15 ? 3 : (differenceDuration < -15 ? 1 : 2);
            }
        }

        return 999;
    }

    /**
     * Opens the report summary for the saved session and finishes this screen.
     */
    private void moveToSessionReportActivity() {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("SourceActivity", "Main");
        intent.putExtra("WHERE", "SUMMARY");
        intent.putExtra("ID", savingSessionId);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Same report, adding the session type and challenge result.
     */
    private void moveToSessionReportActivity(int sessionType, int ghostResult) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("SourceActivity", "Main");
        intent.putExtra("WHERE", "SUMMARY");
        intent.putExtra("ID", savingSessionId);
        intent.putExtra("TYPE", sessionType);
        intent.putExtra("RESULT", ghostResult);
        activity.startActivity(intent);
        activity.finish();
    }

  /** ******************** 					UI METHODS 						******************** */

  /** Compute the target based on the type data. */
  private float computeSessionTarget(int sessionType, String uiTarget) {
    // Turns the selection screen's target text into a number: "km/m" for distance in metres, "h/m"
    // for time in seconds, a lap count for circuits, and 0 for any other type.
    float target = 0;

    switch (sessionType) {
      case 2: {
        String distanceArr[] = uiTarget.split("/");
        float km = Float.parseFloat(distanceArr[0]);
        float m = Float.parseFloat(distanceArr[1]);

        // With imperial units both parts are scaled before combining; "3/0" becomes 3 times
        // 1.609344, about 4828 m.
        if (measureUnits == 1) { // Miles -> km
          km = (float) (km * 1.6093440006146922D);
          m = (float) (m * 0.9143999986101121D);
        }

        target = 1000 * km + m;
        break;
      }

      case 3: {
        String dateArr[] = uiTarget.split("/");
        float h = Float.parseFloat(dateArr[0]);
        float m = Float.parseFloat(dateArr[1]);

        target = h * 3600 + m * 60;
        break;
      }

      case 5:
        target = (int) Math.round(Float.parseFloat(uiTarget));
        break;

      default:
        break;
    }

    return target;
  }

  /** Keeps the screen on, unless the energy saver is enabled. */
  private void enableScreenAlwaysOn(boolean enable) {
    // With the energy saver on, the window flag is never touched, so the screen follows the system
    // timeout.
    if (!isEnergySaverEnabled) {
      if (enable) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  /** Shows or hides the darkened touch-to-unlock overlay. */
  private void manageScreenBrightness(boolean show) {
    // Showing the overlay marks the screen darkened; hiding it also zeroes the darkening counter.
    if (show) {
      isScreenDarkened = true;
      ((RelativeLayout) activity.findViewById(R.id.aMain_layTouchToUnlock)).setVisibility(View.VISIBLE);
    } else {
      isScreenDarkened = false;
      ((RelativeLayout) activity.findViewById(R.id.aMain_layTouchToUnlock)).setVisibility(View.GONE);
      counterSecsToDarkenScreen = 0;
    }
  }

  /** Select the gps icon based on the quality of gps signal received. */
  private void manageGpsSignal() {
    switch (PrefUtils.getInt(activity, R.string.recording_signal_gps_key, -1)) {
      case -1:
        imgGpsQuality.setVisibility(View.GONE);
        break;
      case 0:
        imgGpsQuality.setVisibility(View.VISIBLE);
        imgGpsQuality.setImageResource(R.drawable.ico_gps_off);
        break;
      case 1:
        imgGpsQuality.setVisibility(View.VISIBLE);
        imgGpsQuality.setImageResource(R.drawable.ico_gps_on);
        break;
    }
  }

  /** Select the cardio icon based on the heart signal received. */
  private void manageCardioSignal() {
    switch (PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1)) {
      case -1:
        imgCardio.setVisibility(View.GONE);
        break;
      case 0:
        imgCardio.setVisibility(View.VISIBLE);
        imgCardio.setImageResource(R.drawable.ico_cardio_off);
        break;
      case 1:
        imgCardio.setVisibility(View.VISIBLE);
        imgCardio.setImageResource(R.drawable.ico_cardio_on);
        break;
    }
  }

  /** Select the power icon based on the power signal received. */
  private void managePowerSignal() {
    switch (PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1)) {
      case -1:
        imgPower.setVisibility(View.GONE);
        break;
      case 0:
        imgPower.setVisibility(View.VISIBLE);
        imgPower.setImageResource(R.drawable.ico_power_off);
        break;
      case 1:
        imgPower.setVisibility(View.VISIBLE);
        imgPower.setImageResource(R.drawable.ico_power_on);
        break;
    }
  }

  /** Select the cadence icon based on the cadence signal received. */
  private void manageCadenceSignal() {
    switch (PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1)) {
      case -1:
        imgCadence.setVisibility(View.GONE);
        break;
      case 0:
        imgCadence.setVisibility(View.VISIBLE);
        imgCadence.setImageResource(R.drawable.ico_cadence_off);
        break;
      case 1:
        imgCadence.setVisibility(View.VISIBLE);
        imgCadence.setImageResource(R.drawable.ico_cadence_on);
        break;
    }
  }

  /** START RECORDING PROCEDURE */
  private void startRecording() {
    Log.i(TAG, "Avvio la registrazione...");

    isRecording = true;
    setRecordingPaused(false);

    showHelpToastIfNeeded(activity, 1);

    PrefUtils.setFloat(this, R.string.recording_temperature_key, 0f);
    PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0f);
    PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0f);
    PrefUtils.setInt(this, R.string.recording_signal_gps_key, 0);
    PrefUtils.setInt(this, R.string.recording_signal_cardio_key,
        (PrefUtils.getInt(this, R.string.protocol_hrm_connection_key, 0) != 0) ? 0 : -1);
    PrefUtils.setInt(this, R.string.recording_signal_power_key,
        PrefUtils.getBoolean(this, R.string.protocol_ant_plus_power_connected_key, false) ? 0 : -1);
    PrefUtils.setInt(this, R.string.recording_signal_cadence_key,
        (PrefUtils.getInt(this, R.string.protocol_cadence_connection_key, 0) != 0) ? 0 : -1);

    // Releases the focus requested for the countdown speech.
    final int result = audioManager.abandonAudioFocus(null);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      Log.w(TAG, "Failed to relinquish audio focus.");
    }

    for (int i = 0; i < 5; i++) {
      isTimeCheckpointNotified[i] = false;
    }
    circuitLapsCounter = 1;
    counterSecsToAutolockScreen = 0;
    counterThresholdArrows = 0;
    counterSecsToDarkenScreen = 0;
    isScreenDarkened = false;
    expirationUiCounter = 0;
    isAlreadyExpiredUi = false;

    enableScreenAlwaysOn(true);

    tvCountdown.setVisibility(View.INVISIBLE);
    tachimeterCountdown.setVisibility(View.INVISIBLE);
    tvTimer.setVisibility(View.VISIBLE);
    layExtraData.setVisibility(View.VISIBLE);
    ivSessionType.setVisibility(View.VISIBLE);
    imgNextVoice.setVisibility(View.INVISIBLE);

    if (chosenSessionType == 11 || chosenSessionType == 10) {
      subsessionsCounter = 1;
      subsessionState = 1;
      PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);
      List<Subsession> subsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
      // Scheduled sessions start at their first subsession; its type decides whether the inner
      // target dial uses heart rate (1), power (0) or the setting.
      Subsession currentSubsession = subsessions.get(subsessionsCounter - 1);
      if (currentSubsession.getSubsessionType() == 1) {
        internalTachimeterShowHeartrate = true;
        tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(),
            currentSubsession.getSubsessionValueMax(), 1);
      } else if (currentSubsession.getSubsessionType() == 2) {
        internalTachimeterShowHeartrate = false;
        tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(),
            currentSubsession.getSubsessionValueMax(), 0);
      } else {
        internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
        tachimeterInternalTarget.updateInternalTargetTachimeter(0f, 0f,
            internalTachimeterShowHeartrate ? 1 : 2);
      }
      setTachimeterAppearance();
      tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
      tachimeterInternalTarget.invalidate();
    }

    // Hiding the bar keeps the menu unreachable during the recording.
    actionBar.hide();

    startNewRecording = true;
    trainingRecordingServiceConnection.startAndBind();
    resumeTimer();

    System.gc();
  }

  /** Stops the current recording and resets the UI. */
  public void stopRecording() {
    Log.i(TAG, "Stoppo la registrazione...");

    isStoppingRec = true;
    savingSessionId = recordingSessionId;

    imgThresholdDown.setVisibility(View.GONE);
    imgThresholdUp.setVisibility(View.GONE);
    isRecording = false;
    isStopFlashing = false;
    isSecondStop = false;
    isStayFlashing = false;
    isSecondStay = false;
    isJumpFlashing = false;
    isSecondJump = false;

    isScreenLocked = false;
    mapFragment.setScreenLocked(isScreenLocked);

    PrefUtils.setFloat(activity, R.string.recording_wind_speed_key, 0.0f);
    PrefUtils.setFloat(activity, R.string.recording_wind_bearing_key, 0.0f);
    PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);
    // Writing -1 reaches the preference listener, which hides the four signal icons.
    PrefUtils.setInt(this, R.string.recording_signal_gps_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_cardio_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_power_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_cadence_key, -1);

    prepareRecordingEnv(false);

    System.gc();

    enableScreenAlwaysOn(false);

    // Any open map, chart or summary view is closed so the idle screen shows the dial.
    if (tachimeterLayout.getVisibility() == View.INVISIBLE || isChartShow || isSummaryShow) {
      mapFragment.inGps = false;
      isChartShow = false;
      isSummaryShow = false;
      tachimeterLayout.setVisibility(View.VISIBLE);
      hideFragment();
    }
    unlockScreen(0);

    internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
    setTachimeterAppearance();
    tvSpeedNow.setText("0");
    tvPowerHeartNow.setText("0");
    tachimeterInternalTarget.updateInternalTargetTachimeter(0.0F, 0.0F,
        internalTachimeterShowHeartrate ? 1 : 2);
    tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterInternalTarget.invalidate();

    // Fields 4, 5 and 6 belong to the finished session's setup, so they are disabled until the
    // next one.
    fieldToShow = 0;
    isFieldEnable[4] = false;
    isFieldEnable[5] = false;
    isFieldEnable[6] = false;
    showFieldInTachimeter(fieldToShow);
    imgNextVoice.setImageResource(R.drawable.ic_action_up_black);
    imgNextVoice.setVisibility(View.VISIBLE);
    imgPrevVoice.setVisibility(View.VISIBLE);

    tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
    tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterExternal.invalidate();

    tachimeterInternal.updateInternalTachimeter(0, 0);
    tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterInternal.invalidate();

    actionBar.show();

    isStoppingRec = false;
  }

  /** Status pause of recording. */
  private void setRecordingPaused(boolean isPaused) {
    // Used by the pause and resume buttons, the automatic pause broadcast and autoresume;
    // lockScreen then shows the thumb matching the paused state.
    PrefUtils.setBoolean(activity, R.string.recording_paused_key, isPaused);
    isRecordingPaused = isPaused;
    lockScreen();
  }

  /** Stores the latest realtime measures and resets the UI expiration. */
  private void propagateRelatimeMeasuresWhileRecording(float speed, float power, float calories, float distance, int altitude) {
    // Every realtime broadcast also clears the expiration counter, so the dials are zeroed only
    // after a silence.
    currentSpeed = speed;
    currentPower = power;
    currentCalories = calories;
    currentTotDistance = distance;
    currentAltitude = altitude;
    expirationUiCounter = 0;
    isAlreadyExpiredUi = false;
  }

  /** Stores the latest heartrate. */
  private void propagateHeartrateWhileRecording(int heartRate) {
    currentHeartrate = heartRate;
  }

  /** Stores the latest cadence. */
  private void propagateCadenceWhileRecording(int cadence) {
    currentCadence = cadence;
  }

  /** Stores the current lap, counted from one. */
  private void propagateCircuitLapsWhileRecording(int laps) {
    // For example 2 laps done give lap 3.
    circuitLapsCounter = laps + 1;
  }

    /**
     * Forwards an event from the service to the Speech engine while also
     * updating the displayed message on the screen.
     * 
     * @param messageId
     * @param param1
     * @param param2
     * @param param3
     */
    private void propagateVoiceAnnouncement(int messageId, int param1, int param2, long param3) {

        // Local sound manager
        SoundManager sm = new SoundManager();

        // Codes follow the MSG_ constants. For checkpoint codes 1 to 3, param1 0..4 picks the 25,
        // 50, 75, 95 or 100 percent message; for tone codes param1 is the tone's second argument;
        // for subsession codes param1, param2 and param3 are position, total and subsession id.
        String screenMessage = "";
        String voiceAnnouncement = "";

        switch (messageId) {

        // Distance checkpoints
        case 1:

            switch (param1) {

            // Shows (screen and voice) that the distance checkpoint_25 is achieved
            case 0:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;      
                
            case 2:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_75);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_95);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_distance_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_distance_checkpoint_100);               
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;           

            default:
                break;
            }
            break;

        // Time checkpoints
        case 2:

            switch (param1) {
            
            // Shows (screen and voice) that the time checkpoint_25 is achieved
            case 0:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 2:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_75);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_95);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_time_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_time_checkpoint_100);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            default:
                break;
            }
            break;

        // Shows (screen and voice) that a calory checkpoint is achieved
        case 3:

            switch (param1) {
            
            case 0:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_25);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_25);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 1:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_50);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_50);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 2:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_75);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_75);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 3:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_95);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_95);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;
                
            case 4:
                screenMessage = getString(R.string.screenmsg_calories_checkpoint_100);
                voiceAnnouncement = getString(R.string.voicemsg_calories_checkpoint_100);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                speakAnnouncement(voiceAnnouncement, false, true);
                break;

            default:
                break;

            }
            break;

        // Shows (screen) and voice announcement that a subsession was
        // completed plus gives some details on the subsession
        case 6:
            screenMessage = getString(R.string.screenmsg_subsession_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // param3 is passed on as the subsession whose details are read.
            voiceAnnouncement = createSubsessionCompletedAnnouncement(false, param1, param2, param3);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Shows (screen) that the scheduled session was completed.
        case 7:

            screenMessage = getString(R.string.screenmsg_sched_session_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            break;

        // Shows (screen) and voice announcement that the a circuit lap was
        // completed
        case 8:
            screenMessage = getString(R.string.screenmsg_circuit_lap_done);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // param1 and param2 fill the two placeholders of the lap message.
            voiceAnnouncement = activity
                    .getString(R.string.voicemsg_circuit_lap_done, param1, param2);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Shows (screen) and voice announcement that the all circuit laps we're
        // completed
        case 9:
            screenMessage = getString(R.string.screenmsg_circuit_completed);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            voiceAnnouncement = getString(R.string.voicemsg_circuit_completed);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'no data' message and plays a tone unless the TTS engine
        // is speaking
        case 10:

            screenMessage = getString(R.string.screenmsg_subsess_no_hr);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            // Tones are skipped while speech plays, so they never cut into an announcement.
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'minimum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 11:

            // Arrows stay visible for ten seconds unless the tick or a new subsession hides them.
            showSubsessionArrowsInTachymeter(true, true);
            // The toast depends on the popup setting; the arrows and the tone do not.
            boolean showBehavior = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);
            if (showBehavior){
	            screenMessage = getString(R.string.screenmsg_subsess_min_hr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking()){
               sm.playTone(600, param1);
            }
            break;

        // Writes a 'maximum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 12:

            showSubsessionArrowsInTachymeter(true, false);
            boolean showBehavior1 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior1){
                screenMessage = getString(R.string.screenmsg_subsess_max_hr_exceeded);
			    showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        // Writes a 'minimum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 13:

            showSubsessionArrowsInTachymeter(true, true);
            boolean showBehavior11 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior11){
	            screenMessage = getString(R.string.screenmsg_subsess_min_pwr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'maximum is exceeded' message (if popups are enabled),
        // shows the exceed arrow and plays a tone
        case 14:

            showSubsessionArrowsInTachymeter(true, false);
            boolean showBehavior12 = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, 
                    true);
            if (showBehavior12){
	            screenMessage = getString(R.string.screenmsg_subsess_max_pwr_exceeded);
	            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            }
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        // Shows a 'challenge completed' message (also mentions the status of the
        // challenge, i.e. winning, losing in case of a challenge)
        case 15:

            // Screen message
            screenMessage = getString(R.string.screenmsg_challenge_completed);
            
            // In case of a challenge, attach also the challenge winner and loser
            if (param1 == 3)
            {
            	// The outcome codes are those of sessionsComparator: 3 winning, 1 losing, 2 draw;
            	// any other value adds nothing.
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_winning_short);
            }else if (param1 == 1){
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_losing_short);
            }else if (param1 == 2){
            	screenMessage = screenMessage + " " + getString(R.string.voice_template_add_challenge_drawing_short);
            }                        
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            break;

        // Writes a 'GPS coupled' message
        case 16:
            screenMessage = getString(R.string.screenmsg_gps_coupled);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            voiceAnnouncement = getString(R.string.voicemsg_gps_coupled);
            speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'threshold speed under' message
        case 17:

            screenMessage = getString(R.string.screenmsg_threshold_speed_under);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            if (!tts.isSpeaking())
                sm.playTone(600, param1);
            break;

        // Writes a 'threshold speed over' message
        case 18:

            screenMessage = getString(R.string.screenmsg_threshold_speed_over);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
            if (!tts.isSpeaking())
                sm.playTone(1100, param1);
            break;

        case 19:

            // Shows (voice announcement) that the first subsession is
            // started plus gives some details on it (e.g. assigned HR range)
            voiceAnnouncement = createSubsessionCompletedAnnouncement(true, param1, param2, param3);
            this.speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes a 'Low battery' message warning the user that the battery is
        // low
        case 20:

            screenMessage = getString(R.string.screenmsg_low_battery);
            showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

            voiceAnnouncement = getString(R.string.voicemsg_low_battery);
            speakAnnouncement(voiceAnnouncement, false, true);
            break;

        // Writes an 'Application abandoned' message warning the user that a
        // partial session was saved
		case 21:

			// Warning message
			screenMessage = getString(R.string.screenmsg_app_abandoned_partial);
			showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

			// Voice message
			voiceAnnouncement = 
					getString(R.string.voicemsg_app_abandoned_partial);
			this.speakAnnouncement(voiceAnnouncement, false, true);		
			break;

		// Writes an 'Application will be closed' message warning the user that the application
		// is closing
		case 22:

			// Warning message
			screenMessage = getString(R.string.screenmsg_app_abandoned_closing);          
			showToastOnScreen(screenMessage, Toast.LENGTH_LONG);

			voiceAnnouncement = 
					getString(R.string.voicemsg_app_abandoned_closing);
			this.speakAnnouncement(voiceAnnouncement, false, true);		
			break;
        
        // Advises the user on the automatic pause behavior status (on/off)
		case 23:
        	
        	// 1 means automatic pause switched on; any other value is reported as off.
        	if (param1 == 1){
        		// Automatic pause on (writes message and voice announcement)
                screenMessage = getString(R.string.screenmsg_automatic_pause_on);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                voiceAnnouncement = getString(R.string.voicemsg_automatic_pause_on);
                speakAnnouncement(voiceAnnouncement, false, true);
        	}else{
        		// Automatic pause off (writes message and voice announcement)
                screenMessage = getString(R.string.screenmsg_automatic_pause_off);
                showToastOnScreen(screenMessage, Toast.LENGTH_LONG);
                voiceAnnouncement = getString(R.string.voicemsg_automatic_pause_off);
                speakAnnouncement(voiceAnnouncement, false, true);
        	}
			break;

        default:
            break;

        }
    }

    /**
     * The preference listener calls this when the service requests a stop.
     */
    private void propagateStopRecording() {
        this.stopRecording();
    }

    /**
     * Creates the announcement to be given by the TTS engine for indicating
     * that the next subsession has started.
     * 
     * @param goNoGo
     * @param subsessionID
     * @param totalSubsession
     * @param sessionID
     * @return
     */
    private String createSubsessionCompletedAnnouncement(boolean goNoGo, int subsessionID,
            int totalSubsession, long sessionID) {

        // The text for the announcement based on the subsession parameters
        String subsessionInfo = "";
        // The complete text for the announcement based on the subsession parameters
        String voiceAnnouncement = "";
        // The time desc as a string for the current subsession
        String timeSubAnnouncement = "";
        // The thresholds desc as a string for the current subsession
        String thresholdsSubAnnouncement = "";
        // The pause desc as a string for the current subsession
        String pauseSubAnnouncement = "";
        // The description of the current subsession
        String descriptionAnnouncement = "";
        
        
        // The last parameter is used as a subsession id. True selects the templates for the first
        // subsession, without position and total; false the completed-subsession templates with
        // position and total. Types 1 and 2 speak thresholds, 3 and 4 a pause, 5 free work;
        // unknown types give an empty text or the no-info template.
        Subsession sub = tdtrainerProviderUtils.getSubsession(sessionID);

        if (goNoGo) {

            // Sets the description texts for the voice announcement
            switch (sub.getSubsessionType()) {

            // HR thresholds
            case 1:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_first_info_go,
                                thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Power thresholds
            case 2:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_first_info_go,
                                thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Stopped pause
            case 3:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_pause,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Moving pause
            case 4:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_pause,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Free work
            case 5:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_first_info_free,
                        timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Unknown type: empty announcement
            default:
                break;
            }

            voiceAnnouncement = subsessionInfo;

            
        } else {

            // Sets the description texts for the voice announcement
            switch (sub.getSubsessionType()) {

            // HR thresholds
            case 1:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_completed_info_go, subsessionID,
                                totalSubsession, thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Power thresholds
            case 2:
                thresholdsSubAnnouncement = buildThresholdsSubAnnouncement(sub.getSubsessionType(),
                        Math.round(sub.getSubsessionValueMin()), Math.round(sub.getSubsessionValueMax()));
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity
                        .getString(R.string.voicemsg_subsession_completed_info_go, subsessionID,
                                totalSubsession, thresholdsSubAnnouncement, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Stopped pause
            case 3:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(
                        R.string.voicemsg_subsession_completed_info_pause, subsessionID, totalSubsession,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Moving pause
            case 4:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                pauseSubAnnouncement = buildPauseSubAnnouncement(sub.getSubsessionType());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(
                        R.string.voicemsg_subsession_completed_info_pause, subsessionID, totalSubsession,
                        timeSubAnnouncement, pauseSubAnnouncement, descriptionAnnouncement);
                break;

            // Free work
            case 5:
                timeSubAnnouncement = buildTimeSubAnnouncement(sub.getDurationExpected());
                descriptionAnnouncement = sub.getDescription();
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_completed_info_free,
                        subsessionID, totalSubsession, timeSubAnnouncement, descriptionAnnouncement);
                break;

            // Unknown type: no details
            default:
                subsessionInfo = activity.getString(R.string.voicemsg_subsession_completed_no_info,
                        subsessionID, totalSubsession);
                break;
            }

            voiceAnnouncement = subsessionInfo;

        }

        Log.d(TAG, "Annuncio vocale: " + voiceAnnouncement);

        return voiceAnnouncement;
    }

    /**
     * Creates the time description in speakable form for the current
     * subsession.
     * 
     * The duration is split into hours, minutes and seconds; hours are
     * only spoken when not zero.
     * 
     * @param duration
     * @return
     */
    private String buildTimeSubAnnouncement(int duration) {

        // Splits the seconds into hour, minute and second strings and uses plural resources for
        // each. For example 3725 s is 1 hour, 2 minutes and 5 seconds; 125 s leaves out the hours
        // because the hour string is "00".
        String timeSubAnnouncement = "";
        String[] time = StringUtils.formatCronoTimeArray(duration);

        String voiceHours = this.getResources().getQuantityString(R.plurals.voiceHours,
                Integer.parseInt(time[0]), Integer.parseInt(time[0]));
        String voiceMinutes = this.getResources().getQuantityString(R.plurals.voiceMinutes,
                Integer.parseInt(time[1]), Integer.parseInt(time[1]));
        String voiceSeconds = this.getResources().getQuantityString(R.plurals.voiceSeconds,
                Integer.parseInt(time[2]), Integer.parseInt(time[2]));

        StringBuilder builder = new StringBuilder();

        if (!time[0].equals("00")) {
            builder.append(voiceHours);
            builder.append(" ");
            builder.append(voiceMinutes);
            builder.append(" " + getString(R.string.various_and_conjunction) + " ");
            builder.append(voiceSeconds);
        } else {
            builder.append(voiceMinutes);
            builder.append(" " + getString(R.string.various_and_conjunction) + " ");
            builder.append(voiceSeconds);
        }

        timeSubAnnouncement = builder.toString();

        return timeSubAnnouncement;

    }

    /**
     * Creates the thresholds description in speakable form for the current
     * subsession.
     * 
     * @param type
     * @param min
     * @param max
     * @return
     */
    private String buildThresholdsSubAnnouncement(int type, int min, int max) {

        String thresholdsSubAnnouncement = "";

        switch (type) {

        // HR thresholds
        case 1:
            // For example 120 and 150 with the heart-rate unit appended; other types give an empty
            // text.
            thresholdsSubAnnouncement = min + " " + getString(R.string.various_and_conjunction) + " "
                    + max + getString(R.string.unit_heartrate);
            break;

        // Power thresholds
        case 2:

            thresholdsSubAnnouncement = min + " " + getString(R.string.various_and_conjunction) + " "
                    + max + getString(R.string.unit_watt_ext);
            break;

        default:
            break;
        }

        return thresholdsSubAnnouncement;

    }

    /**
     * Creates the pause description in speakable form for the current
     * subsession.
     * 
     * @param type
     * @return
     */
    private String buildPauseSubAnnouncement(int type) {

        // Only the two pause types have a text; others give an empty string.
        String pauseSubAnnouncement = "";

        switch (type) {

        // Stopped pause
        case 3:
            pauseSubAnnouncement = getString(R.string.subs_audio_stopped_pause);
            break;

        // Moving pause
        case 4:
            pauseSubAnnouncement = getString(R.string.subs_audio_moving_pause);
            break;

        default:
            break;
        }

        return pauseSubAnnouncement;

    }

    /**
     * While the service is not recording, a temporary sensor manager is held; once it records,
     * that one is released and the service's manager is used instead.
     */
    private void updateSensors() {

        // The recording service
        TrainingRecordingService recordingService =
        		trainingRecordingServiceConnection.getServiceIfBound();
        boolean mRecording = (recordingService != null && recordingService.isRecording());
        
        if (!mRecording) {
            // Not recording: uses the temporary sensor manager
            this.updateFromTempSensorManager();
        } else {
            // Stops the temporary sensor manager if was running
            this.stopTempSensorManager();

            // Links to the sensor manager of the recording service
            this.updateFromSystemSensorManager();
        }
    }

    /**
     * Stops the temporary sensor manager.
     * 
     */
    private void stopTempSensorManager() {

        // If was linked to a temp sensor manager: release it
        if (tempSensorManager != null) {
            // Releasing through the factory and clearing the field lets the next idle tick take a
            // new one.
            SensorManagerFactory.releaseTempSensorManager();
            tempSensorManager = null;
        }

    }

    /**
     * Gets the reference to the temporary TD Sensor Manager (i.e. not coupled
     * with the service for recording).
     * 
     */
    private void updateFromTempSensorManager() {

        // The factory is asked only once; later calls reuse the held manager.
        if (tempSensorManager == null) {
            // Get the reference to the sensor manager (factory method)
            tempSensorManager = SensorManagerFactory.getTempSensorManager(activity);
        }
    }

    /**
     * Checks that the recording service (i.e. already running for recording)
     * is bound.
     * 
     */
    private void updateFromSystemSensorManager() {

        // The recording service
        TrainingRecordingService recordingService =
        		trainingRecordingServiceConnection.getServiceIfBound();

        if (recordingService == null) {
            Log.d(TAG, "Cannot get the track recording service.");
            return;
        }
    }
    
    /**
     * Accounts at level 0 or below see the paid icons on calendar, tests, models and equipment;
     * level -1 also on sync.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar 
        // if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        // Switches icons according to the account level
        if (accountLevel<=0){
            MenuItem calItem = menu.findItem(R.id.menu_calendar);
            calItem.setIcon(R.drawable.menu_calendar_pay);
            MenuItem testItem = menu.findItem(R.id.menu_test);
            testItem.setIcon(R.drawable.menu_test_pay);
            MenuItem sessItem = menu.findItem(R.id.menu_models);
            sessItem.setIcon(R.drawable.menu_session_pay);
            MenuItem eqItem = menu.findItem(R.id.menu_equipments);
            eqItem.setIcon(R.drawable.menu_equipment_pay);
        }
        if (accountLevel==-1){
            MenuItem syncItem = menu.findItem(R.id.menu_sync);
            syncItem.setIcon(R.drawable.menu_sync_pay);
        }
        
        return true;
    }

	
	/**
	 * Menu actions work only when idle and unlocked; most start another screen and finish this
	 * one. Paid items need level 1 or more, sync needs a username and level 0 or more, otherwise
	 * the matching pay dialog opens. Locked and idle just re-locks; during a recording nothing
	 * happens. The result is always false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {				
		if ((isScreenLocked == false) && (isRecording == false)) {
			unlockScreen(0);
			
			Intent intent;
			switch (item.getItemId()) {
			case android.R.id.home:
				activity.finish();
				break;
			case R.id.menuHelp:
				FragmentTransaction ft = fm.beginTransaction();
				// The help dialog opens only when no dialog with that tag is already showing.
				Fragment prev = fm.findFragmentByTag("helper_dialog");
				if (prev == null) {
					ft.addToBackStack(null);
					HelperDialog myHelperDialog = new HelperDialog();
					myHelperDialog.show(ft, "helper_dialog");
					// Passo i parametri
					myHelperDialog.passData(activity, Constants.HELP_MAIN);
				}
				break;
			case R.id.menu_calendar:
				if (accountLevel >= 1) {
					intent = new Intent(activity, CalendarSchedulerActivity.class);
					intent.putExtra("SourceActivity", "SchedulazioneSessione");
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_history:
				intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "History");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_paths:				
				intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "Paths");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_test:
				if (accountLevel >= 1) {
					intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "TestHistory");
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_models:
				if (accountLevel >= 1) {
					intent = new Intent(activity, AllModelsActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_equipments:
				if (accountLevel >= 1) {
					intent = new Intent(activity, EquipmentsListActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					new PayDialog(activity, 1).show();
				}
				break;
			case R.id.menu_users:
				intent = new Intent(activity, UsersListActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_user_profile:
				intent = new Intent(activity, AccountCreateActivity.class);
				intent.putExtra("SourceActivity", "Main");
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_settings:
				intent = new Intent(activity, SettingsActivity.class);
				activity.startActivity(intent);
				activity.finish();
				break;
			case R.id.menu_sync:
				String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
				if ( !username.isEmpty() && accountLevel >= 0) {
					Log.e(TAG, "---> Syncro launched...");
					tdtrainerProviderUtils.serverSync(activity);
				} else {
					new PayDialog(activity, 0).show();
				}
				break;
			case R.id.menu_eshop:
				SystemUtils.openEshopInBrowser(activity);
				break;
				
			case R.id.menuDwlDb:
				DevelopmentTools.copyDbToMicroSd(activity);
				break;
				
			default:
				break;
			}
			
		} else if ((isScreenLocked == true) && (isRecording == false)) {
			lockScreen();
		}

		return false;
	}
	
	
	/**
	 * Exposes the hub created in onCreate.
	 */
	public TrackDataHub getTrackDataHub() {
		return trackDataHub;
	}
	
	
	/**
	 * Subscribes this activity to session, table, location and fix updates; only onSessionUpdated
	 * and onSubsessionUpdated act on them.
	 */
	private synchronized void resumeTrackDataHub() {
		trackDataHub.registerTrackDataListener(this, EnumSet.of(
        		TrackDataType.SELECTED_SESSION,
        		TrackDataType.SESSIONS_TABLE,
        		TrackDataType.SUBSESSIONS_TABLE,
				TrackDataType.LOCATION,
				TrackDataType.GPSFIX
				)
				);
	}
	
	private synchronized void pauseTrackDataHub() {
		trackDataHub.unregisterTrackDataListener(this);
	}
	
	
	/**
	 * True whenever the hub exists, which is from onCreate on.
	 */
	private synchronized boolean isSelectedSessionRecording() {
		if (trackDataHub != null) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private synchronized void pauseTimer() {
		if (isTimerRunning) {
			isTimerRunning = false;
			handler.removeCallbacks(updateTotalTime);
		}
	}
	
	/**
	 * The first tick runs one second after resuming.
	 */
	private synchronized void resumeTimer() {
		if (isTimerRunning == false) {
			handler.postDelayed(updateTotalTime, 1000); 
			isTimerRunning = true;	
		}
	}
	

	@Override
	public void onSelectedSessionChanged(Session selectedSession) {
		return;
	}

	/**
	 * Statistics are cleared first, so a null session leaves them null and the tick skips its
	 * recording work until the next update.
	 */
	@Override
	public void onSessionUpdated(final Session selectedSession) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Recupero i dati aggiornati
				fromDbTrainingStatistics = null;
				if (selectedSession!=null) {
					fromDbTrainingStatistics = selectedSession.getTrainingStatistics();
					updateUi(activity);
				}
			}
		});
	}

	
	@Override
	public void onSubsessionUpdated() {
		// Questa porzione di codice "onSubsessionUpdated" serve esclusivamente per aggiornare il tachimetro interno sotto lo speedometer principale
		activity.runOnUiThread(new Runnable() {
			public void run() {
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				// The service writes each subsession as it closes; only a write followed by a
				// next subsession moves the counter, so closing the last one changes nothing.
				if (subsessionsCounter >= allSubs.size()) return;
				subsessionsCounter++;
			
				// Arrows from the previous subsession's alarms are hidden at once.
				showSubsessionArrowsInTachymeter(false, false);
			
				Subsession currentSubsession = allSubs.get(subsessionsCounter-1); // !!! e' meglio forse reperire il "currentSubsession" direttamente dal db, invece che dall'array "allSubs"
				
				// Heart-rate subsessions show a heart-rate target (1), power ones a power target
				// (0); others show no target in the mode the setting picks.
				if (currentSubsession.getSubsessionType() == 1) {
					internalTachimeterShowHeartrate = true;
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 1);
					
				} else if (currentSubsession.getSubsessionType() == 2) {
					internalTachimeterShowHeartrate = false;
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 0);
					
				} else {
					// Imposto le opzioni per la visualizzazione del tachimetro interno...
					internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);					
					tachimeterInternalTarget.
							updateInternalTargetTachimeter(0.0f, 0.0f, (internalTachimeterShowHeartrate==false)?(2):(1));
				}
				
				// Qui, invece, gestisco la grafica del tachimetro interno...
				setTachimeterAppearance();
				// Infine, setto il colore di background ed invalido il canvas del tachimetro
				tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
				tachimeterInternalTarget.invalidate();
			}
		});
	}


	/**
	 * Location, heading, sample and fix callbacks are ignored; the map is fed from the provider on
	 * each tick instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
		return;
	}


	@Override
	public void onLocationStateChanged(LocationState locationState) {
		return;
	}


	@Override
	public void onHeadingChanged(double heading) {
		return;
	}


	@Override
	public void onSegmentSplit(Location lastDiffLocation) {
		return;
	}


	@Override
	public void onSampledInSessionSample(Location loggableLocation) {
		return;
	}


	@Override
	public void onSampledOutSessionSample(Location loggableLocation) {
		return;
	}


	@Override
	public void onNewSessionSamplesDone() {
		return;
	}


	@Override
	public void clearSessionSamples() {
		return;
	}


	@Override
	public void onGpsFixChanged(boolean fix) {
		return;
	}


	/**
	 * The settings-change hooks return false and take no action.
	 */
	@Override
	public boolean onMeasureUnitsChanged(int units) {
		return false;
	}


	@Override
	public boolean onReportSpeedChanged(boolean useGPSSpeed) {
		return false;
	}


	@Override
	public boolean onMinRecordingDistanceChanged(int sampleInterval) {
		return false;
	}
	
	
	/**
	 * Countdown animation: every 28 ms a step runs on the UI thread; 37 steps make one count. At
	 * the first step of a count the colour is picked and numbers up to 10 or multiples of 10 are
	 * spoken, "go" at 0. When the count drops below 0 the task ends and the recording starts.
	 */
	private void launchCountdownTask() {
    	
    	if (timeStartingTask == null) {
    		
    		timeStartingTask = new TimerTask() {
    			@Override
    			public void run() {
    				
    				handlerTimer.post(new Runnable() {

						@Override
						public void run() {
							
							// All'inizio...
							if (counterSlice == 0) {
								if (counterCountdown >= 0) {
									// ...aggiorno il colore del tachimetro
									if (colorArray != null) {
										// Colours run from the end backwards: with an array of n
										// entries, count n-1 takes entry 0 and count 0 entry n-1.
										color = getResources().getColor(colorArray[colorArray.length - counterCountdown-1]);
									} else {
										color = getResources().getColor(R.color.orangeBkg);
									}
									
									// ...Update the digits dimension
									numberDim = 28;
									
									// ... parlo
									if (counterCountdown <= 10 || counterCountdown%10==0) {
										if (counterCountdown != 0) {
											speakAnnouncement(Integer.toString(counterCountdown), true, true);
										} else {
											speakAnnouncement(getString(R.string.various_go), true, true);
										}
									}
								}
							}

							// Update the slice and the counter...
							if (counterSlice == 36) {
								counterSlice = 0;
								counterCountdown--;
							} else {
								counterSlice++;
							}
							
							// startRecording sets isRecording, so a step already posted before the
							// cancel finds neither branch true and does nothing.
							if (counterCountdown < 0 && isRecording == false) {
								// ...se entro qui, fermo il counter...
								if (timeStartingTask != null) {
									timeStartingTask.cancel();
									timeStartingTask = null;
									isCountdown = false;
								}
								
								// ...e avvio la registrazione
								startRecording();
								
							} else if (counterCountdown >= 0) {
								// ...aggiungo alle dimensioni del digit il valore necessario
								numberDim+=2;
								// The digit grows by 2 on every step and drops back at the first
								// step of the next count.
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0)
									tvCountdown.setText(String.valueOf(counterCountdown));
								else
									tvCountdown.setText(getString(R.string.various_go));
	
					        	tachimeterCountdown.updateTimer(counterSlice, color);
		
					        	tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
								
							}
						}
    				});
    			}
    		};
    	
    		// No delay before the first step, so the first count is spoken immediately.
    		timer.schedule(timeStartingTask, 0, 28);
    	}
    }
	
	
	/**
	 * Stop confirmation, checked every 250 ms. A confirming tap ends a scheduled session (types 10
	 * and 11) through the save, continue or reset dialog and any other one directly. Without one
	 * the stop button flashes; after 20 steps, five seconds, the request is dropped and the
	 * unlocked button row comes back.
	 */
	private void launchRecordingStopTask() {
    	
    	if (timeStoppingTask == null) {
    		
    		timeStoppingTask = new TimerTask() {
    			@Override
    			public void run() {
    				handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							
							if (isSecondStop == true && isRecording == true) {
								// secondo tap sul btnRecStop, quindi confermato...
								
								Session stoppingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
								
								if (stoppingSession.getSessionType() == 10 || stoppingSession.getSessionType() == 11) {
									// Trattandosi di una sessione schedulata, lancia il dialog di conferma...
									Log.i(TAG, "Stop recording: CONFERMATO! Lancio il dialog per le schedulate...");
									
									// The dialog is shown only while the field is still set, so a
									// second posted step cannot open it again.
									if (timeStoppingTask != null) {
										showPrematureScheduledSessionStopDialog();
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}

								} else {
									// Trattandosi di una qualsiasi altra sessione, procede...
									Log.i(TAG, "Stop recording: CONFERMATO!");
									
									// Ferma il task...
									if (timeStoppingTask != null) {
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
									// ... e ferma la registrazione
									stopRecording();
								}
								
							} else {
								// For example counterStop 19 gives 4750 / 1000 = 4 and keeps
								// flashing; 20 gives 5 and cancels.
								long flashDuration = (counterStop*250L)/1000L;
								
								if (flashDuration >= 5) {
									Log.i(TAG, "Stop recording: ANNULLATO!");
									// circa 5000 millisecondi, torna come prima...
									isStopFlashing = false;
									isSecondStop = false;
									// Scheduled sessions get the stay, stop and jump row back,
									// others the pause and stop halves.
									unlockScreen(((chosenSessionType != 10) && (chosenSessionType != 11) )?(1):(2));
									// ...visibilità dei button...
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									// ...e infine, ferma il task
									if (timeStoppingTask != null) {
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
								} else {								
									// Animo il button dello stop...
									if ((counterStop%2)==0) {
										// Even and odd steps alternate the two images, a blink
										// every 250 ms.
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
									} else {
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
									}						
									counterStop++;							
								}
							}
						}
    				});
    			}
    		};
    		timer.schedule(timeStoppingTask, 0, 250);
    	}
    }
	
	
	/**
	 * Stay confirmation with the same five-second window. A confirming tap writes subsession state
	 * 3, dims the stay button and restores the other buttons; a timeout restores the row without
	 * changing the state.
	 */
	private void launchRecordingStayTask() {
    	
    	if (timeStayingTask == null) {
    		
    		timeStayingTask = new TimerTask() {
    			@Override
    			public void run() {
    				handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							
							if (isSecondStay == true && isRecording == true) {
								// secondo tap sul btnStay, quindi confermato...
								if (timeStayingTask != null) {									
									// ...preparo l'avviamento...
									PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 3);
									// ...riporto il button allo stato iniziale, e cambio la visibilità dei button halt-jump
									btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_off);
									btnSpecJump.setVisibility(View.VISIBLE);
									btnSpecStop.setVisibility(View.VISIBLE);
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									isStayFlashing = false;
									isSecondStay = false;
									isJumpFlashing = false;
									isSecondJump = false;
									// fermo il task
									timeStayingTask.cancel();
									timeStayingTask = null;
								}
								
							} else {
								long flashDuration = (counterStay*250L)/1000L;
								
								if (flashDuration >= 5) {
									Log.i(TAG, "Stay recording: ANNULLATO!");
									// circa 5000 millisecondi, torna come prima...
									isStayFlashing = false;
									isSecondStay = false;
									unlockScreen(2);
									// ...visibilità dei button...
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									// ...e infine, ferma il task
									if (timeStayingTask != null) {
										timeStayingTask.cancel();
										timeStayingTask = null;
									}
								} else {								
									// Animo il button...
									if ((counterStay%2)==0) {
										btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_light);
									} else {
										btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
									}
									counterStay++;
								}
							}
						}
    				});
    			}
    		};
    		timer.schedule(timeStayingTask, 0, 250);
    	}
    }

    /**
     * Jump confirmation, mirroring stay but writing subsession state 2 and dimming the jump
     * button.
     */
    private void launchRecordingJumpTask() {
        if (timeJumpingTask == null) {
            timeJumpingTask = new TimerTask() {
                @Override
                public void run() {
                    handlerTimer.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        public void run() {
                            if (isSecondJump && isRecording) {
                                if (timeJumpingTask != null) {
                                    // Azzero il timer adesso che sono stanco di lampeggiare!
                                    PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 2);

                                    btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_off);
                                    btnSpecStay.setVisibility(View.VISIBLE);
                                    btnSpecStop.setVisibility(View.VISIBLE);
                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);

                                    isStayFlashing = false;
                                    isSecondStay = false;
                                    isJumpFlashing = false;
                                    isSecondJump = false;
                                    timeJumpingTask.cancel();
                                    timeJumpingTask = null;
                                }
                            } else {
                                // Devo controllare se sono stato troppo fermo
                                long tempoTrascorso = counterJump * 250L / 1000L;
                                if (tempoTrascorso >= 5L) {
                                    Log.i(TAG, "Jump recording: ANNULLATO!");
                                    // Azzero il timer
                                    isJumpFlashing = false;
                                    isSecondJump = false;
                                    unlockScreen(2);

                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);
                                    if (timeJumpingTask != null) {
                                        timeJumpingTask.cancel();
                                        timeJumpingTask = null;
                                    }
                                } else {
                                    // Gestisco il lampeggiamento
                                    if ((counterJump % 2) == 0) {
                                        btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_light);
                                    } else {
                                        btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
                                    }
                                    counterJump++;
                                }
                            }
                        }
                    });
                }
            };
            timer.schedule(timeJumpingTask, 0, 250);
        }
    }

    /**
     * Refreshes the live dials from the latest values once statistics exist. Speed is scaled by
     * 3.6 for the km/h display or 2.23693629 for mph; the inner dial shows heart rate or power
     * according to the current subsession type for scheduled sessions, or the setting otherwise.
     * Without statistics everything drops to zero.
     */
    private void updateUi(Activity activity) {
        float valuePower;

        if (this.fromDbTrainingStatistics != null) {

            // Update external tachimeter (speed)
            if (measureUnits == 0) {
                tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 3.6), measureUnits, false);
            } else {
                tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 2.23693629), measureUnits, false);
            }
            tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
            tachimeterExternal.invalidate();

            // Update speed value
            int speedRounded = (int) Math.round((measureUnits == 0 ? currentSpeed * 3.6 : currentSpeed * 2.23693629));
            tvSpeedNow.setText(String.valueOf(speedRounded));

            // Update internal tachimeter (power or heartrate)
            if ((chosenSessionType == 11) || (chosenSessionType == 10)) {
                List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);

                if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 1) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 2) {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    // Power text is capped, so 12000 shows as 9999; the dial gets the raw value.
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));

                } else if (internalTachimeterShowHeartrate) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));
                }
            } else {

                if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
                    tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));

                } else {
                    tachimeterInternal.updateInternalTachimeter(currentPower, 0);
                    valuePower = (!(currentPower >= 9999.0F) ? currentPower : 9999.0F);
                    tvPowerHeartNow.setText(String.valueOf(Math.round(valuePower)));
                }
            }

            tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
            tachimeterInternal.invalidate();

        } else {
            // No statistics loaded
            resetUi(activity);
        }
    }

    /**
     * Zeroes both dials and their texts, keeping the inner dial in the mode the setting chooses.
     */
    public void resetUi(Activity activity) {
        // Set default tachimeter values
        tachimeterExternal.updateExternalTachimeter(0.0F, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();

        tvSpeedNow.setText("0");

        if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
            tachimeterInternal.updateInternalTachimeter(0.0F, 1);
            tvPowerHeartNow.setText("0");
        } else {
            tachimeterInternal.updateInternalTachimeter(0.0F, 0);
            tvPowerHeartNow.setText("0");
        }

        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();
    }

    /**
     * Unlock gesture: the thumb must pass three bands in order on either side of 50: 40..49 or
     * 51..60, then 30..39 or 61..70, then 20..29 or 71..80. Dragging right through 55, 65 and 75
     * completes it; 50 itself counts for nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Controllo i checkpoint
        if (fromUser && (((progress >= 40) && (progress < 50)) || ((progress > 50) && (progress <= 60)))) {
            // Qualcuno ha sfiorato il primo gradino
            isFirstCheckpointDone = true;
        } else if (fromUser && (isFirstCheckpointDone)
                && (((progress >= 30) && (progress < 40)) || ((progress > 60) && (progress <= 70)))) {
            // Qualcuno ha sfiorato il secondo gradino
            isSecondCheckpointDone = true;
        } else if (fromUser && (isSecondCheckpointDone)
                && (((progress >= 20) && (progress < 30)) || ((progress > 70) && (progress <= 80)))) {
            // Qualcuno ha sfiorato il terzo gradino
            isAllCheckpointDone = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Resetto il contatore per scurire lo schermo e per autobloccarlo
        counterSecsToAutolockScreen = 0;
        counterSecsToDarkenScreen = 0;
    }

    /**
     * Unlocks only when locked, all bands were passed, no countdown runs and the thumb is released
     * beyond 80 or below 20; it then returns to the centre and the unlocked row matches the state.
     * Any other release just recentres the thumb.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        sbLocker = seekBar;

        // Gestisco lo sblocco dello schermo - devo distinguere se e' semplice o
        // se devo distinguere degli stati
        if (isScreenLocked && isAllCheckpointDone && !isCountdown
                && ((seekBar.getProgress() > 80) || (seekBar.getProgress() < 20))) {
            Log.i(TAG, "Schermo sbloccato!");

            // Far ripartire il tutto
            seekBar.setProgress(50);
            isFirstCheckpointDone = false;
            isSecondCheckpointDone = false;
            isAllCheckpointDone = false;

            if (isRecording) {
                // Scheduled sessions get the stay, stop and jump row, others the pause and stop
                // halves.
                unlockScreen((chosenSessionType == 11) || (chosenSessionType == 10) ? 2 : 1);
            } else {
                unlockScreen(0);
            }
        } else {
            // Riporto al centro!
            seekBar.setProgress(50);
        }
    }

    /**
     * Hides every action button, shows the slider and the open-padlock icons, picks the thumb for
     * recording, paused or idle and leaves it at 50 of 100. The map fragment is told so it can
     * follow the lock.
     */
    private void lockScreen() {
        isScreenLocked = true;
        btnRecStop.setVisibility(View.INVISIBLE);
        layRecStopLeftRight.setVisibility(View.INVISIBLE);
        layRecStopSubSpecial.setVisibility(View.INVISIBLE);
        sbLocker.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

        // Change Seekbar look
        if (isRecording && !isRecordingPaused) {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_recording);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        } else if (isRecording && isRecordingPaused) {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_paused);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        } else {
            Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_standard);
            thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
            sbLocker.setThumb(thumb);
            sbLocker.setMax(0);
            sbLocker.setMax(100);
            sbLocker.setProgress(0);
            sbLocker.setProgress(50);
        }

        manageFourButtonsIcons(true);

        if (mapFragment != null) {
            mapFragment.setScreenLocked(isScreenLocked);
        }
    }

    /**
     * Shows the button set for the recording state: 0 the full record button, 1 pause or resume
     * next to stop, 2 stay, stop and jump. Any other value marks the screen unlocked but returns
     * before touching the views.
     */
    private void unlockScreen(int recState) {
        isScreenLocked = false;
        btnRecStop.setVisibility(View.VISIBLE);

        if (recState == 0) {
            layRecStopLeftRight.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.GONE);
            btnRecStop.setVisibility(View.VISIBLE);
            btnRecStop.setImageResource(R.drawable.btn_rec_full);
        } else if (recState == 1) {
            btnRecStop.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.VISIBLE);

            // While paused the right half shows resume, otherwise pause; stop is always on the
            // left.
            if (this.isRecordingPaused) {
                btnRecRight.setVisibility(View.VISIBLE);
                btnPauseRight.setVisibility(View.INVISIBLE);
                btnStopLeft.setVisibility(View.VISIBLE);
            } else {
                btnRecRight.setVisibility(View.INVISIBLE);
                btnPauseRight.setVisibility(View.VISIBLE);
                btnStopLeft.setVisibility(View.VISIBLE);
            }
        } else if (recState == 2) {
            btnRecStop.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.GONE);
            layRecStopSubSpecial.setVisibility(View.VISIBLE);

            btnSpecStay.setVisibility(View.VISIBLE);
            btnSpecJump.setVisibility(View.VISIBLE);
            btnSpecStop.setVisibility(View.VISIBLE);
        } else {
            return;
        }

        sbLocker.setVisibility(View.INVISIBLE);

        btnLockUnlockSx.setVisibility(View.VISIBLE);
        btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
        btnLockUnlockDx.setVisibility(View.VISIBLE);
        btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);

        manageFourButtonsIcons(false);

        if (mapFragment != null) {
            mapFragment.setScreenLocked(isScreenLocked);
        }
    }

    /**
     * Sets the four bottom icons. Locked, all four are off. Unlocked while recording, the button
     * of the view on screen shows the dial icon to go back, and the training list is off; idle,
     * only the graph is off.
     */
    private void manageFourButtonsIcons(boolean isLocked) {
        if (isLocked) {
            if (isChartShow) {
                btnGPS.setImageResource(R.drawable.ic_gps_off);
                btnGraph.setImageResource(R.drawable.ic_tachimeter_off);
                btnSummary.setImageResource(R.drawable.ic_summary_off);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
            } else if (isSummaryShow) {
                btnGPS.setImageResource(R.drawable.ic_gps_off);
                btnGraph.setImageResource(R.drawable.ic_graph_off);
                btnSummary.setImageResource(R.drawable.ic_tachimeter_off);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
            } else {
                if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                    btnGPS.setImageResource(R.drawable.ic_tachimeter_off);
                    btnGraph.setImageResource(R.drawable.ic_graph_off);
                    btnSummary.setImageResource(R.drawable.ic_summary_off);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else {
                    btnGPS.setImageResource(R.drawable.ic_gps_off);
                    btnGraph.setImageResource(R.drawable.ic_graph_off);
                    btnSummary.setImageResource(R.drawable.ic_summary_off);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                }
            }
        } else {
            if (isRecording) {
                if (isChartShow) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                    btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
                    btnSummary.setImageResource(R.drawable.ic_summary_on);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else if (isSummaryShow) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                    btnGraph.setImageResource(R.drawable.ic_graph_on);
                    btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
                    btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                } else {
                    if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                        btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
                        btnGraph.setImageResource(R.drawable.ic_graph_on);
                        btnSummary.setImageResource(R.drawable.ic_summary_on);
                        btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                    } else {
                        btnGPS.setImageResource(R.drawable.ic_gps_on);
                        btnGraph.setImageResource(R.drawable.ic_graph_on);
                        btnSummary.setImageResource(R.drawable.ic_summary_on);
                        btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
                    }
                }
            } else {
                btnGPS.setImageResource(R.drawable.ic_gps_on);
                btnGraph.setImageResource(R.drawable.ic_graph_off);
                btnSummary.setImageResource(R.drawable.ic_summary_on);
                btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
            }
        }
    }

    /**
     * Showing brings back the GPS icon and each sensor icon whose signal preference is not -1;
     * hiding removes all four.
     */
    private void manageQualitySignals(boolean allShow) {
        if (allShow) {
            imgGpsQuality.setVisibility(View.VISIBLE);

            if (PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1) != -1) {
                imgCardio.setVisibility(View.VISIBLE);
            }
            if (PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1) != -1) {
                imgPower.setVisibility(View.VISIBLE);
            }
            if (PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1) != -1) {
                imgCadence.setVisibility(View.VISIBLE);
            }
        } else {
            imgGpsQuality.setVisibility(View.GONE);
            imgCardio.setVisibility(View.GONE);
            imgPower.setVisibility(View.GONE);
            imgCadence.setVisibility(View.GONE);
        }
    }

    /**
     * Show alert about session reset
     */
    public void showSessionResetAlert() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_session_restored_title));
        builder.setMessage(getString(R.string.activity_main_session_restored_text));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    /**
     * Show alert about the missing of main parameters
     */
    public void showMissingParamsAlert() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_missing_params_title));
        builder.setMessage(getString(R.string.activity_main_missing_params_text));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(activity, AccountCreateActivity.class);
                myIntent.putExtra("SourceActivity", "Main");
                activity.startActivity(myIntent);
                activity.finish();
            }
        });

        builder.show();
    }

    /**
     * Show alert for update the path statistics of the session
     */
    public void showForcePathStatisticsUpdateDialog() {
        // Building Alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_force_path_stats_title));
        builder.setMessage(getString(R.string.activity_main_force_path_stats_text));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updatePathStatistics();
                moveToSessionReportActivity();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leave statistics as they are
                Session ss = tdtrainerProviderUtils.getSession(savingSessionId);

                if ((ss.getSessionType() == 1)
                        || (ss.getSessionType() == 2)
                        || (ss.getSessionType() == 3)
                        || (ss.getSessionType() == 4)
                        || (ss.getSessionType() == 5)) {
                    moveToSessionReportActivity();
                } else {
                    moveToSessionReportActivity(ss.getSessionType(), ss.getGhostResult());
                }
            }
        });

        builder.show();
    }

    /**
     * Shows the dialog to manage the scheduled session premature stop.
     */
    public void showPrematureScheduledSessionStopDialog() {
        // Concerning the scheduled session, we have the possibility to both save or reset the session.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_main_premature_stop_title));
        builder.setMessage(getString(R.string.activity_main_premature_stop_text));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.various_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: SALVA DA DIALOG!");
                    stopRecording();
                }
            }
        });
        builder.setNeutralButton(R.string.various_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: ANNULLATO DA DIALOG!");
                    // Simulate the fourth-step of pause-pause-resume-stop, stopping the flash.
                    isStopFlashing = false;
                    isSecondStop = false;

                    // Restore the screen lock (mode 2 for manual and automatic sessions).
                    unlockScreen(!(chosenSessionType == 10
                            || chosenSessionType == 11) ? 1 : 2);

                    // Show the lock buttons.
                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                    btnLockUnlockDx.setVisibility(View.VISIBLE);
                    manageFourButtonsIcons(false);
                }
            }
        });
        builder.setNegativeButton(R.string.various_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: RESET DA DIALOG!");
                    if (mapFragment != null) {
                        // Force clear of map.
                        mapFragment.clearMap();
                    }

                    // Reset the samples of the scheduled session.
                    Session recordingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
                    if (recordingSession != null) {
                        recordingSession.setSamplesCount(0);
                        tdtrainerProviderUtils.updateSession(recordingSession);
                    }

                    // Stop-kill the recording session.
                    stopRecording();
                }
            }
        });

        builder.show();
    }

    /**
     * Shows a custom toast.
     * 
     * @param content
     *            The content of the toast.
     * @param duration
     *            The duration of the toast.
     */
    public void showToastOnScreen(final String content, final int duration) {
        // Callers may run off the UI thread, such as the tick's checkpoint announcements, so the
        // toast is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, content, duration).show();
            }
        });
    }

    /**
     * Shows the custom popup help toast, if needed.
     * 
     * @param activity
     *            The active activity.
     * @param msgCode
     *            The code associated to the toast text.
     */
    public void showHelpToastIfNeeded(Activity activity, int msgCode) {
        // Check if popup is needed, using the preference.
        boolean isPopupNeeded = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);

        // Print the help toast if needed.
        if (isPopupNeeded) {
            Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_LONG).show();
            Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the custom sync toast, if needed.
     * 
     * @param activity
     *            The active activity.
     * @param isFromSplash
     *            If it is from {@link SplashActivity}.
     */
    public void showSyncToastIfNeeded(Activity activity, boolean isFromSplash) {
        // Check if we have pending local synchronization.
        if (!isRecording
                && PrefUtils.getLong(activity, R.string.recording_session_id_key, -1L) == -1L
                && isFromSplash
                && !PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "").isEmpty()
                && accountLevel >= 0 && checkPendingLocalSynchronizations()) {
            // Show the pending packets toast.
            Toast.makeText(activity, R.string.activity_main_sync_pending, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initialization of TextToSpeech (TTS) interface.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Get the default PHONE locale.
            Locale locale = getResources().getConfiguration().locale;

            // Set the local speech language.
            int result = tts.isLanguageAvailable(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Language is not supported or missing.
                Log.e(TAG, "Unsupported speech language! Use English...");
                locale = Locale.ENGLISH;
            }
            tts.setLanguage(locale);

            // Set speed rate.
            tts.setSpeechRate(Constants.TEXT_TO_SPEECH_RATE);

            // Set a listener to connect to the utteranceCompletedListener
            tts.setOnUtteranceCompletedListener(utteranceListener);

            Log.d(TAG, "TTS initialization complete!");
        } else {
            // Initialization failed.
            Log.e(TAG, "TTS initialization failed!");
        }
    }

    /**
     * Add message to TTS engine queue, when available.
     * 
     * @param announcement
     *            The announce to broadcast.
     * @param isPartOfFlow
     *            If it belongs to a flow or it stands alone.
     * @param isHighPriority
     *            If it is forced-priority.
     */
    public void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
        this.isPartOfFlow = isPartOfFlow;
        if (!isHighPriority
                && PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) == 0) {
            return;
        }

        if (!isSpeechAllowed) {
            Log.i(TAG, "Speech is not allowed at this time.");
        } else {
            // Request audio focus.
            if (!isPartOfFlow) {
                // Note, we ask for audio focus of ducking type, not exclusive, in order to manage some feedback from
                // phone.
                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.w(TAG, "Failed to request audio focus.");
                }
            }

            // Speak the text.
            HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
            SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
            tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
        }
    }

    /**
     * Attach a listener to phone state.
     * 
     * @param listener
     *            The {@link PhoneStateListener} to listen to states.
     * @param events
     *            The events to be listened to.
     */
    protected void listenToPhoneState(PhoneStateListener listener, int events) {
        // Without a telephony service, nothing is attached.
        TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(listener, events);
        }
    }

    // ==========================================================================================================
    // Request Manager callbacks.
    // ==========================================================================================================

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Check result of the version check.
        boolean isAppValid = resultData.getBoolean("ch.bribedex.sphmtb.extra.checkVersionResult", true);
        if (!isAppValid) {
            Toast.makeText(this, R.string.error_msg_app_too_old, Toast.LENGTH_LONG).show();
        }

        // Remove listener for final requests.
        SyncManager syncManager = SyncManager.from(this);
        syncManager.removeRequestListener(this);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
    }

    @Override
    public void onRequestDataError(Request request) {
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }

    // ==========================================================================================================
    // Autoresume recording procedure.
    // ==========================================================================================================

    /**
     * The start of the session resume procedure. This might result in an autoresume recording (if all the variables
     * match), or in a "no autoresume". In the last scenario, the training session will be declared as "corrupted", so
     * the user will have a visual warning about that.
     */
    private void startAutoresumeProcedure() {
        // Checks run in order: the session must exist, must be less than three hours old unless
        // its service still runs, and the battery must not be low unless the service still runs. A
        // failure resets the dirty recording state and shows the action bar; the last two also
        // rename the session as corrupted.
        Session autoresumeCandidateSession = tdtrainerProviderUtils.getSession(recordingSessionId);

        if (autoresumeCandidateSession == null) {
            // Never resuming invalid sessions.
            Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is a dirty recording!");
            long logTms = SystemUtils.getCurrentTimeSecs();
            DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                    StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId
                            + ". It is a DIRTY recording!", false);
            SystemUtils.resetDirtyRecordingState(activity);
            actionBar.show();
        } else {
            // Getting timestamps.
            long now = SystemUtils.getCurrentTimeSecs();
            long startTms = autoresumeCandidateSession.getStartReal();
            long stopTms = autoresumeCandidateSession.getStopReal();
            long startOrstopTms;
            if (stopTms == 0) {
                startOrstopTms = startTms;
            } else {
                startOrstopTms = stopTms;
            }

            // Stop time is used when one is stored, otherwise start time; values are in seconds
            // and 10800 s is 3 h. For example, with start 1000, stop 0 and now 12000, 1000 + 10800
            // = 11800 < 12000, so the session is too old. A session exactly 3 h old still passes, and
            // so does one whose recording service still runs.
            if (startOrstopTms + 10800L < now // 3h from now to quickly exclude oldies!!
                    && !TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
                // Never resuming old sessions.
                Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is too old!");
                long logTms = SystemUtils.getCurrentTimeSecs();
                DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                        StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session "
                                + recordingSessionId + ". It is an OLD recording!", false);
                // Mark the session as corrupted.
                String sessionName = autoresumeCandidateSession.getSessionName();
                // The uppercase corrupted marker is appended to the name, or to the formatted
                // start time when the name is empty.
                if (!sessionName.isEmpty()) {
                    sessionName = sessionName
                            + " "
                            + getString(R.string.various_corrupted).toUpperCase(
                                    getResources().getConfiguration().locale);
                } else {
                    sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000)
                            + " "
                            + getString(R.string.various_corrupted).toUpperCase(
                                    getResources().getConfiguration().locale);
                }
                autoresumeCandidateSession.setSessionName(sessionName);
                tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);

                SystemUtils.resetDirtyRecordingState(activity);
                actionBar.show();
            } else {
                int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
                // A level of -1 is read as unknown and does not block the resume. Only a known
                // level of 14 or below marks the session as corrupted; 15 resumes, as does a session
                // whose recording service still runs.
                if (batteryLevel < Constants.LEVEL_BATTERY_LOW && batteryLevel != -1
                        && !TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
                    // If this condition is true, the phone died. Mark the session as corrupted.
                    Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". Battery level low!");
                    long logTms = SystemUtils.getCurrentTimeSecs();
                    DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                            StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session "
                                    + recordingSessionId + ". It is a NO BATTERY recording!", false);
                    // Mark the session as corrupted.
                    String sessionName = autoresumeCandidateSession.getSessionName();
                    if (!sessionName.isEmpty()) {
                        sessionName = sessionName
                                + " "
                                + getString(R.string.various_corrupted).toUpperCase(
                                        getResources().getConfiguration().locale);
                    } else {
                        sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000)
                                + " "
                                + getString(R.string.various_corrupted).toUpperCase(
                                        getResources().getConfiguration().locale);
                    }
                    autoresumeCandidateSession.setSessionName(sessionName);
                    tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);

                    SystemUtils.resetDirtyRecordingState(activity);
                    actionBar.show();
                } else {
                    // Ok, I can resume the training.
                    long logTms = SystemUtils.getCurrentTimeSecs();
                    DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
                            StringUtils.formatDateLinedTms(logTms * 1000) + ";OK - Starting session autoresume in MainActivity...",
                            false);
                    // When the service is already running, only the completion flag is set and the
                    // service is not started again. Otherwise it is started and bound. In both
                    // cases the environment is prepared and the session reloaded below. A service
                    // the system restarted by itself left the flag true, so it is cleared first and
                    // the true written below or by the service reaches the listener.
                    PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, false);
                    if (TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
                        // Check if service is running, than set the resumed flag.
                        PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, true);
                    } else {
                        // Other scenario: STARTING AND BINDING, if service is not running. Start and bind the service.
                        trainingRecordingServiceConnection.startAndBind();
                    }
                    // Prepare recording environment.
                    prepareRecordingEnv(true);
                    // Place system to reload session.
                    trackDataHub.loadSession(recordingSessionId);
                }
            }
        }
    }

    /**
     * "Step 1" to prepare and restore the recording state for the autoresuming process.
     */
    private void autoresumeRecordingStateStep1() {
        // Rebuilds the chosen* fields from the stored session rather than from an intent; the
        // secondary target comes from its preference. It must run before step 2, which reads
        // chosenSessionType.
        Session resumingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
        chosenSessionType = resumingSession.getSessionType();
        switch (chosenSessionType) {
        case 1:
            Log.i(TAG, "Free session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.free_training_white);
            isPathNeeded = false;
            isSessionPathNeeded = false;
            break;
        case 2:
            Log.i(TAG, "Distance session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.distance_training_white);
            isFieldEnable[6] = true;
            isSessionPathNeeded = false;
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        case 3:
            Log.i(TAG, "Time session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.time_training_white);
            isFieldEnable[6] = true;
            isSessionPathNeeded = false;
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        case 4:
            Log.i(TAG, "Calories session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_calories_white);
            isFieldEnable[6] = true;
            isPathNeeded = false;
            isFieldEnable[4] = false;
            isSessionPathNeeded = false;
            break;
        case 5:
            Log.i(TAG, "Circuit session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_circuit_white);
            isFieldEnable[6] = true;
            isPathNeeded = true;
            isFieldEnable[4] = true;
            isSessionPathNeeded = false;
            break;
        case 6:
            Log.i(TAG, "Challenge session resumed!");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.ic_challenge_white);
            isPathNeeded = false;
            isSessionPathNeeded = true;
            break;
        case 10:
            Log.i(TAG, "Manual session resumed!");
            chosenSessionId = resumingSession.getId();
            chosenPathId = resumingSession.getPathId();
            subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.manual_training_white);
            isSessionPathNeeded = false;
            isFieldEnable[5] = true;
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        case 11:
            Log.i(TAG, "Automatic session resumed!");
            chosenSessionId = resumingSession.getId();
            chosenPathId = resumingSession.getPathId();
            subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.automatic_training_white);
            isSessionPathNeeded = false;
            isFieldEnable[5] = true;
            if (chosenPathId != -1) {
                isPathNeeded = true;
                isFieldEnable[4] = true;
            } else {
                isPathNeeded = false;
                isFieldEnable[4] = false;
            }
            break;
        default:
            Log.e(TAG, "Problems resuming session! Skipping to default one...");
            chosenSessionId = -1;
            chosenPathId = resumingSession.getPathId();
            chosenSessionTarget = resumingSession.getSessionTarget();
            chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0.0F);
            chosenGhostId = resumingSession.getGhostId();
            chosenEquipmentId = (int) resumingSession.getEquipmentId();
            ivSessionType.setImageResource(R.drawable.free_training_white);
            isPathNeeded = false;
            isSessionPathNeeded = false;
            break;
        }
        Log.e(TAG, "chosenSessionType: " + chosenSessionType + " | chosenSessionId: " + chosenSessionId
                + " | chosenPathId: " + chosenPathId + " | chosenSessionTarget: " + chosenSessionTarget
                + " | chosenSessionSubTarget: " + chosenSessionSubTarget + " | chosenGhostId: " + chosenGhostId
                + " | chosenEquipmentId: " + chosenEquipmentId);
    }
	
	/**
	 * Restores the recording state: paused flag from its preference (which locks the screen), the
	 * current lap from the stored lap count, and for scheduled sessions the subsession position
	 * and target dial. For example subsession ids 41, 42, 43 with 42 stored give position 2.
	 */
	private void autoresumeRecordingStateStep2() {
		isRecording = true;
		setRecordingPaused(PrefUtils.getBoolean(activity, R.string.recording_paused_key, false));
		PrefUtils.setFloat(this, R.string.recording_temperature_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0);
		for (int i = 0; i < 5; i++) {
			isTimeCheckpointNotified[i] = false;
		}
		circuitLapsCounter = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0) + 1;
		counterSecsToAutolockScreen = 0;
		counterThresholdArrows = 0;
		counterSecsToDarkenScreen = 0;
		expirationUiCounter = 0;
		isAlreadyExpiredUi = false;
		enableScreenAlwaysOn(true);
		
		if (chosenSessionType == 11 || chosenSessionType == 10) {
			subsessionState = 1;
			PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);
			
			//---Restore the position of the current subsession within the session...
			List<Long> subsessionIds = tdtrainerProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
			long currentSubsessionId = PrefUtils.getLong(activity, R.string.recording_subsession_id_key, -1L);
			subsessionsCounter = subsessionIds.indexOf(currentSubsessionId) + 1;
			Subsession currentSubsession = tdtrainerProviderUtils.getSubsession(currentSubsessionId);
			
			//---...and set the internal target of the tachimeter accordingly.
			if (currentSubsession.getSubsessionType() == 1) {
				internalTachimeterShowHeartrate = true;
				tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), 
						currentSubsession.getSubsessionValueMax(), 1);
			}
			else if (currentSubsession.getSubsessionType() == 2) {
				internalTachimeterShowHeartrate = false;
				tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), 
						currentSubsession.getSubsessionValueMax(), 0);
			}
			else {
				internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
				tachimeterInternalTarget.updateInternalTargetTachimeter(0, 0, internalTachimeterShowHeartrate ? 1 : 2);
			}
			setTachimeterAppearance();
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		}
		actionBar.hide();
	}
	
	/**
	 * Idle tap: requires weight or birth date (either one is enough), GPS on, enough free storage
	 * and enough battery, then locks the screen, prepares the recording and starts the countdown.
	 * During a recording with the stop button flashing, the tap confirms the stop.
	 */
	public void onClick_btnRecStop(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		int batteryLevel;
		
		if (!isStoppingRec && !isScreenLocked && !isRecording) {					
			Log.i(TAG, "Bloccaschermo: registrazione iniziata!");
			
			//---Check if required fields are set...
			boolean isWeightSet = false;
			boolean isBirthDateSet = false;
			if (PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0) != 0) {
				isWeightSet = true;
			}
			if (!"".equals(PrefUtils.getString(activity, R.string.settings_profile_user_birthdate_key, ""))) {
				isBirthDateSet = true;
			}
			
			if (!isWeightSet && !isBirthDateSet) {
				Log.e(TAG, "Required parameters missing. Recording aborted!");
				showMissingParamsAlert();
			}	else {
				//---Check if GPS controller is set...
				LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
				if(!isGPSEnabled){
					Log.e(TAG, "GPS controller not active. Recording aborted!");
					//  Shows ALERT DIALOG if GPS is not ENABLED
					DialogUtils.showGpsSettingsAlert(activity);
				} else {
					//---Check for storage...
		            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		            // Free space in megabytes, 1048576 bytes each, compared against the required
		            // minimum.
		            long memBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		            long memMegaBytes = memBytes/1048576; 
		            if (memMegaBytes < Constants.MIN_FREE_SPACE_REQUIRED) {
		            	Log.e(TAG, "Not enough space. Recording aborted!");
		            	Toast.makeText(activity, R.string.activity_main_not_enough_memory, Toast.LENGTH_LONG).show();
		            }
		            else {
		            	//---Check battery charge...
		            	batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
		            	// A level of -1 is read as unknown and does not block the start.
		            	if (batteryLevel < Constants.LEVEL_BATTERY_LOW && batteryLevel != -1) {
		            		Log.e(TAG, "Not enough battery charge. Recording aborted!");
		            		DialogUtils.showLowBatteryAlert(activity);
		            	} else {
		            		PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);
		            		Log.i(TAG, "Avvio il countdown.");

		            		// isCountdown keeps the slider from unlocking until the countdown
		            		// ends.
		            		isCountdown = true;
		            		lockScreen();		        
		            		
		            		prepareRecordingEnv(true);
		            			
		            		tvTimer.setVisibility(View.INVISIBLE);
		            		imgNextVoice.setVisibility(View.INVISIBLE);
		            		imgPrevVoice.setVisibility(View.INVISIBLE);
		            		ivSessionType.setVisibility(View.INVISIBLE);
		            		layExtraData.setVisibility(View.INVISIBLE);
		            			
		            		// The longer countdown uses one colour; the standard one walks the
		            		// colour array.
		            		if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
		            			counterCountdown = Constants.COUNTDOWN_LENGHT_LONG;
		            			colorArray = null;
		            		}
		            		else {
		            			counterCountdown = Constants.COUNTDOWN_LENGHT_STANDARD;
		            			colorArray = Constants.colorArray11;
		            		}
		            			
		            		counterSlice = 0;
		            		tvCountdown.setVisibility(View.VISIBLE);
		            		tachimeterCountdown.setVisibility(View.VISIBLE);
		            		//Request audiofocus.
		            		int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		            		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
		            		    Log.w(TAG, "Failed to request audio focus.");
		            		}
		            		launchCountdownTask();
		            	}
		            }
	      		}
			}
		} else if (!isScreenLocked && isRecording && isStopFlashing) {
			Log.i(TAG, "Bloccaschermo: registrazione in stop (confirmed)!");
			isSecondStop = true;
		}
	}
	
	/**
	 * The padlock buttons only lock; unlocking needs the slider gesture.
	 */
	public void onClick_btnLockUnlockDxSx(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked) {
			lockScreen();
		}
	}
	
	public void onClick_btnPauseRight(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		setRecordingPaused(true);
		showHelpToastIfNeeded(activity, 11);
	}
	
	public void onClick_btnRecRight(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		setRecordingPaused(false);
	}
	
	public void onClick_btnStopLeft(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		handleStopCommand();
	}

	/**
	 * Stay is allowed only in subsession state 1 with no jump or stop flashing; the second tap
	 * while flashing confirms it.
	 */
	public void onClick_btnSpecStay(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (isRecording && !isScreenLocked && !isJumpFlashing && !isStopFlashing && subsessionState == 1) {
			if (!isStayFlashing) {
				handleStayCommand();
			} else {
				Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (confirmed)!");
				isSecondStay = true;
			}
		}
	}
	
	public void onClick_btnSpecStop(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		handleStopCommand();
	}
	
	/**
	 * Jump is also allowed in state 3, the state a confirmed stay writes.
	 */
	public void onClick_btnSpecJump(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (isRecording && !isScreenLocked && !isStayFlashing && !isStopFlashing && (subsessionState == 1 || subsessionState == 3)) {
			if (!isJumpFlashing) {
				handleJumpCommand();
			} else {
				Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (confirmed)!");
				isSecondJump = true;
			}
		}
	}

	/**
	 * nextVoice also checks the recording and lock state itself.
	 */
	public void onClick_imgNextVoice(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isRecording) {
			nextVoice(); 
		}
	}

	public void onClick_imgPrevVoice(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		prevVoice();
	}

	/**
	 * Toggles the rolling preference; the upper dial background shows the new setting.
	 */
	public void onClick_layHandleRotation(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked) {
			if (PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true)) {
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, false);
				setTachimeterAppearance();
			}
			else {
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
				setTachimeterAppearance();
			}
		}	
	}
	
	/**
	 * Changing the training type is possible only while idle and unlocked.
	 */
	public void onClick_btnTrainingList(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked && !isRecording) {
			Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
    
	/**
	 * Cycles the map view: with the dial visible, the dial hides and the map follows GPS; with a
	 * summary or chart open, that view closes and the map is shown; with the map shown, the dial
	 * returns.
	 */
	public void onClick_btnGPS(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked && !isStopFlashing) {
			if (isRecording) {
				manageQualitySignals(true);
			}

			if (tachimeterLayout.getVisibility() == View.VISIBLE) { 
				tachimeterLayout.setVisibility(View.INVISIBLE);
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				mapFragment.inGps = true;
			} else {
				if (isSummaryShow) {
					hideFragment();
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					tachimeterLayout.setVisibility(View.INVISIBLE);
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					mapFragment.inGps = true;
				} else {
					if (isChartShow) {
						hideFragment();
						btnGraph.setImageResource(R.drawable.ic_graph_on);
						tachimeterLayout.setVisibility(View.INVISIBLE);
						btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
						mapFragment.inGps = true;
					} else {
						tachimeterLayout.setVisibility(View.VISIBLE);
						btnGPS.setImageResource(R.drawable.ic_gps_on);
						mapFragment.inGps = false;
					}
				}
			}
		}
	}
	
	/**
	 * The chart is available only while recording; it receives the dial layout's bottom edge and
	 * replaces the pager content, and a second tap returns to the map.
	 */
	public void onClick_btnGraph(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		if (!isScreenLocked && !isStopFlashing && isRecording) {
			if (!isChartShow) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = false;
				isChartShow = true;
				btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_summary_on);

				manageQualitySignals(false);

				fragmentBundle = new Bundle();
				fragmentBundle.putInt("Bottom", tachimeterLayout.getBottom());
				FragmentTransaction ft = fm.beginTransaction();
				fragmentChart = (RealTimeChartFragment) Fragment.instantiate(activity, RealTimeChartFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentChart);
				ft.commit();
			} else {
				hideFragment();
				btnGraph.setImageResource(R.drawable.ic_graph_on);

				if (isRecording) {
					manageQualitySignals(true);
				}				
			}
		}
	}
	
	/**
	 * The summary gets the screen height minus the lock area and the bottom button bar; the graph
	 * icon stays off when idle because the chart needs a recording.
	 */
	public void onClick_btnSummary(View view) {
		counterSecsToAutolockScreen = 0;
		counterSecsToDarkenScreen = 0;
		
		if (!isScreenLocked && !isStopFlashing) {
			if (!isSummaryShow) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = true;
				isChartShow = false;
				
				if (isRecording) {
					btnGraph.setImageResource(R.drawable.ic_graph_on);
				}
				else {
					btnGraph.setImageResource(R.drawable.ic_graph_off);
				}
				
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
				
				manageQualitySignals(false);
				fragmentBundle = new Bundle();
				Display display = getWindowManager().getDefaultDisplay();
				int screenHeight = display.getHeight();
				screenHeight = (screenHeight - layUnlockScreen.getHeight()  - layButtonOption.getHeight());
				
				fragmentBundle.putInt("ScreenHeight", screenHeight);
				
				FragmentTransaction ft = fm.beginTransaction();
				fragmentSummary = (RealTimeSummaryFragment) Fragment.instantiate(activity, RealTimeSummaryFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentSummary);
				ft.commit();
			} else {
				hideFragment();
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				if (isRecording) {
					manageQualitySignals(true);
				}
			}
		}
	}

	/**
	 * Tapping the dark overlay removes it and restarts the darkening count.
	 */
	public void onClick_layTouchToUnlock(View view) {
		manageScreenBrightness(false);
	}
	
    /**
     * Routes the service's broadcasts by action: realtime values, heart rate, cadence,
     * announcement requests and automatic pause changes. Missing extras read as 0 or false, so an
     * automatic pause broadcast without "state" resumes the recording.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            if (intent.getAction().equals("recording_current_values3")) {
                float currentSpeed = intent.getFloatExtra("speed", 0);
                float currentPower = intent.getFloatExtra("power", 0);
                float currentCalories = intent.getFloatExtra("calories", 0);
                float currentPartialDistance = intent.getFloatExtra("partialDistance", 0);
                int currentAltitude = intent.getIntExtra("altitude", 0);

            	propagateRelatimeMeasuresWhileRecording(currentSpeed, currentPower, currentCalories, currentPartialDistance, currentAltitude);
            }
            else if (intent.getAction().equals("recording_show_toast_message3")) {
                int messageCode = intent.getIntExtra("message", 0);
                int param1 = intent.getIntExtra("param1", 0);
                int param2 = intent.getIntExtra("param2", 0);
                long param3 = intent.getLongExtra("param3", 0);
            	propagateVoiceAnnouncement(messageCode, param1, param2, param3);
            }
            else if (intent.getAction().equals("recording_hr_values3")) {
                int currentHeartrate = intent.getIntExtra("heartrate", 0);
            	propagateHeartrateWhileRecording(currentHeartrate);
            }
            else if (intent.getAction().equals("recording_cad_values3")) {
                int currentCadence = intent.getIntExtra("cadence", 0);
            	propagateCadenceWhileRecording(currentCadence);
            }
            else if (intent.getAction().equals("automatic_pause_manager3")) {
            	boolean state = intent.getBooleanExtra("state", false);
            	setRecordingPaused(state);
            }
        }
    }

}
