/*
 * Runs one recorded fitness test: a spoken countdown, then a one-second loop that splits elapsed
 * time into samples of fixed length, raises the target value after each sample, stores each
 * finished sample through the provider utilities and asks the user for heart rate (plus lactic
 * acid in one mode) in a dialog. All periodic work shares one Timer. The countdown,
 * stop-confirmation, recording and final-dialog tasks post their bodies to main-thread Handlers,
 * while the heart-rate and speed-check tasks run on the Timer thread and pass UI changes to
 * runOnUiThread. Outdoor tests also take GPS fixes, filter them on a single-thread executor and
 * average them into the speed dial. A slide lock guards the REC/STOP button, stopping needs a
 * second press within five seconds, and speech gives way to phone calls.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.SoundManager;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.content.TDSensor.SensorState;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.service.TDTrainerLocationManager;
import ch.bribedex.sphmtb.service.sensor.AntPlusHeartManager;
import ch.bribedex.sphmtb.service.sensor.BluetoothLEControllerHRM;
import ch.bribedex.sphmtb.service.sensor.SensorManagerFactory;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.stats.DoubleBuffer;
import ch.bribedex.sphmtb.util.AudioUtils;
import ch.bribedex.sphmtb.util.DialogUtils;
import ch.bribedex.sphmtb.util.LocationUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainTestActivity extends SherlockFragmentActivity implements OnSeekBarChangeListener, OnInitListener {

	private static final String TAG = "SPH." + MainTestActivity.class.getSimpleName();

	/**
	 * Set to this in onCreate and used wherever an Activity or Context is needed, including inside
	 * anonymous classes.
	 */
	@SuppressWarnings("hiding")
	private Activity activity;
	/**
	 * Custom dial views sized from tachimeterSopra in onWindowFocusChanged. The external pair
	 * shows speed, and the internal one shows heart rate. Each target dial shows samplesValue: the
	 * internal target for testType 2, the external target otherwise.
	 */
	private TachimeterManager tachimeterCountdown, tachimeterInternal, tachimeterExternal, tachimeterInternalTarget, tachimeterExternalTarget;
	private ImageView tachimeterSopra;
	private TextView tvCountdown, tvTimer, tvTestType, tvTestSamplesCount;
	private TextView tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU;
	private RelativeLayout layCenterData, layExtraData;
	/**
	 * Pixel inset for the external dials. Their left and top sit at 8, the right edge at the upper
	 * image's width minus 8, and the bottom at its height plus 16.
	 */
	private final int BORDER = 8;
	/**
	 * Set by setTachimeterAppearance from onResume. The heart-rate task only writes to the
	 * internal dial and its label while this is true.
	 */
	private boolean isHeartrateTachimeterShown = false;
	private TDSensorManager tdSensorManager;
	private AntPlusHeartManager antPlusHeartRateManager;
	private BluetoothLEControllerHRM bltLEHRMController;
	/**
	 * -1 means no test was passed in; the REC button then only shows a toast, and the recording
	 * loop cancels itself.
	 */
	private long testId = -1;
	/**
	 * isStopFlashing covers the window after the first STOP press, and isSecondStop holds the
	 * confirming press until the next stop tick reads it. isTestComplete becomes true at five
	 * samples or at the last sample, and decides whether a stop keeps the data or resets the test.
	 */
	private boolean isRecording = false, isRecordingPaused = false, isStopFlashing = false, isSecondStop = false, isTestComplete = false, isScreenLocked = false;
	/**
	 * Slide-lock checkpoints, set in order by onProgressChanged and cleared together on a
	 * successful unlock. isCountdown blocks unlocking while the start countdown runs.
	 */
	private boolean isFirstCheckpointDone = false, isSecondCheckpointDone = false, isAllCheckpointDone = false, isCountdown = false;
	private ActionBar actionBar;
	private ImageButton btnRecStop, btnLockUnlockSx, btnLockUnlockDx;
	private SeekBar sbLocker;
	private int[] colorArray;
	/**
	 * The slider rests at this midpoint, and an unlock needs the thumb released more than 30 steps
	 * away from it.
	 */
	private static final int ZERO_PROGRESS = 50; // Values from 0 to 100
	/**
	 * With 250 ms stop ticks this is reached after 20 ticks.
	 */
	private static final int STOP_CONFIRMATION_TIME = 5; // Values in seconds: time for display confirmation permission to stop (5s)
	/**
	 * Countdown tick in milliseconds. Each displayed number lasts 37 ticks, about 1036 ms.
	 */
	private static final long PLAYING_UPDATE_PERIOD = 28;
	/**
	 * Stop-confirmation tick in milliseconds; the STOP image alternates on each tick.
	 */
	private static final long STOPPING_UPDATE_PERIOD = 250;
	/**
	 * A single Timer thread runs every TimerTask in this class. onDestroy cancels it, and a
	 * cancelled java.util.Timer refuses further schedule calls.
	 */
	private final Timer timer = new Timer();
	/**
	 * handlerTimer2 carries only the recording loop. backActivity clears only handlerTimer, so
	 * queued recording posts are not removed there.
	 */
	private Handler handlerTimer, handlerTimer2;
	private TimerTask timeStartingTask, timeStoppingTask, timeRecordingTask, timeWaitingLastDialogTask, heartrateReadingTask;
	/**
	 * counterCountdown counts whole countdown steps and counterSlice counts the 28 ms ticks inside
	 * one step (0 to 36). counterStop counts 250 ms stop ticks. numberDim is the countdown text
	 * size. counterPausedTime counts seconds of the current pause, and counterDialogExpiration
	 * counts seconds spent waiting for the final dialog.
	 */
	private int color, counterCountdown, counterSlice, counterStop, numberDim = 28, counterPausedTime = 0, counterDialogExpiration = 0;
	/**
	 * measureUnits 0 shows km/h and any other value shows mph in the labels. samplesNumber is the
	 * planned sample count and samplesDuration the seconds per sample, both loaded in
	 * startRecordingTest.
	 */
	private int measureUnits = 0, samplesNumber, samplesDuration;
	/**
	 * Completed samples; the on-screen label shows this value plus one as the running sample.
	 */
	private int executedSamplesCounter;
	/**
	 * Seconds from SystemUtils.getCurrentTimeSecs. stopTime is written to the test in
	 * stopRecordingTestStep2.
	 */
	private long startTime, stopTime;
	/**
	 * totalTime is the displayed recording time: now minus startTime minus totalPausedTime.
	 * totalPausedTime grows by one on each paused tick, which freezes the clock during pauses.
	 */
	private long totalTime, totalPausedTime;
	/**
	 * Row ids of the first and last stored samples, written to the test as its id range; -1 until
	 * a sample is inserted.
	 */
	private long firstSampleId = -1, lastSampleId = -1;
	/**
	 * Row of the most recently inserted sample. Values typed after that sample finished are
	 * written into this row when the next sample finishes or the test ends.
	 */
	private long prevTestSampleId = -1;
	private Test recordingTest;
	private TDTrainerLocationManager tdtLocationManager;
	private Location lastLocation;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	/**
	 * Current target. It starts at the test's samples offset and grows by the samples increment
	 * after each sample. It is multiplied by 3.6 or 2.23693629 for km/h or mph, so speed targets
	 * are in m/s; for testType 2 it is shown as watts.
	 */
	private float samplesValue = 0;
	/**
	 * 0 means no pause between samples. -1 pauses until the dialog is confirmed and REC is
	 * pressed. A positive value pauses for that many one-second ticks.
	 */
	private int samplesPause = 0;
	/**
	 * testMode 2 selects the Mader dialog and any other value the Conconi dialog.
	 */
	private byte testMode = 0;
	/**
	 * testType 2 selects the power display; any other value selects heart rate.
	 */
	private byte testType = 0;
	/**
	 * testLocation 2 enables GPS, the heart-rate task and the speed check.
	 */
	private byte testLocation = 0;
	@SuppressWarnings("unused")
	private boolean isDialogPressed = false, isReadyToContinue = false;
	/**
	 * Kept so the recording loop can dismiss a still-open dialog once a timed pause ends.
	 */
	TestSampleValuesMaderDialog maderValuesDialog = null;
	TestSampleValuesConconiDialog conconiValuesDialog = null;
	private PowerManager powerManager;
	/**
	 * Cleared in onPause and set in onResume. Sample dialogs are shown only while this is true and
	 * the screen is on.
	 */
	private boolean isAppForeground = true;
	/**
	 * Values from the latest dialog OK. A 0 means not entered; when both are 0 no row is updated.
	 * Both are reset after each sample insert.
	 */
	private float insertedLacticAcid = 0;
	private int insertedHeartrate = 0;
	/**
	 * Receives GPS speeds in m/s from onTestLocationChangedAsync. The speed dial and the
	 * fifteen-second check read its advanced average.
	 */
	private DoubleBuffer speedBuffer = new DoubleBuffer(5);
	/**
	 * Receives one heart-rate reading per valid second from the heart-rate task; its plain average
	 * drives the internal dial.
	 */
	private DoubleBuffer heartrateBuffer = new DoubleBuffer(3);
	/**
	 * Message codes dispatched by executeVoiceAnnouncement.
	 */
	public final int MSG_SUBSESSION_MIN_SPEED_EXCEEDED = 0;
	public final int MSG_SUBSESSION_MAX_SPEED_EXCEEDED = 1;
	public final int MSG_GPS_COUPLED = 2;
	public final int MSG_SAMPLE_INFO = 3;
	public final int MSG_SAMPLE_COMPLETED = 4;
	public final int MSG_TEST_COMPLETED = 5;
	/**
	 * With samplesValue 8 the accepted band is 3 to 13, in the same m/s as the GPS speeds in
	 * speedBuffer.
	 */
	public final float THRESHOLD_HALF_WIDTH = 5; // Half width of the accepted range around the sample value
	/**
	 * Largest accepted fix accuracy, read from preferences with default 15, and only for tests
	 * with location 2. With 15, a fix reporting accuracy 20 is dropped.
	 */
	private int minRequiredAccuracy;
	/**
	 * 1 uses the system sensor manager, created in startRecordingTest. 2 uses a Bluetooth LE
	 * controller and 3 an ANT+ manager, both started in onCreate. With any other value the
	 * heart-rate task never adds a reading.
	 */
	private int protocolHRMComunicationType;
	/**
	 * Created for each outdoor recording. Its single thread handles GPS fixes one at a time in
	 * arrival order.
	 */
	private ExecutorService executorService;
	/**
	 * Set to true before each countdown, so the first accepted fix of a run announces the GPS
	 * coupling once.
	 */
	private boolean isFirstGpsLocation = true;
	private TextToSpeech tts;
	private boolean isPartOfFlow; // If true: additional announcements will come next
	private AudioManager audioManager;
	private boolean isSpeechAllowed; // If false, no voice messages are allowed (for example during a phone call)
	/**
	 * Modes for unlockScreen, choosing whether the central button shows REC or STOP.
	 */
	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_STOP_BUTTON = 1;

	/**
	 * Reads user preferences, starts the chosen Bluetooth LE or ANT+ heart-rate sensor, binds the
	 * views, pads the data layouts by screen size and loads the labels for the test named by the
	 * testId extra. Without extras it opens the test history and finishes instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_test);
		System.gc();

		activity = this;

		// Loading the measure units for the user
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The engine initialises asynchronously and reports to onInit, which sets the language,
		// the rate and the completion listener.
		tts = new TextToSpeech(this, this);

		protocolHRMComunicationType = PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key, 1);
		// Protocol 1 is not started here; its system sensor manager is obtained only when
		// recording starts.
		if (protocolHRMComunicationType == 2) {
			bltLEHRMController = new BluetoothLEControllerHRM();
			bltLEHRMController.startSensor(activity);
		} else if (protocolHRMComunicationType == 3) {
			antPlusHeartRateManager = new AntPlusHeartManager();
			antPlusHeartRateManager.startHeartSensor(activity);
		}

		this.tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterCountdown);
		tachimeterSopra = (ImageView) activity.findViewById(R.id.aMainTest_tachimeterUpper);

		tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterPower);
		tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterSpeed);
		tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterPowerTarget);
		tachimeterExternalTarget = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterSpeedTarget);

		tvTimer = (TextView) activity.findViewById(R.id.aMainTest_lblTimer);
		tvCountdown = (TextView) activity.findViewById(R.id.aMainTest_lblCountdown);
		tvCountdown.setVisibility(View.INVISIBLE);
		tvTestType = (TextView) activity.findViewById(R.id.aMainTest_lblTestType);
		tvTestSamplesCount = (TextView) activity.findViewById(R.id.aMainTest_lblTestSample);

		sbLocker = (SeekBar) findViewById(R.id.aMainTest_sbUnlock);
		sbLocker.setOnSeekBarChangeListener(this);

		btnRecStop = (ImageButton) findViewById(R.id.aMainTest_btnRecStop);
		btnLockUnlockSx = (ImageButton) findViewById(R.id.aMainTest_lockScreenSx);
		btnLockUnlockDx = (ImageButton) findViewById(R.id.aMainTest_lockScreenDx);

		layCenterData = (RelativeLayout) activity.findViewById(R.id.aMainTest_layCenterData);
		layExtraData = (RelativeLayout) activity.findViewById(R.id.aMainTest_layExtraData);

		tvSpeedNow = (TextView) activity.findViewById(R.id.aMainTest_lblSpeedNow);
		tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMainTest_lblSpeedNowMU);
		tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMainTest_lblPowerHeartNow);
		tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMainTest_lblPowerHeartNowMU);

		// Masking screenLayout keeps only the size bits. Large and xlarge screens get 15 dp above
		// and below the centre data, normal screens 10 dp, and small or undefined sizes none.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				layCenterData.setPadding(0, SystemUtils.getPixelsFromDp(activity, 15), 0, SystemUtils.getPixelsFromDp(activity, 15));
				layExtraData.setPadding(SystemUtils.getPixelsFromDp(activity, 30), 0, 0, 0);
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				layCenterData.setPadding(0, 0, 0, 0);
				layExtraData.setPadding(SystemUtils.getPixelsFromDp(activity, 10), 0, 0, 0);
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				layCenterData.setPadding(0, SystemUtils.getPixelsFromDp(activity, 10), 0, SystemUtils.getPixelsFromDp(activity, 10));
				layExtraData.setPadding(SystemUtils.getPixelsFromDp(activity, 30), 0, 0, 0);
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				layCenterData.setPadding(0, SystemUtils.getPixelsFromDp(activity, 15), 0, SystemUtils.getPixelsFromDp(activity, 15));
				layExtraData.setPadding(SystemUtils.getPixelsFromDp(activity, 30), 0, 0, 0);
				break;
			default:
				layCenterData.setPadding(0, 0, 0, 0);
		    	layExtraData.setPadding(SystemUtils.getPixelsFromDp(activity, 10), 0, 0, 0);
		}

		// Starts unlocked with REC showing, so the slider stays hidden until the user locks the
		// screen.
		unlockScreen(SHOW_REC_BUTTON);

		handlerTimer = new Handler();
		handlerTimer2 = new Handler();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			testId = extras.getLong("ch.bribedex.sphmtb.extra.testId");

			// Mode 1 is labelled Conconi and any other mode Mader, while the dialog choice
			// elsewhere tests for mode 2.
			if (tdtrainerProviderUtils.getTest(testId).getTestMode() == 1)
				tvTestType.setText(R.string.test_list_method_conconi);
			else
				tvTestType.setText(R.string.test_list_method_mader);

			// Shows the running sample as "1", the localized separator and the planned count, the
			// same form the recording loop updates.
			tvTestSamplesCount.setText("1 " + getString(R.string.test_sample_number) + " " + tdtrainerProviderUtils.getTest(testId).getSamplesCount());

			// Only location-2 tests get a location manager. With any other location it stays null,
			// and the register and unregister methods only log.
			if (tdtrainerProviderUtils.getTest(testId).getTestLocation() == 2) {
				this.tdtLocationManager = new TDTrainerLocationManager(this);
				this.minRequiredAccuracy = PrefUtils.getInt(this, R.string.min_required_accuracy_key, 15);
			}
		} else {
			Intent intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "TestHistory");
			activity.startActivity(intent);
			activity.finish();
		}

		// Speech is allowed until the phone listener reports a call state other than idle.
		isSpeechAllowed = true;
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Sizes the dials here because tachimeterSopra has its laid-out size by the time the window
	 * gains focus. It runs on every focus change, and the dials are reset to zero only when not
	 * recording, so live values survive. Example with a 700 by 700 image: the internal dials span
	 * 95,95 to 600,600, and the countdown dial spans 233,233 to 467,467.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		tachimeterExternal.setDimension(BORDER, BORDER, (tachimeterSopra.getWidth() - BORDER), (tachimeterSopra.getHeight() + BORDER + BORDER));
		if (!isRecording)
			tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();

		tachimeterExternalTarget.setDimension(BORDER, BORDER, (tachimeterSopra.getWidth() - BORDER), (tachimeterSopra.getHeight() + BORDER + BORDER));

		tachimeterInternal.setDimension(Math.round(tachimeterSopra.getWidth() / 7f - 5f), Math.round(tachimeterSopra.getHeight() / 7f - 5f), Math.round(tachimeterSopra.getWidth() * 6 / 7f), Math.round(tachimeterSopra.getHeight() * 6 / 7f));
		if (!isRecording)
			tachimeterInternal.updateInternalTachimeter(0, 0);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();

		// Uses the same bounds as the internal dial so the target draws over it.
		tachimeterInternalTarget.setDimension(Math.round(tachimeterSopra.getWidth() / 7f - 5f), Math.round(tachimeterSopra.getHeight() / 7f - 5f), Math.round(tachimeterSopra.getWidth() * 6 / 7f), Math.round(tachimeterSopra.getHeight() * 6 / 7f));

		tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth() / 3f), Math.round(tachimeterSopra.getHeight() / 3f), Math.round(tachimeterSopra.getWidth() * 2 / 3f), Math.round(tachimeterSopra.getHeight() * 2 / 3f));
		tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterCountdown.invalidate();
	}

	/**
	 * Back is ignored during a recording. Otherwise it deletes the test through backActivity.
	 */
	@Override
	public void onBackPressed() {
		if (!isRecording)
			backActivity();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Keeps the screen on and picks the dial set. testType 2 labels the internal slot in watts;
	 * any other type marks the heart-rate dial as shown and labels it as heart rate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isAppForeground = true;
		enableScreenAlwaysOn(true);

		if (tdtrainerProviderUtils.getTest(testId).getTestType() == 2) {
			setTachimeterAppearance(0);
			tvSpeedNowMU.setText(measureUnits != 0 ? R.string.unit_mile_per_hour : R.string.unit_kilometer_per_hour);
			tvPowerHeartNowMU.setText(R.string.unit_watt_ext);
		} else {
			setTachimeterAppearance(1);
			tvSpeedNowMU.setText(measureUnits != 0 ? R.string.unit_mile_per_hour : R.string.unit_kilometer_per_hour);
			tvPowerHeartNowMU.setText(R.string.unit_heartrate);
		}
	}

	/**
	 * Clearing the flag keeps sample dialogs from being shown while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isAppForeground = false;
	}

	/**
	 * Releases the screen flag, the phone listener, the shared Timer (which ends every task),
	 * pending handler posts, GPS, the executor, speech and whichever heart-rate source the
	 * protocol selected. The optional parts are null-checked.
	 */
	@Override
	public void onDestroy() {
		enableScreenAlwaysOn(false);
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		timer.cancel();
		handlerTimer.removeCallbacksAndMessages(null);
		handlerTimer2.removeCallbacksAndMessages(null);
		if (tdtLocationManager != null) {
			tdtLocationManager.close();
			tdtLocationManager = null;
		}

		if (executorService != null)
			executorService.shutdown();

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		if (protocolHRMComunicationType == 1) {
			if (tdSensorManager != null) {
				SensorManagerFactory.releaseSystemSensorManager();
				tdSensorManager = null;
			}
		} else if (protocolHRMComunicationType == 2) {
			if (bltLEHRMController != null) {
				bltLEHRMController.stopSensor();
				bltLEHRMController = null;
			}
		} else if (protocolHRMComunicationType == 3) {
			if (antPlusHeartRateManager != null) {
				antPlusHeartRateManager.stopHeartSensor();
				antPlusHeartRateManager = null;
			}
		}

		super.onDestroy();
	}

	/**
	 * Leaves without keeping the test. It cancels a running countdown, sets the equipment's
	 * outdoor test id to -1 for a location-2 test, marks and deletes the test row, then opens the
	 * test history and finishes.
	 */
	private void backActivity() {
		// Cancelling the task before clearing handlerTimer stops new countdown ticks from being
		// posted after the queue is emptied.
		if (timeStartingTask != null) {
			timeStartingTask.cancel();
			timeStartingTask = null;
		}
		handlerTimer.removeCallbacksAndMessages(null);
		Test deletingTest = tdtrainerProviderUtils.getTest(testId);
		if (deletingTest.getTestLocation() == 2) {
			Equipment equipment = tdtrainerProviderUtils.getEquipment(deletingTest.getEquipmentId());
			equipment.setTestOutdoorId(-1);
			tdtrainerProviderUtils.updateEquipment(equipment);
		}

		Log.d(TAG, "Deleting test: " + testId);
		tdtrainerProviderUtils.markForDeleteTest(testId);
		tdtrainerProviderUtils.executeDeleteTest(testId);

		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(intent);
		activity.finish();
	}
	private void enableScreenAlwaysOn(boolean isStart){
		if (isStart)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Called by the countdown task once its count drops below zero. It takes the heart-rate
	 * source, releases the audio focus held for the countdown, shows the ongoing notification,
	 * clears every per-run counter and loads the plan from the stored test. It then starts the
	 * one-second recording loop and speaks the first target.
	 */
	private void startRecordingTest() {
		Log.i(TAG, "Avvio la registrazione del test...");
		lastLocation = null;

		isRecording = true;

		// The Bluetooth LE and ANT+ objects are rebuilt here only if an earlier stop released
		// them.
		if (protocolHRMComunicationType == 1) {
			tdSensorManager = SensorManagerFactory.getSystemSensorManager(this);
		} else if (protocolHRMComunicationType == 2) {
			if (bltLEHRMController == null) {
				bltLEHRMController = new BluetoothLEControllerHRM();
				bltLEHRMController.startSensor(activity);
			}
		} else if (protocolHRMComunicationType == 3) {
			if (antPlusHeartRateManager == null) {
				antPlusHeartRateManager = new AntPlusHeartManager();
				antPlusHeartRateManager.startHeartSensor(activity);
			}
		}

		// Passing null matches the requestAudioFocus(null, ...) call made when the countdown
		// started.
		int result = audioManager.abandonAudioFocus(null);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
			Log.w(TAG, "Failed to relinquish audio focus.");

		showRecordingNotification(true);

		tvCountdown.setVisibility(View.INVISIBLE);
		tachimeterCountdown.setVisibility(View.INVISIBLE);
		tvTimer.setVisibility(View.VISIBLE);
		tvTestSamplesCount.setVisibility(View.VISIBLE);
		tvTestType.setVisibility(View.VISIBLE);
		tvTimer.setTextColor(getResources().getColor(R.color.white1));
		layExtraData.setVisibility(View.VISIBLE);
		actionBar.hide();

		// A recording started after a reset therefore begins again from sample 1 with empty ids
		// and no pause.
		startTime = 0;
		stopTime = 0;
		totalTime = 0;
		totalPausedTime = 0;
		firstSampleId = -1;
		lastSampleId = -1;
		prevTestSampleId = -1;
		executedSamplesCounter = 0;
		isRecordingPaused = false;
		isReadyToContinue = false;
		recordingTest = tdtrainerProviderUtils.getTest(testId);
		samplesDuration = recordingTest.getSamplesDuration();
		samplesNumber = recordingTest.getSamplesCount();
		samplesValue = recordingTest.getSamplesOffset();
		samplesPause = recordingTest.getPauseDuration();
		testMode = recordingTest.getTestMode();
		testType = recordingTest.getTestType();
		testLocation = recordingTest.getTestLocation();

		// Taken after the plan is loaded, so the clock starts at the moment recording begins.
		startTime = SystemUtils.getCurrentTimeSecs();

		tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);

		// Draws the first target: watts on the internal target for testType 2, speed otherwise.
		// For example, samplesValue 5 shows 18 km/h or about 11.18 mph.
		if (testType == 2) {
			tachimeterInternalTarget.updateInternalTargetTachimeter(samplesValue, 0);
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		} else {
			tachimeterExternalTarget.updateExternalTachimeter(measureUnits == 1 ? (float) (samplesValue * 2.23693629) : (float) (samplesValue * 3.6), measureUnits, true);
			tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternalTarget.invalidate();
		}

		// Per un test outdoor avvia la lettura del battito e il controllo della velocità
		if (testLocation == 2) {
			// Outdoor runs start the heart-rate task and the 15-second speed check. Any old
			// executor is shut down and replaced, so GPS work starts on a fresh thread.
			startOneSecondPeriodicTask();
			startFifteenSecondsPeriodicTask();
			if (executorService != null)
				executorService.shutdown();
			executorService = Executors.newSingleThreadExecutor();
		}

		launchRecordingTimeTask();
		executeVoiceAnnouncement(MSG_SAMPLE_INFO, 0);
	}

	/**
	 * First half of stopping, reached from a confirmed STOP or from the last sample. It ends
	 * recording, the notification, the speed check and, for location 2, GPS and heart-rate
	 * reading. The recording loop stops itself on its next tick because isRecording is now false.
	 * A completed test opens the final dialog and waits; otherwise the test is reset for a fresh
	 * start.
	 */
	private void stopRecordingTestStep1() {
		Log.i(TAG, "Stoppo la registrazione del test...");
		isRecording = false;
		showRecordingNotification(false);

		stopFifteenSecondsPeriodicTask();

		stopTime = SystemUtils.getCurrentTimeSecs();

		// If it is an outdoor test, I release the GPS.
		if (testLocation == 2) {
			// Stop the LocationListener.
			lastLocation = null;
			unregisterLocationListener();
			Log.i(TAG, "Location listener stopped...");

			stopOneSecondPeriodicTask();
		}

		if (isTestComplete) {
			// Display the dialog and save the data collected by the user.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("dialog");
			if (prev != null)
				ft.remove(prev);
			ft.addToBackStack(null);

			// Display the dialog only if the app is in foreground and the screen is ON.
			if (isAppForeground && powerManager.isScreenOn()) {
				if (testMode == 2) {
					maderValuesDialog = new TestSampleValuesMaderDialog();
					maderValuesDialog.passData((MainTestActivity) activity);
					maderValuesDialog.show(ft, "dialog");
				} else {
					conconiValuesDialog = new TestSampleValuesConconiDialog();
					conconiValuesDialog.passData((MainTestActivity) activity);
					conconiValuesDialog.show(ft, "dialog");
				}
			}
			// Clearing isDialogPressed makes the wait depend on a press of this final dialog or on
			// the timeout.
			counterDialogExpiration = 0;
			isDialogPressed = false;
			launchWaitingLastDialogTask();
		} else {
			// Fewer than five samples: the stored test is reset, the user is told, and the screen
			// returns to zero with the lock buttons and action bar visible for a new countdown.
			Log.i(TAG, "Resetting the test: " + recordingTest.getId());
			showTestResetAlert();

			tdtrainerProviderUtils.resetTest(recordingTest.getId());

			tvTimer.setText("00:00:00");
			tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
			tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternal.invalidate();

			executedSamplesCounter = 0;
			tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);

			tvPowerHeartNow.setText("0");
			tvSpeedNow.setText("0");

			tachimeterInternal.updateInternalTachimeter(0, 0);
			tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternal.invalidate();

			btnLockUnlockSx.setVisibility(View.VISIBLE);
			btnLockUnlockDx.setVisibility(View.VISIBLE);
			actionBar.show();
		}
	}

	/**
	 * Second half of stopping, called by the waiting task. It writes the last dialog values,
	 * stores the executed count, start and stop times and sample id range on the test, releases
	 * the heart-rate source and opens the sample list for this test. It finishes the activity, so
	 * onDestroy releases the rest.
	 */
	private void stopRecordingTestStep2() {
		completeLastTestSample();
		// Stores the count actually run, so a stop after 7 of 12 planned samples saves 7.
		recordingTest.setSamplesCount(executedSamplesCounter);
		recordingTest.setStartTimestamp(startTime);
		recordingTest.setStopTimestamp(stopTime);
		recordingTest.setFirstId(firstSampleId);
		recordingTest.setLastId(lastSampleId);
		tdtrainerProviderUtils.updateTest(recordingTest);

		if (protocolHRMComunicationType == 1) {
			if (tdSensorManager != null) {
				SensorManagerFactory.releaseSystemSensorManager();
				tdSensorManager = null;
			}
		} else if (protocolHRMComunicationType == 2) {
			if (bltLEHRMController != null) {
				bltLEHRMController.stopSensor();
				bltLEHRMController = null;
			}
		} else if (protocolHRMComunicationType == 3) {
			if (antPlusHeartRateManager != null) {
				antPlusHeartRateManager.stopHeartSensor();
				antPlusHeartRateManager = null;
			}
		}

		Intent intent = new Intent(activity, TestSamplesListActivity.class);
		intent.putExtra("SourceActivity", "MainTest");
		intent.putExtra("TestId", testId);
		activity.startActivity(intent);
		activity.finish();
	}
	/**
	 * Only 1 marks the heart-rate dial as shown; the background image is the same either way.
	 */
	private void setTachimeterAppearance(int tachimeterType) {
		if (tachimeterType == 1) {
			isHeartrateTachimeterShown = true;
		} else {
			isHeartrateTachimeterShown = false;
		}

		tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
	}

	/**
	 * Stores the sample just finished with its index, duration, target value and step, then writes
	 * the dialog values into the previous row. Example: when sample 3 completes, heart rate typed
	 * after sample 2 lands on sample 2's row, and sample 3 becomes prevTestSampleId.
	 */
	private void insertCompletedTestSample() {
		TestSample testSample = new TestSample();
		testSample.setSampleIndex(executedSamplesCounter);
		testSample.setSampleInterval(recordingTest.getSamplesDuration());
		testSample.setSampleValue(samplesValue);
		testSample.setSampleStep(recordingTest.getSamplesIncrement());
		testSample.setTestId(testId);
		Uri uri = tdtrainerProviderUtils.insertTestSample(testSample);
		// The new row id is taken from the last path segment of the Uri returned by the insert.
		long testSampleId = Long.valueOf(uri.getLastPathSegment());

		// Modify the last completed TestSample (for add eventually lactic and heartrate insert during the stop)
		if (prevTestSampleId != -1 && (insertedHeartrate != 0 || insertedLacticAcid != 0)) {
			TestSample prevTestSample = tdtrainerProviderUtils.getTestSample(prevTestSampleId);
			prevTestSample.setHeartrate(insertedHeartrate);
			prevTestSample.setLacticAcid(insertedLacticAcid);
			tdtrainerProviderUtils.updateTestSample(prevTestSample);
		}

		// Save this testSample establishing that is now the lastTestSample (the prev)
		prevTestSampleId = testSampleId;

		// Set only once per run; lastSampleId follows every insert.
		if (firstSampleId == -1)
			firstSampleId = testSampleId;
		lastSampleId = testSampleId;
	}

	/**
	 * Same write as in insertCompletedTestSample, applied to the final sample, whose values come
	 * from the last dialog with no later sample to trigger the write.
	 */
	private void completeLastTestSample() {
    	// Store the values inserted for the last completed sample
		if (prevTestSampleId != -1 && (insertedHeartrate != 0 || insertedLacticAcid != 0)) {
			TestSample prevTestSample = tdtrainerProviderUtils.getTestSample(prevTestSampleId);
			prevTestSample.setHeartrate(insertedHeartrate);
			prevTestSample.setLacticAcid(insertedLacticAcid);
			tdtrainerProviderUtils.updateTestSample(prevTestSample);
		}
	}

	/**
	 * Called by the dialogs' OK buttons, or with two empty strings when a user-paced pause has no
	 * visible dialog. Empty text becomes 0, which later means not entered. Setting isDialogPressed
	 * lets the paused loop offer REC and lets the final wait end. The target dial is then redrawn
	 * with samplesValue, which by then already holds the next target.
	 */
	final synchronized void communicationDialogToActivity (String lacticAcid, String heartrate) {
		isDialogPressed = true;
		insertedLacticAcid = !lacticAcid.isEmpty() ? Float.parseFloat(lacticAcid) : 0;
		insertedHeartrate = !heartrate.isEmpty() ? Integer.parseInt(heartrate) : 0;

		updateTargetTachimeter();
	}

	/**
	 * Resizes and redraws the target dial from the current samplesValue: the internal target for
	 * testType 2, the external target with unit conversion otherwise. Synchronized with the dialog
	 * callback that calls it.
	 */
	private synchronized void updateTargetTachimeter() {
		if (testType == 2) {
			tachimeterInternalTarget.setDimension(Math.round(tachimeterSopra.getWidth() / 7f), Math.round(tachimeterSopra.getHeight() / 7f), Math.round(tachimeterSopra.getWidth() * 6 / 7f), Math.round(tachimeterSopra.getHeight() * 6 / 7f));
			tachimeterInternalTarget.updateInternalTargetTachimeter(samplesValue, 0);
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		} else {
			tachimeterExternalTarget.setDimension(BORDER, BORDER, (tachimeterSopra.getWidth() - BORDER), (tachimeterSopra.getHeight() + BORDER + BORDER));
			tachimeterExternalTarget.updateExternalTachimeter(measureUnits == 1 ? (float) (samplesValue * 2.23693629) : (float) (samplesValue * 3.6), measureUnits, true);
			tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternalTarget.invalidate();
		}
	}

	/**
	 * The empty menu leaves the action bar with only its home button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	/**
	 * Home deletes the test through backActivity. During a recording the action bar is hidden, so
	 * this path is reached only when not recording.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				backActivity();
				break;
		}
		return false;
	}

	// ================================== METODI PER GESTIRE LA SCHERMATA ==================================

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Avanza un fattore fisso da ZERO_PROGRESS
		if (fromUser && (progress >= 40 && progress < 50 || progress > 50 && progress <= 60)) {
			// Three bands on each side of 50 must be crossed in order: 40 to 60 excluding 50, then
			// 30 to 40 or 60 to 70, then 20 to 30 or 70 to 80. Only user drags count. A drag from
			// 50 to 85 through 55, 65 and 75 sets all three flags; a move that skips a band leaves
			// its flag unset.
			isFirstCheckpointDone = true;
		} else if (fromUser && isFirstCheckpointDone && (progress >= 30 && progress < 40 || progress > 60 && progress <= 70)) {
			isSecondCheckpointDone = true;
		} else if (fromUser && isSecondCheckpointDone && (progress >= 20 && progress < 30 || progress > 70 && progress <= 80)) {
			isAllCheckpointDone = true;
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * On release the thumb snaps back to 50. It unlocks only when the screen is locked, all
	 * checkpoints are set, no countdown is running and the release point is past 80 or below 20,
	 * for example 85 after a full drag. The flags are then cleared and STOP or REC returns
	 * depending on isRecording.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		sbLocker = seekBar;

		if (isScreenLocked && isAllCheckpointDone && !isCountdown && (seekBar.getProgress() > 80 || seekBar.getProgress() < 20)) {
			Log.i(TAG, "Schermo sbloccato!");
			seekBar.setProgress(ZERO_PROGRESS);
			isFirstCheckpointDone = false;
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;
			// Chiamo unlockScreen mostrando il bottone STOP se si sta registrando, altrimenti il bottone REC:
			if (isRecording)
				unlockScreen(SHOW_STOP_BUTTON);
			else
				unlockScreen(SHOW_REC_BUTTON);
		} else 	{
			seekBar.setProgress(ZERO_PROGRESS);
		}
	}

	/**
	 * One button with four roles chosen by state: resume after a user-paced pause, start the
	 * countdown, open the stop-confirmation window, or confirm the stop. Every role needs the
	 * screen unlocked.
	 */
	public void onClick_btnRecStopTest(View v) {
		// Se stiamo mettendo in pausa il test ed il dialog è finito.
		if (!isScreenLocked && isDialogPressed && isRecordingPaused && isReadyToContinue) {
			btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
			lockScreen();
			isReadyToContinue = false;
			isDialogPressed = false;
			isRecordingPaused = false;
			tvTimer.setTextColor(getResources().getColor(R.color.white1));
			counterPausedTime = 0;
			totalPausedTime++;
		} else if (!isScreenLocked && !isRecording) {
			Log.i(TAG, "Avvio il countdown.");

			if (testId == -1) {
				Toast.makeText(activity, R.string.test_no_defined, Toast.LENGTH_SHORT).show();
			} else {
				Test startingTest = tdtrainerProviderUtils.getTest(testId);

				// Se il GPS non è attivo per un test all'aperto...
				if (startingTest.getTestLocation() == 2) {
					// getting GPS status
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					// An outdoor test cannot start with the GPS provider off; the user gets the
					// settings prompt instead.
					boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (!isGPSEnabled) {
						Log.e(TAG, "GPS controller not active. Recording aborted!");
						DialogUtils.showGpsSettingsAlert(activity);
						return;
					}
				}

				// If the battery level is low return an error message, block the registration.
				int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
				// A level of -1 does not block the start; only known levels below the constant do.
				if (batteryLevel < Constants.LEVEL_BATTERY_LOW && batteryLevel != -1) {
					Log.e(TAG, "Not enough battery charge. Recording aborted!");
					DialogUtils.showLowBatteryAlert(activity);
				} else {
					isCountdown = true;
					lockScreen();
					tvTimer.setVisibility(View.INVISIBLE);
					tvTestSamplesCount.setVisibility(View.INVISIBLE);
					tvTestType.setVisibility(View.INVISIBLE);
					layExtraData.setVisibility(View.INVISIBLE);
					// The longer countdown uses no colour array, so each number is drawn in the
					// fixed orange colour.
					if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
						counterCountdown = Constants.COUNTDOWN_LENGHT_LONG;

						colorArray = null;
					} else{
						counterCountdown = Constants.COUNTDOWN_LENGHT_STANDARD;

						colorArray = Constants.colorArray11;
					}

					// Slice 0 makes the first tick set the colour and speak the opening number.
					counterSlice = 0;
					tvCountdown.setVisibility(View.VISIBLE);
					tachimeterCountdown.setVisibility(View.VISIBLE);

					// Prepara le condizioni per il test outdoor
					if (startingTest.getTestLocation() == 2) {
						// GPS starts during the countdown. Fixes before recording are dropped:
						// onLocationChanged returns while the executor is null or shut down, and
						// the async handler ignores them while not recording.
						registerLocationListener();
						Log.d(TAG, "Location listener started...");
					}

					// Focus is held for the spoken countdown and released in startRecordingTest.
					int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
						Log.w(TAG, "Failed to request audio focus.");

					// Setting the flag that I'm initiating the countdown and set to allow the announcement of the message when arrives the first signal GPS
					isFirstGpsLocation = true;

					// Starts the timer's launcher thread.
					launchTestingCountdownTask();
				}
			}
		} else if (!isScreenLocked && isRecording && !isStopFlashing) {
			// The first STOP press opens a five-second window and hides the lock buttons during
			// it.
			Log.i(TAG, "Stop recording: flashing!");
			counterStop = 0;
			isStopFlashing = true;
			btnLockUnlockSx.setVisibility(View.INVISIBLE);
			btnLockUnlockDx.setVisibility(View.INVISIBLE);
			launchTestingStopTask();
		} else if (!isScreenLocked && isRecording && isStopFlashing) {
			// The second press only sets the flag; the stop itself happens on the next 250 ms
			// tick.
			Log.i(TAG, "Stop recording: received second stop...");
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
			isSecondStop = true;
		}
	}

	/**
	 * These buttons only lock. Unlocking goes through the slider.
	 */
	public void onClick_btnLockUnlockDxSxTest(View v) {
		if (!isScreenLocked)
			lockScreen();
	}

	/**
	 * Hides the central button and shows the slider at its centre, so no start, resume or stop can
	 * happen until the slide unlock succeeds.
	 */
	private void lockScreen() {
		isScreenLocked = true;

		btnRecStop.setVisibility(View.INVISIBLE);
		sbLocker.setVisibility(View.VISIBLE);

		// Sostituisco lo "stdLocker" di default con il mio che è più adatto all'applicazione.
		Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_standard);
		thumb.setBounds(new Rect(0, 0, (int) thumb.getIntrinsicWidth(), (int) thumb.getIntrinsicHeight()));
		sbLocker.setThumb(thumb);
		// Setting a different value first makes the following calls take effect even if max
		// already was 100 or progress already was 50, so the thumb is laid out again at the
		// centre.
		sbLocker.setMax(0);
		sbLocker.setMax(100);
		sbLocker.setProgress(0);
		sbLocker.setProgress(ZERO_PROGRESS);

		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
	}
	/**
	 * During a pause the lock buttons stay hidden, so the screen cannot be locked again until
	 * recording resumes.
	 */
	private void unlockScreen(int mode) {
		isScreenLocked = false;

		btnRecStop.setVisibility(View.VISIBLE);

		if (mode == SHOW_REC_BUTTON) {
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
		} else {
			btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
		}

		sbLocker.setVisibility(View.INVISIBLE);

		if (!isRecordingPaused) {
			btnLockUnlockSx.setVisibility(View.VISIBLE);
			btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
			btnLockUnlockDx.setVisibility(View.VISIBLE);
			btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);
		} else {
			btnLockUnlockSx.setVisibility(View.INVISIBLE);
			btnLockUnlockDx.setVisibility(View.INVISIBLE);
		}
	}
	// ================================== FINE METODI PER GESTIRE LA SCHERMATA ==================================

	// ================================== METODI PER GESTIRE I TIMER DI SISTEMA ==================================
	private void launchTestingCountdownTask() {
		// Runs every 28 ms while timeStartingTask is set; the null check stops a second call from
		// scheduling a parallel countdown. Each number lasts 37 ticks (counterSlice 0 to 36). On
		// the first tick it picks the colour and may speak, the text grows by 2 per tick from 30,
		// and the dial fills by counterSlice. After GO has shown, counterCountdown drops below 0
		// and recording starts.
		if (timeStartingTask == null) {

			timeStartingTask = new TimerTask() {

				@Override
				public void run() {
					handlerTimer.post(new Runnable() {

						@Override
						public void run() {
							// The colour index rises as the count falls. With an array of length
							// n, counterCountdown n-1 uses index 0 and 0 uses index n-1, so a
							// coloured countdown must start below n.
							if (counterSlice == 0 && counterCountdown >= 0) {
								if (colorArray != null)
									color = getResources().getColor(colorArray[colorArray.length - counterCountdown - 1]);
								else
									color = getResources().getColor(R.color.orangeBkg);

								numberDim = 28;

								// Speak the countdown if is near the end (<= 10) or at decades
								if (counterCountdown <= 10 || counterCountdown % 10 == 0) {
									if (counterCountdown != 0)
										speakAnnouncement(Integer.toString(counterCountdown), true, true);
									else
										speakAnnouncement(getString(R.string.various_go), true, true);
								}
							}
							// The count drops only after all 37 slices of the current number have
							// been drawn.
							if (counterSlice == 36) {
								counterSlice = 0;
								counterCountdown--;
							} else
								counterSlice++;

							// The !isRecording check together with the null-set task keeps
							// startRecordingTest to a single call per countdown.
							if (counterCountdown < 0 && !isRecording) {
								if (timeStartingTask != null) {
									timeStartingTask.cancel();
									timeStartingTask = null;

									isCountdown = false;
								}
								// Starts the recording.
								startRecordingTest();
							} else {
								numberDim = numberDim + 2;
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0) {
									tvCountdown.setText(String.valueOf(counterCountdown));
								} else {
									tvCountdown.setText(getString(R.string.various_go));
								}
								tachimeterCountdown.updateTimer(counterSlice, color);
								tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
							}
						}
					});
				}
			};
			// Pianifica il timeStartingTask.
			timer.schedule(timeStartingTask, 0, PLAYING_UPDATE_PERIOD);
		}
	}

	/**
	 * Gives the user STOP_CONFIRMATION_TIME seconds to press again. counterStop grows each 250 ms
	 * tick, and (counterStop * 250) / 1000 first reaches 5 at counterStop 20, which closes the
	 * window with recording unchanged. A confirming press is handled on the next tick and calls
	 * stopRecordingTestStep1.
	 */
	private void launchTestingStopTask() {
		if (timeStoppingTask == null) {

			timeStoppingTask = new TimerTask() {

				@Override
				public void run() {
					handlerTimer.post(new Runnable() {

						@Override
						public void run() {
							// Ha premuto per la 2° volta di seguito registrazione (quindi va considerato che ha STOPPATO IL TEST)
							if (isSecondStop && isRecording) {
								Log.i(TAG, "Stop recording: CONFERMATO!");
								isStopFlashing = false;
								isSecondStop = false;
								btnRecStop.setImageResource(R.drawable.btn_rec_full);
								if (timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}
								stopRecordingTestStep1();
							// E' passato il tempo STOP_CONFIRMATION_TIME per dare conferma allo stop del test
							} else if (((counterStop * STOPPING_UPDATE_PERIOD) / 1000) >= STOP_CONFIRMATION_TIME) {
								Log.i(TAG, "Stop recording: ANNULLATO!");
								isStopFlashing = false;
								isSecondStop = false;
								btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
								btnLockUnlockSx.setVisibility(View.VISIBLE);
								btnLockUnlockDx.setVisibility(View.VISIBLE);
								if (timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}
							// Sta continuando il countdown per raggiungere STOP_CONFIRMATION_TIME
							} else {
								// Even and odd ticks alternate the two STOP images, which makes
								// the button flash.
								if (counterStop % 2 == 0)
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
								else
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);

								counterStop++;
							}
						}
					});
				}
			};
			// Pianifica il timeStoppingTask.
			timer.schedule(timeStoppingTask, 0, STOPPING_UPDATE_PERIOD);
		}
	}

	/**
	 * The main recording loop, one tick per second on handlerTimer2, cancelling itself once
	 * isRecording is false or no test is set. Unpaused ticks recompute totalTime and close a
	 * sample at each multiple of samplesDuration; paused ticks add to totalPausedTime, which
	 * freezes the clock. Example with duration 60 and pause 30: sample 1 closes at 60, and 30
	 * paused ticks later the clock shows 61, not 60 again.
	 */
	private void launchRecordingTimeTask() {
		if (timeRecordingTask == null) {

			timeRecordingTask = new TimerTask() {

				@Override
				public void run() {
					handlerTimer2.post(new Runnable() {

						@Override
						public void run() {

							if (isRecording && testId != -1) {
								if (!isRecordingPaused) {
									// Chiudo l'eventuale dialog che sia stato rimasto aperto e pronto per accogliere segnalazioneFaticaUtente
									if (samplesPause != 0 && conconiValuesDialog != null && conconiValuesDialog.isAdded())
										conconiValuesDialog.dismiss();
									else if (samplesPause != 0 && maderValuesDialog != null && maderValuesDialog.isAdded())
										maderValuesDialog.dismiss();

									totalTime = SystemUtils.getCurrentTimeSecs() - startTime - totalPausedTime;
									String cronoTime = StringUtils.formatCronoTime(totalTime);
									tvTimer.setText(cronoTime);

									// The first tick runs at delay 0 with totalTime 0, which must
									// not count as a completed sample.
									if (totalTime != 0 && (totalTime % samplesDuration) == 0) {
										executedSamplesCounter++;

										Log.d(TAG, "Completato il test sample: " + executedSamplesCounter);

										// If the samplePause is anyone than zero (means no pause time between the samples) defines as paused the recording
										if (samplesPause != 0) {
											isRecordingPaused = true;
											// If the STOP button is displayed in STOP mode I must reset it because the rec is paused
											if (isStopFlashing) {
												isStopFlashing = false;
												isSecondStop = false;
												if (timeStoppingTask != null) {
													timeStoppingTask.cancel();
													timeStoppingTask = null;
												}
											}
											tvTimer.setTextColor(getResources().getColor(R.color.orange));
										}

										// Save the sample completed to DB during the test and... save the id as last inserted
										insertCompletedTestSample();

										// I reset the value to zero so I'm sure to not keep in memory old annotation of lactic or power/heartrate
										insertedLacticAcid = 0;
										insertedHeartrate = 0;

										// The increment comes after the insert, so each row stores
										// the target it was run at. For example, offset 8 with
										// increment 0.5 stores 8, 8.5, 9 and so on.
										samplesValue = samplesValue + recordingTest.getSamplesIncrement();

										// Reaching the planned count ends the test as complete, so
										// the final dialog and save follow.
										if (executedSamplesCounter == samplesNumber) {
											Log.d(TAG, "Test concluso per raggiungimento del limite massimo di samples!");

											executeVoiceAnnouncement(MSG_TEST_COMPLETED, 0);

											isTestComplete = true;
											stopRecordingTestStep1();
										} else {
											// Quando raggiungo 5 samples posso considerare il test in modo che mi possano trattenere i dati
											if (executedSamplesCounter >= 5 && !isTestComplete) {
												Log.d(TAG, "Test ha raggiunto un numero sufficiente di samples!");
												isTestComplete = true;
											}

											// Both messages are queued, so the completion is
											// spoken before the new target.
											executeVoiceAnnouncement(MSG_SAMPLE_COMPLETED, 0);
											executeVoiceAnnouncement(MSG_SAMPLE_INFO, 0);

											tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);

											// Display the dialog only if the app is in foreground and the screen is ON.
											if (isAppForeground && powerManager.isScreenOn()) {
												// With samplesPause 0 the dialog still appears, and
												// the loop never dismisses it, so it stays until OK.
												FragmentManager fm = getSupportFragmentManager();
												FragmentTransaction ft = fm.beginTransaction();
												Fragment prev = fm.findFragmentByTag("dialog");
												if (prev != null)
													ft.remove(prev);
												ft.addToBackStack(null);

												if (testMode == 2) {
													maderValuesDialog = new TestSampleValuesMaderDialog();
													maderValuesDialog.passData((MainTestActivity) activity);
													maderValuesDialog.show(ft, "dialog");
												} else {
													conconiValuesDialog = new TestSampleValuesConconiDialog();
													conconiValuesDialog.passData((MainTestActivity) activity);
													conconiValuesDialog.show(ft, "dialog");
												}
											// In the case of a test with automatic break switch call the function for transfer the possible values inserted by the user
											} else {
												// With -1 and no visible dialog, empty values mark
												// the pause as answered, so REC is offered on the
												// next tick.
												if (samplesPause == -1)
													communicationDialogToActivity("", "");
											}
										}
									}
								} else {
									// For -1, once the dialog is answered the loop offers REC a
									// single time, and the user's press resumes through
									// onClick_btnRecStopTest. Other paused ticks count toward the
									// pause. A positive samplesPause ends the pause when
									// counterPausedTime reaches it; with -1 the counter never
									// matches and only totalPausedTime grows.
									if (samplesPause == -1 && isDialogPressed && !isReadyToContinue) {
										isReadyToContinue = true;
										unlockScreen(SHOW_REC_BUTTON);
									} else {
										counterPausedTime++;
										if (counterPausedTime == samplesPause) {
											isRecordingPaused = false;
											tvTimer.setTextColor(getResources().getColor(R.color.white1));
											counterPausedTime = 0;
											totalPausedTime++;
										} else
											totalPausedTime++;
									}
								}
							} else {
								// The task cancels itself, which is how stopRecordingTestStep1
								// ends the loop without touching it directly.
								if (timeRecordingTask != null) {
									timeRecordingTask.cancel();
									timeRecordingTask = null;
								}
							}
						}
					});
				}
			};
			// Pianifica il timeRecordingTask.
			timer.schedule(timeRecordingTask, 0, 1000);
		}
	}

	/**
	 * Waits for the final dialog once per second before saving. A press ends the wait. Otherwise
	 * it ends after 10 ticks when samplesPause is 0 or -1, or after samplesPause ticks for a
	 * positive pause, for example 30. The end calls stopRecordingTestStep2, which finishes the
	 * activity.
	 */
	private void launchWaitingLastDialogTask() {
		if (timeWaitingLastDialogTask == null) {

			timeWaitingLastDialogTask = new TimerTask() {

				@Override
				public void run() {
					handlerTimer.post(new Runnable() {

						@Override
						public void run() {
							if ((samplesPause == -1 && counterDialogExpiration >= 10) ||
								(samplesPause == 0 && counterDialogExpiration >= 10) ||
								isDialogPressed) {
								if (timeWaitingLastDialogTask != null) {
									stopRecordingTestStep2();

									timeWaitingLastDialogTask.cancel();
									timeWaitingLastDialogTask = null;
								}
							} else if (samplesPause != -1 &&
											samplesPause != 0 &&
											counterDialogExpiration >= samplesPause ||
											isDialogPressed) {
								if (timeWaitingLastDialogTask != null) {
									stopRecordingTestStep2();

									timeWaitingLastDialogTask.cancel();
									timeWaitingLastDialogTask = null;
								}
							} else {
								counterDialogExpiration++;
							}
						}
					});
				}
			};
			// Pianifica il timeWaitingLastDialogTask.
			timer.schedule(timeWaitingLastDialogTask, 0, 1000);
		}
	}

	private TimerTask fifteenSecondsTask;

	/**
	 * Every 15 s from recording start, compares the advanced average of the GPS speeds with
	 * samplesValue plus or minus THRESHOLD_HALF_WIDTH. Too slow or too fast gives a toast and a
	 * tone whose level comes from AudioUtils.computeThresholdError; inside the band it stays
	 * silent. It runs on the Timer thread, and executeVoiceAnnouncement sends its toasts through
	 * runOnUiThread. Example: target 8 and average 2.5 is below 3 and reports too slow.
	 */
	private void startFifteenSecondsPeriodicTask() {
		if (fifteenSecondsTask == null) {
			final int delay = 0;
			final int interval = 15000;

			fifteenSecondsTask = new TimerTask() {

				public void run() {
					// We do not want to play a tone if recording has been paused.
					if(!isRecordingPaused) {
						// Verify average speed versus the expected speed.
						float averageSpeed = (float) speedBuffer.getAdvancedAverage();
						float low = samplesValue - THRESHOLD_HALF_WIDTH;
						float high =  samplesValue + THRESHOLD_HALF_WIDTH;
						// averageSpeed is under threshold speed.
						if (averageSpeed < low) {
						executeVoiceAnnouncement(MSG_SUBSESSION_MIN_SPEED_EXCEEDED,
								AudioUtils.computeThresholdError(averageSpeed, low, high));
						}
						// averageSpeed is above threshold speed.
						else if (averageSpeed > high) {
						executeVoiceAnnouncement(MSG_SUBSESSION_MAX_SPEED_EXCEEDED,
								AudioUtils.computeThresholdError(averageSpeed, low, high));
						}
					}
				}
			};

			timer.schedule(fifteenSecondsTask, delay, interval);
		}
	}

	/**
	 * Cancelling and nulling the task lets the next recording schedule a new one.
	 */
	private void stopFifteenSecondsPeriodicTask() {
		if (fifteenSecondsTask != null) {
			fifteenSecondsTask.cancel();
			fifteenSecondsTask = null;
		}
	}
	private void registerLocationListener() {

		// Unregistering first keeps a repeated start from leaving two registrations of the same
		// listener.
		unregisterLocationListener();

		if (tdtLocationManager == null) {
			Log.e(TAG, "locationManager is null.");
		} else {
			try {
				// Register the location listener. VERY IMPORTANT: MINIMUM TIME AND MINIMUM DISTANCE MUST BE ZERO!!!
				tdtLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} catch (RuntimeException e) {
				// A failed registration is only logged; the countdown and recording go on without
				// speed data.
				e.printStackTrace();
				Log.e(TAG, "Could not register location listener.");
			}
		}
	}

	/** Releases the GPS service. */
	private void unregisterLocationListener() {
		if (tdtLocationManager == null) {
			Log.e(TAG, "locationManager is null.");
		} else {
			tdtLocationManager.removeUpdates(locationListener);
		}
	}

	/** Receives the GPS location updates. */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		/** Called when the provider is enabled by the user. */
		@Override
		public void onProviderEnabled(String provider) {}

		/** Called when the provider is disabled by the user. */
		@Override
		public void onProviderDisabled(String provider) {}

		/** LocationListener mandatory method. */
		@Override
		public void onLocationChanged(final Location location) {
			// Fixes arriving before the executor exists, or after it was shut down, or while the
			// manager refuses them, are dropped here on the calling thread.
			if (tdtLocationManager == null || executorService == null)
				return;
			if (!tdtLocationManager.isAllowed() || executorService.isShutdown() || executorService.isTerminated())
				return;

			// The fix time is replaced with the device clock in milliseconds; the ordering check
			// in onTestLocationChangedAsync compares these stamps.
			location.setTime(SystemUtils.getCurrentTimeMillis());
			// Checks and buffering run off the listener's thread; the single worker keeps fixes in
			// arrival order.
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					onTestLocationChangedAsync(location);
				}
			});
		}
	};
	/**
	 * Runs on the executor thread and applies its filters in order: null, not recording, invalid,
	 * incomplete, accuracy above minRequiredAccuracy, and a time not later than the last accepted
	 * fix. An accepted fix feeds speedBuffer and updates the speed dial on the UI thread.
	 * lastLocation changes only for accepted fixes, so rejected ones never become the time
	 * reference.
	 */
	private void onTestLocationChangedAsync(Location location) {
		Log.d(TAG, "Called the onTestLocationChangedAsync method!");

		try {
			if (location == null) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is null.");
			}
			else if (!isRecording) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Not recording.");
			}
			else if (!LocationUtils.isValidLocation(location)) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is invalid.");
			}
			else if (!LocationUtils.isCompleteLocation(location)) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is incomplete.");
			}
			else if (location.getAccuracy() > minRequiredAccuracy) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Poor accuracy.");
			}
			else if (lastLocation != null && location.getTime() <= lastLocation.getTime()) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is older or equal to the previous one.");
			}
			else {
				//
				// All checks went well, update the buffer and the UI.
				//
				Log.d(TAG, "All checks went well! Inserting the new Location into buffer...");

				// If it's the first time you receive the location
				if (isFirstGpsLocation) {
					isFirstGpsLocation = false;

					// Play the message telling user the acquired coupling
					executeVoiceAnnouncement(MSG_GPS_COUPLED, 0);
				}

				// getSpeed is in m/s. An average of 5 shows as 18 km/h, or as 11 after rounding
				// 11.18 mph.
				speedBuffer.setNext(location.getSpeed());
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						double averageSpeed = speedBuffer.getAdvancedAverage();
						float updateValueSpeed = (float) ((measureUnits == 0 ? 3.6 : 2.23693629) * averageSpeed);

						tachimeterExternal.updateExternalTachimeter(updateValueSpeed, measureUnits, false);
						tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
						tachimeterExternal.invalidate();

						tvSpeedNow.setText(String.valueOf(Math.round(updateValueSpeed)));
					}
				});
				lastLocation = location;
			}
		} catch (Error e) {
			// Logs with the stack trace and rethrows the same object unchanged.
			e.printStackTrace();
			Log.e(TAG, "Error in onLocationChangedAsync");
			throw e;
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.e(TAG, "RuntimeException in onLocationChangedAsync");
			throw e;
		}
	}
	// The defined constants in the TextToSpeech class are marked as Deprecated, but they still work for lower levels.
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		// If the device locale has no voice data or is unsupported, English is used instead.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;
			int language = tts.isLanguageAvailable(locale);
			if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
			tts.setSpeechRate(Constants.TEXT_TO_SPEECH_RATE);
			// The completion listener lets standalone messages give back audio focus once spoken.
			tts.setOnUtteranceCompletedListener(utteranceListener);
		} else {
			Log.e(TAG, "TTS initialization failed!");
		}
	}

	// The defined constants in the TextToSpeech class are marked as Deprecated, but they still work for lower levels.
	@SuppressWarnings("deprecation")
	private void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {

		// Stored in a field and read by utteranceListener, so the most recent call decides whether
		// focus is released. Every call in this class passes isHighPriority true, so the
		// voice-frequency preference is never read by them. During a call, nothing is spoken or
		// queued.
		this.isPartOfFlow = isPartOfFlow;

		// Speak only high priority messages or when voice announcements are enabled
		if (isHighPriority || (PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) != 0)) {
			if (!isSpeechAllowed) {
				Log.i(TAG, "Speech is not allowed at this time.");
			} else {
				// Standalone messages take transient ducking focus themselves. Countdown numbers
				// are part of a flow and rely on the focus requested when the countdown began.
				if (!isPartOfFlow) {
					int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
						Log.w(TAG, "Failed to request audio focus.");
				}

				// Without an utterance id the engine does not report completion, and focus would
				// not be released.
				final HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();

				// An utterance id is needed for the "OnUtteranceCompleted" callback.
				SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
				// QUEUE_ADD plays after any speech in progress, so consecutive messages are heard
				// in full and in order.
				tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
			}
		}
	}

	// The defined constants in the TextToSpeech class are marked as Deprecated, but they still work for lower levels.
	@SuppressWarnings("deprecation")
	private final OnUtteranceCompletedListener utteranceListener = new OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			// Checks the flag from the latest speakAnnouncement call, not one stored per
			// utterance.
			if (!isPartOfFlow) {
				int result = audioManager.abandonAudioFocus(null);
				if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
					Log.w(TAG, "Failed to relinquish audio focus.");
			}
		}
	};

	/**
	 * Registers the listener for the given events; LISTEN_NONE unregisters it. If no telephony
	 * service is returned, nothing happens.
	 */
	protected void listenToPhoneState(PhoneStateListener listener, int events) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(listener, events);
		}
	}

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Speech is allowed only while the phone is idle. Ringing or an active call blocks
		// speakAnnouncement and stops speech already playing. Tones in executeVoiceAnnouncement do
		// not check this flag.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// state is one of TelephonyManager.CALL_STATE_*.
			isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);

			// If the state is not idle, stop the playback of speech from the TextToSpeech engine now (if any is in progress).
			if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
				tts.stop();
			}
		}
	};

	/**
	 * Starting posts an ongoing group-summary notification whose tap opens SplashActivity as a
	 * launcher start; FLAG_UPDATE_CURRENT reuses any existing pending intent. On API 18 and 19 a
	 * second, non-summary notification in the same group is also posted. Stopping cancels both
	 * ids.
	 */
	private void showRecordingNotification(boolean starting) {
		if (starting) {
			Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Update the existing pending intent, if any.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Obtain a reference to the notification manager.
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

			// Build the notification for phones.
			NotificationCompat.Builder phoneBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher_notification)
					.setContentTitle(getString(R.string.application_name))
					.setContentText(getString(R.string.test_record_notification))
					.setContentIntent(contentIntent)
					.setGroup("GROUP")
					.setGroupSummary(true)
					.setOngoing(true);

			mNotificationManager.notify(Constants.TEST_RECORDING_NOTIFICATION_PHONE, phoneBuilder.build());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

				// Build the notification for Android Wear.
				NotificationCompat.Builder wearBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher_notification)
						.setContentTitle(getString(R.string.application_name))
						.setContentText(getString(R.string.test_record_notification))
						.setContentIntent(contentIntent)
						.setGroup("GROUP")
						.setGroupSummary(false);

				mNotificationManager.notify(Constants.TEST_RECORDING_NOTIFICATION_WEAR, wearBuilder.build());
			}
		} else {
			// Obtain a reference to the notification manager.
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			notificationManager.cancel(Constants.TEST_RECORDING_NOTIFICATION_PHONE);
			notificationManager.cancel(Constants.TEST_RECORDING_NOTIFICATION_WEAR);
		}
	}

	/**
	 * Callable from any thread, since the toast is always shown through runOnUiThread.
	 */
	public void showToastOnScreen(final String content, final int duration) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, content, duration).show();
			}
		});
	}


	/**
	 * Called to play an audio alert message.
	 * @param messageCode -- Defines the audio alert message.
	 * @param toneLevel -- Defines the tone level to play.
	 */
	public void executeVoiceAnnouncement(int messageCode, int toneLevel) {
		// A new SoundManager is made on each call. The speed messages show a toast and play a tone
		// only while TTS is silent, so tone and voice do not overlap.
		SoundManager soundManager = new SoundManager();

		switch (messageCode) {
			case MSG_SUBSESSION_MIN_SPEED_EXCEEDED:
				// Display message on the screen.
				showToastOnScreen(getString(R.string.screenmsg_subsess_min_speed_exceeded), Toast.LENGTH_LONG);
				// When the TTS is speaking, do not try to reproduce the tone.
				if (!tts.isSpeaking())
					soundManager.playTone(600, toneLevel);
				break;
			case MSG_SUBSESSION_MAX_SPEED_EXCEEDED:
				// DISPLAY A MESSAGE ON THE SCREEN...
				showToastOnScreen(getString(R.string.screenmsg_subsess_max_speed_exceeded), Toast.LENGTH_LONG);
				// The TTS is running... DO NOT TRY TO REPRODUCE THE TONE.
				if (!tts.isSpeaking())
					soundManager.playTone(1100, toneLevel);
				break;
			case MSG_GPS_COUPLED:
				// Show toast on screen.
				showToastOnScreen(getString(R.string.screenmsg_gps_coupled), Toast.LENGTH_LONG);
				// Voice alert.
				speakAnnouncement(getString(R.string.voicemsg_gps_coupled), false, true);
				break;
			case MSG_SAMPLE_INFO:
				speakAnnouncement(createSampleInfoAnnouncement(), false, true);
				break;
			case MSG_SAMPLE_COMPLETED: // Voice alert.
				showToastOnScreen(getString(R.string.screenmsg_test_sample_completed), Toast.LENGTH_LONG);
				speakAnnouncement(getString(R.string.voicemsg_test_sample_completed), false, true);
				break;
			// Uses the same screen and voice strings as MSG_SAMPLE_COMPLETED.
			case MSG_TEST_COMPLETED:
				// Display a message on the screen...
				showToastOnScreen(getString(R.string.screenmsg_test_sample_completed), Toast.LENGTH_LONG);
				// Voice alert.
				speakAnnouncement(getString(R.string.voicemsg_test_sample_completed), false, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the spoken target for the running sample. Power is rounded and followed by the watt
	 * unit. Speed is converted and rounded: samplesValue 3.0 gives 10.8, spoken as 11 km/h, or
	 * 6.71, spoken as 7 mph.
	 */
	private String createSampleInfoAnnouncement() {
		long speedFixed;
		String sampleInfoAnnouncement;
		if (recordingTest.getTestType() == 2) {
			// Power rounded to the nearest whole number followed by the power unit.
			sampleInfoAnnouncement = getString(R.string.voicemsg_test_sample_info, Math.round(samplesValue));
			sampleInfoAnnouncement += " " + getString(R.string.unit_watt_ext);
		} else {
			// Speed rounded to the nearest whole number followed by "kilometers per hour" or "miles per hour".
			speedFixed = Math.round(measureUnits == 0 ? samplesValue * 3.6 : samplesValue * 2.23693629);
			sampleInfoAnnouncement = getString(R.string.voicemsg_test_sample_info, speedFixed);

			sampleInfoAnnouncement += " " + (measureUnits == 0 ? getString(R.string.unit_kilometer_per_hour_ext) : getString(R.string.unit_mile_per_hour_ext));
		}

		return sampleInfoAnnouncement;
	}

	/**
	 * Tells the user the test was reset; the OK button only closes the alert.
	 */
	public void showTestResetAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.test_restored_title));
		builder.setMessage(getString(R.string.test_restored_text));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		builder.show();
	}

	// This dialog is launched when a test sample is completed.
	public static class TestSampleValuesMaderDialog extends DialogFragment {
		/**
		 * Collects lactic acid and heart rate for the sample just completed. The dialog is not
		 * cancelable, so only OK or a dismiss from the recording loop closes it.
		 */
		EditText txtLacticAcid, txtHeartrate;
		MainTestActivity activity;

		public TestSampleValuesMaderDialog() {
			setCancelable(false);
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_test_sample_values_mader, null);
			// Falls back to the host activity when passData was not called, as after the fragment
			// is recreated.
			if (activity == null)
				activity = (MainTestActivity) getActivity();
			txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					String lacticAcid = txtLacticAcid.getText().toString();
					String heartrate = txtHeartrate.getText().toString();

					// Clamps the entries and flags a toast. A lone "." becomes empty, lactic acid
					// outside 1 to 25 becomes 1.0 or 25.0, and heart rate outside 30 to 220
					// becomes 30 or 220. For example, 260 is sent as "220" with the toast.
					boolean shouldShowToast = false;
					// If a user inserts wrong values, the minimum or maximum allowed are stored applying a toast in which it is inform what they have entered wrong
					if (lacticAcid.equals(".")) {
						lacticAcid = "";
						shouldShowToast = true;
					}
					if (!lacticAcid.isEmpty()) {
						float lacticAcidNumeric = Float.parseFloat(lacticAcid);
						if (lacticAcidNumeric > 25) {
							lacticAcid = String.valueOf(25f);
							shouldShowToast = true;
						} else if (lacticAcidNumeric < 1) {
							lacticAcid = String.valueOf(1f);
							shouldShowToast = true;
						}
					}

					if (!heartrate.isEmpty()) {
						float heartrateNumeric = Float.parseFloat(heartrate);
						if (heartrateNumeric > 220) {
							heartrate = String.valueOf(220);
							shouldShowToast = true;
						} else if (heartrateNumeric < 30) {
							heartrate = String.valueOf(30);
							shouldShowToast = true;
						}
					}

					if (shouldShowToast)
						Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();

					((MainTestActivity) getActivity()).communicationDialogToActivity(lacticAcid, heartrate);
					// The values are handed over before dismissing, so the recording loop sees
					// isDialogPressed on its next tick.
					dialog.dismiss();
				}
			});
			builder.setView(layout);

			return builder.create();
		}

		/**
		 * Lets the activity hand itself over before show, for use by the toasts.
		 */
		public void passData(MainTestActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Conconi variant: asks only for heart rate, clamped to 30 to 220 with a toast, and always
	 * passes an empty lactic value.
	 */
	public static class TestSampleValuesConconiDialog extends DialogFragment{
		EditText txtHeartrate;
		MainTestActivity activity;

		public TestSampleValuesConconiDialog() {
			setCancelable(false);
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_test_sample_values_conconi, null);
			if (activity == null)
				activity = (MainTestActivity) getActivity();
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					String heartrate = txtHeartrate.getText().toString();

					// If a user inserts wrong values, the minimum or maximum allowed are stored applying a toast in which it is inform what they have entered wrong
					if (!heartrate.isEmpty()) {
						float heartrateNumeric = Float.parseFloat(heartrate);
						if (heartrateNumeric > 220) {
							heartrate = String.valueOf(220);

							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						} else if (heartrateNumeric < 30) {
							heartrate = String.valueOf(30);

							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}
					}

					((MainTestActivity) getActivity()).communicationDialogToActivity("", heartrate);
					dialog.dismiss();
				}
			});
			builder.setView(layout);

			return builder.create();
		}

		public void passData(MainTestActivity activity) {
			this.activity = activity;
		}
	}

	// =====================================================================================================
	// =================================== HEART RATE DATA METHODS =========================================
	// =====================================================================================================

	/** Starts 1-Second Periodic Task. */
	private void startOneSecondPeriodicTask() {
		// Reads heart rate once per second on the Timer thread from whichever source the protocol
		// selects. A second without a fresh, valid reading returns early and adds nothing. Each
		// valid reading goes into heartrateBuffer, and the rounded average reaches the internal
		// dial on the UI thread when the heart-rate dial is shown.
		final long delay = 0;
		final long interval = 1000;

		if (heartrateReadingTask == null) {
			heartrateReadingTask = new TimerTask() {

				@Override
				public void run() {
					SensorState sensorState = SensorState.NONE;
					// This starting value never reaches the buffer. Every path that leaves
					// sensorState other than NONE either sets a real reading or returns first.
					long curHeartrate = 30;

					if (protocolHRMComunicationType == 1) {
						sensorState = SensorState.valueOf(getSensorState());

						TDSensor.SensorDataSet sensorDataSet = getSensorDataSet();
						if (sensorDataSet != null && sensorState != SensorState.NONE) {
							// A reading must exist, come from a sensor in the sending state and
							// differ from 255, which is never stored as a reading.
							if (sensorDataSet.hasHeartRate() &&
									sensorDataSet.getHeartRate().hasValue() &&
									sensorDataSet.getHeartRate().getState() == SensorState.SENDING &&
									sensorDataSet.getHeartRate().getValue() != 255) {
								curHeartrate = sensorDataSet.getHeartRate().getValue();
							} else {
								Log.d(TAG, "TDSensor data not valid");
								return;
							}
						} else
							return;
					} else if(protocolHRMComunicationType == 2) {
						if (bltLEHRMController == null)
							return;
						sensorState = SensorState.valueOf(bltLEHRMController.getSensorState().getNumber());

						// Set the curHeartrate with the real values received from the Bluetooth LE heart sensor.
						if (sensorState != SensorState.NONE) {
							// The new-value flag is cleared after reading, so the same reading is
							// not added twice.
							if (bltLEHRMController.isNewHeartValueAvailable()) {
								curHeartrate = Long.valueOf(bltLEHRMController.getHeartrateValue());
								bltLEHRMController.setNewHeartValueAvailable(false);
							} else
								return;
						}
					} else if(protocolHRMComunicationType == 3) {
						if (antPlusHeartRateManager == null)
							return;

						sensorState = SensorState.valueOf(antPlusHeartRateManager.getSensorState().getNumber());

						// Set the curHeartrate with the real values received from the ANT+ Heart Rate sensor.
						if (sensorState != SensorState.NONE) {
							if (antPlusHeartRateManager.isNewHeartValueAvailable()) {
								curHeartrate = antPlusHeartRateManager.getHeart();
								antPlusHeartRateManager.setNewHeartValueAvailable(false);
							} else
								return;
						}
					}

					// The buffer takes every valid reading; the UI is touched only when the
					// heart-rate dial is shown.
					if (sensorState != SensorState.NONE) {
						heartrateBuffer.setNext(curHeartrate);
						Log.i(TAG, "Update heartrate measurement: " + heartrateBuffer.getAverage());
						if (isHeartrateTachimeterShown) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									int valueHeartrate = (int) Math.round(heartrateBuffer.getAverage());

									tachimeterInternal.updateInternalTachimeter(valueHeartrate, 1);
									tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
									tachimeterInternal.invalidate();

									tvPowerHeartNow.setText(String.valueOf(valueHeartrate));
								}
							});
						}
					}
				}
			};
			timer.schedule(heartrateReadingTask, delay, interval);
		}
	}

	/** Stops 1-Second Periodic Task. */
	private void stopOneSecondPeriodicTask() {
		if (heartrateReadingTask != null) {
			heartrateReadingTask.cancel();
			heartrateReadingTask = null;
		}
	}
	/**
	 * Returns null unless the manager exists, is enabled and reports a valid data set.
	 */
	private TDSensor.SensorDataSet getSensorDataSet() {
		return (tdSensorManager != null && tdSensorManager.isEnabled() && tdSensorManager.isSensorDataSetValid()) ? tdSensorManager.getSensorDataSet() : null;
	}

	/**
	 * A missing manager reports the number of SensorState.NONE, which the heart-rate task treats
	 * as no reading.
	 */
	public int getSensorState() {
		return (tdSensorManager == null) ? SensorState.NONE.getNumber() : tdSensorManager.getSensorState().getNumber();
	}

	// =====================================================================================================
	// ==================================== END HEART RATE DATA METHODS ====================================
	// =====================================================================================================
}
