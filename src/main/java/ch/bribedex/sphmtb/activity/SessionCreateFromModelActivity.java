/*
 * Runs a screen that either turns a session model into a new scheduled session or shows an
 * existing scheduled session so its start can be moved, chosen by whether the "SourceActivity"
 * extra equals "Calendar". onCreate fills the date and time fields as DD/MM/YYYY and HH:MM text,
 * lists the subsessions as inflated rows, and attaches the picker, save, path and help listeners.
 * The field text is what the save handler and the picker click handlers parse, while timeChoice
 * mirrors the choice for the model path. Saving rejects a start more than 30 seconds in the past,
 * then updates the existing session or inserts a new session plus copies of the model's
 * subsessions, and in both cases opens CalendarSchedulerActivity and finishes. Leaving the screen
 * always starts the previous screen explicitly and finishes this one instead of popping the back
 * stack.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SessionCreateFromModelActivity extends SherlockFragmentActivity{
	  
	/**
	 * Log tag, used by the Log.i call in scheduleSessionModelAsSession.
	 */
	private final static String TAG = "SPH." + SessionCreateFromModelActivity.class.getSimpleName();
	
	// positions inside timeChoice
	private static final int YEA_POS = 0;
	private static final int MON_POS = 1;
	private static final int DAY_POS = 2;
	private static final int HOU_POS = 3;
	private static final int MIN_POS = 4;
	
	/**
	 * Held so the anonymous listeners below can use the activity as their Context and call finish
	 * on it.
	 */
	private Activity activity;	

	/**
	 * The text in these two fields is the shared state for date and time: the save handler, the
	 * picker click handlers and the path button all split it on "/" and ":", so it must stay in
	 * DD/MM/YYYY and HH:MM form.
	 */
	private EditText etxtSessionDate, etxtSessionTime;
	private TextView txtSessionModelName, txtPathName, lblPath;
	private Button btnSave;
	private Button btnAddPath, btnRemovePath;
	private DatePickerDialog.OnDateSetListener dateListener;
	private TimePickerDialog.OnTimeSetListener timeListener;
	/**
	 * Snapshot of the loaded session's start in Calendar mode, with the month as 1-12; the save
	 * handler compares the chosen values against it to decide whether anything needs writing.
	 */
	private int yearBefore, monthBefore, dayBefore, hourBefore, minuteBefore;
	/**
	 * Scratch values shared by the field click handlers and the picker callbacks; calendarMonth
	 * holds 0-11 after a click handler runs but 1-12 inside onDateSet.
	 */
	private int calendarYear, calendarMonth, calendarDay, calendarHour, calendarMinute;
	private ImageButton btnHelpDate, btnHelpPath;
	private RelativeLayout laySubs;
	private TextView lblSubsNumb;
	
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	
	/**
	 * Only one of these two ids is used per screen: in Calendar mode sessionModelId is -1,
	 * otherwise sessionId is -1.
	 */
	private long sessionModelId;
	private long sessionId;
	/**
	 * Value of the "SourceActivity" extra; "Calendar" selects the edit-existing mode, and the
	 * value is forwarded to the path chooser and to the back navigation.
	 */
	private String from;
	/**
	 * Selected path id; values above 0 mean a path is chosen, -1 means none.
	 */
	private long pathId = 0;
	/**
	 * Start timestamp built from timeChoice when a session is created from the model.
	 */
	private long startScheduledNew = 0;
	private int[] timeChoice = new int[5]; // year, month (0-11), day, hour, minute
	
	/**
	 * Builds the screen in one of two modes. Precondition: the intent carries extras with a
	 * non-null "SourceActivity" string, since from.equals is called on it directly; in model mode
	 * it also needs "SessionModelId", and may carry "Id", "SessionModelDate" and
	 * "SessionModelTime" when coming back from the path chooser.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_create_from_model);	
		activity = this;
		
		// Provider helper used for every read and write of sessions, models, paths and subsessions
		// on this screen.
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		
		// action bar visible
		ActionBar actionbar = getSupportActionBar();    
        actionbar.setDisplayHomeAsUpEnabled(true); // show up navigation
        
        // xml id inizialization
        etxtSessionDate = (EditText)findViewById(R.id.aSessionFromModel_etxtSelectDate);
        etxtSessionTime = (EditText)findViewById(R.id.aSessionFromModel_etxtSelectTime);
        btnSave = (Button)findViewById(R.id.aSessionFromModel_btnSave);
        txtPathName = (TextView)findViewById(R.id.aSessionFromModel_txtPath);
        txtSessionModelName = (TextView)findViewById(R.id.aSessionFromModel_txtSessionModelName);
        btnAddPath = (Button)findViewById(R.id.aSessionFromModel_btnAddPath);
        btnRemovePath = (Button)findViewById(R.id.aSessionFromModel_btnRemovePath);
        lblPath = (TextView)findViewById(R.id.aSessionFromModel_lblPath);
        btnHelpDate = (ImageButton)findViewById(R.id.aSessionFromModel_btnHelpDate);
		btnHelpPath = (ImageButton)findViewById(R.id.aSessionFromModel_btnHelpPath);
    	laySubs = (RelativeLayout)findViewById(R.id.aSessionFromModel_laySubs);
    	lblSubsNumb = (TextView)findViewById(R.id.aSessionFromModel_lblSubsessionName);
    	
    	Bundle bundle = getIntent().getExtras();
    	
    	from = bundle.getString("SourceActivity");
        
        // Calendar mode loads an existing session by "SessionId"; the other branch builds a new
        // one from a session model.
        if(from.equals("Calendar")){
        	// if coming from calendar, hide the path help button
	       	 btnHelpPath.setVisibility(View.GONE);  
	       	 
        	sessionModelId = -1;
        	sessionId = bundle.getLong("SessionId");
        	Session session = tdTrainerProviderUtils.getSession(sessionId);
        	
        	long date = session.getStartScheduled();
        	
        	Calendar calendar = Calendar.getInstance();
        	// The session's scheduled start is stored in seconds, so it is scaled by 1000 for
        	// Calendar.setTimeInMillis.
        	calendar.setTimeInMillis(date*1000);
        	
        	// prelevate data
			int year = calendar.get(Calendar.YEAR);
			// Calendar months are 0-11; adding 1 gives the 1-12 value used for display and kept in
			// monthBefore.
			int month = calendar.get(Calendar.MONTH)+1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);			
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			
			yearBefore = year;
			monthBefore = month;
			dayBefore = day;
			hourBefore = hour;
			minuteBefore = minute;
			
			// Each part below 10 gets a leading zero, so day 5, month 3, hour 9 and minute 7
			// become "05/03/" plus the year and "09:07".
			String sMonth, sDay, sHour, sMinute, sYear;
			
			// format as DD/MM/YYYY and HH:MM
			if(month < 10) sMonth = "0"+month;
			else sMonth = ""+month;
			
			if(day < 10) sDay = "0"+day;
			else sDay = ""+day;
			
			if(hour < 10) sHour = "0"+hour;
			else sHour = ""+hour;
			
			if(minute < 10) sMinute = "0"+minute;
			else sMinute = ""+minute;
			
			sYear = ""+year;
			
			String dateToShow = sDay + "/" + sMonth + "/" + sYear;
			String timeToShow = sHour + ":"+ sMinute;
			
			etxtSessionDate.setText(dateToShow); 
			etxtSessionTime.setText(timeToShow);
			
			// Not focusable, so a tap fires the click listener that opens a picker instead of
			// bringing up the keyboard.
			etxtSessionDate.setFocusable(false);
			etxtSessionTime.setFocusable(false);
			
			// path selection setting. if no path is set (-1) show "none", otherwise show path's name
			if(session.getPathId() == -1)
				txtPathName.setText(getString(R.string.path_no_selected));
			else {
				// A path id of -1 means no path; any other id is looked up and its name shown.
				Path path = tdTrainerProviderUtils.getPath(session.getPathId());
				txtPathName.setText(path.getName());
			}		
			
			// hide buttons for path selection, show path label
			btnAddPath.setVisibility(View.GONE);
			btnRemovePath.setVisibility(View.GONE);
			lblPath.setVisibility(View.VISIBLE);			
        	
	        txtSessionModelName.setText(session.getSessionName());
	        
	        // Relies on from and sessionId being set above, since it picks the subsession source
	        // by them.
	        createSubsessionList();
	        
	        // Picker and save listeners are attached only in the else branch, so a type 11 session
	        // leaves the screen view-only with nothing to save.
	        if(session.getSessionType() == 11){
	        	// session type 11: date and time are read-only
	        	etxtSessionDate.setEnabled(false);
	        	etxtSessionDate.setTextColor(getResources().getColor(R.color.grayTitle));
	        	etxtSessionDate.setBackgroundColor(getResources().getColor(R.color.grayBkg));
	        	
	        	etxtSessionTime.setEnabled(false);
	        	etxtSessionTime.setTextColor(getResources().getColor(R.color.grayTitle));
	        	etxtSessionTime.setBackgroundColor(getResources().getColor(R.color.grayBkg));
	        	
	        	// hide save btn
	        	btnSave.setVisibility(View.INVISIBLE);
	        	
	        } else {
	        	//set listeners 
	        	setDateTimeListeners();
	        	setSaveBtnListener();     	
	        }
	        
        } else {
        	// Model mode: the model id comes from the extras and no existing session is involved.
        	sessionModelId = bundle.getLong("SessionModelId");
        	sessionId = -1;
        	
			// "Id" is the path id handed back by the path chooser; a missing key reads as 0, and 0
			// or less is normalised to -1 with the "none" label.
			pathId = bundle.getLong("Id");
			if(pathId > 0){
				txtPathName.setText((tdTrainerProviderUtils.getPath(pathId)).getName());
			} else {
				pathId=-1;
				txtPathName.setText(getString(R.string.path_no_selected));
			}			
			        	
	        txtSessionModelName.setText(tdTrainerProviderUtils.getSessionModel(sessionModelId).getName());
	        
	        createSubsessionList();       
	        
	                
	        Calendar calendar = Calendar.getInstance();
	        // Current time as given by SystemUtils, used for whichever of date and time were not
	        // passed in the extras.
	        calendar.setTimeInMillis(SystemUtils.getCurrentTimeMillis());
	        
	        // let's set passed or current date
	        if(bundle.getString("SessionModelDate") == null){
	        	timeChoice[DAY_POS] = calendar.get(Calendar.DAY_OF_MONTH); // note that get(Calendar.MONTH) returns values from 0 to 11
	        	timeChoice[MON_POS] = calendar.get(Calendar.MONTH);        			
	        	timeChoice[YEA_POS] = calendar.get(Calendar.YEAR);
	        	
	        	// Zero-padded display of the current date; the month slot holds 0-11, so a stored
	        	// 2 is shown as "03".
	        	String formatD = Integer.toString(timeChoice[DAY_POS]); 
	        	if(formatD.length()==1) formatD = "0"+formatD;
	        	
	        	String formatM = Integer.toString(timeChoice[MON_POS]+1); 
	        	if(formatM.length()==1) formatM = "0"+formatM;
	        	
	        	String formatY = Integer.toString(timeChoice[YEA_POS]); 
	        	
	        	etxtSessionDate.setText(formatD+"/"+formatM+"/"+formatY);	     
	        	
	        }	        		
			else{
				// passed
				String[] stringHM = bundle.getString("SessionModelDate").split("/");
				// The passed date is the DD/MM/YYYY text this screen put into the intent before
				// opening the path chooser; "03" for the month becomes 2 in timeChoice.
				timeChoice[DAY_POS] = Integer.parseInt(stringHM[0]); 
				timeChoice[MON_POS] = Integer.parseInt(stringHM[1]) - 1; // stored as 0-11 like the calendar value
				timeChoice[YEA_POS] = Integer.parseInt(stringHM[2]); 
				
				String formatD = Integer.toString(timeChoice[DAY_POS]); 
	        	if(formatD.length()==1) formatD = "0"+formatD;
	        	String formatM = Integer.toString(timeChoice[MON_POS]+1); 
	        	if(formatM.length()==1) formatM = "0"+formatM;
	        	String formatY = Integer.toString(timeChoice[YEA_POS]); 
	        	etxtSessionDate.setText(formatD+"/"+formatM+"/"+formatY);
				
			}
	        
	        // same thing for time
	        if(bundle.getString("SessionModelTime") == null){
	        	timeChoice[HOU_POS] = calendar.get(Calendar.HOUR_OF_DAY);
	        	timeChoice[MIN_POS] = calendar.get(Calendar.MINUTE);	        	
	        		        	
	        	String formatH = Integer.toString(timeChoice[HOU_POS]); 
	        	if(formatH.length()==1) formatH = "0"+formatH;
	        	String formatMM = Integer.toString(timeChoice[MIN_POS]); 
	        	if(formatMM.length()==1) formatMM = "0"+formatMM;
	        	
	        	etxtSessionTime.setText(formatH+":"+formatMM);	       
	        	
	        }	        		
			else{
				// The passed time is HH:MM text, so "09:07" yields hour 9 and minute 7.
				String[] stringH = bundle.getString("SessionModelTime").split(":");
				timeChoice[HOU_POS] = Integer.parseInt(stringH[0]);
				timeChoice[MIN_POS] = Integer.parseInt(stringH[1]);
				
				String formatH = Integer.toString(timeChoice[HOU_POS]); 
	        	if(formatH.length()==1) formatH = "0"+formatH;
	        	String formatMM = Integer.toString(timeChoice[MIN_POS]); 
	        	if(formatMM.length()==1) formatMM = "0"+formatMM;
	        	
	        	etxtSessionTime.setText(formatH+":"+formatMM);	       
				
			}
        
			// values has been set, now we can block editText
			etxtSessionDate.setFocusable(false);
			etxtSessionTime.setFocusable(false);
			
			/* BUTTON TO LEAD TO THE PATH CHOICE */
			
			btnAddPath.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				
					// Opens the path chooser and finishes this screen, so the current date, time
					// text and model id travel in the extras and are restored by onCreate when the
					// chooser starts this screen again.
					Intent intent = new Intent(activity, MultiListActivity.class);
				 	intent.putExtra("DestinationActivity", "SetPath");
				 	intent.putExtra("SourceActivity", from);
				 	intent.putExtra("SessionModelName", "");
				 	intent.putExtra("SessionModelDate", etxtSessionDate.getText().toString());
				 	intent.putExtra("SessionModelTime", etxtSessionTime.getText().toString());
				 	intent.putExtra("Id", (int)sessionModelId);
					activity.startActivity(intent);
					activity.finish();
					
				}
				
			});
			
			// Clears the selection locally; the -1 is only stored when a new session is inserted
			// on save.
			btnRemovePath.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// set pathId = -1
					pathId = -1;
					// set label content
					txtPathName.setText(getString(R.string.path_no_selected));
					
				}
				
			});		
			
			//set listeners 
        	setDateTimeListeners();
        	setSaveBtnListener();
        }
        
        // One listener serves both help buttons and picks the help text by the clicked view's id.
        SessionCreateFromModelActivityOnClickListener helpOnClickListener = 
            	new SessionCreateFromModelActivityOnClickListener(activity, ((SessionCreateFromModelActivity)activity).getSupportFragmentManager());
    	
    	btnHelpDate.setOnClickListener(helpOnClickListener);
    	btnHelpPath.setOnClickListener(helpOnClickListener);
        
        	
	}
	
	/**
	 * Does not call super, so back always goes through backActivity, which starts the previous
	 * screen explicitly.
	 */
	@Override
	public void onBackPressed() {		 
		// if user push back button, go to the previous activity
	    backActivity();
	}
	
	/**
	 * Attaches the save handler, which validates the chosen start and then updates or inserts a
	 * session depending on the mode.
	 */
	private void setSaveBtnListener(){
		
		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// block present and previous date choice and set session
				long checkTms;
				// getInstance holds the current instant, and the five-argument set below leaves
				// its seconds and milliseconds in place, so the checked time carries the current
				// seconds.
				Calendar checkCalendar = Calendar.getInstance();
				
				String[] splitDate = etxtSessionDate.getText().toString().split("/");
				int insertDay = Integer.parseInt(splitDate[0]);
				// Displayed month is 1-12, so "03" becomes 2 for Calendar.set.
				int insertMonth = Integer.parseInt(splitDate[1])-1; // CALENDAR starts from 0 to 11 
				int insertYear = Integer.parseInt(splitDate[2]);
				
				String[] splitTime = etxtSessionTime.getText().toString().split(":");
				int insertHour = Integer.parseInt(splitTime[0]);
				int insertMinute = Integer.parseInt(splitTime[1]);
				
				checkCalendar.set(insertYear, insertMonth, insertDay, insertHour, insertMinute);
				
				// 30 s of tolerance on the current time
				checkTms = checkCalendar.getTimeInMillis(); 
				
				// Rejects starts more than 30 seconds before now. Because the seconds come from
				// the current instant, choosing the current minute gives a time close to now and
				// passes, while the previous minute is about 60 seconds back and fails with a
				// toast.
				if(checkTms < SystemUtils.getCurrentTimeMillis() - 30000){ 					
					Toast.makeText(activity, R.string.aAddSessionAlertDate, Toast.LENGTH_SHORT).show();					
				} else {
					if(from.equals("Calendar")){
						// monthBefore is 1-12, insertMonth is 0-11
						if(		yearBefore != insertYear || monthBefore != insertMonth + 1 || dayBefore != insertDay 
								|| hourBefore != insertHour || minuteBefore != insertMinute){

							// Writes only if some part of the start differs from the snapshot; the
							// new start goes through SystemUtils.GetEpocDateTime and the sync time
							// is set to -1 before the update.
							Session session = tdTrainerProviderUtils.getSession(sessionId);									
							session.setStartScheduled(SystemUtils.GetEpocDateTime(checkTms));
							session.setSyncTime(-1);	
							
							tdTrainerProviderUtils.updateSession(session);
							
							Toast.makeText(activity, R.string.toast_scheduled_session_modified, Toast.LENGTH_SHORT).show();
							
						}
						
					} else {
						
						// Model mode inserts a new session built from timeChoice, not from the
						// field text parsed above.
						scheduleSessionModelAsSession();
						
						Toast.makeText(activity, R.string.toast_scheduled_session_created, Toast.LENGTH_SHORT).show(); 
						
					}
						
					// Reached after any accepted time, including an unchanged Calendar session
					// where nothing was written; the scheduler is opened with
					// "SchedulazioneSessione" as its source.
					Intent myIntent = new Intent(activity, CalendarSchedulerActivity.class);
					myIntent.putExtra("SourceActivity", "SchedulazioneSessione");
					activity.startActivity(myIntent);
					activity.finish();
				}
				
			}			
			
		});
		
	}
	
	/**
	 * Builds the date and time picker callbacks and the field click handlers that open the pickers
	 * preset from the current field text.
	 */
	private void setDateTimeListeners(){
		
		    // onDateSet receives the month as 0-11; it is kept as 1-12 for display and reduced by
		    // 1 again when stored in timeChoice.
		    dateListener = new DatePickerDialog.OnDateSetListener() {
		    	
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
										
					String sMonth, sDay; 
					
					calendarYear = year;
					calendarMonth = monthOfYear+1;
					calendarDay = dayOfMonth; 
					
					if(calendarMonth<10)
						sMonth = "0"+String.valueOf(calendarMonth);
					else sMonth = String.valueOf(calendarMonth);
					
					if(calendarDay<10)
						sDay = "0"+String.valueOf(calendarDay);
					else sDay = String.valueOf(calendarDay);
					
					
					// Both the timeChoice update and the new field text happen only when at least
					// one of year, month or day is non-zero.
					if(calendarYear!=0 || calendarMonth!=0 || calendarDay!= 0){  
						passNewScheduledSessionDate(calendarYear, calendarMonth-1, calendarDay);
						etxtSessionDate.setText(sDay+"/"+sMonth+"/"+String.valueOf(calendarYear));
					}		
				}
	        };
	        
	        // Presets the dialog from the field text, converting the displayed 1-12 month to the
	        // 0-11 value DatePickerDialog expects.
	        etxtSessionDate.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						String[] splitDate = etxtSessionDate.getText().toString().split("/");
						calendarDay = Integer.parseInt(splitDate[0]);
						calendarMonth = Integer.parseInt(splitDate[1])-1;
						calendarYear = Integer.parseInt(splitDate[2]);
						
				        new DatePickerDialog(activity, dateListener, calendarYear, calendarMonth, calendarDay).show();

					}
	        	});
	        
	        // The picked hour and minute are stored in timeChoice and shown zero-padded, so hour
	        // 9, minute 7 shows "09:07".
	        timeListener = new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					
					String sHour, sMinute;
					
					calendarHour = hourOfDay;
					calendarMinute = minute;
					
					if(calendarHour>=0 && calendarMinute>=0){
						passNewScheduledSessionHour(calendarHour, calendarMinute);

						if(calendarHour<=9)
							sHour = "0"+String.valueOf(calendarHour);
						else sHour = String.valueOf(calendarHour);
						
						if(calendarMinute<=9)
							sMinute = "0"+String.valueOf(calendarMinute);
						else sMinute = String.valueOf(calendarMinute);
						
						etxtSessionTime.setText(sHour+":"+sMinute);
					}					
					
				}
	        };
	        
	        etxtSessionTime.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						String[] splitTime = etxtSessionTime.getText().toString().split(":");
						calendarHour = Integer.parseInt(splitTime[0]);
						calendarMinute = Integer.parseInt(splitTime[1]);
						
				        // Uses 24-hour or 12-hour mode according to the device's DateFormat
				        // setting.
				        new TimePickerDialog(activity, timeListener, calendarHour, calendarMinute ,DateFormat.is24HourFormat(activity)).show();

					}
	        	});
        
    }

	// method to get back on the previous activity
    private void backActivity(){		
		// Calendar mode returns to the scheduler with the same extra the save handler uses;
		// otherwise the session model list is opened with the original source forwarded.
		if(from.equals("Calendar")){
			Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
			intent.putExtra("SourceActivity", "SchedulazioneSessione");
			activity.startActivity(intent);
			activity.finish();
			
		} else {
			
			Intent intent = null;
			intent = new Intent(activity, MultiListActivity.class);
			intent.putExtra("DestinationActivity", "SessionModels");
			intent.putExtra("SourceActivity", from);
			activity.startActivity(intent);
			activity.finish();
		}
	}
    
	/**
	 * Loads the subsessions of the scheduled session or of the model according to the mode and
	 * appends a space and the count to the label's current text, so a list of 4 adds " 4". A null
	 * list leaves the label and the row area unchanged.
	 */
	private void createSubsessionList() {    		
		if(from.equals("Calendar")){
			List<Subsession> subsessionsList = tdTrainerProviderUtils.getSubsessionsBySessionID(sessionId);
			if (subsessionsList != null) { 
				String subsNumb = lblSubsNumb.getText().toString();
				lblSubsNumb.setText(new StringBuilder(subsNumb).append(" ").append(subsessionsList.size()).toString());
    			// Create List
				generateGraphicalSubsList(null, subsessionsList);
        	}
		} else {
			List<SessionModelSubsession> subsessionsList = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId); 
    		if (subsessionsList != null) { 
				String subsNumb = lblSubsNumb.getText().toString();
				lblSubsNumb.setText(new StringBuilder(subsNumb).append(" ").append(subsessionsList.size()).toString());
    			// Create List
        		generateGraphicalSubsList(subsessionsList, null);
    		}
		}
	}
    
    /**
     * Expects exactly one of the two lists to be non-null; the scheduled list is checked first,
     * otherwise the model list is iterated.
     */
    @SuppressLint("InflateParams") // << messo per ignorare warning
	private void generateGraphicalSubsList(List<SessionModelSubsession> subsessionsListMod, List<Subsession> subsessionsListSched) {
    	
    	// Row ids start at 1 and each row is laid out BELOW the id one less than its own, chaining
    	// rows under each other; the first row's anchor is 0, which RelativeLayout treats as no
    	// rule, so it sits at the top.
    	int idCounter = 1; 
    	
    	if (subsessionsListSched != null) { // la funzione è stata invocata provenendo dalla sessione scheduled, quindi prendo i dati di tale sessione
			for(Subsession subsession: subsessionsListSched) { // per ogni subsession della sessione
			    
				int layId = idCounter++;
	            // Create a new view for each subsession
			    LayoutInflater layoutInflater = LayoutInflater.from(activity);
			    // Inflated without a parent; its layout params are supplied when it is added to
			    // laySubs below.
			    RelativeLayout myRelLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_session_model_subsession_list, null);
			    myRelLayout.setId(layId);
			 		    	
			    // set name
				((TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtName)).setText(subsession.getName());
				
			 	// set time
				Calendar calendar = Calendar.getInstance();
				// UTC keeps the time zone offset out of the duration, so 125 seconds reads as
				// minute 2, second 5 and shows "02:05"; a duration of an hour or more shows only
				// the minutes and seconds past the full hour.
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				calendar.setTimeInMillis(subsession.getDurationExpected()*1000);
				String minute = Integer.toString(calendar.get(Calendar.MINUTE));
				String second = Integer.toString(calendar.get(Calendar.SECOND));
				
				if(minute.length()==1)
					minute = "0" + minute;
					
				if(second.length()==1)
					second = "0" + second;

				((TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtTime)).setText(new StringBuilder(minute).append(":").append(second).toString());
					
			 	// set value
				ImageView iv = (ImageView)myRelLayout.findViewById(R.id.rSessionModelSubsList_imgType);
				TextView tvMin = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMin);
				TextView tvDiv = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDiv);
				TextView tvMax = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMax);
				ImageView ivSec = (ImageView)myRelLayout.findViewById(R.id.rSessionModelSubsList_imgTypeSec);
				TextView tvMinSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMinSec);
				TextView tvDivSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDivSec);
				TextView tvMaxSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMaxSec);
				
				// Types 1 and 2 show a primary min-max range with an icon, and an extra cadence
				// range when the secondary minimum is non-zero; types 3, 4 and 5 hide the primary
				// range with INVISIBLE, keeping its space, and remove the secondary one with GONE;
				// any other type keeps the row layout's default visibility.
				int subsType = subsession.getSubsessionType();
				float subsValueMin = (float)subsession.getSubsessionValueMin();
				float subsValueMax = (float)subsession.getSubsessionValueMax();
				float subsValueMinBis = (float)subsession.getSubsessionValueBisMin();
				float subsValueMaxBis = (float)subsession.getSubsessionValueBisMax();
				
				
				if(subsType == 1){// 1 = HEARTRATE
					
					tvMin.setVisibility(View.VISIBLE);
					tvMin.setText(StringUtils.formatHeartrate(activity, subsValueMin, false));
					tvMax.setVisibility(View.VISIBLE);
					tvMax.setText(StringUtils.formatHeartrate(activity, subsValueMax, true));
					tvDiv.setVisibility(View.VISIBLE);
				
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_heartrate_blue);
					
					// Only the secondary minimum decides whether the cadence range appears; the
					// secondary maximum is shown with it but not tested.
					if(subsValueMinBis != 0){
						tvMinSec.setVisibility(View.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
							
						tvMaxSec.setVisibility(View.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						
						tvDivSec.setVisibility(View.VISIBLE);
						
						ivSec.setVisibility(View.VISIBLE);
					} else {
						tvMinSec.setVisibility(View.GONE);
						tvDivSec.setVisibility(View.GONE);
						tvMaxSec.setVisibility(View.GONE);
						
						ivSec.setVisibility(View.GONE);
					}
					
				} else if(subsType == 2){// 2 = POWER
					
					tvMin.setVisibility(View.VISIBLE);
					tvMin.setText(StringUtils.formatPower(activity, subsValueMin, false));
					tvMax.setVisibility(View.VISIBLE);
					tvMax.setText(StringUtils.formatPower(activity, subsValueMax, true));
					tvDiv.setVisibility(View.VISIBLE);
				
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_power);
					
					if(subsValueMinBis != 0){
						tvMinSec.setVisibility(View.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						
						tvMaxSec.setVisibility(View.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						
						tvDivSec.setVisibility(View.VISIBLE);
						
						ivSec.setVisibility(View.VISIBLE);
					} else {
						tvMinSec.setVisibility(View.GONE);
						tvDivSec.setVisibility(View.GONE);
						tvMaxSec.setVisibility(View.GONE);
						
						ivSec.setVisibility(View.GONE);
					}
					
				} else if(subsType == 5){
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);
					
					ivSec.setVisibility(View.GONE);
					
				} else if(subsType == 4){
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);
					
					ivSec.setVisibility(View.GONE);
					
				} else if(subsType == 3){
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);

					ivSec.setVisibility(View.GONE);
				}
				
				
				// set description
				String description = subsession.getDescription();
				TextView tvDescr = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtDescription);
				if(description.isEmpty() || description.equals("-")) {
					tvDescr.setVisibility(View.GONE);
				} else {
					tvDescr.setVisibility(View.VISIBLE);
					tvDescr.setText(description);
				}
				

				RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	layParams.addRule(RelativeLayout.BELOW, layId-1);
		    
			    laySubs.addView(myRelLayout, layParams);
			}
		} else { // la funzione è stata invocata provenendo dalla sessione del model, quindi prendo i dati di tale sessione
  
			// Same row building as the scheduled branch, but the duration comes from the model's
			// getDuration.
			for(SessionModelSubsession subsession: subsessionsListMod) { // per ogni subsession della sessione
		    
				int layId = idCounter++;
	            // Create a new view for each subsession
			    LayoutInflater layoutInflater = LayoutInflater.from(activity);
			    RelativeLayout myRelLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_session_model_subsession_list, null);
			    myRelLayout.setId(layId);
			 		    	
			    // set name
				((TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtName)).setText(subsession.getName());
				
			 	// set time
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				// Model duration is in seconds, converted to milliseconds for the same
				// minute:second display.
				calendar.setTimeInMillis(subsession.getDuration()*1000);
				String minute = Integer.toString(calendar.get(Calendar.MINUTE));
				String second = Integer.toString(calendar.get(Calendar.SECOND));
				
				if(minute.length()==1)
					minute = "0" + minute;
					
				if(second.length()==1)
					second = "0" + second;


				((TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtTime)).setText(new StringBuilder(minute).append(":").append(second).toString());
					
			 	// set value
				ImageView iv = (ImageView)myRelLayout.findViewById(R.id.rSessionModelSubsList_imgType);
				TextView tvMin = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMin);
				TextView tvDiv = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDiv);
				TextView tvMax = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMax);
				ImageView ivSec = (ImageView)myRelLayout.findViewById(R.id.rSessionModelSubsList_imgTypeSec);
				TextView tvMinSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMinSec);
				TextView tvDivSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValDivSec);
				TextView tvMaxSec = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtValMaxSec);
				
				int subsType = subsession.getSubsessionType();
				float subsValueMin = (float) subsession.getSubsessionValueMin();
				float subsValueMax = (float) subsession.getSubsessionValueMax();
				float subsValueMinBis = (float) subsession.getSubsessionValueBisMin();
				float subsValueMaxBis = (float) subsession.getSubsessionValueBisMax();
				
				// Same type handling as in the scheduled branch above.
				if(subsType == 1) {// 1 = HEARTRATE
					
					tvMin.setVisibility(View.VISIBLE);
					tvMin.setText(StringUtils.formatHeartrate(activity, subsValueMin, false));
					tvMax.setVisibility(View.VISIBLE);
					tvMax.setText(StringUtils.formatHeartrate(activity, subsValueMax, true));
					tvDiv.setVisibility(View.VISIBLE);
				
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_heartrate_blue);
					
					if(subsValueMinBis != 0){
						tvMinSec.setVisibility(View.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
							
						tvMaxSec.setVisibility(View.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						
						tvDivSec.setVisibility(View.VISIBLE);
						
						ivSec.setVisibility(View.VISIBLE);
					} else {
						tvMinSec.setVisibility(View.GONE);
						tvDivSec.setVisibility(View.GONE);
						tvMaxSec.setVisibility(View.GONE);
						
						ivSec.setVisibility(View.GONE);
					}
					
				} else if(subsType == 2) { // 2 = POWER
					
					tvMin.setVisibility(View.VISIBLE);
					tvMin.setText(StringUtils.formatPower(activity, subsValueMin, false));
					tvMax.setVisibility(View.VISIBLE);
					tvMax.setText(StringUtils.formatPower(activity, subsValueMax, true));
					tvDiv.setVisibility(View.VISIBLE);
				
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_power);
					
					if(subsValueMinBis != 0){
						tvMinSec.setVisibility(View.VISIBLE);
						tvMinSec.setText(StringUtils.formatCadence(activity, subsValueMinBis, false));
						
						tvMaxSec.setVisibility(View.VISIBLE);
						tvMaxSec.setText(StringUtils.formatCadence(activity, subsValueMaxBis, true));
						
						tvDivSec.setVisibility(View.VISIBLE);
						
						ivSec.setVisibility(View.VISIBLE);
					} else {
						tvMinSec.setVisibility(View.GONE);
						tvDivSec.setVisibility(View.GONE);
						tvMaxSec.setVisibility(View.GONE);
						
						ivSec.setVisibility(View.GONE);
					}
					
				} else if(subsType == 5) {
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);
					
					ivSec.setVisibility(View.GONE);
					
				} else if(subsType == 4) {
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);
					
					ivSec.setVisibility(View.GONE);
					
				} else if(subsType == 3) {
					tvMin.setVisibility(View.INVISIBLE);
					tvDiv.setVisibility(View.INVISIBLE);
					tvMax.setVisibility(View.INVISIBLE);
				
					iv.setVisibility(View.INVISIBLE);
					
					tvMinSec.setVisibility(View.GONE);
					tvDivSec.setVisibility(View.GONE);
					tvMaxSec.setVisibility(View.GONE);

					ivSec.setVisibility(View.GONE);
				}
				
				
				// set description
				String description = subsession.getDescription();
				TextView tvDescr = (TextView)myRelLayout.findViewById(R.id.rSessionModelSubsList_txtDescription);
				if(description.isEmpty() || description.equals("-")){
					tvDescr.setVisibility(View.GONE);
				} else {
					tvDescr.setVisibility(View.VISIBLE);
					tvDescr.setText(description);
				}
				

				RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	layParams.addRule(RelativeLayout.BELOW, layId-1);
		    
			    laySubs.addView(myRelLayout, layParams);
			}
		}
	}
	
    /**
     * Inflates an empty menu so the action bar shows only the up navigation.
     */
    @Override
 	public boolean onCreateOptionsMenu (Menu m) {

    	getSupportMenuInflater().inflate(R.menu.empty, m);

    	return true;
    }
    
    @Override
 	public boolean onOptionsItemSelected(MenuItem item){
    	// Only the home button is handled, routing up navigation through backActivity; every item
    	// is reported as handled.
    	switch (item.getItemId()){
    	
    		case android.R.id.home:
    			backActivity();
    			break;
    						
    	}
    	return true;
    }
    
    // opens the help dialog matching the pressed help button
	class SessionCreateFromModelActivityOnClickListener implements View.OnClickListener{

		/**
		 * Codes passed from onClick to showHelpDialog to pick which help constant the dialog
		 * receives.
		 */
		final int SHOW_HELP_DATE = 0;
		final int SHOW_HELP_PATH = 1;
		/**
		 * Host activity handed to the dialog; the field shadows the outer class's activity field.
		 */
		Activity activity = null;
		FragmentManager fm;

		/**
		 * Takes the host and its support FragmentManager so the dialog can be shown from inside
		 * the listener.
		 */
		SessionCreateFromModelActivityOnClickListener(Activity hostActivity, FragmentManager fm){
			activity = hostActivity;
			this.fm = fm;
		}

		@Override
		public void onClick(View v) {

			// Views other than the two help buttons are ignored.
			if(v.getId() == R.id.aSessionFromModel_btnHelpDate) {
				showHelpDialog(SHOW_HELP_DATE);
			} else if(v.getId() == R.id.aSessionFromModel_btnHelpPath) {
				showHelpDialog(SHOW_HELP_PATH);
			} 
		}

		/**
		 * Shows at most one help dialog at a time by looking for the "helper_dialog" tag before
		 * creating a new one.
		 */
		private void showHelpDialog(int choice){
			
			// istanzio il frammento che gestisce la dialog
			Fragment prev = fm.findFragmentByTag("helper_dialog");
			if (prev == null) { // mostra la dialog solo se non è già presente
				FragmentTransaction ft = fm.beginTransaction(); // fornisce metodi per la creazione e controllo del singolo frammento
				ft.addToBackStack(null); // elimina il frammento una volta chiusa la dialog con un qualsiasi back
				// Receives its help text constant through passData before show is called.
				HelperDialog myHelperDialog = new HelperDialog();
				
				switch (choice) {
				
					case SHOW_HELP_DATE:
						myHelperDialog.passData(activity, Constants.HELP_SCHEDULER_DATE);									
						break;
						
					case SHOW_HELP_PATH:
						myHelperDialog.passData(activity, Constants.HELP_SCHEDULER_PATH);									
						break;
				}

				// istanzio la dialog
				myHelperDialog.show(ft, "helper_dialog");
			}
		}
	}  	
	
    /**
     * Adapts subsession rows from a cursor into list items.
     */
    public class SubsessionTinyAdapter extends SimpleCursorAdapter {
        /**
         * Constructor arguments are kept because getView reads the cursor and the column and view
         * mappings directly instead of using the base class binding.
         */
        private Cursor c;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;
    	

        public SubsessionTinyAdapter(Context context, int layout, Cursor c, String[] from,
                                 int[] to) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.layout = layout;
            this.from = from;
            this.to = to;
        }
        
		/**
		 * Builds each row by hand. The mapping arrays must follow a fixed layout: from[1] to
		 * from[5] are name, duration in seconds, type, min and max columns, and to[0] to to[5] are
		 * name, time, min, divider, max and icon views; from[0] is never read.
		 */
		@Override 
		public View getView(int pos, View inView, ViewGroup parent) {
	
			View v = inView;
			c.moveToPosition(pos); // in questo modo riseco a prelevare i dettagli del singolo esercizio
			
			if (v == null) { // riusa la view esistente quando possibile
				
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}
			
			// getColumnIndexOrThrow throws if the cursor lacks any of these columns.
			String subsName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsDuration = c.getInt(c.getColumnIndexOrThrow(from[2]));
			int subsType = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float subsValueMin = (float)c.getFloat(c.getColumnIndexOrThrow(from[4]));
			float subsValueMax = (float)c.getFloat(c.getColumnIndexOrThrow(from[5]));
			
			
			((TextView)v.findViewById(to[0])).setText(subsName);
			
			// set time
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Same UTC minute:second rendering as in generateGraphicalSubsList, so 90 seconds
			// shows "01:30".
			calendar.setTimeInMillis(subsDuration*1000);
			String minute = Integer.toString(calendar.get(Calendar.MINUTE));
			String second = Integer.toString(calendar.get(Calendar.SECOND));
			
			if(minute.length()==1)
				minute = "0" + minute;
				
			if(second.length()==1)
				second = "0" + second;			

			((TextView)v.findViewById(to[1])).setText(new StringBuilder(minute).append(":").append(second).toString());	
			
			ImageView iv = (ImageView)v.findViewById(to[5]);
			TextView tvMin = (TextView)v.findViewById(to[2]);
			TextView tvDiv = (TextView)v.findViewById(to[3]);
			TextView tvMax = (TextView)v.findViewById(to[4]);
			
			// Types 1 and 2 show the range with an icon, types 3, 4 and 5 hide it; this adapter
			// has no secondary range.
			if(subsType == 1){// 1 = HEARTRATE
				
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
				tvDiv.setVisibility(View.VISIBLE);
			
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_heartrate_blue);
				
			} else if(subsType == 2){// 2 = POWER
				
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
				tvDiv.setVisibility(View.VISIBLE);
			
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_power);
				
			} else if(subsType == 5){
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
			
				iv.setVisibility(View.INVISIBLE);			
			} else if(subsType == 4){
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
			
				iv.setVisibility(View.INVISIBLE);
				
			} else if(subsType == 3){
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
			
				iv.setVisibility(View.INVISIBLE);	
			}

			// Set on every call, including reused views.
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;

		}
    }
	
    /**
     * Stores the picked date into timeChoice with the month as 0-11, the form
     * scheduleSessionModelAsSession reads.
     */
    private void passNewScheduledSessionDate(int calendarYear, int calendarMonth, int calendarDay){
    	timeChoice[YEA_POS] = calendarYear;
    	timeChoice[MON_POS] = calendarMonth;
    	timeChoice[DAY_POS] = calendarDay;
		
	} 
	
	/**
	 * Stores the picked hour (0-23) and minute into timeChoice.
	 */
	private void passNewScheduledSessionHour(int hour, int minute){
		timeChoice[HOU_POS] = hour;
    	timeChoice[MIN_POS] = minute;
	}

	/**
	 * Creates the scheduled session in three steps whose order matters: the session is inserted
	 * first to obtain its id, each model subsession is then copied under that id, and the session
	 * is updated last with the first and last subsession ids, which exist only after those
	 * inserts.
	 */
	private void scheduleSessionModelAsSession(){
		
		// Converts the year, 0-11 month, day, hour and minute in timeChoice into the stored start
		// timestamp.
		startScheduledNew = StringUtils.formatYMDHMasTimestamp(timeChoice);
		
		SessionModel sessionModel = tdTrainerProviderUtils.getSessionModel(sessionModelId);
		
		Log.i(TAG, "Scheduling session from model: " + sessionModel.getName());
		
		// set up the session
		Session newSession = new Session();
		newSession.setStartScheduled(startScheduledNew);
		newSession.setEffortEstimation(sessionModel.getEffortEstimation());
		// Uses the shown name, which onCreate filled from the model's name.
		newSession.setSessionName(txtSessionModelName.getText().toString());
		newSession.setSessionType(10);
		newSession.setTrainingId(-1);
    	// Any id of 0 or below is stored as -1, the value onCreate reads as no path.
    	if(pathId > 0){
    		newSession.setPathId(pathId);
    	} else {
    		newSession.setPathId(-1);
    	}
		newSession.setGhostId(-1); // nothing
		newSession.setSessionTarget(0);
		newSession.setSessionModelId(sessionModelId);
		newSession.setAutomatic(0);	
		
		Uri uri = tdTrainerProviderUtils.insertSession(newSession);
		// The new row id is the last segment of the returned URI, so a URI ending in "/42" gives
		// 42.
		long newSessionId = Long.parseLong(uri.getLastPathSegment());
		
		// set up subsessions
		long firstIdSub = 0;
		// firstIdSub takes the id from the first insert and lastIdSub the id from the last, in the
		// provider's list order; with no model subsessions both stay 0.
		long lastIdSub = 0;
		
		List<SessionModelSubsession> sessionModelSubs = tdTrainerProviderUtils.getSessionModelSubsessions(sessionModelId);
		
		for(SessionModelSubsession sessionModelSub: sessionModelSubs){
			Subsession newSubsession = new Subsession();
			
			newSubsession.setSessionId(newSessionId);
			newSubsession.setSubsessionModelId(sessionModelSub.getSubsessionModelId());
			newSubsession.setName(sessionModelSub.getName());
			newSubsession.setDescription(sessionModelSub.getDescription());
			newSubsession.setSubsessionType(sessionModelSub.getSubsessionType());	
			newSubsession.setSubsessionValueMin(sessionModelSub.getSubsessionValueMin());
			newSubsession.setSubsessionValueMax(sessionModelSub.getSubsessionValueMax());
			newSubsession.setSubsessionValueBisMin(sessionModelSub.getSubsessionValueBisMin());
			newSubsession.setSubsessionValueBisMax(sessionModelSub.getSubsessionValueBisMax());
			newSubsession.setDurationExpected(sessionModelSub.getDuration()); // expected duration taken from the model duration
			newSubsession.setPosition(sessionModelSub.getPosition());
			
			Uri subsessionUri = tdTrainerProviderUtils.insertSubsession(newSubsession);
			long newSubsessionId = Long.parseLong(subsessionUri.getLastPathSegment());
			
			// 0 marks "not yet set", so only the first inserted subsession's id is kept here.
			if (firstIdSub == 0){
				firstIdSub = newSubsessionId;
			}
			
			lastIdSub = newSubsessionId;	
			
		}
		
		// The id is set so updateSession targets the row just inserted rather than adding a new
		// one.
		newSession.setId(newSessionId);
		newSession.setFirstIdSub(firstIdSub);
		newSession.setLastIdSub(lastIdSub);
		
		tdTrainerProviderUtils.updateSession(newSession);
		       	
	}

	
}
