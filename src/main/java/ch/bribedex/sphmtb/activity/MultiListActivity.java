/*
 * Shows one of several database-backed lists (paths, executed sessions, sessions without a path,
 * tests, subsession models or session models), choosing the mode in onCreate from the
 * "DestinationActivity" intent extra. onCreate sets the mode flags, queries a cursor through
 * TDTrainerProviderUtils, wraps it in the matching nested SimpleCursorAdapter and installs click
 * handlers that look up row IDs in listAllId. A long click stores an entity code and row ID, then
 * opens a contextual action mode whose items open the nested delete or share dialog. backActivity
 * routes Back and Up by the same flags, and a preference listener shows a spinner while a session
 * head-sync flag is set.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.PreviewDialog;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every navigation below calls startActivity and then finish, so this screen never stays under the
 * screen it opens. Back and Up are routed explicitly through backActivity instead of the default
 * back-stack behaviour, and the destination is rebuilt from the mode flags and the extras kept in
 * the fields.
 */
public class MultiListActivity extends SherlockFragmentActivity {
	
	// other fields 
	private Activity activity;
	/**
	 * Kept in a field so onDestroy can unregister the listener from the same preferences object it
	 * was registered on in onCreate.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Shared with the list adapters, which look up path names while binding history rows, and
	 * passed into the distance and time dialogs, which cannot reach it any other way.
	 */
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Hidden in onCreate and made visible only in SetPath mode when the caller is Distance or Time
	 * training; its click handler opens the matching target dialog with no path attached.
	 */
	private Button btnStatTrainingWithoutPath; 
	private RelativeLayout layColorLine, layStartWithoutPath;
	/**
	 * Installed as the list's empty view, so the message chosen per mode in onCreate appears
	 * whenever the cursor returns no rows.
	 */
	private TextView txtEmptyList;
	private ListView listView;
	/**
	 * Row IDs in the same order as the rows of the list cursor. Click handlers index it with the
	 * adapter position, so it must be loaded with the same sort order as the cursor; for paths
	 * both are sorted by name, for sessions both by start_real descending.
	 */
	private List<Long> listAllId;
	/**
	 * Mode string taken from the "DestinationActivity" extra; onCreate branches on it to set the
	 * flags, and onCreateOptionsMenu branches on it again to choose the menu.
	 */
	private String whatToSee;
	/**
	 * Written by every long-click handler just before the action mode starts, because the
	 * action-mode callback reads it when the delete or share dialog is opened.
	 */
	private long selectedId;
	// column names and the views they are bound to, for each kind of list
	private static final String[] PathUiBindFrom = new String[] { "_id", "name", "elevation_gain", "time_average", "distance_total", "data_ins", "sport_id_source", "imported" };
	/**
	 * The adapters read these arrays by index inside getView, so reordering one array without the
	 * matching getView code changes which column ends up in which view.
	 */
	private static final int[] PathUiBindTo = new int[] { R.id.rPathList_txtName, R.id.rPathList_txtElevation, R.id.rPathList_txtTime, R.id.rPathList_txtDistance, R.id.rPathList_txtDate, R.id.rPathList_imgPath, R.id.rPathList_icoPathCreator, R.id.rPathList_layName, };
	private static final String[] SessionModelsUiBindFrom = new String[] { "_id", "name", "subsessions_count", "duration", "data_ins" };
	private static final int[] SessionModelsUiBindTo = new int[] { R.id.rSessionModelList_txtName, R.id.rSessionModelList_txtSubsNumber, R.id.rSessionModelList_txtCreationDate, R.id.rSessionModelList_txtTotalTime, };
	private static final String[] HistoryUiBindFrom = new String[] { "_id", "session_name", "path_id", "first_id_sub", "last_id_sub", "start_real", "time_total", "distance_total", "session_type", "ghost_result", "imported"  };
	private static final int[] HistoryUiBindTo = new int[] { R.id.rHistoryList_txtName, R.id.rHistoryList_txtPath, R.id.rHistoryList_txtSubsession, R.id.rHistoryList_txtDate, R.id.rHistoryList_txtTime, R.id.rHistoryList_txtDistance, R.id.rHistoryList_imgPreview, R.id.rHistoryList_rUpper };
	private static final String[] HistoryTestUiBindFrom = new String[] { "_id", "test_mode", "test_type_id_fk", "samples_offset", "samples_duration", "samples_increment", "start_timestamp", "samples_count" };
	private static final int[] HistoryTestUiBindTo = new int[] { R.id.rHistoryTestList_txtType, R.id.rHistoryTestList_txtDate, R.id.rHistoryTestList_txtStartValue, R.id.rHistoryTestList_txtSampleDuration, R.id.rHistoryTestList_txtIncrement, R.id.rHistoryTestList_imgType };
	private static final String[] SubsessionUiBindFrom = new String[] { "_id", "name", "duration", "subsession_type", "subsession_value_min", "subsession_value_max" };
	private static final int[] SubsessionUiBindTo = new int[] { R.id.rSubsList_txtName, R.id.rSubsList_txtTime, R.id.rSubsList_txtValMin, R.id.rSubsList_txtValDiv, R.id.rSubsList_txtValMax, R.id.rSubsList_imgType, R.id.rSubsList_imgSubsType};
	
	// used to launch Spinner and Map Details
	private String from = null;
	/**
	 * Taken from the int extra "Id", which getInt reports as 0 when missing. In the scheduling
	 * flows of SetPath mode it is forwarded as a long "SessionModelId" both on a row click and on
	 * Back.
	 */
	private int Id;
	/**
	 * After onCreate at most one of tragitto, storico, storicoSenzaPath, teststorico,
	 * sottosessione and modelliSessione is true. selezione is an extra flag for SetHistory and
	 * SetPath, where a click picks the row for a new training instead of opening its details.
	 * tragitto starts true, so an unrecognised DestinationActivity falls through to the path list
	 * setup.
	 */
	private boolean tragitto = true, storicoSenzaPath=false, storico = false, selezione=false, teststorico=false, sottosessione=false, modelliSessione = false;
	
	// used to control menu
	FragmentManager fm; 
	/**
	 * These values match the entityToDelete codes that the long-click handlers store and that
	 * refreshList, DeletingDialog and SharingDialog switch on: 1 path, 2 session model, 3
	 * subsession model, 4 executed session, 5 test.
	 */
	private static final int PATH = 1, SESSION_MODEL = 2, SUBSESSION_MODEL = 3, SESSION_HISTORY = 4, TEST_HISTORY = 5;
	/**
	 * Recreated each time an action mode starts; onActionItemClicked tells the two items apart by
	 * comparing references with these fields.
	 */
	MenuItem itemDelete, itemShare;
	ActionMode.Callback mActionForDelete;
	/**
	 * Non-null while the contextual delete/share mode is open. Click handlers then only finish it,
	 * long-click handlers refuse to start a second one, and onDestroyActionMode sets it back to
	 * null.
	 */
	ActionMode mActionMode;
	
	// used to identify entity to delete
	private int entityToDelete = 0;
	
	// used for subsession creation 
	private String newSessionName = "";
	/**
	 * Boxed Long that is filled only when a Subsession list is opened by a caller other than
	 * SessionModelCreate; in every other case it stays null and is forwarded as is.
	 */
	private Long newSessionId;
	/**
	 * These three strings are copied from the scheduling callers in SetPath mode and handed back
	 * unchanged, either to MapDetailActivity on a row click or to SessionCreateFromModelActivity
	 * on Back.
	 */
	private String schedulingSessionName = "";
	private String schedulingSessionDate = "";
	private String schedulingSessionTime = "";
	
	
	// spinner for two-step sync
	private ProgressDialog waitSpinner;
	
	// spinner listener
	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		// Keys other than the fast-sync flag are ignored. The flag holds a session ID while a
		// head-sync runs (showDownloadSessionSamplesDialog writes it) and -1 otherwise, so any
		// other value opens a progress circle and a return to -1 dismisses the one last opened.
		// The else belongs to the inner if.
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			// open spinner when the head-sync has started, close it when the background sync has finished
			if(key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_fast_key)))
				if(PrefUtils.getLong(activity, R.string.flag_app_is_synchronizing_fast_key, -1) != -1)
					waitSpinner = SystemUtils.showSyncProgressCircleDialog(activity);
				else
					if(waitSpinner != null)
						waitSpinner.dismiss();
		}
	};

	/** This is the ON CREATE */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The layout must be set before any findViewById call below, since every view lookup in
		// onCreate depends on it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_multi);

        // initialize fields
        activity = this;
    	// Cached because the start-without-path button, the action-mode callback,
    	// onOptionsItemSelected and onClickEnlargePreviewImage all begin dialog transactions on
    	// it.
    	fm = getSupportFragmentManager();
    	tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
    	// The Up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
    	// backActivity like the hardware Back key.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	// start listening to changes in shared preferences
		sharedPreferences = activity.getSharedPreferences("SettingsActivity",Context.MODE_PRIVATE);
		// Registered here and unregistered in onDestroy, so the spinner follows the sync flag only
		// while this activity exists.
		sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    	
    	// necessary for path list item
    	btnStatTrainingWithoutPath = (Button) findViewById(R.id.aListPathSession_StartWithoutPath);
    	// Hidden first so that every mode except SetPath started from Distance or Time leaves the
    	// button and its layout gone.
    	btnStatTrainingWithoutPath.setVisibility(View.GONE);
    	layStartWithoutPath = (RelativeLayout) findViewById(R.id.aListPathSession_layStartWithoutPath);
    	layStartWithoutPath.setVisibility(View.GONE);	
	
		// get arguments 
		Bundle bundle = getIntent().getExtras();
		// Every caller must supply DestinationActivity, because all of onCreate and
		// onCreateOptionsMenu branch on this string.
		whatToSee = bundle.getString("DestinationActivity");
		layColorLine = (RelativeLayout) findViewById(R.id.aListPathSession_colorIndicator);
		
    	// get Id for paths
    	if(bundle.getInt("Id") != 0){
    		Id = bundle.getInt("Id");
    	}
    	else {
    		Id = 0;
    	}
    	
    	// set activity content
    	txtEmptyList = (TextView) findViewById(R.id.aListPathSession_ListTrackEmpty);
		// Each branch sets the title, the colour strip, the empty-list text and the whole set of
		// mode flags; branches that have a caller also copy SourceActivity into from, which stays
		// null otherwise.
		if (whatToSee.equals("Paths")){
			getSupportActionBar().setTitle(R.string.title_activity_list_path_session);
			tragitto = true; storico = false; storicoSenzaPath = false; selezione=false; teststorico=false; sottosessione=false; modelliSessione=false;
			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));
			txtEmptyList.setText(R.string.path_list_empty_message);
		}
		else if (whatToSee.equals("History")){
			layColorLine.setBackgroundColor(getResources().getColor(R.color.blueBorder));
			getSupportActionBar().setTitle(R.string.title_activity_list_history);
			storico = true; storicoSenzaPath = false; selezione=false; tragitto = false; teststorico=false; sottosessione=false; modelliSessione=false;
			txtEmptyList.setText(R.string.edit_session_list_empty_message);
		}
		else if (whatToSee.equals("SetHistory")){ 
			getSupportActionBar().setTitle(R.string.title_activity_list_history);
			layColorLine.setBackgroundColor(getResources().getColor(R.color.blueBorder));
			storico = true; storicoSenzaPath = false; selezione=true; tragitto = false; teststorico=false; sottosessione=false; modelliSessione=false;
			txtEmptyList.setText(R.string.edit_session_list_empty_message);
			// SetHistory is the history list with selezione on: tapping a session starts a new
			// training based on it instead of opening its details, and long clicks are not
			// registered.
			if(!bundle.getString("SourceActivity").isEmpty()) from = bundle.getString("SourceActivity"); 	
		}
		else if (whatToSee.equals("AddPath")){
			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));
			getSupportActionBar().setTitle(R.string.title_activity_path_create);
			storico = false; storicoSenzaPath = true; selezione=false; tragitto = false; teststorico=false; sottosessione=false; modelliSessione=false;
			txtEmptyList.setText(R.string.edit_session_list_empty_message);			
		}
		else if (whatToSee.equals("SetPath")){
			getSupportActionBar().setTitle(R.string.title_activity_list_path_session);
			// SetPath is the path list in selection mode: a tapped path opens MapDetailActivity
			// with isConfirmable true, and from decides which extras are forwarded.
			tragitto = true; selezione=true; storico = false; storicoSenzaPath = false; teststorico=false; sottosessione=false; modelliSessione=false;
			layColorLine.setBackgroundColor(getResources().getColor(R.color.greenBorder));
			txtEmptyList.setText(R.string.path_list_empty_message);
			if(!bundle.getString("SourceActivity").isEmpty()) from = bundle.getString("SourceActivity");
			
			// the start-without-path button is shown only for distance and time training
			if(from.equals("Distance") || from.equals("Time")){
				btnStatTrainingWithoutPath.setVisibility(View.VISIBLE);
		    	layStartWithoutPath.setVisibility(View.VISIBLE);
		    	btnStatTrainingWithoutPath.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    	        // An existing dialog tagged "dialog" is removed in the same transaction,
		    	        // so at most one target dialog is shown; addToBackStack lets Back close
		    	        // the new one.
		    	        FragmentTransaction ft = fm.beginTransaction();
		    	    	Fragment prev = fm.findFragmentByTag("dialog");
		    	    	if (prev != null) {
		    	    		ft.remove(prev);
		    	    	}
		    	    	ft.addToBackStack(null);
	    	
		    			if(from.equals("Distance"))
		    			{
		    				// ask for the target distance
		    				DistancePreference myDistanceDialog = new DistancePreference();
			    		  	// passData runs right after show. show only commits the transaction
			    		  	// and onCreateDialog, which reads these fields, runs when the
			    		  	// transaction executes, so the values are in place by then. A path ID
			    		  	// of -1 tells the dialog that no path is attached.
			    		  	myDistanceDialog.show(ft, "dialog");
			    		  	// Read with default -1; both target dialogs show the equipment spinner
			    		  	// only when this level is greater than 1.
			    		  	int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key,-1);
			    		  	myDistanceDialog.passData((long)-1, userAccountLevel, activity, tdTrainerProviderUtils);
		    			}
		    			else if(from.equals("Time")) 
		    			{
		    				// ask for the target time
		    				TimePreference myTimeDialog = new TimePreference();
				    		myTimeDialog.show(ft, "dialog");
			    			int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key,-1);
			    			myTimeDialog.passData((long)-1, userAccountLevel, activity, tdTrainerProviderUtils); 
		    			}	 
		    		}
				});
		    }
			else
			{
				btnStatTrainingWithoutPath.setVisibility(View.GONE);
		    	layStartWithoutPath.setVisibility(View.GONE);
		    		
				// Only the scheduling flows carry a session model name, date and time; they are
				// stored so a row click or Back can hand them back.
				if(from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") || from.equals("SchedulazioneSessione"))
				{
					schedulingSessionName = bundle.getString("SessionModelName");
					schedulingSessionDate = bundle.getString("SessionModelDate");
					schedulingSessionTime = bundle.getString("SessionModelTime");
				}
			}
		}
		else if (whatToSee.equals("TestHistory")){
			getSupportActionBar().setTitle(R.string.title_activity_list_test_history);
			teststorico = true; tragitto = false; storico = false; storicoSenzaPath = false; selezione=false; sottosessione=false; modelliSessione=false;
			layColorLine.setBackgroundColor(getResources().getColor(R.color.yellowBorder));
			txtEmptyList.setText(R.string.test_list_empty_message);
		}		
		else if (whatToSee.equals("Subsession")){
			getSupportActionBar().setTitle(R.string.title_activity_subsession_list);
			sottosessione = true; teststorico=false; tragitto = false; storico = false; storicoSenzaPath = false; selezione=false; modelliSessione=false;
			layColorLine.setBackgroundColor(getResources().getColor(R.color.cyanBorder));
			txtEmptyList.setText(R.string.subsession_list_empty_message);
			// The caller decides what a tapped subsession does later: from SessionModelCreate only
			// a session name exists yet, while other callers supply the stored session model's ID.
			if(!bundle.getString("SourceActivity").isEmpty()){
				from = bundle.getString("SourceActivity");
				// if it was creating a new session
				if(from.equals("SessionModelCreate")){
					newSessionName = bundle.getString("SessionName");
				}
				else {
					newSessionId = bundle.getLong("SessionId");
				}
			}
		}
		else if (whatToSee.equals("SessionModels")){
			getSupportActionBar().setTitle(R.string.title_activity_session_models_list);
			modelliSessione = true; sottosessione=false; teststorico=false; tragitto = false; storico = false; storicoSenzaPath = false; selezione=false;
			layColorLine.setBackgroundColor(getResources().getColor(R.color.redBorder));
			txtEmptyList.setText(R.string.edit_session_list_empty_message);
			if(!bundle.getString("SourceActivity").isEmpty()){
				from = bundle.getString("SourceActivity");
			}
		}


	
		/** used to get list of items */
		listView = (ListView) findViewById(R.id.aListPathSession_ListTrack);
		// The empty view is shown by the ListView itself whenever the adapter has no rows.
		listView.setEmptyView(txtEmptyList);
		// Single choice lets a long-pressed row stay highlighted while the action mode is open;
		// the callback clears the choice when the mode ends.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		/** action mode offering delete and, for paths and history, share */
		mActionForDelete = new ActionMode.Callback()	
		{
			// Nothing in the action menu changes after creation, so false reports that the menu
			// was not updated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false; }
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Clearing mActionMode here is what lets a later long click start a new mode,
				// because every long-click handler returns false while it is non-null.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				mActionMode = null;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Items are added in code rather than inflated from a menu resource; the
				// references are kept so onActionItemClicked can compare them.
				itemDelete = menu.add(activity.getResources().getString(R.string.various_delete));
				itemDelete.setIcon(R.drawable.ic_menu_delete);
				itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Share is offered only in the path and history lists outside selection mode,
				// which is why SharingDialog only handles entity codes 1 and 4.
				if((storico || tragitto) && !selezione){
					itemShare = menu.add(activity.getResources().getString(R.string.various_share));
					itemShare.setIcon(R.drawable.ico_send_to);
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    		
    	        // Same one-dialog pattern as the start-without-path button: remove any dialog
    	        // tagged "dialog", then add to the back stack.
    	        FragmentTransaction ft = fm.beginTransaction();
    	    	Fragment prev = fm.findFragmentByTag("dialog");
    	    	if (prev != null) {
    	    		ft.remove(prev);
    	    	}
    	    	ft.addToBackStack(null);
				
				if(item == itemDelete)	
				{ 
					// open delete dialog
					DeletingDialog myDeleteDialog = new DeletingDialog();
			    	myDeleteDialog.show(ft, "dialog");
			    	// entityToDelete and selectedId were both set by the long click that opened
			    	// this mode, so the dialog acts on exactly that row.
			    	myDeleteDialog.passData(entityToDelete, selectedId);
				}
				else if (item == itemShare) 
				{					
					// open sharing dialog 
					SharingDialog mySharingDialog = new SharingDialog();
			    	mySharingDialog.show(ft, "dialog");
			    	// The activity is passed as the context the sharing dialog uses to insert the
			    	// shared path or session.
			    	mySharingDialog.passData(activity, entityToDelete, selectedId); 
				}
				// The selection is cleared before mode.finish, and finishing also runs
				// onDestroyActionMode, which clears the selection again and resets mActionMode.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				mode.finish();
				return false;
			}
		};

		/** Method used to get list of path */
		/** and then to set adapter */
		if (tragitto)
		{
			// Every list query on this screen excludes rows whose to_be_deleted column is 1.
			String selection = "to_be_deleted!=1";
			Cursor cursor = tdTrainerProviderUtils.getPathCursor(selection, null, "name");
			mAdapter = new PathCursorAdapter(this, R.layout.row_path_list, cursor, PathUiBindFrom, PathUiBindTo);
			listView.setAdapter(mAdapter);

 			/** focus the first item of the list */
 			listView.setFocusable(true);
 			listView.requestFocus();
 			
			/** Used to get all path */
			/** and handle onitemclic on the list */
			listAllId = tdTrainerProviderUtils.getAllPathIDs(5, "name");
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					
					// A tap while the action mode is open only closes it, so a tap can never
					// navigate away while a delete or share is pending.
					if(mActionMode!=null)
						mActionMode.finish();
					else
					{
						itemView.setSelected(true);
						
						Intent intent;
						// For example, a tap on the third row uses listAllId.get(2), the third
						// path ID in name order.
						long pathID = listAllId.get(position);	
						intent = new Intent(activity, MapDetailActivity.class);
						// In selection mode the caller in from is forwarded so MapDetailActivity
						// can continue the training or scheduling flow after the path is
						// confirmed; the scheduling callers also get the session model ID and
						// schedule strings back.
						if(selezione){ // send it back to spinner
							intent.putExtra("isConfirmable",true);
							if(from.equals("Distance")){ 
								intent.putExtra("from","Distance");
							}
							else if(from.equals("Time")){ 
								intent.putExtra("from","Time");
							}
							else if(from.equals("Circuit")){ 
								intent.putExtra("from","Circuit");
							}
							else if(from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") || from.equals("SchedulazioneSessione")){ 
								intent.putExtra("from",from);
								intent.putExtra("SessionModelId",(long)Id);
								intent.putExtra("SessionModelName",schedulingSessionName);
								intent.putExtra("SessionModelDate",schedulingSessionDate);
								intent.putExtra("SessionModelTime",schedulingSessionTime);
							}
						}
						else { // just open map detail, download the preview first 
							// The preview is requested before opening the details; isConfirmable
							// false makes the map screen a plain viewer rather than a path picker.
							SyncUtils.downloadPathPreviewIfNeeded(activity, pathID);
							intent.putExtra("isConfirmable",false);
						}
						// SourceActivity "Tragitto" and the path ID are sent in both branches, and
						// this list is finished, so the next screen must rebuild it to return
						// here.
						intent.putExtra("SourceActivity", "Tragitto");
						intent.putExtra("Id",pathID);
		 				activity.startActivity(intent);	 
		 				activity.finish();
					}
				} 
			});
			
			// handle long item click
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
			    public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id) {

					// Returning false while a mode is open lets the long press fall through
					// without starting a second action mode.
					if (mActionMode != null) {
						return false;
					}
					selectedId = listAllId.get(position);
					// Code 1 matches PATH, which refreshList and both dialogs switch on.
					entityToDelete = 1;
					mActionMode = startActionMode(mActionForDelete);
					itemView.setSelected(true);
					return true;
				}
			});
		}
		else if (storico) 
		{
			// Only executed sessions (start_real not 0) are listed, newest first.
			String selection = "start_real!=0 and to_be_deleted!=1";
			Cursor cursor = tdTrainerProviderUtils.getSessionCursor(HistoryUiBindFrom, selection, null, "start_real DESC");
			mAdapter = new HistoryCursorAdapter(this, R.layout.row_history_list, cursor, HistoryUiBindFrom, HistoryUiBindTo);
			listView.setAdapter(mAdapter);

			/** Used to get all sessions */
			/** and handle onitemclick on the list */
			listAllId = tdTrainerProviderUtils.getExecutedSessionIDs("start_real DESC", false);
 			listView.setFocusable(true);
 			listView.requestFocus();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listParent, View itemView,
										int position, long itemviewId) {
					
					if(mActionMode!=null)
						mActionMode.finish();
					else
					{
						itemView.setSelected(true);
						long sessionID = listAllId.get(position);
						// The session is loaded on every click to decide between the three cases
						// below.
						Session clickedSession = tdTrainerProviderUtils.getSession(sessionID);
						
						// case 1 - the session is corrupted
						if(clickedSession.getExecuted() == 1 && clickedSession.getSamplesCount() <= 0){	
							Toast.makeText(activity, getString(R.string.aMultiList_toast_session_corrupted), Toast.LENGTH_SHORT).show();
							itemView.setSelected(false);
						}
						// case 2 - the session has samples on the server and we don't have them
						else if( clickedSession.getSamplesCount() > 0 && clickedSession.getFirstIdSam() == -1L ){	
							showDownloadSessionSamplesDialog(clickedSession);
							itemView.setSelected(false);
						}
						// case 3 - the session is selected to be used in a new training
						else if(selezione) 
						{
							// The equipment choice is offered only above account level 1,
							// mirroring the distance and time dialogs.
							boolean isEquipShown;
							int userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
							if (userAccountLevel > 1) 
								isEquipShown = true;
						    else 
						    	isEquipShown = false;
						    	
							if(isEquipShown)
							{
								List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
								// With no stored equipment the session is passed straight on with
								// Equipment -2, the same value the dialogs use for their Default
								// entry.
								if(equipments.size() > 0)
				    			{	
				    				// get the fragment manager
			    	    			FragmentManager fm = getSupportFragmentManager();
			    	    	        FragmentTransaction ft = fm.beginTransaction();
			    	    	    	Fragment prev = fm.findFragmentByTag("dialog");
			    	    	    	if (prev != null) 
			    	    	    		ft.remove(prev);
			    	    	    	ft.addToBackStack(null);
						        	EquipmentOnlyPreference myEquipmentDialog = new EquipmentOnlyPreference();
			    					myEquipmentDialog.show(ft, "dialog");
			    					myEquipmentDialog.passData(sessionID, activity, tdTrainerProviderUtils);
				    			}
				    			else 
					    		{	// send it to main activity
				    				Intent intent = new Intent(activity, MainActivity.class);
				    				// The direct path sends the same three extras whether
				    				// equipment is hidden or none exists, so MainActivity receives
				    				// identical data in both cases.
				    				intent.putExtra("PathType", 6);
				    				intent.putExtra("SessionId", sessionID);
				    				intent.putExtra("Equipment", -2);
				    				activity.startActivity(intent); 
				    				activity.finish();
					    		}
							}
							else
							{
								// send it to main activity
			    				Intent intent = new Intent(activity, MainActivity.class);
			    				intent.putExtra("PathType", 6);
			    				intent.putExtra("SessionId", sessionID);
			    				intent.putExtra("Equipment", -2);
			    				activity.startActivity(intent); 
			    				activity.finish();
							}
						}
						else 
						{ 					
							// download session preview
							SyncUtils.downloadSessionPreviewIfNeeded(activity, sessionID);
							
							// just open details of this session
							Intent intent = new Intent(activity, MainHistoryActivity.class);
							// "FROM" set to "List" tells MainHistoryActivity where the user came
							// from; EquipmentOnlyPreference sends "Map" for the same screen.
							intent.putExtra("ID", sessionID);
							intent.putExtra("FROM", "List");
							activity.startActivity(intent);	
							activity.finish();
						}
					}
				}
			});	
			
			// handle long item click
			if(!selezione)
			{
				// Long clicks are registered only outside selection mode, so a session being
				// picked for training cannot be deleted or shared from this list.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
				    public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id) {

						if (mActionMode != null) {
							return false;
						}
						selectedId = listAllId.get(position);
						// Code 4 matches SESSION_HISTORY, and it is one of the two codes the
						// sharing dialog handles.
						entityToDelete = 4;
						mActionMode = startActionMode(mActionForDelete);
						itemView.setSelected(true);
						return true;
					}
				});
			}
		}
		// list of the sessions without path, used to create a path
		else if (storicoSenzaPath) 
		{
			// Same as the history query but limited to sessions whose path_id is -1, the ones a
			// new path can be created from.
			String selection = "start_real!=0 and to_be_deleted!=1 and path_id=-1";
			Cursor cursor = tdTrainerProviderUtils.getSessionCursor(HistoryUiBindFrom, selection, null, "start_real DESC");
			mAdapter = new HistoryCursorAdapter(this, R.layout.row_history_list, cursor, HistoryUiBindFrom, HistoryUiBindTo);
			listView.setAdapter(mAdapter);

			/** used to get all sessions */
			/** and handle onitemclick on the list */
			/** no mode selezione enabled here */
			listAllId = tdTrainerProviderUtils.getExecutedSessionIDs("start_real DESC", true);
			listView.setFocusable(true);
			listView.requestFocus();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listParent, View itemView,
										int position, long itemviewId) {
					
					// No long-click handler exists in this mode, so no action mode can be open and
					// a tap goes straight to handling the session.
					itemView.setSelected(true);
					
					// variables
					long sessionID = listAllId.get(position);
					Session clickedSession = tdTrainerProviderUtils.getSession(sessionID);
					
					// case 1 - the sesion is corrupted
					if(clickedSession.getExecuted() == 1 && clickedSession.getSamplesCount() <= 0){	
						Toast.makeText(activity, getString(R.string.aMultiList_toast_session_corrupted), Toast.LENGTH_SHORT).show();
						itemView.setSelected(false);
					}
					// case 2 - the session has samples on the server and we don't have them
					else if( clickedSession.getSamplesCount() > 0 && clickedSession.getFirstIdSam() == -1L ){	
						showDownloadSessionSamplesDialog(clickedSession);
						itemView.setSelected(false);
					}
					// case 3 - create a path from this session
					else 
					{ 					
						// create new
						Intent intent = new Intent(activity, PathCreateActivity.class);
						// The path creation screen receives the session ID and an empty PathName,
						// so the name is chosen there.
						intent.putExtra("ID", sessionID);
						intent.putExtra("PathName", "");
						activity.startActivity(intent);
						activity.finish();
					}
				}
				
			});
		}
		else if (teststorico) 
		{
			// Tests are listed newest first by start_timestamp, and the ID list below uses the
			// same order.
			String selection = "to_be_deleted!=1";
			Cursor cursor = tdTrainerProviderUtils.getTestCursor(selection, null, "start_timestamp DESC"); 
			mAdapter = new TestCursorAdapter(this, R.layout.row_history_test_list, cursor, HistoryTestUiBindFrom, HistoryTestUiBindTo);
			listView.setAdapter(mAdapter);
	 		listView.requestFocus();
			listAllId = tdTrainerProviderUtils.getAllTestIDs(5, "start_timestamp DESC");
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listVIew, View itemView,
						int position, long itemId) {
					
					if(mActionMode!=null)
						mActionMode.finish();
					else
					{
						itemView.setSelected(true);
						
						// go to test data list 		
		 				Intent intent;
		 				intent = new Intent(activity, TestSamplesListActivity.class);
						intent.putExtra("SourceActivity", "MainList");
						// TestId is sent as the boxed Long taken from listAllId.
						intent.putExtra("TestId", listAllId.get(position));
		 				activity.startActivity(intent);
		 				activity.finish();
					}
				} 
			});	
			
			// handle long item click
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
			    public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id) {

					if (mActionMode != null) {
						return false;
					}
					selectedId = listAllId.get(position);
					// Code 5 matches TEST_HISTORY.
					entityToDelete = 5;
					mActionMode = startActionMode(mActionForDelete);
					itemView.setSelected(true);
					return true;
				}
			});			
		}
		else if (sottosessione) 
		{
			// Subsession models are sorted by name in both the cursor and the ID list.
			String selection = "to_be_deleted!=1";
			Cursor cursor = tdTrainerProviderUtils.getSubsessionModelCursor(selection, null, "name");
			mAdapter = new SubsessionCursorAdapter(this, R.layout.row_subsession_list, cursor, SubsessionUiBindFrom, SubsessionUiBindTo);
			listView.setAdapter(mAdapter);

			/** focus the first item of the list */
			listView.setFocusable(true);
			listView.requestFocus();
			
			/** returns all the subsession list */
			listAllId = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");
			// Delete is available only when the list was opened from Main; in the session-model
			// editing flows a tap adds the subsession to a session instead.
			if(from.equals("Main"))
			{
				// handle long item click
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
					public boolean onItemLongClick(AdapterView<?> parent, View selectedView, int position, long id) {
						
						if (mActionMode != null) {
							return false;
						}
						selectedId = listAllId.get(position);
						// Code 3 matches SUBSESSION_MODEL.
						entityToDelete = 3;
						selectedView.setSelected(true);
						mActionMode = startActionMode(mActionForDelete);
						return true;
					}	
				});
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView,
						int position, long itemId) {
					if(mActionMode!=null)
						mActionMode.finish();
					else
					{
						itemView.setSelected(true);
						
						// From Main the tapped subsession is opened for editing; from the two
						// session-model flows it is returned to SessionModelCreateActivity as the
						// subsession to add.
						if(from.equals("Main")) // from main
						{
							// edit subsession
			 				Intent intent = new Intent(activity, SubsessionModelActivity.class);
							intent.putExtra("SourceActivity", from);
							intent.putExtra("DestinationActivity", "Modify");
							intent.putExtra("SubId", listAllId.get(position));
			 				activity.startActivity(intent);
			 				activity.finish();
						}
						else  	// from new session model creation
						{
							Intent intent = new Intent(activity, SessionModelCreateActivity.class);
							// A new session model has no ID yet, so its pending name is sent back
							// instead, while an edited model is identified by newSessionId.
							if(from.equals("SessionModelCreate"))
							{
								// the new session was still not created in the db
								intent.putExtra("DestinationActivity", "CreateSessionModel"); 
								intent.putExtra("SessionName", newSessionName);
							}
							else // from SessionModelEdit
							{
								// the new session is created in the db
								intent.putExtra("DestinationActivity", "EditSessionModel");	
								intent.putExtra("SessionId", newSessionId);
							}
							// in both of these cases, sessionModel lacks this subsession
							intent.putExtra("SubId", listAllId.get(position).longValue());	
							activity.startActivity(intent);
							activity.finish();
						}
					}
				} 
			});
		}
		else if (modelliSessione){
			// Session models are sorted by name in both the cursor and the ID list.
			String selection = "to_be_deleted!=1";
			Cursor cursor = tdTrainerProviderUtils.getSessionModelCursor(selection, null, "name");
			mAdapter = new SessionModelsCursorAdapter(this, R.layout.row_session_model_list, cursor, SessionModelsUiBindFrom, SessionModelsUiBindTo);
			listView.setAdapter(mAdapter);

 			// focus the first item of the list 
 			listView.requestFocus();
 			
			// launch sessionModelCreate activity 
			listAllId = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name");
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
					if(mActionMode!=null)
						mActionMode.finish();
					else
					{
						itemView.setSelected(true);
						
						Intent intent;
						// The scheduling callers create a session from the tapped model; any other
						// caller opens the model for editing.
						if(from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") || from.equals("SchedulazioneSessione")){
							intent = new Intent(activity, SessionCreateFromModelActivity.class);
			 				intent.putExtra("SessionModelId", listAllId.get(position).longValue());	
			 				intent.putExtra("SourceActivity",from);	
						}
						else
						{
							intent = new Intent(activity, SessionModelCreateActivity.class);
							intent.putExtra("DestinationActivity","EditSessionModel");	
							// SubId -1 means no subsession is being added, the same value used by
							// backActivity and the add-session menu item.
							intent.putExtra("SubId",(long)-1);
							intent.putExtra("SessionId",listAllId.get(position).longValue());	
						}
		 				activity.startActivity(intent);
		 				activity.finish();
					}
				} 
			});	
			// As with subsessions, delete is offered only when the list was opened from Main.
			if(from.equals("Main"))
			{
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
				    public boolean onItemLongClick(AdapterView<?> listParent, View itemView, int position, long id) {

						if (mActionMode != null) {
							return false;
						}
						// Code 2 matches SESSION_MODEL.
						entityToDelete = 2;
						selectedId = listAllId.get(position);
						mActionMode = startActionMode(mActionForDelete);
						itemView.setSelected(true);
						return true;
					}
				});	
			}
		}
	}

	/**
	 * Pairs with the registration in onCreate so the listener does not outlive the activity.
	 */
	@Override
	public void onDestroy() {
		// stop listening to changes in shared preferences
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		// release the list cursor queried in onCreate
		if (mAdapter != null) mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Handles the menu items and the header back button
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// A transaction is begun on every call but is only committed by show in the help cases;
		// prev holds any help dialog already on screen.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("helper_dialog");
		switch (item.getItemId()) {
			case R.id.menu_add_path:
				// createPath reopens this activity in AddPath mode, which lists sessions that have
				// no path.
				createPath();
				return true;
			case R.id.action_add_session:
				// A new session model starts with an empty name and SubId -1, meaning no
				// subsession to add yet.
				Intent intent = new Intent(activity, SessionModelCreateActivity.class);
				intent.putExtra("DestinationActivity","CreateSessionModel");	
				intent.putExtra("SessionName", "");
				intent.putExtra("SubId",(long)-1);
				activity.startActivity(intent);
				activity.finish();
				return true;
			case R.id.action_add_test:
				Intent intent_test = new Intent(activity, TestSetupActivity.class);
				activity.startActivity(intent_test);
				activity.finish();
				return true;
			case R.id.action_add_subsession:
				Intent intent_subsession = new Intent(activity, SubsessionModelActivity.class);
				intent_subsession.putExtra("SourceActivity", from);
				// The caller is forwarded so the subsession editor knows where to return; a
				// session name or session ID is added only for the two session-model flows.
				if(from.equals("SessionModelCreate"))
					intent_subsession.putExtra("SessionName", newSessionName);
				else if(from.equals("SessionModelEdit"))
					intent_subsession.putExtra("SessionId", newSessionId);
				intent_subsession.putExtra("DestinationActivity", "Create");	
				activity.startActivity(intent_subsession);
				activity.finish();
				return true;
			case R.id.session_model_menu_help:
				// A help dialog opens only if none is already showing; false is returned when one
				// is.
				if (prev == null){
    		    	ft.addToBackStack(null);
					HelperDialog mySessionModelHelperDialog = new HelperDialog();
		    		mySessionModelHelperDialog.show(ft, "helper_dialog");
		    		// Each list passes its own number to HelperDialog.passData to choose the help
		    		// content.
		    		mySessionModelHelperDialog.passData(activity, Constants.HELP_SESSION_MODEL); 
		    		return true;
				}
				return false;
			case R.id.subsession_model_menu_help:
				if (prev == null){
    		    	ft.addToBackStack(null);
					HelperDialog mySubsessionModelHelperDialog = new HelperDialog();
		    		mySubsessionModelHelperDialog.show(ft, "helper_dialog");
		    		mySubsessionModelHelperDialog.passData(activity, Constants.HELP_SUBSESSION_MODEL); 
		    		return true;
				}
				return false;
			case R.id.path_menu_help:
				if (prev == null){
    		    	ft.addToBackStack(null);
					HelperDialog myPathHelperDialog = new HelperDialog();
		    		myPathHelperDialog.show(ft, "helper_dialog");
		    		myPathHelperDialog.passData(activity, Constants.HELP_PATH); 
		    		return true;
				}
				return false;
			case R.id.test_menu_help:
				if (prev == null){
    		    	ft.addToBackStack(null);
					HelperDialog myTestHelperDialog = new HelperDialog();
		    		myTestHelperDialog.show(ft, "helper_dialog");
		    		myTestHelperDialog.passData(activity, Constants.HELP_TEST); 
		    		return true;
				}
				return false;
			case R.id.history_menu_help:
				if (prev == null){
    		    	ft.addToBackStack(null);
					HelperDialog myHystoryHelperDialog = new HelperDialog();
		    		myHystoryHelperDialog.show(ft, "helper_dialog");
		    		myHystoryHelperDialog.passData(activity, Constants.HELP_HISTORY); 
		    		return true;
				}
				return false;
			// The Up arrow follows the same routing as the hardware Back key.
			case android.R.id.home: // header backbutton
				backActivity();
				return true;
			default:
				// Unknown items are reported as handled.
				return true;
		}
	}

	/**
	 * Turn menu on
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menus follow the mode string; SessionModels opened from a caller other than Main or
		// Calendar inflates no menu at all.
		if ( whatToSee.equals("Paths") ){
			getSupportMenuInflater().inflate(R.menu.activity_path_list, menu);			
		}
		else if ( whatToSee.equals("Subsession") ){
			getSupportMenuInflater().inflate(R.menu.subsession_create, menu);			
		}
		else if ( whatToSee.equals("TestHistory") ){
			getSupportMenuInflater().inflate(R.menu.test_create, menu);			
		}
		else if ( whatToSee.equals("SessionModels")) {
			// From Main the session-model list gets the add and help menu, from Calendar an empty
			// one.
			if(from.equals("Main"))
				getSupportMenuInflater().inflate(R.menu.session_edit, menu);	
			else if(from.equals("Calendar"))
				getSupportMenuInflater().inflate(R.menu.empty, menu);	
		}
		else if ( whatToSee.equals("History")) {
			getSupportMenuInflater().inflate(R.menu.just_help, menu);	
		}
		else {
			getSupportMenuInflater().inflate(R.menu.empty, menu); 
		}

		/** Return triggers */
		return true;
	}

	/**
	 * Handles the back button
	 */
	@Override
	public void onBackPressed() {
		// Back is never left to the default implementation, because the previous screen was
		// finished when this one started.
		backActivity();
	}

	/**
	 * Returns to the previous activity
	 */
	private void backActivity() {
		// Each branch starts the screen this list was opened from, chosen by the same flags and
		// from value set in onCreate, then finishes this one.
		if (tragitto) {
			if(selezione)
			{
				if(from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") || from.equals("SchedulazioneSessione"))
				{
					// schedule session again
					Intent intent = new Intent(activity, SessionCreateFromModelActivity.class);
					intent.putExtra("SourceActivity", from);
					intent.putExtra("SessionModelId", (long)Id);	
					intent.putExtra("SessionModelName",schedulingSessionName);
					intent.putExtra("SessionModelDate",schedulingSessionDate);
					intent.putExtra("SessionModelTime",schedulingSessionTime);
					activity.startActivity(intent);
					activity.finish();
				}
				else // TrainingTypeSelect
				{
					Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
			else // main activity
			{
				Intent intent = new Intent(activity, MainActivity.class);
				// CLEAR_TOP makes MainActivity the top of the task again instead of stacking a new
				// copy above older screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (teststorico) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		activity.startActivity(intent);	
	 		activity.finish();
		}
		else if (storico) {
			
			if(selezione)
			{
				Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
			else // main activity
			{
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (storicoSenzaPath) {
			// go to path list
			Intent intent = new Intent(activity, MultiListActivity.class);
			// The sessions-without-path list was reached from the path list, so Back reopens the
			// path list.
			intent.putExtra("DestinationActivity", "Paths");
			activity.startActivity(intent);
			activity.finish();
		}
		else if (sottosessione) {
			if(from.equals("Main")){//main
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
			else{ // SessionModelCreate
				Intent intent = new Intent(activity, SessionModelCreateActivity.class);
				// Back from the subsession picker returns to the session-model editor with SubId
				// -1, so no subsession is added.
				if(from.equals("SessionModelCreate"))
				{
					intent.putExtra("DestinationActivity", "CreateSessionModel"); 
					intent.putExtra("SessionName", newSessionName);
				}	
				else {
					intent.putExtra("DestinationActivity", "EditSessionModel");
					intent.putExtra("SessionId", newSessionId);
				}
				intent.putExtra("SubId", (long)-1);	
				activity.startActivity(intent);
				activity.finish();
			}
		}
		else if (modelliSessione){
			if(from.equals("Main")){ // go back to main activity
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
			else if(from.equals("TrainingAutomaticSelected") || from.equals("TrainingManualSelected") || from.equals("SchedulazioneSessione")){ 
				// Back from the model list in a scheduling flow returns to the calendar scheduler
				// and forwards the same caller string.
				Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
				intent.putExtra("SourceActivity",from);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}

	/**
	 * Start path creation
	 */
	private void createPath() {
		// Path creation starts by reopening this activity in AddPath mode, so the user first picks
		// a session without a path.
		Intent intent = new Intent(activity, MultiListActivity.class);
		intent.putExtra("DestinationActivity", "AddPath");
		activity.startActivity(intent);
		activity.finish();
	}

	/** 
	 * Reloads the ids of the kind of entity last chosen for deletion
	 * */
	final void refreshList() {
		// Only listAllId is reloaded, with the same query and sort order onCreate used for the
		// entity code in entityToDelete. DeletingDialog calls this after a confirmed delete; with
		// code 0 the list is just emptied.
		listAllId.clear();	
		switch (entityToDelete) {
		case PATH:
			listAllId = tdTrainerProviderUtils.getAllPathIDs(5, "name");
			break;
		case SESSION_MODEL:
			listAllId = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name");
			break;
		case SUBSESSION_MODEL:
			listAllId = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");
			break;
		case SESSION_HISTORY:
			listAllId = tdTrainerProviderUtils.getExecutedSessionIDs("start_real DESC", false);
			break;
		case TEST_HISTORY:
			listAllId = tdTrainerProviderUtils.getAllTestIDs(5, "start_timestamp DESC");
			break;
		}
	}
	
	/** 
	 * Opens the delete dialog 
	 * */
	public static class DeletingDialog extends DialogFragment {
		
		// other fields
		TDTrainerProviderUtils tdTrainerProviderUtils;
		/**
		 * isDeletable starts true and is recomputed in onCreateDialog; isErasedForever decides
		 * both the dialog message and the flag passed to the delete call.
		 */
		boolean isDeletable = true, isErasedForever = false;
		
		// passed variables
		int entityToDelete;
		/**
		 * Set by passData before onCreateDialog runs, from the long-pressed row.
		 */
		long idToDelete;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// create builder
			AlertDialog.Builder deletDialog = new AlertDialog.Builder(getActivity());
			// The provider is fetched from the hosting activity, since passData only carries the
			// entity code and ID.
			tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
			if (savedInstanceState != null) {
				entityToDelete = savedInstanceState.getInt("entityToDelete");
				idToDelete = savedInstanceState.getLong("idToDelete");
			}
			
			// check constraints
			switch (entityToDelete) {
				case 1: 
					isDeletable = tdTrainerProviderUtils.checkPathDeletionConstraints(idToDelete);
			    	Path deletingPath = tdTrainerProviderUtils.getPath(idToDelete); 
			    	isErasedForever = (deletingPath.getRid() == 0L || deletingPath.getRid() == -1L) ? true : false;
					break;

				case 2: 
					isDeletable = true;
			    	SessionModel deletingSessionModel = tdTrainerProviderUtils.getSessionModel(idToDelete);
			    	isErasedForever = (deletingSessionModel.getRid() == 0L || deletingSessionModel.getRid() == -1L) ? true : false;
					break;

				case 3: 
					isDeletable = true;
			    	SubsessionModel deletingSubsessionModel = tdTrainerProviderUtils.getSubsessionModel(idToDelete);
			    	isErasedForever = (deletingSubsessionModel.getRid() == 0L || deletingSubsessionModel.getRid() == -1L) ? true : false;
					break;

				case 4: 
					isDeletable = tdTrainerProviderUtils.checkSessionDeletionConstraints(idToDelete);
			    	Session deletingSession = tdTrainerProviderUtils.getSession(idToDelete);
			    	isErasedForever = (deletingSession.getRid() == 0L || deletingSession.getRid() == -1L) ? true : false;
					break;

				case 5: 
					isDeletable = tdTrainerProviderUtils.checkTestDeletionConstraints(idToDelete);
			    	Test deletingTest = tdTrainerProviderUtils.getTest(idToDelete);
			    	isErasedForever = (deletingTest.getRid() == 0L || deletingTest.getRid() == -1L) ? true : false;
					break;
			}

			// the message depends on the constraints
			deletDialog.setTitle(R.string.delete_dialog_title);
			// Three messages are possible: forbidden when a constraint blocks the delete,
			// otherwise the definitive or the normal text chosen by isErasedForever.
			if (isDeletable == false) {
				deletDialog.setMessage(R.string.delete_dialog_message_forbidden);
			} else {
				deletDialog.setMessage((isErasedForever == true) ? 
						R.string.delete_dialog_message_definitive : 
						R.string.delete_dialog_message);
			}
			// OK is always present but only acts when the entity is deletable, so in the forbidden
			// case it just closes the dialog.
			deletDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					if (isDeletable == true) {
						// Each case passes isErasedForever as the second argument to its delete
						// call. The host's refreshList then reloads the row IDs for the same
						// entity code.
						switch (entityToDelete) {
							// delete path
							case 1:
								if (isErasedForever) {
									tdTrainerProviderUtils.deletePathById(idToDelete, true);
								} else {
									tdTrainerProviderUtils.deletePathById(idToDelete, false);
								}
								break;
	
							// delete Session Model
							case 2:
								if (isErasedForever) {
									tdTrainerProviderUtils.deleteSessionModelById(idToDelete, true);
								} else {
									tdTrainerProviderUtils.deleteSessionModelById(idToDelete, false);
								}
								break;
	
							// delete Subsession Model
							case 3:
								if (isErasedForever) {
									tdTrainerProviderUtils.deleteSubsessionModelById(idToDelete, true);
								} else {
									tdTrainerProviderUtils.deleteSubsessionModelById(idToDelete, false);
								}
								break;
	
							// delete Session (history = executed session)
							case 4:
								if (isErasedForever) {
									tdTrainerProviderUtils.deleteSessionById(idToDelete, true);
								} else {
									tdTrainerProviderUtils.deleteSessionById(idToDelete, false);
								}
								break;
								
							// delete test
							case 5:
								if (isErasedForever) {
									tdTrainerProviderUtils.deleteTestById(idToDelete, true);
								} else {
									tdTrainerProviderUtils.deleteTestById(idToDelete, false);
								}
								break;					
						}
						((MultiListActivity)getActivity()).refreshList();
					}
				}
			});
			// Cancel is added only for deletable entities, so a forbidden delete shows a single OK
			// button.
			if (isDeletable == true) {
				deletDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			}

			/** return alert dialog */ 
			return deletDialog.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("entityToDelete", entityToDelete);
			outState.putLong("idToDelete", idToDelete);
		}

		/** Used to pass variables */
		public void passData(int entity, long id){
			// Called by the action-mode callback right after show, before onCreateDialog reads
			// these fields.
			entityToDelete = entity;
			idToDelete = id;
		}	
	}
	
	/** 
	 * Asks for the target distance of a training
	 */
	public static class DistancePreference extends DialogFragment {

		// other fields
		EditText txtDistanceBig, txtDistanceSmall, txtThreshold;
		private TextView lblDistanceBigUnit, lblDistanceSmallUnit, lblEquipment;
		private Spinner spnrEquip;
		private ArrayAdapter<CharSequence> adapterEquip;
		long pathId;
		/**
		 * -1 until a spinner selection or a fallback sets it; -2 stands for the Default entry,
		 * both when chosen and when no equipment spinner is usable.
		 */
		int chosenEquipmentConfiguration = -1;
		private CharSequence[] equipName;	
		/**
		 * Parallel to equipName: index 0 is Default with ID -2, and index i+1 holds the ID of the
		 * i-th stored equipment.
		 */
		int[] equipIds;
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int userAccountLevel;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// standard binding
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_target_distance, null);
			if (savedInstanceState != null) {
				pathId = savedInstanceState.getLong("pathId");
			}

			txtDistanceBig = (EditText) layout.findViewById(R.id.dDistance_txtDistanceBig);
			lblDistanceBigUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceBigUnit);
			txtDistanceSmall = (EditText) layout.findViewById(R.id.dDistance_txtDistanceSmall);
			lblDistanceSmallUnit = (TextView) layout.findViewById(R.id.dDistance_lblDistanceSmallUnit);
			lblEquipment = (TextView) layout.findViewById(R.id.dDistance_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dDistance_spnrEquip);
			txtThreshold = (EditText) layout.findViewById(R.id.dDistance_txtThreshold);

			// text to display and length of the small input box depend on the unit system
			int measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
			if (measureUnits == 0) {
				lblDistanceBigUnit.setText(R.string.unit_kilometer);
				lblDistanceSmallUnit.setText(R.string.unit_meter);
			} else {
				lblDistanceBigUnit.setText(R.string.unit_mile);
				lblDistanceSmallUnit.setText(R.string.unit_yard);
			}
			txtDistanceSmall.setFilters(new InputFilter[] { new InputFilter.LengthFilter((measureUnits == 0) ? 3 : 4) });

			// The watcher clamps and zero-pads the small field on every edit, as described in
			// createTextWatcher.
			TextWatcher textWatcherMtYrd = createTextWatcher(measureUnits);
			txtDistanceSmall.addTextChangedListener(textWatcherMtYrd);
			
			boolean isEquipShown;
			// userAccountLevel comes from passData, so the equipment row depends on the level the
			// host read from preferences.
			if (userAccountLevel > 1) {
				isEquipShown = true;
			} else {
				isEquipShown = false;
			}
			
			if(isEquipShown)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
		 			
				//Preparation of the different equipment that you already have in the database.
				List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				// With two stored equipments of IDs 7 and 9 the arrays become names Default, name
				// of 7, name of 9 and IDs -2, 7, 9, so picking position 2 yields 9.
				equipName = new String[equipments.size()+1];
				equipIds = new int[equipments.size()+1];
				
				// put default configuration
				equipName[0] = "Default";
				equipIds[0] = -2;
	
				// put other equipments
				int i = 1;
				for (Equipment equipment : equipments)
				{
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();
					i++;
				}
				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
				spnrEquip.setAdapter(adapterEquip);
				
				// The listener is attached only when real equipment exists; otherwise the spinner
				// is disabled on its lone Default entry and -2 is used.
				if(equipments.size() > 0){
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
						{	// choosed equip
							// The position indexes equipIds directly, since the adapter shows
							// equipName in the same order.
							chosenEquipmentConfiguration = equipIds[position];
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent){ }
					});
				}
				else 
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			}
			else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}
			
			// use Alert Dialog Builder
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setTitle(R.string.set_target_distance);
			d.setPositiveButton(android.R.string.ok, new DistancePreferenceOkListener(this));
			// Cancel only closes the dialog; nothing is saved and no recording starts.
			d.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing.
				}
			});

			// The inflated layout becomes the dialog body; the field references above point into
			// it.
			d.setView(layout);
			return d.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
		}

		/** 
		 * Used to pass variables */
		public void passData(Long pathID, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils){
			// Called by the host right after show, so these values exist before onCreateDialog
			// runs; activity and provider cannot be found any other way in this dialog.
			pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}

		/**
		 * measureUnits is captured once when the dialog is built, so the limit and padding width
		 * stay fixed for the dialog's lifetime.
		 */
		private TextWatcher createTextWatcher(final int measureUnits) {
			TextWatcher textWatcherMtYrd = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing.
				}

				@Override
				public void afterTextChanged(Editable s) {
					// on each change, keep the value in range and zero-padded
					if (!txtDistanceSmall.getText().toString().isEmpty()) {
						// The upper bound is 1000 metres or 1760 yards. With the 3-digit metric
						// filter it cannot be reached; in imperial, typing 2000 becomes "1759".
						float greatestLength = (measureUnits == 0) ? 1000 : 1760;
						if (Integer.parseInt(txtDistanceSmall.getText().toString()) >= greatestLength) {
							txtDistanceSmall.setText(String.format(Locale.US, 
									"%0" + ((measureUnits == 0) ? 3 : 4) + "d", 
									(int)greatestLength - 1));
							// The cursor is moved to the end of the clamped text, which is 3 or 4
							// characters long.
							txtDistanceSmall.setSelection(((measureUnits == 0) ? 3 : 4));
						}
						// Padding to the filter width keeps the field at a fixed length: 5 becomes
						// "005" in metric and "0005" in imperial.
						String formatted = String.format(Locale.US, 
								"%0" + ((measureUnits == 0) ? 3 : 4) + "d", 
								Integer.parseInt(txtDistanceSmall.getText().toString()));
						// only rewrite when the text changes, otherwise this watcher fires endlessly
						if (!formatted.equals(txtDistanceSmall.getText().toString())) {
							txtDistanceSmall.setText(formatted);
							txtDistanceSmall.setSelection(txtDistanceSmall.getText().length());
						}
					}
				}
			};
			return textWatcherMtYrd;
		}	
	}
	
	/** 
	 * Asks for the equipment to use with a selected session
	 */
	public static class EquipmentOnlyPreference extends DialogFragment {

		// other fields
		private Spinner spnrEquip;
		private ArrayAdapter<CharSequence> adapterEquip;
		/**
		 * Set by passData; the OK handler stores the chosen equipment on this session before
		 * opening its history.
		 */
		long sessionId; // the session
		/**
		 * -1 until the spinner reports a selection; every selection maps through equipIds, with -2
		 * for Default.
		 */
		int chosenEquipmentConfiguration = -1;
		private CharSequence[] equipName;	
		int[] equipIds;
		Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// standard binding
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_equipment_only, null);
			if (savedInstanceState != null) {
				sessionId = savedInstanceState.getLong("sessionId");
				activity = getActivity();
				tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
			}
			// Unlike the distance and time dialogs, this one shows the spinner whatever the
			// account level, because its callers check the level and that equipment exists before
			// opening it.
			spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);

			// always show equipment
			spnrEquip.setVisibility(View.VISIBLE);
		 		
			/** Preparation of the different equipment that you already have in the database.*/
			List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
			// Same layout as the other dialogs: position 0 is Default with ID -2, then each stored
			// equipment in the order the provider returns them.
			equipName = new String[equipments.size()+1];
			equipIds = new int[equipments.size()+1];
		
			// put default configuration
			equipName[0] = "Default";
			equipIds[0] = -2;

			// put other equipments
			int i = 1;
			for (Equipment equipment : equipments){
				equipName[i] = equipment.getName();
				equipIds[i] = (int) equipment.getId();
				i++;
			}
			adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
			adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
			spnrEquip.setAdapter(adapterEquip);
			// The listener is attached unconditionally, since callers only open this dialog when
			// at least one equipment exists.
			spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id){
					chosenEquipmentConfiguration = equipIds[position];
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent){
				}
			});
						
			// use Alert Dialog Builder
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setTitle(R.string.equipment_picker_dialog_title);
			d.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// update session info
					tdTrainerProviderUtils.updateSessionEquipmentId(sessionId, chosenEquipmentConfiguration); 
					
					// open main history
					Intent intent = new Intent(activity, MainHistoryActivity.class);
					intent.putExtra("ID", sessionId);
					intent.putExtra("FROM", "Map");
					activity.startActivity(intent);
					activity.finish();
				}
			});
			d.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing.
				}
			});

			d.setView(layout);
			return d.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("sessionId", sessionId);
		}

		/** Used to pass variables */
		public void passData(long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils){
			// Called by the history list right after show, so all three values are set before
			// onCreateDialog runs.
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
			this.sessionId = sessionId;
		}	
	}

	/**
	 * Shares a path or a session with an e-mail address
	 */
	public static class SharingDialog extends DialogFragment {

		// other fields
		TDTrainerProviderUtils tdTrainerProviderUtils;
		/**
		 * Comes from passData, or from the activity when the dialog is rebuilt; the OK handler
		 * obtains its own provider from it instead of using the field set in onCreateDialog.
		 */
		Context context;
		EditText txtEmail;
		
		// passed variables
		int entityToShare;
		long idToShare;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
						
			// standard binding
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_sharing, null);
		    tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
			if (savedInstanceState != null) {
				context = getActivity();
				entityToShare = savedInstanceState.getInt("entityToShare");
				idToShare = savedInstanceState.getLong("idToShare");
			}

			txtEmail = (EditText) layout.findViewById(R.id.dTime_txtEmail);
			
			// use Alert Dialog Builder
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setTitle(R.string.dialog_send_to_title);
			// Only codes 1 (path) and 4 (session) get a message, matching the lists where the
			// share item is offered.
			switch (entityToShare) {
				// share path
				case 1:
					d.setMessage(R.string.dialog_send_to_msg_path);
					break;
	
				// share session
				case 4:
					d.setMessage(R.string.dialog_send_to_msg_session);
					break;
			}
			d.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// insertPath and insertSession receive the row ID, two empty strings, -1, the
					// typed e-mail address and this value, all passed through unchanged.
					long isbackup_backup = 0; 
					TDTrainerProviderUtils tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(context);  
					switch (entityToShare) {
						// share path
						case 1:
							tdTrainerProviderUtils.insertPath(context, idToShare, "", "", -1, txtEmail.getText().toString(), isbackup_backup);
							break;
	
						// share session
						case 4:
							tdTrainerProviderUtils.insertSession(context, idToShare, "", "", -1, txtEmail.getText().toString(), isbackup_backup);
							break;
					}
				
				}
			});
			d.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing.
				}
			});

			d.setView(layout);
			return d.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("entityToShare", entityToShare);
			outState.putLong("idToShare", idToShare);
		}

		/** Used to pass variables */
		public void passData(Context context, int entity, long id){
			this.context = context;
			entityToShare = entity;
			idToShare = id;
		}
	}

	/**
	 * Asks for the target time of a training
	 */
	public static class TimePreference extends DialogFragment {

		// other fields
		EditText txtHours, txtMinutes, txtThreshold;
		private TextView lblEquipment;
		private Spinner spnrEquip;
		private ArrayAdapter<CharSequence> adapterEquip;
		long pathId;
		/**
		 * Same convention as in DistancePreference: -2 is Default, and -1 stays until a selection
		 * or a fallback sets it.
		 */
		int chosenEquipmentConfiguration = -1;
		private CharSequence[] equipName;	
		int[] equipIds;
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int userAccountLevel;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// standard binding
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_target_time, null);
			if (savedInstanceState != null) {
				pathId = savedInstanceState.getLong("pathId");
			}
			txtHours = (EditText) layout.findViewById(R.id.dTime_txtHours);
			txtMinutes = (EditText) layout.findViewById(R.id.dTime_txtMinutes);
			lblEquipment = (TextView) layout.findViewById(R.id.dTime_lblEquipChoice);
			spnrEquip = (Spinner) layout.findViewById(R.id.dTime_spnrEquip);
			txtThreshold = (EditText) layout.findViewById(R.id.dTime_txtThreshold);
			
			// Both fields get watchers: minutes are kept between 00 and 59, hours between 0 and 9.
			TextWatcher textWatcherHou = createTextWatcher(false);
			TextWatcher textWatcherMin = createTextWatcher(true);
			txtHours.addTextChangedListener(textWatcherHou);
			txtMinutes.addTextChangedListener(textWatcherMin);
			
			boolean isEquipShown;
			// userAccountLevel comes from passData; above 1 the equipment row is shown.
			if (userAccountLevel > 1) {
				isEquipShown = true;
			} else {
				isEquipShown = false;
			}
			
			if(isEquipShown)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
		 			
				//Preparation of the different equipment that you already have in the database.
				List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				// Same parallel arrays as in DistancePreference: Default with ID -2 at index 0,
				// then the stored equipments.
				equipName = new String[equipments.size()+1];
				equipIds = new int[equipments.size()+1];
				
				// put default configuration
				equipName[0] = "Default";
				equipIds[0] = -2;
	
				// put other equipments
				int i = 1;
				for (Equipment equipment : equipments)
				{
					equipName[i] = equipment.getName();
					equipIds[i] = (int) equipment.getId();
					i++;
				}
				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
				spnrEquip.setAdapter(adapterEquip);
				
				// With no stored equipment the spinner is disabled on Default and -2 is used.
				if(equipments.size() > 0){
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
						{	// choosed equip
							chosenEquipmentConfiguration = equipIds[position];
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parent){ }
					});
				}
				else 
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			}
			else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			// use Alert Dialog Builder
			AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d.setTitle(R.string.set_target_time);
			d.setPositiveButton(android.R.string.ok, new TimePreferenceOkListener(this));
			// This dialog sets only a positive button; it is closed without starting a recording
			// by Back or by touching outside.
			d.setView(layout);
			return d.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
		}

		/** Used to pass variables */
		public void passData(Long pathID, int userAccountLevel, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils){
			// Called by the start-without-path button right after show, with pathId -1.
			pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}

		/**
		 * Returns the minutes watcher when forMinutes is true and the hours watcher otherwise;
		 * each rewrites only its own field.
		 */
		private TextWatcher createTextWatcher(boolean forMinutes) {
			TextWatcher textWatcherHou;

			if (forMinutes) {
				textWatcherHou = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Do nothing.
					}
	
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Do nothing.
					}
	
					@Override
					public void afterTextChanged(Editable s) {
						if (!txtMinutes.getText().toString().isEmpty()) {
							// Minutes of 60 or more are replaced by "59" before padding, so 75
							// becomes "59" and 7 becomes "07".
							if (Integer.parseInt(txtMinutes.getText().toString()) >= 60) {
								txtMinutes.setText("59");
								txtMinutes.setSelection(2);
							}
							String formatted = String.format(Locale.US, 
									"%02d", 
									Integer.parseInt(txtMinutes.getText().toString()));
							// only rewrite when the text changes, otherwise this watcher fires endlessly
							if (!formatted.equals(txtMinutes.getText().toString())) {
								txtMinutes.setText(formatted);
								txtMinutes.setSelection(txtMinutes.getText().length());
							}
						}
					}
				};
			} else {
				textWatcherHou = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// Do nothing.
					}
	
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Do nothing.
					}
	
					@Override
					public void afterTextChanged(Editable s) {
						if (!txtHours.getText().toString().isEmpty()) {
							// Hours of 10 or more are replaced by "9", keeping the hours field to
							// one digit.
							if (Integer.parseInt(txtHours.getText().toString()) >= 10) {
								txtHours.setText("9");
								txtHours.setSelection(1);
							}
							// Formatting with %d drops leading zeros, so "07" becomes "7".
							String formatted = String.format("%d", Integer.parseInt(txtHours.getText().toString()));
							// only rewrite when the text changes, otherwise this watcher fires endlessly
							if (!formatted.equals(txtHours.getText().toString())) {
								txtHours.setText(formatted);
								txtHours.setSelection(txtHours.getText().length());
							}
						}
					}
				};
			}
			return textWatcherHou;
		}	
	}
	
	/** 
	 * Opens a dialog when trying to open a session 
	 * that has not its samples HEAD downloaded.
	 * We cannot open it until then
	 * @param clickedSession - the session
	 * */
	public void showDownloadSessionSamplesDialog(final Session clickedSession){

		// Kept as a final local because the button listener needs this activity as a context.
		final MultiListActivity thisActivity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.aMultiList_samples_dialog_title));
		builder.setMessage(getString(R.string.aMultiList_samples_dialog_body));
		// The flag is set before the sync starts, so the preference listener opens the spinner at
		// once and the flag names the session being synced.
		builder.setPositiveButton(R.string.various_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// flag the session to sync, then start the head-sync
				PrefUtils.setLong(thisActivity, R.string.flag_app_is_synchronizing_fast_key, clickedSession.getId());
				// The head-sync runs from the provider; the spinner closes when the sync flag is
				// put back to -1.
				tdTrainerProviderUtils.completeSessionHeadSync(thisActivity);
			}
		});

		builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});

		// Both buttons dismiss the dialog; only Download starts the sync.
		builder.show();
	}	
	
	/**
	 * Used to translate sport id from database into an ico 
	 * to be placed in the list when showing a path
	 * @param sportId - the id of the sport
	 * @return - the id of the ico
	 */
	private int retrieveSportIcoFromId(int sportId){
		// Sport 2 gets the running icon; every other ID, unknown ones included, gets the cycling
		// icon.
		int ico = R.drawable.ic_path_creator_cycling;
		switch(sportId){
			case 2:	ico = R.drawable.ic_path_creator_running; break;
		}
		return ico;
	}
	
	/**
	 * Shows the big version of a clicked preview image
	 * @param view - the image calling this event 
	 */
	public void onClickEnlargePreviewImage(View view)
	{
		// pick the right file path 
		ImageView previewImage = (ImageView) view;
		// The tag holds the small preview's absolute path, set by the adapters only when the
		// bitmap decoded. Replacing Small with Big gives the large file, for example
		// pathPreviewSmall_12.png becomes pathPreviewBig_12.png.
		String filepath = previewImage.getTag().toString().replaceAll("Small","Big");	
    	
		// call the dialog
		FragmentTransaction ft = fm.beginTransaction();
    	Fragment prev = fm.findFragmentByTag("dialog");
    	if (prev != null) ft.remove(prev);
    	ft.addToBackStack(null);
    	// The preview dialog reuses the "dialog" tag, so it replaces any other dialog opened
    	// through that tag.
    	PreviewDialog myDialog = new PreviewDialog(filepath);
    	myDialog.show(ft, "dialog");
	} 
 
	/**
	 * Class for loading the PATHS data
	 */
	public class PathCursorAdapter extends SimpleCursorAdapter {
		private int layout;
		private Context context;
		/**
		 * The cursor and the from/to arrays are kept because getView is overridden and binds every
		 * view itself, reading columns by index in from.
		 */
		private Cursor c;
		private String from[];
		private int to[];

		/**
		 * Constructor
		 * 
		 * @param context, layout resource, cursor, a string[] containing names of
		 *            columns containing data, view id list
		 */
		public PathCursorAdapter(Context context, int layout, Cursor c,
				String from[], int to[]) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			View v = inView;
			// A recycled row view is reused as is; only a null one is inflated, so every view
			// below must be set in all branches.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// Moving the cursor to the row position is required before reading columns, since
			// getView reads the shared cursor directly.
			this.c.moveToPosition(pos);
			
			long pathId = c.getLong(c.getColumnIndexOrThrow(from[0]));
			String pathName = this.c.getString(this.c.getColumnIndexOrThrow(from[1]));
			float elevationGain = c.getFloat(c.getColumnIndexOrThrow(from[2]));
			int timeTotal = c.getInt(c.getColumnIndexOrThrow(from[3]));
			float distanceTotal = c.getFloat(c.getColumnIndexOrThrow(from[4]));
			long dataIns = c.getLong(c.getColumnIndexOrThrow(from[5]));
			long sportSourceId = c.getLong(c.getColumnIndexOrThrow(from[6]));
			long imported = c.getLong(c.getColumnIndexOrThrow(from[7]));

			// The unit setting is read for every row, so rows follow the current preference each
			// time they are bound.
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			((TextView) v.findViewById(to[0])).setText(pathName);
			if (measureUnits == 0) {
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatDistance(activity, elevationGain, measureUnits));
			} else {
				((TextView) v.findViewById(to[1])).setText(StringUtils.formatDistance(activity, elevationGain, measureUnits));
			}
			((TextView) v.findViewById(to[2])).setText(StringUtils.formatDurationTime(timeTotal, 0));
			if (measureUnits == 0) {
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatDistance(activity, distanceTotal, measureUnits));
			} else {
				((TextView) v.findViewById(to[3])).setText(StringUtils.formatDistance(activity, distanceTotal, measureUnits));
			}
			((TextView) v.findViewById(to[4])).setText(StringUtils.formatDateDMY(dataIns*1000L));
			
			// preview
			ImageButton previewImage = (ImageButton) v.findViewById(to[5]);
			// The small preview is looked up under Environment.getDataDirectory() by path ID; the
			// large version differs only by Big in the name.
			String avatarPath = "/data/ch.bribedex.sphmtb/files/pathPreviewSmall_"+pathId+".png";
			File file = new File(Environment.getDataDirectory(), avatarPath);
			if (file.exists()) {
				Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A file that exists but does not decode hides the button the same way a missing
				// file does.
				if (avatarBitmap == null) {
					previewImage.setVisibility(View.INVISIBLE);
				} else {	
					previewImage.setImageBitmap(avatarBitmap);
					// The tag is read by onClickEnlargePreviewImage to find the large image.
					previewImage.setTag(file.getAbsolutePath());
					previewImage.setVisibility(View.VISIBLE);
				}
			} else {
				previewImage.setVisibility(View.INVISIBLE);
			}
			
			// sport creator
			((ImageView) v.findViewById(to[6])).setImageResource(retrieveSportIcoFromId((int) sportSourceId));
			
			// imported paths get a grey title
			if(imported > 0L)
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(R.color.grayTitle));
			else
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(R.color.white1));
			
			// The background is reset on every bind, so a recycled row does not keep a state from
			// another row.
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}

	/**
	 * Class for loading the HISTORY data
	 */
	public class HistoryCursorAdapter extends SimpleCursorAdapter {
		private int layout;
		private Context context;
		private Cursor c;
		private String from[];
		private int to[];

		/**
		 * Constructor
		 * 
		 * @param context, layout resource, cursor, a string[] containing names of
		 *            columns containing data, view id list
		 */
		public HistoryCursorAdapter(Context context, int layout, Cursor c,
				String from[], int to[]) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// As in the path adapter, the shared cursor is positioned before its columns are read.
			this.c.moveToPosition(pos);
			
			long sessionId = c.getLong(c.getColumnIndex(from[0]));
			String sessionName = c.getString(c.getColumnIndex(from[1]));
			long pathId = c.getLong(c.getColumnIndex(from[2]));
			long firstIdSub = c.getLong(c.getColumnIndex(from[3]));
			long lastIdSub = c.getLong(c.getColumnIndex(from[4]));
			// start_real is stored in seconds and turned into milliseconds for the date formatter.
			long startReal = c.getLong(c.getColumnIndex(from[5])) * 1000; 
			long timeTotal = c.getLong(c.getColumnIndex(from[6])); 
			int distanceTotal = c.getInt(c.getColumnIndex(from[7]));
			int sessionType = c.getInt(c.getColumnIndex(from[8]));
			int ghostResult = c.getInt(c.getColumnIndex(from[9]));
			long imported = c.getLong(c.getColumnIndex(from[10]));
			
			ImageView iv = (ImageView) v.findViewById(R.id.rHistoryList_imageTrainingType);

			// Each session type maps to its own training icon.
			switch (sessionType) {
			case 1:
				iv.setImageResource(R.drawable.free_training_white);
				break;
			case 2:
				iv.setImageResource(R.drawable.distance_training_white);
				break;
			case 3:
				iv.setImageResource(R.drawable.time_training_white);
				break;
			case 5:
				iv.setImageResource(R.drawable.ic_circuit_white);
				break;
			case 4:
				iv.setImageResource(R.drawable.ic_calories_white);
				break;
			case 6:
				iv.setImageResource(R.drawable.ic_challenge_white);
				break;
			case 10:
				iv.setImageResource(R.drawable.manual_training_white);
				break;			
			case 11:
				iv.setImageResource(R.drawable.automatic_training_white);
				break;	
			}
			
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
			((TextView) v.findViewById(to[0])).setText(sessionName);
			// A path ID greater than 0 costs an extra provider lookup per row to show the path
			// name; otherwise a not-available text is shown.
			if(pathId > 0)
				((TextView) v.findViewById(to[1])).setText(tdTrainerProviderUtils.getPath(pathId).getName());
			else
				((TextView) v.findViewById(to[1])).setText(getResources().getString(R.string.various_not_available_data));
			
			// display essential info: subsession count for manual and automatic, result for challenge
			if(sessionType == 10
					||  sessionType == 11){
				((TextView) v.findViewById(to[2])).setText(Long.toString(lastIdSub - firstIdSub + 1));
				((TextView) v.findViewById(to[2])).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setImageResource(R.drawable.ic_subsession);
			}
			else if(sessionType == 6)
			{
				// Challenge results: 3 win, 1 loss, 2 draw, anything else unknown.
				if(ghostResult == 3)
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_win));
				else if(ghostResult == 1)
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_lose));
				else if(ghostResult == 2)
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_draw));
				else 
					((TextView) v.findViewById(to[2])).setText(getString(R.string.challenge_unknown));
				((TextView) v.findViewById(to[2])).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setImageResource(R.drawable.ic_challenge_result);
				
			}
			else // hide not essential info
			{
				((TextView) v.findViewById(to[2])).setVisibility(View.INVISIBLE);
				((ImageView) v.findViewById(R.id.rHistoryList_imgSubsNumber)).setVisibility(View.INVISIBLE);
			}
			((TextView) v.findViewById(to[3])).setText(StringUtils.formatDateDMY(startReal));	
			((TextView) v.findViewById(to[4])).setText(StringUtils.formatDurationTime(timeTotal, 0));		
			if(measureUnits == 0)
				((TextView) v.findViewById(to[5])).setText(StringUtils.formatDistance(activity, distanceTotal, measureUnits));
			else
				((TextView) v.findViewById(to[5])).setText(StringUtils.formatDistance(activity, distanceTotal, measureUnits));
			
			// preview
			ImageButton previewImage = (ImageButton) v.findViewById(to[6]);
			// The session preview follows the path naming scheme, keyed by session ID.
			String avatarPath = "/data/ch.bribedex.sphmtb/files/sessionPreviewSmall_"+sessionId+".png";
			File file = new File(Environment.getDataDirectory(), avatarPath);
			if (file.exists()) {
				Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (avatarBitmap == null) {
					previewImage.setVisibility(View.INVISIBLE);
				} else {	
					previewImage.setImageBitmap(avatarBitmap);
					previewImage.setTag(file.getAbsolutePath());
					previewImage.setVisibility(View.VISIBLE);
				}
			} else {
				previewImage.setVisibility(View.INVISIBLE);
			}	
			
			// imported?
			if(imported > 0L)
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(R.color.grayTitle));
			else
				((TextView) v.findViewById(to[0])).setTextColor(getResources().getColor(R.color.white1));
			

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}
	
	/**
	 * Class for loading the TEST data
	 */
	public class TestCursorAdapter extends SimpleCursorAdapter {
		private int layout;
		private Context context;
		private Cursor c;
		private String from[];
		private int to[];

		/**
		 * Constructor
		 * 
		 * @param context, layout resource, cursor, a string[] containing names of
		 *            columns containing data, view id list
		 */
		public TestCursorAdapter(Context context, int layout, Cursor c,
				String from[], int to[]) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// As in the other adapters, the shared cursor is positioned before reading.
			this.c.moveToPosition(pos);
			
			/** columns: [0] _id, [1] test_mode, [2] test_type_id_fk, [3]  samples_offset, [4] samples_duration, [5] samples_increment, [6] start_timestamp, [7] samples_count */
			int testMode = c.getInt(c.getColumnIndexOrThrow(from[1])); 
			int testType = c.getInt(c.getColumnIndexOrThrow(from[2])); 
			float sampleOffset = c.getFloat(c.getColumnIndexOrThrow(from[3])); 
			// The test duration is samples_duration times samples_count, so 60 × 10 gives 600
			// seconds.
			float testDuration = c.getFloat(c.getColumnIndexOrThrow(from[4])) * c.getFloat(c.getColumnIndexOrThrow(from[7])); 
			float sampleIncrement = c.getFloat(c.getColumnIndexOrThrow(from[5])); 
			long startTimeStamp = c.getLong(c.getColumnIndexOrThrow(from[6])); 

			// Mode 1 and mode 2 choose the method label.
			if(testMode == 1)
				((TextView) v.findViewById(to[0])).setText(R.string.test_list_method_conconi);
			 else if(testMode == 2)
				((TextView) v.findViewById(to[0])).setText(R.string.test_list_method_mader);
			((TextView) v.findViewById(to[1])).setText(StringUtils.formatDateDMY(startTimeStamp*1000));
			
			boolean isPower = false;
			ImageView iv = (ImageView) v.findViewById(to[5]);
			// Type 2 shows power values and type 1 speed values; isPower decides how offset and
			// increment are formatted below.
			if(testType == 2)
			{
				iv.setImageResource(R.drawable.ic_power); 
				isPower = true;
			}
			else if(testType == 1)
			{
				iv.setImageResource(R.drawable.ic_speed); 
				isPower = false;
			}

			// update the unit system
			int measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
			
			// update the textviews
			if(isPower){
				((TextView) v.findViewById(to[2])).setText(StringUtils.formatPower(context, sampleOffset, true));
			}
			else {
				((TextView) v.findViewById(to[2])).setText(StringUtils.formatSpeed(context, sampleOffset, measureUnits, true));
				}

			((TextView) v.findViewById(to[3])).setText(StringUtils.formatDurationTime((long)testDuration, 0));	
			if(isPower){
				((TextView) v.findViewById(to[4])).setText(StringUtils.formatPower(context, sampleIncrement, true));
			}
			else{
				((TextView) v.findViewById(to[4])).setText(StringUtils.formatSpeed(context, sampleIncrement, measureUnits, true));	
			}
			
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}
	
	/**
	 * Class for loading the SUBSESSION MODEL data 
	 */
	public class SubsessionCursorAdapter extends SimpleCursorAdapter {
		private int layout;
		private Context context;
		private Cursor c;
		private String from[];
		private int to[];

		/**
		 * Constructor
		 * 
		 * @param context, layout resource, cursor, a string[] containing names of
		 *            columns containing data, view id list
		 */
		public SubsessionCursorAdapter(Context context, int layout, Cursor c,
				String from[], int to[]) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// As in the other adapters, the shared cursor is positioned before reading.
			this.c.moveToPosition(pos);
			
			String subsName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsDuration = c.getInt(c.getColumnIndexOrThrow(from[2])); 
			int subsType = c.getInt(c.getColumnIndexOrThrow(from[3])); 
			float subsValueMin = c.getFloat(c.getColumnIndexOrThrow(from[4])); 
			float subsValueMax = c.getFloat(c.getColumnIndexOrThrow(from[5])); 
			
			((TextView) v.findViewById(to[0])).setText(subsName);	

			// The duration in seconds is shown as minutes and seconds by placing it on a UTC
			// calendar; 125 seconds shows as 02:05.
			Calendar calendar = Calendar.getInstance();			
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(subsDuration*1000);
			String minute = Integer.toString(calendar.get(Calendar.MINUTE));
			String second = Integer.toString(calendar.get(Calendar.SECOND));
			
			if(minute.length()==1){
				minute = "0"+minute;
			}
			if(second.length()==1){
				second = "0"+second;
			}
			((TextView) v.findViewById(to[1])).setText(minute + ":" + second);
			
			ImageView iv = (ImageView) v.findViewById(to[5]);
			ImageView ivType = (ImageView) v.findViewById(to[6]);
			TextView tvMin = (TextView) v.findViewById(to[2]);
			TextView tvDiv = (TextView) v.findViewById(to[3]); 
			TextView tvMax = (TextView) v.findViewById(to[4]);
			
			// Types 1 and 2 show a minimum–maximum range as heart rate or power; types 3, 4 and 5
			// hide the range and keep only the type icon.
			if(subsType == 1){ // frequenza
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
				tvDiv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE); 
				iv.setImageResource(R.drawable.ic_heartrate_blue);
				ivType.setImageResource(R.drawable.ic_heartrate_white);
			}
			else if(subsType == 2){ // potenza
				tvMin.setVisibility(View.VISIBLE);
				tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
				tvMax.setVisibility(View.VISIBLE);
				tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
				tvDiv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.ic_power);
				ivType.setImageResource(R.drawable.ic_power_white); 
			} 
			else if(subsType == 5){  // free
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_free); 
			} 
			else if(subsType == 4){  // moving rec
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_moving_recovery); 
			}  
			else if(subsType == 3){  // not moving rec
				tvMin.setVisibility(View.INVISIBLE);
				tvDiv.setVisibility(View.INVISIBLE);
				tvMax.setVisibility(View.INVISIBLE);
				iv.setVisibility(View.INVISIBLE);
				ivType.setImageResource(R.drawable.ic_subsession_stationary_recovery);
			}  
			
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}
	
	/**
	 * Class for loading the SESSION MODEL data
	 */
	public class SessionModelsCursorAdapter extends SimpleCursorAdapter {
		private int layout;
		private Context context;
		private Cursor c;
		private String from[];
		private int to[];

		/**
		 * Constructor
		 * 
		 * @param context, layout resource, cursor, a string[] containing names of
		 *            columns containing data, view id list
		 */
		public SessionModelsCursorAdapter(Context context, int layout, Cursor c,
				String from[], int to[]) {
			super(context, layout, c, from, to);
			this.c = c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {

			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}

			// As in the other adapters, the shared cursor is positioned before reading.
			this.c.moveToPosition(pos);
			
			String sessionName = c.getString(c.getColumnIndexOrThrow(from[1]));
			int subsCount = c.getInt(c.getColumnIndexOrThrow(from[2])); 
			int sessionDuration = c.getInt(c.getColumnIndexOrThrow(from[3]));
			// data_ins is stored in seconds and multiplied by 1000 for the date formatter.
			long sessionCreation = c.getLong(c.getColumnIndexOrThrow(from[4]));
			
			((TextView) v.findViewById(to[0])).setText(sessionName);	
			((TextView) v.findViewById(to[1])).setText(String.valueOf(subsCount));
			((TextView) v.findViewById(to[2])).setText(StringUtils.formatDateDMY(sessionCreation*1000)); 
			((TextView) v.findViewById(to[3])).setText(StringUtils.formatCronoTime(sessionDuration));

			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}
}
