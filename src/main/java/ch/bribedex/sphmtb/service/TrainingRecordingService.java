/*
 * Records a training session as a bound, sticky Android service. GPS fixes go through filters and,
 * with heart-rate, cadence and power readings from system, Bluetooth LE or ANT+ clients plus
 * accelerometer and barometer data, into a TrainingStatisticsUpdater; samples and session totals
 * are written through TDTrainerProviderUtils. Recording state (session, subsession, pause, stop
 * request, laps) lives in shared preferences, which the service both writes and listens to, so
 * much of its talk with the interface goes through preference keys and broadcasts. A recording
 * begins in startNewTraining, or in autoresumeHangedRecording when onCreate finds a stored
 * session, and both finish in startRecording. Fixes are processed on a single-thread executor
 * while timer tasks post their work to the service's Handler; endCurrentSession tears recording
 * down and stops the service.
 */
package ch.bribedex.sphmtb.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.SplashActivity;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.content.TDSensor.SensorState;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphmtb.service.sensor.AntPlusHeartManager;
import ch.bribedex.sphmtb.service.sensor.AntPlusPowerManager;
import ch.bribedex.sphmtb.service.sensor.BluetoothLEControllerCadence;
import ch.bribedex.sphmtb.service.sensor.BluetoothLEControllerHRM;
import ch.bribedex.sphmtb.service.sensor.BluetoothLEControllerPWR;
import ch.bribedex.sphmtb.service.sensor.SensorManagerFactory;
import ch.bribedex.sphmtb.service.sensor.TDSensorManager;
import ch.bribedex.sphmtb.service.tasks.AnnouncementPeriodicTaskFactory;
import ch.bribedex.sphmtb.service.tasks.PeriodicTaskExecutor;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.stats.TrainingStatisticsUpdater;
import ch.bribedex.sphmtb.util.AudioUtils;
import ch.bribedex.sphmtb.util.DevelopmentTools;
import ch.bribedex.sphmtb.util.LocationUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background service that registers a location listener and records track points.
 */
public class TrainingRecordingService extends Service implements SensorEventListener {

	private static final String TAG = "SPH." + TrainingRecordingService.class.getSimpleName();

	/**
	 * Period of the sensor task: it is scheduled every SENSORS_UPDATE_PERIOD * 1000 ms, and the
	 * threshold and abandon counters advance in steps of this many seconds.
	 */
	private static final long SENSORS_UPDATE_PERIOD = 5; // Time in SECONDS
	/**
	 * With the 5 s sensor period, a threshold check fires once every 30 / 5 = 6 unpaused ticks.
	 */
	private final int THRESHOLD_CHECK_PERIOD = 30; // Threshold monitoring period, in seconds
	/**
	 * Counts unpaused sensor ticks; reset to 0 when a threshold check fires and whenever a session
	 * starts or is resumed.
	 */
	private int thresholdCheckCounter = 0; // Threshold monitoring counter

	/**
	 * Preferences file "SettingsActivity"; the change listener is registered on it in onCreate and
	 * removed in onDestroy.
	 */
	private SharedPreferences sharedPreferences;
	
	/**
	 * False until the first fix of the session is processed; it routes a fix into the
	 * first-location branch, forces that fix to be stored as a sample, and gates the
	 * secondary-target power check. Autoresume sets it from whether the session already has a
	 * first sample id.
	 */
	private boolean currentSessionHasLocation;
	
	/**
	 * Set to this in onCreate and used as the Context for every preference and provider call.
	 */
	private Context context;
    /**
     * Single-thread executor running onLocationChangedAsync, so fixes are handled one at a time,
     * in arrival order, away from the listener callback.
     */
    private ExecutorService executorService;
	/**
	 * Replaced at each new or resumed session; null until the first one, which
	 * getTrainingStatistics and onSensorChanged check for.
	 */
	private TrainingStatisticsUpdater trainingStatisticsUpdater;
	/**
	 * Heart-rate source when the HRM protocol preference is 1; obtained from and released through
	 * SensorManagerFactory.
	 */
	private TDSensorManager tdSensorManager;
	/**
	 * Set by getSelectedEquipment; its id is written into the session, its wheel circumference
	 * configures the cadence clients, and it is handed to the statistics buffers for every fix.
	 */
	private Equipment selectedEquipment;
	
	/**
	 * Per session only the client matching each protocol preference is created and started: for
	 * heart rate 1 uses tdSensorManager, 2 Bluetooth LE, 3 ANT+; cadence and power use 2 and 3 the
	 * same way.
	 */
	private BluetoothLEControllerHRM bltLEHRMController;
	private BluetoothLEControllerPWR bltLEPowerController;
	private BluetoothLEControllerCadence bltLECadenceController;
	private AntPlusHeartManager antPlusHeartRateManager;
	private AntPlusCadenceManager antPlusCadenceManager;
	private AntPlusPowerManager antPlusPowerManager;
	
	/**
	 * Copy of the recording_current_subsession_state_key preference, default 1. The one-second
	 * task closes the subsession at once when this is 2, and never on elapsed time alone while it
	 * is 3; closing writes 1 back.
	 */
	private int subsessionState = 1;
	/**
	 * Copy of recording_session_id_key, changed only through the preference listener; -1 means not
	 * recording, which is all isRecording tests.
	 */
	private long recordingSessionId;
	/**
	 * Reloaded from the provider whenever the subsession id preference changes; the sensor task
	 * reads its type and min/max values for threshold announcements, and the one-second task
	 * writes its sample range and real duration.
	 */
	private Subsession recordingSubsession;
	/**
	 * Copy of recording_subsession_id_key; -1 marks a session without subsessions, so no
	 * one-second task is started and stored samples carry -1 as their subsession.
	 */
	private long recordingSubsessionId;
	/**
	 * Index of the current subsession inside subsIDsArrayList; the one-second task advances it,
	 * autoresume recovers it with indexOf.
	 */
	private int subsessionsCounter;

	/**
	 * Epoch seconds at which the current subsession began, also kept in preferences by
	 * updateSubsessionStartTime so a resumed session keeps timing from the same instant.
	 */
	private long subsessionStartTime = 0;
	/**
	 * Seconds spent in the current subsession, recomputed each second as now minus
	 * subsessionStartTime; for example start 1000 and now 1090 give 90.
	 */
	private long subsessionCurrentDuration = 0;
	/**
	 * Expected duration of the current subsession in seconds; reaching it closes the subsession
	 * unless its state is 3.
	 */
	private long subsessionExpectedDuration = 0;

	/**
	 * Ids of the first and last samples stored during the current subsession, -1 until one is
	 * stored; written into the subsession when it closes and reset for the next one.
	 */
	private long firstSubsessionSampleId = -1;
	private long lastSubsessionSampleId = -1;
	/**
	 * Session distance in metres at which the next weather sync runs; 15000 on a new session (the
	 * first fix already syncs), 0 after autoresume so the next stored sample syncs, then moved
	 * 15000 m past the distance reached.
	 */
	private float nextWeatherUpdateDistance;
	
	/**
	 * Partial wake lock, created lazily and held from startRecording until endRecording or
	 * onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Lap count of a circuit session, rounded from its target; -1 until a circuit session is set
	 * up.
	 */
	private int circuitLapsTotal = -1;
	/**
	 * Lap number written into every stored sample: 1 at the start of a new circuit, -1 for
	 * subsession sessions, the last sample's lap on autoresume, and incremented by checkFinishLine
	 * on each entry into the finish zone.
	 */
	private int circuitCurrentLap = 1;
	/**
	 * True while the last checked fix lay within 15 m of the finish line; a lap is counted only on
	 * an outside-to-inside transition. Starting true means a ride that begins on the line does not
	 * count a lap at once.
	 */
	private boolean alreadyInsideFinishLineZone;
	/**
	 * One flag per lap so each lap is announced only once; its length is circuitLapsTotal.
	 */
	private boolean[] circuitLapsDoneFlags;
	/**
	 * Point built from the first point of the chosen path; checkFinishLine measures each fix
	 * against it.
	 */
	private Location circuitFinishLineLocation;
	
	/**
	 * Total distance of the ghost session and its last valid sample, loaded lazily by
	 * updateSessionStatistics; a zero distance or null location triggers a reload.
	 */
	float ghostDistanceTot = 0;
	Location ghostLastLocation = null;

	/**
	 * Epoch seconds at which the current manual pause began, mirrored in preferences so autoresume
	 * can continue the pause.
	 */
	private long pauseStartTimestamp;
	/**
	 * Power target whose band of plus or minus 10 is checked against smoothed power every 30 s
	 * when no subsession is recorded; 0 disables the check.
	 */
	private float secondarySessionTarget;
	
	/**
	 * Largest accepted fix accuracy in metres, default 15; a fix reporting 20 is dropped, one
	 * reporting 15 is kept.
	 */
	private int minRequiredAccuracy;
	/**
	 * First fix accepted in the session; passed to every statistics update as the reference point
	 * and restored from the first stored sample on autoresume.
	 */
	private Location firstAcceptedLocation;
	/**
	 * Last fix that passed every filter, whether stored or not: later fixes must be newer than it,
	 * are measured against it for movement, and it is the previous point for statistics.
	 */
	private Location lastAcceptedLocation;
	/**
	 * Last fix actually stored as a sample; a new sample is written only when at least 3 s have
	 * passed since this one.
	 */
	private Location lastInsertedLocation;
	
	/**
	 * Protocol choices read in prepareSensorEnvironment; endRecording uses them again to decide
	 * which clients to stop.
	 */
	private int protocolHRMComunicationType;
	private int protocolCadenceComunicationType;
	private int protocolPowerComunicationType;
	
	private final int SENSOR_SAMPLING_RATE = 10;
	/**
	 * Platform SensorManager that feeds accelerometer and barometer events into onSensorChanged.
	 */
	private SensorManager sensorManager = null;
	/**
	 * Decimation counter for accelerometer events: only every tenth event is filtered and
	 * forwarded. Starting at 9 means the first event after a start is processed.
	 */
	private int jumperAcc = 9;
	
	/**
	 * Low-pass state per axis used to estimate gravity; linearAcceleration holds the reading minus
	 * that estimate.
	 */
	float[] gravity = new float[3];
	float[] linearAcceleration = new float[3];

	float altitudeFromPressure = 0;
	/**
	 * barometerExists comes from the device feature, barometerEnabled from a preference that
	 * defaults to it; both must be true for the pressure listener and the altitude replacement.
	 */
	private boolean barometerExists = false;
	private boolean barometerEnabled = false;
	
	/**
	 * Read at session start with default -1; a level of at least 1 enables weather syncs and
	 * position uploads, which also need a non-empty username.
	 */
	private int accountLevel;
	private String username;

	
	/**
	 * Copy of the recording_paused_key preference; while true the sensor task does nothing and
	 * fixes are dropped unless automatic pause is active.
	 */
	private boolean isRecordingPaused = false;
	/**
	 * Pause totals in seconds. All sums every finished manual pause; PreGps is the pause total
	 * reached when the first fix was stored; PostGps sums pause since the last accepted fix and is
	 * reset to 0 after each one.
	 */
	private int cumulatedPastTimePauseAll = 0;	// [s]
	private int cumulatedPastTimePausePreGps = 0; // [s]
	private int cumulatedPastTimePausePostGps = 0; // [s]

	/**
	 * Fixes dropped at the start of a session; once it reaches IGNORED_LOCATIONS_NUM no more are
	 * dropped. Autoresume sets it straight to that limit when the session already has samples.
	 */
	private int ignoredLocationsCounter;	// Count the firsts received location in a session
	
	/**
	 * The user preference alone does not switch speed to the cadence source: a connected cadence
	 * client must also have delivered a new speed value during this session.
	 */
	private boolean isSpeedFromCadenceEnabled = false;	// Use speed from cadence sensors, if set by the user
	private boolean isSpeedFromCadenceAvailable = false;	// Speed values received from cadence sensors
	
	/**
	 * Five fixes are discarded at the start of a session before any is used.
	 */
	private final int IGNORED_LOCATIONS_NUM = 5;
	/**
	 * One Timer runs the 60 s listener check, the 5 s sensor task and the 1 s subsession task; it
	 * is cancelled in onDestroy, after which a java.util.Timer rejects new schedules.
	 */
	private final Timer timer = new Timer();
	/**
	 * Handler created with the service; the timer tasks post their work to it so sensor and
	 * subsession processing do not run on the Timer thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each task field is non-null while scheduled: the start methods do nothing when it is set,
	 * and the stop methods cancel and clear it so it can be started again.
	 */
	private TimerTask updateSensorsTask;
	private TimerTask updateSubsessionDurationTask;
	
	/**
	 * Ids of the session's subsessions as returned by the provider; subsessionsCounter indexes
	 * into it.
	 */
	ArrayList<Long> subsIDsArrayList =null;
	/**
	 * Binder returned to clients; detached and cleared in onDestroy.
	 */
	private ServiceBinder binder = new ServiceBinder(this);
	/**
	 * Announcement executor: its measure units and frequency come from preferences through the
	 * listener, restore runs at each start, update after each stored sample, shutdown at the end.
	 */
	private PeriodicTaskExecutor voiceExecutor;
	/**
	 * Wrapper through which the location listener is registered and removed; closed in onDestroy.
	 */
	private TDTrainerLocationManager tdtLocationManager;
	/**
	 * Provider access for sessions, samples, subsessions, paths, equipment and syncs; obtained
	 * first in onCreate because the initial listener call already uses it.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;

	/* ***************** INTELLIGENT VOICE MANAGEMENT ***************** */
	private boolean[] isDistanceCheckpointNotified = new boolean[5];
	/**
	 * Flags for the 25, 50, 75, 95 and 100 percent checkpoints of a distance or calories target;
	 * they are set cumulatively so a jump past several levels announces only the highest.
	 */
	private boolean[] isCaloriesCheckpointNotified = new boolean[5];
	/**
	 * Escalating alerts while the phone stays still; all three are cleared as soon as it moves
	 * again.
	 */
	private boolean isFirstMsgAppAbandonedNotified = false;
	private boolean isSecondMsgAppAbandonedNotified = false;
	private boolean isThirdMsgAppAbandonedNotified = false;
	/**
	 * Millisecond time at which the phone was first seen still, 0 while it moves.
	 */
	private long timestampStartAppAbandoned = 0;
	/**
	 * Stillness period in milliseconds: 300000 ms is 5 minutes, so alerts come after 5, 10 and 15
	 * minutes of stillness.
	 */
	private int ABANDON_CHECK_PERIOD = 300000;	// 2 x 150000
	/**
	 * After the third alert it grows by 5000 ms per tick and repeats the alert each time it
	 * reaches 300000, that is every 60 ticks.
	 */
	private int abandonPauseCounter = 0;

	/* ***************** AUTOMATIC PAUSE ***************** */
	private boolean isOnAutomaticPause = false;
	/**
	 * Consecutive fixes under 1 m from the last accepted one (enter counter) and of at least 1 m
	 * while automatically paused (leave counter).
	 */
	private int automaticPauseLocationCounterOn = 0;
	private int automaticPauseLocationCounterOff = 0;
	/**
	 * Automatic pause starts on the fourth consecutive still fix and ends on the fifth consecutive
	 * moving fix.
	 */
	private final int AUTOMATIC_PAUSE_LOCATION_NUM_ON = 4;
	private final int AUTOMATIC_PAUSE_LOCATION_NUM_OFF = 5;

	/* ***************** LAST POSITION MANAGEMENT ***************** */
	private boolean isLastPositionEnabled = false;
	/**
	 * Millisecond time of the last position upload; uploads are at least 3000 ms apart, and 0
	 * means none has been sent.
	 */
	private long lastPositionLastSendingTimestamp = 0;

	/**
	 * Copies recording state from preferences into fields. onCreate calls it with a null key to
	 * load every value at once; with a real key only the matching block runs. Pause timing and the
	 * low-battery stop react only to real key changes, so the initial load starts no pause and
	 * stops nothing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener
          = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
         // RECORDING SESSION ID	  
    	  if (key == null
               || key.equals(PrefUtils.getKey(context, R.string.recording_session_id_key))) {
               // Session ids change only here, so writing the preference through
               // updateRecordingState is what starts or ends recording in this service.
               recordingSessionId = PrefUtils.getLong(
                        context, R.string.recording_session_id_key);       
          }
          // RECORDING SUBSESSION ID
          if (key == null
               || key.equals(PrefUtils.getKey(context, R.string.recording_subsession_id_key))) {

               // The subsession object is reloaded together with its id; this is how the
               // one-second task's write of the next id makes that subsession current.
               recordingSubsessionId = PrefUtils.getLong(
                         context, R.string.recording_subsession_id_key);
               recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
          }
          // RECORDING PAUSED
          if (key == null
                   || key.equals(PrefUtils.getKey(context, R.string.recording_paused_key))) {
        	  // The flag is always refreshed, but pause time is booked only for a real change of
        	  // this key.
        	  isRecordingPaused = PrefUtils.getBoolean(
                      context, R.string.recording_paused_key, false);
        	  // Example: paused at 1000 s and resumed at 1060 s adds 60 s to both the overall and
        	  // the post-GPS totals; pausing only stores the start time, in a field and in
        	  // preferences.
        	  if (key != null && key.equals(PrefUtils.getKey(context, R.string.recording_paused_key))) {
            	  if (isRecordingPaused) {
            		  pauseStartTimestamp = SystemUtils.getCurrentTimeSecs();
            		  PrefUtils.setLong(context, R.string.pause_start_timestamp_key, pauseStartTimestamp);
            	  } else {
            		  // Elapsed pause in whole seconds since the stored start.
            		  int totalPauseTime = (int) (SystemUtils.getCurrentTimeSecs() - pauseStartTimestamp);
            		  cumulatedPastTimePauseAll = (int) (cumulatedPastTimePauseAll + totalPauseTime);
            		  Log.d(TAG, "Total pause time during session increased: " + cumulatedPastTimePauseAll);
            		  cumulatedPastTimePausePostGps = (int) (cumulatedPastTimePausePostGps + totalPauseTime);
            		  Log.d(TAG, "Post-GPS pause time during session increased: " + cumulatedPastTimePausePostGps);
            	  }
        	  }
          }  
          // CURRENT SUBSESSION STATE
          if (key == null
                   || key.equals(PrefUtils.getKey(context, R.string.recording_current_subsession_state_key))) {

        	  // Default 1 is the state the one-second task treats as running normally.
        	  subsessionState = PrefUtils.getInt(
                      context, R.string.recording_current_subsession_state_key, 1);      
          }
          // MEASURE UNITS
          if (key == null
                   || key.equals(PrefUtils.getKey(context, R.string.settings_profile_user_measure_units_key))) {

             // The executor must exist before this runs, which is why onCreate builds it before
             // the first call with a null key.
             int measureUnits = PrefUtils.getInt(
                      context, R.string.settings_profile_user_measure_units_key, 0);
             voiceExecutor.setMeasureUnits(measureUnits);
          }
          // VOICE FREQUENCY  
          if (key == null 
        	  || key.equals(PrefUtils.getKey(context, R.string.voice_frequency_key))) {

             // Announcement period, default 600, passed straight to the executor.
             int voiceAnnouncementFrequency = PrefUtils.getInt(context, R.string.voice_frequency_key, 600);
             voiceExecutor.setTaskFrequency(voiceAnnouncementFrequency);
          }
          // MIN REQUIRED ACCURACY
          if (key == null 
        	  || key.equals(PrefUtils.getKey(context, R.string.min_required_accuracy_key))) {
             // Default 15 m; onLocationChangedAsync compares every fix's accuracy with it.
             minRequiredAccuracy = PrefUtils.getInt(context, R.string.min_required_accuracy_key, 15);
          }
          // LOW BATTERY
          if (key != null 
        	  && key.equals(PrefUtils.getKey(context, R.string.recording_low_battery_key))) {
        	  // When the low-battery flag turns true, an announcement is broadcast and a stop is
        	  // requested through the propagate flag; the service itself keeps running until it is
        	  // ended.
        	  boolean isLowBattery = PrefUtils.getBoolean(context, R.string.recording_low_battery_key, false);
        	  if (isLowBattery) {
        		  Log.w(TAG, "Not enough battery charge. Stopping recording!");
        		  propagateVoiceAnnouncement(20, 0, 0, 0);
        		  propagateStopRecording();
        	  }
          }
      }
	};

	/* *********************************** SERVICE LIFECYCLE *********************************** */
    @Override
    public void onCreate() {
        // Builds the helpers first, then registers and primes the preference listener, starts the
        // accelerometer, the optional barometer and the listener-check timer, and finally resumes
        // a session left in preferences.
        Log.i(TAG, "SERVIZIO DI REGISTRAZIONE CREATO!");
        super.onCreate();
        
        context = this;

        // Get services for provider access
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);
	    tdtLocationManager = new TDTrainerLocationManager(this);

        // Prepare the announcement executor
        voiceExecutor = new PeriodicTaskExecutor(this, new AnnouncementPeriodicTaskFactory());
        
        // Prepare the executor for GPS locations
        executorService = Executors.newSingleThreadExecutor();
        
    	// Register shared preferences listener
   		sharedPreferences = getSharedPreferences("SettingsActivity",  Context.MODE_PRIVATE);
    	// Registration comes before the primed call, so later changes are not missed between
    	// loading and listening.
    	sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // The null-key call loads every value, including the stored session id that the autoresume
        // check below looks up.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, null);
        
		// Accelerometer initialization
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The accelerometer listener lives as long as the service, not only while recording;
        // onSensorChanged forwards values only once an updater exists.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        
        // Barometer sensor initialization
        barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        // Same rule as at session start: the preference defaults to whether the device has a
        // barometer.
        barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
        if (barometerExists && barometerEnabled) {
        	// Pressure events are requested at the fastest rate because each one feeds the
        	// smoothed altitude used to replace GPS altitude.
        	sensorManager.registerListener(TrainingRecordingService.this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        
        // Location listener start
        timer.schedule(checkLocationListener, 0, 60 * 1000);
        
    	/*------------------------  Autoresume all ended or broken sessions if needed ------------------------*/
        Session backupSession = tdtProviderUtils.getSession(recordingSessionId);
        // A session found under the stored id means recording was interrupted, so it is resumed;
        // otherwise leftover pause, target, paused-flag and subsession start values are cleared so
        // the next session starts from zero.
        if (backupSession != null) {
        	autoresumeHangedRecording(backupSession);
        } else {
        	// Delete unused prefs
    		PrefUtils.setLong(context, R.string.pause_start_timestamp_key, 0);
       		PrefUtils.setFloat(context, R.string.recording_secondary_target_key, 0);
    		PrefUtils.setBoolean(context, R.string.recording_paused_key, false);
        	PrefUtils.setLong(context, R.string.recording_current_subsession_start_time_key, 0);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // finds the stored session and resumes it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service
        return binder;
    }

    @Override
    public void onDestroy() {
        // Tears down in roughly reverse order of setup: notification, listeners, timers, sensor
        // clients, location manager, binder, wake lock, executor, accelerometer.
        showNotification(false);
        
        // Unregister shared preferences listener
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
                

        // Stop location listener
        checkLocationListener.cancel();
        // The field is cleared after cancelling; the timer itself is cancelled a few lines below.
        checkLocationListener = null;
        
        // Timer stop
        stopFiveSecondsPeriodicTask();
        // Only sessions with subsessions run the one-second task.
        if (recordingSubsessionId != -1) {
        	stopOneSecondPeriodicTask();
        }
        // cancel stops the Timer thread and purge drops the cancelled tasks from its queue.
        timer.cancel();
        timer.purge();
        // Removes the location listener even when endRecording already did so; the call only asks
        // the manager to remove it.
        unregisterLocationListener();

        
        // Stop the voice executor
        if (voiceExecutor != null) {
        	try {
				voiceExecutor.shutdown();
			} finally {
				voiceExecutor = null;
			}
		}
        
        // Stop the sensor manager
        if (tdSensorManager != null) {
        	// Any client still set is stopped here, covering cases where endRecording did not run
        	// or used another protocol value.
        	SensorManagerFactory.releaseSystemSensorManager();
            tdSensorManager = null;
        }
        
        if (bltLEHRMController != null) {
        	bltLEHRMController.stopSensor();
        	bltLEHRMController = null;
        }

        if (antPlusHeartRateManager != null) {
        	antPlusHeartRateManager.stopHeartSensor();
        	antPlusHeartRateManager = null;
        }

        if (bltLECadenceController != null) {
        	bltLECadenceController.stopSensor();
        	bltLECadenceController = null;
        }

        if (antPlusCadenceManager != null) {
        	antPlusCadenceManager.stopCadenceSensor();
        	antPlusCadenceManager = null;
        }
        
        if (antPlusPowerManager != null) {
            antPlusPowerManager.stopPowerSensor();
            antPlusPowerManager = null;
        }
        
        if (bltLEPowerController != null) {
        	bltLEPowerController.stopSensor();
        	bltLEPowerController = null;
        }
        
        // Release the location manager
        tdtProviderUtils = null;
        // The location manager is closed and cleared; onLocationChanged returns early once the
        // field is null.
        tdtLocationManager.close();
        tdtLocationManager = null;

        // Detach from the service before releasing wake lock
        binder.detachFromService();
        binder = null;
        
        // The wake lock is released last among the recording resources so the CPU stays awake
        // while they shut down.
        releaseWakeLock();
        
        // Tasks already queued still run after shutdown, but onLocationChanged submits nothing new
        // once the executor reports it is shut down.
        executorService.shutdown();
        // Unregister accelerometer
        sensorManager.unregisterListener(this);
        
        Log.i(TAG, "SERVIZIO DI REGISTRAZIONE DISTRUTTO!");
        super.onDestroy();
    }
    
    /**
     * Starts this service in the foreground.
     */
    protected void startForegroundService(Notification notification) {
        // Foreground id 1 keeps the recording service from being treated as an idle background
        // service.
        this.startForeground(1, notification);
    }

    /**
     * Stops this service from the foreground.
     */
    protected void stopForegroundService() {
        // Passing true also removes the foreground notification.
        this.stopForeground(true);
    }
    
    /* *********************************** PUBLIC SERVICE CALLS ********************************* */
    public long getUpdatedTotalTimePause(long currentTms) {
    	// Returns pause seconds up to currentTms, adding the running pause when paused. Example:
    	// 120 s booked, pause started at 1000, currentTms 1030 gives 150. currentTms must be epoch
    	// seconds like pauseStartTimestamp.
    	long updatedTimePause = 0;
    	if (isRecordingPaused) {	// Add the time passed since the pause started
    		updatedTimePause = cumulatedPastTimePauseAll + (currentTms - pauseStartTimestamp);
    	} else {
    		updatedTimePause = cumulatedPastTimePauseAll;
    	}
    	return updatedTimePause;
    }
    
    /* ******************************** START AND STOP RECORDING ******************************** */
    public long startNewTraining (int selectedSessionType, long selectedSessionId, long selectedPathId, 
    							float selectedSessionTarget, float selectedSessionSubTarget, long selectedGhostId, int selectedEquipmentId) {
    	
    	// Starts a session and returns its id, or -1 when already recording or when equipment is
    	// -1. selectedSessionId -1 creates a new session from the arguments; any other id loads
    	// the stored session and only updates its equipment.
    	Log.e(TAG, "selectedSessionType: " + selectedSessionType + " | selectedSessionId: " + selectedSessionId + " | selectedPathId: " + selectedPathId + " | selectedSessionTarget: "
        																	+ selectedSessionTarget + " | selectedSessionSubTarget: " + selectedSessionSubTarget + " | selectedGhostId: " + selectedGhostId +" | selectedEquipmentId: " + selectedEquipmentId);
    	// Only one recording at a time: any session id other than -1 blocks a new start.
    	if (isRecording()) {
            Log.e(TAG, "Ignore startNewTraining, already recording.");
            return -1;
        }
    	
    	// -1 is rejected, -2 selects the default equipment, any other value is looked up directly.
    	if (selectedEquipmentId == -1) {
    		Log.e(TAG, "Ignore startNewTraining, equipment undefined.");
    		return -1;
    	}
    	
    	/* ****************** Choose which Equipment will record the sessions ****************** */
    	getSelectedEquipment(selectedEquipmentId);
    	
    	// This new object is used only when creating a session; the existing-session branch
    	// replaces it with the stored one.
    	Session selectedSession = new Session();
    	
        /* ****************** Variables initialization ****************** */
    	// Current session has location
    	currentSessionHasLocation = false;
    	
    	// Accelerometer
    	jumperAcc = 9;
     	
    	// Locations
    	firstAcceptedLocation = null;
    	lastAcceptedLocation = null;
    	lastInsertedLocation = null;
    	
        // Notifications
        for (int i = 0; i < 5; i++) {
        	// Checkpoint and abandon flags are per session and must start cleared, or a previous
        	// session's progress would silence announcements.
        	isDistanceCheckpointNotified[i] = false;
        }
        for (int i = 0; i < 5; i++) {
        	isCaloriesCheckpointNotified[i] = false;
        }
        
        isFirstMsgAppAbandonedNotified = false;
    	isSecondMsgAppAbandonedNotified = false;
    	isThirdMsgAppAbandonedNotified = false;
    	timestampStartAppAbandoned = 0;
    	abandonPauseCounter = 0;
    	// The first fix already triggers a weather sync, so the next one waits for 15000 m.
    	nextWeatherUpdateDistance = 15000; // [m]
    	
    	// Automatic pause
    	isRecordingPaused = false;
    	isOnAutomaticPause = false;
    	automaticPauseLocationCounterOn = 0;
    	automaticPauseLocationCounterOff = 0;
    	// All pause totals restart at zero and the stored pause start is cleared, so a new session
    	// carries no earlier pause time.
    	cumulatedPastTimePauseAll = 0;
    	cumulatedPastTimePausePreGps = 0;
    	cumulatedPastTimePausePostGps = 0;
    	pauseStartTimestamp = 0;
    	PrefUtils.setLong(context, R.string.pause_start_timestamp_key, pauseStartTimestamp);

    	// Other
    	ignoredLocationsCounter = 0;

    	// Cadence speed must be seen again in this session before it replaces GPS speed.
    	isSpeedFromCadenceAvailable = false;
    	
    	// Starting inside the finish zone means leaving and re-entering is needed before the first
    	// lap counts.
    	alreadyInsideFinishLineZone = true;

    	thresholdCheckCounter = 0;
    	
        /* ****************** Check all sensors preferences ****************** */
    	PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, false);
    	// Stale stop requests and lap counts from an earlier session are cleared before the new
    	// one begins.
    	PrefUtils.setInt(context, R.string.propagate_circuit_laps_key, 0);
    	
    	// Barometer sensor initialization
        barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        // Barometer availability and its preference are re-read so a changed setting takes effect
        // at each start.
        barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
    	
    	// Show and send last position
    	isLastPositionEnabled = PrefUtils.getBoolean(context, R.string.settings_last_position_enabled_key, false);
        
        // Account level and username
        accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
        // Upload and sync permissions are read once per session from these values.
        username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        
    	// Cadence speed check
        isSpeedFromCadenceEnabled = PrefUtils.getBoolean(context, R.string.speed_from_cadence_sensor_key, false);
        
    	/* ****************** Check if it is a new or existing session ****************** */
        if (selectedSessionId == -1) {
        	// New session: created with start type and arguments, no session model and no
        	// subsessions, then inserted.
        	Log.d(TAG, "Creo ed avvio una nuova sessione (Free, Distance, Time, Calories, Circuit)");
        	
            // Prepare new session
            selectedSession.setStartScheduled(0);
            selectedSession.setSessionType(selectedSessionType);
            selectedSession.setTrainingId(-1);
            selectedSession.setPathId(selectedPathId);
            selectedSession.setGhostId(selectedGhostId);
            selectedSession.setSessionTarget(selectedSessionTarget);
            selectedSession.setSessionModelId(-1);  // No subsessions in free,  time, circuit
        	selectedSession.setEquipmentId(selectedEquipment.getId());
            selectedSession.setSamplesCount(0);
            selectedSession.setFirstIdSub(-1);
            selectedSession.setLastIdSub(-1);
            // The new session is always stored with automatic 0 and an empty name.
            selectedSession.setAutomatic(0); // Always 0 for Free, Time, Calories
        	selectedSession.setSessionName("");
        	
            // Insert session
            Uri sessionUri = tdtProviderUtils.insertSession(selectedSession);
            // Update existing session starting values
        	selectedSessionId = Long.parseLong(sessionUri.getLastPathSegment());
        	// The new id is the last path segment of the URI returned by the insert.
        	selectedSession.setId(selectedSessionId);
            
        } else {
        	Log.d(TAG, "Recupero ed avvio una nuova sessione (Manual, Automatic)");
        	
        	// Planned sessions already exist in the database; only their equipment is replaced
        	// before recording.
        	selectedSession = tdtProviderUtils.getSession(selectedSessionId);
        	// Update existing session equipment
        	selectedSession.setEquipmentId(selectedEquipment.getId());
        	tdtProviderUtils.updateSession(selectedSession);
        }
        
        Log.e(TAG, "ID della sessione in registrazione: " + selectedSessionId);
        
       	// The secondary target is kept in preferences so autoresume can restore the power band.
       	secondarySessionTarget = selectedSessionSubTarget;
       	PrefUtils.setFloat(context, R.string.recording_secondary_target_key, secondarySessionTarget);
        
    	/* ****************** Init training statistics ****************** */
        long startTime = SystemUtils.getCurrentTimeSecs();
        // The statistics clock starts now; this same value becomes the session's real start.
        trainingStatisticsUpdater = new TrainingStatisticsUpdater(startTime, context);
        
        /* ****************** Update state in Android DB ****************** */
        if (selectedSessionType == 10 || selectedSessionType == 11) {
        	// Sessions of type 10 or 11 store the session's first subsession id, others store the
        	// ghost id instead. The code below then reads recordingSessionId and
        	// recordingSubsessionId, which change only through the preference listener reacting to
        	// these writes.
        	updateRecordingState(selectedSessionId, selectedSession.getFirstIdSub(), -1);
        } else {
        	updateRecordingState(selectedSessionId, -1, selectedGhostId);
        }
        // Real start and executed flag are saved together with the initial statistics in the
        // update below.
        selectedSession.setStartReal(startTime);
        selectedSession.setExecuted(1);
        
    	/* ****************** Init other session-specific values ****************** */
        selectedSession.setTrainingStatistics(trainingStatisticsUpdater.getTrainingStatistics());
        // -1 sync time is stored with the session at start.
        selectedSession.setSyncTime(-1);
		tdtProviderUtils.updateSession(selectedSession);
        
        // Sessions of type 10 or 11 run through a list of subsessions timed by the one-second
        // task.
        if (selectedSession.getSessionType() == 10 
        		|| selectedSession.getSessionType() == 11) {
            // Lap -1 is written into samples of these sessions, and the subsession sample range
            // starts empty.
            Log.i(TAG, "Now recording the subsession: " + recordingSubsessionId + " of session: " + recordingSessionId);
            circuitCurrentLap = -1;
            firstSubsessionSampleId = -1;
            lastSubsessionSampleId = -1;
            
            // The list order decides the order in which subsessions are run.
            subsIDsArrayList = tdtProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
            recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
            subsessionsCounter = subsIDsArrayList.indexOf(recordingSubsessionId);
        	// Create a clean subsession start time
            updateSubsessionStartTime(selectedSession.getStartReal());
            // The first subsession starts at the session's real start time, which is also
            // persisted for autoresume.
            subsessionExpectedDuration = recordingSubsession.getDurationExpected();
            subsessionCurrentDuration = 0;
            
        } else {
        	// Session model cannot be selected if sessions are free, time, calories, circuit
        	// If they are circuit, initiatlize finish line
        	if (selectedSession.getSessionType() == 5) {
        		// Circuit laps initialization
        		circuitLapsTotal = Math.round(selectedSessionTarget);
        		// Type 5 sessions count laps; the target is the lap count, for example 3.4 rounds
        		// to 3 laps and a flags array of length 3.
        		circuitCurrentLap = 1;
                // The finish line is the first point of the chosen path.
                Path selectedPath = tdtProviderUtils.getPath(selectedPathId);
                circuitFinishLineLocation = createFinishLineLocation(selectedPath);
                circuitLapsDoneFlags = new boolean[circuitLapsTotal];
            	Log.i(TAG, "Now recording the lap: " + circuitCurrentLap + " of session: " + circuitLapsTotal);
        	}
        }

        // Always called with true here, so the interface receives the started broadcast.
        startRecording(true);
        return selectedSessionId;
    }
    
    private void startRecording(boolean sessionStarted) {
    	// Shared by new and resumed sessions: selectedEquipment and the session id must already be
    	// set because sensors use the wheel circumference and the broadcast carries the id.
    	Log.i(TAG, "... parto con la registrazione del training!");
    	
        /* ****************** Register accuired wake lock ****************** */
    	acquireWakeLock();
    	
        /* ****************** Register sensors ****************** */
        // Prepare sensors environment
        prepareSensorEnvironment(selectedEquipment.getWheelCirc());
        
        /* ****************** Register location listener ****************** */
        registerLocationListener();
    	Log.d(TAG, "Location listener started...");
        
    	/* ****************** Show notification ****************** */
        showNotification(true);
        
    	/* ****************** Send start broadcast to interface ****************** */
    	sendTrainingBroadcast(sessionStarted ? R.string.session_started_broadcast_action 
    										: R.string.session_resumed_broadcast_action, recordingSessionId);
    	
    	/* ****************** Start timer ****************** */
        startFiveSecondsPeriodicTask();
        // The announcement executor is restored at every start, after an earlier endRecording may
        // have shut it down.
        voiceExecutor.restore();
        // Subsession sessions announce the current subsession and start the one-second timing
        // task.
        if (recordingSubsessionId != -1) {
        	propagateVoiceAnnouncement(19, 0, 0, recordingSubsessionId);
        	startOneSecondPeriodicTask();
        }
    }

    public void endCurrentSession() {
        // Ending needs an active session; otherwise nothing happens.
        if (!isRecording()) {
            Log.d(TAG, "Ignore endCurrentTrack. Not recording.");
            return;
        }
        // The id is kept before the preferences are cleared, because clearing them makes
        // recordingSessionId -1 through the listener and the stop broadcast still needs the old
        // id.
        long recordingTrackIdBackup = recordingSessionId;
        updateRecordingState(-1, -1, -1);
        endRecording(recordingTrackIdBackup);
        // stopSelf leads to onDestroy, which releases whatever endRecording left.
        stopSelf();
    }
    
    /**
     * Stops announcements, timers, the sensor clients chosen at start, the location listener, the
     * notification and the wake lock, and broadcasts the stop with the given id.
     */
    private void endRecording(long recordingTrackId) {
    	
    	/* ****************** Stop all notifications ****************** */
    	voiceExecutor.shutdown();

        /* ****************** Stop timer ****************** */
    	stopFiveSecondsPeriodicTask();
        if (updateSubsessionDurationTask != null) {
        	stopOneSecondPeriodicTask();
        }
        
		/* ****************** Stop recording sensors ****************** */       
        // Stop HRM recorder
        if(protocolHRMComunicationType == 1) {
        	// Only the client matching the protocol read at start is stopped here; onDestroy stops
        	// any that remain.
        	if (tdSensorManager != null) {
        		SensorManagerFactory.releaseSystemSensorManager();
                tdSensorManager = null;
            }
        } else if(protocolHRMComunicationType == 2) {
        	if (bltLEHRMController != null) {
            	bltLEHRMController.stopSensor();
            	bltLEHRMController = null;
            }
        } else if(protocolHRMComunicationType == 3) {
        	if (antPlusHeartRateManager != null) {
            	antPlusHeartRateManager.stopHeartSensor();
            	antPlusHeartRateManager = null;
            }
        }
        
        // Stop cadence recorder
        if(protocolCadenceComunicationType == 2) {
        	if (bltLECadenceController != null) {
        		bltLECadenceController.stopSensor();
        		bltLECadenceController = null;
            }
        } else if(protocolCadenceComunicationType == 3) {
        	if (antPlusCadenceManager != null) {
        		antPlusCadenceManager.stopCadenceSensor();
        		antPlusCadenceManager = null;
            }
        }
        
        // Stop power recorder
        if(protocolPowerComunicationType == 2) {
        	if (bltLEPowerController != null) {
        		bltLEPowerController.stopSensor();
        		bltLEPowerController = null;
            }
        } else if(protocolPowerComunicationType == 3) {
        	if (antPlusPowerManager != null) {
        		antPlusPowerManager.stopPowerSensor();
        		antPlusPowerManager = null;
            }
        }
        
		/* ****************** Locations null referencing ****************** */
        firstAcceptedLocation = null;
        // Location references are cleared so a later session cannot compare against fixes from
        // this one.
        lastInsertedLocation = null;
        lastAcceptedLocation = null;

        /* ****************** Location providers stop ****************** */
        unregisterLocationListener();
        
        /* ****************** Notification stop ****************** */
        showNotification(false);
        
        /* ****************** Send stop broadcast to interface ****************** */
        sendTrainingBroadcast(R.string.session_stopped_broadcast_action, recordingTrackId);
        
        /* ****************** Wake lock release ****************** */
        releaseWakeLock();
    }
    
    /**
     * Writes the session id, and with it the second argument as subsession id and the third as
     * ghost id; when the session id is -1 both others are written as -1 whatever was passed.
     */
    private void updateRecordingState(long newRecordingTrackId, long newRecordingTrackPointId, long newRecordingWaypointId) {
        // Store the state in shared preferences, to restore the service if necessary
        PrefUtils.setLong(context, R.string.recording_session_id_key, newRecordingTrackId);
        if (newRecordingTrackId != -1) {
        	PrefUtils.setLong(context, R.string.recording_subsession_id_key, newRecordingTrackPointId);
        	PrefUtils.setLong(context, R.string.recording_ghost_id_key, newRecordingWaypointId);
        } else {
        	PrefUtils.setLong(context, R.string.recording_subsession_id_key, -1);
        	PrefUtils.setLong(context, R.string.recording_ghost_id_key, -1);
        }       
    }
    
    /**
     * Recording means the listener-held session id is not -1.
     */
    public boolean isRecording() {
        return recordingSessionId != -1;
    }
    
    /**
     * Returns null before the first session creates an updater.
     */
    public TrainingStatistics getTrainingStatistics() {
        return trainingStatisticsUpdater == null ? null : trainingStatisticsUpdater.getTrainingStatistics();
    }
    
    /**
     * Picks the recording equipment: -2 takes the default choice or, if there is none, a temporary
     * one; any other id is read directly.
     */
    private void getSelectedEquipment(long selectedEquipmentId) {
    	/* ****************** Choose which Equipment will record the sessions ****************** */
    	if (selectedEquipmentId == -2) {
    		selectedEquipment = tdtProviderUtils.getEquipmentDefaultChoice();

    		if (selectedEquipment == null) {
    			Log.d(TAG, "Start recording using a temporary equipment!");

    			/* ****************** Temporary equipment creation ****************** */
    			selectedEquipment = tdtProviderUtils.getTemporaryDefaultEquipment(context);
    		}
    	} else {	
    		Log.d(TAG, "Start recording with specific equipment!");
    		/* ****************** Retrieve selected equipment ****************** */
    		selectedEquipment = tdtProviderUtils.getEquipment(selectedEquipmentId);
    	}
    }
    
    /* *********************************** LOCATION EVENTS ************************************* */
    private void onLocationChangedAsync(Location location) {
		// Runs on the executor thread for every fix. Order matters: fixes are rejected when null,
		// not recording, without a session, invalid, incomplete or inaccurate; then altitude and
		// speed may be replaced from sensors; then the first five are dropped; manual pause drops
		// the rest; the first fix seeds the session; older fixes are dropped; automatic pause and
		// still-fix handling run; finally the fix is stored.
		Log.d(TAG, "Called the onLocationChangedAsync method!");
        try {
         if (location == null) {
            Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is null.");
            return;
         }          
         // Gps is recording?
         if (!isRecording()) {
            Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Not recording.");
            return;
         }
         
         // The session is read from the database on each fix so totals written elsewhere are
         // current.
         Session session = tdtProviderUtils.getSession(recordingSessionId);
		
         if (session == null) {
            Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. No session.");
            return;
         }  
         // Invalid location provided?
          if (!LocationUtils.isValidLocation(location)) {
             Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is invalid.");
             return;
          }  
          // Uncomplete location provided?
          if (!LocationUtils.isCompleteLocation(location)) {
             Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is incomplete.");
             return;
          }  
          // Accuracy is compared in metres, and equal values pass: 15 is accepted when the limit
          // is 15.
          if (location.getAccuracy() > minRequiredAccuracy) {
             Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Poor accuracy.");
             return;
          }
 
          /* ****************** ALTITUDE CORRECTION WITH BAROMETER AND FILTERING ****************** */
          if (barometerExists && barometerEnabled) {
        	  // The barometric altitude replaces GPS altitude before any statistics see the fix.
        	  Log.i(TAG, "INFO: For onLocationChangedAsync, recomputing altitude using barometer data.");
        	  location.setAltitude(trainingStatisticsUpdater.getSmoothedAltitudeBarometer());
          }

          /* ****************** SPEED CORRECTION FROM CADENCE SENSORS AND FILTERING ****************** */
          // We check if speedFromCadenxWheel will return 0: if this is true, we don't use it!
          if (isSpeedFromCadenceAvailable && isSensorCadenceAvailable() && isSpeedFromCadenceEnabled) {
        	  // All three conditions are needed: the user enabled it, a cadence client is
        	  // connected, and it has delivered speed this session.
        	  Log.i(TAG, "INFO: For onLocationChangedAsync, recomputing speed using cadence sensor data.");
        	  location.setSpeed((float) trainingStatisticsUpdater.getSmoothedSpeedCad());
          }

          /* ****************** IGNORING FIRST n LOCATIONS ****************** */
          // We save all following locations, removing the firsts defined in "IGNORED_LOCATIONS" value
          if (ignoredLocationsCounter < IGNORED_LOCATIONS_NUM) {
             // The start-up drop happens after the sensor replacements but before pause handling,
             // so paused fixes also count toward the five.
             Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Skipping first locations.");
             ignoredLocationsCounter++;
             return;
          }

    	  /* ****************** COMPUTE DATA ONLY IF THE RECORDING IS NOT PAUSED ****************** */
          // If the current recording is on pause, we will skip the GPS locations until the recording
    	  // is not restored manually by the user
          if (isRecordingPaused && !isOnAutomaticPause) {
        	  // A manual pause drops the fix but still uploads the position flagged as paused;
        	  // during automatic pause fixes continue below instead.
        	  Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Recording is paused.");
        	  if (isLastPositionEnabled) {
        		  sendCurrentPositionToServer(location, isRecordingPaused);
        	  }
        	  return;
          }
          
          /* ****************** MANAGE FIRST ACCEPTED LOCATION IN SESSION ****************** */
          if (currentSessionHasLocation == false) {
        	  // The GPS signal preference is set to 1 on the first usable fix.
        	  PrefUtils.setInt(this, R.string.recording_signal_gps_key, 1);
        	  Log.d(TAG, "First valid location! Accepting the new Location: " + location.getTime());
    		  // The first fix is always stored; the session counts as having a location only if
    		  // the store returned a sample, otherwise the next fix takes this branch again.
    		  Location firstLocation = insertNewLocation(session, location);
              if (firstLocation != null) {
                 lastInsertedLocation = firstLocation; 
                 currentSessionHasLocation = true;
        	            // The pre-GPS pause is the pause total at the first sample's time,
        	            // converted to epoch seconds, and post-GPS pause starts over.
        	            cumulatedPastTimePausePreGps = (int) getUpdatedTotalTimePause(SystemUtils.GetEpocDateTime(firstLocation.getTime()));
        	          Log.d(TAG, "Pre-GPS pause time during session defined: " + cumulatedPastTimePausePreGps);
                     cumulatedPastTimePausePostGps = 0;
                     if (isLastPositionEnabled) {
                    	 sendCurrentPositionToServer(firstLocation, isRecordingPaused);
                     }
              }
              // Both references are set even if storing failed, so the next fix is compared with
              // this one.
              firstAcceptedLocation = location;
        	  lastAcceptedLocation = location;

        	  // Check voice indications
        	  propagateVoiceAnnouncement(16, 0, 0, 0);
			  
        	  // Synchronize weather forecast
        	  if (accountLevel >= 1) {
        		  // Accounts of level 1 or more sync the weather forecast when the first position
        		  // is known.
        		  tdtProviderUtils.weatherForecastSync(context);
        	  }
	   	      return;
          } 
          // This will check if the coming location is older than last requested one
          if (lastAcceptedLocation == null) {
             // Reached only if the first-location branch never set a reference fix.
             Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Previous location not valid.");
             return;
          }

          /* ****************** Ignore locations not newer than the last accepted one ****************** */
              if (SystemUtils.convertTimestampIfNeeded(location.getTime())
                     <= SystemUtils.convertTimestampIfNeeded(lastAcceptedLocation.getTime())) {
                 // Only strictly newer fixes pass; the listener stamps each fix with the device
                 // clock, so this keeps arrival order and drops equal timestamps.
                 Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is older or equal to the previous one.");       
                 return;
              }

          /* ****************** AUTOMATIC PAUSE MANAGER ****************** */
          // Se si sta andando troppo piano, usiamo il filtro per eliminare le locations extra
          if (location.distanceTo(lastAcceptedLocation) < 1) {
        	  // Under 1 m of movement: the leave counter restarts. With automatic pause enabled
        	  // every such fix is dropped and the fourth in a row starts automatic pause, for
        	  // example moves of 0.4, 0.2, 0.5 and 0.3 m. With it disabled the fix becomes a copy
        	  // of the last position at zero speed.
        	  automaticPauseLocationCounterOff = 0;
        	  Log.e("XXX", "Azzero contatore per la pausa in uscita!");
        	  if (PrefUtils.getBoolean(context, R.string.settings_auto_pause_enabled_key, false)) {
        		  automaticPauseLocationCounterOn++;
        		  Log.e("XXX", "Contatore per la pausa in entrata: " + automaticPauseLocationCounterOn);
        		  if (automaticPauseLocationCounterOn == AUTOMATIC_PAUSE_LOCATION_NUM_ON) {
        			  Log.d(TAG, "Entrato in pausa automatica!");
        			  // The interface is told through the "automatic_pause_manager3" broadcast
        			  // with state true.
        			  isOnAutomaticPause = true;

        			  // Broadcast locali
        			  Intent controlIntent3 = new Intent("automatic_pause_manager3");
        			  controlIntent3.putExtra("state", true);
        			  sendBroadcast(controlIntent3);
        		  }
        		  return;
        	  } else {
        		  Log.w(TAG, "INFO: For onLocationChangedAsync, recomputing location not moving enough.");
        		  // The still fix keeps its own time but takes the previous position, so jitter
        		  // adds no distance.
        		  location = buildFakeLocation(location);
        	  }
          } else {
        	  // At least 1 m of movement: the enter counter restarts. While automatically paused,
        	  // the first four moving fixes are dropped and the fifth ends the pause and is
        	  // stored.
        	  automaticPauseLocationCounterOn = 0;
        	  Log.e("XXX", "Azzero contatore per la pausa in entrata!");
        	  if (isOnAutomaticPause && PrefUtils.getBoolean(context, R.string.settings_auto_pause_enabled_key, false)) {
        		  automaticPauseLocationCounterOff++;
        		  Log.e("XXX", "Contatore per la pausa in uscita: " + automaticPauseLocationCounterOff);
        		  // Exactly the fifth consecutive moving fix ends the pause and broadcasts state
        		  // false; earlier ones return below.
        		  if (automaticPauseLocationCounterOff == AUTOMATIC_PAUSE_LOCATION_NUM_OFF) {
        			  Log.d(TAG, "Uscito dalla pausa automatica!");
        			  isOnAutomaticPause = false;

        			  // Broadcast locali
        			  Intent controlIntent3 = new Intent("automatic_pause_manager3");
        			  controlIntent3.putExtra("state", false);
        			  sendBroadcast(controlIntent3);
        		  } else {
        			  return;
        		  }
        	  }
          }
          Log.d(TAG, "All checks went well! Accepting the new Location: " + location.getTime());
    	  // Storing happens only after all filters; the result is null when no sample was written.
    	  Location lastLocation = insertNewLocation(session, location);
          if (lastLocation != null) {
        	  lastInsertedLocation = lastLocation;
        	  if (isLastPositionEnabled) {
     	  	    sendCurrentPositionToServer(lastLocation, isRecordingPaused);
     	  	  }
          }
          // The accepted fix becomes the reference even when it was not stored, because storing is
          // limited to one sample every 3 s.
          lastAcceptedLocation = location;
          // Post-GPS pause is consumed by this fix and starts again from zero.
          cumulatedPastTimePausePostGps = 0;
       } catch (Error e) {
    	   // Errors are logged and rethrown; the Future returned by submit is not kept, so this
    	   // log is the only visible trace.
    	   e.printStackTrace();
    	   Log.e(TAG, "Error in onLocationChangedAsync");
    	   throw e;
       } catch (RuntimeException e) {
       	 e.printStackTrace();
       	 Log.e(TAG, "RuntimeException in onLocationChangedAsync");
       	 throw e;
       }
    }
    
    /**
     * Feeds every accepted fix into the statistics, but stores a sample only for the first fix or
     * at least 3 s after the last stored one. Returns the stored sample, or null when none was
     * stored or a step threw.
     */
    private Location insertNewLocation(Session session, Location location) {
        // Fix time converted to epoch seconds for the log line.
        long logTms = SystemUtils.GetEpocDateTime(location.getTime());	// [s]
        // Raw line: latitude, longitude, accuracy, speed and altitude of the incoming fix.
        String logContent = "O;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getAccuracy()
        		+ ";" + location.getSpeed() + ";" + location.getAltitude();
        // The log file name carries the session id.
        DevelopmentTools.writeLogToMicroSd(context, String.format("SPH_Recording_%s.txt", 
        		String.valueOf(recordingSessionId)), logTms, logContent, false);	// Log without date id
    	Location parsedLastLocation = null;
        /* ********************* Insert locations in buffers and compute statistics ********************* */
    	try {
    		// Compute pause time between this point
    		int currentCumulatedPastTimePauseAll = cumulatedPastTimePauseAll;
    		// The pause totals are copied once so the statistics and the stored sample use the
    		// same values even if the listener changes the fields meanwhile.
    		int currentCumulatedPastTimePausePreGps = cumulatedPastTimePausePreGps;
    		int currentCumulatedPastTimePausePostGps = cumulatedPastTimePausePostGps;

    		/* ********************* Compute statistics and update values ********************* */
    		updateLocationBuffers(location, lastAcceptedLocation, currentCumulatedPastTimePauseAll, currentCumulatedPastTimePausePreGps, currentCumulatedPastTimePausePostGps);
    		// The statistics are read after the buffers were updated with this fix.
    		TrainingStatistics trainingStatistics = trainingStatisticsUpdater.getTrainingStatistics();
    		// Filtered line: position and accuracy plus the computed speed, altitude, slope,
    		// distance to the last accepted fix and power.
    		logContent = "F;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getAccuracy()
    				+ ";" + trainingStatistics.getSpeed() + ";" + trainingStatistics.getAltitude()
    				+ ";" + trainingStatistics.getSlope() + ";"
    				+ (lastAcceptedLocation == null ? 0 : String.valueOf(location.distanceTo(lastAcceptedLocation)) + ";" + trainingStatistics.getPower());
    		DevelopmentTools.writeLogToMicroSd(context, String.format("SPH_Recording_%s.txt", String.valueOf(recordingSessionId)), logTms, logContent, false);	// Log without date id

    		// Storing rule: the first fix always, later ones when the time since the last stored
    		// sample, converted to seconds, is at least 3. Example: 2.5 s after the last sample
    		// nothing is stored, 3.1 s after it a sample is. After storing, the partial statistics
    		// are reset.
    		if (currentSessionHasLocation == false || (SystemUtils.GetEpocDateTime(location.getTime() - lastInsertedLocation.getTime()) >= 3)) {

    			// The sample time excludes pause: a fix at 5000 s with 120 s of pause is stored at
    			// 4880 s.
    			long currentSessionSampleTime = SystemUtils.getFixedTime(location.getTime());
    			/* ********************* Create the new sessionSample to be compliant with the old pipeline ********************* */
    			currentSessionSampleTime -= getUpdatedTotalTimePause(currentSessionSampleTime);
    			
	    		// Sample values come from the statistics, not from the raw fix.
	    		float calories = (float) trainingStatistics.getTotalCalories();
	    		int heartrate = (int) trainingStatistics.getHeartrate();
	    		float slope = (float) trainingStatistics.getSlope();
	    		
	    		// Temperature and wind come from preferences written by the weather sync,
	    		// defaulting to 0.
	    		float temperature = PrefUtils.getFloat(context, R.string.recording_temperature_key, 0);
	    		long sessionId = recordingSessionId;
	    		// A connected power meter supplies measured power, otherwise the computed power is
	    		// used.
	    		float power = isSensorPowerMeterAvailable() ? (float) trainingStatistics.getPowerSram() : (float) trainingStatistics.getPower();
	    		float energy = (float) trainingStatistics.getTotalEnergy();
	    		float windSpeed = PrefUtils.getFloat(context, R.string.recording_wind_speed_key, 0);
	    		float windBearing = PrefUtils.getFloat(context, R.string.recording_wind_bearing_key, 0);
	    		int circuitLap = circuitCurrentLap;
	    		long idSub = recordingSubsessionId;
	    		float distPartial = (float) trainingStatistics.getDistance();
	    		TDSensor.SensorDataSet sensorData = getSensorDataSet();
	    		                                                                     
	    		// The pause totals stored with each sample let autoresume rebuild them from the
	    		// last sample.
	    		TDTrainerLocation newSessionSample = new TDTrainerLocation(location,
	    				currentSessionSampleTime, calories, heartrate, slope, temperature, sessionId, power, energy, windSpeed, windBearing, circuitLap, idSub, distPartial,
	    				currentCumulatedPastTimePauseAll, currentCumulatedPastTimePausePreGps, currentCumulatedPastTimePausePostGps, sensorData);
	    		
	    		// Altitude, speed and cadence are overwritten with the computed values.
	    		newSessionSample.setAltitude(trainingStatistics.getAltitude());
	    		newSessionSample.setSpeed((float) trainingStatistics.getSpeed());
	    		newSessionSample.setCadence((int) trainingStatistics.getCadence());
	    		
    			/* ********************* Save the sessionSample ********************* */
    			{
    				// The new sample id is the last path segment of the insert URI.
    				Uri newSessionSampleUri = tdtProviderUtils.insertSessionSample(newSessionSample, session.getId());
    				long newSessionSampleId = Long.parseLong(newSessionSampleUri.getLastPathSegment());
    				newSessionSample.setId(newSessionSampleId);
    				parsedLastLocation = newSessionSample;

    				/* ********************* Update session statistics in DB ********************* */
    				updateRecordingSession(session, newSessionSampleId);

    				/* ********************* Set this as last inserted location and add it to buffers ********************* */
    				if (recordingSubsessionId != -1) {
    					// Samples stored during a subsession mark its first and last sample id.
    					if (firstSubsessionSampleId == -1)
    						firstSubsessionSampleId = newSessionSampleId;
    					lastSubsessionSampleId = newSessionSampleId;
    				}
    				// The announcement executor is updated once per stored sample.
    				voiceExecutor.update();

    				/* ********************* send info to interface  ********************* */
    				sendTrainingBroadcast(R.string.session_update_broadcast_action, session.getId());
    			}

    			/* ********************* Reset Statistics ********************* */
    			trainingStatisticsUpdater.resetPartialValues();
    		} 

    		/* ****************** SEND MEASUREMENTS UPDATE IF NECESSARY ****************** */
    		propagateRelatimeMeasuresWhileRecording(
    				(float) trainingStatistics.getSpeed(), 
    				isSensorPowerMeterAvailable() ? (float) trainingStatistics.getPowerSram() : (float) trainingStatistics.getPower(), 
    				(float) trainingStatistics.getTotalCalories(),
           		 	session.getDistanceTot(),
           		 	(int) Math.round(trainingStatistics.getAltitude()));

    	} catch (SQLiteException e) {
    		// Database and other exceptions are printed and swallowed, so one failing fix does not
    		// stop the pipeline; the finish-line check below still runs.
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	// Type 5 sessions check the finish line on every accepted fix, stored or not.
    	if (session.getSessionType() == 5) {
    		checkFinishLine(session, location);
    	}

    	return parsedLastLocation;
    }
    
    /**
     * Forwards the fix, its predecessor, the session's first fix, the pause totals, the equipment,
     * the session id and whether a power meter is connected to the statistics updater.
     */
    private void updateLocationBuffers(Location currentLocation, Location previousLocation, int cumulatedPastTimePause, int cumulatedPastPausePreGps, int cumulatedPastPausePostGps) {
    	Log.d(TAG, "Aggiorno le trainingStatistics...");
        // Compute statistics and update values
    	trainingStatisticsUpdater.addLocationToBuffers(currentLocation, previousLocation, firstAcceptedLocation, 
    			cumulatedPastTimePause, cumulatedPastPausePreGps, cumulatedPastPausePostGps, selectedEquipment, recordingSessionId, isSensorPowerMeterAvailable());
    }
    
    /**
     * Records the sample range and count in the session, then saves all statistics.
     */
    private void updateRecordingSession(Session session, long newSessionSampleId) {
        // A negative id leaves the range untouched, but the sample count still grows.
        if (newSessionSampleId >= 0) {
           // Set the first sessionSample id
           if (session.getFirstIdSam() < 0) {
              session.setFirstIdSam(newSessionSampleId);
           }
           // We'll assume that this is the last sessionSample id
           session.setLastIdSam(newSessionSampleId);
        }
        // We add another sessionSample for the session
        session.setSamplesCount(session.getSamplesCount() + 1);
        // Update session statistics in DB
        updateSessionStatistics(session);
     }
    
    /**
     * Synchronized on the service because it runs from the executor thread and from the sensor
     * task on the handler. It copies the statistics into the session, saves it, then handles
     * checkpoint announcements, the ghost comparison and the weather sync.
     */
    private synchronized void updateSessionStatistics(Session session) {
       // Update values that are not updated on the fly
    	trainingStatisticsUpdater.updateTime(SystemUtils.getCurrentTimeSecs(), cumulatedPastTimePauseAll);
    	// Times are brought up to date before copying, with the pause total excluded.
    	TrainingStatistics trainingStatistics = trainingStatisticsUpdater.getTrainingStatistics();
    	session.setTrainingStatistics(trainingStatistics);
    	
    	// Set stop realtime
    	session.setStopReal(trainingStatistics.getStopTime());
    	// Set time moving
    	session.setTimeMoving(trainingStatistics.getMovingTime());
    	// Set toral time
    	session.setTimeTot(trainingStatistics.getTotalTime());

    	// Set distance totale
    	session.setDistanceTot((int) Math.round(trainingStatistics.getTotalDistance()));
    	
    	// Set borths extrems
    	session.setLatitudeMin(trainingStatistics.getBottomDegrees());
    	session.setLatitudeMax(trainingStatistics.getTopDegrees());
    	session.setLongitudeMin(trainingStatistics.getLeftDegrees());
    	session.setLongitudeMax(trainingStatistics.getRightDegrees());
    	
    	// Set speed
    	session.setSpeedAvg((float) trainingStatistics.getAverageMovingSpeed());
    	session.setSpeedMax((float) trainingStatistics.getMaxSpeed());

    	// Set calories
    	session.setCaloriesTot((float) trainingStatistics.getTotalCalories());

    	// Set HEARTRATE
    	session.setHeartrateMin((int) Math.round(trainingStatistics.getMinHeartrate()));
    	session.setHeartrateMax((int) Math.round(trainingStatistics.getMaxHeartrate()));
    	session.setHeartrateAvg(trainingStatistics.getAverageHeartrate());

    	// Set cadence
    	session.setCadenceAvg(trainingStatistics.getAverageCadence());

    	// Set power
    	session.setPowerMin((float) trainingStatistics.getMinPower());
    	session.setPowerMax((float) trainingStatistics.getMaxPower());
    	session.setPowerAvg((float) trainingStatistics.getAverageMovingPower());
    	session.setEnergyTot((float) trainingStatistics.getTotalEnergy());

    	// Set altitude
    	session.setElevationMin((int) Math.round(trainingStatistics.getMinAltitude()));
    	session.setElevationMax((int) Math.round(trainingStatistics.getMaxAltitude()));
    	session.setElevationTot((int) Math.round(trainingStatistics.getTotalElevationGain()));
    	session.setSlopeMin((float) trainingStatistics.getMinSlope());
    	session.setSlopeMax((float) trainingStatistics.getMaxSlope());

    	// The session is saved before the checks below, so the announcements use values already
    	// stored.
    	tdtProviderUtils.updateSession(session);
    	
        // Controllo se il distanceTot è >= planned Distance * {0.25 - 0.5 - 0.75 - 0.95 - 1}
        // Se lo è, e non è mai stato notificato nessun checkpoint, faccio partire x msg vocale
        // (con x = numero del checkpoidi partenza
        if (session.getSessionType() == 2) {
        	// Type 2 uses the target as distance. Example: target 20000 m, distance 15500: 100 %
        	// (20000) and 95 % (19000) are not reached, 75 % (15000) is and unflagged, so flags 0
        	// to 2 are set and only that checkpoint is announced.
        	float chosenDistanceTarget = session.getSessionTarget();
        	float distanceTot = session.getDistanceTot();
        	// The chain starts at the highest level so only one announcement is sent per update.
        	if (!isDistanceCheckpointNotified[4] && (distanceTot >= chosenDistanceTarget)) {
        		isDistanceCheckpointNotified[0] = true;
        		isDistanceCheckpointNotified[1] = true;
        		isDistanceCheckpointNotified[2] = true;
        		isDistanceCheckpointNotified[3] = true;
        		isDistanceCheckpointNotified[4] = true;
        		propagateVoiceAnnouncement(1, 4, 0, 0);
        	} else if (!isDistanceCheckpointNotified[3] && (distanceTot >= chosenDistanceTarget / 100f * 95.0f)) {
        		isDistanceCheckpointNotified[0] = true;
        		isDistanceCheckpointNotified[1] = true;
        		isDistanceCheckpointNotified[2] = true;
        		isDistanceCheckpointNotified[3] = true;
        		propagateVoiceAnnouncement(1, 3, 0, 0);
        	} else if (!isDistanceCheckpointNotified[2] && (distanceTot >= chosenDistanceTarget / 100f * 75.0f)) {
        		isDistanceCheckpointNotified[0] = true;
        		isDistanceCheckpointNotified[1] = true;
        		isDistanceCheckpointNotified[2] = true;
        		propagateVoiceAnnouncement(1, 2, 0, 0);
        	} else if (!isDistanceCheckpointNotified[1] && (distanceTot >= chosenDistanceTarget / 100f * 50.0f)) {
        		isDistanceCheckpointNotified[0] = true;
        		isDistanceCheckpointNotified[1] = true;
        		propagateVoiceAnnouncement(1, 1, 0, 0);
        	} else if (!isDistanceCheckpointNotified[0] && (distanceTot >= chosenDistanceTarget / 100f * 25.0f)) {
        		isDistanceCheckpointNotified[0] = true;
        		propagateVoiceAnnouncement(1, 0, 0, 0);
        	}
        } else if (session.getSessionType() == 4) {
        	// Type 4 uses the same five checkpoints against total calories.
        	float chosenCaloriesTarget = session.getSessionTarget();
        	float caloriesTot = session.getCaloriesTot();
        	if (!isCaloriesCheckpointNotified[4] && (caloriesTot >= chosenCaloriesTarget)) {
        		isCaloriesCheckpointNotified[0] = true;
        		isCaloriesCheckpointNotified[1] = true;
        		isCaloriesCheckpointNotified[2] = true;
        		isCaloriesCheckpointNotified[3] = true;
        		isCaloriesCheckpointNotified[4] = true;
        		propagateVoiceAnnouncement(3, 4, 0, 0);
        	} else if (!isCaloriesCheckpointNotified[3] && (caloriesTot >= chosenCaloriesTarget / 100f * 95.0f)) {
        		isCaloriesCheckpointNotified[0] = true;
        		isCaloriesCheckpointNotified[1] = true;
        		isCaloriesCheckpointNotified[2] = true;
        		isCaloriesCheckpointNotified[3] = true;
        		propagateVoiceAnnouncement(3, 3, 0, 0);
        	} else if (!isCaloriesCheckpointNotified[2] && (caloriesTot >= chosenCaloriesTarget / 100f * 75.0f)) {
        		isCaloriesCheckpointNotified[0] = true;
        		isCaloriesCheckpointNotified[1] = true;
        		isCaloriesCheckpointNotified[2] = true;
        		propagateVoiceAnnouncement(3, 2, 0, 0);
        	} else if (!isCaloriesCheckpointNotified[1] && (caloriesTot >= chosenCaloriesTarget / 100f * 50.0f)) {
        		isCaloriesCheckpointNotified[0] = true;
        		isCaloriesCheckpointNotified[1] = true;
        		propagateVoiceAnnouncement(3, 1, 0, 0);
        	} else if (!isCaloriesCheckpointNotified[0] && (caloriesTot >= chosenCaloriesTarget / 100f * 25.0f)) {
        		isCaloriesCheckpointNotified[0] = true;
        		propagateVoiceAnnouncement(3, 0, 0, 0);
        	}
        } else if (session.getSessionType() == 6) {
        	// Calcolare la posizione della ghost session; dalla posizione della ghost session
        	if (ghostDistanceTot == 0 || ghostLastLocation == null) {
        		// Type 6 compares with a ghost session whose total distance and last sample are
        		// loaded once.
        		ghostDistanceTot = tdtProviderUtils.getSession(session.getGhostId()).getDistanceTot();
        		ghostLastLocation = tdtProviderUtils.getLastValidSessionSample(session.getGhostId());
        	}
        	// The ghost run ends when total distance is within 50 m of the ghost's and the last
        	// sample is within 15 m of the ghost's last sample.
        	Location currentLastLocation = tdtProviderUtils.getLastValidSessionSample(session.getId());
        	float currentDistanceTot = session.getDistanceTot();
        	if ((Math.abs(currentDistanceTot - ghostDistanceTot) <= 50) && currentLastLocation.distanceTo(ghostLastLocation) <= 15) {
        		// fine della ghost session
        		Session ghostSession= tdtProviderUtils.getSession(session.getGhostId());
        		// Durations are stop minus start of each session.
        		int parsedGhostSessionTime = (int) (ghostSession.getStopReal() - ghostSession.getStartReal());
        		int parsedCurrentSessionTime = (int) (session.getStopReal() - session.getStartReal());
        		// Positive means the current run is faster. Example: ghost 3600 s, current 3580 s
        		// gives 20, above 15, so result 3; within plus or minus 15 gives 2, below -15
        		// gives 1.
        		int timeDelta = (int)(parsedGhostSessionTime - parsedCurrentSessionTime);
        		// delta < 0 indietro
        		// delta > 0 avanti
        		
        		// emit voice message
        		if (timeDelta > 15) {
        			propagateVoiceAnnouncement(15, 3, 0, 0);
        			// Recordato nel DB il ghostResult
        			session.setGhostResult(3);
        		} else if (timeDelta < -15) {
        			propagateVoiceAnnouncement(15, 1, 0, 0);
        			// Recordato nel DB il ghostResult
        			session.setGhostResult(1);
        		} else {
        			propagateVoiceAnnouncement(15, 2, 0, 0);
        			// Recordato nel DB il ghostResult
        			session.setGhostResult(2);
        		}
        		
        		tdtProviderUtils.updateSession(session);
        		
        		// The stop is only requested through the preference flag; returning skips the
        		// weather sync.
        		propagateStopRecording();
        		
        		// return perche` abbiamo raggiunto la fine
        		return;
        	}
        }
        
        // If the account level is high enough, synchronize weather forecast
        if (accountLevel >= 1 && session.getDistanceTot() >= nextWeatherUpdateDistance) {
      		// Later syncs follow distance for accounts of level 1 or more.
      		tdtProviderUtils.weatherForecastSync(context);
      		// Example: at 15230 m the next sync is due at 30230 m.
      		nextWeatherUpdateDistance = session.getDistanceTot() + 15000; // [m]
     	}
    }
    
    /**
     * Called every 5 s by the sensor task. Reads heart rate, cadence and power from the client
     * chosen by each protocol, passes a new value or 0, and clears the new-value flags so a
     * reading is used once. A missing Bluetooth LE or ANT+ client returns at once, skipping the
     * later sensors and the session update.
     */
    private void updateSensorsStatistics() {
    	// LETTURA DATI HEARTRATE
       TDSensor.SensorState heartSensorState;
       // Protocol 1 reads the system sensor manager's data set and passes it only while connected.
       if(protocolHRMComunicationType == 1) {
    	  // The state number is mapped back to the enum.
    	  heartSensorState = TDSensor.SensorState.valueOf(getSensorState());
          TDSensor.SensorDataSet sensorDataSet = getSensorDataSet();
          if (sensorDataSet != null && heartSensorState == SensorState.CONNECTED) {
        	 // Update training statistics
        	  trainingStatisticsUpdater.updateHRMSensor(sensorDataSet);   // Salvare il dato in una mappa
          }
       } else if (protocolHRMComunicationType == 2) {
    	   // Without the client nothing more is read this tick.
    	   if (bltLEHRMController == null) {
    	    	return;
    	   }
    	   heartSensorState = TDSensor.SensorState.valueOf(bltLEHRMController.getSensorState().getNumber());
           if (heartSensorState == SensorState.CONNECTED) {
              // A reading is passed once; without a new value "0" is passed.
              String parsedHeart = bltLEHRMController.isNewHeartValueAvailable() ? bltLEHRMController.getHeartrateValue() : String.valueOf(0);
              // Update training statistics
        	  trainingStatisticsUpdater.updateHRMSensorLE(parsedHeart);   // Salvare il dato in una mappa
           }
           // The flag is cleared every tick, connected or not.
           bltLEHRMController.setNewHeartValueAvailable(false);
       } else if (protocolHRMComunicationType == 3) {
    	   if (antPlusHeartRateManager == null) {
    	    	return;
    	   }
    	   heartSensorState = TDSensor.SensorState.valueOf(antPlusHeartRateManager.getSensorState().getNumber());
           if (heartSensorState == SensorState.CONNECTED) {
              int parsedHeart = antPlusHeartRateManager.isNewHeartValueAvailable() ? antPlusHeartRateManager.getHeart() : 0;
              // Update training statistics
        	  trainingStatisticsUpdater.updateHRMSensorANTPLUS(parsedHeart);   // Salvare il dato in una mappa
           }
           antPlusHeartRateManager.setNewHeartValueAvailable(false);
       } else {
    	   heartSensorState = TDSensor.SensorState.NONE;
       }
       
    	// LETTURA DATI CADENCE
       TDSensor.SensorState cadenceSensorState;
       // Cadence clients deliver cadence and wheel speed; each is passed once, or 0 when no new
       // value arrived.
       if(protocolCadenceComunicationType == 2) {
    	   if (bltLECadenceController == null) {
   	    	return;
   	       }
    	   cadenceSensorState = TDSensor.SensorState.valueOf(bltLECadenceController.getSensorState().getNumber());
           if (cadenceSensorState == SensorState.CONNECTED) {
              // A missing new cadence value is passed as 0.
              Long parsedCadence = bltLECadenceController.isNewCadenceValueAvailable() ? Long.valueOf(bltLECadenceController.getCadenceValue()) : 0;
              // Update training statistics
           	  trainingStatisticsUpdater.updateCadence(parsedCadence);
           	  Double parsedSpeed = bltLECadenceController.isNewSpeedValueAvailable() ? Double.valueOf(bltLECadenceController.getSpeedValue()) : 0.0d;
              // Update training statistics
           	  trainingStatisticsUpdater.updateSpeedCad(parsedSpeed);
           	  // Once a new speed value is seen, cadence speed stays available for the rest of the
           	  // session.
           	  if (bltLECadenceController.isNewSpeedValueAvailable()) {
           		  isSpeedFromCadenceAvailable = true;
           	  }
           }
           // Both flags are cleared so the next tick waits for fresh values.
           bltLECadenceController.setNewCadenceValueAvailable(false);
           bltLECadenceController.setNewSpeedValueAvailable(false);
       } else if (protocolCadenceComunicationType == 3) {
    	   if (antPlusCadenceManager == null) {
    	    	return;
    	   }
    	   cadenceSensorState = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
           if (cadenceSensorState == SensorState.CONNECTED) {
              Long parsedCadence = antPlusCadenceManager.isNewCadenceValueAvailable() ? (long) antPlusCadenceManager.getCadence() : 0;
              // Update training statistics
        	  trainingStatisticsUpdater.updateCadence(parsedCadence);
        	  Double parsedSpeed = antPlusCadenceManager.isNewSpeedValueAvailable() ? Double.valueOf(antPlusCadenceManager.getSpeed()) : 0.0d;
              // Update training statistics
        	  trainingStatisticsUpdater.updateSpeedCad(parsedSpeed);
        	  if (antPlusCadenceManager.isNewSpeedValueAvailable()) {
           		  isSpeedFromCadenceAvailable = true;
           	  }
           }
           antPlusCadenceManager.setNewCadenceValueAvailable(false);
           antPlusCadenceManager.setNewSpeedValueAvailable(false);
       } else {
    	   cadenceSensorState = TDSensor.SensorState.NONE;
       }
           
       // LETTURA DATI POWER
       TDSensor.SensorState powerSensorState;
       // Power readings feed the measured power used when a power meter is connected.
       if(protocolPowerComunicationType == 2) {
    	   if (bltLEPowerController == null) {
   	    	return;
   	       }
    	   powerSensorState = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
           if (powerSensorState == SensorState.CONNECTED) {
        	  // A missing new power value is passed as 0.0.
        	  Double parsedPower = bltLEPowerController.isNewPowerValueAvailable() ? Double.valueOf(bltLEPowerController.getPowerValue()) : 0.0d;
              // Update training statistics
        	  trainingStatisticsUpdater.updatePowerSram(parsedPower);
           }
           bltLEPowerController.setNewPowerValueAvailable(false);
       } else if (protocolPowerComunicationType == 3) {
    	   if (antPlusPowerManager == null) {
    	    	return;
    	   }
    	   powerSensorState = TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());
           if (powerSensorState == SensorState.CONNECTED) {
        	  Double parsedPower = antPlusPowerManager.isNewPowerValueAvailable() ? Double.valueOf(antPlusPowerManager.getPower()) : 0.0d;
              // Update training statistics
        	  trainingStatisticsUpdater.updatePowerSram(parsedPower);
           }
           antPlusPowerManager.setNewPowerValueAvailable(false);
       } else {
    	   powerSensorState = TDSensor.SensorState.NONE;
       }
           
       // Only a connected heart-rate or cadence sensor triggers broadcasts and a session update;
       // power alone does not.
       if(heartSensorState == SensorState.CONNECTED || cadenceSensorState == SensorState.CONNECTED) {
    	   if(heartSensorState == SensorState.CONNECTED) {
        		propagateHeartrateWhileRecording((int) trainingStatisticsUpdater.getTrainingStatistics().getHeartrate());
    	   }
    	   if(cadenceSensorState == SensorState.CONNECTED) {
       			propagateCadenceWhileRecording((int) trainingStatisticsUpdater.getTrainingStatistics().getCadence());
       	   }
    	   
           // The session is saved on this 5 s tick too, so sensor-only changes reach the database
           // between fixes.
           Log.d(TAG, "Session statistics update...");
           // Update session statistics in DB
           Session activeSession = tdtProviderUtils.getSession(recordingSessionId);
           if (activeSession != null) {
              try {
            	  updateSessionStatistics(activeSession);
              } catch (SQLiteException e) {
                 e.printStackTrace();
                 Log.w(TAG, "SQLiteException");  
              }
           }
        }
    }
    
    /**
     * Returns the system sensor data set only when the manager exists, is enabled and reports
     * valid data; otherwise null.
     */
    private TDSensor.SensorDataSet getSensorDataSet(){
       if (tdSensorManager!= null && tdSensorManager.isEnabled() && tdSensorManager.isSensorDataSetValid()) {
          return tdSensorManager.getSensorDataSet();   
       } else {
          return null;
       }
    }
    
    /**
     * Changes the given fix in place: it keeps its own time but takes position, altitude,
     * accuracy, bearing, extras and provider from lastAcceptedLocation, with speed 0.
     */
    private Location buildFakeLocation(Location newLocation) {
    	newLocation.setAltitude(lastAcceptedLocation.getAltitude());
    	newLocation.setLatitude(lastAcceptedLocation.getLatitude());
    	newLocation.setLongitude(lastAcceptedLocation.getLongitude());
    	newLocation.setSpeed(0);
    	newLocation.setAccuracy(lastAcceptedLocation.getAccuracy());
    	newLocation.setBearing(lastAcceptedLocation.getBearing());
    	newLocation.setExtras(lastAcceptedLocation.getExtras());
    	newLocation.setProvider(lastAcceptedLocation.getProvider());
    	return newLocation;
    }
    
    /**
     * Builds a Location under the provider name "FinishLine" at the path's first point; only
     * latitude and longitude are set.
     */
    private Location createFinishLineLocation(Path selectedPath) {
    	PathPoint firstPoint = tdtProviderUtils.getPathPoint(selectedPath.getFirstId());
	   	Location finishLocation = new Location("FinishLine");
	   	finishLocation.setLatitude(firstPoint.getLatitude());
	   	finishLocation.setLongitude(firstPoint.getLongitude());
	   	return finishLocation;
    }
    
    /* *********************************** HELPERS ********************************************* */
    private void checkFinishLine(Session session, Location location) {
    	// Lap logic. Outside 15 m the zone flag is cleared; entering from outside increments the
    	// lap. Example with 3 laps starting at lap 1: first entry marks lap 1 and announces 1 of
    	// 3, second marks lap 2, third marks lap 3 and, reaching the total, requests a stop.
    	if (location.distanceTo(circuitFinishLineLocation) > 15) {
    		// Leaving the zone arms the next entry.
    		alreadyInsideFinishLineZone = false;
    	} else if (alreadyInsideFinishLineZone == false) {
    		// Enter into the Finish Line zone
    		alreadyInsideFinishLineZone = true;
    		
    		// Increment the number of laps done, so update lap counter
    		int currentLapsDone = circuitCurrentLap;
    		// The lap number is raised before checking, while the check uses the lap just
    		// finished.
    		circuitCurrentLap++;
    		
    		// A finished lap beyond the total also requests a stop; lap 0 after a resume without
    		// samples only increments.
    		if (currentLapsDone > circuitLapsTotal) {
	        	Log.e(TAG, "ERROR: Number of laps exceeded the provided quantity!");
	        	propagateVoiceAnnouncement(9, 0, 0, 0);
	        	propagateStopRecording();
	    	} else if (currentLapsDone > 0 && circuitLapsDoneFlags[currentLapsDone - 1] == false) {
	    		// Mark the lap as done only once
	    		circuitLapsDoneFlags[currentLapsDone - 1] = true;
	    		// Send information to interface
	        	if (currentLapsDone < circuitLapsTotal) {
	            	propagateVoiceAnnouncement(8, currentLapsDone, circuitLapsTotal, 0);
	            	propagateCircuitLapsWhileRecording(currentLapsDone);
	        	} else {
	        		// Max laps reached
		        	propagateVoiceAnnouncement(9, 0, 0, 0);
		        	propagateStopRecording();
	        	}
	        }
    	}
    }
    
    /**
     * Removes the listener first so the 60 s re-registration does not stack listeners; then
     * requests GPS updates with no minimum time or distance.
     */
    private void registerLocationListener() {
        // Registration always starts from a removed listener.
        unregisterLocationListener();
        if (tdtLocationManager == null) {
           Log.e(TAG, "locationManager is null."); // NEVER TO HAPPEN
           return;
        }
        try {
        	 // Runtime errors during the request are printed; the next 60 s check tries again.
        	 tdtLocationManager.requestLocationUpdates(
                     "gps", 0, 0, locationListener);
        } catch (RuntimeException e) {
           e.printStackTrace();
           Log.e(TAG, "Could not register location listener."); // NEVER TO HAPPEN
        }
     }

     /**
      * Removes the shared locationListener from the manager if it exists.
      */
     private void unregisterLocationListener() {
        if (tdtLocationManager == null) {
           Log.e(TAG, "locationManager is null."); // NEVER TO HAPPEN
           return;
        }
        tdtLocationManager.removeUpdates(locationListener);
     }
     
     
     /**
      * Cadence counts as available only for protocols 2 or 3 with an existing, connected client.
      */
     private boolean isSensorCadenceAvailable() {
    	 boolean cadenceAvailable = false;
    	 if(protocolCadenceComunicationType == 2) {
        	   if (bltLECadenceController != null) {
        	    	TDSensor.SensorState cadenceSensorState = TDSensor.SensorState.valueOf(bltLECadenceController.getSensorState().getNumber());
                   if (cadenceSensorState == SensorState.CONNECTED) {
                	   cadenceAvailable = true;
                   }
        	   }
           } else if (protocolCadenceComunicationType == 3) {
        	   if (antPlusCadenceManager != null) {
        	    	TDSensor.SensorState cadenceSensorState = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
                   if (cadenceSensorState == SensorState.CONNECTED) {
                	   cadenceAvailable = true;
                   }
        	   }
           }
    	 return cadenceAvailable;
     }
     
     /**
      * A power meter counts only for protocols 2 or 3 with an existing, connected client; it
      * selects measured over computed power.
      */
     private boolean isSensorPowerMeterAvailable() {
    	 boolean powerAvailable = false;
    	 if(protocolPowerComunicationType == 2) {
        	   if (bltLEPowerController != null) {
        	    	TDSensor.SensorState powerSensorState = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
                   if (powerSensorState == SensorState.CONNECTED) {
                	   powerAvailable = true;
                   }
        	   }
           } else if (protocolPowerComunicationType == 3) {
        	   if (antPlusPowerManager != null) {
        	    	TDSensor.SensorState powerSensorState = TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());
                   if (powerSensorState == SensorState.CONNECTED) {
                	   powerAvailable = true;
                   }
        	   }
           }
    	 return powerAvailable;
     }
     
    /**
     * Reads each protocol preference, default 1, creates the matching client if it does not exist
     * yet and starts it. For cadence and power, protocol 1 starts nothing.
     */
    private void prepareSensorEnvironment(float wheelCircumference) {
		/* *********** CHECK HEART RATE MONITOR *********** */
		protocolHRMComunicationType = PrefUtils.getInt(context, R.string.protocol_hrm_connection_key, 1);
        if(protocolHRMComunicationType == 1) {
        	// Protocol 1 uses the system sensor manager from the factory.
        	tdSensorManager = SensorManagerFactory.getSystemSensorManager(this);
        } else if(protocolHRMComunicationType == 2) {
        	if (bltLEHRMController == null) {
            	bltLEHRMController = new BluetoothLEControllerHRM();
            }
            bltLEHRMController.startSensor(context);
        } else if(protocolHRMComunicationType == 3) {
        	if (antPlusHeartRateManager == null) {
            	antPlusHeartRateManager = new AntPlusHeartManager();
            }
            antPlusHeartRateManager.startHeartSensor(context);
        }
        
        // Cadence clients receive the wheel circumference from the equipment.
        protocolCadenceComunicationType = PrefUtils.getInt(context, R.string.protocol_cadence_connection_key, 1);
        if(protocolCadenceComunicationType == 2) {
        	if (bltLECadenceController == null) {
            	bltLECadenceController = new BluetoothLEControllerCadence(context, wheelCircumference);
            }
            bltLECadenceController.startSensor();
        } else if(protocolCadenceComunicationType == 3) {
        	if (antPlusCadenceManager == null) {
            	antPlusCadenceManager = new AntPlusCadenceManager(context, wheelCircumference, R.string.ant_plus_cadence_sensor_number_key);
            }
            antPlusCadenceManager.startCadenceSensor();
        }
        
        // Power uses ANT+ for 3 and Bluetooth LE for 2.
        protocolPowerComunicationType = PrefUtils.getInt(context, R.string.protocol_power_connection_key, 1);
        if(protocolPowerComunicationType == 3) {
        	if (antPlusPowerManager == null) {
        		antPlusPowerManager = new AntPlusPowerManager();
            }
            antPlusPowerManager.startPowerSensor(context);
        } else  if(protocolPowerComunicationType == 2) {
        	if (bltLEPowerController == null) {
        		bltLEPowerController = new BluetoothLEControllerPWR(context);
            }
            bltLEPowerController.startSensor();
        }
	}
    
    /**
     * Uploads the last position on a new thread so network work stays off the executor. Uploads
     * need a non-empty username, account level of at least 1, statistics and 3000 ms since the
     * last upload.
     */
    private void sendCurrentPositionToServer(final Location location, final boolean isRecPaused) {
    	Thread threadSendLastPositionToServer = new Thread(new Runnable() {
    		@Override
    		public void run() { 
    			// Millisecond time compared with the last upload.
    			long timeNowPosting = SystemUtils.getCurrentTimeMillis();
    			// Both user conditions are checked on every call.
    			if ((!username.isEmpty()) && accountLevel >= 1) {
    				TrainingStatistics stats = trainingStatisticsUpdater.getTrainingStatistics();
    	    		// The first upload goes out at once; after that at most one every 3000 ms.
    	    		if (stats != null && (lastPositionLastSendingTimestamp == 0 
    	    				|| (timeNowPosting - lastPositionLastSendingTimestamp) >= 3000)) { // 3 * 1000
   		               // Sending with 3 sec. delay minimum
    	    			 if (!isRecPaused) {
    	    				 // While recording only stored samples are sent, because heart rate,
    	    				 // power and cadence come from TDTrainerLocation.
    	    				 if (location instanceof TDTrainerLocation) {
    	    					 TDTrainerLocation currentPosition = (TDTrainerLocation) location;
    	    					 // Device is recording
    	    					 tdtProviderUtils.lastPositionSync(context,
    	 		            			true, 
    	 		            			currentPosition.getLatitude(),
    	 		            			currentPosition.getLongitude(),
    	 		            			currentPosition.getHeartrate(),
    	 		            			currentPosition.getSpeed(),
    	 		            			currentPosition.getPower(),
    	 		            			(int)currentPosition.getCadence(),
    	 		            			(float)stats.getTotalDistance(),
				   		                (int) stats.getTotalTime(),
				   		                (int) Math.round(currentPosition.getAltitude()),
       		    	                    (float) stats.getAverageMovingSpeed());
    	    				 }
    	    			 } else {
    	    				 // Device is paused
		        			 tdtProviderUtils.lastPositionSync(context,
		            				false, // Is not recording, is on pause
		            				location.getLatitude(),
		            				location.getLongitude(),
		            				0,
		            			    0,
		            			    0,
		            			    0, 
		            			    (float)stats.getTotalDistance(),
			   		                (int)stats.getTotalTime(),
			   		                0,
   		    	                    (float) stats.getAverageMovingSpeed());
    	    			 }
        				 // The upload time is recorded whenever the throttle passes, even if the
        				 // location was not a stored sample and nothing was sent.
        				 lastPositionLastSendingTimestamp = timeNowPosting;
    	    		}
    			}
    		}
    	});
    	// One thread is started per call.
    	threadSendLastPositionToServer.start();
    }
    
    /**
     * Creates the partial wake lock once and acquires it only when not already held; runtime
     * errors are printed.
     */
    private void acquireWakeLock() {
       try {
          PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          if (pm == null) {
             Log.e(TAG, "powerManager is null."); // NEVER TO HAPPEN
             return;
          }
          // The lock is created with the service's log tag.
          if (wakeLock == null) {
             wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
             if (wakeLock == null) {
                Log.e(TAG, "wakeLock is null."); // NEVER TO HAPPEN
                return;
             }
          }
          // A lock already held is not acquired twice.
          if (!wakeLock.isHeld()) {
             wakeLock.acquire();
             if (!wakeLock.isHeld()) {
                Log.e(TAG, "Unable to hold wakeLock."); // NEVER TO HAPPEN
             }
          }
       } catch (RuntimeException e) {
          e.printStackTrace();
          Log.e(TAG, "Caught unexpected exception"); 
       }
    }

    /**
     * Releases only a held lock and clears it, so the next acquire creates a new one.
     */
    private void releaseWakeLock() {
       if (wakeLock != null && wakeLock.isHeld()) { 
          wakeLock.release();
          // Clearing after release makes acquireWakeLock build a fresh lock next time.
          wakeLock = null;
       }
    }
    
     /**
      * With true while recording, runs the service in the foreground with an ongoing notification
      * that opens SplashActivity; on API 18 to 19 it also posts a grouped copy under a fixed id.
      * Otherwise it leaves the foreground and cancels that id.
      */
     private void showNotification(boolean addIcon) {
        if (addIcon && isRecording()) {
           // Create notification to be displayed while the service runs
             Intent notificationIntent = new Intent(
                     this.getApplicationContext(), SplashActivity.class);

             // Main and launcher set on the intent so tapping reopens the app from its entry
             // screen.
             notificationIntent.setAction(Intent.ACTION_MAIN);
             notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
             
             // FLAG_UPDATE_CURRENT reuses the pending intent with the newest extras.
             PendingIntent contentIntent = PendingIntent.getActivity(
                     this.getApplicationContext(),
                     0,
                     notificationIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT
                     );
             
             // Per telefono, device MOBILE
          	NotificationCompat.Builder mobileBuilder =
                    new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_notification)
                    .setContentTitle(getString(R.string.application_name))
                    .setContentText(getString(R.string.track_record_notification))
                    .setContentIntent(contentIntent)
                    .setOngoing(true);
             
        	// Make this service run in the foreground, supplying the ongoing
            // notification to be shown to the user while in this state.
            startForegroundService(mobileBuilder.build());
            
            
            // Only API levels 18 to 19 post the second, grouped notification.
            int currentAPIVersion = Build.VERSION.SDK_INT;
           	if(currentAPIVersion>=Build.VERSION_CODES.JELLY_BEAN_MR2 && currentAPIVersion <= Build.VERSION_CODES.KITKAT)
           	{
           		// Per orologio, device WEAR
           		NotificationCompat.Builder wearBuilder =
                        new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setContentTitle(getString(R.string.application_name))
                        .setContentText(getString(R.string.track_record_notification))
                        .setContentIntent(contentIntent)
                        .setGroup("GROUP")
                        .setGroupSummary(false);
                        
         		NotificationManagerCompat mNotificationManager =
 			    NotificationManagerCompat.from(this);
 			    // Builds the notification and issues it.
         		mNotificationManager.notify(Constants.SESSION_RECORDING_NOTIFICATION_WEAR, wearBuilder.build());
         		
           	}
       	} else {
       		// Make this service run in the background.
    		stopForegroundService();
            
           	// The fixed id cancels the grouped copy posted above.
           	NotificationManagerCompat mNotificationManager =
           		    NotificationManagerCompat.from(this);
     		// Removes the issued notification.
       		mNotificationManager.cancel(Constants.SESSION_RECORDING_NOTIFICATION_WEAR);
        }
     }
     
     /**
      * Sends a broadcast with a resource-defined action and the session id as extra, limited to
      * receivers holding the permission named by permission_notification_value.
      */
     private void sendTrainingBroadcast(int resourceIdBroadcast, long recordingTrackId) {
    	 Intent broadcastIntent = new Intent()
    			 .setAction(getString(resourceIdBroadcast))
    			 .putExtra(getString(R.string.session_id_broadcast_extra), recordingTrackId);
    	 // The permission keeps these session broadcasts to receivers that declared it.
    	 sendBroadcast(broadcastIntent, getString(R.string.permission_notification_value));
     }

    /**
     * Returns the system sensor data set as bytes, or null without a manager or data.
     */
    public byte[] getSensorData() {
        if (tdSensorManager == null || tdSensorManager.getSensorDataSet() == null) {
           return null;
        } else {
           return tdSensorManager.getSensorDataSet().toByteArray();
        }
    }
    
    /**
     * Returns NONE's number without a system sensor manager.
     */
    public int getSensorState() {
        return tdSensorManager == null
              ? TDSensor.SensorState.NONE.getNumber()
              : tdSensorManager.getSensorState().getNumber();
     }
    
    /* ***************** HANDLING OF ACCELEROMETER AND BAROMETER ***************** */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Synchronized on the service, the same lock as updateSessionStatistics.
		Sensor sensor = event.sensor;
	    float[] values = event.values;
		synchronized(this) {
			
			if (sensor.getType() == Sensor.TYPE_PRESSURE) {
				// Pressure is turned into altitude with the platform's standard-atmosphere
				// formula.
				float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, values[0]);
				// Add altitude value to the statistics
                if (trainingStatisticsUpdater != null) {
                	trainingStatisticsUpdater.updatePressureSensorMeasures(altitude);
                }
			} else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Only every tenth accelerometer event is processed.
				jumperAcc++;
				if (jumperAcc >= 10) {
				     // Low-pass filter with alpha 0.75. Example: gravity 9.8 and reading 10.2 give
				     // 0.75 * 9.8 + 0.25 * 10.2 = 9.9, so linear acceleration is 0.3.
				     final float alpha = (float) 0.75;
				     // Isolate the force of gravity with the low-pass filter.
				     gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
				     gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
				     gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];
				  
				     // Remove the gravity contribution with the high-pass filter.
				     linearAcceleration[0] = values[0] - gravity[0];
				     linearAcceleration[1] = values[1] - gravity[1];
				     linearAcceleration[2] = values[2] - gravity[2];
				     
					// Resetting to 0 skips the next nine events.
					jumperAcc = 0;
					// Add value to the buffer for std calculations
					if (trainingStatisticsUpdater != null) {
						trainingStatisticsUpdater.updateAccelerometerSensorMeasures(linearAcceleration[0], linearAcceleration[1], linearAcceleration[2]);
					}
				}
			}
		}
	}

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /* *********************************** TIMER ********************************************** */
    private void startFiveSecondsPeriodicTask() {
    	// Starts the 5 s task once; the Timer thread only checks recording and posts to the
    	// handler, where unpaused ticks update sensors, run threshold checks and watch for an
    	// unattended phone.
    	if (updateSensorsTask == null) {
    		updateSensorsTask = new TimerTask() {
            	@Override
            	public void run() {
            		// Sicurezza che sta ancora registrando
            		if (isRecording()) {
            			// Work runs on the handler thread, the same one that runs the one-second
            			// task.
            			handler.post(new Runnable() {
            				@Override
            				public void run() {
            					// Only a manual pause stops this tick; automatic pause does not.
            					if (isRecordingPaused == false) {
            						updateSensorsStatistics();
            						thresholdCheckCounter++;
            						// ***************** VOICE THRESHOLD CHECK **************** //
	            					if ((thresholdCheckCounter * SENSORS_UPDATE_PERIOD) >= THRESHOLD_CHECK_PERIOD) {
	            						thresholdCheckCounter = 0;
	            						
	            						// Type 1 subsessions check average heart rate, type 2
	            						// check power, against their min and max. Example: 140 to
	            						// 160 with average 165 announces code 12 with the computed
	            						// error.
	            						if (recordingSubsession != null) {
	        	            				float thresholdMin = 0;
	        	            				float thresholdMax = 0;
	        	            				float thresholdCurrent = 0;
	    	            					switch (recordingSubsession.getSubsessionType()) {
	    	            						case 1:
	    	            							thresholdMin = recordingSubsession.getSubsessionValueMin();
	    	            							thresholdMax = recordingSubsession.getSubsessionValueMax();
	    	            							thresholdCurrent = trainingStatisticsUpdater.getTrainingStatistics().getAverageHeartrate();
	    	            							
	    	            							// An average heart rate of 0 gets its own
	    	            							// announcement instead of a zone check.
	    	            							if (thresholdCurrent == 0) {
	    	            								// Cardiofrequenzimetro disconnesso
	    	            								propagateVoiceAnnouncement(10, 3, 0, 0);
	    	            							} else {
	        	            							if (thresholdCurrent > thresholdMax) {
	        	            								// Stai andando troppo forte! Rallenta!
	        	            								propagateVoiceAnnouncement(12, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
	        	            							} else if (thresholdCurrent < thresholdMin) {
	        	            								// Stai andando troppo piano! accelera!
	        	            								propagateVoiceAnnouncement(11, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
	        	            							}
	    	            							}
	    	            							break;

	    	            						case 2:
	    	            							thresholdMin = recordingSubsession.getSubsessionValueMin();
	    	            							thresholdMax = recordingSubsession.getSubsessionValueMax();
	    	            							// Power zone checks use the current computed power.
	    	            							thresholdCurrent = (float) trainingStatisticsUpdater.getTrainingStatistics().getPower();

        	            							if (thresholdCurrent > thresholdMax) {
        	            								// Stai andando troppo forte! Rallenta!
        	            								propagateVoiceAnnouncement(14, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
        	            							} else if (thresholdCurrent < thresholdMin) {
        	            								// Stai andando troppo piano! accelera!
        	            								propagateVoiceAnnouncement(13, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
        	            							}
	    	            							break;

	    	            						default:
	    	            							break;
	    	            					}
	            						} else if (currentSessionHasLocation && secondarySessionTarget > 0) {
		            							// Without a subsession, smoothed power is compared
		            							// with the secondary target plus or minus 10: target
		            							// 200 gives 190 to 210, so 185 announces code 17.
		            							float thresholdCurrent = (float) trainingStatisticsUpdater.getSmoothedPower();
		            							float thresholdMax = secondarySessionTarget + 10;
		            							float thresholdMin = secondarySessionTarget - 10;
		            							
		            							if (thresholdCurrent > thresholdMax) {
		            								// Stai andando troppo forte! Rallenta!
		            								propagateVoiceAnnouncement(18, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
		            							} else if (thresholdCurrent < thresholdMin) {
		            								// Stai andando troppo piano! accelera!
		            								propagateVoiceAnnouncement(17, AudioUtils.computeThresholdError(thresholdCurrent, thresholdMin, thresholdMax), 0, 0);
		            							}
	            						} 
	            					}
	            					// ***************** VOICE MESSAGE WHILE PHONE NOT MOVING ***************** //
	            					double[] std3D = trainingStatisticsUpdater.getAccelerometerDevStds();
	            					// The phone counts as still when the accelerometer standard
	            					// deviation is below 0.5 on all three axes.
	            					boolean phoneNotMoving = false;
	            					// Stillness starts timing once; movement clears the start time
	            					// and the three alert flags.
	            					if (std3D[0] < 0.5 && std3D[1] < 0.5 && std3D[2] < 0.5) {
	            						// Phone not moving
	            						phoneNotMoving = true;
	            						if (timestampStartAppAbandoned == 0)
	            							timestampStartAppAbandoned = SystemUtils.getCurrentTimeMillis();
	            					} else {
	            						phoneNotMoving = false;
	            						timestampStartAppAbandoned = 0;
	            						isFirstMsgAppAbandonedNotified = false;
	        		            		isSecondMsgAppAbandonedNotified = false;
	        		            		isThirdMsgAppAbandonedNotified = false;
	            					}
	            					
	            					// While moving the start time is 0, so this value is large,
	            					// but the stillness flag blocks every alert.
	            					int timePassedNotMoving = (int) (SystemUtils.getCurrentTimeMillis() - timestampStartAppAbandoned);
	            					// Stillness escalation: first alert at 300000 ms, second at
	            					// 600000, third at 900000.
	            					if (phoneNotMoving && !isFirstMsgAppAbandonedNotified && timePassedNotMoving >= ABANDON_CHECK_PERIOD) {
	            						Log.w(TAG, "VOICE: App is still recording... 1st alert!");
	            						// Sending first voice messageSubsession
	            						isFirstMsgAppAbandonedNotified = true;
	            						propagateVoiceAnnouncement(21, 0, 0, 0);
	            					} else if (phoneNotMoving && isFirstMsgAppAbandonedNotified && !isSecondMsgAppAbandonedNotified && timePassedNotMoving >= (ABANDON_CHECK_PERIOD * 2)) {
	            						Log.w(TAG, "VOICE: App is still recording... 2nd alert!");
	            						// Sending second voice messageSubsession
	            						isFirstMsgAppAbandonedNotified = true;
	            						isSecondMsgAppAbandonedNotified = true;
	            						propagateVoiceAnnouncement(21, 0, 0, 0);
	            					} else if (phoneNotMoving && isSecondMsgAppAbandonedNotified && !isThirdMsgAppAbandonedNotified && timePassedNotMoving >= (ABANDON_CHECK_PERIOD * 3)) {
	            						Log.w(TAG, "VOICE: App is still recording... 3rd alert: STOPPING or REPEATING FOREVER!");
	            						// Sending third voice messageSubsession
	            						isFirstMsgAppAbandonedNotified = true;
	            						isSecondMsgAppAbandonedNotified = true;
	            						isThirdMsgAppAbandonedNotified = true;
	            						// If user has selected the autostop in case of app abandoning, we stop the recording
	            						if (PrefUtils.getBoolean(context, R.string.settings_auto_stop_enabled_key, false)) {
	            							// The stop is requested through the preference flag
	            							// after announcing it.
	            							propagateVoiceAnnouncement(22, 0, 0, 0);
	            							propagateStopRecording();
	            						} else {
	            							propagateVoiceAnnouncement(21, 0, 0, 0);
	            						}
	            					} else if (phoneNotMoving && isThirdMsgAppAbandonedNotified) {
	            						// 4TH REPETITION
	            						abandonPauseCounter = (int) (abandonPauseCounter + SENSORS_UPDATE_PERIOD * 1000);
	            						// After the third alert the plain alert repeats every
	            						// 300000 ms of further stillness.
	            						if (abandonPauseCounter >= (ABANDON_CHECK_PERIOD)) {
	            							abandonPauseCounter = 0;
	            							Log.w(TAG, "VOICE: App is still recording... 4th alert: REPEATING FOREVER!");
	            							propagateVoiceAnnouncement(21, 0, 0, 0);
	            						}
	            					}
            					}
            				}
            			});
            		}
            	}
            };
            // First run at once, then every 5000 ms.
            timer.schedule(updateSensorsTask, 0, SENSORS_UPDATE_PERIOD * 1000);	// Task frequency in milliseconds
    	}
    }
    
    /**
     * Cancels and clears so a later start schedules a fresh task.
     */
    private void stopFiveSecondsPeriodicTask(){
        // Stop the sensors update task
        if (updateSensorsTask != null) {
        	updateSensorsTask.cancel();
        	updateSensorsTask = null;
     	}
    }
    
    /**
     * Starts the 1 s task once. Each second it recomputes the subsession duration and closes the
     * subsession when its expected time is reached (unless state 3) or state is 2, then moves to
     * the next one or requests a stop when none remains.
     */
    private void startOneSecondPeriodicTask(){
    	if (updateSubsessionDurationTask == null) {
    		updateSubsessionDurationTask = new TimerTask() {
            	@Override
            	public void run() {
            		// Sicurezza che sta ancora registrando
            		if (isRecording()) {
            			handler.post(new Runnable() {
	            				@Override
	            				public void run() {
		                			// Elapsed time in epoch seconds; for example an expected 300 s
		                			// starting at 1000 closes at 1300.
		                			long currentTime = SystemUtils.getCurrentTimeSecs();
	            					subsessionCurrentDuration = currentTime - subsessionStartTime;
		            				// State 2 forces a close at once; state 3 blocks a close on
		            				// time alone.
		            				if (((subsessionCurrentDuration) >= subsessionExpectedDuration && subsessionState != 3) 
		            						|| subsessionState == 2) {
		            					// Time to start a new subsessionSubsession
		            					PrefUtils.setInt(context, R.string.recording_current_subsession_state_key, 1);
		            					// Update subsessionSubsession info
		            					recordingSubsession.setFirstId(firstSubsessionSampleId);
		            					// The closed subsession records its first and last sample
		            					// ids and its real duration.
		            					recordingSubsession.setLastId(lastSubsessionSampleId);
		            					recordingSubsession.setDurationReal((int) subsessionCurrentDuration);
		            					tdtProviderUtils.updateSubsession(recordingSubsession);
		            					// Pick up the next subsession if existing
		            					if (subsIDsArrayList.size() > (subsessionsCounter + 1)) {
		            						// The counter moves only when another subsession
		            						// exists in the list.
		            						subsessionsCounter++;
		            						Subsession nextSubsession = tdtProviderUtils.getSubsession(subsIDsArrayList.get(subsessionsCounter));
		            						// Writing the id is what switches the service: the
		            						// listener reloads recordingSubsessionId and
		            						// recordingSubsession.
		            						PrefUtils.setLong(context, R.string.recording_subsession_id_key, nextSubsession.getId());
		            						// Create a clean subsession start time
		            			            updateSubsessionStartTime(currentTime);
		            						// The new subsession starts clean: time, duration and
		            						// sample range are reset.
		            						subsessionExpectedDuration = nextSubsession.getDurationExpected();
		            						subsessionCurrentDuration = 0;
		            						firstSubsessionSampleId = -1;
		            						lastSubsessionSampleId = -1;
		            						// Announce the next subsession
		            						propagateVoiceAnnouncement(6, subsessionsCounter, subsIDsArrayList.size(), nextSubsession.getId());
		            						Log.i(TAG, "Now recording the subsession: " + recordingSubsessionId + " of session: " + recordingSessionId);
		            					} else {
		            						// After the last subsession the recording is asked to
		            						// stop through the preference flag.
		            						Log.i(TAG, "Subsessions finished!");
		            						propagateVoiceAnnouncement(7, 0, 0, 0);
		            						// Automatically stop the recording
		            						propagateStopRecording();
		            						stopOneSecondPeriodicTask();
		            					}
		            				}
	            				}
	            		});
            		}
            		
            	}
            };
            // First run at once, then every 1000 ms.
            timer.schedule(updateSubsessionDurationTask, 0, 1000);	// Task frequency: every second
    	}
    }
    
    private void stopOneSecondPeriodicTask(){
        // Stop the subsession duration task
        if (updateSubsessionDurationTask != null) {
        	updateSubsessionDurationTask.cancel();
        	updateSubsessionDurationTask = null;
     	}
    }
    
    /* *****************************************************************************************************/
    /* ********************************* COMUNICAZIONI INTERNE/ESTERNE ************************************/
    /* *****************************************************************************************************/
    private void propagateRelatimeMeasuresWhileRecording(float currentSpeed, float currentPower, float currentCal, float currentPartialDistance, int currentAltitude) {
    	/* ****************** SEND SPEED AND POWER UPDATE ****************** */
    	Intent controlIntent3 = new Intent("recording_current_values3");
    	// Broadcast "recording_current_values3" with speed, power, calories, the session's total
    	// distance and altitude; unlike sendTrainingBroadcast it carries no permission.
    	controlIntent3.putExtra("speed", currentSpeed);
    	controlIntent3.putExtra("power", currentPower);
    	controlIntent3.putExtra("calories", currentCal);
    	controlIntent3.putExtra("partialDistance", currentPartialDistance);
		controlIntent3.putExtra("altitude", currentAltitude);
    	controlIntent3.setPackage(getPackageName());
    	sendBroadcast(controlIntent3); 
    }
    
    private void propagateHeartrateWhileRecording(int currentHeartrate) {
    	/* ****************** SEND HEARTRATE UPDATE ****************** */
    	Intent controlIntent3 = new Intent("recording_hr_values3");
    	// Heart-rate update as an int extra.
    	controlIntent3.putExtra("heartrate", currentHeartrate);
    	controlIntent3.setPackage(getPackageName());
    	sendBroadcast(controlIntent3); 
    }
    
    private void propagateCadenceWhileRecording(int currentCadence) {
    	/* ****************** SEND CADENCE UPDATE ****************** */
    	Intent controlIntent3 = new Intent("recording_cad_values3");
    	// Cadence update as an int extra.
    	controlIntent3.putExtra("cadence", currentCadence);
    	controlIntent3.setPackage(getPackageName());
    	sendBroadcast(controlIntent3); 
    }
    
    /**
     * Laps go through a preference, not a broadcast, so any component can read the latest value.
     */
    private void propagateCircuitLapsWhileRecording(int currentLapsNumber) {
    	/* ****************** SAVE ACTUAL LAPS STATE IN SHARED PREFERENCES, SO THEY CAN BE UPDATED ANYWHERE ****************** */
	   	PrefUtils.setInt(context, R.string.propagate_circuit_laps_key, currentLapsNumber);
    }
    
    /**
     * Broadcast "recording_show_toast_message3" carrying the code in "message" and three
     * parameters, which receivers interpret.
     */
    private void propagateVoiceAnnouncement(int code, int param1, int param2, long param3) {
    	Intent controlIntent3 = new Intent("recording_show_toast_message3");
    	controlIntent3.putExtra("message", code);
    	controlIntent3.putExtra("param1", param1);
    	controlIntent3.putExtra("param2", param2);
    	controlIntent3.putExtra("param3", param3);
    	sendBroadcast(controlIntent3);
    }
    
    /**
     * The service does not stop here; it only raises propagate_stop_recording_key, which new and
     * resumed sessions clear.
     */
    private void propagateStopRecording() {
    	/* *********** PROPAGAZIONE STOP DA COMPONENTE DI SERVIZIO *********** */
	   	PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, true);
    }
    
    /* *****************************************************************************************************/
    /* *************************************** AUTORESUME RECORDING ****************************************/
    /* *****************************************************************************************************/
    private void autoresumeHangedRecording(Session session) {
    	// Rebuilds an interrupted recording: fields come from preferences and the database, up to
    	// 20000 samples are replayed into a new updater, subsession or circuit state is restored,
    	// then recording restarts. The drop counter is set to its limit when samples exist so no
    	// fixes are dropped. Any exception resets the recording state.
    	Log.e(TAG, "AUTORESUMING THE HANGED SESSION: " + session.getId());
        Cursor cursor = null;
    	try {
    		// Write LOG
    		long logTms = SystemUtils.getCurrentTimeSecs();
            String logContent = StringUtils.formatDateLinedTms(logTms * 1000) + ";OK - Starting session autoresume in TrainingRecordingService...";
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", logTms, logContent, false);	// Log without date id
    		
        	/* ****************** GLOBAL VARIABLES RELATED TO RECORDING INITIALIZATION ****************** */
    		// Session variables initialization
    		recordingSessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
    		// Ids come straight from preferences, matching what the listener loaded in onCreate.
    		recordingSubsessionId = PrefUtils.getLong(context, R.string.recording_subsession_id_key);
    		
    		/* ****************** Retrieve previous equipment ****************** */
    		getSelectedEquipment(session.getEquipmentId());
    		
    		// Current session has location
    		currentSessionHasLocation = session.getFirstIdSam() != -1;
    		
        	// Accelerometer
        	jumperAcc = 9;
        	
        	// Locations
        	firstAcceptedLocation = tdtProviderUtils.getSessionSample(tdtProviderUtils.getFirstSessionSampleId(session.getId()));
        	// First and last stored samples restore the reference fixes; the last stored one
        	// becomes both last accepted and last inserted.
        	lastAcceptedLocation = tdtProviderUtils.getSessionSample(tdtProviderUtils.getLastSessionSampleId(session.getId()));
        	lastInsertedLocation = lastAcceptedLocation;
	    	
	        // Notifications
	    	for (int i = 0; i < 5; i++) {
	    		isDistanceCheckpointNotified[i] = false;
	    	}
	    	for (int i = 0; i < 5; i++) {
	    		isCaloriesCheckpointNotified[i] = false;
	    	}
	    	
	    	isFirstMsgAppAbandonedNotified = false;
	    	isSecondMsgAppAbandonedNotified = false;
	    	isThirdMsgAppAbandonedNotified = false;
	    	timestampStartAppAbandoned = 0;
	    	abandonPauseCounter = 0;
	    	// 0 makes the next stored sample trigger a weather sync.
	    	nextWeatherUpdateDistance = 0; // [m]
	    	
	    	// Automatic pause
	    	isRecordingPaused = PrefUtils.getBoolean(context, R.string.recording_paused_key, false);
	    	cumulatedPastTimePauseAll = 0;
	    	cumulatedPastTimePausePreGps = 0;
	    	cumulatedPastTimePausePostGps = 0;
            // The pause totals stay at zero here and are rebuilt from the replayed samples below.
            pauseStartTimestamp = PrefUtils.getLong(context, R.string.pause_start_timestamp_key, 0);
	    	
	    	// Other
	    	// If the last valid point is != null, it means that GPS is working correctly and
	    	// we are copatible with a previous saved track!
	    	ignoredLocationsCounter = firstAcceptedLocation == null ? 0 : IGNORED_LOCATIONS_NUM;
	    	
	    	// Cadence speed must be seen again in the resumed session before it is used.
	    	isSpeedFromCadenceAvailable = false;
	    	
	    	thresholdCheckCounter = 0;
	    	
	        /* ****************** Check all sensors preferences ****************** */
	    	isSpeedFromCadenceEnabled = PrefUtils.getBoolean(context, R.string.speed_from_cadence_sensor_key, false);
	    	
	    	// Not propagate activity stop
	    	PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, false);
	    	
	    	//Not stop for low battery
	    	PrefUtils.setBoolean(context, R.string.recording_low_battery_key, false);
	    	
	    	// Barometer sensor initialization
	        barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
	        barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
	    	
	    	// Show and send last position
	    	isLastPositionEnabled = PrefUtils.getBoolean(context, R.string.settings_last_position_enabled_key, false);
	    	
	        // Account level and username
	        accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
	        username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
	        
	        // The power band target comes back from preferences.
	        secondarySessionTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
	        	
	    	/* ****************** Init training statistics ****************** */
            TrainingStatistics trainingStatisticsRestored = session.getTrainingStatistics();
            // The new updater keeps the session's original start time.
            trainingStatisticsUpdater = new TrainingStatisticsUpdater(trainingStatisticsRestored.getStartTime(), context);
            
            /* ********************* As happen in the startNewTraining, recompute all statistics given the current session ********************* */
            cursor = tdtProviderUtils.getSessionSampleCursor(recordingSessionId, -1, 20000, false);

            // Prepare values for HEARTRATE and CADENCE computing if avg missing
            long totHeartrate = 0;
            int totHeartrateSamples = 0;
            long totCadence = 0;
            int totCadenceSamples = 0;
            
            // A null cursor skips the replay but resuming continues.
            if (cursor == null) {
                Log.e(TAG, "Cursor is null!");
            } else if (cursor.moveToFirst()) {
				// Each sample is replayed with its predecessor, as during live recording.
				Location prevLocation = null;
				Location currLocation = null;
	            do {
	            	// Samples are built from the cursor and cast to TDTrainerLocation for the
	            	// stored extras.
	            	currLocation = tdtProviderUtils.createSessionSample(cursor);

	            	// Set pause time variables
	            	TDTrainerLocation trainerLocation = (TDTrainerLocation) currLocation;
	            	// The pause totals end up equal to the last sample's stored values.
	            	cumulatedPastTimePauseAll = trainerLocation.getPartialPauseTot();
	            	cumulatedPastTimePausePreGps = trainerLocation.getPartialPausePre();
	            	cumulatedPastTimePausePostGps = trainerLocation.getPartialPausePost();
	            	
	            	// Calculate heartrate and cadence avg
					totHeartrate = totHeartrate + trainerLocation.getHeartrate();
					// Heart-rate and cadence sums and counts are collected for the averages.
					totHeartrateSamples++;
					totCadence = totCadence + trainerLocation.getCadence();
					totCadenceSamples++;
	            	
	            	// Insert every sample in different buffers an recompute statistics
	            	trainingStatisticsUpdater.addLocationToBuffers(currLocation, prevLocation, firstAcceptedLocation, 
            			cumulatedPastTimePauseAll, cumulatedPastTimePausePreGps, cumulatedPastTimePausePostGps, selectedEquipment, recordingSessionId, isSensorPowerMeterAvailable());
	            	// The current sample becomes the predecessor of the next.
	            	prevLocation = currLocation;
	            } while (cursor.moveToNext());
            }

            // Sums and counts are handed over, for example 450 over 3 samples of heart rate.
            trainingStatisticsUpdater.autoresumeStatistics(totHeartrate, totHeartrateSamples, totCadence, totCadenceSamples);
	        
            // Special session type initialization (already existing in DB)
	        if (session.getSessionType() == 10 || session.getSessionType() == 11) {
	        	// Initialize subsession state from preferences
	        	subsessionState = PrefUtils.getInt(context, R.string.recording_current_subsession_state_key, 1);
	        	// Lap -1 again for subsession sessions; the subsession's sample range is restored
	        	// from the database.
	        	circuitCurrentLap = -1;
	            // Retrieve the latest subsession from DB
				recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
				// The restored range continues the current subsession.
				firstSubsessionSampleId = recordingSubsession.getFirstId();
				lastSubsessionSampleId = recordingSubsession.getLastId();
	            // Generate the subsession ID array
	            subsIDsArrayList = tdtProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
	            subsessionExpectedDuration = recordingSubsession.getDurationExpected();
	            // Start time comes from preferences, so elapsed time covers the time the service
	            // was gone.
	            subsessionStartTime = PrefUtils.getLong(context, R.string.recording_current_subsession_start_time_key, 0);
   	            subsessionCurrentDuration = SystemUtils.getCurrentTimeSecs() - subsessionStartTime;
	            // Retrieve the subsession position in the subsession array
 	            subsessionsCounter = subsIDsArrayList.indexOf(recordingSubsessionId);
 	            
	        } else if (session.getSessionType() == 5) {
            	// Create the path and the finish line object
            	Path selectedPath = tdtProviderUtils.getPath(session.getPathId());
                // The finish line is rebuilt from the session's path.
                circuitFinishLineLocation = createFinishLineLocation(selectedPath);
                TDTrainerLocation lastUserLocation = (TDTrainerLocation) tdtProviderUtils.getLastValidSessionSample(session.getId());
                if (lastUserLocation != null) { 
               		// The zone flag follows the last sample: within 15 m of the line counts as
               		// already inside.
               		alreadyInsideFinishLineZone = (lastUserLocation.distanceTo(circuitFinishLineLocation) <= 15); 
                } else { 
                	alreadyInsideFinishLineZone = true; // We use this so that the first user passage can be recorded and turned into a lap
                }
            	
            	// Laps and flags initialization
            	circuitLapsTotal = Math.round(session.getSessionTarget());
        		// Lap flags restart empty, so laps finished before the interruption can be marked
        		// again.
        		circuitLapsDoneFlags = new boolean[circuitLapsTotal];
        		// The lap continues from the last sample, or 0 without samples.
        		circuitCurrentLap = lastUserLocation == null ? 0 : lastUserLocation.getLap();
        	}
	        // Start sensor recording environment
	        prepareSensorEnvironment(selectedEquipment.getWheelCirc());
        	// Send infos to activity that we have correctly restored the current session
        	PrefUtils.setBoolean(context, R.string.autoresume_completed_signal_key, true);
        	
    		// Write LOG
            logTms = SystemUtils.getCurrentTimeSecs();
            logContent = StringUtils.formatDateLinedTms(logTms * 1000) + ";OK - Correctly autoresumed session " + recordingSessionId + " in TrainingRecordingService!";
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", logTms, logContent, false);	// Log without date id
            
            // Resumes through the same path as a new start, including the started broadcast;
            // existing sensor clients are reused and started again.
            startRecording(true);
	        
	    } catch (Exception exc) {
	            // On failure the error is printed and logged, the recording state is reset and
	            // secondary processes are killed.
	            exc.printStackTrace();
            // Write LOG
	        Log.e(TAG, "Errors while autoresuming the current session: ");
	        
	        long logTms = SystemUtils.getCurrentTimeSecs();
	        String logContent = StringUtils.formatDateLinedTms(logTms * 1000) 
		            				+ ";FAIL - Autoresume failed for session " + recordingSessionId + "! Resetting state...";
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", logTms, logContent, false);	// Log without date id
            
	        // The reset comes after the log, so the failed session id still appears in it.
	        SystemUtils.resetDirtyRecordingState(context);
	        SystemUtils.killAppSecondaryProcesses(context);
	     
	    } finally {
    		// Close the cursor
    		if (cursor != null)
    			cursor.close();
    	}
	}
    
    /**
     * Sets the subsession start and mirrors it in preferences for autoresume.
     */
    private void updateSubsessionStartTime(long startTime) {
    	subsessionStartTime = startTime;
    	// Preserve in shared preferences to guarantee continuous workout
    	PrefUtils.setLong(context, R.string.recording_current_subsession_start_time_key, subsessionStartTime);
    }

    // Binder giving clients access to the service
    static class ServiceBinder extends Binder {
        /**
         * Binder that exposes the service to clients until onDestroy detaches it.
         */
        private IBinder.DeathRecipient deathRecipient;
        private TrainingRecordingService trainingRecordingService;

        /**
         * Holds the service reference that getService returns.
         */
        public ServiceBinder(TrainingRecordingService trackRecordingService) {
            this.trainingRecordingService = trackRecordingService;
        }

        /**
         * Alive as long as the service reference is set.
         */
        @Override
        public boolean isBinderAlive() {
            return trainingRecordingService != null;
        }

        @Override
        public boolean pingBinder() {
            return isBinderAlive();
        }

        /**
         * Only one recipient is kept and flags are ignored.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
           this.deathRecipient = recipient;

        }

        /**
         * Unlinking fails once the binder is detached.
         */
        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            if (!isBinderAlive()) {
                return false;
            }
            this.deathRecipient = null;
            return true;
        }

        /**
         * Called by the service when its onDestroy method is called.
         */
        private void detachFromService() {
        	// Clears the service reference and the interface, then notifies the recipient
        	// directly.
        	trainingRecordingService = null;
           this.attachInterface(null, null);
           if (deathRecipient != null) {
              // The recipient hears of the detach without the process dying.
              deathRecipient.binderDied();
           }
        }

        /**
         * Returns null after detach.
         */
        TrainingRecordingService getService() {
            return trainingRecordingService;
        }
    }
 
    /* *********************************** LOCATION LISTENER *********************************** */
    private final LocationListener locationListener = new LocationListener() {
        // Provider and status callbacks are ignored; the listener is simply registered again every
        // 60 s.
        @Override
        public void onProviderDisabled(String provider) {      
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {    
        }

        // Hands each fix to the executor after the manager and executor checks.
        @Override
        public void onLocationChanged(final Location location) {
        	// Both fields are cleared or shut down in onDestroy, so late fixes stop here.
        	if (tdtLocationManager == null || executorService == null) {
        		return;
        	}
      		// Fixes are dropped while the manager reports it is not allowed.
      		if (!tdtLocationManager.isAllowed()) {
      			return;
      		}
            // A shut-down executor rejects submissions, so it is checked first.
            if (!executorService.isShutdown() && !executorService.isTerminated()) {
	            // The fix time is replaced by the device clock in ms, so ordering follows arrival
	            // time.
	            location.setTime(SystemUtils.getCurrentTimeMillis());
	            // Execute the location handling code in the executor thread
	            executorService.submit(new Runnable() {
					@Override
					public void run() {						
		                onLocationChangedAsync(location);
					}
            	});
            }
        }
    };
    
    /**
     * Runs every 60 s from onCreate; while recording it posts a re-registration of the location
     * listener to the handler. Cancelled in onDestroy.
     */
    private TimerTask checkLocationListener = new TimerTask() {
    	@Override
    	public void run() {
    		// Sicurezza che sta ancora registrando
    		if (isRecording()) {
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					registerLocationListener();
    				}
            	});
    		}
    	}
	};
}
