package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.RealTimeChartFragment;
import ch.bribedex.sphmtb.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.stats.TrainingStatistics;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that receives track data, seek bar, text-to-speech init and request manager callbacks
 * through the interfaces it implements.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();
		
	private static final long STOPPING_UPDATE_PERIOD = 250; // time between updates in stopping animation
	private static final long PLAYING_UPDATE_PERIOD = 28; // time between updates in playing animation
	/**
	 * These public key strings are compile-time constants, so classes that use them copy the value
	 * when compiled; changing one means rebuilding those classes too.
	 */
	public static final String CURRENT_VALUES = "recording_current_values3";
	public static final String HR_VALUES = "recording_hr_values3";
	public static final String CADENCE_VALUES = "recording_cad_values3";
	
	public static final String SHOW_TOAST_MSG = "recording_show_toast_message3";
	public static final String AUTOMATIC_PAUSE_MANAGER = "automatic_pause_manager3";
			
	/**
	 * The message codes are not in numeric order and every value below is distinct; a new code
	 * must not reuse any of them (4 and 5 are the gaps).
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
	
	public final static  int MSG_CHALLENGE_COMPLETED = 15;
	public final static  int MSG_GPS_COUPLED = 16;
	
	public final static  int MSG_THRESHOLD_SPEED_UNDER = 17;
	public final static  int MSG_THRESHOLD_SPEED_OVER = 18;
	
	public final static  int MSG_SUBSESSION_NO_HEARTRATE_ = 10;
	public final static  int MSG_SUBSESSION_MIN_HEARTRATE_EXCEEDED = 11;
	public final static  int MSG_SUBSESSION_MAX_HEARTRATE_EXCEEDED = 12;
	public final static  int MSG_SUBSESSION_MIN_POWER_EXCEEDED = 13;
	public final static  int MSG_SUBSESSION_MAX_POWER_EXCEEDED = 14;
		
	private static final int ZERO_PROGRESS = 50 ;
	private static final int STOP_CONFIRMATION_TIME = 5;
	
	private boolean internalTachimeterShowHeartrate = true;
	private int BORDER = 8;
	private int counterThresholdArrows = 0;
	/**
	 * Blank final: Java requires every constructor or instance initializer to assign it exactly
	 * once, and it cannot change afterwards.
	 */
	private final int THRESHOLD_ARROWS_COUNTER_LIMIT;
	private boolean isThresholdArrowsShown;
	private boolean isScreenLocked;
	private boolean isPartOfFlow;
	
	private AudioManager audioManager;
	private SharedPreferences sharedPreferences;
	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	private Handler handler, handlerTimer;
	/**
	 * Final, so this one Timer serves the whole activity; a cancelled java.util.Timer refuses
	 * further tasks and cannot be swapped for a new one here.
	 */
	private final Timer timer;
	boolean isTimerRunning;
	/**
	 * A java.util.TimerTask can be scheduled only once, so each new schedule needs a new task
	 * object assigned to these fields.
	 */
	private TimerTask timeStartingTask, timeStoppingTask, timeStayingTask, timeJumpingTask;
	private FragmentManager fm;
	private Bundle fragmentBundle;
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	private StaticMapFragment mapFragment;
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
	
	private int[] colorArray;
	private int numberDim, counterStop, counterStay, counterJump,  counterCountdown;
	private boolean isStopFlashing=false;
	private boolean isSecondStop=false;
	private boolean isStayFlashing=false;
	private boolean isJumpFlashing=false;
	private boolean isSecondStay=false;
	private boolean isSecondJump=false;
	private boolean isSummaryShow;
	private boolean isChartShow;
	private boolean isChartUpdate;
	private int color, counterSlice;
	private boolean isCountdown;
	public boolean isRecording = false;
	private boolean isStoppingRec=false;
	public boolean isRecordingPaused = false;
	public boolean isPathNeeded = false;
	public boolean isSessionPathNeeded = false;
	
	private long recordingSessionId;
	private int subsessionsCounter;
	private boolean startNewRecording = true;
	private int chosenSessionType = 0;
	private long chosenSessionId = 0;
	private long chosenPathId = 0;
	private long chosenGhostId = 0;
	private float chosenSessionTarget = 0;
	private float chosenSessionSubTarget = 0;
	private int chosenEquipmentId;
	private long savingSessionId= 0;
	

	private int fieldToShow = 0;
	/**
	 * Three entries, indexes 0 to 2, all false until set.
	 */
	private boolean[] isFieldEnable = new boolean[3]; 
	private int updateCenterTachimeterCounter = 0;
	private boolean isFirstCheckpointDone, isSecondCheckpointDone, isAllCheckpointDone, isFiveSeconds;
	/**
	 * Blank final, assigned once in construction like the other final limits below.
	 */
	private final int EXPIRATION_UI_LIMIT;
	private boolean isAlreadyExpiredUi;
	private int expirationUiCounter;
	
	private TrainingStatistics fromDbTrainingStatistics;
	private TDSensorManager tempSensorManager;
	private float currentSpeed, currentPower, currentCalories, currentTotDistance;
	private int currentAltitude, currentHeartrate, currentCadence, circuitLapsCounter;
	private boolean[] isTimeCheckpointNotified;
	private int subsessionCount;
	private int subsessionState;
	private int accountLevel;
	
	// For unlock_screen
	private boolean isEnergySaverEnabled;
	private final int SECS_TO_AUTOLOCK_SCREEN;
	private int counterSecsToAutolockScreen; // counter for SECS_TO_AUTOLOCK_SCREEN
	private final int SECS_TO_DARKEN_SCREEN;
	private int counterSecsToDarkenScreen; // counter for SECS_TO_DARKEN_SCREEN
	private boolean isScreenDarkened;
	private int measureUnits;
	/**
	 * Kept in a final field because SharedPreferences holds registered listeners only weakly; a
	 * listener without this reference could be collected and stop receiving changes.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
	/**
	 * Final runnables are created once in construction and reused for every post.
	 */
	private final Runnable bindChangedCallback;
	private final Runnable updateTotalTime;
	private final int SHOW_REC_BUTTON;
	private final int SHOW_HALFED_BUTTON;
	private final int SHOW_SUBSESSION_SPEC;
	private final TextToSpeech.OnUtteranceCompletedListener utteranceListener;
	private TrackDataHub trackDataHub;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private DataUpdateReceiver dataUpdateReceiver;
	private final PhoneStateListener phoneStateListener;
	private boolean isSpeechAllowed;
	
}
