/*
 * Builds the screen where the user sets up a new test: power or speed, Conconi or Mader method,
 * acquisition mode, equipment, pause, sample count, start and step values, and a per-sample
 * duration. Radio-group and spinner listeners store each choice in fields and show or hide the
 * matching views. The duration comes from TestMinSecPickerDialog, whose OK listener calls
 * communicationDialogToActivity to fill samplesDurationArr and the read-only duration field.
 * launchNewTest reads all of this state, checks it, converts speeds to m/s and inserts a Test
 * through the provider. It then opens the insert, execute or Elite screen with the new test id.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class TestSetupActivity extends SherlockFragmentActivity
{
	private static final String TAG = "SPH." + TestSetupActivity.class.getSimpleName();
	
	// Same object as this, kept so the anonymous listeners and helpers below can use the activity
	// as a Context.
	private Activity activity;
	
	private TDTrainerProviderUtils tdtProviderUtils;
	
	// 0 selects km/h labels and the km/h-to-m/s factor; any other value selects mph.
	private int measureUnits;
	private int sdkLevel;
	// Read with a default of -1 when unset. A level of 2 or more hides the pay panel and enables
	// the Mader option.
	private int accountLevel;
	
	private EditText txtStartValue;
	private TextView lblStartValueUnits;
	private EditText txtStepValue;
	private RelativeLayout layDividerPause;
	private TextView lblPause;
	private TextView lblStepValueUnits;
	private EditText txtSamplesCount;
	private EditText txtSamplesDuration;
	private EditText txtEliteSpeedRef; 
	private TextView lblEliteSpeedRefUnits; 
	private LinearLayout layRowDowner;
	private RelativeLayout layEquipment;
	private RelativeLayout layMaderPay;
	private Calendar mSamplesDuration;
		
	private ImageButton btnHelpTypology;
	private ImageButton btnHelpType;
	private ImageButton btnHelpEquipment;
	private ImageButton btnHelpData;
	private ImageButton btnHelpPause;
	private ImageButton btnHelpExecute;
	
	private RadioButton rbtPower;
	private RadioButton rbtSpeed;
	private RadioButton rbtConconi;
	private RadioButton rbtMader;
	private RadioButton rbtExecute;
	private RadioButton rbtInsert;
	private RadioButton rbtElite;
	
	private RadioGroup rdgTestDataAcquisition;
	private RadioGroup rdgTestType;
	private RadioGroup rdgTestMethod;
	
	// Both start true and change only through the radio-group listeners. testMethodConconi can
	// only change when the account level is 2 or more, because its listener is attached only then.
	private boolean testMethodConconi = true, testTypePower = true;
	// acquisitionMode starts at 0, which is DO_EXECUTE, until the acquisition group reports a
	// change.
	private final int DO_EXECUTE = 0;
	private final int DO_INSERT = 1;
	private final int DO_ELITE = 2;
	private int acquisitionMode = 0;
	// -1 means manual, 0 means no pause, and any other value is the number parsed from the
	// selected spinner text.
	private int pauseDuration = 0;
	// Holds [minutes, seconds]. It is shared by reference with the picker through passData and
	// written by communicationDialogToActivity. Both entries stay 0 until the picker is confirmed,
	// so retrieveDuration returns 0 and launchNewTest refuses to start.
	private int[] samplesDurationArr = new int[2];
	
	private Spinner spnrEquipment;
	private ArrayAdapter<CharSequence> adapterEquip;
	private CharSequence[] equipName;
	// Parallel to equipName and to the spinner positions. Slot 0 holds -1, the same value
	// chosenEquipmentConfiguration starts with, and launchNewTest treats -1 as no equipment
	// chosen.
	private int[] equipIds;
	private int chosenEquipmentConfiguration = -1;
	
	private Spinner spnrPause;
	private ArrayAdapter<CharSequence> adapterPause;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_test_setup);
		activity = this;
		
		accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
		
		sdkLevel = android.os.Build.VERSION.SDK_INT;
		// Up navigation is enabled here and handled in onOptionsItemSelected, which leads to
		// backActivity.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//Create here your ContentProvider Helper:
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		
		txtStartValue = (EditText) findViewById(R.id.aTestSetup_txtStartOffsetValue);
		lblStartValueUnits = (TextView) findViewById(R.id.aTestSetup_lblStartOffsetUnit);
		txtStepValue = (EditText) findViewById(R.id.aTestSetup_txtStepValue);
		layDividerPause = (RelativeLayout) findViewById(R.id.aTestSetup_rDivisorPause);
		lblPause = (TextView) findViewById(R.id.aTestSetup_lblPause);
		lblStepValueUnits = (TextView) findViewById(R.id.aTestSetup_lblStepValueUnit);
		txtSamplesCount = (EditText) findViewById(R.id.aTestSetup_txtSamplesCount);
		txtSamplesDuration = (EditText) findViewById(R.id.aTestSetup_txtSamplesDuration);
		txtEliteSpeedRef = (EditText) findViewById(R.id.aTestSetup_txtEliteSpeedRef);
		lblEliteSpeedRefUnits = (TextView) findViewById(R.id.aTestSetup_txtEliteSpeedRefUnit);
		layRowDowner = (LinearLayout) findViewById(R.id.aTestSetup_lRowDowner);
		layMaderPay = (RelativeLayout) findViewById(R.id.aTestSetup_layMaderPay);
		layEquipment = (RelativeLayout) findViewById(R.id.aTestSetup_layEquip);
		spnrEquipment = (Spinner) findViewById(R.id.aTestSetup_spnrEquipment);
		btnHelpTypology = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestTypology);
		btnHelpType = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestType);
		btnHelpEquipment = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestEquipment);
		btnHelpData = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestData);
		btnHelpPause = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestPause);
		btnHelpExecute = (ImageButton) findViewById(R.id.aTestSetup_btnHelpTestExecute);

		
		// The Elite reference speed is always a speed, so its unit label depends only on the
		// measure-unit preference.
		if (measureUnits == 0)
				lblEliteSpeedRefUnits.setText(R.string.unit_kilometer_per_hour);
		else 
				lblEliteSpeedRefUnits.setText(R.string.unit_mile_per_hour);

		
		// The field cannot take keyboard focus, so a tap goes to the click listener below and
		// opens the picker instead of the keyboard.
		txtSamplesDuration.setFocusable(false);

		txtSamplesDuration.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Any fragment already tagged "dialog" is removed in the same transaction, so at
				// most one picker is shown. The back-stack entry lets Back close the picker.
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null)
					ft.remove(prev);
				ft.addToBackStack(null);

				// Create and show the dialog.
				TestMinSecPickerDialog myTimePicker = new TestMinSecPickerDialog();
				myTimePicker.show(ft, "dialog");
				// show only schedules the transaction, so onCreateDialog runs after this handler
				// returns and already sees the array. The picker reads the live array, not a copy.
				myTimePicker.passData(samplesDurationArr);   
			}
		});
		
		rbtPower = (RadioButton) findViewById(R.id.aTestSetup_rbtPower);
		rbtSpeed = (RadioButton) findViewById(R.id.aTestSetup_rbtSpeed);
		rbtConconi = (RadioButton) findViewById(R.id.aTestSetup_rbtConconi);
		rbtMader = (RadioButton) findViewById(R.id.aTestSetup_rbtMader);
		rbtExecute = (RadioButton) findViewById(R.id.aTestSetup_rbtExecute);
		rbtInsert = (RadioButton) findViewById(R.id.aTestSetup_rbtInsert);
		rbtElite = (RadioButton) findViewById(R.id.aTestSetup_rbtElite);
		
		// Converts dp to pixels with densityDpi/160. At 320 dpi, 15 dp gives 30 px and 40 dp gives
		// 80 px. The larger inset applies below API 17.
		int px = 0;
		if(sdkLevel >= 17) {
			px = Math.round(15*(activity.getResources().getDisplayMetrics().densityDpi/160f));
		} else {
			px = Math.round(40*(activity.getResources().getDisplayMetrics().densityDpi/160f));
		}
		// Only the left padding changes. Top, right and bottom are copied from rbtInsert, which is
		// set last so its own values are read before it changes.
		rbtPower.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtSpeed.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtConconi.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtMader.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtExecute.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtInsert.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());
		rbtElite.setPadding(px, rbtInsert.getPaddingTop(), rbtInsert.getPaddingRight(), rbtInsert.getPaddingBottom());



		rdgTestDataAcquisition = (RadioGroup) findViewById(R.id.aTestSetup_rdgExecuteTest);
		rdgTestDataAcquisition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Compares the view found for checkedId with the stored button by identity. Any
				// button other than execute or insert counts as Elite.
				if (rbtExecute == (RadioButton)findViewById(checkedId))	{
					acquisitionMode = DO_EXECUTE;
					layDividerPause.setVisibility(View.VISIBLE);
					// spnrPause is assigned further down in onCreate. This listener only runs on
					// later check changes, by which time the field is set.
					spnrPause.setVisibility(View.VISIBLE);
					lblPause.setVisibility(View.VISIBLE);
					rbtSpeed.setVisibility(View.VISIBLE);
					layRowDowner.setVisibility(View.GONE);
				} else if (rbtInsert == (RadioButton)findViewById(checkedId)) {
					acquisitionMode = DO_INSERT;
					layDividerPause.setVisibility(View.GONE);
					spnrPause.setVisibility(View.GONE);
					lblPause.setVisibility(View.GONE);
					rbtSpeed.setVisibility(View.VISIBLE);
					layRowDowner.setVisibility(View.GONE);
				} else {
					acquisitionMode = DO_ELITE;
					layDividerPause.setVisibility(View.VISIBLE);
					spnrPause.setVisibility(View.VISIBLE);
					lblPause.setVisibility(View.VISIBLE);
					rbtSpeed.setVisibility(View.GONE);
					// Elite mode hides the speed option and forces power. If speed was checked,
					// this fires the type-group listener, which switches the units to watts and
					// sets testTypePower to true.
					rbtPower.setChecked(true);
					layRowDowner.setVisibility(View.VISIBLE);
				}
			}
		});

		rdgTestType = (RadioGroup) findViewById(R.id.aTestSetup_rdgTestType);
		rdgTestType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Power shows watt units and hides the equipment row. Speed shows km/h or mph and
				// shows the equipment row, because speed tests get testLocation 2 and need
				// equipment at launch.
				if (rbtPower == (RadioButton)findViewById(checkedId))
				{
					lblStartValueUnits.setText(R.string.unit_watt);
					lblStepValueUnits.setText(R.string.unit_watt);
					layEquipment.setVisibility(View.GONE);
					testTypePower = true;
				}
				else
				{
					if (measureUnits == 0)
					{
						lblStartValueUnits.setText(R.string.unit_kilometer_per_hour);
						lblStepValueUnits.setText(R.string.unit_kilometer_per_hour);
					}
					else
					{
						lblStartValueUnits.setText(R.string.unit_mile_per_hour);
						lblStepValueUnits.setText(R.string.unit_mile_per_hour);
					}
					layEquipment.setVisibility(View.VISIBLE);
					testTypePower = false;
				}
			}
		});
		
		// Below level 2 the pay panel is shown, and tapping it opens PayDialog with argument 1.
		if(accountLevel >= 2) {
			layMaderPay.setVisibility(View.GONE);
		} else {
			layMaderPay.setVisibility(View.VISIBLE);
			layMaderPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new PayDialog(activity, 1).show();
				}
			});
		}
		
		rdgTestMethod = (RadioGroup) findViewById(R.id.aTestSetup_rdgTestTypology);
		// Below level 2 the Mader button is disabled and no listener is attached, so
		// testMethodConconi stays true.
		if(accountLevel >= 2) {
			rbtMader.setEnabled(true);
			rdgTestMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (rbtConconi == (RadioButton)findViewById(checkedId))
						testMethodConconi = true;
					else
						testMethodConconi = false;
				}
			});
		} else {
			rbtMader.setEnabled(false);
		}
		
		////////
		// Ottengo configurazioni
		List<Equipment> equipments = tdtProviderUtils.getAllEquipmentsByType(2);
		// Both arrays are one longer than the list so that position 0 can be the "-" placeholder.
		// With 3 equipments the spinner holds 4 entries, and positions 1 to 3 map to their ids.
		equipName = new String[equipments.size()+1];
		equipIds = new int[equipments.size()+1];
		equipName[0] = "-";
		equipIds[0] = -1;
		
		int i = 1;
		for (Equipment equipment: equipments) {
			equipName[i] = equipment.getName();
			// The provider id is narrowed to int to fit equipIds and chosenEquipmentConfiguration.
			equipIds[i++] = (int) equipment.getId();
		}
		
		// Crea l'adattatore e gli indica di usare un layout standard
		adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
		// Specifica quale layout deve usare per elencare le scelte
		adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		// Applica l'adattatore al nostro spinner
		spnrEquipment.setAdapter(adapterEquip);
		spnrEquipment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id)
	        {
	        	// Works because equipIds and the adapter share positions. Position 0 sets -1
	        	// again.
	        	chosenEquipmentConfiguration = equipIds[position];
	        }
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 	{} // do nothing
	    });
		
		////////////////////
		////////////////////
		spnrPause = (Spinner) findViewById(R.id.aTestSetup_spnrPause);
		// Crea l'adattatore e gli indica di usare un layout standard
		adapterPause = ArrayAdapter.createFromResource(this, R.array.test_samples_pause_values, android.R.layout.simple_spinner_item);
		// Specifica quale layout deve usare per elencare le scelte
		adapterPause.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		// Applica l'adattatore al nostro spinner
		spnrPause.setAdapter(adapterPause);
		spnrPause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View selectedField, int position, long id)
		        {
		        	// Compares the selected label with string resources. Manual gives -1 and none
		        	// gives 0. Every other entry, including the ones matching the short and medium
		        	// labels, goes through Integer.parseInt, so those array entries need to be
		        	// plain digits.
		        	String pauseDurationStr = parent.getSelectedItem().toString();
		        	if (pauseDurationStr.equals(getString(R.string.test_setup_pause_manual)))
		        	{
		        		pauseDuration = -1;
		        	}
		        	else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_no)))
		        	{
		        		pauseDuration = 0;
		        	}
		        	else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_short)))
		        	{
		        		pauseDuration = Integer.parseInt(pauseDurationStr);
		        	}
		        	else if (pauseDurationStr.equals(getString(R.string.test_setup_pause_medium)))
		        	{
		        		pauseDuration = Integer.parseInt(pauseDurationStr);
		        	}
		        	else
		        	{
		        		pauseDuration = Integer.parseInt(pauseDurationStr);
		        	}
		        	
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) 	{} // do nothing
		    });
		////////////////////
		////////////////////
		
		setupHelpButtonsListeners();
		
		mSamplesDuration = new GregorianCalendar();
		mSamplesDuration.set(Calendar.HOUR_OF_DAY, 00);
		mSamplesDuration.set(Calendar.MINUTE, 30);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up goes to the same history list as the Back button.
			case android.R.id.home: // Respond to the action bar's Up/Home button
				backActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Replaces the default Back behaviour, so leaving always opens the test history list and
	// finishes this screen.
	@Override
	public void onBackPressed()
	{
		backActivity();
	}

	// One listener serves all six help buttons and tells them apart by view id.
	private void setupHelpButtonsListeners()
	{
		TestSetupOnClickListener tsOnClickListener = new TestSetupOnClickListener(activity, getSupportFragmentManager());
		
		btnHelpTypology.setOnClickListener(tsOnClickListener);
		btnHelpType.setOnClickListener(tsOnClickListener);
		btnHelpEquipment.setOnClickListener(tsOnClickListener);
		btnHelpData.setOnClickListener(tsOnClickListener);
		btnHelpPause.setOnClickListener(tsOnClickListener);
		btnHelpExecute.setOnClickListener(tsOnClickListener);
	}
	
	public void onStartButton(View view)
	{
		launchNewTest();
	}
	
	private void launchNewTest()
	{
		// Total seconds from the picker. For example, 1 min 30 s gives 90.
		int duration = retrieveDuration();
		String startValStr = txtStartValue.getText().toString();
		String stepValStr = txtStepValue.getText().toString();
		String samplesCountStr = txtSamplesCount.getText().toString();
		
		// A duration of 0 means the picker was never confirmed or 0:00 was entered. Fields are
		// only checked for emptiness here; non-numeric text is rejected with a toast below.
		if ( duration == 0	|| startValStr.isEmpty() || stepValStr.isEmpty() || samplesCountStr.isEmpty())
		{
			Toast.makeText(this, R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
		}
		else
		{
			int samplesCount;
			float samplesOffset;
			float samplesIncrement;
			try {
				// If any of the three fields is not a number, a toast is shown and the method
				// returns before anything is stored.
				samplesCount = Integer.valueOf(txtSamplesCount.getText().toString());
				samplesOffset = Float.valueOf(txtStartValue.getText().toString());
				samplesIncrement = Float.valueOf(txtStepValue.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				return;
			}
			// Computes the same value as duration above, since samplesDurationArr has not changed
			// in between.
			int samplesDuration = retrieveDuration();
			byte testType; 
			
			// Codes stored in Test: power is 2, speed is 1. Below, testMode is 1 for Conconi and 2
			// otherwise, and testLocation is 2 for speed and 1 for power.
			if (testTypePower)
				testType = 2;
			else
				testType = 1;
			
			byte testMode;
			if (testMethodConconi)
				testMode = 1;
			else
				testMode = 2;
			
			// Creation time in seconds.
			long createTimestamp = SystemUtils.getCurrentTimeSecs();
			
			byte testLocation;
			if (testType == 1)
				testLocation = 2;
			else
			{
				testLocation = 1;
			}
			
			
			// Codice Elite
			String speedRefTxt = txtEliteSpeedRef.getText().toString(); 
			float speedRef;
			
			// For example, 36 km/h gives 10 m/s, and 20 mph gives about 8.94 m/s.
			if(!speedRefTxt.isEmpty()) {
				double speedValue;
				try {
					speedValue = Float.valueOf(speedRefTxt);
				} catch (NumberFormatException e) {
					speedValue = 0;
				}
				speedRef = (float) ((measureUnits==0 ? 1/3.6 : 0.4470400004105615)*speedValue); //km/h -> m/s oppure: mph -> m/s
			} else 
				speedRef = 0;
					

			// Fewer than 5 samples are rejected before any range check.
			if (samplesCount < 5) // check the number of samples/results
			{
				Toast.makeText(this, R.string.test_setup_failed_samples, Toast.LENGTH_LONG).show();
			}
			else
			{
				// check start value + increments
				float finalSampleValue = samplesOffset + (samplesCount-1)*samplesIncrement;
				// Checked in the units the user typed. The last sample is the offset plus (count -
				// 1) steps, e.g. 100 + 9 × 25 = 325 for 10 samples. The Elite limit below is 27.8
				// m/s, about 100 km/h. A blank or unreadable reference speed counts as 0, which Elite mode
				// rejects.
				if((samplesOffset > 1300) || (samplesOffset < 0) || (finalSampleValue > 1300))
					Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				else if (testLocation == 2 && chosenEquipmentConfiguration == -1) {
					// A speed test without equipment shows the warning alert and an
					// incomplete-entry toast, and nothing is saved.
					showMissingEquipmentAlert();
					Toast.makeText(this, R.string.various_incomplete_entry, Toast.LENGTH_LONG).show();
				}
				else if (acquisitionMode != DO_INSERT && acquisitionMode != DO_EXECUTE && acquisitionMode != DO_ELITE)
					Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				else if (acquisitionMode == DO_ELITE && (speedRef > 27.8 || speedRef <= 0))
					Toast.makeText(this, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				
				else {
					// From here on, every check has passed and the test is created.
					Log.i(TAG, "All parameters accepted. Starting the new test...");
					
					// Only speed tests are converted to m/s for storage, with the same factors as
					// the reference speed. For example, a 20 km/h offset is stored as about 5.56.
					// Power values stay in watts.
					if(testType == 1) {
						if(measureUnits == 0) {
							samplesOffset = (float) (samplesOffset * (1/3.6));
							samplesIncrement = (float) (samplesIncrement * (1/3.6));
						}
						else {
							samplesOffset = (float) (samplesOffset * 0.4470400004105615);
							samplesIncrement = (float) (samplesIncrement * 0.4470400004105615);
						}
					}
					
					Test test = new Test(testType, testMode, samplesCount, samplesDuration, samplesOffset, samplesIncrement, 
							createTimestamp, pauseDuration, testLocation, chosenEquipmentConfiguration);
					
					Log.e(TAG, "Configured the new test: " + test.toString());

					
					// The provider returns a Uri whose last path segment is the new row id, and
					// that id is parsed as a long.
					Uri uri = tdtProviderUtils.insertTest(test);
					long testId = Long.valueOf(uri.getLastPathSegment());

					
					// ELITE TEST CODE
					if(acquisitionMode == DO_ELITE) {
						// Stored in m/s so the Elite screen can read it from preferences.
						PrefUtils.setFloat(activity, R.string.elite_test_speed_ref_key, speedRef); //Velocità di riferimento in m/s
						Log.e("XXX", "Salvo la velocit\u00c3\u00a0 di riferimento: " + speedRef); 
					} 
					
					// For speed tests, the chosen equipment record is loaded, given the new test
					// id and written back.
					if (testLocation == 2)
					{
						Equipment equipment =  tdtProviderUtils.getEquipment(chosenEquipmentConfiguration);
						equipment.setTestOutdoorId(testId);
						tdtProviderUtils.updateEquipment(equipment);
					}
					
					// Insert and execute receive the id under the extra key
					// "ch.bribedex.sphmtb.extra.testId", Elite under "ID". Each branch finishes
					// this screen, so Back does not return to setup.
					if(acquisitionMode == DO_INSERT) {
						Intent intent = new Intent(this, TestInsertSamplesListActivity.class);
						intent.putExtra("ch.bribedex.sphmtb.extra.testId", testId);
						startActivity(intent);
						finish();
					} 
					else if (acquisitionMode == DO_EXECUTE) {
						Intent intent = new Intent(this, MainTestActivity.class);
						intent.putExtra("ch.bribedex.sphmtb.extra.testId", testId);
						startActivity(intent);
						finish();
					}
					else {
						Intent intent = new Intent(this, MainEliteTestActivity.class);
						intent.putExtra("ID", testId);
						startActivity(intent);
						finish();
					}
				}
			}
		}
	}

	private void backActivity()
	{
		// Opens the shared list activity with "TestHistory" as the destination and closes this
		// screen.
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
	 * @return
	 * 		The duration time in seconds.
	 */
	private int retrieveDuration()
	{
		// Minutes times 60 plus seconds. For example, [2, 5] gives 125.
		return Math.round((samplesDurationArr[0] * 60)) + samplesDurationArr[1];
	}
	
	// Called by the picker's OK listener. An empty string counts as 0 in the stored array. For
	// display, a one-digit part gets a leading zero: "5" and "7" show as "05:07", and "12" and "5"
	// show as "12:05".
	final void communicationDialogToActivity(String insertedMinutesStr, String insertedSecondsStr)
	{
		samplesDurationArr[0] = (!insertedMinutesStr.isEmpty()) ? Integer.parseInt(insertedMinutesStr) : 0;
		samplesDurationArr[1] = (!insertedSecondsStr.isEmpty()) ? Integer.parseInt(insertedSecondsStr) : 0;
		
		// Construct the minutes:seconds String
		if (insertedMinutesStr.length() == 1)
			insertedMinutesStr = "0" + insertedMinutesStr;
		if (insertedSecondsStr.length() == 1)
			insertedSecondsStr = "0" + insertedSecondsStr;
		
		String timeStr = insertedMinutesStr + ":" + insertedSecondsStr;
		
		txtSamplesDuration.setText(timeStr);		
	}
	
	// Its fields are package-visible so the minutes and seconds watchers and the OK listener can
	// read and rewrite them.
	public static class TestMinSecPickerDialog extends DialogFragment
	{
		EditText txtMinutes;
		EditText txtSeconds;

		private int[] samplesDurationArr;
		
		@Override
		@SuppressLint("InflateParams") 
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Get the layout inflater 
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_min_sec_picker, null);
			
			txtMinutes = (EditText) layout.findViewById(R.id.dialogMinSecPicker_txtMinutes);
			txtSeconds = (EditText) layout.findViewById(R.id.dialogMinSecPicker_txtSeconds);
			
			TextWatcher textWatcherMin = createTextWatcher(true);
			TextWatcher textWatcherSec = createTextWatcher(false);
			
			// The watchers are attached before any prefill, so prefilled text is also checked
			// against the 0 to 59 range.
			txtMinutes.addTextChangedListener(textWatcherMin);
			txtSeconds.addTextChangedListener(textWatcherSec);
			
			// Prefills only when both stored minutes and seconds are non-zero. A stored 2:00 or
			// 0:45 opens with empty fields.
			if (samplesDurationArr != null && samplesDurationArr[0] != 0 && samplesDurationArr[1] != 0)
			{
				String minutesStr = Integer.toString(samplesDurationArr[0]);
				String secondsStr = Integer.toString(samplesDurationArr[1]);
				txtMinutes.setText(minutesStr);
				txtSeconds.setText(secondsStr);
			}
			
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_duration)
				   .setPositiveButton(android.R.string.ok, new TestMinSecPickerOkListener(this));
			builder.setView(layout);
			return builder.create();
			
		}
		
		/**
		 * Keeps the caller's array reference. The dialog only reads it, and writes to it go
		 * through the activity.
		 */
		public void passData(int[] samplesDurationArr)
		{
			this.samplesDurationArr = samplesDurationArr;
		}
		
		/**
		 * 
		 * @param forMinutes
		 * 			If the watcher should be for minutes (if true) or for seconds (if false).
		 * @return
		 * 			The TextWatcher just created.
		 */
		private TextWatcher createTextWatcher(boolean forMinutes)
		{
			TextWatcher watcher;
			
			// True gives the minutes watcher and false the seconds watcher. Both clamp their field
			// to 0 to 59.
			if (forMinutes)
				watcher = new TestMinutesWatcher(this);
			else
				watcher = new TestSecondsWatcher(this);
			
			return watcher;
		}
		
	}
	
	// Inner click listener for the help buttons. It turns each button id into one of the local
	// codes, then into a help constant for HelperDialog.
	class TestSetupOnClickListener implements View.OnClickListener
	{
		Activity activity = null;
		FragmentManager fm;
		
		final int SHOW_HELP_TYPOLOGY = 1;
		final int SHOW_HELP_TYPE = 2;
		final int SHOW_HELP_EQUIPMENT = 3;
		final int SHOW_HELP_DATA = 4;
		final int SHOW_HELP_PAUSE = 5;
		final int SHOW_HELP_EXECUTE = 6;
		
		TestSetupOnClickListener(Activity activity, FragmentManager fm)
		{
			this.activity = activity;
			this.fm = fm;
		}
		
		@Override
		public void onClick(View v)
		{
			// A click from any view with another id does nothing.
			if (v.getId() == R.id.aTestSetup_btnHelpTestTypology)    		 	showHelpDialog(SHOW_HELP_TYPOLOGY);
			else if (v.getId() == R.id.aTestSetup_btnHelpTestType) 		showHelpDialog(SHOW_HELP_TYPE);
			else if (v.getId() == R.id.aTestSetup_btnHelpTestEquipment)  showHelpDialog(SHOW_HELP_EQUIPMENT);
			else if (v.getId() == R.id.aTestSetup_btnHelpTestData)		showHelpDialog(SHOW_HELP_DATA);
			else if (v.getId() == R.id.aTestSetup_btnHelpTestPause)		showHelpDialog(SHOW_HELP_PAUSE);
			else if (v.getId() == R.id.aTestSetup_btnHelpTestExecute)    showHelpDialog(SHOW_HELP_EXECUTE);
		}
		
		private void showHelpDialog(int choice)
		{
			// If a dialog tagged "helper_dialog" is already present, the click is ignored, so help
			// dialogs never stack.
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null)
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);
				HelperDialog myHelperDialog = new HelperDialog();
				// A code outside 1 to 6 matches no case and shows the dialog without passData
				// being called.
				switch (choice)
				{
					case SHOW_HELP_TYPOLOGY:
						myHelperDialog.passData(activity, Constants.HELP_TEST_TYPOLOGY);
						break;
					case SHOW_HELP_TYPE:
						myHelperDialog.passData(activity, Constants.HELP_TEST_TYPE);
						break;
					case SHOW_HELP_EQUIPMENT:
						myHelperDialog.passData(activity, Constants.HELP_TEST_EQUIPMENT);
						break;
					case SHOW_HELP_DATA:
						myHelperDialog.passData(activity, Constants.HELP_TEST_DATA);
						break;
					case SHOW_HELP_PAUSE:
						myHelperDialog.passData(activity, Constants.HELP_TEST_PAUSE);
						break;
					case SHOW_HELP_EXECUTE:
						myHelperDialog.passData(activity, Constants.HELP_TEST_EXECUTE);
						break;
				}
				myHelperDialog.show(ft, "helper_dialog");
			}
		}

	}
	
	// Warns that a speed test needs equipment. The message resource is rendered as HTML, and OK
	// only closes the alert.
	public void showMissingEquipmentAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.various_warning));
        builder.setMessage(Html.fromHtml(getString(R.string.warning_test_setup_missing_equipment)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        
        builder.show();
    } 
}
