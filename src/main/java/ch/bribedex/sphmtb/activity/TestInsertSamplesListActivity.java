/*
 * Lets the user enter heart rate and lactic acid for each sample of one test and set the test's
 * start date and time. On a fresh start it first inserts one empty sample row per sample of the
 * test. It then lists that test's samples from a cursor ordered by _id. Tapping a row opens a
 * heart-rate-only dialog when the test mode is 1, and otherwise a dialog for lactic acid and heart
 * rate; both write back through updateTestSample. The date and time pickers keep dateTest and the
 * stop-time text current. Save, back and home-up all turn dateTest into start and stop timestamps,
 * mark the test unsynchronized and return to MultiListActivity.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The "HH:mm" and "dd/MM/yyyy" formatters below are built without a Locale, and this annotation
 * silences the lint check for that.
 */
@SuppressLint("SimpleDateFormat")
public class TestInsertSamplesListActivity extends SherlockFragmentActivity {
	
	/**
	 * Holds this activity for the anonymous listeners, which use it as a Context and cast it when
	 * handing it to the dialogs.
	 */
	private Activity activity;
	
	/**
	 * Holds a TestSampleCursorAdapter; onDestroy casts it back to SimpleCursorAdapter to close its
	 * cursor.
	 */
	private ListAdapter mAdapter;
	private ListView listView;
	
	private TextView txtTestModel;
	private TextView txtOffset;
	private TextView txtIncrementValue;
	private EditText txtInsertDate;
	private EditText txtInsertStartTime;
	private EditText txtStopTime;
	private Button btnSave;
	
	/**
	 * Read from the intent extra; it selects the samples shown and the test row whose timestamps
	 * are written.
	 */
	private long testId;
	/**
	 * The value 2 makes sample values display as power, and any other value as speed, both here
	 * and in the row adapter.
	 */
	private int testType;
	/**
	 * Set from preferences in onCreate and passed to formatSpeed by the row adapter.
	 */
	private int measureUnits = 0;
	// year, month (1-12), day, hour, minute of the test start
	private int[] dateTest = new int[5];
	private Test test;
	
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	
	/**
	 * getView reads these names by position, from[2] to from[5], so reordering the array changes
	 * which column fills which view.
	 */
	private final static String[] TestSamplesUiBindFrom = {
			"_id", 
			"sample_interval",
 			"sample_index",
			"heart_rate",
			"lactic_acid",
			"sample_value"};
	
	/**
	 * getView uses these IDs by their own position: sample number, lactic acid, heart rate, value
	 * text and value icon. They are not paired index for index with the column names.
	 */
	private final static int[] TestSamplesUiBindTo = {
			R.id.rTestSample_txtSampleNumber, 
			R.id.rTestSample_txtAcidLactic,
			R.id.rTestSample_txtHeartRate,
			R.id.rTestSample_txtSampleValue,
			R.id.rTestSample_imgSampleValue };
	
	/**
	 * Sample IDs ordered by _id, the same order as the list cursor, so a list position maps
	 * directly to a sample ID.
	 */
	private List<Long> testSamplesId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_insert_samples_list);
        
        activity = this;
        
    	// Get the Model in charge of the content of database
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        
		// Fetch arguments from intent
        testId = getIntent().getExtras().getLong("ch.bribedex.sphmtb.extra.testId");		
		
		// Samples are inserted only when there is no saved state, so recreating the activity after
		// rotation does not insert a second set.
		if (savedInstanceState == null)
			createEmptySamples();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        // Read before any row is bound, because the adapter's getView uses this field.
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
    	
    	txtInsertDate = (EditText)findViewById(R.id.aTestInsertSamples_txtDate);
    	txtTestModel = (TextView)findViewById(R.id.aTestInsertSamples_txtTestModel);
    	txtInsertStartTime = (EditText)findViewById(R.id.aTestInsertSamples_txtStartTime);
    	txtStopTime = (EditText)findViewById(R.id.aTestInsertSamples_txtStopTime);
    	txtOffset = (TextView)findViewById(R.id.aTestInsertSamples_txtOffset);
    	txtIncrementValue = (TextView)findViewById(R.id.aTestInsertSamples_txtIncrement);
   	
    	btnSave = (Button)findViewById(R.id.aTestInsertSamples_btnSave);
    	
        // Disable keyboard
    	txtInsertDate.setFocusable(false);
    	// With focus disabled, taps on the date and start-time fields reach the click listeners
    	// below, which open pickers.
    	txtInsertStartTime.setFocusable(false);
    	
    	// Read the info of test
    	test = tdTrainerProviderUtils.getTest(testId); 
    	
    	// The start time defaults to the current time of day.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm"); 		
		txtInsertStartTime.setText(sdf.format(SystemUtils.getCurrentTimeMillis()));
		
		// The fixed offsets rely on the "HH:mm" shape. For "09:45", substring(0,2) gives 9 and
		// substring(3,5) gives 45.
		dateTest[3] = Integer.parseInt(txtInsertStartTime.getText().toString().substring(0, 2));			
		dateTest[4] = Integer.parseInt(txtInsertStartTime.getText().toString().substring(3, 5));			
		
		// After that write the stop time
		int startTime = dateTest[3] * 60 * 60 + dateTest[4] * 60;
		// The start is in seconds since midnight, plus samples count times samples duration. For
		// 09:45 that is 35100; 10 samples of 180 add 1800, giving 36900. Only the first five
		// characters of the formatted value are shown.
		String stime = StringUtils.formatCronoTime(startTime + test.getSamplesCount() * test.getSamplesDuration());
		txtStopTime.setText(stime.substring(0, 5));
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy"); 		
		txtInsertDate.setText(sdfDate.format(SystemUtils.getCurrentTimeMillis()));
		
		// These offsets follow "dd/MM/yyyy": the year is chars 6-10, the month chars 3-5 and the
		// day chars 0-2. The month stays 1-12 here.
		dateTest[0] = Integer.parseInt(txtInsertDate.getText().toString().substring(6, 10));			
		dateTest[1] = Integer.parseInt(txtInsertDate.getText().toString().substring(3, 5));			
		dateTest[2] = Integer.parseInt(txtInsertDate.getText().toString().substring(0, 2));					
		
		// The same mode check also decides which sample dialog a row tap opens.
		txtTestModel.setText(test.getTestMode() == 1 ? R.string.test_list_method_conconi : R.string.test_list_method_mader);
		
		testType = test.getTestType();

		// Test type 2 is shown as power and any other type as speed, as in the row adapter.
		if (testType == 2){
			txtOffset.setText(StringUtils.formatPower(activity, test.getSamplesOffset(), true));
			txtIncrementValue.setText(StringUtils.formatPower(activity, test.getSamplesIncrement(), true));
		}
		else {
			// This local shadows the field and reads the same preference again.
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key,0);
			txtOffset.setText(StringUtils.formatSpeed(activity, test.getSamplesOffset(), measureUnits, true));
			txtIncrementValue.setText(StringUtils.formatSpeed(activity, test.getSamplesIncrement(), measureUnits, true));
		}
		
		// Find the list view
		listView = (ListView) activity.findViewById(R.id.aTestInsertSamples_List);
		
		// Create the cursor
		String selection = "test_id_fk=?";
		// Restricts the cursor to this test's samples. The "_id" order must match the order used
		// for testSamplesId.
		String [] selectionArgs = { Long.toString(testId) };
    	// The adapter owns this cursor, and onDestroy closes it.
    	Cursor cursor = tdTrainerProviderUtils.getTestSampleCursor(selection, selectionArgs, "_id");
    	
    	// Set the adapter for the list view
    	mAdapter = new TestSampleCursorAdapter(activity, R.layout.row_test_sample, cursor, TestSamplesUiBindFrom, TestSamplesUiBindTo);
    	
    	// Set the adapter for the list view 
    	listView.setAdapter(mAdapter);
 
    	// Store the test sample ID for every samples    	
    	testSamplesId = tdTrainerProviderUtils.getAllTestSamplesIDs(testId, "_id");
    	
		listView.setFocusable(true);
		listView.requestFocus();
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{        		
    	    	// Any dialog already tagged "dialog" is removed in the same transaction, so only
    	    	// one sample dialog is shown at a time. The back-stack entry lets Back pop it.
    	    	FragmentManager fm = getSupportFragmentManager();
    	    	FragmentTransaction ft = fm.beginTransaction();
    	    	// Find the fragment if it already exists
    	    	Fragment prev = fm.findFragmentByTag("dialog");
    	    	if (prev != null) {
    	    		ft.remove(prev);
    	    	}
    	    	ft.addToBackStack(null);
    	    	
    			// The sample is re-read so the dialog opens prefilled with its stored values.
    			TestSample testsample = tdTrainerProviderUtils.getTestSample(testSamplesId.get(position));
    			
    			if (test.getTestMode() == 1) {
	    			// Create and show the dialog
	    			TestConconiSampleValuesDialog conconiDialog = new TestConconiSampleValuesDialog();
	    			// show() only commits the transaction, so onCreateDialog runs later and
	    			// passData has already set the sample ID and defaults by then.
	    			conconiDialog.show(ft, "dialog");
	    			// passes data to the dialog
	    			conconiDialog.passData((TestInsertSamplesListActivity)activity, testSamplesId.get(position), testsample.getHeartrate());
    			}
    			else {
	    			// Create and show the dialog
	    			TestMaderSampleValuesDialog maderDialog = new TestMaderSampleValuesDialog();
	    			maderDialog.show(ft, "dialog");
	    			// passes data to the dialog
	    			maderDialog.passData((TestInsertSamplesListActivity)activity, testSamplesId.get(position), testsample.getLacticAcid(), testsample.getHeartrate());
    			}
    		}
    	});
    	
    	// set the Time dialog Picker
    	timeListener =  new TimePickerDialog.OnTimeSetListener()
    	{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
		    	// These fields are shared with the start-time click listener, which seeds the
		    	// picker from them.
		    	calendarHour =  hourOfDay;
		    	calendarMinute = minute;
		    	
		    	// A pick of exactly 00:00 is ignored, leaving the start text, stop text and
		    	// dateTest unchanged.
		    	if (calendarHour != 0 || calendarMinute != 0)
		    	{
		    		String sHour;
		    		String sMinute;
		    		
		    		// Zero-padding keeps the text in "HH:mm" form, which the click listener splits
		    		// on ":".
		    		if (calendarHour < 10)
		    			sHour = "0" + String.valueOf(calendarHour);
		    		else
		    			sHour = String.valueOf(calendarHour);
		    		
		    		if (calendarMinute < 10)
		    			sMinute = "0" + String.valueOf(calendarMinute);
		    		else
		    			sMinute = String.valueOf(calendarMinute);
		    		
					txtInsertStartTime.setText(sHour + ":" + sMinute);
					// After that write the stop time
					int numSamples = test.getSamplesCount();
					int samplesDuration = test.getSamplesDuration();
					// The stop time is recomputed exactly as in onCreate, in seconds since
					// midnight.
					int startTime = calendarHour * 60 * 60 + calendarMinute * 60;
					String stime = StringUtils.formatCronoTime(startTime + numSamples * samplesDuration);
					
					// Updating dateTest is what makes Save and Back store the picked time.
					dateTest[3] = calendarHour;			
					dateTest[4] = calendarMinute;						

					txtStopTime.setText(stime.substring(0, 5));	
		    	}
			}    		
    	};    	
    	
    	txtInsertStartTime.setOnClickListener(new View.OnClickListener()
    	{    		
			@Override
			public void onClick(View v)
			{
				// For "09:45" the split gives "09" and "45", which parse to 9 and 45 for the
				// picker.
				String inserttime[] = txtInsertStartTime.getText().toString().split(":");
				
		    	calendarHour =  Integer.parseInt(inserttime[0]);
		    	calendarMinute = Integer.parseInt(inserttime[1]);
				
				// The picker's 24-hour mode follows the device setting.
				new TimePickerDialog(TestInsertSamplesListActivity.this, timeListener, calendarHour, calendarMinute, DateFormat.is24HourFormat(activity)).show();
			}
		});
    	
    	// set the Date dialog Picker
    	dateListener =  new DatePickerDialog.OnDateSetListener()
    	{	
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
		    	// The picker reports months 0-11; this shifts them to the 1-12 range used by the
		    	// text and dateTest, so 0 becomes 1.
		    	int monthOfYear_copy = monthOfYear;
		    	monthOfYear_copy++;
		    	
		    	calendarYear = year;
		    	calendarMonth = monthOfYear_copy;
		    	calendarDay = dayOfMonth;
		    		
				String smonth;
				String sday;
				
				// Zero-padding keeps the "dd/MM/yyyy" shape that the click listener splits on "/".
				if (calendarMonth < 10)	
					smonth = "0" + String.valueOf(calendarMonth);
				else 
					smonth = String.valueOf(calendarMonth);
					
				if (calendarDay < 10)
					sday = "0" + String.valueOf(calendarDay);
				else 
					sday = String.valueOf(calendarDay);
				
		    	// With the month shifted up by one, calendarMonth is at least 1, so this condition
		    	// holds for every pick.
		    	if (calendarYear != 0 || calendarMonth != 0 || calendarDay != 0)
		    	{
	    			txtInsertDate.setText(sday + "/" + smonth + "/" + String.valueOf(calendarYear));
	    			
	    			// dateTest keeps the month in 1-12; it is converted back to 0-based only when
	    			// a Calendar is built.
	    			dateTest[0] = calendarYear;			
	    			dateTest[1] = calendarMonth;			
	    			dateTest[2] = calendarDay;					
		    	}
			}
		};  
    	
    	// set the listener to date field and Call DatePickerDialog
    	txtInsertDate.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				// DatePickerDialog expects a 0-based month, so a text month of 03 is passed as 2.
				String insertdate[] = txtInsertDate.getText().toString().split("/");
				
		    	calendarDay	 =  Integer.parseInt(insertdate[0]);
		    	calendarMonth = Integer.parseInt(insertdate[1]) - 1;
		    	calendarYear =  Integer.parseInt(insertdate[2]);
				
				new DatePickerDialog(TestInsertSamplesListActivity.this, dateListener, calendarYear, calendarMonth, calendarDay).show();
			}
		});
    	
    	// Save the changes
    	btnSave.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				// The test is reloaded rather than taken from the field, so the update starts from
				// the row as currently stored.
				Test test = tdTrainerProviderUtils.getTest(testId);
				
				Calendar calendar = Calendar.getInstance();
				// The month is converted back to 0-based. Seconds and milliseconds are not set, so
				// they keep the values Calendar.getInstance() gave.
				calendar.set(dateTest[0], dateTest[1] - 1, dateTest[2], dateTest[3], dateTest[4]);
				long startTimeStamp = SystemUtils.GetEpocDateTime(calendar.getTimeInMillis()); 
				
				test.setStartTimestamp(startTimeStamp);
				// The stop timestamp adds the total sample time to the start; for example, 10
				// samples of 180 add 1800.
				test.setStopTimestamp(test.getSamplesCount()*test.getSamplesDuration() + startTimeStamp);
				// The value -1 marks the test as not synchronized, the same marking
				// updateTestSample applies.
				test.setSynctime(-1);
				
				tdTrainerProviderUtils.updateTest(test);	
			
				// The extra picks the test history list as the destination, and finish() removes
				// this screen from the stack.
				Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "TestHistory");
				activity.startActivity(intent);         	
				activity.finish();
			}
		});    	
	}
	
    /**
     * Closes the cursor the adapter was built with, since this activity opened it.
     */
    @Override
    public void onDestroy() {
    	((SimpleCursorAdapter) mAdapter).getCursor().close();
    	super.onDestroy();
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home-up takes the same path as the back key. True is returned for every item, including
		// unhandled ones.
		switch (item.getItemId())
		{
			case android.R.id.home:
				backActivity();
				break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
	    // Back does not simply finish; it stores the timestamps and navigates first.
	    backActivity();
	}
	
	/**
	 * Repeats the Save button's writes and navigation step for step, so a change to one must be
	 * made in the other as well.
	 */
	private void backActivity()
	{
		// Store the start and stop time also when leaving without the save button
		Test test = tdTrainerProviderUtils.getTest(testId);
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(dateTest[0], dateTest[1] - 1, dateTest[2], dateTest[3], dateTest[4]);
		long startTimeStamp = SystemUtils.GetEpocDateTime(calendar.getTimeInMillis()); 
		
		test.setStartTimestamp(startTimeStamp);
		test.setStopTimestamp(test.getSamplesCount()*test.getSamplesDuration() + startTimeStamp);
		test.setSynctime(-1);
		
		tdTrainerProviderUtils.updateTest(test);			
		
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(intent);         	
		activity.finish();
	}
	
	/**
	 * Asks only for heart rate. It writes through the host activity and stores lactic acid as 0.
	 */
	public static class TestConconiSampleValuesDialog extends DialogFragment  
	{	
		/**
		 * Set by passData and reset from getActivity() in onCreateDialog, so after recreation it
		 * refers to the new activity.
		 */
		TestInsertSamplesListActivity activity;
		/**
		 * Holds the ID of the tapped sample, as passed from testSamplesId, not a test ID.
		 */
		long testId;
		private int dialogHeartRate;
		
		EditText txtHeartrate;
		
		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_test_sample_values_conconi, null);
			
			// passData is not called again after recreation, so the sample ID and default are
			// restored from the saved bundle.
			if (savedInstanceState != null) {
				testId = savedInstanceState.getLong("testId");
				dialogHeartRate = savedInstanceState.getInt("dialogHeartRate");
			}
			activity = (TestInsertSamplesListActivity)getActivity();
					
			txtHeartrate = (EditText)layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);

			// A stored heart rate of 0 means no value yet, so the field is left empty.
			if (dialogHeartRate == 0) txtHeartrate.setText("");
			else txtHeartrate.setText(String.valueOf(dialogHeartRate));
			
		    // Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	String heartrate = txtHeartrate.getText().toString();
			    	float heartrateNumeric = 0;
			    	
					if(!heartrate.isEmpty())
					{
						// Out-of-range values are clamped to 30-220 with a toast; for example, 250
						// is written as "220". Lactic acid is sent as "0.0", which
						// updateTestSample stores as 0. Empty input skips the update.
						heartrateNumeric = Float.parseFloat(heartrate);
						if (heartrateNumeric > 220){
							heartrate = String.valueOf(220);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						} else if (heartrateNumeric < 30) {
							heartrate = String.valueOf(30);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
						}
						// update the database
						((TestInsertSamplesListActivity)getActivity()).updateTestSample(Float.toString(0), heartrate, testId);						
					}					
					else
						return;
			    	
					// Cancel the dialog
					dialog.dismiss();
			    }
			});
			
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	// Cancel the dialog
					dialog.dismiss();
			    }
			});

			// Set view
			builder.setView(layout); 
			// Create the AlertDialog object and return it
			return builder.create();
		}	
		
		
		/**
		 * Saves the fields passData set, since the fragment may be recreated without it.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("testId", testId);
			outState.putInt("dialogHeartRate", dialogHeartRate);
		}
		
		public void passData(TestInsertSamplesListActivity activity, long Id, int defaultHeartRate)
		{
			this.activity = activity;
			testId = Id;
			dialogHeartRate = defaultHeartRate;
		}
	}	
	
	/**
	 * Asks for lactic acid and heart rate and writes both through the host activity.
	 */
	public static class TestMaderSampleValuesDialog extends DialogFragment  
	{	
		TestInsertSamplesListActivity activity;
		long testId;
		private float dialogAcidLactic;
		private int dialogHeartRate;
		
		EditText txtLacticAcid;
		EditText txtHeartrate;
		
		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_test_sample_values_mader, null);
			
			// Restores what passData set before the recreation.
			if (savedInstanceState != null) {
				testId = savedInstanceState.getLong("testId");
				dialogAcidLactic = savedInstanceState.getFloat("dialogAcidLactic");
				dialogHeartRate = savedInstanceState.getInt("dialogHeartRate");
			}
			activity = (TestInsertSamplesListActivity)getActivity();
					
			txtLacticAcid = (EditText)layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText)layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);
			
			if (dialogHeartRate == 0) txtHeartrate.setText("");
			else txtHeartrate.setText(String.valueOf(dialogHeartRate));
			
			// A stored lactic acid of 0 means no value yet, so the field is left empty.
			if (dialogAcidLactic == 0) txtLacticAcid.setText("");
			else txtLacticAcid.setText(String.valueOf(dialogAcidLactic));
			
		    // Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	String lacticAcid = txtLacticAcid.getText().toString();
			    	String heartrate = txtHeartrate.getText().toString();
			    	float lacticAcidNumeric = 0;
			    	float heartrateNumeric = 0;
			    	// A lone "." counts as empty so it never reaches Float.parseFloat.
			    	if (lacticAcid.equals("."))
			    		lacticAcid = "";
			    	
			    	boolean isAcidLacticInserted = lacticAcid.isEmpty() ? false : true;
			    	boolean isHeartrateInsterted = heartrate.isEmpty() ? false : true;
			    			
					// At least one field must be filled. A blank field is sent as "" and stored as
					// 0 by updateTestSample.
					if (isAcidLacticInserted || isHeartrateInsterted){
				    	boolean wrongEntry = false;
				    	
				    	if (isAcidLacticInserted){
				    		// Lactic acid is clamped to 1-25: 0.5 becomes "1.0" and 30 becomes
				    		// "25.0".
				    		lacticAcidNumeric = Float.parseFloat(lacticAcid);
				    		if (lacticAcidNumeric > 25){
				    			lacticAcid = String.valueOf(25.0f);
				    			wrongEntry = true;
				    		} else if (lacticAcidNumeric < 1){
				    			lacticAcid = String.valueOf(1.0f);
				    			wrongEntry = true;
				    		}
				    	} else 
				    		lacticAcid = "";
				    	
				    	// Heart rate is clamped to 30-220, the same range as the heart-rate-only
				    	// dialog.
				    	if (isHeartrateInsterted){
				    		heartrateNumeric = Float.parseFloat(heartrate);
				    		if (heartrateNumeric > 220){
				    			heartrate = String.valueOf(220);
				    			wrongEntry = true;
				    		} else if (heartrateNumeric < 30){
				    			heartrate = String.valueOf(30);
				    			wrongEntry = true;
				    		}
				    	} else 
				    		heartrate = "";				    	
				    	
				    	// One toast covers a clamp in either field.
				    	if (wrongEntry) Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();
				    	
						// update the database
			    		((TestInsertSamplesListActivity)getActivity()).updateTestSample(lacticAcid, heartrate, testId);					
					}
					else return;
					
					// Cancel the dialog
					dialog.dismiss();
			    }
			});
			
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	// Cancel the dialog
					dialog.dismiss();
			    }
			});

			// Set view
			builder.setView(layout); 
			// Create the AlertDialog object and return it
			return builder.create();
		}		

		
		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("testId", testId);
			outState.putFloat("dialogAcidLactic", dialogAcidLactic);
			outState.putInt("dialogHeartRate", dialogHeartRate);
		}
		
		/**
		 * Must be called after construction and before the dialog is created, since onCreateDialog
		 * reads these fields to prefill its inputs.
		 */
		public void passData(TestInsertSamplesListActivity activity, long Id, float defaultAcidLactic, int defaultHeartRate)
		{
			this.activity = activity;
			testId = Id;
			dialogAcidLactic = defaultAcidLactic;
			dialogHeartRate = defaultHeartRate;
		}
	}
	
	/**
	 * Id is a sample ID. Empty strings become 0, lactic acid is parsed as a float and heart rate
	 * as an int. The sample is saved, then its test is marked unsynchronized. The method is
	 * synchronized on the activity.
	 */
	final synchronized void updateTestSample(String lacticAcid, String heartrate, long Id)
	{ 		
		float insertedLacticAcid;
		int insertedHeartRate;
		
		if (lacticAcid.isEmpty())
			insertedLacticAcid = 0;
		else
			insertedLacticAcid = Float.parseFloat(lacticAcid);
		
		if (heartrate.isEmpty())
			insertedHeartRate = 0;
		else
			insertedHeartRate = Integer.parseInt(heartrate);
		
		TestSample testSample = null;
		testSample = tdTrainerProviderUtils.getTestSample(Id);
		
		// Both values are overwritten, so a field left blank in a dialog clears any value stored
		// before.
		testSample.setLacticAcid(insertedLacticAcid);
		testSample.setHeartrate(insertedHeartRate);
		
    	// Update the database
    	tdTrainerProviderUtils.updateTestSample(testSample);
    	
    	// Mark the test as not synchronized
    	Test test = tdTrainerProviderUtils.getTest(testSample.getTestId());
		// The test is loaded through the sample's own test ID and saved with synctime -1.
		test.setSynctime(-1);
		tdTrainerProviderUtils.updateTest(test);
	}
	
	/**
	 * getView binds every row by hand, reading columns by name from the from array. As an inner
	 * class it reads the activity's testType and measureUnits.
	 */
	public class TestSampleCursorAdapter extends SimpleCursorAdapter
    {
		private Context context;
    	/**
    	 * getView reads this reference directly instead of getCursor().
    	 */
    	private Cursor c;
        private int layout;
        private String[] from;
        private int[] to;

        public TestSampleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
        {
        	super(context, layout, c, from, to);
        	this.c = c;
        	this.context = context;
        	this.layout = layout;
        	this.from = from;
        	this.to = to;
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) 
        {
            View v = inView;
            // A recycled row view is reused; a new one is inflated without a parent.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layout, null);
            }

            // The shared cursor is moved to this row before any column is read.
            c.moveToPosition(pos);         
            
            int index             = c.getInt(c.getColumnIndexOrThrow(from[2]));
            int heartRate 		  = c.getInt(c.getColumnIndexOrThrow(from[3]));
            float acidLactic      = c.getFloat(c.getColumnIndexOrThrow(from[4]));
            float sampleValue     = c.getFloat(c.getColumnIndexOrThrow(from[5]));

            // Set the sample value
            ((TextView)v.findViewById(to[0])).setText(Integer.toString(index));            
            // A heart rate of 0, as stored for a blank entry, shows as unknown.
            if (heartRate == 0)
            	((TextView)v.findViewById(to[2])).setText(R.string.value_unknown);
            else
            	((TextView)v.findViewById(to[2])).setText(StringUtils.formatHeartrate(context, heartRate, true));

            // Lactic acid 0 likewise shows as unknown.
            if (acidLactic == 0)
            	((TextView)v.findViewById(to[1])).setText(R.string.value_unknown);
            else
            	((TextView)v.findViewById(to[1])).setText(StringUtils.formatAcidLactic(context, acidLactic));

            // Test type 2 shows the value as power with the power icon; any other type shows speed
            // in the user's units.
            if (testType != 2){
            	((TextView)v.findViewById(to[3])).setText(StringUtils.formatSpeed(context, sampleValue, measureUnits, true));
            	((ImageView)v.findViewById(to[4])).setImageResource(R.drawable.ic_speed);
            }
            else{       	
            	((TextView)v.findViewById(to[3])).setText(StringUtils.formatPower(context, sampleValue, true));
            	((ImageView)v.findViewById(to[4])).setImageResource(R.drawable.ic_power);
            }
            
            // The background is reset on each bind because row views are recycled.
            v.setBackgroundResource(R.drawable.listitem_default);

            return (v);
        }
    }
	
	/**
	 * These fields are shared between the click listeners that seed the pickers and the picker
	 * callbacks that read the result.
	 */
	private int calendarYear;
	private int calendarMonth;
	private int calendarDay;
	private int calendarHour;
	private int calendarMinute;
	
	/**
	 * Both listeners are created in onCreate before the field click listeners that use them.
	 */
	private TimePickerDialog.OnTimeSetListener timeListener;
	private DatePickerDialog.OnDateSetListener dateListener;
	
	/**
	 * Inserts samples numbered 1 to the samples count. Each value is offset + (index-1) *
	 * increment; for example, offset 8 and increment 1 over 3 samples give 8, 9 and 10.
	 */
	private void createEmptySamples() {
		
		Test test = tdTrainerProviderUtils.getTest(testId);
		int numSamples = test.getSamplesCount();
		long firstId = -1;
		long lastId = -1;

		for (int index = 1; index <= numSamples; index++) {
			TestSample testSample = new TestSample();
			testSample.setSampleIndex(index);
			testSample.setSampleInterval(test.getSamplesDuration());
			testSample.setSampleValue(test.getSamplesOffset() + (index-1) * test.getSamplesIncrement());
			testSample.setTestId(testId);
			testSample.setSampleStep(test.getSamplesIncrement());

			Uri res = tdTrainerProviderUtils.insertTestSample(testSample);			
			// The new row's ID is taken from the last path segment of the returned Uri.
			long testSampleId = Long.valueOf(res.getLastPathSegment());
			// The first inserted ID is kept, and the last is overwritten each pass.
			if (firstId == -1){
				firstId = testSampleId;
			}
			lastId = testSampleId;
		}
		
		// With a samples count of 0 the loop does not run, and -1 is stored for both IDs.
		test.setFirstId(firstId);
		test.setLastId(lastId);
		tdTrainerProviderUtils.updateTest(test);
	}
}
