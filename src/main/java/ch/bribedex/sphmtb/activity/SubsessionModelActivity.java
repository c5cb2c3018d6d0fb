/*
 * Builds the screen for creating or editing one training subsession: a name, a description, a type
 * (a standard block bounded by power or heart-rate thresholds, a standing or moving pause, or a
 * free block) and a minutes:seconds duration. onCreate reads the caller's extras, fills the form
 * through one of the two loaders, and only then attaches the listeners, so loading does not fire
 * the type and typology handlers. Opened from the main list or the all-models list, it works on
 * the standalone subsession model table and returns there. Opened from a session model screen, it
 * works on that session's subsession rows and reopens SessionModelCreateActivity. The duration
 * lives in the shared samplesDurationArr, which importDuration, the picker dialog and
 * retrieveDuration all read or write, while the text fields only display it.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Reads SourceActivity, DestinationActivity and, depending on them, SubId, SessionId and
 * SessionName from the starting intent. The confirm button validates the form, writes through
 * TDTrainerProviderUtils and starts the caller again with finish(), while Back and the home button
 * only start the caller again.
 */
public class SubsessionModelActivity extends SherlockFragmentActivity {
	/**
	 * Static, but reassigned from this activity on every onCreate; every read and write of
	 * subsession and session model rows in this class goes through it.
	 */
	private static TDTrainerProviderUtils tdtrainerProviderUtils;
	private Activity activity;
	private EditText txtSubsessionName, txtSubsessionDescription, txtDurationStandard, txtDurationPause,
					 txtMainThresholdMin, txtMainThresholdMax, txtSecondaryThresholdMin, txtSecondaryThresholdMax; 
	private RadioGroup rdgType, rdgTypology, rdgTypologyPause;
	private RadioButton rbtStandard, rbtPause, rbtFree, rbtHeartRate, rbtPower, rbtStandingPause, rbtMovingPause;
	private RelativeLayout boxStandard, boxPause;
	private Button btnConfirm;
	private TextView lblPowerPay, lblNoChoice, lblMainThresholdUnit;
	private ImageView imgPowerPay, imgMainThreshold;
	private ImageButton btnHelpName, btnHelpDescription, btnHelpType, btnHelpDetails;
	/**
	 * from holds the SourceActivity extra and decides where saving and going back lead ("Main",
	 * "AllModels" or one of the session model screens); whatToSee holds the DestinationActivity
	 * extra and decides between creating and editing.
	 */
	private String from, whatToSee;
	/**
	 * sessionModelId keeps NO_SESSION_MODEL unless the caller is "SessionModelEdit", which
	 * supplies a SessionId; subId is the row loaded for editing, taken from the SubId extra.
	 */
	private long sessionModelId = SessionModel.NO_SESSION_MODEL, subId;
	/**
	 * Handed back unchanged to the session model create screen so it can restore the session name
	 * typed before coming here.
	 */
	private String newSessionName = "";
	/**
	 * sdkLevel only chooses the radio-button padding; accountLevel gates the power typology, which
	 * needs level 2 or 3.
	 */
	private int sdkLevel, accountLevel;
	/**
	 * Current duration, with index 0 holding minutes and index 1 seconds; importDuration and
	 * communicationDialogToActivity write it, and retrieveDuration, refreshScreen and the picker
	 * dialog read it.
	 */
	private int[] samplesDurationArr = new int[2];
	/**
	 * Layout states passed to refreshScreen; each one decides which of the type-specific groups
	 * and boxes are visible.
	 */
	private final int SHOW_EMPTY = 0, SHOW_STANDARD = 1, SHOW_PAUSE = 2, SHOW_FREE = 3;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subsession_model);
		activity = this;
		tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		
		//ACTION BAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Account level from profile settings (-1: USER_TEST_MODE, 0: USER_FREE, 1: USER_GREEN, 2: USER_SILVER, 3: USER_GOLD)
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		
		//Instantiate views
		txtSubsessionName = (EditText) findViewById(R.id.aEditSubSession_etxtSubsName);
		txtSubsessionDescription = (EditText) findViewById(R.id.aEditSubSession_etxtSubsDescription);
		rdgType = (RadioGroup) findViewById(R.id.aEditSubSession_rdgType);
		rbtStandard = (RadioButton) findViewById(R.id.aEditSubSession_rbtStandard);
		rbtPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtPause);
		rbtFree = (RadioButton) findViewById(R.id.aEditSubSession_rbtFreeType);
		lblNoChoice = (TextView) findViewById(R.id.aEditSubSession_lblNoChoice);
		rdgTypology = (RadioGroup) findViewById(R.id.aEditSubSession_rdgTypology);
		rbtPower = (RadioButton) findViewById(R.id.aEditSubSession_rbtPower);
		rbtHeartRate = (RadioButton) findViewById(R.id.aEditSubSession_rbtFrequency);
		boxStandard = (RelativeLayout) findViewById(R.id.aEditSubSession_boxStandard);
		txtMainThresholdMin = (EditText) findViewById(R.id.aEditSubSession_etxtMainThresholdMin);
		txtMainThresholdMax = (EditText) findViewById(R.id.aEditSubSession_etxtMainThresholdMax);
		imgMainThreshold = (ImageView) findViewById(R.id.aEditSubSession_imgMainThreshold);
		lblMainThresholdUnit = (TextView) findViewById(R.id.aEditSubSession_lblMainThreshold);
		txtSecondaryThresholdMin = (EditText) findViewById(R.id.aEditSubSession_etxtSecondaryThresholdMin);
		txtSecondaryThresholdMax = (EditText) findViewById(R.id.aEditSubSession_etxtSecondaryThresholdMax);
		txtDurationStandard = (EditText) findViewById(R.id.aEditSubSession_etxtTime);
		rdgTypologyPause = (RadioGroup) findViewById(R.id.aEditSubSession_rdgTypologyPause);
		rbtStandingPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtStationaryPause);
		rbtMovingPause = (RadioButton) findViewById(R.id.aEditSubSession_rbtMovingPause);
		boxPause = (RelativeLayout) findViewById(R.id.aEditSubSession_boxPause);
		txtDurationPause = (EditText) findViewById(R.id.aEditSubSession_etxtPauseTime);
		btnConfirm = (Button) findViewById(R.id.aEditSubSession_btnConfirm);
		imgPowerPay = (ImageView) findViewById(R.id.aEditSubSession_imgPowerPay);
		lblPowerPay = (TextView) findViewById(R.id.aEditSubSession_lblPowerPay);
		btnHelpName = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsName);
		btnHelpDescription = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsDescription);
		btnHelpType = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsType);
		btnHelpDetails = (ImageButton) findViewById(R.id.aEditSubSession_btnHelpSubsDetails);
		
		//Add padding to radiobuttons for old devices
		sdkLevel = Build.VERSION.SDK_INT;
		int paddingPixel = 0;
		// The px value is dp × densityDpi / DENSITY_DEFAULT (160). For example, on a 320 dpi
		// screen 15 dp gives 30 px, and below API 17 the wider 40 dp gives 80 px.
		if(sdkLevel >= 17) {
			float density = activity.getResources().getDisplayMetrics().densityDpi;
			float dp = 15f;
			paddingPixel = (int) Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
		} else {
			float density = activity.getResources().getDisplayMetrics().densityDpi;
			float dp = 40f;
			paddingPixel = (int) Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
		}
		// Only the left padding is replaced; top, right and bottom are copied from the heart-rate
		// button, so all seven radio buttons end up with matching padding.
		rbtPower.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
				 			rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtHeartRate.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
				 			    rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtStandard.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
						       rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtPause.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
			       			rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtMovingPause.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
			       			      rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtStandingPause.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
			       				    rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		rbtFree.setPadding(paddingPixel, rbtHeartRate.getPaddingTop(),
							rbtHeartRate.getPaddingRight(), rbtHeartRate.getPaddingBottom());
		
		//LOAD EXTRA DATA FROM ACTIVITY CALLER
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			from = extras.getString("SourceActivity");
			whatToSee = extras.getString("DestinationActivity");
			// Both list screens edit the standalone subsession model table; any other source means
			// a session model screen and goes to the else branch.
			if(from.equals("Main") || from.equals("AllModels")) {
				if (whatToSee.equals("Create")) {
					//Set title for the action bar
					getSupportActionBar().setTitle(R.string.title_activity_subsession_create);
				} else if (whatToSee.equals("Modify")) {
					//Set title for the action bar
					getSupportActionBar().setTitle(R.string.title_activity_subsession_modify);
					// subId must be set before loadSubsessionData, which looks the row up by it.
					subId = extras.getLong("SubId");
					// Runs before the radio-group listeners are attached further down, so the
					// setChecked calls inside the loader do not trigger refreshScreen, the pay
					// dialog or the threshold resets done by those listeners.
					loadSubsessionData();
					//Disable changing the type when modifying from the list
					rbtStandard.setEnabled(false);
					rbtPause.setEnabled(false);
					rbtFree.setEnabled(false);
					rbtPower.setEnabled(false);
					rbtHeartRate.setEnabled(false);
					rbtMovingPause.setEnabled(false);
					rbtStandingPause.setEnabled(false);
				}
			//If coming from SessionModels activities
			} else {
				//If editing an existing session model
				if (from.equals("SessionModelEdit"))
					sessionModelId = extras.getLong("SessionId");
				//Load subsession data
				subId = extras.getLong("SubId");
				//Get the main session name, in case we create it
				newSessionName = extras.getString("SessionName");
				// Any DestinationActivity other than "Create" loads the existing session
				// subsession row and locks the form.
				if(whatToSee.equals("Create")) {
					//Set title for the action bar
					getSupportActionBar().setTitle(R.string.title_activity_subsession_create);
				} else {
					//Set title for the action bar
					getSupportActionBar().setTitle(R.string.title_activity_subsession_modify);
					// Like the list branch, this loads the data before the listeners exist, so the
					// checks it sets are taken as they are.
					loadSessionModelSubsessionData();
					//Disable changing the type and the name
					rbtStandard.setEnabled(false);
					rbtPause.setEnabled(false);
					rbtPower.setEnabled(false);
					rbtFree.setEnabled(false);
					rbtHeartRate.setEnabled(false);
					rbtMovingPause.setEnabled(false);
					rbtStandingPause.setEnabled(false);
					// In the session model flow the name cannot be changed either, so an edit
					// saved there never touches the name.
					txtSubsessionName.setEnabled(false);
				}
			}
		}
		
		//SETUP LISTENERS
		SubsessionModelActivityOnClickListener helpOnClickListener = 
				new SubsessionModelActivityOnClickListener(activity,
														   ((SubsessionModelActivity) activity).getSupportFragmentManager());
		// One listener instance serves all four help buttons and picks the help text by the id of
		// the clicked view.
		btnHelpName.setOnClickListener(helpOnClickListener);
		btnHelpDescription.setOnClickListener(helpOnClickListener);
		btnHelpType.setOnClickListener(helpOnClickListener);
		btnHelpDetails.setOnClickListener(helpOnClickListener);
		
		//OnCheckedChangeListener for the type of subsession
		rdgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
	        	// Any checked id other than the standard or pause button, including the free
	        	// button, shows the free layout; each change goes through refreshScreen, which
	        	// also resets the thresholds of a standard block.
	        	if(rbtStandard == (RadioButton)findViewById(checkedId))
	        		refreshScreen(SHOW_STANDARD);
	        	else if(rbtPause == (RadioButton)findViewById(checkedId))
	        		refreshScreen(SHOW_PAUSE);
	        	else
	        		refreshScreen(SHOW_FREE);
	        }
	    });
		
		//OnCheckedChangeListener for the type of standard subsession
		rdgTypology.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
	        	// Power is allowed only for account level 2 or above; at a lower level the choice
	        	// is reverted to heart rate and the pay dialog opens instead.
	        	if(rbtPower == (RadioButton)findViewById(checkedId)) {
	        		if(accountLevel >= 2) {
	        			imgMainThreshold.setImageResource(R.drawable.ic_power);
	        			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
	        			txtMainThresholdMin.setText("");
	        			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
						txtMainThresholdMax.setText("");
	        			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	        		} else {
	        			rbtPower.setChecked(false);
	        			rbtHeartRate.setChecked(true);
	        			new PayDialog(activity, 1).show();
	        		}
	        	} else {
	        		// Switching the unit between watt and heart rate clears both main threshold
	        		// values, so a number typed for one unit is not kept for the other.
	        		imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
	        		lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
	        		txtMainThresholdMin.setText("");
	        		txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
					txtMainThresholdMax.setText("");
	        		txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
	        	}
	        }
	    });
		
		// Not focusable, so a tap opens the picker instead of the keyboard; the text only changes
		// through communicationDialogToActivity or importDuration.
		txtDurationStandard.setFocusable(false);
		txtDurationStandard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// DialogFragment.show() will take care of adding the fragment
		    	// in a transaction.  We also want to remove any currently showing
		    	// dialog, so make our own transaction and take care of that here.
				FragmentManager fm = getSupportFragmentManager();
		    	FragmentTransaction ft = fm.beginTransaction();
		    	Fragment prev = fm.findFragmentByTag("dialog");
		    	if (prev != null) {
		    		ft.remove(prev);
		    	}
		    	ft.addToBackStack(null);
			    
		    	// Create and show the dialog
		    	DialogFragment myTimePicker = new TimeMinSecPickerDialog();
		    	// show only commits the transaction, which runs later, so passData on the next
		    	// line still runs before onCreateDialog reads the array and the target field.
		    	myTimePicker.show(ft, "dialog");
		    	((TimeMinSecPickerDialog) myTimePicker).passData(samplesDurationArr, txtDurationStandard);
			}
		});
		// The pause duration field is shared by the pause and free types, since both use boxPause.
		txtDurationPause.setFocusable(false);
		txtDurationPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// DialogFragment.show() will take care of adding the fragment
		    	// in a transaction.  We also want to remove any currently showing
		    	// dialog, so make our own transaction and take care of that here.
				FragmentManager fm = getSupportFragmentManager();
		    	FragmentTransaction ft = fm.beginTransaction();
		    	Fragment prev = fm.findFragmentByTag("dialog");
		    	if (prev != null) {
		    		ft.remove(prev);
		    	}
		    	ft.addToBackStack(null);
			    
		    	// Create and show the dialog
		    	DialogFragment myTimePicker = new TimeMinSecPickerDialog();
		    	myTimePicker.show(ft, "dialog");
		    	((TimeMinSecPickerDialog) myTimePicker).passData(samplesDurationArr, txtDurationPause);
			}
		});
		
		// The power-lock icon is only visible to accounts below level 2 (see refreshScreen) and
		// leads to the same pay dialog as choosing power.
		imgPowerPay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PayDialog(activity, 1).show();
			}	
		});
		
		//OnClickListener to SAVE/CONFIRM the session to DB
		btnConfirm.setText(from.equals("Main") || from.equals("AllModels") ? R.string.various_save : R.string.various_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored type codes are 1 heart-rate standard, 2 power standard, 3 standing
				// pause, 4 moving pause and 5 free; both loaders map them back to the same radio
				// buttons.
				int type = 0, duration, requiredItems;
				float valueMin = 0.0f, valueMax = 0.0f, valueBisMin = 0.0f, valueBisMax = 0.0f;
				String name, description;
				long subsessionModelId;
				boolean isAlreadyUsed;
				boolean isStandard = false;
				// Each passed check adds one, and saving happens only when trueItems equals the
				// requiredItems of the chosen type; a failed field gets a red background instead.
				int trueItems = 0;
				
				//Remove possible existing borders
				txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.white1));
				txtDurationStandard.setBackgroundColor(getResources().getColor(R.color.white1));
				
				// When neither typology button is checked, the threshold fields are grayed out as
				// not relevant, and the pause duration border is reset instead of the thresholds.
				if(rbtPower.isChecked() || rbtHeartRate.isChecked()) {
					//Remove possible existing borders of the threshold fields
					txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
					txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
					txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
					txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
				} else {
					//Just remove possible existing borders
					txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.white1));
					txtDurationPause.setBackgroundColor(getResources().getColor(R.color.white1));
					//Turn background to grey for every not relevant field
					txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
					txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
					txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
					txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
				}
				
				//If selected subsession type is a pause...
				if(rbtPause.isChecked()) {
					//Name, duration and pause typology are required
					requiredItems = 3;
					//Name
					name = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n"," ");
					// Line breaks were replaced by spaces just above, so a pasted multi-line name
					// is stored on one line; an empty name fails the check.
					if(name.isEmpty()) {
						txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
					//Description
					description = txtSubsessionDescription.getText().toString();
					// An empty description is stored as "-".
					if(description.isEmpty())
						description = "-";
					//Duration
					duration = retrieveDuration();
					// The duration value comes from samplesDurationArr, not from the text, so a
					// field showing "00:00" still gives 0 and fails.
					if(txtDurationPause.getText().toString().isEmpty() || duration == 0) {
						txtDurationPause.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
					//Additional steps for pause, pause typology
					if(rbtMovingPause.isChecked()) {
						type = 4;
						trueItems++;
					} else if(rbtStandingPause.isChecked()) {
						// If neither pause typology is checked, trueItems stays below 3 and
						// nothing is saved, with no field marked red for it.
						type = 3;
						trueItems++;
					}
				//If selected subsession type is free...
				} else if(rbtFree.isChecked()) {
					//Name and duration are required
					requiredItems = 2;
					//Set type
					type = 5;
					//Name
					name = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n"," ");
					if(name.isEmpty()) {
						txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
					//Description
					description = txtSubsessionDescription.getText().toString();
					if(description.isEmpty())
						description = "-";
					//Duration
					duration = retrieveDuration();
					// A free block uses the pause duration field, because refreshScreen shows
					// boxPause for it.
					if(txtDurationPause.getText().toString().isEmpty() || duration == 0) {
						txtDurationPause.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
				//If selected subsession type is standard...
				} else {
					//Name, main threshold, secondary threshold and duration are required
					requiredItems = 4;
					// Later, on an edit, only a standard block compares and writes the four
					// threshold values.
					isStandard = true;
					//Name
					name = txtSubsessionName.getText().toString().replaceAll("\r\n|\r|\n"," ");
					if(name.isEmpty()) {
						txtSubsessionName.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
					//Description
					description = txtSubsessionDescription.getText().toString();
					if(description.isEmpty())
						description = "-";
					//Additional step for power
					if(rbtPower.isChecked()) {
						// Power requires 0 ≤ min ≤ max ≤ 1300, and only the first failing rule is
						// marked; for example, 200–1500 marks only the max field, while 300–200
						// marks both fields.
						type = 2;
						if(txtMainThresholdMin.getText().toString().isEmpty() || txtMainThresholdMax.getText().toString().isEmpty()) {
							txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
							txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
						} else {
							valueMin = Float.valueOf(txtMainThresholdMin.getText().toString());
							valueMax = Float.valueOf(txtMainThresholdMax.getText().toString());
							float treshold = 1300;
							if(valueMin > valueMax) {
								txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
								txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else if(valueMax > treshold) {
								txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else if(valueMin < 0) {
								txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else {
								trueItems++;
							}
						}
					//Additional step for heartrate
					} else if(rbtHeartRate.isChecked()) {
						// Heart rate requires 30 ≤ min ≤ max ≤ 220; for example, 25–180 marks only
						// the min field and 180–150 marks both fields.
						type = 1;
						if(txtMainThresholdMin.getText().toString().isEmpty() || txtMainThresholdMax.getText().toString().isEmpty()) {
							txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
							txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
						} else {
							valueMin = Float.valueOf(txtMainThresholdMin.getText().toString());
							valueMax = Float.valueOf(txtMainThresholdMax.getText().toString());
							float thresholdMax = 220;
							float thresholdMin = 30;
							if(valueMin > valueMax) {
								txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
								txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else if(valueMax > thresholdMax) {
								txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else if(valueMin < thresholdMin) {
								txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
							} else {
								trueItems++;
							}
						}
					}
					//Secondary threshold
					valueBisMin = 0;
					valueBisMax = 0;
					// The secondary threshold is optional, so it counts as passed in advance and
					// loses that point once if it is invalid. When both fields are empty, 0 and 0
					// are stored, and the loaders show that again as empty fields. A pair such as
					// 100–50 turns both fields red.
					trueItems++;
					if(!txtSecondaryThresholdMin.getText().toString().isEmpty() && !txtSecondaryThresholdMax.getText().toString().isEmpty()) {
						valueBisMin = Float.valueOf(txtSecondaryThresholdMin.getText().toString());
						valueBisMax = Float.valueOf(txtSecondaryThresholdMax.getText().toString());
						if(valueBisMin > valueBisMax) {
							txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
							txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
							trueItems--;
						}
					} else if(txtSecondaryThresholdMin.getText().toString().isEmpty() && !txtSecondaryThresholdMax.getText().toString().isEmpty()) {
						txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.redBorder));
						trueItems--;
					} else if(!txtSecondaryThresholdMin.getText().toString().isEmpty() && txtSecondaryThresholdMax.getText().toString().isEmpty()) {
						txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.redBorder));
						trueItems--;
					}
					//Duration
					duration = retrieveDuration();
					// A standard block reads its duration from txtDurationStandard, not from the
					// pause field.
					if(txtDurationStandard.getText().toString().isEmpty() || duration == 0) {
						txtDurationStandard.setBackgroundColor(getResources().getColor(R.color.redBorder));
					} else
						trueItems++;
				}
				//Check if we have all required fields filled up
				if(trueItems == requiredItems) {
					//Branch on where we are now, from main or from session
					if(!from.equals("Main") && !from.equals("AllModels")){
						//Intent to go back to the session model activity
						Intent i = new Intent(activity, SessionModelCreateActivity.class);
						//If we are editing the subsession
						if(whatToSee.equals("Edit")) {
							// Only a DestinationActivity of "Edit" takes this update path and only
							// "Create" takes the insert below; with any other value nothing is
							// written, but the screen still returns to the session model screen.
							boolean somethingUpdated = false;
							// Re-reads the stored row and copies over only the values that
							// changed, so an unchanged form causes no database write.
							SessionModelSubsession	subModelSessionOrig = 
									tdtrainerProviderUtils.getSessionModelSubsession(subId);
							//Check if some field has been modified
							if(!description.equals(subModelSessionOrig.getDescription())) {
								subModelSessionOrig.setDescription(description);
								somethingUpdated = true;
							}
							if(subModelSessionOrig.getDuration() != duration) {
								subModelSessionOrig.setDuration(duration);
								somethingUpdated = true;
							}
							//Thresholds are only relevant for standard subsessions
							if(isStandard) {
								// Exact float comparison; the values come from the same
								// text-to-float parsing that saved them.
								if(subModelSessionOrig.getSubsessionValueMin() != valueMin) {
									subModelSessionOrig.setSubsessionValueMin(valueMin);
									somethingUpdated = true;
								}
								if(subModelSessionOrig.getSubsessionValueMax() != valueMax) {
									subModelSessionOrig.setSubsessionValueMax(valueMax);
									somethingUpdated = true;
								}
								if(subModelSessionOrig.getSubsessionValueBisMin() != valueBisMin) {
									subModelSessionOrig.setSubsessionValueBisMin(valueBisMin);
									somethingUpdated = true;
								}
								if(subModelSessionOrig.getSubsessionValueBisMax() != valueBisMax) {
									subModelSessionOrig.setSubsessionValueBisMax(valueBisMax);
									somethingUpdated = true;
								}
							}
							//If we have found something modified we proceed to update DB
							if(somethingUpdated) {
								// Set to -1 on every changed or newly inserted row in this class,
								// and on the parent session model below.
								subModelSessionOrig.setSynctime(-1);
								tdtrainerProviderUtils.updateSessionModelSubsession(subModelSessionOrig);
								// The parent session model is written only when editing an
								// existing one, because only then does sessionModelId hold a real
								// id from the SessionId extra.
								if (from.equals("SessionModelEdit")) {
									SessionModel sessionModel = 
											tdtrainerProviderUtils.getSessionModel(sessionModelId);
									sessionModel.setSynctime(-1);
									tdtrainerProviderUtils.updateSessionModel(sessionModel);
								}
							}
						//...if we write a new one
						} else if(whatToSee.equals("Create")) {
							//Insert new SubsessionModel in the DB
							SubsessionModel subModel = new SubsessionModel();
							subModel.setName(name);
							subModel.setDescription(description);
							subModel.setSubsessionType(type);
							subModel.setSubsessionValueMin(valueMin);
							subModel.setSubsessionValueMax(valueMax);
							subModel.setSubsessionValueBisMin(valueBisMin);
							subModel.setSubsessionValueBisMax(valueBisMax);
							subModel.setDuration(duration);
							//Get the uri of the inserted abstract subsession, to get the id
							Uri subModelUri = tdtrainerProviderUtils.insertSubsessionModel(subModel);
							//Get the SubsessionModelId from the new uri
							subsessionModelId = Long.parseLong(subModelUri.getLastPathSegment());
							//Insert the new SessionModelSubsession
							SessionModelSubsession subModelSession = new SessionModelSubsession();
							subModelSession.setName(name);
							subModelSession.setDescription(description);
							subModelSession.setSubsessionModelId(subsessionModelId);
							// When the parent session is still being created, this is
							// NO_SESSION_MODEL.
							subModelSession.setSessionModelId(sessionModelId);
							subModelSession.setSubsessionType(type);
							subModelSession.setSubsessionValueMin(valueMin);
							subModelSession.setSubsessionValueMax(valueMax);
							subModelSession.setSubsessionValueBisMin(valueBisMin);
							subModelSession.setSubsessionValueBisMax(valueBisMax);
							subModelSession.setDuration(duration);
							subModelSession.setSynctime(-1);
							tdtrainerProviderUtils.insertSessionModelSubsession(subModelSession);
						}
						//Restart the SessionModels activity
						if (from.equals("SessionModelCreate") || from.equals("NewSession")) {
							i.putExtra("DestinationActivity", "CreateSessionModel");
							i.putExtra("SessionName", newSessionName);
						} else {
							i.putExtra("DestinationActivity", "EditSessionModel");
							i.putExtra("SessionId", sessionModelId);
						}
						i.putExtra("SubId", -1L);
						// finish removes this screen, so Back on the reopened session model screen
						// does not come back to a stale form.
						activity.startActivity(i);
						activity.finish();
					//If we are from main or all models we must go back there
					} else {
						//If we are going to write a new one
						if(whatToSee.equals("Create")) {
							//Check if the name is OK
							isAlreadyUsed = tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(name);
							if(!isAlreadyUsed) {
								//Save the new SubsessionModel to the DB
								SubsessionModel newSubModel = new SubsessionModel();
								newSubModel.setName(name);
								newSubModel.setDescription(description);
								newSubModel.setDuration(duration);
								newSubModel.setSubsessionType(type);
								newSubModel.setSubsessionValueMin(valueMin);
								newSubModel.setSubsessionValueMax(valueMax);
								newSubModel.setSubsessionValueBisMin(valueBisMin);
								newSubModel.setSubsessionValueBisMax(valueBisMax);
								newSubModel.setSynctime(-1);
								tdtrainerProviderUtils.insertSubsessionModel(newSubModel);
								Toast.makeText(activity, R.string.toast_subsession_model_created, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
								return;
							}
						//If we are editing the subsession
						} else if(whatToSee.equals("Modify")) {
							boolean updated = false;
							// Loaded again by subId so that only changed values are written and
							// synctime is touched only then.
							SubsessionModel subModel = tdtrainerProviderUtils.getSubsessionModel(subId);
							//Check if the name has been modified
							if(!subModel.getName().equals(name)) {
								//Check if the name is OK
								isAlreadyUsed = tdtrainerProviderUtils.checkSubsessionModelNameForDuplicates(name);
								if(!isAlreadyUsed) {
									subModel.setName(name);
									updated = true;
								} else {
									Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							//Check if some field has been modified
							if(!description.equals(subModel.getDescription())) {
								subModel.setDescription(description);
								updated = true;
							}
							if(subModel.getDuration() != duration) {
								subModel.setDuration(duration);
								updated = true;
							}
							//Thresholds are only relevant for standard subsessions
							if(isStandard) {
								if(subModel.getSubsessionValueMin() != valueMin) {
									subModel.setSubsessionValueMin(valueMin);
									updated = true;
								}
								if(subModel.getSubsessionValueMax() != valueMax) {
									subModel.setSubsessionValueMax(valueMax);
									updated = true;
								}
								if(subModel.getSubsessionValueBisMin() != valueBisMin) {
									subModel.setSubsessionValueBisMin(valueBisMin);
									updated = true;
								}
								if(subModel.getSubsessionValueBisMax() != valueBisMax) {
									subModel.setSubsessionValueBisMax(valueBisMax);
									updated = true;
								}
							}
							//If we have found something modified we proceed to update DB
							if(updated) {
								subModel.setSynctime(-1);
								tdtrainerProviderUtils.updateSubsessionModel(subModel);
								Toast.makeText(activity, R.string.toast_subsession_model_modified, Toast.LENGTH_SHORT).show();
							}
						}
						// Return route by source: the main screen reopens MultiListActivity on the
						// subsession list, and the all-models screen reopens its subsession models
						// fragment.
						Intent i = null;
						//Load the fragment to show subsession models
						if(from.equals("Main")) {
							i = new Intent(activity, MultiListActivity.class);
							i.putExtra("DestinationActivity", "Subsession");
							i.putExtra("SourceActivity", "Main");
						} else {
							i = new Intent(activity, AllModelsActivity.class);
							i.putExtra("WhatFragToShow", "SubsessionModels");
						}
						activity.startActivity(i);
						activity.finish();	
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back does not simply finish; it reopens the caller with the extras it needs, like the
		// home button does.
		backActivity();
	}
	
	/**
	 * Shows the groups for one layout state and resets what that state edits. The stored duration
	 * is shown again in the visible duration field, so it carries over when the type changes.
	 */
	private void refreshScreen(int transition) {
		switch (transition) {
		case SHOW_EMPTY:
			lblNoChoice.setVisibility(View.VISIBLE);
			rdgTypology.setVisibility(View.GONE); boxStandard.setVisibility(View.GONE);
			rdgTypologyPause.setVisibility(View.GONE); boxPause.setVisibility(View.GONE);
			
			break;
		case SHOW_STANDARD:
			// Choosing standard always clears the main and secondary thresholds and shows the
			// power icon, which is why the loaders call this before they fill in the values.
			lblNoChoice.setVisibility(View.GONE);
			rdgTypology.setVisibility(View.VISIBLE); boxStandard.setVisibility(View.VISIBLE);
			rdgTypologyPause.setVisibility(View.GONE); boxPause.setVisibility(View.GONE);
			txtMainThresholdMin.setEnabled(true); txtMainThresholdMin.setText("");
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setEnabled(true); txtMainThresholdMax.setText("");
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			imgMainThreshold.setImageResource(R.drawable.ic_power);
			txtSecondaryThresholdMin.setEnabled(true); txtSecondaryThresholdMax.setEnabled(true);
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMin.setText(""); txtSecondaryThresholdMax.setText("");
			// The stored duration is written into the field only when it is not 0:00; for example,
			// 2 min and 5 s is turned back into 125 s and shown by importDuration.
			if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0)
				txtDurationStandard.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));
			// Accounts below level 2 see the pay prompt and are switched to heart rate, matching
			// the gate in the typology listener.
			if(accountLevel == 2 || accountLevel == 3) {
				imgPowerPay.setVisibility(View.GONE); lblPowerPay.setVisibility(View.GONE);
			} else {
				imgPowerPay.setVisibility(View.VISIBLE); lblPowerPay.setVisibility(View.VISIBLE);
				rbtHeartRate.setChecked(true); rbtPower.setChecked(false);
			}
			break;
		case SHOW_PAUSE:
			lblNoChoice.setVisibility(View.GONE);
			rdgTypology.setVisibility(View.GONE); boxStandard.setVisibility(View.GONE);
			rdgTypologyPause.setVisibility(View.VISIBLE); boxPause.setVisibility(View.VISIBLE);
			// A pause starts as a standing pause; the loaders override this for a stored moving
			// pause.
			rbtStandingPause.setChecked(true);
			if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0)
				txtDurationPause.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));
			imgPowerPay.setVisibility(View.GONE); lblPowerPay.setVisibility(View.GONE);
			break;
		case SHOW_FREE:
			lblNoChoice.setVisibility(View.GONE);
			rdgTypology.setVisibility(View.GONE); boxStandard.setVisibility(View.GONE);
			// Free reuses boxPause, which holds the pause duration, but hides the pause typology
			// choice.
			rdgTypologyPause.setVisibility(View.GONE); boxPause.setVisibility(View.VISIBLE);
			imgPowerPay.setVisibility(View.GONE); lblPowerPay.setVisibility(View.GONE);
			if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0)
				txtDurationPause.setText(importDuration(Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1]));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts the calling screen again and finishes this one, without saving. It is used by both
	 * Back and the action bar home button.
	 */
	private void backActivity() {
		Intent i = null;
		//From the main we must go back to main
		if(from.equals("Main")) {
			i = new Intent(activity, MultiListActivity.class);
			i.putExtra("DestinationActivity", "Subsession");
			i.putExtra("SourceActivity", "Main");
			activity.startActivity(i);
			activity.finish();
		//From the ALL MODELS we must go back to ALL MODELS
		} else if(from.equals("AllModels")) {
			i = new Intent(activity, AllModelsActivity.class);
			i.putExtra("WhatFragToShow", "SubsessionModels");
			activity.startActivity(i);
			activity.finish();
		//From SessionModels activities
		} else {
			i = new Intent(activity, SessionModelCreateActivity.class);
			// Only the "SessionModelCreate" source goes back to the create screen with the pending
			// name; every other session source gets the edit screen with sessionModelId.
			if (from.equals("SessionModelCreate")) {
				i.putExtra("DestinationActivity", "CreateSessionModel");
				i.putExtra("SessionName", newSessionName);
			} else {
				i.putExtra("DestinationActivity", "EditSessionModel");
				i.putExtra("SessionId", sessionModelId);
			}
			i.putExtra("SubId", -1L);
			activity.startActivity(i);
			activity.finish();
		}
	}
	
	//Load data from SUBSESSION MODEL DB
	private void loadSubsessionData() {
		// Fills the form from a standalone subsession model, choosing the layout from its stored
		// type code.
		SubsessionModel subsessionModel = tdtrainerProviderUtils.getSubsessionModel(subId);
		//Load basic data
		txtSubsessionName.setText(subsessionModel.getName());
		txtSubsessionDescription.setText(subsessionModel.getDescription());
		//Check if it is standard according to power
		if(subsessionModel.getSubsessionType() == 2) {
			// refreshScreen runs first because it clears the threshold fields and may check heart
			// rate; the stored values and checks set after it are what remain.
			refreshScreen(SHOW_STANDARD);
			rbtStandard.setChecked(true); rbtPause.setChecked(false); rbtFree.setChecked(false);
			// importDuration also writes samplesDurationArr, so saving without touching the picker
			// keeps the stored duration.
			txtDurationStandard.setText(importDuration(subsessionModel.getDuration()));
			rbtHeartRate.setChecked(false); rbtPower.setChecked(true);
			txtMainThresholdMin.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMin())));
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMax())));
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			imgMainThreshold.setImageResource(R.drawable.ic_power);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
			//Check if secondary threshold is present
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			// A stored secondary value that rounds to 0 is shown as an empty field, which matches
			// how an empty pair is saved as 0 and 0.
			int valueBisMin = Math.round(subsessionModel.getSubsessionValueBisMin());
			int viewBisMax = Math.round(subsessionModel.getSubsessionValueBisMax());
			if(valueBisMin == 0)
				txtSecondaryThresholdMin.setText("");
			else
				txtSecondaryThresholdMin.setText(Integer.toString(valueBisMin));
			if(viewBisMax == 0)
				txtSecondaryThresholdMax.setText("");
			else
				txtSecondaryThresholdMax.setText(Integer.toString(viewBisMax));
		//If it is standard according to heartrate...
		} else if(subsessionModel.getSubsessionType() == 1) {
			refreshScreen(SHOW_STANDARD);
			rbtStandard.setChecked(true); rbtPause.setChecked(false); rbtFree.setChecked(false);
			txtDurationStandard.setText(importDuration(subsessionModel.getDuration()));
			rbtHeartRate.setChecked(true); rbtPower.setChecked(false);
			txtMainThresholdMin.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMin())));
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(subsessionModel.getSubsessionValueMax())));
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
			//Check if secondary threshold is present
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			int valueBisMin = Math.round(subsessionModel.getSubsessionValueBisMin());
			int viewBisMax = Math.round(subsessionModel.getSubsessionValueBisMax());
			if(valueBisMin == 0)
				txtSecondaryThresholdMin.setText("");
			else
				txtSecondaryThresholdMin.setText(Integer.toString(valueBisMin));
			if(viewBisMax == 0)
				txtSecondaryThresholdMax.setText("");
			else
				txtSecondaryThresholdMax.setText(Integer.toString(viewBisMax));
		//If it is a moving pause...
		} else if(subsessionModel.getSubsessionType() == 4) {
			refreshScreen(SHOW_PAUSE);
			rbtStandard.setChecked(false); rbtPause.setChecked(true); rbtFree.setChecked(false);
			txtDurationPause.setText(importDuration(subsessionModel.getDuration()));
			rbtMovingPause.setChecked(true); rbtStandingPause.setChecked(false);
		//If it is a standing pause...
		} else if(subsessionModel.getSubsessionType() == 3) {
			refreshScreen(SHOW_PAUSE);
			rbtStandard.setChecked(false); rbtPause.setChecked(true); rbtFree.setChecked(false);
			txtDurationPause.setText(importDuration(subsessionModel.getDuration()));
			rbtMovingPause.setChecked(false); rbtStandingPause.setChecked(true);
		//If it is a free subsession...
		} else if(subsessionModel.getSubsessionType() == 5) {
			// A free block shows its duration in the pause field, as refreshScreen(SHOW_FREE)
			// makes that box visible.
			refreshScreen(SHOW_FREE);
			rbtStandard.setChecked(false); rbtPause.setChecked(false); rbtFree.setChecked(true);
			txtDurationPause.setText(importDuration(subsessionModel.getDuration()));
		}
	}
	
	//Load data from SESSION_MODEL_SUBSESSION DB
	private void loadSessionModelSubsessionData() {
		// Same mapping as loadSubsessionData, but it reads the session subsession row and
		// re-enables the main threshold fields after refreshScreen.
		SessionModelSubsession sessionModelSub = tdtrainerProviderUtils.getSessionModelSubsession(subId);
		//Load basic data
		txtSubsessionName.setText(sessionModelSub.getName());
		txtSubsessionDescription.setText(sessionModelSub.getDescription());
		//Check if it is standard according to power
		if(sessionModelSub.getSubsessionType() == 2) {
			refreshScreen(SHOW_STANDARD);
			rbtStandard.setChecked(true); rbtPause.setChecked(false); rbtFree.setChecked(false);
			txtDurationStandard.setText(importDuration(sessionModelSub.getDuration()));
			rbtHeartRate.setChecked(false); rbtPower.setChecked(true);
			txtMainThresholdMin.setEnabled(true);
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMin.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMin())));
			txtMainThresholdMax.setEnabled(true);
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMax())));
			imgMainThreshold.setImageResource(R.drawable.ic_power);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_watt));
			//Check if secondary threshold is present
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			int valueBisMin = Math.round(sessionModelSub.getSubsessionValueBisMin());
			int viewBisMax = Math.round(sessionModelSub.getSubsessionValueBisMax());
			if(valueBisMin == 0)
				txtSecondaryThresholdMin.setText("");
			else
				txtSecondaryThresholdMin.setText(Integer.toString(valueBisMin));
			if(viewBisMax == 0)
				txtSecondaryThresholdMax.setText("");
			else
				txtSecondaryThresholdMax.setText(Integer.toString(viewBisMax));
		//If it is standard according to heartrate...
		} else if(sessionModelSub.getSubsessionType() == 1) {
			refreshScreen(SHOW_STANDARD);
			rbtStandard.setChecked(true); rbtPause.setChecked(false); rbtFree.setChecked(false);
			txtDurationStandard.setText(importDuration(sessionModelSub.getDuration()));
			rbtHeartRate.setChecked(true); rbtPower.setChecked(false);
			txtMainThresholdMin.setEnabled(true);
			txtMainThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMin.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMin())));
			txtMainThresholdMax.setEnabled(true);
			txtMainThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			txtMainThresholdMax.setText(Integer.toString(Math.round(sessionModelSub.getSubsessionValueMax())));
			imgMainThreshold.setImageResource(R.drawable.ic_heartrate_blue);
			lblMainThresholdUnit.setText(getResources().getString(R.string.unit_heartrate));
			//Check if secondary threshold is present
			txtSecondaryThresholdMin.setBackgroundColor(getResources().getColor(R.color.white1));
			txtSecondaryThresholdMax.setBackgroundColor(getResources().getColor(R.color.white1));
			int valueBisMin = Math.round(sessionModelSub.getSubsessionValueBisMin());
			int viewBisMax = Math.round(sessionModelSub.getSubsessionValueBisMax());
			if(valueBisMin == 0)
				txtSecondaryThresholdMin.setText("");
			else
				txtSecondaryThresholdMin.setText(Integer.toString(valueBisMin));
			if(viewBisMax == 0)
				txtSecondaryThresholdMax.setText("");
			else
				txtSecondaryThresholdMax.setText(Integer.toString(viewBisMax));
		//If it is a moving pause...
		} else if(sessionModelSub.getSubsessionType() == 4) {
			refreshScreen(SHOW_PAUSE);
			rbtStandard.setChecked(false); rbtPause.setChecked(true); rbtFree.setChecked(false);
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration()));
			rbtMovingPause.setChecked(true); rbtStandingPause.setChecked(false);
		//If it is a standing pause...
		} else if(sessionModelSub.getSubsessionType() == 3) {
			refreshScreen(SHOW_PAUSE);
			rbtStandard.setChecked(false); rbtPause.setChecked(true); rbtFree.setChecked(false);
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration()));
			rbtMovingPause.setChecked(false); rbtStandingPause.setChecked(true);
		//If it is a free subsession...
		} else if(sessionModelSub.getSubsessionType() == 5) {
			refreshScreen(SHOW_FREE);
			rbtStandard.setChecked(false); rbtPause.setChecked(false); rbtFree.setChecked(true);
			txtDurationPause.setText(importDuration(sessionModelSub.getDuration()));
		}
	}
	
	//Import data in seconds, convert to TIME, split into minutes and seconds and visualize
	private String importDuration(int duration) {
		// Because Calendar's hour field wraps at 24, only durations under 86400 s come back
		// intact. For example, 3725 s gives hour 1, minute 2 and second 5, stored as 62 minutes
		// and 5 seconds and shown as "62:05".
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Treats the seconds as an instant after the epoch in UTC and reads back the hour, minute
		// and second fields, hours folded into minutes. For example, 125 becomes minute 2, second 5,
		// and the text "02:05".
		c.setTimeInMillis(duration * 1000);
    	//Set minutes and seconds
    	samplesDurationArr[0] = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    	samplesDurationArr[1] = c.get(Calendar.SECOND);
	    //Build the "mm:ss" text
	    String insertedMinutesStr = Integer.toString(samplesDurationArr[0]);
		String insertedSecondsStr = Integer.toString(samplesDurationArr[1]);
    	// Single digits get a leading zero; three-digit minutes are left as they are.
    	if(insertedMinutesStr.length() == 1)
    		insertedMinutesStr = "0" + insertedMinutesStr;
    	if(insertedSecondsStr.length() == 1)
    		insertedSecondsStr = "0" + insertedSecondsStr;
    	return insertedMinutesStr + ":" + insertedSecondsStr;
	}
	
	//Retrieve duration, converting from minutes and seconds in one integer
	private int retrieveDuration() {
		// Converts the stored minutes and seconds back to seconds; for example, 62 and 5 give
		// 62×60+5 = 3725. An untouched duration gives 0, which the save checks reject.
		return Math.round(samplesDurationArr[0] * 60) + samplesDurationArr[1];
	}
	
	//Called by the duration dialog to store and show the inserted minutes and seconds
	final void communicationDialogToActivity(String insertedMinutesStr,
											 String insertedSecondsStr,
											 EditText editText) {
		// An empty picker field counts as 0, and the picker's text watchers keep each field to
		// plain digits or empty before parseInt runs.
		samplesDurationArr[0] = !insertedMinutesStr.isEmpty() ? Integer.parseInt(insertedMinutesStr) : 0;
		samplesDurationArr[1] = !insertedSecondsStr.isEmpty() ? Integer.parseInt(insertedSecondsStr) : 0;
    	if(insertedMinutesStr.length() == 1)
    		insertedMinutesStr = "0" + insertedMinutesStr;
    	if(insertedSecondsStr.length() == 1)
    		insertedSecondsStr = "0" + insertedSecondsStr;
    	// For example, "7" and "5" become 7 and 5 in the array and "07:05" in the chosen field.
    	editText.setText(insertedMinutesStr + ":" + insertedSecondsStr);
	}
	
	//Dialog to change the values of duration of the sample as a session test
	public static class TimeMinSecPickerDialog extends DialogFragment {
		/**
		 * Same array object as the activity's samplesDurationArr, so it always shows the duration
		 * currently stored there.
		 */
		private int[] samplesDurationArr;
		EditText txtMinutes, txtSeconds, editText;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( getActivity().LAYOUT_INFLATER_SERVICE );
	        View view = inflater.inflate(R.layout.dialog_min_sec_picker, null);
	        txtMinutes = (EditText) view.findViewById(R.id.dialogMinSecPicker_txtMinutes);
	        txtSeconds = (EditText) view.findViewById(R.id.dialogMinSecPicker_txtSeconds);
	        TextWatcher textWatcherMin = createTextWatcher(true);
	        TextWatcher textWatcherSec = createTextWatcher(false);
	        txtMinutes.addTextChangedListener(textWatcherMin);
	        txtSeconds.addTextChangedListener(textWatcherSec);
	        
	        //Recreated by the system without passData, so use the activity's own values
	        if(samplesDurationArr == null)
	        	samplesDurationArr = ((SubsessionModelActivity) getActivity()).samplesDurationArr;
	        //Show the current duration, if any
	        if(samplesDurationArr[0] != 0 || samplesDurationArr[1] != 0) {
	        	// The fields are prefilled only when the stored duration is not 0:00; otherwise
	        	// both stay empty for typing.
	        	String minutesStr = Integer.toString(samplesDurationArr[0]);
		    	String secondsStr = Integer.toString(samplesDurationArr[1]);
		        txtMinutes.setText(minutesStr);
		        txtSeconds.setText(secondsStr);
	        }
	        
	        // Only the OK button writes a result; dismissing the dialog any other way leaves the
	        // stored duration and the field unchanged.
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_duration);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Writes the picked values into the activity's shared array and into the EditText
				// chosen in passData, or the duration field of the checked type when recreated.
				public void onClick(DialogInterface dialog, int which) {
					SubsessionModelActivity parent = (SubsessionModelActivity) getActivity();
					if(editText == null)
						editText = parent.rbtStandard.isChecked() ? parent.txtDurationStandard : parent.txtDurationPause;
					((SubsessionModelActivity)getActivity())
					.communicationDialogToActivity(txtMinutes.getText().toString(),
												   txtSeconds.getText().toString(),
												   editText);
				}
			});
			builder.setView(view);
	        
	        return builder.create();
	    }

	    /**
	     * Must be called right after show, before the dialog is built; it chooses which duration
	     * field receives the result.
	     */
	    public void passData(int[] samplesDurationArr, EditText whichEditText) {
	    	this.samplesDurationArr = samplesDurationArr;
	    	editText = whichEditText;
	    }
	    
	    /**
	     * Returns a watcher for the minutes field or the seconds field; each watcher trims the
	     * text after every change until it matches its pattern.
	     */
	    private TextWatcher createTextWatcher(final boolean forMinutes) {
	    	TextWatcher textWatcher = null;
	    	if(forMinutes == true) {
	    		textWatcher = new TextWatcher() {
		    		@Override
		    		public void onTextChanged(CharSequence s, int start, int before, int count) {       
		    		}
		    
		    		@Override
		    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {       
		    		}
		    
		    		//Drop the last typed character if the minutes are not valid
		    		@Override
		    		public void afterTextChanged(Editable s) {
		    			String name = txtMinutes.getText().toString();
		            	// Minutes must be 0 or 1–99 with no leading zero; for example, "100"
		            	// becomes "10" and "07" becomes "0".
		            	if(!name.isEmpty() && Pattern.matches("(0|[1-9][0-9]?)", name) == false) {
		            		// setText calls this watcher again, so trimming repeats until the text
		            		// is valid; pasting "abc" ends as an empty field.
		            		String trimmedName = name.substring(0, name.length() - 1);
		            		txtMinutes.setText(trimmedName);
		            	}
		    		}
		    	};
	    	} else {
	    		textWatcher = new TextWatcher() {
		    		@Override
		    		public void onTextChanged(CharSequence s, int start, int before, int count) {       
		    		}
		    
		    		@Override
		    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {       
		    		}
		    
		    		//Drop the last typed character if the seconds are not valid
		    		@Override
		    		public void afterTextChanged(Editable s) {
		    			String name = txtSeconds.getText().toString();
		            	// Seconds must be 0–59 with no leading zero; for example, "60" becomes "6"
		            	// and "07" becomes "0".
		            	if(!name.isEmpty() && Pattern.matches("(0|[1-5]?[0-9])", name) == false) {
		            		String trimmedName = name.substring(0, name.length() - 1);
		            		txtSeconds.setText(trimmedName);
		            	}
		    		}
		    	};
	    	}
	    	
	    	return textWatcher;
	    }
	}
	
	/**
	 * Inner class bound to this activity, holding the activity and fragment manager passed in
	 * onCreate; each click opens the help text that matches the button pressed.
	 */
	class SubsessionModelActivityOnClickListener implements OnClickListener {
		Activity activity = null;
		FragmentManager fm;
		/**
		 * Codes that map the four help buttons to their HELP_SUB_MODEL_* constants in
		 * showHelpDialog.
		 */
		final int SHOW_HELP_NAME = 0, SHOW_HELP_DESCRIPTION = 1, SHOW_HELP_TYPE = 2, SHOW_HELP_DETAILS = 3;
		
		SubsessionModelActivityOnClickListener (Activity activity, FragmentManager fm) {
			this.activity = activity;
			this.fm = fm;
		}
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.aEditSubSession_btnHelpSubsName) {
				showHelpDialog(SHOW_HELP_NAME);
			} else if(v.getId() == R.id.aEditSubSession_btnHelpSubsDescription) {
				showHelpDialog(SHOW_HELP_DESCRIPTION);
			} else if(v.getId() == R.id.aEditSubSession_btnHelpSubsType) {
				showHelpDialog(SHOW_HELP_TYPE);
			} else if(v.getId() == R.id.aEditSubSession_btnHelpSubsDetails) {
				showHelpDialog(SHOW_HELP_DETAILS);
			}
		}
		
		private void showHelpDialog(int choice) {
			// A new help dialog is created only when none with this tag is showing, so rapid taps
			// do not stack several help dialogs.
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);
				
				//Create dialogs
				HelperDialog myHelperDialog = new HelperDialog();
		    	switch(choice) {
		    	case SHOW_HELP_NAME:
		    		myHelperDialog.passData(activity, Constants.HELP_SUB_MODEL_NAME);
		    		break;
		    	case SHOW_HELP_DESCRIPTION:
		    		myHelperDialog.passData(activity, Constants.HELP_SUB_MODEL_DESCRIPTION);
		    		break;
		    	case SHOW_HELP_TYPE:
		    		myHelperDialog.passData(activity, Constants.HELP_SUB_MODEL_TYPE);
		    		break;
		    	case SHOW_HELP_DETAILS:
		    		myHelperDialog.passData(activity, Constants.HELP_SUB_MODEL_DETAILS);
		    		break;
		    	}
		    	// The tag here is what the lookup above finds on the next tap.
		    	myHelperDialog.show(ft, "helper_dialog");
			}		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates an empty menu, so the action bar shows only the home-as-up control enabled in
		// onCreate.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				backActivity();
				break;
			default:
				break;
		}
		// Returns true for every item, so no item selection is passed on to the base class.
		return true;
	}
	
}
