/*
 * Shows the fixed summary of one stored training session inside ReportActivity. onCreateView binds
 * every widget and reads the unit and account-level preferences. onStart reads the "index"
 * argument to choose one of three modes, then follows a set order: sessionDataLoader copies the
 * session into fields, then sessionIconLoader, sessionTimeLoader and updateAllFieldsValues render
 * those fields. The two updateInterface overloads let the host overwrite the same fields with live
 * figures and re-render. They do nothing until onCreateView has bound lblTime. The nested click
 * listener sends save/discard to ReportActivity, help buttons to a single HelperDialog, and the
 * weather pay layout to a PayDialog.
 */
package ch.bribedex.sphmtb.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.ReportActivity;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Fragment used in the ReportActivity activity for displaying fixed informations 
 * regarding the training session, recorded or executed
 */
public class StaticSummaryFragment extends SherlockFragment {

	/**
	 * Start time in seconds. Every use multiplies it by 1000 before formatting, and a value of 0
	 * or less is shown as the not-available text.
	 */
	private long sessionStartReal;											// Start timestamp
	private String sessionName;
	private float sessionWeightBefore;
	private float sessionWeightAfter;
	/**
	 * Starts at 1 so a free-training icon is the fallback. sessionDataLoader overwrites it from
	 * the stored session.
	 */
	private int sessionType = 1;												// 1=Free, 2=Distance, 3=Time, 4=Calories, 5=Lap, 6=Challenge, 10=Manual, 11=Automatic
	/**
	 * Only written when the session's ghost id is not -1. Otherwise it keeps its previous value
	 * (null on a fresh fragment).
	 */
	private String ghostName; //used to set challenge result parameters
	/**
	 * Read by sessionIconLoader: 3 shows win, 1 lose, 2 draw, and anything else unknown.
	 */
	private int challengeResult;
	/**
	 * 0 shows weights in kilograms. Any other value converts weights to pounds and is passed to
	 * every unit-aware formatter.
	 */
	private int measureUnits;
	/**
	 * Defaults to -1 when the preference is missing. A level of 1 or more hides the weather pay
	 * layout, and 2 or more is needed to show power.
	 */
	private int accountLevel;
	/**
	 * Compared with Constants.PRIVACY_PUBLIC to set the share checkbox.
	 */
	private int privacy;
	/**
	 * -2 means no equipment and shows "Default" without a provider lookup.
	 */
	private long equipmentId = -2;
	private float temperatureAvg; //Average session temp
	private float windSpeedAvg; //Average wind speed
	private float windBearingAvg; //Average wind direction
	/**
	 * Codes 1–5 select very low to very high effort. Any other value leaves the effort radios as
	 * they are.
	 */
	private int effortReal;
	/**
	 * 1 mixed, 2 road, 3 gravel. 0 or any other value leaves the ground radios untouched.
	 */
	private int ground;
	/**
	 * Codes 1–7 select sunny through snowy. updateInterface sets it to 0 so the switch in
	 * updateAllFieldsValues changes nothing.
	 */
	private int weather;
	private float speed;
	private float cadence;
	private float calories;
	/**
	 * Total duration passed to StringUtils.formatDurationTime by sessionTimeLoader.
	 */
	private long time;
	private float totalDistance;
	private float heartRate;
	private float power;
	/**
	 * Spread between the highest and lowest recorded elevation, not the climb.
	 */
	private int elevationDiff;
	/**
	 * Accumulated climb, shown in the uphill label.
	 */
	private int elevationGain;
	/**
	 * The "index" argument. It selects which branch of onStart runs.
	 */
	private String from;

	// Widgets	********************************************************************************
	private LinearLayout laySaveDiscard;
	/**
	 * Wired to the listener only in the "MainActivity" mode.
	 */
	private Button btnSaveSession; 
	private Button btnDiscardSession;

	private EditText txtSessionName;
	private EditText txtWeightBefore;
	private EditText txtWeightAfter;

	private RadioButton rbWeatherSunny;
	private RadioButton rbWeatherVariable;
	private RadioButton rbWeatherCloudy;
	private RadioButton rbWeatherRainy;
	private RadioButton rbWeatherStormy;
	private RadioButton rbWeatherFoggy;
	private RadioButton rbWeatherSnowy;

	private RadioButton rbGroundMixed;
	private RadioButton rbGroundRoad;
	private RadioButton rbGroundGravel;

	private RadioButton rbEffortVeryLow;
	private RadioButton rbEffortLow;
	private RadioButton rbEffortMedium;
	private RadioButton rbEffortHigh;
	private RadioButton rbEffortVeryHigh;

	private CheckBox cbShare;
	
	private ImageView imgSessionType;
	private ImageButton btnHelpWeather;
	private ImageButton btnHelpGround;
	private ImageButton btnHelpEffort;
	private ImageButton btnHelpShare;

	private RelativeLayout layWeatherPay;

	private Activity activity;
	/**
	 * Provider used to read the session, its ghost session and the equipment name.
	 */
	private TDTrainerProviderUtils tdTrainerProviderUtils;																									// all fields will be initialized by the onCreateView!!!		
	
	private TextView lblExecDate; 						// Exercise date-time (start)
	private TextView lblSpeed; 							// Speed
	private TextView lblTime; 							// Time
	private TextView lblDistance; 						// Distance
	private TextView lblHeartRate; 						// Heart-rate
	private TextView lblPower; 							// Power
	private TextView lblAltitudeUphill; 				// Altitude-uphill
	private TextView lblAltitude; 						// Altitude
	private TextView lblPaceTitle; 						// Pace Title
	private TextView lblPace; 							// Pace
	private TextView lblWeightBefore;					// Weight Before
	private TextView lblWeightAfter; 					// Weight After
	private TextView lblCalories; 						// Calories
	private TextView lblTemperature; 					// Temperature
	private TextView lblWindSpeed; 						// Wind speed
	private TextView lblWindDirection; 					// Wind direction
	private TextView lblEquipment; 						// Equipment type
	private RelativeLayout layChallengeResult;			// Challenge result layout
	private TextView lblChallengeResult; 				// Challenge result
	private TextView lblGhostName; 						// Ghost name
	private RelativeLayout layCircuitLaps; 				// Circuit laps layout
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_static_summary, container, false);

		// Kept for the formatters and for the click listener, which casts it to ReportActivity.
		activity = getActivity();

		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		// Get parameters
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		// A missing preference yields -1, the lowest level, so paid features stay hidden.
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

		// Layouts
		layChallengeResult = (RelativeLayout) rootView.findViewById(R.id.frgStaticSummary_LayoutChallengeResult);
		// Shown only for circuit sessions (type 5) in the history mode.
		layCircuitLaps = (RelativeLayout) rootView.findViewById(R.id.frgStaticSummary_LayoutCircuitLaps);
		
		// Labels
		lblExecDate = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblExecDateValue);
		lblSpeed = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblSpeed);
		lblTime = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblTime);
		lblDistance = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblDistance);
		lblHeartRate = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblHeartRate);
		lblPower = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblPower);
		lblAltitudeUphill = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblAltitudeUphill);
		lblAltitude = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblAltitude);
		lblPaceTitle = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblTitlePace);
		lblPace = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblPace);
		lblWeightBefore = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblSessionWeightBefore);
		lblWeightAfter = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblSessionWeightAfter);
		lblCalories = (TextView) rootView.findViewById(R.id.frgStaticSummary_lblCalories);
		lblTemperature = (TextView) rootView.findViewById(R.id.frgStaticSummary_txtTemperature);
		lblWindSpeed = (TextView) rootView.findViewById(R.id.frgStaticSummary_txtWindSpeed);
		lblWindDirection = (TextView) rootView.findViewById(R.id.frgStaticSummary_txtWindDirection);
		lblEquipment =  (TextView) rootView.findViewById(R.id.frgStaticSummary_txtEquipmentType);
		lblChallengeResult =  (TextView) rootView.findViewById(R.id.frgStaticSummary_lblChallengeResult);
		lblGhostName =  (TextView) rootView.findViewById(R.id.frgStaticSummary_lblChallengeGhost);
		
		// Databinding: Input parameters		
		txtSessionName = (EditText) rootView.findViewById(R.id.frgStaticSummary_eTxtSessionName);
		txtWeightBefore = (EditText) rootView.findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore);
		txtWeightAfter = (EditText) rootView.findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter);
		
		// Databinding: Radio buttons parameters
		rbWeatherSunny = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherSunny);
		rbWeatherVariable = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherVariable);
		rbWeatherCloudy = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherCloudy);
		rbWeatherRainy = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherRainy);
		rbWeatherStormy = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherStormy);
		rbWeatherFoggy = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherFoggy);
		rbWeatherSnowy = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_weatherSnowy);
		rbGroundRoad = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_groundRoad);
		rbGroundGravel = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_groundGravel);
		rbGroundMixed = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_groundMixed);
		rbEffortVeryLow = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_effortVeryLow);
		rbEffortLow = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_effortLow);
		rbEffortMedium = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_effortMedium);
		rbEffortHigh = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_effortHigh);
		rbEffortVeryHigh = (RadioButton) rootView.findViewById(R.id.frgStaticSummary_effortVeryHigh);
		laySaveDiscard = (LinearLayout) rootView.findViewById(R.id.frgStaticSummary_laySaveDiscard);
		btnDiscardSession = (Button) rootView.findViewById(R.id.frgStaticSummary_btnDiscarding);
		btnSaveSession = (Button) rootView.findViewById(R.id.frgStaticSummary_btnSaving);
		
		
		cbShare = (CheckBox) rootView.findViewById(R.id.frgStaticSummary_cbShare);
		
		// Session type icon, help buttons and paywall layout
		imgSessionType = (ImageView) rootView.findViewById(R.id.frgStaticSummary_imgSessionType); 
		btnHelpWeather = (ImageButton) rootView.findViewById(R.id.frgStaticSummary_btnHelpWeather);
		btnHelpGround = (ImageButton) rootView.findViewById(R.id.frgStaticSummary_btnHelpGround);
		btnHelpEffort = (ImageButton) rootView.findViewById(R.id.frgStaticSummary_btnHelpEffort);
		btnHelpShare = (ImageButton) rootView.findViewById(R.id.frgStaticSummary_btnHelpShare);
		layWeatherPay = (RelativeLayout) rootView.findViewById(R.id.frgStaticSummary_layWeatherPay);
		
		// For cadence title
		lblPaceTitle.setText(getString(R.string.frgStaticSummary_strCadence));	

		// Cadence formattation
		lblPace.setText(StringUtils.formatCadence(activity, cadence));

		// Initialise Options Menu
		setHasOptionsMenu(true);

		return rootView;
		
	}

	/**
	 * This function is done whenever the fragment becomes visible.
	 */
	@Override
	public void onStart(){

		// Stays null in any mode not matched below. In that case updateAllFieldsValues renders the
		// field defaults, for example a not-available date.
		Session currentSession = null;

		// Always call the superclass first
		super.onStart();

		// Get argument from ReportActivity indicating where the fragment was opened from
		from = getArguments().getString("index");

		// History mode: fields stay editable, the help buttons work, and there are no save/discard
		// buttons.
		if ("StoricoSessioni".equals(from)){
			// Initialize ClickListeners for buttons
			StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity, ((ReportActivity)activity).getSupportFragmentManager());
			btnHelpWeather.setOnClickListener(ssfOnClickListener);
			btnHelpGround.setOnClickListener(ssfOnClickListener);
			btnHelpEffort.setOnClickListener(ssfOnClickListener);
			btnHelpShare.setOnClickListener(ssfOnClickListener);

			// Gate for the weather pay layout. The listener is attached only when the layout is
			// visible.
			if(accountLevel >= 1){
				layWeatherPay.setVisibility(View.GONE);
			}
			else{
				layWeatherPay.setVisibility(View.VISIBLE);
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}
			// Save Discard buttons
			laySaveDiscard.setVisibility(View.GONE);

			// Get intent parameter indicating the value to load
			currentSession = sessionDataLoader(getArguments().getLong("id"));
			// Returning here also skips updateAllFieldsValues, so the labels keep their layout
			// text when the session is missing.
			if(currentSession == null)
				return;

			// Don't show lap tool if session type is not CIRCUIT
			if (currentSession.getSessionType() == 5) {
				layCircuitLaps.setVisibility(View.VISIBLE);
			} else {
				layCircuitLaps.setVisibility(View.GONE);
			}

			// Session Name
			if(!sessionName.isEmpty()){
				txtSessionName.setText(sessionName);
			}
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS((currentSession.getStartReal() * 1000)));

			// Session Weight
			if (sessionWeightBefore != 0) {
				if(measureUnits == 0)
				{
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram);
				}
				else
				{
					// Converts kilograms to pounds in the field itself, e.g. 70 kg × 2.204622622 ≈
					// 154.32. Later reads of the field therefore see pounds.
					sessionWeightBefore *= 2.204622622;
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}

			if (sessionWeightAfter != 0) {
				if(measureUnits == 0)
				{
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram);
				}
				else
				{
					sessionWeightAfter *= 2.204622622;
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}

			// Checked only when the stored privacy equals the public constant.
			cbShare.setChecked(privacy == Constants.PRIVACY_PUBLIC);
			
			// Icon first (it also sets the challenge layout), then the duration label. Both read
			// fields filled by sessionDataLoader just above.
			sessionIconLoader();
			sessionTimeLoader();
		}
		else if ("MainActivity".equals(from)){
			// Initialize ClickListeners for buttons
			StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity, ((ReportActivity)activity).getSupportFragmentManager());
			btnHelpWeather.setOnClickListener(ssfOnClickListener);
			btnHelpGround.setOnClickListener(ssfOnClickListener);
			btnHelpEffort.setOnClickListener(ssfOnClickListener);
			btnHelpShare.setOnClickListener(ssfOnClickListener);
			btnDiscardSession.setOnClickListener(ssfOnClickListener);
			btnSaveSession.setOnClickListener(ssfOnClickListener);
			
			if(accountLevel >= 1){
				layWeatherPay.setVisibility(View.GONE);
			}
			else{
				layWeatherPay.setVisibility(View.VISIBLE);
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}
			
			// Save Discard layout
			laySaveDiscard.setVisibility(View.VISIBLE);
			
			// Don't show lap tool if session type is not circuit
			layCircuitLaps.setVisibility(View.GONE);

			// Get intent parameter indicating the value to load
			currentSession = sessionDataLoader(getArguments().getLong("id"));
			if(currentSession == null)
				return;
			
			// Session Name - set name if taken from the db, otherwise it will display the date-time hint.
			if(!sessionName.isEmpty()){
				txtSessionName.setText(sessionName);
			}
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS((currentSession.getStartReal() * 1000)));

			if(sessionWeightBefore != 0){
				if(measureUnits == 0)
				{
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram);
				}
				else
				{
					sessionWeightBefore *= 2.204622622;
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}

			if(sessionWeightAfter != 0){
				if(measureUnits == 0)
				{
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram);
				}
				else
				{
					sessionWeightAfter *= 2.204622622;
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}

			// Defaults chosen before updateAllFieldsValues runs. A stored weather code of 0
			// matches no case there, so Variable stays checked, while code 4 switches it to Rainy.
			rbWeatherVariable.setChecked(true);
			rbGroundMixed.setChecked(true);
			rbEffortMedium.setChecked(true);
			cbShare.setChecked(privacy == Constants.PRIVACY_PUBLIC);
			
			sessionIconLoader();
			sessionTimeLoader();
		}
		else if ("PathCreate".equals(from)){
			// Read-only mode: there are no save/discard buttons, and every input is disabled
			// below.
			laySaveDiscard.setVisibility(View.GONE);
						
			if(accountLevel >= 1){
				layWeatherPay.setVisibility(View.GONE);
			}
			else{
				layWeatherPay.setVisibility(View.VISIBLE);
				// The listener is only needed for the pay layout, because the help buttons are
				// hidden in this mode.
				StaticSummaryFragmentOnClickListener ssfOnClickListener = new StaticSummaryFragmentOnClickListener(activity, ((ReportActivity)activity).getSupportFragmentManager());
				layWeatherPay.setOnClickListener(ssfOnClickListener);
			}
			
			txtSessionName.setEnabled(false);;
			txtWeightBefore.setEnabled(false);
			txtWeightAfter.setEnabled(false);
			// INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift.
			btnHelpWeather.setVisibility(View.INVISIBLE);
			btnHelpGround.setVisibility(View.INVISIBLE);
			btnHelpEffort.setVisibility(View.INVISIBLE);
			btnHelpShare.setVisibility(View.INVISIBLE);
			rbWeatherSunny.setEnabled(false); 
			rbWeatherVariable.setEnabled(false);
			rbWeatherCloudy.setEnabled(false);
			rbWeatherRainy.setEnabled(false);
			rbWeatherStormy.setEnabled(false);
			rbWeatherFoggy.setEnabled(false);
			rbWeatherSnowy.setEnabled(false);
			rbGroundRoad.setEnabled(false);
			rbGroundGravel.setEnabled(false);
			rbGroundMixed.setEnabled(false); 
			rbEffortVeryLow.setEnabled(false);
			rbEffortLow.setEnabled(false);
			rbEffortMedium.setEnabled(false);
			rbEffortHigh.setEnabled(false);
			rbEffortVeryHigh.setEnabled(false);
			cbShare.setEnabled(false);

			// Get intent parameter indicating the value to load
			currentSession = sessionDataLoader(getArguments().getLong("id"));
			if(currentSession == null)
				return;
			
			// Session Name - set name if taken from the db, otherwise it will display the date-time hint.
			if(!sessionName.isEmpty()){
				txtSessionName.setText(sessionName);
			}
			else
				txtSessionName.setHint(StringUtils.formatTimestampAsDMYHMS((currentSession.getStartReal() * 1000)));

			if(sessionWeightBefore != 0){
				if(measureUnits == 0)
				{
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_kilogram);
				}
				else
				{
					sessionWeightBefore *= 2.204622622;
					txtWeightBefore.setText(Float.toString(sessionWeightBefore));
					lblWeightBefore.setText(R.string.unit_pound);
				}
			}

			if(sessionWeightAfter != 0){
				if(measureUnits == 0)
				{
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_kilogram);
				}
				else
				{
					sessionWeightAfter *= 2.204622622;
					txtWeightAfter.setText(Float.toString(sessionWeightAfter));
					lblWeightAfter.setText(R.string.unit_pound);
				}
			}

			cbShare.setChecked(privacy == Constants.PRIVACY_PUBLIC);
		
			sessionIconLoader();
			sessionTimeLoader();
		}
		
		// Runs for every mode, including an unmatched "index" value.
		updateAllFieldsValues();
	}

	/**
	 * Copies the stored session into the fields that the loaders and updateAllFieldsValues read.
	 * Returns null without touching any field when the id is not found.
	 */
	private Session sessionDataLoader(long sessionId){
		Session session = null;

		// Query
		session = tdTrainerProviderUtils.getSession(sessionId);
		if(session == null)
			return null;

		// PARAMETRI DI SESSIONE
		sessionName 	= session.getSessionName();	
		sessionWeightBefore 	= session.getWeightBefore();		
		sessionWeightAfter 	= session.getWeightAfter();		

		sessionStartReal	= session.getStartReal();
		sessionType			= session.getSessionType();

		// PARAMETRI DI ESERCIZIO
		speed 		= session.getSpeedAvg();
		cadence 	= session.getCadenceAvg();
		time 		= session.getTimeTot();					
		totalDistance = session.getDistanceTot();				
		heartRate 	= session.getHeartrateAvg();							
		power 		= session.getPowerAvg();
		// E.g. max 820 and min 410 gives 410. The uphill total comes separately from
		// getElevationTot.
		elevationDiff = session.getElevationMax() - session.getElevationMin();
		elevationGain = session.getElevationTot();
		calories	= session.getCaloriesTot();

		equipmentId	= session.getEquipmentId();
		ground 		= session.getGroundType();
		weather 	= session.getWeatherType();
		effortReal 	= session.getEffortReal();

		temperatureAvg = session.getTemperatureAvg();
		windSpeedAvg = session.getWindPowerAvg();
		windBearingAvg = session.getWindDirectionAvg();

		privacy = session.getPrivacy();
		// Ghost ids of -2 and -3 get the not-available text without a lookup. Any other id other
		// than -1 is looked up, and a missing ghost session also falls back to that text.
		if(session.getGhostId() != -1){
			if(session.getGhostId() != -3 && session.getGhostId() != -2){
				Session ghostSession = tdTrainerProviderUtils.getSession(session.getGhostId());
				ghostName = ghostSession != null ? ghostSession.getSessionName() : getString(R.string.various_not_available_long);
			}
			else{
				ghostName = getString(R.string.various_not_available_long);
			}
			// Set only when a ghost id is present, so a session without one keeps any earlier
			// result.
			challengeResult = session.getGhostResult();
		}


		return session;

	}


	/**
	 * Picks the icon for sessionType. An unlisted type leaves the layout's image in place.
	 */
	private void sessionIconLoader(){
		// Hidden first so only a challenge session (type 6) ends up showing the result row.
		layChallengeResult.setVisibility(View.GONE);
		if (sessionType == 1){
			imgSessionType.setImageResource(R.drawable.free_training_white);
		}
		else if (sessionType == 2){
			imgSessionType.setImageResource(R.drawable.distance_training_white);
		}
		else if (sessionType == 3){
			imgSessionType.setImageResource(R.drawable.time_training_white);
		}
		else if (sessionType == 4){
			imgSessionType.setImageResource(R.drawable.ic_calories_white);
		}
		else if (sessionType == 5){
			imgSessionType.setImageResource(R.drawable.ic_circuit_white);
		}
		else if (sessionType == 6){
			imgSessionType.setImageResource(R.drawable.ic_challenge_white);
			layChallengeResult.setVisibility(View.VISIBLE);
			lblGhostName.setText(ghostName);
			if (challengeResult == 3){
				lblChallengeResult.setText(getString(R.string.challenge_win));	// Win
			}
			else if (challengeResult == 1){
				lblChallengeResult.setText(getString(R.string.challenge_lose));	// Lose
			}	
			else if (challengeResult == 2){
				lblChallengeResult.setText(getString(R.string.challenge_draw));	// Draw
			}	
			else{
				lblChallengeResult.setText(getString(R.string.challenge_unknown));	// Unknown
			}
		}
		else if (sessionType == 10){
			imgSessionType.setImageResource(R.drawable.manual_training_white);
		}
		else if (sessionType == 11){
			imgSessionType.setImageResource(R.drawable.automatic_training_white);
		}
	}


	private void sessionTimeLoader(){
		// TIME
		String strTime = StringUtils.formatDurationTime(time, 4);
		lblTime.setText(strTime);
	}


	/**
	 * Updates all text labels (TextView) in main layout
	 */
	private void updateAllFieldsValues(){

		// Exercise date-time
		lblExecDate.setText(sessionStartReal > 0 ? StringUtils.formatTimestampAsDMYHMS((sessionStartReal * 1000)) : getString(R.string.various_not_available_long));

		// Heart rate
		lblHeartRate.setText(StringUtils.formatHeartrate(activity, heartRate, true));

		// Power
		lblPower.setText(accountLevel >= 2 ? StringUtils.formatPower(activity, power, true) : getResources().getString(R.string.value_unknown));

		// Speed
		lblSpeed.setText(StringUtils.formatSpeedDecimal(activity, speed, measureUnits, true));

		// Distance
		lblDistance.setText(StringUtils.formatDistance(activity, totalDistance, measureUnits));

		// Cadence
		lblPace.setText(StringUtils.formatCadence(activity, cadence));

		// Altitude difference
		lblAltitude.setText(StringUtils.formatAltitude(activity, elevationDiff, measureUnits));

		// Altitude gain (positive altitude difference)
		lblAltitudeUphill.setText(StringUtils.formatAltitude(activity, elevationGain, measureUnits));

		// Calories
		lblCalories.setText(StringUtils.formatCalories(activity, calories));

		// Average temperature
		lblTemperature.setText(StringUtils.formatTemperature(activity, temperatureAvg, measureUnits));

		// Average wind speed
		lblWindSpeed.setText(StringUtils.formatSpeed(activity, windSpeedAvg, measureUnits, true));

		// Average wind direction
		lblWindDirection.setText(StringUtils.formatBearing(activity, windBearingAvg));

		// EquipmentId
		// Show "Default" if no equipment is set or the equipment is not found
		if(equipmentId != -2) {
			Equipment equipment = tdTrainerProviderUtils.getEquipment(equipmentId);
			lblEquipment.setText(equipment != null ? equipment.getName() : "Default");
		} else {
			lblEquipment.setText("Default");
		}

		// Weather
		switch(weather)
		{
		// Only codes with a case change the selection. Radio states set earlier by onStart survive
		// any other code.
		case 1:
			rbWeatherSunny.setChecked(true);
			break;
		case 2:
			rbWeatherVariable.setChecked(true);
			break;
		case 3:
			rbWeatherCloudy.setChecked(true);
			break;
		case 4:
			rbWeatherRainy.setChecked(true);
			break;
		case 5:
			rbWeatherStormy.setChecked(true);
			break;
		case 6:
			rbWeatherFoggy.setChecked(true);
			break;
		case 7:
			rbWeatherSnowy.setChecked(true);
			break;
		}

		// Ground
		switch(ground)
		{
		case 1:
			rbGroundMixed.setChecked(true);
			break;
		case 2:
			rbGroundRoad.setChecked(true);
			break;
		case 3:
			rbGroundGravel.setChecked(true);
			break;
		}

		// Effort
		switch(effortReal)
		{
		case 1:
			rbEffortVeryLow.setChecked(true);
			break;
		case 2:
			rbEffortLow.setChecked(true);
			break;
		case 3:
			rbEffortMedium.setChecked(true);
			break;
		case 4:
			rbEffortHigh.setChecked(true);
			break;
		case 5:
			rbEffortVeryHigh.setChecked(true);
			break;
		}
	}

	/**
	 * Updates the UI with the given training statistics
	 * @param valueFromDb
	 * @param cronoTime
	 * @param actualHeartrate
	 * @param actualCadenceAvg 
	 */
	public void updateInterface(TrainingStatistics valueFromDb, String cronoTime, long actualHeartrate, float actualCadenceAvg){
		// lblTime is null until onCreateView runs, so calls made before the view exists are
		// ignored.
		if(lblTime != null){
			lblTime.setText(cronoTime);
			speed = (float)valueFromDb.getAverageMovingSpeed();
			if(speed < 0)
				speed = 0;

			// Rounded to a whole number, e.g. 87.4 → 87.
			cadence = Math.round(actualCadenceAvg);
			if(cadence < 0)
				cadence = 0;

			// Rounded to whole units, e.g. 1234.6 → 1235, before being stored back as a float.
			totalDistance = (int) Math.round(valueFromDb.getTotalDistance());
			if(totalDistance < 0)
				totalDistance = 0;

			// The live reading wins unless it is negative (no reading). In that case the
			// statistics value is used and then clamped to 0.
			heartRate = actualHeartrate < 0 ? valueFromDb.getHeartrate() : actualHeartrate;	
			if(heartRate < 0)
				heartRate = 0;

			power = (float)valueFromDb.getAverageMovingPower();
			if(power < 0)
				power = 0;

			elevationDiff = (int) Math.round(valueFromDb.getMaxAltitude() - valueFromDb.getMinAltitude());
			if(elevationDiff < 0)
				elevationDiff = 0;

			elevationGain = (int) Math.round(valueFromDb.getTotalElevationGain());
			if(elevationGain < 0)
				elevationGain = 0;

			calories = (int) Math.round(valueFromDb.getTotalCalories());
			if(calories < 0)
				calories = 0;

			// Setting weather and ground to 0 makes updateAllFieldsValues leave their radios
			// alone. effortReal and the weather readings keep their loaded values in this
			// overload.
			weather = 0;
			ground = 0;

			updateAllFieldsValues();
		}
	}

	/**
	 * Used when no statistics are available. Only the timer text, cadence and heart rate come from
	 * the caller, and every other figure, including temperature and wind, is reset to 0.
	 */
	public void updateInterface(String cronoTime, long actualHeartrate, float actualCadenceAvg){
		if(lblTime != null){
			lblTime.setText(cronoTime);
			speed = 0;

			cadence = actualCadenceAvg < 0 ? 0 : actualCadenceAvg;	

			totalDistance = 0;

			heartRate = actualHeartrate < 0 ? 0 : actualHeartrate;	

			power = 0;

			elevationDiff = 0;

			elevationGain = 0;

			calories = 0;

			weather = 0;
			ground = 0;
			temperatureAvg = 0;
			windSpeedAvg = 0;
			windBearingAvg = 0;

			updateAllFieldsValues();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates R.menu.empty. The options menu is enabled only so the Up/Home item reaches
		// onOptionsItemSelected.
		inflater.inflate(R.menu.empty, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home calls ReportActivity.backActivity(). Every item, handled or not, reports true as
		// consumed.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			((ReportActivity)getActivity()).backActivity();
			break;
		}
		return true;
	}

	/**
	 * nested ClickListener class for buttons context translation from fragment to activity
	 */
	class StaticSummaryFragmentOnClickListener implements View.OnClickListener {
		/**
		 * The listener's own activity reference. The save and discard branches cast it to
		 * ReportActivity.
		 */
		Activity activity = null;
		// Help dialog type list
		final int SHOW_HELP_WEATHER = 0;
		final int SHOW_HELP_GROUND = 1;
		final int SHOW_HELP_EFFORT = 2;
		final int SHOW_HELP_SHARE = 3;
		FragmentManager fm;
		
		//Constructor
		StaticSummaryFragmentOnClickListener(Activity activity, FragmentManager fm) {
			// Copy reference to activity of calling function
			this.activity = activity;
			this.fm = fm;
		}

		@Override
		public void onClick(View v) {
			// Dispatch by view id, so one instance serves every button it is attached to. An
			// unknown id does nothing.
			if(v.getId() ==  R.id.frgStaticSummary_btnSaving){
				((ReportActivity)activity).directlySaveAndExitFromReport();
			}
			else if(v.getId() ==  R.id.frgStaticSummary_btnDiscarding){
				((ReportActivity)activity).directlyDiscardAndExitFromReport(); 
			}
			else if (v.getId() == R.id.frgStaticSummary_btnHelpWeather) {
				showHelpDialog(SHOW_HELP_WEATHER);
			}
			else if (v.getId() == R.id.frgStaticSummary_btnHelpGround) {
				showHelpDialog(SHOW_HELP_GROUND);
			}
			else if (v.getId() == R.id.frgStaticSummary_btnHelpEffort) {
				showHelpDialog(SHOW_HELP_EFFORT);
			}
			else if (v.getId() == R.id.frgStaticSummary_btnHelpShare) {
				showHelpDialog(SHOW_HELP_SHARE);
			}
			else if(v.getId() == R.id.frgStaticSummary_layWeatherPay){
				// Shown directly as a dialog, not through the fragment manager.
				PayDialog payDialog = new PayDialog(activity, 1);
				payDialog.show();
			}
					
		}

		/**
		 * The "helper_dialog" tag check means a second tap while a help dialog is open does
		 * nothing. Adding to the back stack lets Back pop the dialog's transaction.
		 */
		private void showHelpDialog(int choice) {
			// Show the dialog only if no helper dialog is already showing
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);

				// Create and show the dialog.
				HelperDialog myHelperDialog = new HelperDialog();
				
				switch (choice){
				case 0:
					myHelperDialog.passData(activity, Constants.HELP_SESSION_SUMMARY_WEATHER);
					break;
				case 1:
					myHelperDialog.passData(activity, Constants.HELP_SESSION_SUMMARY_GROUND);
					break;
				case 2:
					myHelperDialog.passData(activity, Constants.HELP_SESSION_SUMMARY_EFFORT);
					break;
				case 3:
					myHelperDialog.passData(activity, Constants.HELP_SESSION_SUMMARY_SHARE);
					break;
				}
				myHelperDialog.show(ft, "helper_dialog");
			}
		}
	}
}
