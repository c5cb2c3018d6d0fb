/*
 * Shows a list of users near the last recorded position, fetched through the sync service and read
 * back from the content provider. onCreate opens a progress dialog and reads the last valid
 * session sample; with no sample it dismisses the dialog, hides the list and shows the error
 * label, otherwise it sends a download request carrying the latitude and longitude, with this
 * activity as listener. On success the listener queries the nearby-user cursor and binds it
 * through NearbyUserCursorAdapter, which formats names, last usage, sports and level itself; every
 * error callback only dismisses the dialog and drops the request. The listener is detached in
 * onPause and re-attached or given cached data in onResume, and Back and Up both start
 * SplashActivity and finish this one.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class UsersListActivity extends SherlockFragmentActivity implements RequestManager.RequestListener {

	private static final String TAG = "SPH." + UsersListActivity.class.getSimpleName();
	
    /**
	 * Some basic defines for sync service
	 */
	private Activity activity;
	/**
	 * Assigned only when a position exists, so it is non-null exactly when request was set in
	 * onCreate; onPause and doResumeSyncManager test request, which also keeps them off a null
	 * syncManager.
	 */
	protected SyncManager syncManager;
	/**
	 * Non-null while a download is pending or its result can be replayed; manageErrorResponse sets
	 * it to null so later resumes and pauses skip the sync manager.
	 */
	protected Request request;
	private ProgressDialog waitSpinner;
	/**
	 * Guards every dismiss call so the dialog is dismissed at most once, whichever path (no
	 * position, success or error) reaches it first.
	 */
	private boolean isWaitSpinnerShown;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	/**
	 * Set only in onRequestFinished, so it always holds a NearbyUserCursorAdapter;
	 * closeNearbyUserCursor relies on that for its cast.
	 */
	private ListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);
        
        activity = this;
        tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //show wait spinner!
        isWaitSpinnerShown = true;
        // The dialog is opened before the position check, so each branch must close it: the
        // no-position branch right away, the request branch from a listener callback.
        waitSpinner = ProgressDialog.show(activity, 
        									getString(R.string.activity_main_dialog_synchro_title), 
        									getString(R.string.activity_main_dialog_synchro_body));
        
        // A null result means no position was recorded; no request is sent and request stays null.
        Location lastPostionRecorded = tdTrainerProviderUtils.getLastValidSessionSample();
        if(lastPostionRecorded == null) { 

        	if(isWaitSpinnerShown && (waitSpinner != null)) {
            	// the spinner is shown
            	// close the spinner
        		isWaitSpinnerShown = false;
            	waitSpinner.dismiss();
            }
        	
        	//hide list and show error message
            ListView listView = (ListView) activity.findViewById(R.id.aUsersList_List);
            listView.setVisibility(View.GONE);
            TextView errorLabel = (TextView) activity.findViewById(R.id.aUsersList_txtError);
            errorLabel.setVisibility(View.VISIBLE);
                               
        } else {

        	syncManager = SyncManager.from(activity);
            request = RequestFactory.downloadNearbyUsersRequest();
            // The key names "latitude" and "longitude" are the parameters carried by the
            // nearby-users request.
            request.put("latitude", lastPostionRecorded.getLatitude());
            request.put("longitude", lastPostionRecorded.getLongitude());
            syncManager.execute(request, this);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		doResumeSyncManager();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops callbacks while paused; doResumeSyncManager re-attaches or replays the result on
		// the next resume.
		if ( null != request ) { syncManager.removeRequestListener(this); }
	}
	
	@Override
	protected void onDestroy() {
		// Closes the adapter's cursor before the activity goes away.
		closeNearbyUserCursor();
		super.onDestroy();
	}
	
	/**
	 * Closes the cursor held by the current list adapter, if any.
	 */
	private void closeNearbyUserCursor() {
		if (mAdapter != null) {
			Cursor old = ((NearbyUserCursorAdapter) mAdapter).getCursor();
			if (old != null) { old.close(); }
		}
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default Back behaviour: Back goes to SplashActivity and this activity
		// finishes.
		backActivity();
	}
	
	private void backActivity() {
		Intent intent = new Intent(activity, SplashActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
	 * If the request is still running, the listener is registered again; otherwise the manager is
	 * asked to call the listener with cached data, so a result that arrived while paused still
	 * fills the list.
	 */
	private void doResumeSyncManager() { if(null != request) { if ( syncManager.isRequestInProgress(request) ) { syncManager.addRequestListener(this, request); } else { syncManager.callListenerWithCachedData(this, request); } } }
	
	private void manageErrorResponse() {
		if(isWaitSpinnerShown && (waitSpinner != null)) {
        	// the spinner is shown
        	// close the spinner
        	isWaitSpinnerShown = false;
        	waitSpinner.dismiss();
        }
        request = null;
	}
	
	/**
	 * Parallel to nearbyUsersUiBindTo: column i is shown in view i, and getView reads both arrays
	 * by the fixed indexes 0 to 4, so order matters.
	 */
	private static final String[] nearbyUsersUiBindFrom = { 
																"name", 
																"surname", 
																"sport_ids", 
																"user_level", 
																"last_usage" };
    private static final int[] nearbyUsersUiBindTo = {	
    													R.id.rUsersList_txtName, 
    													R.id.rUsersList_txtSurname, 
    													R.id.rUsersList_txtSportsList, 
    													R.id.rUsersList_txtUserLevel, 
    													R.id.rTestSample_txtLastUsage };
    /**
     * Binds each row itself in getView instead of relying on SimpleCursorAdapter's default
     * binding, to translate sport ids, levels and the placeholder date.
     */
    public class NearbyUserCursorAdapter extends SimpleCursorAdapter {

    	/**
    	 * getView reads this constructor cursor, not the adapter's current cursor.
    	 */
    	private Cursor c;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;
     
        public NearbyUserCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.c = c;
            this.context = context;
            this.layout = layout;
            this.from = from;
            this.to = to;
        }

		@Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Reuses the recycled row view; a new one is inflated only when none is passed in.
            if (v == null) {
            	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layout, null);
            }
            
            // The cursor must be on the row's position before any column is read.
            c.moveToPosition(pos);

            String userName = c.getString(c.getColumnIndexOrThrow(from[0]));
            String userLastname = c.getString(c.getColumnIndexOrThrow(from[1]));
            String sportsList = c.getString(c.getColumnIndexOrThrow(from[2]));
            int userLevel = c.getInt(c.getColumnIndexOrThrow(from[3]));
            String lastUsage = c.getString(c.getColumnIndexOrThrow(from[4]));
            
            TextView nameView = (TextView) v.findViewById(to[0]);
            nameView.setText(userName);
            
            TextView lastnameView = (TextView) v.findViewById(to[1]);
            lastnameView.setText(userLastname);
            
            TextView lastUsageView = (TextView) v.findViewById(to[4]);
            // The last-usage string "01/01/1970" is shown as the not-available text instead of a
            // date.
            if(lastUsage.trim().equals("01/01/1970")) {
            	lastUsageView.setText(getString(R.string.various_not_available_data));	
            } else {
            	lastUsageView.setText(lastUsage);
            }
            
            String sportListText = "";
            // sport_ids is a comma-separated list; entries are trimmed and empty ones skipped. For
            // example "1,3" becomes "cycling, MTB"; ids other than 1 to 3 are skipped.
            String sportsTemp[] = sportsList.split(",");
            for(String id : sportsTemp) {
            	if(id.trim().length() == 0) { continue; }
            	// Each non-empty entry must be an integer, as parseInt throws on anything else.
            	int sportId = Integer.parseInt(id.trim());
            	switch(sportId) {
	            		case 1: 
	            			sportListText += getString(R.string.sport_cycling) + ", ";
	            			break;
	            		case 2: 
	            			sportListText += getString(R.string.sport_running) + ", "; 
	            			break;
	            		case 3: 
	            			sportListText += getString(R.string.sport_mtb) + ", ";
	            			break;
            	}
            }
            // The trimming below only applies when at least one recognised id was appended.
            TextView sportsView = (TextView) v.findViewById(to[2]);
            // drop the trailing ", "
            sportsView.setText(sportListText.length() >= 2 ? sportListText.substring(0, sportListText.length()-2) : sportListText);
            
            String userLevelText = "";
            // Levels -1 to 3 map to labels; any other value leaves the level view empty.
            switch(userLevel) {
        		case 3: 
            		// User is trainer
        			userLevelText = getString(R.string.user_level_trainer);
            		break;
            	case 2: 
            		// User is pro
            		userLevelText = getString(R.string.user_level_pro);
            		break;
            	case 1: 
            		// User is advance
            		userLevelText = getString(R.string.user_level_advance);
            		break;
            	case 0: 
            		// User is basic
            		userLevelText = getString(R.string.user_level_basic);
            		break;
            	case -1: 
            		// User is zero
            		userLevelText = getString(R.string.user_level_zero);
            		break;
            }
            
            TextView textView = (TextView) v.findViewById(to[3]);
        	textView.setText(userLevelText);
            
        	// Set on every bind because recycled views are reused.
        	v.setBackgroundResource(R.drawable.listitem_default);
            return v;
        }

		@Override
		public boolean isEnabled(int position) {
		    // Returning false for every position makes the rows non-clickable.
		    return false;
		}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {		
    	getSupportMenuInflater().inflate(R.menu.just_help, menu);
		return true;
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
    		case android.R.id.home:
    			backActivity();
    			break;
    		
		  	case R.id.history_menu_help:
		     	
		  		FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// If a fragment tagged "dialog" already exists, a second help dialog is not
				// opened.
				Fragment prev = fm.findFragmentByTag("dialog");
				
				if (prev != null) {
					return false;
				}
				
				ft.addToBackStack(null);
	
				HelperDialog myHelperDialog = new HelperDialog();
				myHelperDialog.show(ft, "dialog");
				// Called after show, passing the activity and the nearby-users help key to the
				// dialog.
				myHelperDialog.passData(activity, Constants.HELP_NEARBY_USERS);
				break;
		}
		// Every handled or unhandled item reports true; only the already-open help dialog case
		// returns false.
		return true;
	}
    
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		
		Log.i(TAG, "Request complete.");
		ListView listView = (ListView) activity.findViewById(R.id.aUsersList_List);

		// The previous cursor is closed before a new one replaces it, since this callback can run
		// again, for example from cached data on resume.
		closeNearbyUserCursor();
		// Reads all nearby users with no selection, ordered by "_id".
		Cursor cursor = tdTrainerProviderUtils.getNearbyUserCursor(null, null, "_id");
		mAdapter = new NearbyUserCursorAdapter(activity, R.layout.row_users_list, cursor, nearbyUsersUiBindFrom, nearbyUsersUiBindTo);
		listView.setAdapter(mAdapter);
		
        if(isWaitSpinnerShown && (waitSpinner != null)) {
        	// the spinner is shown
        	// the request was successful
        	// so, hide the spinner
        	isWaitSpinnerShown = false;
        	waitSpinner.dismiss();
        }
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		Log.e(TAG, "Connection error!");
		// The list is left as it was; only the dialog is closed and the request dropped.
		manageErrorResponse();
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
		Log.e(TAG, "Custom error!");
		manageErrorResponse();
	}

	@Override
	public void onRequestDataError(Request request) {
		Log.e(TAG, "Request data error!");
		manageErrorResponse();
	}

}
