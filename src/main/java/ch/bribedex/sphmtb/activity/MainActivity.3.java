package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.dialog.EshopAdvertisementDialog;
import ch.bribedex.sphmtb.dialog.Eula;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

@SuppressWarnings("deprecation")
public class MainActivity extends SherlockFragmentActivity
                          implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {
	
	private DataUpdateReceiver dataUpdateReceiver;

	private int accountLevel, measureUnits;
	
	private Activity activity;
	private ActionBar actionBar;

	private ImageButton btnRecStop, btnPauseRight, btnRecRight, btnStopLeft,
						btnLockUnlockSx, btnLockUnlockDx, btnSpecStay, btnSpecStop, btnSpecJump, // buttons REC/STOP with own lock/unlock buttons
						btnTrainingList, btnGPS, btnGraph, btnSummary; // buttons on action bar
	private RelativeLayout layRecStopLeftRight, layRecStopSubSpecial, // Button's layout REC/STOP
						   layUnlockScreen, layExtraData, // lock and unlock buttons layout, extra data infocenter layout
						   layInfoCenter;
	private LinearLayout layButtonOption; // Button's layout on action bar
	
	private SeekBar sbLocker; // lock screen's seekbar
	
	private ImageView ivSessionType, imgNextVoice, imgPrevVoice,
					  imgThresholdUp, imgThresholdDown;
	private TextView tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU, tvCountdown, tvTimer;

	private ImageView tachimeterSopra;
	private LinearLayout tachimeterLayout;
	private TachimeterManager tachimeterCountdown, tachimeterExternal, tachimeterInternal, tachimeterInternalTarget;
	private boolean internalTachimeterShowHeartrate = true;
	
	private Handler handler, handlerTimer;
	
	private SharedPreferences sharedPreferences;
	
	private AudioManager audioManager;
	private TextToSpeech tts;
	
	private FragmentManager fm;
	private Bundle fragmentBundle;
	private StaticMapFragment mapFragment;
	private boolean isSummaryShow, isChartShow;
	/**
	 * Inset in pixels of the outer gauge from the left, top and right edges of the frame.
	 */
	private int BORDER = 8;
	private boolean isCountdown;
	
	private boolean isSpeechAllowed;
	
	private long recordingSessionId; // keep current sessionId 
	public boolean isRecording; 
	public boolean isPathNeeded;
	public boolean isSessionPathNeeded;
	private long chosenPathId;
	private long chosenGhostId;
	private boolean[] isFieldEnable; // activated fields enables into settings
	
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private TrackDataHub trackDataHub;
	private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	//Sensors (Hardware)
	private ImageView imgGpsQuality, imgCardio, imgPower, imgCadence;
	
	private boolean isEnergySaverEnabled; // Energy Saver is enabled (HR sensor put off when app is in background)
	
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
	private final Runnable bindChangedCallback;
	private final PhoneStateListener phoneStateListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		System.gc();
		
		activity = this;
		final int GOOGLE_PLAY_SERVICE_STATUS;
		tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
		isEnergySaverEnabled = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
		// Hardware volume keys adjust the music stream, which is the one TextToSpeech uses by
		// default.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		activity.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// The engine can't speak until onInit is called back on this activity.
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
				GooglePlayServicesUtil.getErrorDialog(GOOGLE_PLAY_SERVICE_STATUS, this, 0);
				break;
		}
		
		// BroadcastReceiver for retrieving sensors data acquired by the service
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// The same receiver is registered once per action; the single unregisterReceiver in
		// onDestroy removes all five registrations.
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_current_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_hr_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_cad_values3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("recording_show_toast_message3"));
		this.registerReceiver(dataUpdateReceiver, new IntentFilter("automatic_pause_manager3"));
		
		// Initialize fragment and add to FrameLayout
		fragmentBundle = new Bundle();
		// The fragment receives "MainActivity" under "index" as its argument.
		fragmentBundle.putString("index", "MainActivity");
		fm = getSupportFragmentManager();
		mapFragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_main_pager);
		if (mapFragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			mapFragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.activity_main_pager, mapFragment);
			ft.commit();
			// The path is locked and GPS mode is off for the new instance in both branches.
			mapFragment.isPathLocked = true;
			mapFragment.inGps = false;
		} 
		else {
			mapFragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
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
		
		boolean isFromSplash = false;
		Bundle bundle = getIntent().getExtras();
		
		// If there is extra data
		if ((bundle != null) && !bundle.isEmpty()) {
			// If it comes from Splash Activity
			if (bundle.containsKey("FromActivity")) {
				String fromActivity = bundle.getString("FromActivity");
				// The sender must put SplashActivity's simple class name under "FromActivity". A
				// bundle that has this key with any other value is neither treated as from splash
				// nor passed to handleIncomingBundle.
				if (fromActivity.equals(SplashActivity.class.getSimpleName()))
					isFromSplash = true;
			}
			else {
				// Only bundles without a "FromActivity" key are treated as coming from another
				// sender.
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
		// This is the named "SettingsActivity" preference file, not the default one read further
		// down, so the change listener only sees keys written to this file.
		sharedPreferences = activity.getSharedPreferences("SettingsActivity", MODE_PRIVATE);
		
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
		// Rolling of the central gauge field is switched back on at every creation, whatever was
		// stored before.
		PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
		
		layExtraData = (RelativeLayout) activity.findViewById(R.id.aMain_layExtraData);
		
		tvSpeedNow = (TextView) activity.findViewById(R.id.aMain_lblSpeedNow);
		tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMain_lblSpeedNowMU);
		tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNow);
		tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNowMU);
		// A value of 0 means km/h; any other value shows mph.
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
		// Dialogs are chained: the licence comes first, the shop advertisement only when arriving
		// from splash with the licence already accepted, and the sync toast otherwise. While the
		// licence is unaccepted, no sync toast is shown here.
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
				// This activity receives the result through its RequestListener callbacks.
				SyncManager.from(this).addRequestListener(this, checkInfo);
				showHelpToastIfNeeded(activity, 0);
			}
	}
	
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
		
		// The buttons are looked up again on every start, so unlockScreen always works with the
		// current view instances.
		unlockScreen(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		setTachimeterAppearance();
		
		// Registered on each resume but removed only in onDestroy; a repeated registration of the
		// same listener adds no second entry. It is held in a final field because
		// SharedPreferences keeps listeners only weakly.
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		// Called by hand with null arguments to push the current preference values into the UI on
		// every resume, so the listener must accept a null preferences object and a null key.
		sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);
		
		if (isPathNeeded)
			mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
		
		if (isSessionPathNeeded)
			mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false));

		// Any session id other than -1 counts as a running recording, and this flag then drives
		// the back-button behaviour below.
		isRecording = (recordingSessionId != -1);
		// A countdown takes precedence over recording: the screen is locked in both cases, but
		// extra data stays hidden and the screen-on flag, sensor icons and timer are only set up
		// once recording has started.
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
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Gauges are visible only while neither the summary nor the chart is showing.
	    tachimeterLayout.setVisibility(((!isSummaryShow && !isChartShow) ? View.VISIBLE : View.INVISIBLE));

	    // With a 700x700 frame the outer gauge spans 8,8 to 692,700.
	    tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight());
		tachimeterExternal.updateExternalTachimeter(0.0f, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();
		
		// With a 700x700 frame the inner gauges span 95,95 to 600,600 (700/7 - 5 and 700*6/7).
		tachimeterInternal.setDimension(Math.round((tachimeterSopra.getWidth()/7.0f)-5), Math.round((tachimeterSopra.getHeight()/7.0f)-5),
												Math.round((tachimeterSopra.getWidth()*6)/7.0f), Math.round((tachimeterSopra.getHeight()*6)/7.0f));
		tachimeterInternal.updateInternalTachimeter(0.0f, 0);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();
		
		tachimeterInternalTarget.setDimension(Math.round((tachimeterSopra.getWidth()/7.0f)-5), Math.round((tachimeterSopra.getHeight()/7.0f)-5),
												Math.round((tachimeterSopra.getWidth()*6)/7.0f), Math.round((tachimeterSopra.getHeight()*6)/7.0f));
		
		// With a 700x700 frame the countdown gauge spans 233,233 to 467,467, the middle third.
		tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth()/3.0f), Math.round(tachimeterSopra.getHeight()/3.0f),
											Math.round((tachimeterSopra.getWidth()*2)/3.0f), Math.round((tachimeterSopra.getHeight()*2)/3.0f));
		tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterCountdown.invalidate();
		
		// With a 700x700 frame the centred info box is 259 wide and 304 high.
		int heightInfo = Math.round(tachimeterSopra.getHeight()/2.3f);
		int widthInfo = Math.round(tachimeterSopra.getWidth()/2.7f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthInfo, heightInfo);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layInfoCenter.setLayoutParams(params);
	}
	
	@Override
	public void onDestroy() { 
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		if (dataUpdateReceiver != null)
			this.unregisterReceiver(dataUpdateReceiver);
		
		// Service binding, data hub and speech engine are released only here, and the screen-on
		// flag is cleared to match its activation during recording.
		trainingRecordingServiceConnection.unbind();
		
		trackDataHub.stop();
		
		if (tts != null) {
			// Speech is stopped before shutdown. The field is then cleared so that the null check
			// above skips this block on a second call.
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		
		enableScreenAlwaysOn(false);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// When not recording, back behaves normally. While recording, it closes the summary, then
		// the chart, then returns from the map to the gauges, and otherwise moves the task to the
		// background, so the activity is not finished.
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
}
