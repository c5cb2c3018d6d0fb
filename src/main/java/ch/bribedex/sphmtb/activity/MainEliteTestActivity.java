/*
 * Runs one recorded trainer test session on screen: it starts and stops a bound service that talks
 * to the ANT trainer, receives that service's broadcasts with live and target values, draws them
 * on gauge views and stores one test sample per sample broadcast through the content provider.
 * After each sample it can ask for lactate and heart rate in a dialog, and those values are
 * written into that sample when the next one is inserted. The shared flags isReproducing,
 * isReproducingPaused, isScreenLocked and the stop-confirmation fields decide which buttons
 * unlockScreen and lockScreen show. The session id and the pause flag are stored in preferences,
 * so onCreate can reopen a run that was never stopped. A run starts when the record button is
 * pressed while idle, and it ends with two stop presses within five seconds, a simulation-end
 * broadcast or a simulation-failed broadcast.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.service.EliteTestServiceConnection;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.AntSupportChecker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens to the unlock slider (SeekBar callbacks) and to text-to-speech initialisation
 * (onInit), which is why it implements both interfaces.
 */
public class MainEliteTestActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener,
																				TextToSpeech.OnInitListener {
	private static final String TAG = "SPH." + MainEliteTestActivity.class.getSimpleName();
	/**
	 * Centre of the slider's 0..100 range set in lockScreen; the thumb snaps back here after every
	 * release.
	 */
	private static final int ZERO_PROGRESS = 50;
	private static final long PLAYING_UPDATE_PERIOD = 28;
	/**
	 * Milliseconds between ticks of the stop-confirmation task scheduled on timer.
	 */
	private static final long STOPPING_UPDATE_PERIOD = 250;
	/**
	 * With 250 ms ticks this allows 20 ticks, since 20*250/1000 = 5, before a flashing stop
	 * reverts to the paused/running buttons.
	 */
	private static final int STOP_CONFIRMATION_TIME = 5; // 5 secondi
	//----------------------------------------------------------------------
	private boolean isReproducing = false;
	/**
	 * Read from the test in initTest; the value 2 makes each sample open the
	 * lactate-plus-heart-rate dialog, and any other value opens the heart-rate-only dialog.
	 */
	private byte testMode = 0;
	/**
	 * Pause length read from the test. When non-zero, every sample broadcast puts the run into
	 * pause; a positive value is the number of PAUSE_TEST broadcasts that end the pause, and -1
	 * makes the pause wait for the dialog answer instead.
	 */
	private int samplesPause = 0;
	/**
	 * 1-based index of the next sample. It feeds both the stored index and the value offset +
	 * (position - 1) * increment, and it goes up once per sample broadcast.
	 */
	private int samplePosition = 1;
	/**
	 * Id of the first sample inserted in this activity instance; -1 until
	 * insertCompletedTestSample runs once.
	 */
	private long firstSampleId = -1;
	/**
	 * Id of the most recent inserted sample, -1 before any insertion.
	 */
	private long lastSampleId = -1;
	/**
	 * Sample that receives the values typed in the dialog; they are written into it when the
	 * following sample is inserted.
	 */
	private long prevTestSampleId = -1;
	//----------------------------------------------------------------------
	private ActionBar actionBar;
	private Activity activity;
	private PowerManager powerManager;
	private FragmentManager fm;
	private int measureUnits;// 0 Km - 1 Mi
	private AudioManager audioManager;
	private RelativeLayout layCenterData, layExtraData;
	private RelativeLayout layStopPauseLeftRight;
	private ImageView imgThresholdUp;
	private ImageView tachimeterSopra;
	private TachimeterManager tachimeterCountdown, tachimeterInternal, tachimeterExternal;
	private TachimeterManager tachimeterInternalTarget, tachimeterExternalTarget;
	private TextView tvCountdown, tvTimer, tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU, tvResistanceNow;
	private ImageButton btnRecStop, btnStopLeft, btnPauseRight, btnRecRight;
	private ImageButton btnLockUnlockSx, btnLockUnlockDx;
	private SeekBar sbLocker;
	//----------------------------------------------------------------------
	private boolean isReproducingPaused = false;
	/**
	 * Counts PAUSE_TEST broadcasts during a pause; reset to 0 when it reaches samplesPause.
	 */
	private int counterPausedTime = 0;
	/**
	 * True between the first stop press and either the second press or the 5 second timeout; it
	 * also blocks locking the screen.
	 */
	private boolean isStopFlashing = false;
	/**
	 * Set by the second press on the full button; read by the next tick of the stop task.
	 */
	private boolean isSecondStop = false;
	/**
	 * Ticks of the stop task, used both for the on/off flashing and for the timeout.
	 */
	private int counterStop = 0;
	/**
	 * Set once a sample dialog is answered, or once the dialog is skipped while samplesPause is
	 * -1; only then does a PAUSE_TEST broadcast reveal the half buttons in that mode.
	 */
	private boolean isDialogPressed = false;
	//----------------------------------------------------------------------
	private TimerTask timeStoppingTask;
	/**
	 * Created in onCreate on the main thread; the Timer thread posts UI work through it, because
	 * views may only be touched there.
	 */
	private Handler handlerTimer;
	/**
	 * Latest dialogs shown, kept so the next cadence broadcast can dismiss an unanswered one.
	 */
	TestSampleValuesMaderDialog maderValuesDialog = null;
	TestSampleValuesConconiDialog conconiValuesDialog = null;
	/**
	 * False between onPause and onResume; sample dialogs are only opened while true.
	 */
	private boolean isAppForeground = true;	
	/**
	 * Values from the last dialog answer; 0 means not entered. Both are cleared after every sample
	 * insertion so they are applied to a single sample.
	 */
	private float insertedLacticAcid = 0;
	private int insertedHeartrate = 0;
	//----------------------------------------------------------------------
	private boolean isScreenLocked = false;
	/**
	 * Slider checkpoints that must be passed in order, moving outward from the centre, before a
	 * release can unlock.
	 */
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	//----------------------------------------------------------------------
  private EliteTestServiceConnection serviceConnection;
  private DataUpdateReceiver dataUpdateReceiver;
  private TimerTask timeCountdownTask;
  private boolean isCountdown = false;
  private int counterCountdown, counterSlice;
  /**
   * One Timer for the whole activity, cancelled in onDestroy; after that no task can be scheduled
   * on it.
   */
  private final Timer timer = new Timer();
  private int numberDim = 28;
  private int color, colorArray[];
  private long testId;
  private TextToSpeech tts;
  /**
   * Cleared by the phone listener whenever the call state is not idle, which blocks every
   * announcement.
   */
  private boolean isSpeechAllowed = true;
  /**
   * Last measured speed in m/s from a cadence broadcast, or -1 before the first reading; compared
   * with the target speed to choose the threshold arrow.
   */
  private float lastSpeedCadsens = -1;
  /**
   * Modes for unlockScreen: the full record button, or the split stop plus pause/resume buttons.
   */
  private final int SHOW_REC_BUTTON = 0;
  private final int SHOW_HALFED_BUTTON = 1;
  //----------------------------------------------------------------------
  public static final String CURRENT_VALUES_SAMPLES = "elite_current_values_samples3";
  public static final String PAUSE_TEST = "elite_current_test_pause3";
  public static final String SIMULATION_END_MSG = "elite_simulation_end_message3";
  public static final String SIMULATION_TEST_COMPLETE = "elite_current_test_pause3";
  public static final String SIMULATION_FAILED_MSG = "elite_simulation_failed_message3";
  public static final String CURRENT_VALUES_CADSENS = "elite_current_values_cadsens3";
  public static final String SHOW_TOAST_MSG = "elite_show_toast_message3";
  
  /**
   * Inset in pixels between the outer speed gauges and the edges of the upper gauge image.
   */
  private final int BORDER = 8;
  /**
   * Speech is allowed only in the idle call state; a ringing or active call also stops an
   * announcement already being spoken.
   */
  private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
      if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
        tts.stop();
      }
    }
  };
	
	
	/**
	 * The views are looked up before resetInterfaceValues writes to them, and testId is read from
	 * the "ID" extra before initTest loads the test.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_elite_test);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		
		// Inizializzo...
		activity = this;		
		// 0 selects km/h and any other value mph for display; the receiver checks for 1 when
		// converting the target speed.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
	  fm = getSupportFragmentManager();
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Initialisation is asynchronous; language and speech rate are set later in onInit.
    tts = new TextToSpeech(this, this);
    isSpeechAllowed = true;
    // Paired with the LISTEN_NONE call in onDestroy, which removes the listener.
    listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    handlerTimer = new Handler();
    
    tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterCountdown);
    tachimeterSopra = (ImageView) activity.findViewById(R.id.aEliteTest_tachimeterUpper);
    tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterPower);
    tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterPowerTarget);
    tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterSpeed);
    tachimeterExternalTarget = (TachimeterManager) activity.findViewById(R.id.aEliteTest_tachimeterSpeedTarget);
    tvTimer = (TextView) activity.findViewById(R.id.aEliteTest_lblTimer);
    tvCountdown = (TextView) activity.findViewById(R.id.aEliteTest_lblCountdown);
    tvCountdown.setVisibility(View.INVISIBLE);
    // ---------------------------------------------------
    imgThresholdUp = (ImageView) activity.findViewById(R.id.aEliteTest_imgThresholdUp);
    //----------------------------------------------------
    layStopPauseLeftRight = (RelativeLayout) activity.findViewById(R.id.aEliteTest_LayoutHalfButtons);
    btnPauseRight = (ImageButton)findViewById(R.id.aEliteTest_btnPauseRight);
    btnRecRight = (ImageButton)findViewById(R.id.aEliteTest_btnRecRight);
    btnStopLeft = (ImageButton)findViewById(R.id.aEliteTest_btnStopLeft);
    btnRecStop = (ImageButton)findViewById(R.id.aEliteTest_btnRecStop);
    btnLockUnlockSx = (ImageButton)findViewById(R.id.aEliteTest_lockScreenSx);
    btnLockUnlockDx = (ImageButton)findViewById(R.id.aEliteTest_lockScreenDx);
    sbLocker = (SeekBar) findViewById(R.id.aEliteTest_sbUnlock);
    sbLocker.setOnSeekBarChangeListener(this);
    // ---------------------------------------------------
    layCenterData = (RelativeLayout) activity.findViewById(R.id.aEliteTest_layCenterData);
    layExtraData = (RelativeLayout) activity.findViewById(R.id.aEliteTest_layExtraData);
    tvSpeedNow = (TextView) activity.findViewById(R.id.aEliteTest_lblSpeedNow);
    tvSpeedNowMU = (TextView) activity.findViewById(R.id.aEliteTest_lblSpeedNowMU);
    tvPowerHeartNow = (TextView) activity.findViewById(R.id.aEliteTest_lblPowerHeartNow);
    tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aEliteTest_lblPowerHeartNowMU);
    tvResistanceNow = (TextView) activity.findViewById(R.id.aEliteTest_lblResistance);
    
    //Setto i padding in funzione se è tablet oppure no ---------------------------------------
    int largeMargin = SystemUtils.getPixelsFromDp(activity, 10);
    int mediumMargin = SystemUtils.getPixelsFromDp(activity, 30);
    int mediumPadding = 15;

    // The screen size bucket picks the paddings; small and unknown sizes get no vertical padding
    // and the smaller left inset, and large and xlarge share the same values.
    switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
    case Configuration.SCREENLAYOUT_SIZE_SMALL:
      layCenterData.setPadding(0, 0, 0, 0);
      layExtraData.setPadding(largeMargin, 0, 0, 0);
      break;
    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
      layCenterData.setPadding(0, largeMargin, 0, largeMargin);
      layExtraData.setPadding(mediumMargin, 0, 0, 0);
      break;
    case Configuration.SCREENLAYOUT_SIZE_LARGE:
      layCenterData.setPadding(0, SystemUtils.getPixelsFromDp(activity, mediumPadding), 0,
          SystemUtils.getPixelsFromDp(activity, mediumPadding));
      layExtraData.setPadding(mediumMargin, 0, 0, 0);
      break;
    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
      layCenterData.setPadding(0, SystemUtils.getPixelsFromDp(activity, mediumPadding), 0,
          SystemUtils.getPixelsFromDp(activity, mediumPadding));
      layExtraData.setPadding(mediumMargin, 0, 0, 0);
      break;
    default:
      layCenterData.setPadding(0, 0, 0, 0);
      layExtraData.setPadding(largeMargin, 0, 0, 0);
      break;
    }
    // -----------------------------------------------------------------------------------------
    
    resetInterfaceValues();
    
    // Recupero i dati del test...
    testId  = getIntent().getExtras().getLong("ID");
    initTest();
    
    // Controlla se c'è una simulazione "sospesa" --------------------------------------------------
    long elite_session_id = PrefUtils.getLong(activity, R.string.simulating_elite_session_id_key, -1);
    if (elite_session_id == -1) {
    	unlockScreen(SHOW_REC_BUTTON);
    } else {
    	Log.w(TAG, "Devo riesumare la simulazione rimasta appesa...");
    	isReproducing = true;
    	// Privilegio l'eventuale stato "pausa" impostato...
    	isReproducingPaused = PrefUtils.getBoolean(activity, R.string.simulation_paused_key, false);
    	unlockScreen(SHOW_HALFED_BUTTON);
    }
    
	}
	
	
	/**
	 * Gauge sizes are derived from the measured size of the upper image, which is only known after
	 * layout, so they are set here on every focus change rather than in onCreate.
	 */
	@Override
  public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      
      // Imposto le varie dimensioni del tachimetro
      
      // Tachimetro esterno
      tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight());
      tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
      tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
      tachimeterExternal.invalidate();
      
      // Tachimetro target esterno
      tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight()+BORDER*2);
      
      // Tachimetro target interno
      tachimeterInternalTarget.setDimension(Math.round(tachimeterSopra.getWidth()/7.0F - 5.0F), Math.round(tachimeterSopra.getHeight()/7.0F - 5.0F),
                                            Math.round(tachimeterSopra.getWidth()*6/7.0F), Math.round(tachimeterSopra.getHeight()*6/7.0F));
      
      // Tachimetro interno
      tachimeterInternal.setDimension(Math.round(tachimeterSopra.getWidth()/7.0F - 5.0F), Math.round(tachimeterSopra.getHeight()/7.0F - 5.0F),
                                      Math.round(tachimeterSopra.getWidth()*6/7.0F), Math.round(tachimeterSopra.getHeight()*6/7.0F));
      tachimeterInternal.updateInternalTachimeter(0, 0);
      tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
      tachimeterInternal.invalidate();
      
      // Tachimetro countdown
      tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth()/3.0F), Math.round(tachimeterSopra.getHeight()/3.0F), 
                                            Math.round(tachimeterSopra.getWidth()*2/3.0F), Math.round(tachimeterSopra.getHeight()*2/3.0F));
      tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
      tachimeterCountdown.invalidate();
	}
	
	
	/**
	 * Broadcasts are handled only between onResume and onPause, so values the service sends while
	 * the activity is in the background are not shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isAppForeground = true;
		// A running session keeps the screen on again when it comes back to the front.
		if (isReproducing) {
		  enableScreenAlwaysOn(true);
		}
		// Settaggio unita' di misura velocità --------------------------------------------
		tvSpeedNowMU.setText((measureUnits == 0 ? R.string.unit_kilometer_per_hour : 
																	                              R.string.unit_mile_per_hour ));
		tvPowerHeartNowMU.setText(R.string.unit_watt);
		// ----------------------------------------------------------
		// Implementa il broadcast receiver ----------------------------------------------
	  if (dataUpdateReceiver == null) {
	    dataUpdateReceiver = new DataUpdateReceiver();
	  }
	  registerReceiver(dataUpdateReceiver, new IntentFilter(PAUSE_TEST));
	  registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_SAMPLES));
	  registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_CADSENS));
	  registerReceiver(dataUpdateReceiver, new IntentFilter(SHOW_TOAST_MSG));
	  registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_END_MSG));
	  registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_FAILED_MSG));
	}
	
	
	/**
	 * Marks the activity as background before the superclass call; sample dialogs stay closed
	 * until onResume.
	 */
	@Override
	protected void onPause() {
	  if (dataUpdateReceiver != null) {
	    unregisterReceiver(dataUpdateReceiver);
	  }
	  isAppForeground = false;
		super.onPause();
	}
	
	
	/**
	 * Stops the service, shuts down speech, removes the phone listener and cancels the shared
	 * timer, which also stops any stop-confirmation task.
	 */
	@Override
	protected void onDestroy() {	
	  if (serviceConnection != null) {
	    serviceConnection.doUnbindAndStopService();
	  }
	  if (tts != null) {
      tts.stop();
      tts.shutdown();
    }	  
	  listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	  timer.cancel();
		super.onDestroy();
	}

	
	/**
	 * Inner class, so it reads and writes the activity's fields directly; each branch handles one
	 * broadcast action.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		  @Override
		  public void onReceive(Context context, Intent intent) {

		    if (intent.getAction().equals(CURRENT_VALUES_SAMPLES)) {

		      // The target speed arrives in m/s and is shown as km/h (times 3.6) or mph (times
		      // 2.23693629): 10 m/s gives 36 km/h or about 22.37 mph.
		      float speedSample = intent.getFloatExtra("speedSample", 0F);
		      int resistance = intent.getIntExtra("resistance", 0);
		      float powerExpected = intent.getFloatExtra("powerExpected", 0);
		      tvResistanceNow.setText(getString(R.string.aSimulatorElite_resistance, resistance));
		      //Target values
		      tachimeterExternalTarget.updateExternalTachimeter( (measureUnits == 1 ? (float)(speedSample*2.23693629) :
																	(float)(speedSample*3.6)), measureUnits, true);
		      tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
		      tachimeterExternalTarget.invalidate();
		      //
		      tachimeterInternalTarget.updateInternalTargetTachimeter(powerExpected, 0);
		      tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
		      tachimeterInternalTarget.invalidate();
		      
		      // The arrow appears when the measured speed is more than 5 km/h (5/3.6, about 1.389
		      // m/s) away from the target. For a 10 m/s target the band is about 8.61 to 11.39
		      // m/s; a reading of 12 shows the decrease icon and 8 shows the increase icon. With
		      // no reading yet the arrow is hidden.
		      if (lastSpeedCadsens > 0) {
		        float maxSpeedTh = (float) (speedSample + (5.0/3.6));
		        float minSpeedTh = (float) (speedSample - (5.0/3.6));
		        
		        if (lastSpeedCadsens > maxSpeedTh) {
		          showThresholdArrowsInTachymeter(true, false);
		        } else if (lastSpeedCadsens < minSpeedTh) {
		          showThresholdArrowsInTachymeter(true, true);
		        } else {
		          showThresholdArrowsInTachymeter(false, false);
		        }
		        
		      } else {
		        showThresholdArrowsInTachymeter(false, false);
		      }
		      

		      // With a pause configured, each sample starts a pause that is persisted, and any
		      // stop confirmation in progress is abandoned so it cannot end the run during the
		      // pause.
		      if (samplesPause != 0) {
	          isReproducingPaused = true;
	          PrefUtils.setBoolean(activity, R.string.simulation_paused_key, true);
	          if (isStopFlashing) {
	            isStopFlashing = false;
	            isSecondStop = false;
	            if (timeStoppingTask != null) {
	              timeStoppingTask.cancel();
	              timeStoppingTask = null;
	            }
	          }
		      }
		      
		      // Inserisco il campione appena richiesto...
		      insertCompletedTestSample();
          
		        
		      // Cleared right after insertion so the next sample gets only values typed for it.
		      insertedLacticAcid = 0F;
          insertedHeartrate = 0;
          
          // Visualizzo solo se è attiva la sessione in foreground...
          if (isAppForeground && powerManager.isScreenOn()) {
		        // visualizzo il dialog per i valori richiesti...
		        FragmentManager fm = getSupportFragmentManager();
		        FragmentTransaction ft = fm.beginTransaction();
		        Fragment prev = fm.findFragmentByTag("dialog");
		        if (prev != null) {
		          ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        
		        if (testMode == 2) {
		          maderValuesDialog = new TestSampleValuesMaderDialog();
		          maderValuesDialog.passData((MainEliteTestActivity)activity);		                      
		          maderValuesDialog.show(ft, "dialog");
		        } else {
		          conconiValuesDialog = new TestSampleValuesConconiDialog();
		          conconiValuesDialog.passData((MainEliteTestActivity)activity);		                      
		          conconiValuesDialog.show(ft, "dialog");
		        }
          }	 else {
            // When no dialog can be shown and the pause waits for an answer (-1), the sample
            // counts as answered with no values so PAUSE_TEST can end the pause. The early return
            // skips the increment below, so each path advances samplePosition exactly once.
            if (samplesPause == -1) {
              isDialogPressed = true;
              insertedLacticAcid = 0F;
              insertedHeartrate = 0;
              samplePosition++;
              return;
            }
            
          }       
		      samplePosition++;
		      
		    } else if (intent.getAction().equals(CURRENT_VALUES_CADSENS)) {

          // Chiudo l'eventuale dialogo sempre di raccolta dati
          if (samplesPause != 0 && conconiValuesDialog != null && conconiValuesDialog.isAdded()) {
            conconiValuesDialog.dismiss();
          } else if (samplesPause != 0 && maderValuesDialog != null && maderValuesDialog.isAdded()) {
            maderValuesDialog.dismiss();
          }
          
          
          // Time 0 marks the first reading and triggers the start announcement, sent as high
          // priority and as part of the flow, so no audio focus is requested.
          long time = intent.getLongExtra("time", 0);
          if (time == 0) {
            speakAnnouncement(getString(R.string.various_go), true, true);
          }
          float cadenceCadsens = intent.getFloatExtra("cadenceCadsens", 0F);
          float speedCadsens = intent.getFloatExtra("speedCadsens", 0F);
          int powerFromSensor = intent.getIntExtra("power", 0);
          // The three parts from StringUtils are joined with colons into the timer text.
          String[] cronoTimeParts = StringUtils.formatCronoTimeArray(time);
          tvTimer.setText(new StringBuilder().append(cronoTimeParts[0]).append(":")
              .append(cronoTimeParts[1]).append(":").append(cronoTimeParts[2]).toString());
          
          // Live speed is converted from m/s and rounded: 8.4 m/s gives round(30.24) = 30 km/h.
          int speedPrintable = (int) Math.round(measureUnits == 0 ? speedCadsens * 3.6 :
            speedCadsens * 2.23693629);
          tachimeterExternal.updateExternalTachimeter(speedPrintable, measureUnits, false);
          tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
          tachimeterExternal.invalidate();
   
          tachimeterInternal.updateInternalTachimeter(powerFromSensor, 0);
          tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
          tachimeterInternal.invalidate();
          tvSpeedNow.setText(String.valueOf(speedPrintable));
          tvPowerHeartNow.setText(String.valueOf(powerFromSensor));
          
          // Saved raw, in m/s, for the threshold comparison on the next sample broadcast.
          lastSpeedCadsens = speedCadsens;

        } else if (intent.getAction().equals(SHOW_TOAST_MSG)) {
          
          // 0 means no string resource was sent, and then no toast is shown.
          int stringId = intent.getIntExtra("stringId", 0);
          if (stringId != 0) {
            Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
          }
          
        } else if (intent.getAction().equals(SIMULATION_END_MSG)) {
          // The last sample is inserted before stopping, so dialog values for the previous sample
          // are still saved; the failure branch below stops without inserting.
          insertCompletedTestSample();
          stopSimulation();
          Toast.makeText(activity, R.string.elite_simulator_end_notification, Toast.LENGTH_SHORT).show();
          speakAnnouncement(getString(R.string.elite_simulator_end_notification), false, true);
        } else if (intent.getAction().equals(SIMULATION_FAILED_MSG)) {
          stopSimulation();
          Toast.makeText(activity, R.string.elite_simulator_failed_notification, Toast.LENGTH_SHORT).show();
          speakAnnouncement(getString(R.string.elite_simulator_failed_notification), false, true);
        } else if (intent.getAction().equals(PAUSE_TEST)) {
          
          // When the pause waits for the dialog, an answered dialog shows the split buttons and
          // the user resumes by hand. Otherwise broadcasts are counted: with samplesPause 3, the
          // third one clears the pause, locks the screen and resets the counter.
          if (samplesPause == -1 && isDialogPressed) {
            unlockScreen(SHOW_HALFED_BUTTON);
            
          } else {
            counterPausedTime++;
            if (counterPausedTime == samplesPause) {
              isReproducingPaused = false;
              lockScreen();
              PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
              counterPausedTime = 0;
            }
          }

        }
      }
        
	  }
	
	  
	/**
	 * Marks the run active and switches the screen to live values; the order matters because the
	 * session id must be stored for onCreate to detect an unfinished run.
	 */
	private void startSimulation() {
		isReproducing = true;
		// Set the actionBar ------------------------
		actionBar.hide();
		tvCountdown.setVisibility(View.INVISIBLE);
    tachimeterCountdown.setVisibility(View.INVISIBLE);
		tvTimer.setVisibility(View.VISIBLE);
		layExtraData.setVisibility(View.VISIBLE);
		tvResistanceNow.setVisibility(View.VISIBLE);
		//-------------------------------------------
    // Mantengo lo schermo acceso
		enableScreenAlwaysOn(true);
		// Registro l'id di sessione --------------
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, testId);
		// Faccio partire il service che interagirà con il sensore ANT ---
		serviceConnection = new EliteTestServiceConnection(activity);
		if (null != serviceConnection) {
		  serviceConnection.doStartAndBindService();
		}	
		// -------------------------------------------------
	}
	
	
	/**
	 * Returns the UI to idle, stops the service and clears the stored session id, then either
	 * opens the sample list or deletes the test; both paths finish this activity.
	 */
	private void stopSimulation() {
		isReproducing = false;
		unlockScreen(SHOW_REC_BUTTON);
		showThresholdArrowsInTachymeter(false, false);
    tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight()+BORDER*2);
    tachimeterExternalTarget.updateExternalTachimeter(0, measureUnits, true);
    tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterExternalTarget.invalidate();
    //
    tachimeterInternalTarget.updateInternalTargetTachimeter(0, 0);
    tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterInternalTarget.invalidate();
		// Show ActionBar
		actionBar.show();
		// Permetto lo spegnimento dello schermo
		enableScreenAlwaysOn(false);
		isStopFlashing = false;
		isSecondStop = false;
		counterStop = 0;
		resetInterfaceValues();
		// Fermo il service -----------------------------------------------------------------------
		if (serviceConnection != null) {
			serviceConnection.doUnbindAndStopService();
		}
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, -1);
		
		TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		//Recupero il test
		Test test = tdtProviderUtils.getTest(testId);
		// A test with more than 4 samples is kept and shown in the sample list; with 4 or fewer,
		// the test is marked and then deleted, and the user goes back to the history list.
		if (test.getTestSamples().size() > 4) {
		  // Chiamo l'activity TestSamples...Non cancello nulla
	    Intent intent = new Intent(activity, TestSamplesListActivity.class);
	    intent.putExtra("SourceActivity", "MainList");
	    intent.putExtra("TestId", testId);
	    activity.startActivity(intent);
	    activity.finish();
		} else {
		  tdtProviderUtils.markForDeleteTest(testId);
		  tdtProviderUtils.executeDeleteTest(testId);
		  backActivity();
		}
	}
	
	
	/**
	 * Adds or clears the window flag that keeps the display on; the flag lasts only while this
	 * window is shown.
	 */
	private void enableScreenAlwaysOn(boolean isStart) {
		if (isStart) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	
	// Ripristina i valori standard per tutti i componenti di interfaccia ------------------------------
	private void resetInterfaceValues() {
		// Zeroes the gauges and the live texts; stopSimulation calls it on every stop, and
		// onCreate calls it once before loading the test.
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();
		tachimeterInternal.updateInternalTachimeter(0, 5);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();

		tvTimer.setText("00:00:00");
		tvSpeedNow.setText("0");
		tvPowerHeartNow.setText("0");
		tvResistanceNow.setText(getString(R.string.aSimulatorElite_resistance, 0));
	}
	
	
	/**
	 * True if the device has ANT built in or through the add-on; the record button refuses to
	 * start a run without it.
	 */
	private boolean isAntSupported() {
		return AntSupportChecker.hasAntFeature(activity) || AntSupportChecker.hasAntAddOn(activity);
	}
	//-------------------------------------------------------------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Checkpoints only count in order, moving outward from 50: a user drag through 45, then
		// 35, then 25 sets all three, but jumping straight to 25 sets none. They are cleared only
		// on a successful unlock, so checkpoints reached in an earlier drag still count.
		if (fromUser && ((progress >= 40 && progress < 50) || (progress > 50 && progress <= 60))) {
			isFirstCheckpointDone = true;
		} else if (fromUser && isFirstCheckpointDone && ((progress >= 30 && progress < 40) || (progress > 60 && progress <= 70))) {
			isSecondCheckpointDone = true;
		} else if (fromUser && isSecondCheckpointDone && ((progress >= 20 && progress < 30) || (progress > 70 && progress <= 80))) {
			isAllCheckpointDone = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	  // Unlocking needs the locked state, all three checkpoints, no countdown and a release past
	  // 80 or below 20; every other release only snaps the thumb back to 50.
	  this.sbLocker = seekBar;
		// Controllo se ho completato tutti i tre checkpoint...
		if (isScreenLocked && isAllCheckpointDone && !isCountdown && (seekBar.getProgress() > 80 || seekBar.getProgress() < 20)) {
			Log.i(TAG, "Schermo sbloccato!");
			seekBar.setProgress(ZERO_PROGRESS);
			// Rimposto i checkpoint...
			isFirstCheckpointDone = false;
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;
			// An active run gets the split stop and pause/resume buttons, and an idle screen gets
			// the full record button.
			if (isReproducing) {
				unlockScreen(SHOW_HALFED_BUTTON);
			} else {
				unlockScreen(SHOW_REC_BUTTON);
			}
		}	else {
			// Aziono il ritorno al centro!!!!
			seekBar.setProgress(ZERO_PROGRESS);
		}
	}
	
	
	/**
	 * Called on start, on pause, on resume and when a timed pause ends; it hides every control
	 * except the slider and shows the locked padlock icons.
	 */
	private void lockScreen() {
		isScreenLocked = true;
		
		// Impostazione pulsanti...
		btnRecStop.setVisibility(View.INVISIBLE);
		layStopPauseLeftRight.setVisibility(View.INVISIBLE);
		sbLocker.setVisibility(View.VISIBLE);
    // Ripristino icona standard Slider...
    Drawable sliderThumb = getResources().getDrawable(R.drawable.btn_locker_standard);
    sliderThumb.setBounds(new Rect(0, 0, sliderThumb.getIntrinsicWidth(), sliderThumb.getIntrinsicHeight()));
    sbLocker.setThumb(sliderThumb);
		// Icone lucchetto laterali
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
		
		// Imposto il seekBer...
		sbLocker.setMax(0);
		sbLocker.setMax(100);
		sbLocker.setProgress(0);
		sbLocker.setProgress(ZERO_PROGRESS);
		// -------------------------------------------
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
	}
	
	
	/**
	 * Any mode other than the two constants returns early, after only clearing the lock flag and
	 * showing the full button.
	 */
	private void unlockScreen(int mode) {
		isScreenLocked = false;
		btnRecStop.setVisibility(View.VISIBLE);
		
		if (mode == SHOW_REC_BUTTON) {
			layStopPauseLeftRight.setVisibility(View.GONE);
			btnRecStop.setVisibility(View.VISIBLE);
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
		} else if (mode == SHOW_HALFED_BUTTON){
			
			btnRecStop.setVisibility(View.GONE);
			layStopPauseLeftRight.setVisibility(View.VISIBLE);

			// Paused shows stop plus resume; running shows stop plus pause.
			if (isReproducingPaused) {
				btnStopLeft.setVisibility(View.VISIBLE);
				btnRecRight.setVisibility(View.VISIBLE);
				btnPauseRight.setVisibility(View.INVISIBLE);
			} else {
				btnStopLeft.setVisibility(View.VISIBLE);
				btnRecRight.setVisibility(View.INVISIBLE);
				btnPauseRight.setVisibility(View.VISIBLE);
			}
			
		} else {
			return;
		}
		sbLocker.setVisibility(View.INVISIBLE);
		// Icone lucchetto laterali
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);
		
	}
	
	
  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Uses the ActionBarSherlock inflater because the menu is a Sherlock Menu.
	  getSupportMenuInflater().inflate(R.menu.activity_main_simulator_elite, menu);
		return true;
	}
  
  
	/**
	 * Menu actions work only while unlocked and idle; the method returns false in every case.
	 * Settings receives the test id and replaces this screen, and help opens only if no "dialog"
	 * fragment is showing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!isScreenLocked) {
			if (!isReproducing) {
				FragmentTransaction ft;
				Fragment prev;
				ft = fm.beginTransaction();
				prev = fm.findFragmentByTag("dialog");
				Intent intent;
				switch (item.getItemId()) {
				case android.R.id.home:
					backActivity();
					break;
				case R.id.elite_menu_settings:
					intent = new Intent(activity, SimulatorEliteSettingsActivity.class);
					intent.putExtra("ID", testId);
					intent.putExtra("From", "EliteTest");
					activity.startActivity(intent);
					activity.finish();
					break;
				case R.id.elite_menu_help:
					if (prev == null) {
						ft.addToBackStack(null);
						HelperDialog myHelperDialog = new HelperDialog();
						myHelperDialog.show(ft , "dialog");
						myHelperDialog.passData(activity, Constants.HELP_SIMULATOR_ELITE);
					}
					break;
				default:
					break;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void onBackPressed() {
		// Always leaves for the history list through backActivity, regardless of run state.
		backActivity();
	}
	

	/**
	 * Opens the list activity on its history destination and finishes this one.
	 */
	private void backActivity() {
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(intent);
		activity.finish();
	}
	
	
	/**
	 * isToIncrease chooses the increase icon; when isToShow is false the arrow is removed from the
	 * layout.
	 */
	private void showThresholdArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
	  if (!isToShow) {
	    imgThresholdUp.setVisibility(View.GONE);
	  } else if (isToIncrease) {
	    imgThresholdUp.setVisibility(View.VISIBLE);
	    imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
	  } else {
	    imgThresholdUp.setVisibility(View.VISIBLE);
      imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
	  }
	}
	
	
	/**
	 * Only one confirmation task exists at a time. Every 250 ms it posts to the main thread: a
	 * second press stops the run; otherwise, once counterStop*250/1000 reaches 5 (tick 20), it
	 * restores the split buttons; before that it flashes, showing the off icon on even ticks. The
	 * task runs first with no delay, at counterStop 0.
	 */
	private void launchRecordingStopTask() {
		if (timeStoppingTask == null) {
			timeStoppingTask = new TimerTask() {
				@Override
				public void run() {
					// Logica dello stop...
					handlerTimer.post(new Runnable() {
						public void run() {
							if (isSecondStop && isReproducing && isStopFlashing) {
								Log.d(TAG, "Reagisco al secondo stop...");
								if (timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}
								stopSimulation();
							} else {
								if ((counterStop*STOPPING_UPDATE_PERIOD)/1000 >= STOP_CONFIRMATION_TIME) {
									Log.d(TAG, "Reagisco alla scadenza dello stop lampeggiante...");
									isStopFlashing = false;
									isSecondStop = false;
									unlockScreen(SHOW_HALFED_BUTTON);
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);
									if (timeStoppingTask != null) {
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
								} else {
									// Funzionalità del lampeggio ------
									if (counterStop % 2 == 0) {
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
									} else {
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
									}
									//----------------------------------
									counterStop++;
								}
							}
						}
					});
				}
			};
			timer.schedule(timeStoppingTask, 0, STOPPING_UPDATE_PERIOD);
		}
	}
	
	
	/**
	 * Uses the device locale, and falls back to English when data for that language is missing or
	 * it is unsupported.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;
			int result = tts.isLanguageAvailable(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
			tts.setSpeechRate(Constants.TEXT_TO_SPEECH_RATE);
		} else {
			Log.e(TAG, "TTS initialization failed!");
		}
	}
  
	
  /**
   * Low-priority announcements are dropped when the voice frequency preference is 0 (default 600),
   * and every announcement is dropped during a call. Announcements outside the flow ask for
   * transient ducking focus, and failure is only logged. QUEUE_ADD plays them after any speech
   * already queued.
   */
  private void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
    if (!isHighPriority && PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) == 0) {
      return;
    }
    
    if (!isSpeechAllowed) {
      Log.i(TAG, "Speech is not allowed at this time.");
      return;
    }
    int stream = AudioManager.STREAM_MUSIC;
    
    if (!isPartOfFlow
        && (audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      Log.w(TAG, "Failed to request audio focus.");
    }
    
    HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
    SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
    tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
  }
	 

  /**
   * Registers or removes the listener; with no telephony service it does nothing.
   */
  protected void listenToPhoneState(PhoneStateListener listener, int events) {
    TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      telephony.listen(listener, events);
    }
  }
  
  
	//Click handler -----------
	
  public void onClick_btnRecStopElite(View v) {
    // While running, this press is the second stop and only takes effect through the confirmation
    // task. While idle it checks that the stored trainer model and device number are positive, the
    // test id is set and ANT is available, then locks the screen and starts the run.
    if (isReproducing) {
      Log.d(TAG, "Sentito il secondo stop... Fermo la registrazione!");
      isSecondStop = true;
    } else {
      int posTrainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
      int devNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);
      if (posTrainerModel == 0 || posTrainerModel < 0 || devNumber <= 0) {
        Toast.makeText(activity, R.string.aMainSimulatorElite_toast_wrong_config, Toast.LENGTH_SHORT).show();
      } else if (testId == -1) {
        Toast.makeText(activity, R.string.aMainSimulatorElite_toast_corrupted_test, Toast.LENGTH_SHORT).show();
      } else if (!isAntSupported()) {
        Toast.makeText(activity, R.string.aMainSimulatorElite_toast_ant_not_supported, Toast.LENGTH_SHORT).show();
      } else {
        lockScreen();
        tvTimer.setVisibility(View.INVISIBLE);
        layExtraData.setVisibility(View.INVISIBLE);
        tvResistanceNow.setVisibility(View.INVISIBLE);
        
        // Tengo conto dell'eventuale setting sul countdown ---------------------------------
        if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
          counterCountdown = Constants.COUNTDOWN_LENGHT_LONG; 
          colorArray = null;
        } else {
          counterCountdown = Constants.COUNTDOWN_LENGHT_STANDARD;
          colorArray = Constants.colorArray11;
        }
        counterSlice = 0;
        //------------------------------------------------------------------------------------
        tvCountdown.setVisibility(View.VISIBLE);
        tachimeterCountdown.setVisibility(View.VISIBLE);
        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
          Log.w(TAG, "Failed to request audio focus.");
        }
        isStopFlashing = false;
        isSecondStop = false;
        counterStop = 0;
        
        // A new run always starts unpaused, and the arrow stays hidden until the first live
        // reading.
        PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
        lastSpeedCadsens = -1F;
        isCountdown = false;
        startSimulation();
        Log.d(TAG, "Avvio la simulazione...");
      }
    }
  }
	
  
	/**
	 * Locking is refused while a stop is being confirmed, so the flashing full button stays
	 * reachable.
	 */
	public void onClick_btnLockUnlockDxSxElite(View v) {
		if (!isScreenLocked && !isStopFlashing) {
			lockScreen();
		}
	}
	
  /**
   * The first stop press shows the full button as a flashing stop and hides the padlocks until the
   * confirmation task ends.
   */
  public void onClick_btnStopLeftElite(View v) {
    Log.d(TAG, "Sentito il primo stop... Lancio il lampeggio!");
    layStopPauseLeftRight.setVisibility(View.GONE);
    btnRecStop.setVisibility(View.VISIBLE);
    counterStop = 0;
    isStopFlashing = true;
    btnLockUnlockSx.setVisibility(View.INVISIBLE);
    btnLockUnlockDx.setVisibility(View.INVISIBLE);
    launchRecordingStopTask();
  }
	
  /**
   * Locks at once; once unlocked, unlockScreen shows resume instead of pause because of the flag
   * set here.
   */
  public void onClick_btnPauseRightElite(View v) {
    Log.d(TAG, "Entro in pausa...");
    // Forzo il lock dello schermo...
    isReproducingPaused = true;
    lockScreen();
    PrefUtils.setBoolean(activity, R.string.simulation_paused_key, true);
  }
	
	/**
	 * Clears the pause flag and its stored copy and locks the screen, so unlocking later shows the
	 * pause button again.
	 */
	public void onClick_btnRecRightElite(View v) {
		Log.d(TAG, "Esco dalla pausa...");
		isReproducingPaused = false;
		lockScreen();
		PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
	}
	
	
  //Click handler -----------
  
  private void insertCompletedTestSample() {
    // Stores the value as offset + (position - 1) * increment: offset 100, increment 20 and
    // position 3 give 140. The new id is read from the last path segment of the returned URI.
    TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
    //Recupero il test
    Test test = tdtProviderUtils.getTest(testId);
    // Inserisco il nuovo campione di valori campionati...
    TestSample testSample = new TestSample();
    testSample.setSampleIndex(samplePosition);
    testSample.setSampleInterval(test.getSamplesDuration());
    testSample.setSampleValue(test.getSamplesOffset() + (samplePosition - 1) * test.getSamplesIncrement());
    testSample.setSampleStep(test.getSamplesIncrement());
    testSample.setTestId(testId);
    Uri uri = tdtProviderUtils.insertTestSample(testSample);
    long testSampleId = Long.valueOf(uri.getLastPathSegment());
    
    // Aggiorno l'eventuale ultimo campione ----------------------------------------------------------------
    if (prevTestSampleId != -1 && (insertedHeartrate != 0 || insertedLacticAcid != 0)) {
      TestSample prevTestSample = tdtProviderUtils.getTestSample(prevTestSampleId);
      prevTestSample.setHeartrate(insertedHeartrate);
      prevTestSample.setLacticAcid(insertedLacticAcid);
      tdtProviderUtils.updateTestSample(prevTestSample);
    }
    // ----------------------------------------------------------------------------------------------------------
    
    prevTestSampleId = testSampleId;

    // Aggiorno il riferimento al primo e ultimo campione...
    if (firstSampleId == -1) {
      firstSampleId = testSampleId;
    }      
    lastSampleId = testSampleId;
  }
	//-------------------------------------------------------------------------------------------------------------------------------		
  
	// TEST MODE
	private void initTest() {
	  
	  // Loads mode and pause length from the test, then stores the current time in seconds as its
	  // start time.
	  TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
	  
	  //Recupero il test
	  Test test = tdtProviderUtils.getTest(testId);
	  
		testMode = test.getTestMode();
		samplesPause = test.getPauseDuration();
		
		test.setStartTimestamp(SystemUtils.getCurrentTimeSecs());
		tdtProviderUtils.updateTest(test);
	}
	
	
	/**
	 * Empty strings become 0, which insertCompletedTestSample treats as not entered: "4.5" and
	 * "160" give 4.5 and 160.
	 */
	final synchronized void communicationDialogToActivity(String la, String hr) {
		isDialogPressed = true;
		insertedLacticAcid = (!la.isEmpty() ? Float.parseFloat(la) : 0F);
		insertedHeartrate = (!hr.isEmpty() ? Integer.parseInt(hr) : 0);
	}


	/**********************************************************
	 * Classe Dialog (Callback) per l'inserimento MADER i valori
	 * campionati durante un test.
	 * 
	 */
	public static class TestSampleValuesMaderDialog extends DialogFragment {
		
	  /**
	   * Dialog asking for lactate and heart rate after a sample; it is not cancelable, so only OK
	   * closes it and reports back.
	   */
	  EditText txtLacticAcid, txtHeartrate;
	  MainEliteTestActivity activity;
		
		/**
		 * setCancelable(false) blocks back-press and outside-touch dismissal.
		 */
		public TestSampleValuesMaderDialog() {
			this.setCancelable(false);
		}
		
		/**
		 * The passed reference is used for toasts; onCreateDialog falls back to getActivity when
		 * it is null.
		 */
		public void passData(MainEliteTestActivity activity) {
			this.activity = activity;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_test_sample_values_mader, null);
			if (activity == null) {
				activity = (MainEliteTestActivity) getActivity();
			}
			
			txtLacticAcid = (EditText)layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText)layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				  boolean isToShow = false;
			    String laStr = txtLacticAcid.getText().toString();
          String hrtStr = txtHeartrate.getText().toString();
          // A lone "." counts as an empty entry and triggers the warning toast.
          if (laStr.equals(".")) {
            isToShow = true;
            laStr = "";
          }
          // Lactate is clamped to 1..25 and heart rate to 30..220: "30" becomes "25.0" and "250"
          // becomes "220"; one toast reports any change.
          if (!laStr.isEmpty()) {
            float laFloat = Float.parseFloat(laStr);
            if (laFloat > 25.0F) {
              isToShow = true;
              laStr = String.valueOf(25.0F);           
            } else if (laFloat < 1.0F) {
              isToShow = true;
              laStr = String.valueOf(1.0F); 
            }
          }
          if (!hrtStr.isEmpty()) {
            float hrFloat = Float.parseFloat(hrtStr);
            if (hrFloat > 220.0F) {
              isToShow = true;
              hrtStr = String.valueOf(220);            
            } else if (hrFloat < 30.0F) {
              isToShow = true;
              hrtStr = String.valueOf(30);             
            }
          } 
          // Se ho modificato un valore visualizzo un Toast...
          if (isToShow) {
            Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
          }

				  ((MainEliteTestActivity) MainEliteTestActivity.TestSampleValuesMaderDialog.this.getActivity())
					.communicationDialogToActivity(laStr, hrtStr);
					
					dialog.dismiss();		
				}
			 });
			builder.setView(layout);
			return builder.create();
		}
	}
  
  /**********************************************************
   * Classe Dialog (Callback) per l'inserimento CONCONI i valori
   * campionati durante un test.
   * 
   */
  public static class TestSampleValuesConconiDialog extends DialogFragment {
    
    /**
     * Heart-rate-only dialog for tests whose mode is not 2; it sends an empty lactate string,
     * which becomes 0.
     */
    EditText txtHeartrate;
    MainEliteTestActivity activity;
    
    /**
     * Not cancelable, like the lactate dialog, so the OK handler is the only way to report back.
     */
    public TestSampleValuesConconiDialog() {
      this.setCancelable(false);
    }
    
    /**
     * Reference used for toasts; onCreateDialog falls back to getActivity when it is null.
     */
    public void passData(MainEliteTestActivity activity) {
      this.activity = activity;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View layout = inflater.inflate(R.layout.dialog_test_sample_values_conconi, null);
      if (activity == null) {
        activity = (MainEliteTestActivity) getActivity();
      }
      
      txtHeartrate = (EditText)layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.set_test_sample_values);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int id) {
          String hrtStr = txtHeartrate.getText().toString();
          // Heart rate is clamped to 30..220 with a toast for each correction: "25" becomes "30";
          // an empty field is passed on unchanged.
          if (!hrtStr.isEmpty()) {
            float hrFloat = Float.parseFloat(hrtStr);
            if (hrFloat > 220.0F) {
              hrtStr = String.valueOf(220);
              Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();            
            } else if (hrFloat < 30.0F) {
              hrtStr = String.valueOf(30); 
              Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();              
            }
          }
          
          ((MainEliteTestActivity) TestSampleValuesConconiDialog.this.getActivity())
          .communicationDialogToActivity("", hrtStr);
          
          dialog.dismiss();   
        }
       });
      builder.setView(layout);
      return builder.create();
    }
  }
	
}
