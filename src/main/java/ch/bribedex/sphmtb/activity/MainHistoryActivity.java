/*
 * Replays a recorded training session. It loads the session's stored samples into an in-memory
 * list of numeric rows, fills time gaps with interpolated rows, and then steps through the list on
 * a timer, driving speedometer-style gauges, a map fragment, a seek bar and one rotating text
 * field. counterTimer is the shared cursor into the row list: the timer task, the seek bar
 * callbacks and the field buttons all read or move it, and playback updates reach the views on the
 * main thread through a Handler. Menu items choose which value the map colours and shows, create a
 * named path, open sharing or start the simulator; buttons switch to report screens, Google Earth
 * export, gauge or map view and playback speed. onCreate must load the rows before anything
 * indexes them, and the gauges are sized in onWindowFocusChanged once the views have been laid
 * out.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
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
import ch.bribedex.sphmtb.TachimeterManager;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.SocialSharingDialog;
import ch.bribedex.sphmtb.export.KmlSessionWriter;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.util.GoogleEarthUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the seek bar listener itself, so user drags on sbProgress move the playback cursor
 * through the three callbacks near the end of the class.
 */
public class MainHistoryActivity extends SherlockFragmentActivity
		implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "SPH."	+ MainHistoryActivity.class.getSimpleName();
	
	private Activity  activity;

	/**
	 * Every new instance of this activity binds these to its own views in onCreate.
	 */
	private TachimeterManager tachimeterExternal;
	private TachimeterManager tachimeterInternal;
	/**
	 * Draws the min and max range of the current subsession over the inner gauge; it is updated
	 * only for session types 10 and 11, in updateTachimeterAndSubsIfNeeded.
	 */
	private TachimeterManager tachimeterTarget;

	/**
	 * Background image whose measured width and height set the drawing bounds of all three gauges
	 * and of the centre info box in onWindowFocusChanged.
	 */
	public  ImageView          tachimeterSopra;
	
	private LinearLayout       tacLayout;
		
	/**
	 * Arguments given to the map fragment only when onCreate has to create it: caller index,
	 * starting row and the selected map field.
	 */
	private Bundle             fragmentBundle;
	/**
	 * Map fragment that receives the whole row list once, then the playback index, the selected
	 * field and the map-mode flag as they change.
	 */
	private StaticMapFragment  fragment;
	
	FragmentManager  fm;
	
	private SeekBar            sbProgress;
	
	private ImageButton        btnPlayPause;
	private ImageButton        btnGps;

	private LinearLayout       layChangeSpeed;
	private TextView           tvSessionTimer;
	private ImageView          ivSessionType;

	private RelativeLayout     layInfoCenter;
	
	private TextView           tvSpeedNow;
	private TextView           tvSpeedNowMU;
	private TextView           tvPowerHeartNow;
	private TextView           tvPowerHeartNowMU;
	
	private ImageView          imgSlow;
	private ImageView          imgNormal;
	private ImageView          imgFast;
	private TextView           lblSpeedSlow;
	private TextView           lblSpeedNormal;
	private TextView           lblSpeedFast;

	private RelativeLayout     layValueShowOnMap;
	private TextView           tvValueShowOnMap;
	private ImageView          imgValueShowOnMap;
	
	/**
	 * True while the map view replaces the gauges; onCreate restores it from the ISGPS extra and
	 * onClick_btnGps toggles it.
	 */
	private boolean            inGps = false;
	/**
	 * Value the map colours and shows: 2 speed, 3 altitude, 4 power, 5 heart rate. It starts at 3,
	 * which matches the icon marked full in onCreateOptionsMenu.
	 */
	private int                numFieldSelected = 3;
	
	/**
	 * Session type code read from the session: 1 free, 2 distance, 3 time, 4 calories, 5 circuit,
	 * 6 challenge, 10 and 11 with subsessions, going by the icons chosen for each.
	 */
	private int                chosenSessionType = 1;
	/**
	 * Goal of a type 2 to 5 session, shown against the current value by field 7; it stays 0 for
	 * the other types.
	 */
	private float              chosenSessionTarget = 0;
	
	/**
	 * Index in pendingPoints of the next row the timer will show. After each tick it points one
	 * past the row just displayed, which is why the field buttons show counterTimer-1.
	 */
	private int                counterTimer = 0;
	
	/**
	 * Pixel inset of the outer gauge from the left, top and right edges of tachimeterSopra.
	 */
	private int                BORDER = 8;

	/**
	 * Total number of subsessions of the session, shown as the denominator of field 6.
	 */
	private int                subsessionCount = 0;
	/**
	 * One-based ordinal of the subsession of the current row, derived from the row's subsession id
	 * minus the session's first subsession id plus one.
	 */
	private int                subsessionsCounter = 0;
	
	/**
	 * One row per sample: 0 latitude, 1 longitude, 2 speed, 3 altitude, 4 power, 5 heart rate, 6
	 * distance increment, 7 calories, 8 elapsed time, 9 subsession id, 10 lap, 11 slope, 12
	 * cadence. chartDataLoader fills it once, and it is then only read.
	 */
	private final ArrayList<double[]>  pendingPoints  = new ArrayList<double[]>();
	
	/**
	 * isPlaying gates each timer tick; isFinishedPlaying marks that playback ran past the last
	 * row, so the play button restarts from counterTimer 0.
	 */
	private boolean            isPlaying  = false;
	private boolean            isFinishedPlaying  = false;
	
	private long               sessionId;
	/**
	 * Read with default -1 when unset; levels 2 and 3 enable the power field, and levels below 2
	 * hide the power menu item.
	 */
	private int                accountLevel;

	/**
	 * The Timer runs its tasks on its own thread. The Handler is created while the activity is
	 * constructed on the main thread, so runnables posted to it touch views safely from there.
	 */
	private Timer              timer = new Timer();
	private final Handler      handler = new Handler();
	/**
	 * Null when no playback task is scheduled; startPlayingTask creates one only when this is
	 * null, and the speed buttons cancel and null it before rescheduling.
	 */
	private TimerTask          updatePlayingTask;
	
	/**
	 * 0 stores and shows metric values; any other value makes chartDataLoader convert speed,
	 * altitude and distance to imperial units.
	 */
	private int                measureUnits = 0;
		
	// Speed, Altitude, Power, Heart rate, Distance, Calories
	private boolean[]          pendingValidity = new boolean[7];
	
	/**
	 * Value of the FROM extra. The intent must carry it, because equals is called on it; "CHART"
	 * makes onCreate restore playback state from the other extras.
	 */
	private String             from;

	/**
	 * Index into isFieldEnable of the value currently shown in tvSessionTimer.
	 */
	private int                fieldToShow = 0;                      
	/**
	 * Index 0 is never cleared, so nextVoice and prevVoice always reach an enabled field and their
	 * recursion ends. Indexes 4 to 7 are switched on or off in onCreate by account level, path
	 * presence and session type.
	 */
	private boolean[]          isFieldEnable = {true, true, true, false, false, false, false, false, true, true};		
	                           //Chrono, Distance, Calories, Heart rate, Power, Path, Subsessions, Target, Altitude, Cadence

	private TDTrainerProviderUtils   tdTrainerProviderUtils;
	/**
	 * Package-visible together with the next two fields, so DialogConfirmSavePath can fill in
	 * pathName and isPathPublic before it calls savePath, which reads all three.
	 */
	Session                          session;
	String                           pathName;
	boolean                          isPathPublic;

	/**
	 * Reference to this activity that the anonymous runnables use as the Context for dialogs and
	 * toasts.
	 */
	final Context                  contextHere = this;
	/**
	 * Kept from onCreateOptionsMenu so item handling and the path-creation thread can change other
	 * items' icons and visibility later.
	 */
	Menu 			              menuHistory;
	/**
	 * Progress dialog shared by savePath and showSessionInGoogleEarth; each shows it and dismisses
	 * it in two runnables posted to the UI thread.
	 */
	ProgressDialog                 progress;
	
	/**
	 * Written by the path-creation thread and read in the UI runnable that the same thread posts
	 * afterwards, so the read sees the result.
	 */
	boolean                        resultCreatePath = false;

	/**
	 * Seek bar progress when a drag starts and ends, compared in onStopTrackingTouch to pick which
	 * row to display.
	 */
	private int                startTouch;
	private int                stopTouch;

	/**
	 * Chooses whether the inner gauge and its label show heart rate (true) or power (false); set
	 * only by setTachimeterAppearance.
	 */
	private boolean            isHeartrateTachimeterShown = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_main);
		
		System.gc();
		
		activity = this;
		
		fm = getSupportFragmentManager();
		
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		// The unit setting has to be read before chartDataLoader, because the stored rows are
		// converted with it while loading.
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
    	
		// Keeps the screen on during the replay; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
		// Makes sure the list holds only the rows loaded below for this session.
		pendingPoints.clear();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	// Only a missing, outdated or disabled Play Services install produces the error dialog;
    	// any other result code lets the screen continue silently.
    	int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (result == ConnectionResult.SERVICE_MISSING || 
    			result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
    			result == ConnectionResult.SERVICE_DISABLED) {
    		// Google Play Services is not available.
    		GooglePlayServicesUtil.getErrorDialog(result, this, 0).show();
    	}
    	
    	// Read once here; onCreate and onCreateOptionsMenu both branch on it.
    	accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

		tacLayout = (LinearLayout) activity.findViewById(R.id.aMainHistory_tachimeterLayout);
		tachimeterSopra = (ImageView) activity.findViewById(R.id.aMainHistory_tachimeterUpper);
        tachimeterExternal  = (TachimeterManager) activity.findViewById(R.id.aMainHistory_tachimeterSpeed);
        tachimeterInternal  = (TachimeterManager) activity.findViewById(R.id.aMainHistory_tachimeterPower);
        tachimeterTarget    = (TachimeterManager) activity.findViewById(R.id.aMainHistory_tachimeterTarget);

        btnGps = (ImageButton) activity.findViewById(R.id.aMainHistory_btnGPS);
        btnPlayPause = (ImageButton) activity.findViewById(R.id.aMainHistory_btnPlayPause);

        sbProgress = (SeekBar) activity.findViewById(R.id.aMainHistory_sbProgress); 
        
        layChangeSpeed = (LinearLayout) activity.findViewById(R.id.aMainHistory_LayoutListSpeed);
        tvSessionTimer = (TextView) activity.findViewById(R.id.aMainHistory_Timer);

        ivSessionType = (ImageView) activity.findViewById(R.id.aMainHistory_ivSessionType);

        layInfoCenter = (RelativeLayout) activity.findViewById(R.id.aMainHistory_layCenterData);
        tvSpeedNow = (TextView) activity.findViewById(R.id.aMainHistory_lblSpeedNow);
        tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMainHistory_lblSpeedNowMU);
        tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMainHistory_lblPowerHeartNow);
        tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMainHistory_lblPowerHeartNowMU);

        // Speed unit label follows the same setting that chartDataLoader used to convert the
        // speeds.
        tvSpeedNowMU.setText(measureUnits==0?R.string.unit_kilometer_per_hour:R.string.unit_mile_per_hour);
        
        imgSlow = (ImageView) activity.findViewById(R.id.aMainHistory_speedSlow);
        imgNormal = (ImageView) activity.findViewById(R.id.aMainHistory_speedNormal);
        imgFast = (ImageView) activity.findViewById(R.id.aMainHistory_speedFast);
        lblSpeedSlow = (TextView) activity.findViewById(R.id.aMainHistory_lblSpeedSlow);
        lblSpeedNormal = (TextView) activity.findViewById(R.id.aMainHistory_lblSpeedNormal);
        lblSpeedFast = (TextView) activity.findViewById(R.id.aMainHistory_lblSpeedFast);

        layValueShowOnMap = (RelativeLayout) activity.findViewById(R.id.aMainHistory_valueShowOnMapContainer);
        tvValueShowOnMap = (TextView) activity.findViewById(R.id.aMainHistory_valueShowOnMapText);
        imgValueShowOnMap = (ImageView) activity.findViewById(R.id.aMainHistory_valueShowOnMapImg);
        
        Bundle bundle = getIntent().getExtras();
    	// sessionId has to be set before chartDataLoader, which reads it for every query.
    	sessionId = bundle.getLong("ID");
        
        // Builds pendingPoints; every later step that indexes rows depends on this having run
        // first.
        this.chartDataLoader();
        
        session = tdTrainerProviderUtils.getSession(sessionId);
        
    	// ***************************************************************************************
    	// Session Init    	
    	chosenSessionType = session.getSessionType();
    	// Playback always starts on field 0, the elapsed time, shown here as zero.
    	fieldToShow = 0;
    	tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round(0), 0));
        // Types 2 to 5 enable the target field 7 and load their goal; types 10 and 11 enable the
        // subsession field 6; types 1, 6 and unknown codes only set the icon.
        switch (chosenSessionType) {
		case 1:
			ivSessionType.setImageResource(R.drawable.free_training_white);
			break;
			
		case 3:
			// Enable the target field
			isFieldEnable[7] =true;
			ivSessionType.setImageResource(R.drawable.time_training_white);
			chosenSessionTarget = session.getSessionTarget();
			break;

		case 2:
			// Enable the target field
			isFieldEnable[7] =true;
			ivSessionType.setImageResource(R.drawable.distance_training_white);
			chosenSessionTarget = session.getSessionTarget();
			break;

		case 4:
			// Enable the target field
			isFieldEnable[7] =true;
			ivSessionType.setImageResource(R.drawable.ic_calories_white);
			chosenSessionTarget = session.getSessionTarget();
			break;

		case 5:
			// Enable the target field
			isFieldEnable[7] =true;
			ivSessionType.setImageResource(R.drawable.ic_circuit_white);
			chosenSessionTarget = session.getSessionTarget();
			break;
			
		case 6:
			ivSessionType.setImageResource(R.drawable.ic_challenge_white);
			break;

		case 10:
			ivSessionType.setImageResource(R.drawable.manual_training_white);
			// Counted here only to fill subsessionCount; the block after the switch repeats the
			// count and also sets the current ordinal.
			subsessionCount = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId).size();
			isFieldEnable[6] = true;
			break;

		case 11:
			ivSessionType.setImageResource(R.drawable.automatic_training_white);
			subsessionCount = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId).size();
			isFieldEnable[6] = true;
			break;

		default:
			ivSessionType.setImageResource(R.drawable.free_training_white);
			break;
		}
        
        // Power is offered as a rotating field only for account levels 2 and 3, and is removed for
        // every other level.
        if(accountLevel == 2 || accountLevel == 3){
        	isFieldEnable[4] = true;
        }else{
        	isFieldEnable[4] = false;
        }
        
        // The path field is enabled only when the session has a path id and the path still exists,
        // which lets field 5 in showFieldInTachimeter call getName without a null check.
        if(session.getPathId() != -1 && tdTrainerProviderUtils.getPath(session.getPathId()) != null){
            isFieldEnable[5] = true;
        }
        
        if (session.getSessionType() == 10 || session.getSessionType() == 11){
			// Get the sub-sessions
			List<Subsession> subsessions = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
			subsessionCount = subsessions.size();
			long firstSub = session.getFirstIdSub();
			// counterTimer is still 0 here, so this reads the first row. Example: first subsession
			// id 40 and row subsession id 40 give (40 - 40 + 1) = ordinal 1.
			subsessionsCounter = (int) (pendingPoints.get(counterTimer)[9] - firstSub + 1.0);
		}	
        fragmentBundle  = new Bundle();

        from = bundle.getString("FROM"); 
        // Coming back from the chart screen restores playing state, position and map mode from the
        // extras that onClick_btnGraph and onClick_btnSummary put.
        if(from.equals("CHART")){
        	isPlaying = bundle.getBoolean("PLAYING");
        	counterTimer = bundle.getInt("COUNTER");
        	// A counter equal to the row count means playback had already run past the last row,
        	// so it is clamped to the last index and marked finished, and it is not resumed.
        	if(counterTimer==pendingPoints.size()){
        		counterTimer = pendingPoints.size()-1;
        		isFinishedPlaying = true;
        		isPlaying = false;
        	}
        	tvSessionTimer.setText(StringUtils.formatCronoTime((long) pendingPoints.get(counterTimer)[8]));
        	showFieldInTachimeter(fieldToShow, counterTimer);
        	inGps = bundle.getBoolean("ISGPS");
        }
        
        // This local shadows the field of the same name; both refer to the support fragment
        // manager.
        FragmentManager fm = getSupportFragmentManager();
		// After recreation the manager may already hold the map fragment, and reusing it avoids
		// adding a second one to the same container.
		fragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_main_history_pager);

        fragmentBundle.putString("index", "MainHistoryActivity");
        fragmentBundle.putInt("COUNTER", counterTimer);
        // The map starts colouring by numFieldSelected, which is 3 (altitude) here.
        fragmentBundle.putInt("CampoColore", numFieldSelected);
	
	    if (fragment == null) {
	        FragmentTransaction ft = fm.beginTransaction();
	        fragment = (StaticMapFragment) Fragment.instantiate(activity, 
	        		StaticMapFragment.class.getName(), fragmentBundle);
	        ft.add(R.id.activity_main_history_pager, fragment);
	        ft.commit();
	
	    } else {
	    	// Keep the fragment the manager already holds.
	    }
	    
	    if(!pendingPoints.isEmpty()){
		    // The map receives the full row list once; later calls only pass indexes into it.
		    fragment.passArrayPoints(pendingPoints);				    
	    }
        
	    // The maximum is the last row index, so the thumb position and the row index match: 500
	    // rows give positions 0 to 499.
	    sbProgress.setMax(pendingPoints.size()-1);
	    sbProgress.setOnSeekBarChangeListener(this);
	    // The listener is already attached, but programmatic changes arrive with fromUser false,
	    // so onProgressChanged only copies the value to the secondary progress.
	    sbProgress.setProgress(counterTimer);
	    sbProgress.setSecondaryProgress(counterTimer);
	    
	    updateValueFieldShowOnMap();
	    
	    // When the PLAYING extra was true the timer starts right away from the restored counter;
	    // otherwise the button only reflects the current state.
	    if (isFinishedPlaying){
	    	btnPlayPause.setImageResource(R.drawable.btn_resume);
	    }else{
	    	if (isPlaying){
	        	startPlayingTask();
	        	btnPlayPause.setImageResource(R.drawable.btn_pause);
	       } else {
	    	   btnPlayPause.setImageResource(R.drawable.btn_play);
	       }     
	    }
	   
	    // Map mode restored from the extras hides the gauges and shows the value box; the map
	    // itself is centred later in onWindowFocusChanged.
	    if(inGps){
	    	tacLayout.setVisibility(View.INVISIBLE);
	    	btnGps.setImageResource(R.drawable.ic_tachimeter_on);
	    	layValueShowOnMap.setVisibility(View.VISIBLE);
	    }
	    
	}
    
    @Override
    public void onResume() {
    	// The preference is read again on every resume, so a change made in settings applies when
    	// the user returns; its default of true selects the heart-rate gauge.
    	super.onResume();
    	
    	int tachimeterType = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)?1:0;
	   	setTachimeterAppearance(tachimeterType);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {		
		
		// View sizes are only known after layout, so all gauge geometry is set here. It runs on
		// every focus change and each time resets the outer and inner gauges to zero until the
		// next playback tick.
		super.onWindowFocusChanged(hasFocus);    		
    	
		// Value-on-map container size
		
		Display display = getWindowManager().getDefaultDisplay();
		// Width is two fifths of the display, computed in integers: 1080 / 5 = 216, times 2 = 432.
		// The height -2 is the wrap-content value.
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(display.getWidth()/5*2, -2);
     	layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layValueShowOnMap.setLayoutParams(layoutparams);
        
        //Tachimeter
        
        tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth()-BORDER, tachimeterSopra.getHeight());
        tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();
        
		// The inner and target gauges share the same inner square. For a 700 px wide image: left =
		// round(100 - 5) = 95 and right = round(600) = 600.
		tachimeterInternal.setDimension(Math.round((tachimeterSopra.getWidth() / 7.0f) - 5),
				Math.round((tachimeterSopra.getHeight() / 7.0f) - 5),
				Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
				Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));

        tachimeterInternal.updateInternalTachimeter(0, 0);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

		tachimeterTarget.setDimension(Math.round((tachimeterSopra.getWidth() / 7.0f) - 5),
				Math.round((tachimeterSopra.getHeight() / 7.0f) - 5),
				Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
				Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));

        // The info box scales with the gauge image: a 690 px tall, 700 px wide image gives
        // round(300) = 300 high and round(259.26) = 259 wide.
        int layInfoCenterHeight = Math.round(tachimeterSopra.getHeight() / 2.3f);
     	int layInfoCenterWidth = Math.round(tachimeterSopra.getWidth() / 2.7f);

     	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layInfoCenterWidth ,layInfoCenterHeight);
        // -1 is the value RelativeLayout uses for true in verb rules.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layInfoCenter.setLayoutParams(params);   
        
	    // In map mode the fragment's flag is set and the map is centred at zoom 16, now that the
	    // fragment's views exist.
	    if(inGps){
	    	tacLayout.setVisibility(View.INVISIBLE);
	    	btnGps.setImageResource(R.drawable.ic_tachimeter_on);
            fragment.inGps = true;
			fragment.centerMap(16);
	    }
	}

	@Override
	public void onStop() {
		// Playback is paused by clearing isPlaying; the timer task keeps firing, but its ticks do
		// nothing until play is pressed again.
		super.onStop();
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isPlaying = false;
		btnPlayPause.setImageResource(R.drawable.btn_play);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer stops its thread, and removing the Handler's queued posts keeps any
		// pending tick from touching views after destruction.
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Reads every sample of the session through one cursor, converts units, records which values
	 * were ever non-zero, and appends a row per sample. Where two samples are more than 5 time
	 * units apart it inserts interpolated rows first, and it can end the list with a closing row
	 * at the session stop time.
	 */
	private void chartDataLoader(){
		
		// These start as NaN. If the cursor yields no rows, lastTimestamp stays NaN, the
		// closing-row comparison below is false, and no closing row is added.
		double prevTimestamp = Double.NaN;
		double lastTimestamp = Double.NaN;
		double firstTimestamp = Double.NaN;

			boolean firstTime = true;

			// The cursor asks for (last - first + 1) samples starting at the first sample id; ids
			// 100 to 349 give a count of 250.
			long last = tdTrainerProviderUtils.getLastSessionSampleId(sessionId);
			long first = tdTrainerProviderUtils.getFirstSessionSampleId(sessionId);			
			
		    // The session start becomes the time origin of column 8, and the stop time decides
		    // whether a closing row is needed.
		    double startSessionTime = tdTrainerProviderUtils.getSession(sessionId).getStartReal();
		    double stopSessionTime  = tdTrainerProviderUtils.getSession(sessionId).getStopReal();
			
			Cursor cursor = tdTrainerProviderUtils.getSessionSampleCursor(sessionId, first, (int)(last-first+1), false);
		    
			while (cursor != null && cursor.moveToNext()) {

				double[] data = new double[13];
				
				// Timestamps are read as longs, so every gap computed below is a whole number.
				lastTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_relative"));
				
				// The first sample has no predecessor, so it never gets a gap check or filler
				// rows.
				if (firstTime) {
					firstTimestamp = lastTimestamp;
					// Use the session start as time origin if it differs from the first sample
					if(startSessionTime != firstTimestamp){
						firstTimestamp = startSessionTime;
					}
					
					prevTimestamp = lastTimestamp;

					firstTime = false;

					data[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
					data[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
					// Multiplying by 3.6 turns metres per second into km/h, and the imperial
					// factor then gives mph: 10 becomes 36 km/h, then 22.37 mph.
					double speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed")) * 3.6;
					if(measureUnits!=0) speed = speed*0.621371192;
					// Each validity flag turns true as soon as one sample has a non-zero value and
					// never turns back; onCreateOptionsMenu uses the heart-rate flag to hide its
					// menu item.
					if(speed!=0) pendingValidity[0] = true;
					data[2] = speed;
					double altitude = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
					// Imperial altitude is stored in feet: 100 m becomes 328.08.
					if(measureUnits!=0) altitude = altitude*3.28083989376;
					if(altitude!=0) pendingValidity[1] = true;
					data[3] = altitude;
					double power = cursor.getFloat(cursor.getColumnIndexOrThrow("power"));
					if(power!=0) pendingValidity[2] = true;
					data[4] = power;
					double heart_rate = cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate"));
					if(heart_rate!=0) pendingValidity[3] = true;
					data[5] = heart_rate;
					// Column 6 is treated as a per-row increment; field 1 sums it over all rows
					// before the current one.
					double distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"));
					if(measureUnits!=0) distance = distance*3.28083989376;
					if(distance!=0) pendingValidity[4] = true;
					data[6] = distance;
					double calories = cursor.getInt(cursor.getColumnIndexOrThrow("calories"));
					if(calories!=0){
						pendingValidity[5] = true;
					}
					data[7] = calories;
					// Elapsed time measured from the origin: a session start of 1000 and a sample
					// at 1030 give 30.
					data[8] = lastTimestamp - firstTimestamp;
					
					// Subsession id, lap, slope and cadence are copied unchanged, with no unit
					// conversion.
					double subID = cursor.getLong(cursor.getColumnIndexOrThrow("subsession_id_fk"));
					data[9] = subID;
					
					double currentLap = cursor.getInt(cursor.getColumnIndexOrThrow("lap"));
					data[10] = currentLap;
					
					double currentSlope = cursor.getDouble(cursor.getColumnIndexOrThrow("slope"));
					data[11] = currentSlope;
					
					double currentCandece = cursor.getInt(cursor.getColumnIndexOrThrow("cadence"));
					data[12] = currentCandece;
					
					pendingPoints.add(data);
				}else {
					data[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
					data[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
					double speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed")) * 3.6;
					if(measureUnits!=0) speed = speed*0.621371192;
					if(speed!=0) pendingValidity[0] = true;
					data[2] = speed;
					double altitude = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude"));
					if(measureUnits!=0) altitude = altitude*3.28083989376;
					if(altitude!=0) pendingValidity[1] = true;
					data[3] = altitude;
					double power = cursor.getFloat(cursor.getColumnIndexOrThrow("power"));
					if(power!=0) pendingValidity[2] = true;
					data[4] = power;
					double heart_rate = cursor.getInt(cursor.getColumnIndexOrThrow("heart_rate"));
					if(heart_rate!=0) pendingValidity[3] = true;
					data[5] = heart_rate;
					double distance = cursor.getFloat(cursor.getColumnIndexOrThrow("distance"));
					if(measureUnits!=0) distance = distance*3.28083989376;
					if(distance!=0) pendingValidity[4] = true;
					data[6] = distance;					
					double calories = cursor.getInt(cursor.getColumnIndexOrThrow("calories"));
					if(calories!=0){
						pendingValidity[5] = true;
					}
					data[7] = calories;					
					data[8] = lastTimestamp - firstTimestamp;

					double subID = cursor.getLong(cursor.getColumnIndexOrThrow("subsession_id_fk"));
					data[9] = subID;
					
					double currentLap = cursor.getInt(cursor.getColumnIndexOrThrow("lap"));
					data[10] = currentLap;
					
					double currentSlope = cursor.getDouble(cursor.getColumnIndexOrThrow("slope"));
					data[11] = currentSlope;
					
					double currentCandece = cursor.getInt(cursor.getColumnIndexOrThrow("cadence"));
					data[12] = currentCandece;
					
		    		// The new real sample is the end point that the filler rows move toward.
		    		double latitudeFinale = data[0];
		    		double longitudeFinale = data[1];
		    	
		    		// Check for hole: fill it with interpolated points every 3 seconds
		    		double holeTime = lastTimestamp - prevTimestamp;
		    		if(holeTime > 5.0) {
		    			// The filler count is the gap divided by 3, minus one, so a gap of 12
		    			// gives 3 fillers. The coordinate step is the remaining offset divided by
		    			// the whole filler count plus one, so the fillers are evenly spaced and none
		    			// lands on the new real sample. A non-integer count such as 1.33 (gap of 7)
		    			// still runs the loop once, and that single filler sits halfway.
		    			double numLocationFittizie = (holeTime / 3.0) - 1;
					    double latDifference = (latitudeFinale - pendingPoints.get(pendingPoints.size()-1)[0]) / (Math.floor(numLocationFittizie) + 1); 
					    double latFittizia = pendingPoints.get(pendingPoints.size()-1)[0];
					    double lngDifference = (longitudeFinale - pendingPoints.get(pendingPoints.size()-1)[1]) / (Math.floor(numLocationFittizie) + 1); 
		    		    double lngFittizia = pendingPoints.get(pendingPoints.size()-1)[1];
		    		    
					    // Each filler copies the last row in the list, which is the previous
					    // filler after the first one, so time advances by 3 per filler: with a gap
					    // of 12 from t, fillers land at t+3, t+6 and t+9 and the real row at t+12.
					    // Distance and slope are zeroed so the fillers add nothing to distance
					    // totals.
					    for(int i=1; i<=numLocationFittizie; i++){
		                    latFittizia = latFittizia + latDifference;
		                    lngFittizia = lngFittizia + lngDifference;
		                    double[] dataTemp=Arrays.copyOf(pendingPoints.get(pendingPoints.size()-1), pendingPoints.get(pendingPoints.size()-1).length);
		                    dataTemp[0] = latFittizia;
		                    dataTemp[1] = lngFittizia;
		                    dataTemp[6] = 0;
		                    dataTemp[8] = dataTemp[8] + 3.0; 
	                    	dataTemp[11] = 0.0;
		       
		                    pendingPoints.add(dataTemp);
		                }
		    		}
		    		
		    		// The real row is added after its fillers, so the rows stay ordered by time.
		    		pendingPoints.add(data);

		    		prevTimestamp = lastTimestamp;
				}
			}

			// Add a closing point after the last sample
			if(lastTimestamp < stopSessionTime) {

				double[] dataTemp = Arrays.copyOf(pendingPoints.get(pendingPoints.size()-1)
						, pendingPoints.get(pendingPoints.size()-1).length);
				// Reset incremental values
				dataTemp[6] = 0;
				dataTemp[8] = (stopSessionTime - startSessionTime); 
				dataTemp[9] = -1;
				dataTemp[11] = 0.0;
				
				pendingPoints.add(dataTemp);
			}
		
			// The cursor is closed once every row has been read.
			cursor.close();
	}
	
	// Creates a path from this session on a background thread
	final void savePath() {
				    
		// Path creation runs off the main thread. Both UI runnables are posted from this thread in
		// order, so the progress dialog is assigned before the runnable that dismisses it runs.
		Thread threadCreatePath = new Thread(new Runnable() {
            @Override
            public void run() {
    		    runOnUiThread(new Runnable() {
                    public void run() {
        		    	progress = ProgressDialog.show(contextHere, getString(R.string.path_creation_dialog_title),
        		        		getString(R.string.path_creation_dialog_body), true, false);                    	
                    }
                });
    		    Log.e(TAG,"Generating a path from session: " + sessionId);

    		    // Blocking work; the result is kept in a field so the later UI runnable can choose
    		    // the toast.
    		    resultCreatePath = SystemUtils.createPathFromSession(activity, session, pathName, isPathPublic);				            
    		    
    		    runOnUiThread(new Runnable() {
                    public void run() {
                    	progress.dismiss();
                    					            			    
				        if(!resultCreatePath){
				        	Toast.makeText(contextHere, R.string.path_creation_failed ,Toast.LENGTH_SHORT).show();
				        }else{
				        	Toast.makeText(contextHere, R.string.toast_path_created ,Toast.LENGTH_SHORT).show();
				        }

			            // The create-path item is hidden after the attempt whatever its result, so
			            // it is not offered again on this screen.
			            menuHistory.findItem(R.id.menu_history_create_path).setVisible(false);
                    }
                });
            }
		});   
    		
		threadCreatePath.start();		       
	}
	   
    /**
     * Moves to the next enabled field, calling itself until one is found or the end is passed.
     * Button presses while counterTimer is above 0 display counterTimer-1, the row the timer
     * showed last, because the tick increments the counter after drawing.
     */
    private void nextVoice(boolean fromButton){
    	
    	fieldToShow++;
    	// Find the next enabled field 
    	if(fieldToShow<= (isFieldEnable.length -1)){
        	if(isFieldEnable[fieldToShow]){
        		if(fromButton && counterTimer > 0){
        			showFieldInTachimeter(fieldToShow, counterTimer-1);            			    			
        		}else{
        			showFieldInTachimeter(fieldToShow, counterTimer);
        		} 
        	}else{
        		nextVoice(fromButton);
        	}
    	}else{
			// Past the last index it wraps to field 0, which is always enabled, so the recursion
			// ends here.
			fieldToShow = 0;
			if(fromButton && counterTimer > 0){
				showFieldInTachimeter(fieldToShow, counterTimer-1);            			    			
			}else{
	    		showFieldInTachimeter(fieldToShow, counterTimer);
			}
    	}
    }

    /**
     * Mirror of nextVoice that moves backwards through the enabled fields and uses the same
     * counterTimer-1 rule for button presses.
     */
    private void prevVoice(boolean fromButton){
    	fieldToShow--;
    	// Find the previous enabled field 
    	if(fieldToShow>=0){
        	if(isFieldEnable[fieldToShow]){
        		if(fromButton && counterTimer > 0){
        			showFieldInTachimeter(fieldToShow, counterTimer-1);            			    			
        		}else{
        			showFieldInTachimeter(fieldToShow, counterTimer);
        		}        		
        	}else{
        		prevVoice(fromButton);
        	}
    	}else{
    		// Before index 0 it wraps to the last index, 9 (cadence), and keeps stepping back if
    		// that one is disabled; index 0 being always enabled ends the search.
    		fieldToShow = isFieldEnable.length-1;
    		if(isFieldEnable[fieldToShow]){
    			if(fromButton && counterTimer > 0){
    				showFieldInTachimeter(fieldToShow, counterTimer-1);            			    			
    			}else{
            		showFieldInTachimeter(fieldToShow, counterTimer);
    			}
    		}else{
        		prevVoice(fromButton);
    		}
    	}
    }
	
    // Position: the index in the points collection (for the timer as well)
    private void showFieldInTachimeter(int field, int position){
    	
		// These stay 0 for any field that does not set them, so their formatted text then shows a
		// zero value.
		double currentTotDistance = 0;
    	double currentHeartRate = 0;
    	double currentPower = 0;
    	double currentCalories = 0;
    	double currentLaps = 0;

    	// Field numbers follow the isFieldEnable order; each case sets the icon and the text of
    	// tvSessionTimer for the row at position.
    	switch (field){
    	
    		case 0: {
    			if(chosenSessionType == 1)ivSessionType.setImageResource(R.drawable.free_training_white); 
    			else if(chosenSessionType == 3)ivSessionType.setImageResource(R.drawable.time_training_white);
    			else if(chosenSessionType == 2)ivSessionType.setImageResource(R.drawable.distance_training_white);
    			else if(chosenSessionType == 4)ivSessionType.setImageResource(R.drawable.ic_calories_white);
    			else if(chosenSessionType == 5)ivSessionType.setImageResource(R.drawable.ic_circuit_white);
    			else if(chosenSessionType == 6)ivSessionType.setImageResource(R.drawable.ic_challenge_white);
    			else if(chosenSessionType == 10)ivSessionType.setImageResource(R.drawable.manual_training_white);
    			else ivSessionType.setImageResource(R.drawable.automatic_training_white);

    			// Column 8 is truncated to a whole value before formatting.
    			if(pendingPoints != null)tvSessionTimer.setText(StringUtils.formatDurationTime((long) pendingPoints.get(position)[8], 0));   			    			
    			else tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round(0), 0));
    			break; 			
    		}
    		case 1: {
    			ivSessionType.setImageResource(R.drawable.ic_distance_ruler_white);
    			
    			if(pendingPoints != null){
					// Distance is the sum of the increments of all rows before position:
					// increments 5, 3 and 4 at rows 0 to 2 and position 2 give 8, and position 0
					// gives 0.
					for(int i=0; i<position; i++) {
						currentTotDistance = currentTotDistance + pendingPoints.get(i)[6];
					}
    			}else{
    				currentTotDistance = 0;
    			}

    			tvSessionTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits));
    			break; 			
    		}
    		case 2:{
    			ivSessionType.setImageResource(R.drawable.ic_calories_white);

    			if(pendingPoints != null){
					// Calories are read straight from the row, not summed like distance.
					currentCalories = pendingPoints.get(position)[7]; 
    			}

    			tvSessionTimer.setText(StringUtils.formatCalories(activity, currentCalories));
    			break;
    		}
    		case 3:{
    			ivSessionType.setImageResource(R.drawable.ic_heartrate_white);

    			if(pendingPoints != null && !pendingValidity[3]){
    				currentHeartRate = pendingPoints.get(position)[5]; 
    			}

    			tvSessionTimer.setText(StringUtils.formatHeartrate(activity, currentHeartRate, true));
    			break;
    		}
    		case 4: {
    			ivSessionType.setImageResource(R.drawable.ic_power_white);
    			
    			if(pendingPoints != null){
					currentPower = pendingPoints.get(position)[4]; 
    			}

    			tvSessionTimer.setText(StringUtils.formatPower(activity, currentPower, true));
    			break; 			
    		}
            case 5: {
                ivSessionType.setImageResource(R.drawable.ic_path_white);
                // onCreate enables this field only when the path exists, so getPath is expected to
                // return a path here.
                String pathNameToWrite = tdTrainerProviderUtils.getPath(session.getPathId()).getName();

                int NUM_MAX_CHAR = 31;

                // Names longer than 31 characters are cut to their first 30, followed by the
                // three_points string: a 40-character name shows 30 characters and that suffix.
                if(pathNameToWrite.length() > NUM_MAX_CHAR){
                    pathNameToWrite = pathNameToWrite.substring(0,NUM_MAX_CHAR - 1);
                    pathNameToWrite = pathNameToWrite.concat(getResources().getString(R.string.three_points));
                }
                tvSessionTimer.setText(pathNameToWrite);

                break;
            }

			case 6:{
				
				if(chosenSessionType == 10) ivSessionType.setImageResource(R.drawable.manual_training_white);
    			else if(chosenSessionType == 11) ivSessionType.setImageResource(R.drawable.automatic_training_white);

				// Shows the current ordinal and the total joined by the test_sample_number string,
				// for example 2 of 5 subsessions.
				tvSessionTimer.setText(subsessionsCounter + " "+getString(R.string.test_sample_number)+" "+subsessionCount);
				break; 			
			}
    		case 7: {
    			// Each target type shows its current value against chosenSessionTarget joined by
    			// test_sample_number: elapsed time for 3, summed distance for 2, calories for 4
    			// and laps for 5, where the doubles print as, for example, 3.0.
    			if(chosenSessionType == 3){
    				ivSessionType.setImageResource(R.drawable.time_training_white);
    				tvSessionTimer.setText(StringUtils.formatDurationTime(Math.round((long) pendingPoints.get(position)[8]), 0)
    						+" "+getString(R.string.test_sample_number)+" "+StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));    				
    			}else if(chosenSessionType == 2){
    				ivSessionType.setImageResource(R.drawable.distance_training_white);
    				if(pendingPoints != null){
						for(int i=0; i<position; i++) {
							currentTotDistance = currentTotDistance + pendingPoints.get(i)[6];
						}
        			}else{
        				currentTotDistance = 0;
        			}
    				tvSessionTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits)
    						+" "+getString(R.string.test_sample_number)+" "+StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
    			}else if(chosenSessionType == 4){
    				ivSessionType.setImageResource(R.drawable.ic_calories_white);
    				if(pendingPoints != null){
    					currentCalories = pendingPoints.get(position)[7]; 
        			}
        			tvSessionTimer.setText(StringUtils.formatCalories(activity, currentCalories)+" "+getString(R.string.test_sample_number)+" "+
        					StringUtils.formatCalories(activity, chosenSessionTarget));  
        			
    			}else if(chosenSessionType == 5){
    				ivSessionType.setImageResource(R.drawable.ic_circuit_white);
        			if(pendingPoints != null){
						currentLaps = pendingPoints.get(position)[10]; 
        			}
        			tvSessionTimer.setText((currentLaps)+" "+getString(R.string.test_sample_number)+" "+(chosenSessionTarget));      			
    			}
    			
    			break;
    		}
    		case 8: {
    			// Altitude is formatted with the distance formatter, in metres or feet as
    			// converted while loading.
    			ivSessionType.setImageResource(R.drawable.ic_altitude_white);
    			
    			double altitude;

    			if(pendingPoints != null){
					altitude = pendingPoints.get(position)[3]; 
    			}else{
    				altitude = 0;
    			}

    			tvSessionTimer.setText(StringUtils.formatDistance(activity, altitude, measureUnits));
    			break; 
    		}    		
    		case 9: {
    			ivSessionType.setImageResource(R.drawable.ic_pace_white);
    			
    			double cadence;

    			if(pendingPoints != null){
    				cadence = pendingPoints.get(position)[12]; 
       			}else{
       				cadence = 0;
       			}

    			tvSessionTimer.setText(StringUtils.formatCadence(activity, cadence));
    			break; 
    		}
    	}		
    }

    /**
     * Schedules at most one repeating task; a second call while one exists does nothing, so a new
     * speed needs the old task cancelled and nulled first.
     */
    private void startPlayingTask() {
		if (updatePlayingTask == null) {
			
			updatePlayingTask = new TimerTask() {
				
				@Override
				public void run() {
					// The timer thread only posts, and all view and counter changes happen in the
					// runnable on the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// While paused the tick does nothing. Otherwise it draws the row at
							// counterTimer, moves the bar and the map, updates the subsession
							// target and the text field, and then advances the counter.
							if(isPlaying && counterTimer < pendingPoints.size()){
								updatePosition();
						        updateBar();
								updateTachimeterAndSubsIfNeeded();
								showFieldInTachimeter(fieldToShow, counterTimer);

								// Go to the next position
								counterTimer++;

							}else if (counterTimer >= pendingPoints.size()){
								// Past the last row pathFinished resets counterTimer to 0 and
								// clears isPlaying, so later ticks do nothing until play is
								// pressed.
								pathFinished();
								isFinishedPlaying = true;
							}
						}
					});
				}
			};
			
			// Starts with no delay and repeats at the stored period, 1000 ms when unset; the speed
			// buttons store 1000, 200 or 100.
			timer.schedule(updatePlayingTask, 0, PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000));			
		}
	}
    
    private void updateTachimeterAndSubsIfNeeded(){

		// Only sessions with subsessions have targets. Example: first subsession id 40 and a row
		// id of 42 give ordinal 3, which maps back to id 3 + 40 - 1 = 42.
		if (session.getSessionType() == 10 || 
				session.getSessionType() == 11){

			long firstSub = session.getFirstIdSub();
			subsessionsCounter = (int) (pendingPoints.get(counterTimer)[9] - firstSub + 1.0);
			Subsession subsession = tdTrainerProviderUtils.getSubsession(subsessionsCounter + firstSub - 1);
			// When no subsession matches the id, for example -1 on the closing row, the target
			// gauge and appearance keep their previous state.
			if(subsession != null){
				int subsType = subsession.getSubsessionType();
				float valueMin = subsession.getSubsessionValueMin();
				float valueMax = subsession.getSubsessionValueMax();
				// Type 1 draws the range in mode 1 on the heart-rate gauge and type 2 in mode 0 on
				// the power gauge; any other type passes mode 2 with a zero range and returns the
				// inner gauge to the user's preference.
				if (subsType == 1) {
					tachimeterTarget.updateInternalTargetTachimeter(valueMin, valueMax, 1);
					setTachimeterAppearance(1);

				} else if (subsType == 2) {
					tachimeterTarget.updateInternalTargetTachimeter(valueMin, valueMax, 0);
					setTachimeterAppearance(0);
				} else {
					tachimeterTarget.updateInternalTargetTachimeter(0, 0, 2);
					int tachimeterType = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)?1:0;
				   	setTachimeterAppearance(tachimeterType);
				}

				tachimeterTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
				tachimeterTarget.invalidate();
			}
		}

    }
    private void setTachimeterAppearance(int tachimeterType){
	   	// Type 1 selects heart rate; any other value selects power, which updateTachimeter then
	   	// draws on the inner gauge.
	   	if(tachimeterType==1){
	   		isHeartrateTachimeterShown = true;
			tvPowerHeartNowMU.setText(R.string.unit_heartrate);
	    }else{
	    	isHeartrateTachimeterShown = false;
	    	tvPowerHeartNowMU.setText(R.string.unit_watt_ext);
	    }
	    tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
    }
    
    private void pathFinished() {
        // Draws the last row first and only then resets the counter to 0, so the final values stay
        // on screen while the next play starts from the beginning.
        counterTimer = pendingPoints.size()-1;
        updatePosition();
        showFieldInTachimeter(fieldToShow, counterTimer);
        isPlaying = false;
        counterTimer = 0;
        // The value is one past the maximum; the seek bar clamps it to its maximum, and because
        // this is a programmatic call the listener sees fromUser false.
        sbProgress.setProgress((pendingPoints.size()));
        btnPlayPause.setImageResource(R.drawable.btn_resume);
        
        // Check the session type
    	if (session.getSessionType() == 10 || 
    			session.getSessionType() == 11){
    		// Resets the displayed subsession ordinal together with the counter.
    		subsessionsCounter = 0;
    	}
	}

    private void updateTachimeter() {
	  	// Reads the row at counterTimer, so callers must keep the counter within the list.
	  	float fSpeed = (float) pendingPoints.get(counterTimer)[2];
	  	tachimeterExternal.updateExternalTachimeter(fSpeed, measureUnits, false);
	  	tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
	    tachimeterExternal.invalidate();
	    tvSpeedNow.setText(String.valueOf(Math.round(fSpeed)));
	    updateValueFieldShowOnMap();

	    if(isHeartrateTachimeterShown){
	    	float fHeartrate = (float) pendingPoints.get(counterTimer)[5];
	    	tachimeterInternal.updateInternalTachimeter(fHeartrate, 1);
	    	tvPowerHeartNow.setText(String.valueOf(Math.round(fHeartrate)));
	    }else{
    	  	float fPower = (float) pendingPoints.get(counterTimer)[4];
	    	tachimeterInternal.updateInternalTachimeter(fPower, 0);
	    	// The label is capped at four digits: 12345.6 W shows 9999, while the gauge still gets
	    	// the full value.
	    	float powerDisplayed = fPower>=9999?9999:fPower;
    		tvPowerHeartNow.setText(String.valueOf(Math.round(powerDisplayed)));
	    }

	    tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
	    tachimeterInternal.invalidate();	    
    }
    
    private void updateValueFieldShowOnMap() {
    	
		// Converts the stored value back to metric before formatting, since the formatter also
		// receives measureUnits. Values other than 2 to 5 leave the box unchanged.
		switch(numFieldSelected){
		case 2:
				Double speedInTachimeter = pendingPoints.get(counterTimer)[2];
				if(measureUnits!=0){
					// mph go back to km/h and then become m/s: 10 mph gives 16.09 km/h, then 4.47
					// m/s, and 36 km/h gives 10 m/s.
					speedInTachimeter = speedInTachimeter*1.6093440006146922;
				}
				// km/h to m/s
				speedInTachimeter*=0.2777777777777778;
				tvValueShowOnMap.setText(StringUtils.formatSpeedDecimal(activity, speedInTachimeter, measureUnits, true));
				imgValueShowOnMap.setImageResource(R.drawable.ic_speed_white);
				break;

		case 3:
				Double altitudeInTachimeter = pendingPoints.get(counterTimer)[3];
				if(measureUnits!=0){
					// Feet go back to metres: 328.08 ft gives 100 m.
					altitudeInTachimeter = altitudeInTachimeter*0.30480000011641895;
				}				
				tvValueShowOnMap.setText(StringUtils.formatAltitude(activity, altitudeInTachimeter, measureUnits));
				imgValueShowOnMap.setImageResource(R.drawable.ic_altitude_white);
				break;

		case 4:
				tvValueShowOnMap.setText(StringUtils.formatPower(activity, pendingPoints.get(counterTimer)[4], true));
				imgValueShowOnMap.setImageResource(R.drawable.ic_power_white);
				break;

		case 5:
				tvValueShowOnMap.setText(StringUtils.formatHeartrate(activity, pendingPoints.get(counterTimer)[5], true));
				imgValueShowOnMap.setImageResource(R.drawable.ic_heartrate_white);
				break;
		}    
    }
    
    private void updatePosition() {
    	
	    // With no rows there is nothing to show, so neither the gauges nor the map are touched.
	    if(!pendingPoints.isEmpty()){

			updateTachimeter();
			fragment.updatePlayingLocation(counterTimer);
		}
	}

	private void updateBar() {
		// Programmatic progress reaches onProgressChanged with fromUser false, so it cannot
		// trigger pathFinished.
		sbProgress.setProgress(counterTimer);
	}

	@Override
	public void onBackPressed(){
		// Back goes through backActivity rather than the default behaviour, so the list screen is
		// reopened explicitly.
		backActivity();
	}

	private void backActivity(){
        
        Intent intent = new Intent(activity, MultiListActivity.class);
        intent.putExtra("Id", (int)sessionId);
        intent.putExtra("DestinationActivity", "History");
        activity.startActivity(intent);

        activity.finish();

        PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 1000L);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    	// Only user drags can finish playback: reaching the maximum runs pathFinished, and any
    	// other position clears the finished flag and restores the play or pause icon.
    	if(fromUser){
    		if(progress == seekBar.getMax()){
    			pathFinished();
    			isFinishedPlaying = true;
    		}else{
    			if (isPlaying){
    				btnPlayPause.setImageResource(R.drawable.btn_pause);
    			}else {
    				btnPlayPause.setImageResource(R.drawable.btn_play);
    			}
    			isFinishedPlaying = false;
    		}
    	}
    	// Secondary progress mirrors every change, programmatic ones included.
    	seekBar.setSecondaryProgress(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Remembers where the drag began so onStopTrackingTouch can tell the direction.
		startTouch = seekBar.getProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // Ignored after playback finished. Moving back by more than one step displays the row
	    // after the new position; moving forward or not at all displays the row before it, or the
	    // row after when that would be index 0 or less; moving back by exactly one runs neither
	    // branch.
	    if(!isFinishedPlaying){
	    	stopTouch = seekBar.getProgress();
	    	
	    	if((startTouch - stopTouch) > 1){
	    		startTouch = stopTouch;
	            fragment.updateLocation(startTouch);
	            counterTimer = startTouch+1;
	            updateTachimeter();
	            updateTachimeterAndSubsIfNeeded();
				showFieldInTachimeter(fieldToShow, counterTimer);
	    	}else if ((startTouch - stopTouch) < 1){
	    		startTouch = stopTouch;
	            fragment.updateLocation(startTouch);
	            if((startTouch-1) <= 0){
	            	counterTimer = startTouch+1;
	            }else{
	            	counterTimer = startTouch-1;
	            }
	            updateTachimeter();
	            updateTachimeterAndSubsIfNeeded();
				showFieldInTachimeter(fieldToShow, counterTimer);
	    	}
	    	// The counter ends on the drop position: a drag from 50 to 20 displays row 21 and
	    	// leaves counterTimer at 20. In the one-step-back case startTouch was not updated, so
	    	// the counter returns to the drag start.
	    	counterTimer=startTouch;
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    // Menu visibility depends on the session, the account and the loaded rows, so it is
	    // decided here after onCreate has run.
	    getSupportMenuInflater().inflate(R.menu.main_history_with_elite, menu);
	    
	    Path oldPath = tdTrainerProviderUtils.getPathBySessionId(sessionId);
	    // Path creation is hidden when a path is already linked to this session, by lookup or by a
	    // positive path id.
	    if(oldPath != null || session.getPathId() > 0){
    		menu.findItem(R.id.menu_history_create_path).setVisible(false);

	    }
		    
	    // Account Check
	    if(accountLevel < 2) menu.findItem(R.id.menu_history_change_power).setVisible(false);
	    else menu.findItem(R.id.menu_history_change_power).setVisible(true);
	    
	    // The heart-rate map option appears only if some row has a non-zero heart rate.
	    if(!pendingValidity[3]) menu.findItem(R.id.menu_history_change_heartrate).setVisible(false);
	    
	    // Exactly one of the four field items is drawn full, matching numFieldSelected; the others
	    // are drawn empty.
	    if(numFieldSelected == 3){
		    menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_full);
		    menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
		    menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
		    menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    }else if(numFieldSelected == 5){
		    menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_full);
		    menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
		    menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
		    menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    }else if(numFieldSelected == 4){
		    menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_full);
		    menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
		    menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
		    menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    }else if(numFieldSelected == 2){
		    menu.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_full);
		    menu.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
		    menu.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
		    menu.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
	    }
	    menuHistory = menu;
	    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Fragment prev;
		FragmentTransaction ft = fm.beginTransaction();
	    // A fragment tagged "dialog" is already showing, so the help and save-path dialogs open
	    // only when none exists, which keeps them from stacking.
	    prev = fm.findFragmentByTag("dialog");
		
	    switch(item.getItemId()){
	    	
	    	case android.R.id.home:
	            backActivity();
	            break;
	    	
	    	case R.id.menu_history_help:
				if (prev == null) {
					ft.addToBackStack(null);
		            HelperDialog myHelperDialog = new HelperDialog();
		            myHelperDialog.show(ft, "dialog");
		            myHelperDialog.passData(activity, Constants.HELP_MAIN_HISTORY);
				}
				break;

	    	case R.id.menu_history_create_path:
				if (prev == null) {
					ft.addToBackStack(null);
					new DialogConfirmSavePath().show(ft, "dialog");
				}
				break;	          
	    	
	    	// Each of the four field items marks itself full and the other three empty, tells the
	    	// map to recolour, and refreshes the value box for the current row.
	    	case R.id.menu_history_change_altitude: 
	    		
	    		item.setIcon(R.drawable.bkg_menu_green_full);
	            numFieldSelected = 3;                    
	    		if(numFieldSelected == 3){
	    			menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
	    			menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
	    			menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    	    }
	    		fragment.updateFieldSelected(numFieldSelected);
	    		updateValueFieldShowOnMap();
	            
	            break;

	    	case R.id.menu_history_change_heartrate: 
	    		
	    		item.setIcon(R.drawable.bkg_menu_red_full);
	            numFieldSelected = 5;                    
	    		if(numFieldSelected == 5){
	    			menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
	    			menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
	    			menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    	    }
	    		
	    		fragment.updateFieldSelected(numFieldSelected);
	    		updateValueFieldShowOnMap();
	    		
	            break;	    	

	    	case R.id.menu_history_change_power: 
	    		
	    		item.setIcon(R.drawable.bkg_menu_orange_full);
	            numFieldSelected = 4;                    
	    		if(numFieldSelected == 4){
	    			menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
	    			menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
	    			menuHistory.findItem(R.id.menu_history_change_speed).setIcon(R.drawable.bkg_menu_blue_empty);
	    	    }
	    		
	    		fragment.updateFieldSelected(numFieldSelected);
	    		updateValueFieldShowOnMap();
	    		
	            break;

	    	case R.id.menu_history_change_speed: 
	    		
	    		item.setIcon(R.drawable.bkg_menu_blue_full);
	            numFieldSelected = 2;                    
	    		if(numFieldSelected == 2){
	    			menuHistory.findItem(R.id.menu_history_change_altitude).setIcon(R.drawable.bkg_menu_green_empty);
	    			menuHistory.findItem(R.id.menu_history_change_heartrate).setIcon(R.drawable.bkg_menu_red_empty);
	    			menuHistory.findItem(R.id.menu_history_change_power).setIcon(R.drawable.bkg_menu_orange_empty);
	    	    }
	    		
	    		fragment.updateFieldSelected(numFieldSelected);
	    		updateValueFieldShowOnMap();
	    		
	            break;

	    	case R.id.menu_item_share:
	    		
	    		// Sharing opens only for a session that is in sync and not private; each other
	    		// case shows a message and stops.
	    		if((session.isInSync() == false)) {
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	    		builder.setTitle(getString(R.string.various_share));
    				builder.setMessage(getString(R.string.social_session_failed_sync));
    				builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    						// Nothing to do
    					}
    				});
    				builder.show();
	    			break;
	    		}else if(session.getPrivacy() == Constants.PRIVACY_PRIVATE){
	    			// A private session is made public, its sync time is set to -1 and it is
	    			// saved, but the share dialog does not open on this tap.
	    			session.setPrivacy(Constants.PRIVACY_PUBLIC);
					session.setSyncTime(-1);
					tdTrainerProviderUtils.updateSession(session);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	    		builder.setTitle(getString(R.string.various_share));
    				builder.setMessage(getString(R.string.social_session_failed_private));
    				builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    						// Nothing to do
    					}
    				});
    				builder.show();
	    			break;	    		
				}
	    		
				SocialSharingDialog shareMyTrackDialog = 
						new SocialSharingDialog(activity, 0, sessionId);            							            	
				shareMyTrackDialog.show();
	    		break;
	            
            case R.id.menu_history_simulate_elite:
                // Hands the same session id to the simulator and closes this screen.
                Intent intent = new Intent(activity, MainSimulatorEliteActivity.class);
                intent.putExtra("ID", sessionId);
                activity.startActivity(intent);
                activity.finish();
                
                break;
	    	default:
	        	break;
	    }
			
		// Returns false for every item, including the handled ones.
		return false;
	}    

	
    /**
     * Static nested class, as the fragment framework needs to recreate dialog fragments; it
     * reaches the host only through getActivity cast to MainHistoryActivity.
     */
    public static class DialogConfirmSavePath extends DialogFragment{

        EditText  txtPathName;
        CheckBox  cbSharePath;

 
        
        @SuppressLint("InflateParams")
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflated with no parent because the view becomes the dialog's content through
            // setView.
            View layout = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_save_path, null);

            txtPathName = (EditText) layout.findViewById(R.id.dialogSavePath_pathName);
            
            cbSharePath = (CheckBox) layout.findViewById(R.id.dialogSavePath_cbShare);
            // Sharing the new path is pre-selected.
            cbSharePath.setChecked(true);
            
            AlertDialog.Builder savePathDialog = new AlertDialog.Builder(getActivity());
            savePathDialog.setTitle(R.string.save_path_dialog_title);
            
            savePathDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    
            		// An empty name is replaced by the default path name plus the session's start
            		// date; startReal is multiplied by 1000 to give the milliseconds the formatter
            		// takes.
            		if(txtPathName.getText().toString().isEmpty()){
            			Session session = ((MainHistoryActivity)getActivity()).session;
						((MainHistoryActivity)getActivity()).pathName = getString(R.string.path_name_default) + " " +
								StringUtils.formatDateDMY(session.getStartReal() * 1000L);
						
            		}else{
						((MainHistoryActivity)getActivity()).pathName = txtPathName.getText().toString();
            		}

            		// A name already in use shows a toast and creates nothing; otherwise the share
            		// choice is stored and savePath runs.
            		boolean isAlreadyUsed  = ((MainHistoryActivity)getActivity()).tdTrainerProviderUtils.
            				checkPathNameForDuplicates(((MainHistoryActivity)getActivity()).pathName);
            		
		        	if(isAlreadyUsed){
				        Toast.makeText((MainHistoryActivity)getActivity(), R.string.various_duplicated_entry ,Toast.LENGTH_SHORT).show();  
		        	}else{
			        	((MainHistoryActivity)getActivity()).isPathPublic = cbSharePath.isChecked();
			        	((MainHistoryActivity)getActivity()).savePath();
		        	}
                    // The dialog closes in both cases, so a duplicate name means reopening it from
                    // the menu.
                    dialog.dismiss();
                }
            });

            savePathDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
             });
            
            savePathDialog.setView(layout);
            return savePathDialog.create();
        }
      
    }
    
    /**
     * Shows the session in google earth, showing a message in case of no writable external storage or no google earth installed
     */
    private void showSessionInGoogleEarth(final Session session){
    	
    	// The install and storage checks and the file writing run on this thread, while the
    	// progress dialog and the toasts are posted to the UI thread.
    	Thread showSession = new Thread(new Runnable() {
     
			// Set when storage is not writable (flagMsg1) or Earth is missing (flagMsg2); at most
			// one is true.
			boolean flagMsg1 = false;
			boolean flagMsg2 = false;
    		
    		public void run() {
       			
	            runOnUiThread(new Runnable() {
                    public void run() {
    		    	progress = ProgressDialog.show(contextHere, getString(R.string.session_export_google_earth_dialog_title),
    		    			getString(R.string.session_export_google_earth_dialog_body), true, false);       	
    		    	
                    }
                });

	       		boolean isFileCreated = false; 
	       		
	       		// The file is written only when Earth is installed and external storage is
	       		// writable.
	       		if(GoogleEarthUtils.isEarthInstalled(activity)){
	       			if (Environment.getExternalStorageDirectory().canWrite()){
		       			isFileCreated = createFileForGoogleEarth(session);
		       		}else{
			       		flagMsg1 = true;
		       		}
	       		}else{
	       			flagMsg2 = true;
	       		}
	       		
	       		// Final copies hold the outcome for the UI runnable. When the file could not be
	       		// written for another reason, neither flag is set and only the dialog closes.
	       		final boolean flagMsg1_const = flagMsg1;
	       		final boolean flagMsg2_const = flagMsg2;
	       		runOnUiThread(new Runnable() {
                    
                	@Override
                    public void run() {
	       				if(flagMsg1_const){
	       					Toast.makeText(activity, R.string.application_external_memory_not_available, Toast.LENGTH_LONG).show();
	       				}else if(flagMsg2_const){
	       					Toast.makeText(activity, R.string.application_no_google_earth_available, Toast.LENGTH_LONG).show();
	       				}
	       				progress.dismiss();
                    }
                });

				// The viewer starts only after a successful write, using the same path that
				// createFileForGoogleEarth writes to.
				if(isFileCreated){
					File file = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/SPH_Session.kml");
					startActivity(GoogleEarthUtils.getPlayInGoogleEarthIntent(activity, file));
				}
    		} 			
        });
    		
    	showSession.start();		      
    }  
    
    /**
     * Creates a new KML file with the samples of the given session
     * @return true if the file was written
     */
    private boolean createFileForGoogleEarth(Session session){
    	// Create the file directory if it does not exist
    	
    	if(session == null) return false;
    	
		// A null session or a session with no samples returns false before any file work starts.
		List<Location> samples = tdTrainerProviderUtils.getSessionSamplesBySessionId(session.getId(), false);

    	if(samples.size() <= 0) return false;

    	// The folder is created when absent, and any older export file is deleted so the new one
    	// starts empty.
    	File fileDir = new File(Environment.getExternalStorageDirectory()+"/SportPlusHealth/");
		if (!fileDir.isDirectory()){
			fileDir.mkdir();
		}
		
		File sphFile = new File(Environment.getExternalStorageDirectory(), "/SportPlusHealth/SPH_Session.kml");
		if(sphFile.exists()){
			sphFile.delete();
		}
		
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(sphFile);
			
			// The session is written as a header, a begin section using the first sample, one
			// entry per sample, an end section using the last sample, and a footer.
			KmlSessionWriter trackWriter = new KmlSessionWriter();
			trackWriter.prepare(activity, outputStream);
			
			trackWriter.writeHeader(session);
			trackWriter.writeBeginSession(session, samples.get(0));
			for(int i=0;i<samples.size();i++){
				trackWriter.writeLocation(samples.get(i));				
			}			
			trackWriter.writeEndSession(session, samples.get(samples.size()-1));
			trackWriter.writeFooter();
			
			trackWriter.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}finally{
			// The stream is closed in every case, after the writer's own close on success.
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
    }

	public void onClick_imgNextVoice(View v) {
		// The button form of nextVoice, so the text shows the row the timer displayed last.
		nextVoice(true);
	}

	public void onClick_imgPrevVoice(View v) {
		// The button form of prevVoice, with the same counterTimer-1 rule.
		prevVoice(true);
	}
	
	public void onClick_btnGraph(View v) {
        // Passes playing state, position and map mode with the same keys onCreate reads when FROM
        // is CHART, then finishes this screen.
        layChangeSpeed.setVisibility(View.GONE);
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("WHERE", "GRAPH");
        intent.putExtra("ID", sessionId);
        intent.putExtra("SourceActivity", "History");
        intent.putExtra("ISGPS", inGps);
        intent.putExtra("PLAYING", isPlaying);
	    intent.putExtra("COUNTER", counterTimer);
        activity.startActivity(intent);
        activity.finish();
	}

	public void onClick_btnGps(View v) {
        layChangeSpeed.setVisibility(View.GONE);
	    // Toggles between gauges and map: the flag is kept in step in the fragment, the map is
	    // re-centred at zoom 16, and the button icon shows the mode it switches to.
	    if(inGps){
	    	tacLayout.setVisibility(View.VISIBLE);
	    	layValueShowOnMap.setVisibility(View.GONE);
	    	btnGps.setImageResource(R.drawable.ic_gps_on);
	        inGps = false;
	        fragment.inGps = false;
			fragment.centerMap(16);	        
	    }else{    	
	        inGps = true;
	        fragment.inGps = true;
			fragment.centerMap(16);	        
	    	layValueShowOnMap.setVisibility(View.VISIBLE);
	    	tacLayout.setVisibility(View.GONE);
	    	btnGps.setImageResource(R.drawable.ic_tachimeter_on);
	    }
	}
	
	public void onClick_btnSummary(View v) {
        // Same state hand-off as onClick_btnGraph, with WHERE set to SUMMARY.
        layChangeSpeed.setVisibility(View.GONE);
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("WHERE", "SUMMARY");
        intent.putExtra("ID", sessionId);
        intent.putExtra("SourceActivity", "History");
        intent.putExtra("ISGPS", inGps);
        intent.putExtra("PLAYING", isPlaying);
	    intent.putExtra("COUNTER", counterTimer);
        activity.startActivity(intent);
        activity.finish();
	}
	
	public void onClick_btnChangeSpeedTimer(View v) {    		
	    // Opening the speed list highlights the stored period: 1000 marks slow, 200 marks normal
	    // and any other value marks fast.
	    if(layChangeSpeed.getVisibility() == View.GONE){
		    if (PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000L) == 1000L){
		    	imgSlow.setImageResource(R.drawable.ic_play_on);
		    	lblSpeedSlow.setTextColor(getResources().getColor(R.color.blueTitle));
		    	imgNormal.setImageResource(R.drawable.ic_play_fast);
		    	lblSpeedNormal.setTextColor(getResources().getColor(R.color.grayTitle));
		    	imgFast.setImageResource(R.drawable.ic_play_very_fast);
		    	lblSpeedFast.setTextColor(getResources().getColor(R.color.grayTitle));
		    }else
		    if (PrefUtils.getLong(activity, R.string.history_timer_update_period_key, 1000L) == 200L){
		    	imgSlow.setImageResource(R.drawable.ic_play);
		    	lblSpeedSlow.setTextColor(getResources().getColor(R.color.grayTitle));
		    	imgNormal.setImageResource(R.drawable.ic_play_fast_on);
		    	lblSpeedNormal.setTextColor(getResources().getColor(R.color.blueTitle));
		    	imgFast.setImageResource(R.drawable.ic_play_very_fast);
		    	lblSpeedFast.setTextColor(getResources().getColor(R.color.grayTitle));
		    }else{
		    	imgSlow.setImageResource(R.drawable.ic_play);
		    	lblSpeedSlow.setTextColor(getResources().getColor(R.color.grayTitle));
		    	imgNormal.setImageResource(R.drawable.ic_play_fast);
		    	lblSpeedNormal.setTextColor(getResources().getColor(R.color.grayTitle));
		    	imgFast.setImageResource(R.drawable.ic_play_very_fast_on);
		    	lblSpeedFast.setTextColor(getResources().getColor(R.color.blueTitle));
		    }
	    	layChangeSpeed.setVisibility(View.VISIBLE);
	    }else{
	    	layChangeSpeed.setVisibility(View.GONE);
	    }
	}
	
	public void onClick_btnGoogleEarth(View v) {
	    // Export is refused with a toast unless a fast network is reported.
	    if(!SystemUtils.isFastNetworkConnected(activity)){
	    	Toast.makeText(contextHere, R.string.aMainHistory_toast_slow_network, Toast.LENGTH_SHORT).show();
	    }else{
	    	showSessionInGoogleEarth(session);
	    }
	}

	public void onClick_btnPlayPause(View v) {
        layChangeSpeed.setVisibility(View.GONE);
	    // After finishing, play restarts from row 0, set by pathFinished; otherwise the button
	    // toggles isPlaying, and starting also schedules the task when none exists.
	    if (isFinishedPlaying){
	    	isPlaying = true;
			startPlayingTask();
			isFinishedPlaying = false;
			btnPlayPause.setImageResource(R.drawable.btn_pause);
	    } else {
	    	if(isPlaying){
	    		isPlaying = false;
	    		btnPlayPause.setImageResource(R.drawable.btn_play);
	    	}else if(!isPlaying){
	        	isPlaying = true;
	        	startPlayingTask();
	        	btnPlayPause.setImageResource(R.drawable.btn_pause);
	    	}
	    }
	}

	public void onClick_layFast(View v) {
        layChangeSpeed.setVisibility(View.GONE);
	    // Each speed button stores its period (100 ms fast, 1000 slow, 200 normal), replaces the
	    // scheduled task so the new period applies, and leaves isPlaying as it is.
	    PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 100L);
	    if (updatePlayingTask != null){
	        updatePlayingTask.cancel();
	        updatePlayingTask = null;
	    }
	    startPlayingTask();
	}

	public void onClick_laySlow(View v) {
        layChangeSpeed.setVisibility(View.GONE);
	    PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 1000L);
	    if (updatePlayingTask != null){
	        updatePlayingTask.cancel();
	        updatePlayingTask = null;
	    }
	    startPlayingTask();
	}

	public void onClick_layNormal(View v) {
        layChangeSpeed.setVisibility(View.GONE);
	    PrefUtils.setLong(activity, R.string.history_timer_update_period_key, 200L);
	    if (updatePlayingTask != null){
	        updatePlayingTask.cancel();
	        updatePlayingTask = null;
	    }
	    startPlayingTask();
	}
	
}
