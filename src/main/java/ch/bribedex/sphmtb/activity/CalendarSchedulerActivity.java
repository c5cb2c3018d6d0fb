package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.fragment.CalendarAllSessionFragment;
import ch.bribedex.sphmtb.fragment.CalendarAutomaticSessionFragment;
import ch.bribedex.sphmtb.fragment.CalendarManualSessionFragment;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

/**
 * Java class for the Calendar and scheduler activities part: coordinates the views of calendar and sets the correct adapter to launch fragments for planning all the scheduled sessions and about timing.
 */
public class CalendarSchedulerActivity extends SherlockFragmentActivity {

	private static final String TAG = "SPH."
			+ CalendarSchedulerActivity.class.getSimpleName();

	private static final int FRAGMENT_ALL_SESSION = 0;
	private static final int FRAGMENT_MANUAL = 1;
	private static final int FRAGMENT_AUTOMATIC = 2;
	
	private static final int FRAGMENTS_COUNT = 3;
	
	private Activity activity;
	FragmentManager fm;
	
	private String from;
	
    /**
     * Delay types: DELAY_NONE, DELAY_NEGLIGIBLE, DELAY_SHORT, DELAY_LONG
     */
	public static final int DELAY_NONE = 0;
	public static final int DELAY_NEGLIGIBLE = 1;
	public static final int DELAY_SHORT = 2;
	public static final int DELAY_LONG = 3;
	
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		// Pour avoir le fragment manager
		fm = getSupportFragmentManager();
		
		tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);
		
		// Pour avoir la flèche pour le home
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Pour contrôler les flèches (home, back, etc...), pour manual, automatic et les autres
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	this.from = extras.getString("SourceActivity");
        }
        
        // The "SourceActivity" extra chooses the layout. Both training selections show a single
        // calendar fragment without tabs. Any other source gets the three tabbed pages.
        if (this.from.equals("TrainingManualSelected")) {
            setContentView(R.layout.activity_calendar_scheduler_no_tabs);
        		
            // Instantiate the fragment only once
        	CalendarManualSessionFragment acf = (CalendarManualSessionFragment) fm.findFragmentById(R.id.aCalendarNoTabs_pager);
        	// After recreation the fragment manager has already restored the added fragment.
        	// Adding only when none is found keeps a second copy from being stacked in the same
        	// container.
        	if (acf == null) {
        		FragmentTransaction ft = fm.beginTransaction();
        		acf = (CalendarManualSessionFragment) Fragment.instantiate(activity,
        				CalendarManualSessionFragment.class.getName(), null);
        		ft.add(R.id.aCalendarNoTabs_pager, acf);
                ft.commit();
        	} else {
        		CalendarManualSessionFragment mf = (CalendarManualSessionFragment) Fragment.instantiate(activity,
        				CalendarManualSessionFragment.class.getName(), null);
        	}
        }
        else if (this.from.equals("TrainingAutomaticSelected")) {
            setContentView(R.layout.activity_calendar_scheduler_no_tabs);
            
            CalendarAutomaticSessionFragment acf = (CalendarAutomaticSessionFragment) fm.findFragmentById(R.id.aCalendarNoTabs_pager);
            if (acf == null) {
        		FragmentTransaction ft = fm.beginTransaction();
        		acf = (CalendarAutomaticSessionFragment) Fragment.instantiate(activity,
        				CalendarAutomaticSessionFragment.class.getName(), null);
        		ft.add(R.id.aCalendarNoTabs_pager, acf);
                ft.commit();
        	} else {
        		CalendarAutomaticSessionFragment mf = (CalendarAutomaticSessionFragment) Fragment.instantiate(activity,
        		        CalendarAutomaticSessionFragment.class.getName(), null);
        	}
        }
        else {
        	setContentView(R.layout.activity_calendar_scheduler);
        	
            // Tabs over all, manual and automatic scheduled sessions
            FragmentPagerAdapter adapter = new CalendarActivityAdapter(getSupportFragmentManager());
            final ViewPager pager = (ViewPager)findViewById(R.id.aCalendar_pager);
            pager.setAdapter(adapter);
            final TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.aCalendar_indicator);
            indicator.setViewPager(pager);
            
            indicator.setCurrentItem(FRAGMENT_ALL_SESSION);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single-fragment modes inflate an empty menu. The schedule and help actions therefore
		// exist only in the tabbed view.
		if (this.from.equals("TrainingManualSelected") || this.from.equals("TrainingAutomaticSelected")) {
			getSupportMenuInflater().inflate(R.menu.empty, menu);
		}
		else {
			getSupportMenuInflater().inflate(R.menu.calendar, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_schedule_session:
			Intent intent = new Intent(activity, MultiListActivity.class);
    		// Passes a string of pertinence to show the correct ListFragment
            intent.putExtra("DestinationActivity", "SessionModels");
    		// Sends the from string received
            intent.putExtra("SourceActivity", from);
    		activity.startActivity(intent);
    		// The activity finishes after starting the next screen, because back navigation is
    		// routed explicitly rather than through the task stack.
    		activity.finish();
			break;

		case android.R.id.home:
			intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
			activity.finish(); 
			break;
			
		case R.id.calendar_menu_help:
            FragmentTransaction mFragTrans = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("helper_dialog");
            // Only one helper dialog may be shown at a time. A second tap while it is open is
            // ignored.
            if (prev != null) {
                return false;
            }

            mFragTrans.addToBackStack(null);
    			
            HelperDialog myDialog = new HelperDialog();
            myDialog.show(mFragTrans, "helper_dialog");
            myDialog.passData(activity, Constants.HELP_CALENDAR);
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Pour contrôler la flèche back, pour manual, automatic et les autres
		if (this.from.equals("TrainingManualSelected") || this.from.equals("TrainingAutomaticSelected")) {
			// Back from a single-fragment mode returns to the training type selection. From the
			// tabbed view it returns to MainActivity.
			Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
		else {
			Intent intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
			activity.finish(); 
		}
	}

	/**
	 * Gives each fragment of the activity and its title.
	 * 
	 */
	class CalendarActivityAdapter extends FragmentPagerAdapter {
		public CalendarActivityAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			SherlockFragment f = null;
			switch(position) {
			case FRAGMENT_ALL_SESSION:
				f = new CalendarAllSessionFragment();
				break;
			case FRAGMENT_MANUAL:
				f = new CalendarManualSessionFragment();
				break;
			case FRAGMENT_AUTOMATIC:
				f = new CalendarAutomaticSessionFragment();
				break;
			}
			return f;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch(position) {
			case FRAGMENT_ALL_SESSION:
				title = getString(R.string.view_all_session_scheduled).toUpperCase(getResources().getConfiguration().locale);
				break;
			case FRAGMENT_MANUAL:
				title = getString(R.string.view_manual_session_scheduled).toUpperCase(getResources().getConfiguration().locale);
				break;
			case FRAGMENT_AUTOMATIC:
				title = getString(R.string.view_automatic_session_scheduled).toUpperCase(getResources().getConfiguration().locale);
				break;
			}
			return title;
		}
		
		@Override
		public int getCount() {
			return FRAGMENTS_COUNT;
		}
	}

	/**
	 * This method reschedules the training including the new session produced, basing its logic on the delay of attendance the user had to execute current session 
	 * (considering the current date of execution). Reschedules the pending contained sessions of the training related to the given session and their sessions.
	 * 
	 * @param sessionId session's id
	 * @param delay time gap between Now and execution
	 * @param delayType type of delay depending on the ranges assigned to them. Manage according to different cases
	 * @return Id of the newly created "clone" session, -1 if none was created or the delay type is not handled
	 */
	public long rescheduleTrainingProgramDueToDelayedExecution(long sessionId, int delay, int delayType) {
		// Times are in seconds. The same instant serves as a clone's start and as its clone
		// marker.
		long timeNow = SystemUtils.getCurrentTimeSecs();

		long trainingId = tdtrainerProviderUtils.getSession(sessionId).getTrainingId();
		
		// A short delay shifts every session from the given one onward by the delay plus a
		// three-day penalty. It then adds a copy of the last executed session, scheduled now.
		if (delayType == CalendarSchedulerActivity.DELAY_SHORT) {
			
			Log.d(TAG, "Rescheduling the training table "+trainingId+  " after a short delay...");
			
			Session dbSession = tdtrainerProviderUtils.getSession(sessionId);
			
			List<Session> sl = tdtrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled", false);
			for (Session s : sl) {
				// The comparison uses >=, so the given session and any sharing its start time are
				// shifted too. Earlier sessions keep their dates.
				if (s.getStartScheduled() >= dbSession.getStartScheduled()) {
					Log.d(TAG, "Rescheduling the start date for session: " + s.getId());
					
					s.setStartScheduled(s.getStartScheduled()+delay+259200l); // Add a penalty of 3 days (259200 seconds)

					s.setSyncTime(-1L);
					tdtrainerProviderUtils.updateSession(s);
				}
			}
			
			// Create a new session based upon the last executed one, scheduled now
			Session last = tdtrainerProviderUtils.getLastSessionExecutedByTrainingId(trainingId);
			
			Session clone = new Session();
			
			clone.setStartScheduled(timeNow);
			clone.setTrainingCloneTime(timeNow);
			clone.setTrainingId(last.getTrainingId());
			clone.setSessionName(last.getSessionName());
			clone.setSessionType(last.getSessionType());
			clone.setSessionModelId(last.getSessionModelId());
			clone.setAutomatic(last.getAutomatic());
			
			Uri uri = tdtrainerProviderUtils.insertSession(clone);
			// The new row id is read from the last segment of the insert Uri. It must be known
			// before the subsessions are inserted, because they point to it.
			long id = Long.parseLong(uri.getLastPathSegment());
			clone.setId(id);
			
			Log.d(TAG, "Cloned the session " +last.getId()+" into the new session " + clone.getId());
			
			// Create the subsessions based upon the subsessions of the matching previous session
			long newFirstId = -1L;
			long newLastId = -1L;
			List<Subsession> subsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(last.getId());
			for (Subsession sub: subsessions) {
				Subsession newSub = new Subsession();
				
				newSub.setSessionId(id);
				newSub.setSubsessionModelId(sub.getSubsessionModelId());
				newSub.setName(sub.getName());
				newSub.setDescription(sub.getDescription());
				newSub.setSubsessionType(sub.getSubsessionType());
				newSub.setSubsessionValueMin(sub.getSubsessionValueMin());
				newSub.setSubsessionValueMax(sub.getSubsessionValueMax());
				newSub.setSubsessionValueBisMin(sub.getSubsessionValueBisMin());
				newSub.setSubsessionValueBisMax(sub.getSubsessionValueBisMax());
				newSub.setDurationExpected(sub.getDurationExpected());
				newSub.setPosition(sub.getPosition());
				
				Uri uri2 = tdtrainerProviderUtils.insertSubsession(newSub);
				long cloneId = Long.valueOf(uri2.getLastPathSegment());

				// The first and last ids follow the order of the source subsession list. If the
				// source has no subsessions, both stay -1.
				if (newFirstId == -1L)
				{
					newFirstId = cloneId;
				}
				newLastId = cloneId;
			}
			
			// Update first and last sub ids
			clone.setFirstIdSub(newFirstId);
			clone.setLastIdSub(newLastId);
			tdtrainerProviderUtils.updateSession(clone);
			
			return id;
		} else if (delayType == CalendarSchedulerActivity.DELAY_LONG) {
			
			Log.d(TAG, "Rescheduling the training table "+trainingId+  " after a long delay...");
			
			// Reschedule the sessions keeping their relative distance; executed ones are cloned
			List<Session> sl = tdtrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled", false);
			// The base start is 0 until the first executed session is cloned. A pending session
			// listed before any executed one is therefore placed at its relative distance alone.
			long insertedNewClone = -1L, previousSessionNewStartScheduled = 0L;
			boolean firstSessionAfterExecuted = true;
			for (Session s : sl) {
				// If it is cloned, does not alter it (do nothing)
				if (s.getTrainingCloneTime() > 0) {
					continue;
				}
				else if (s.getExecuted() == 1) {
					// Only the first executed session anchors on the elapsed delay. Later executed
					// ones are cloned at their relative distance from the previous new start.
					if (firstSessionAfterExecuted) {
						firstSessionAfterExecuted = false;
						
						// Define the daily displacement
						long durationDelayed = timeNow - s.getStartScheduled();
						// Only whole days are kept, so the clone keeps its time of day. For
						// example, 200000 s late gives 2 days, 172800 s, added to the original
						// start.
						int fullDaysDelayed = (int) (durationDelayed/86400);
						fullDaysDelayed *= 86400;
						
						// Create a clone of the current session with the new schedule time
						Session clone = new Session();
						
						// Start scheduled plus the full days delayed
						clone.setStartScheduled(s.getStartScheduled() + fullDaysDelayed);
						clone.setTrainingCloneTime(timeNow);
						clone.setTrainingId(s.getTrainingId());
						clone.setSessionName(s.getSessionName());
						clone.setSessionType(s.getSessionType());
						clone.setSessionModelId(s.getSessionModelId());
						clone.setAutomatic(s.getAutomatic());
						
						Uri uri = tdtrainerProviderUtils.insertSession(clone);
						long id = Long.parseLong(uri.getLastPathSegment());
						clone.setId(id);
						
						Log.d(TAG, "Cloned the session " + s.getId()+" into the new session " + clone.getId());
						
						// Create the subsessions based upon the subsessions of the matching previous session
						long newFirstId = -1L, newLastId = -1L;
						List<Subsession> subsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(s.getId());
						for (Subsession sub: subsessions) {
							Subsession newSub = new Subsession();
							
							newSub.setSessionId(id);
							newSub.setSubsessionModelId(sub.getSubsessionModelId());
							newSub.setName(sub.getName());
							newSub.setDescription(sub.getDescription());
							newSub.setSubsessionType(sub.getSubsessionType());
							newSub.setSubsessionValueMin(sub.getSubsessionValueMin());
							newSub.setSubsessionValueMax(sub.getSubsessionValueMax());
							newSub.setSubsessionValueBisMin(sub.getSubsessionValueBisMin());
							newSub.setSubsessionValueBisMax(sub.getSubsessionValueBisMax());
							newSub.setDurationExpected(sub.getDurationExpected());
							newSub.setPosition(sub.getPosition());
							
							Uri uri2 = tdtrainerProviderUtils.insertSubsession(newSub);
							long cloneId = Long.valueOf(uri2.getLastPathSegment());

							if (newFirstId == -1L)
							{
								newFirstId = cloneId;
							}
							newLastId = cloneId;
						}
						
						// Update first and last sub ids
						clone.setFirstIdSub(newFirstId);
						clone.setLastIdSub(newLastId);
						tdtrainerProviderUtils.updateSession(clone);
						
						// Following sessions are placed relative to this clone
						previousSessionNewStartScheduled = clone.getStartScheduled();
						// Only the first clone's id is returned. If no executed, uncloned session
						// exists, the result stays -1.
						insertedNewClone = id;
						
						continue;
					}
					else {
						Session clone = new Session();
						
						clone.setStartScheduled(previousSessionNewStartScheduled + s.getTrainingRelativeDist());
						clone.setTrainingCloneTime(timeNow);
						clone.setTrainingId(s.getTrainingId());
						clone.setSessionName(s.getSessionName());
						clone.setSessionType(s.getSessionType());
						clone.setSessionModelId(s.getSessionModelId());
						clone.setAutomatic(s.getAutomatic());
						
						Uri uri = tdtrainerProviderUtils.insertSession(clone);
						long id = Long.parseLong(uri.getLastPathSegment());
						clone.setId(id);
						
						Log.d(TAG, "Cloned the session " + s.getId()+" into the new session " + clone.getId());
						
						// Create the subsessions based upon the subsessions of the matching previous session
						long newFirstId = -1L, newLastId = -1L;
						List<Subsession> subsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(s.getId());
						for (Subsession sub: subsessions) {
							Subsession newSub = new Subsession();
							
							newSub.setSessionId(id);
							newSub.setSubsessionModelId(sub.getSubsessionModelId());
							newSub.setName(sub.getName());
							newSub.setDescription(sub.getDescription());
							newSub.setSubsessionType(sub.getSubsessionType());
							newSub.setSubsessionValueMin(sub.getSubsessionValueMin());
							newSub.setSubsessionValueMax(sub.getSubsessionValueMax());
							newSub.setSubsessionValueBisMin(sub.getSubsessionValueBisMin());
							newSub.setSubsessionValueBisMax(sub.getSubsessionValueBisMax());
							newSub.setDurationExpected(sub.getDurationExpected());
							newSub.setPosition(sub.getPosition());
							
							Uri uri2 = tdtrainerProviderUtils.insertSubsession(newSub);
							long cloneId = Long.valueOf(uri2.getLastPathSegment());

							if (newFirstId == -1L)
							{
								newFirstId = cloneId;
							}
							newLastId = cloneId;
						}
						
						// Update first and last sub ids
						clone.setFirstIdSub(newFirstId);
						clone.setLastIdSub(newLastId);
						tdtrainerProviderUtils.updateSession(clone);
						
						previousSessionNewStartScheduled  = clone.getStartScheduled();
						
						continue;
					}
				}
				
				Log.d(TAG, "Rescheduling the start date for session: " + s.getId());
				
				// Pending sessions are chained one after another, so the order of the list sorted
				// by start_scheduled fixes the result.
				s.setStartScheduled(previousSessionNewStartScheduled + s.getTrainingRelativeDist()); // Sum the relative displacement to the new updated scheduled start
				
				previousSessionNewStartScheduled = s.getStartScheduled();
				s.setSyncTime(-1L);
				tdtrainerProviderUtils.updateSession(s);
			}
			
			return insertedNewClone;
		}
		else {
			// DELAY_NONE, DELAY_NEGLIGIBLE and any unknown type change nothing and return -1.
			return -1L;
		}
	}
	
	/**
	 * This method shifts the scheduled sessions of the training of the given session, starting from the given session, by the given delay.
	 * 
	 * @param sessionId session's id
	 * @param delay time gap between Now and execution
	 */
	public void correctFutureSessionsDueToDelayedExecution(long sessionId, int delay) {
		
		Session chosenSession = tdtrainerProviderUtils.getSession(sessionId);
		
		long trainingId = chosenSession.getTrainingId();
		
		Log.d(TAG, "Correcting the start date for the future sessions of the training: " + trainingId);
		
		// Reschedule all the sessions from the given one on with the same delay
		List<Session> sl = tdtrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled", false);
		for (Session s: sl) {
			
			// Every session starting at or after the chosen one, the chosen one included, moves by
			// the same delay. The delay is in seconds, like start_scheduled.
			if (s.getStartScheduled() >= chosenSession.getStartScheduled()) {
				s.setStartScheduled(s.getStartScheduled() + delay); // Sum the delay to the start
				
				s.setSyncTime(-1L);
				tdtrainerProviderUtils.updateSession(s);
			}
		}
	}
}
