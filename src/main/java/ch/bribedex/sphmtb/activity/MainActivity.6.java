package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;

/**
 * Main screen: shows the tachimeters and map, and starts, pauses and stops a recording through the
 * recording service. It also reacts to track data, seek bar, text-to-speech init and request
 * callbacks.
 */
public class MainActivity extends SherlockFragmentActivity
        implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

  /** LOG TAG */
  private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

  private Activity activity;
  private TDTrainerProviderUtils tdtrainerProviderUtils;
  private ActionBar actionBar;
  private AudioManager audioManager;
  /** Map */
  private StaticMapFragment mapFragment;
  private LinearLayout tachimeterLayout;
  /** Tachimeters */
  private TachimeterManager tachimeterInternal;
  private TachimeterManager tachimeterExternal;
  private TachimeterManager tachimeterCountdown;
  private TachimeterManager tachimeterInternalTarget;
  private boolean internalTachimeterShowHeartrate = true;
  private int counterThresholdArrows = 0;
  /** Misc */
  private int measureUnits;
  private RelativeLayout layExtraData;
  private ImageView ivSessionType;
  private TextView tvTimer;
  private TextView tvSpeedNow;
  private TextView tvPowerHeartNow;
  private TextView tvCountdown;
  private ImageView imgPrevVoice;
  private ImageView imgNextVoice;
  private ImageView imgGpsQuality;
  private ImageView imgCardio;
  private ImageView imgPower;
  private ImageView imgCadence;
  private ImageView imgThresholdDown;
  private ImageView imgThresholdUp;
  private boolean isScreenLocked;
  private boolean isStopFlashing;
  private boolean isSecondStop;
  private boolean isStayFlashing;
  private boolean isSecondStay;
  private boolean isJumpFlashing;
  private boolean isSecondJump;
  private boolean isSummaryShow;
  private boolean isChartShow;
  private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
  private long recordingSessionId;
  private long savingSessionId;
  private int subsessionsCounter;
  private int subsessionState;
  public boolean isRecording;
  public boolean isRecordingPaused;
  private boolean isStoppingRec;
  private boolean startNewRecording;
  private int chosenSessionType;
  private long chosenSessionId;
  private int fieldToShow;
  private boolean[] isFieldEnable;
  private float currentSpeed;
  private float currentPower;
  private float currentCalories;
  private float currentTotDistance;
  private int currentAltitude;
  private int currentHeartrate;
  private int currentCadence;
  private int circuitLapsCounter;
  private boolean[] isTimeCheckpointNotified;
  /** Battery */
  private boolean isEnergySaverEnabled;
  private int counterSecsToAutolockScreen;
  private int counterSecsToDarkenScreen;
  private boolean isScreenDarkened;
  /** Workout data */
  private int expirationUiCounter;
  private boolean isAlreadyExpiredUi;

  /** ******************** 					UI METHODS 						******************** */

  /** Compute the target based on the type data. */
  private float computeSessionTarget(int sessionType, String uiTarget) {
    // Session types other than 2, 3 and 5 get a target of 0.
    float target = 0;

    switch (sessionType) {
      case 2: {
        // uiTarget must hold two numbers joined by "/", otherwise split or parseFloat throws. The
        // result is in metres, e.g. "5/200" gives 5200.
        String distanceArr[] = uiTarget.split("/");
        float km = Float.parseFloat(distanceArr[0]);
        float m = Float.parseFloat(distanceArr[1]);

        // With imperial units the two parts are miles and yards. For example, "1/100" gives
        // 1609.344 + 91.44, which is about 1700.78 m.
        if (measureUnits == 1) { // Miles -> km
          km = (float) (km * 1.6093440006146922D);
          m = (float) (m * 0.9143999986101121D);
        }

        target = 1000 * km + m;
        break;
      }

      case 3: {
        // Time target as "hours/minutes", returned in seconds, e.g. "1/30" gives 5400.
        String dateArr[] = uiTarget.split("/");
        float h = Float.parseFloat(dateArr[0]);
        float m = Float.parseFloat(dateArr[1]);

        target = h * 3600 + m * 60;
        break;
      }

      case 5:
        // Rounded to the nearest whole value, e.g. "12.6" gives 13, then stored as a float.
        target = (int) Math.round(Float.parseFloat(uiTarget));
        break;

      default:
        break;
    }

    return target;
  }

  /** Keeps the screen on, unless the energy saver is enabled. */
  private void enableScreenAlwaysOn(boolean enable) {
    // With the energy saver on, the keep-screen-on flag is left as it is in both directions, so it
    // is neither added nor cleared.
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
    if (show) {
      isScreenDarkened = true;
      ((RelativeLayout) activity.findViewById(R.id.aMain_layTouchToUnlock)).setVisibility(View.VISIBLE);
    } else {
      isScreenDarkened = false;
      ((RelativeLayout) activity.findViewById(R.id.aMain_layTouchToUnlock)).setVisibility(View.GONE);
      // Hiding the overlay restarts the darkening count from zero.
      counterSecsToDarkenScreen = 0;
    }
  }

  /** Select the gps icon based on the quality of gps signal received. */
  private void manageGpsSignal() {
    // Signal state: -1 hides the icon, 0 shows it off, 1 shows it on. Any other value leaves the
    // icon unchanged. startRecording and stopRecording write these keys.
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
    // Same -1/0/1 rule as the GPS icon.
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
    // Same -1/0/1 rule as the GPS icon.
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
    // Same -1/0/1 rule as the GPS icon.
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
    // GPS starts as "off" until a fix is reported. A sensor that is not configured gets -1 so its
    // icon stays hidden.
    PrefUtils.setInt(this, R.string.recording_signal_gps_key, 0);
    PrefUtils.setInt(this, R.string.recording_signal_cardio_key,
        (PrefUtils.getInt(this, R.string.protocol_hrm_connection_key, 0) != 0) ? 0 : -1);
    PrefUtils.setInt(this, R.string.recording_signal_power_key,
        PrefUtils.getBoolean(this, R.string.protocol_ant_plus_power_connected_key, false) ? 0 : -1);
    PrefUtils.setInt(this, R.string.recording_signal_cadence_key,
        (PrefUtils.getInt(this, R.string.protocol_cadence_connection_key, 0) != 0) ? 0 : -1);

    final int result = audioManager.abandonAudioFocus(null);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      Log.w(TAG, "Failed to relinquish audio focus.");
    }

    // isTimeCheckpointNotified must hold at least 5 entries.
    for (int i = 0; i < 5; i++) {
      isTimeCheckpointNotified[i] = false;
    }
    // Starts at lap 1, the same value propagateCircuitLapsWhileRecording gives for zero completed
    // laps.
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

    // For session types 10 and 11 the target ring follows the subsessions, starting with the first
    // one.
    if (chosenSessionType == 11 || chosenSessionType == 10) {
      subsessionsCounter = 1;
      subsessionState = 1;
      PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);
      List<Subsession> subsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
      // subsessionsCounter counts from 1, so the first subsession is index 0. An empty list for
      // chosenSessionId throws here.
      Subsession currentSubsession = subsessions.get(subsessionsCounter - 1);
      // Subsession type 1 shows a heart range (mode 1), type 2 a power range (mode 0). Any other
      // type has no range and follows the heart preference.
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

    actionBar.hide();

    // Set before the service is started and bound.
    startNewRecording = true;
    trainingRecordingServiceConnection.startAndBind();
    resumeTimer();

    System.gc();
  }

  /** Stops the current recording and resets the UI. */
  public void stopRecording() {
    Log.i(TAG, "Stoppo la registrazione...");

    // Stays true for the whole method and is cleared only at its end.
    isStoppingRec = true;
    // Keeps the id of the session that just ended. recordingSessionId itself is not cleared here.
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
    // Setting all four signals to -1 hides their icons on the next refresh.
    PrefUtils.setInt(this, R.string.recording_signal_gps_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_cardio_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_power_key, -1);
    PrefUtils.setInt(this, R.string.recording_signal_cadence_key, -1);

    prepareRecordingEnv(false);

    System.gc();

    enableScreenAlwaysOn(false);

    // If the map, chart or summary replaced the tachimeters, they are brought back before the
    // reset below.
    if (tachimeterLayout.getVisibility() == View.INVISIBLE || isChartShow || isSummaryShow) {
      mapFragment.inGps = false;
      isChartShow = false;
      isSummaryShow = false;
      tachimeterLayout.setVisibility(View.VISIBLE);
      hideFragment();
    }
    unlockScreen(0);

    // Without a recording, the target ring goes back to the heart/power preference with an empty
    // range.
    internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
    setTachimeterAppearance();
    tvSpeedNow.setText("0");
    tvPowerHeartNow.setText("0");
    tachimeterInternalTarget.updateInternalTargetTachimeter(0.0F, 0.0F,
        internalTachimeterShowHeartrate ? 1 : 2);
    tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
    tachimeterInternalTarget.invalidate();

    // Fields 4 to 6 are disabled and the first field is shown.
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
    // Stored both in preferences and in the field. The screen lock state is refreshed on every
    // call, for pause and for resume.
    PrefUtils.setBoolean(activity, R.string.recording_paused_key, isPaused);
    isRecordingPaused = isPaused;
    lockScreen();
  }

  /** Stores the latest realtime measures and resets the UI expiration. */
  private void propagateRelatimeMeasuresWhileRecording(float speed, float power, float calories, float distance, int altitude) {
    currentSpeed = speed;
    currentPower = power;
    currentCalories = calories;
    currentTotDistance = distance;
    currentAltitude = altitude;
    // Only these realtime measures restart the UI expiration count. Heartrate and cadence updates
    // do not.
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
    // laps is the number of completed laps, so 0 completed means lap 1.
    circuitLapsCounter = laps + 1;
  }
}
