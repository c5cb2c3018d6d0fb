/*
 * Lists the pending automatic sessions and lets the user either start one or open it for editing,
 * depending on what the host CalendarSchedulerActivity's getFrom returns. In start mode, a tap
 * first passes isValidChoice. The session's lateness then picks one of three paths: start
 * directly, shift the future sessions, or ask through a delay dialog. Each path ends in
 * showEquipmentSelectionAndStart, which opens EquipmentOnlyPreference or launches MainActivity.
 * onStart fills sessionIds, the cursor and the listeners, so it must run before any click. In
 * editing mode a long click opens an action mode whose delete item only shows DeletingDialog.
 */
package ch.bribedex.sphmtb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.CalendarCursorAdapter;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.CalendarSchedulerActivity;
import ch.bribedex.sphmtb.activity.MainActivity;
import ch.bribedex.sphmtb.activity.SessionCreateFromModelActivity;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class CalendarAutomaticSessionFragment extends SherlockFragment {
	private static final String TAG = "SPH." + CalendarAutomaticSessionFragment.class.getSimpleName();
				
	private Activity activity;	
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private ListAdapter mAdapter;
	private Cursor mCursor;
		
	private TextView txtEmptyList;
	private ListView listView;
	/**
	 * Read by list position in the click handler, so its order has to match the rows the cursor
	 * shows; it is refilled on every onStart.
	 */
	private List<Long> sessionIds;
		
	/**
	 * Paired by index with SessionUiBindTo: column i of the cursor is bound to view i of the row
	 * layout, so both arrays must keep the same length and order.
	 */
	private static final String[] SessionUiBindFrom = { "_id",
														"start_scheduled",
														"session_name"};
	
	private static final int[] SessionUiBindTo = 		{ R.id.rCalendar_txtDate,
														  R.id.rCalendar_txtTime,
														  R.id.rCalendar_txtName};
	
	public CalendarAutomaticSessionFragment() {}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }		
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the listeners and dialogs; the code casts it to CalendarSchedulerActivity, so
		// the fragment only works inside that activity.
		activity = getActivity();
		return inflater.inflate(R.layout.fragment_calendar_automatic_session, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		
		// Views are looked up through the activity rather than the fragment's own view, which
		// works because onStart runs after onCreateView has attached the inflated layout.
		txtEmptyList = (TextView) activity.findViewById(R.id.frgCalendarAutomaticSession_ListTrackEmpty);
		listView = (ListView) activity.findViewById(R.id.frgCalendarAutomaticSession_List);
		listView.setEmptyView(txtEmptyList);
		
		long timeNow = SystemUtils.getCurrentTimeSecs();
		sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(2, timeNow);		
		// Runs again on every onStart, replacing the adapter and cursor so sessions changed
		// elsewhere are reloaded when the screen returns.
		loadPendingSessionsList(timeNow);
		
		// Action mode started on long click: offers a delete action, which only explains that automatic sessions can't be deleted
		mActionForDelete = new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Clearing the field lets the next long click start a new action mode; while it is
				// set, long clicks are ignored.
				mActionMode = null;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(activity.getResources().getString(R.string.various_delete))
					.setIcon(R.drawable.ic_menu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				FragmentManager fm = ((CalendarSchedulerActivity) activity).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Any dialog already shown under the shared "dialog" tag is removed in the same
				// transaction, so at most one such dialog is on screen.
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) ft.remove(prev);
				ft.addToBackStack(null);
				new DeletingDialog().show(ft, "dialog");
				
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Finishing the mode triggers onDestroyActionMode, which resets mActionMode.
				mode.finish();
				return false;
			}
		};
		
		setSpecificClickListeners();		
	}	
		
	private ActionMode.Callback mActionForDelete;
	private ActionMode mActionMode;
	
	private void setSpecificClickListeners() {
		// Read once here to decide whether long clicks are wired; item clicks read getFrom again
		// on each tap.
		String requestedFeature = ((CalendarSchedulerActivity) activity).getFrom();
				
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listVIew, View view, int position, long id) {
				
				// Falls back to -1 when the preference is missing; that value is not greater than
				// 1, so the equipment picker is then skipped.
				int USER_ACCOUNT_LEVEL = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
				final long chosenSessionId = sessionIds.get(position);
				long timeNow = SystemUtils.getCurrentTimeSecs();
				
				// Prepare a transaction that replaces any dialog already shown
				FragmentManager fm = ((SherlockFragmentActivity) activity).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) ft.remove(prev);
				ft.addToBackStack(null);			
					
				
				if (((CalendarSchedulerActivity) activity).getFrom().equals("TrainingAutomaticSelected")) {
					
					if (isValidChoice(chosenSessionId, timeNow)) {
						
						long startScheduled = tdTrainerProviderUtils.getSession(sessionIds.get(position)).getStartScheduled(); 
						// Seconds elapsed since the scheduled start. If the session is scheduled a
						// few hours ahead, the value is negative and lands in the no-delay branch.
						int timeDiff = (int) (timeNow - startScheduled);
						
						if (timeDiff >= 14 * 86400) {
							// The delay is kept in seconds but truncated to whole days. For
							// example, timeDiff 435600 (5 days and 1 hour) gives 432000, which
							// falls in the 4 to 14 day band, so delay type 2 is used.
							int delayDays = (timeDiff / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with LONG delay (r >= 14gg): " + timeDiff + " | " + delayDays);
																					
							showDelayManagementDialog(delayDays, 3, USER_ACCOUNT_LEVEL, ft, chosenSessionId);
												
						} else if (timeDiff >= 4 * 86400) {
							int delayDays = (timeDiff / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with SHORT delay (4gg <= r < 14gg): " + timeDiff + " | " + delayDays);
														
							showDelayManagementDialog(delayDays, 2, USER_ACCOUNT_LEVEL, ft, chosenSessionId);
							
						} else if (timeDiff >= 86400) {
							int delayDays = (timeDiff / 86400) * 86400;
							Log.d(TAG, "Scheduled session started with NEGLIGIBLE delay (1gg <= r < 4gg): " + timeDiff + " | " + delayDays);
							
							((CalendarSchedulerActivity) activity).correctFutureSessionsDueToDelayedExecution(chosenSessionId, delayDays);
							// Delays of one to three days shift the later sessions without asking,
							// then go straight to the start path.
							showEquipmentSelectionAndStart(null, USER_ACCOUNT_LEVEL, ft, chosenSessionId);
							
						} else {	
							// No delay: no modification or shift is applied
							Log.d(TAG, "Scheduled session started with NO delay (r < 1gg): " + timeDiff + " | 0");
							showEquipmentSelectionAndStart(null, USER_ACCOUNT_LEVEL, ft, chosenSessionId);											
						}
					}			
					
				} else if (((CalendarSchedulerActivity) activity).getFrom().equals("SchedulazioneSessione")) {
					
					// Editing mode hands the tapped session to the model editor and closes this
					// screen, so going back does not return here.
					Intent sessionSettingsIntent = new Intent(activity, SessionCreateFromModelActivity.class);
					sessionSettingsIntent.putExtra("SourceActivity", "Calendar");
					sessionSettingsIntent.putExtra("SessionId", sessionIds.get(position));
					activity.startActivity(sessionSettingsIntent);
					activity.finish();
				
				} else {
					Log.e(TAG, "Uexpected clause 'from' in bundle!");	
				}
			}
		});
		
		// Only editing mode gets the long-click action mode; in start mode a long click does
		// nothing.
		if (requestedFeature.equals("SchedulazioneSessione")) {			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {		        
					
					boolean result = false;
					
					// Returning false while a mode is active leaves the long click unconsumed, so
					// a second action mode is never stacked.
					if (mActionMode != null) {
						result = false;
					} else {
						mActionMode = ((CalendarSchedulerActivity) activity).startActionMode(mActionForDelete);
			            view.setSelected(true);
			            result = true;
					}
			      
			        return result;
				}
			});
		}
		
	}	
	
	private void showEquipmentSelectionAndStart(DialogInterface dialog, int USER_ACCOUNT_LEVEL, FragmentTransaction ft, long chosenSessionId){
		// Called from the delay dialog's buttons with that dialog, and from the click handler with
		// null when no dialog is open.
		if(dialog != null) dialog.dismiss();
		boolean isEQUIP_SHOWN = USER_ACCOUNT_LEVEL > 1;
		List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
		// The picker is shown only for account levels above 1 and only if at least one equipment
		// of type 1 exists. Otherwise MainActivity starts at once with the same -2 value that the
		// picker's "Default" entry uses.
		if (isEQUIP_SHOWN && equipments.size() > 0) {		
			// User selects the equipment from a dialog fragment and on positive click the
			// next activity is started with the chosen session
			EquipmentOnlyPreference myEquipmentOnlyDialog = new EquipmentOnlyPreference();
			myEquipmentOnlyDialog.show(ft, "dialog");			
			// show only schedules the transaction commit, so the dialog is created later; that is
			// why passData can run after show and still take effect before onCreateDialog.
			myEquipmentOnlyDialog.passData(11, chosenSessionId, activity, tdTrainerProviderUtils);

		} else {
			// Equipment selection is not shown, start the next activity with the default equipment
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("PathType", 11);
			intent.putExtra("SessionId", chosenSessionId);
			intent.putExtra("Equipment", -2);
			activity.startActivity(intent);
			activity.finish();
		}	
	}	
	
	private void loadPendingSessionsList(long timeNow) {
		String selection = "start_scheduled" + "!=0 AND " 
					     + "executed" + "=0 AND " 
					     + "to_be_deleted" + "!=1 AND "
					     + "automatic" + "=1";
		
		// Only sessions that are scheduled, not executed, not flagged for deletion and automatic
		// are listed, earliest first.
		Cursor cursor = tdTrainerProviderUtils.getSessionCursor(selection, null, "start_scheduled");
		mAdapter = new  CalendarCursorAdapter(activity, R.layout.row_session_schedule, cursor, SessionUiBindFrom, SessionUiBindTo);
		listView.setAdapter(mAdapter);
		// The previous cursor is closed only once the adapter holds the new one; closing the same
		// instance would break the new adapter.
		if (mCursor != null && mCursor != cursor) mCursor.close();
		mCursor = cursor;
		listView.setFocusable(true);
		// Single choice mode lets the long-clicked row stay highlighted while the action mode is
		// open.
		listView.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
	// Verifica se e' lecito iniziare una sessione: deve essere la prima del training e non troppo in anticipo
	private boolean isValidChoice(long chosenSessionId, long timeNow) {		
		Session chosenSession = tdTrainerProviderUtils.getSession(chosenSessionId);
		List<Session> trainingSessions = tdTrainerProviderUtils.getSessionsByTrainingId(chosenSession.getTrainingId(), "start_scheduled", true);
		
		// Sessions of a training must be started in order, so only the earliest scheduled one is
		// accepted.
		if (trainingSessions.get(0).getId() != chosenSessionId) {  
	      Toast.makeText(activity, R.string.calendar_err_not_first_choice, Toast.LENGTH_SHORT).show();
	      return false;
	    } else if ((chosenSession.getStartScheduled() - timeNow) >= 43200L) {
	    	Toast.makeText(activity, R.string.calendar_err_too_early_choice, Toast.LENGTH_SHORT).show();
	    	return false;
	    } else {
	      return true;
	    }
	}	
	
	public void showDelayManagementDialog(final int delay, final int delayType, final int USER_ACCOUNT_LEVEL, final FragmentTransaction ft, final long chosenSessionId) {
		// delay is in seconds, rounded down to whole days. delayType 2 selects the short-delay
		// text; any other value, as with the 3 passed for delays of 14 days or more, selects the
		// long one.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.calendar_delay_dialog_title));

		String delayText = "";
		if (delayType == 2) {
			delayText = getString(R.string.calendar_delay_short_dialog_body);
		} else {			
			delayText = getString(R.string.calendar_delay_long_dialog_body);		
		}
			
		builder.setMessage(delayText);
		builder.setPositiveButton(R.string.calendar_btn_delay_dialog_reorganize, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				long sessionId = chosenSessionId;
				
				// If the latest session of the training was already executed the whole program is rescheduled,
				// otherwise only the future sessions are shifted
				long trainingId = tdTrainerProviderUtils.getSession(sessionId).getTrainingId();
                List<Session> trainingSessions = tdTrainerProviderUtils.getSessionsByTrainingId(trainingId, "start_scheduled DESC", false);
				
                if (trainingSessions.get(0).getExecuted() == 1) {     
                	// Rescheduling may produce a different session to start, so its returned id
                	// replaces the chosen one for the equipment step.
                	sessionId = ((CalendarSchedulerActivity) activity).rescheduleTrainingProgramDueToDelayedExecution(sessionId, delay, delayType);
				} else {
					((CalendarSchedulerActivity) activity).correctFutureSessionsDueToDelayedExecution(sessionId, delay);
				}
                
                // Passing the dialog makes showEquipmentSelectionAndStart dismiss it before moving
                // on.
                showEquipmentSelectionAndStart(dialog, USER_ACCOUNT_LEVEL, ft, sessionId);
			}
		});
		
		builder.setNeutralButton(R.string.various_ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Shift the future sessions by the delay and start the chosen session
				((CalendarSchedulerActivity) activity).correctFutureSessionsDueToDelayedExecution(chosenSessionId, delay);
				
				// Unlike the positive button, this never reschedules the program, even when the
				// last session was already executed.
				showEquipmentSelectionAndStart(dialog, USER_ACCOUNT_LEVEL, ft, chosenSessionId);
			}
		});
		
		builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});

		builder.show();
	}
	
	
	/**
	 * Only informs the user that automatic sessions can't be deleted; nothing is removed.
	 */
	public static class DeletingDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {			
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
			deleteDialog.setTitle(R.string.delete_dialog_title);
			deleteDialog.setMessage(R.string.delete_automatic_forbidden_message);
			deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					dialog.dismiss();					
				}
			});
						
			return deleteDialog.create();
		}
	}
	
	
	/**
	 * Lets the user pick an equipment before the chosen session is started in MainActivity. Its
	 * state comes from passData on first show and from the saved bundle after a recreation.
	 */
	public static class EquipmentOnlyPreference extends DialogFragment {	
		Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		
		long sessionId;
		int pathType;
		
		/**
		 * -1 means no selection has been reported yet; the OK button does nothing while it stays
		 * -1.
		 */
		int chosenEquipmentConfiguration = -1;
		
		private Spinner spnrEquip;
		private ArrayAdapter<CharSequence> adapterEquip;
		private CharSequence [] equipName;	
		int[] equipIds;
		
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// After a recreation passData is not called again, so the activity and provider are
			// fetched here instead.
			if (tdTrainerProviderUtils == null) {
				activity = getActivity();
				tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
			}
			// Restores the values written by onSaveInstanceState; if a key is missing, the field
			// keeps whatever passData set.
			if (savedInstanceState != null) {
				pathType = savedInstanceState.getInt("pathType", pathType);
				sessionId = savedInstanceState.getLong("sessionId", sessionId);
			}
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_equipment_only, null);			
			
			spnrEquip = (Spinner) layout.findViewById(R.id.dEquipment_spnrEquip);
			spnrEquip.setVisibility(View.VISIBLE);
			
			List<Equipment> equipments = tdTrainerProviderUtils.getAllEquipmentsByType(1);
			// One slot more than the equipment list, because index 0 holds the "Default" entry.
			// With two equipments, positions 0, 1, 2 map to -2 and the two equipment ids.
			equipName = new String[equipments.size() + 1];
			equipIds = new int[equipments.size() + 1];
			equipName[0] = "Default";
			equipIds[0] = -2;
			int i = 1;
			for (Equipment equipment : equipments) {
				equipName[i] = equipment.getName();
				equipIds[i] = (int) equipment.getId();    	    	
				i++;
			}			
			adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);		
			adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
			spnrEquip.setAdapter(adapterEquip);		
				
			spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {					
					// Translates the spinner position into an equipment id through the parallel
					// equipIds array.
					chosenEquipmentConfiguration = equipIds[position];
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}	 
			});	
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.equipment_picker_dialog_title);
			builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The session is started and this screen closed only once a spinner selection
					// has been recorded.
					if (chosenEquipmentConfiguration != -1) {
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.putExtra("PathType", pathType);
						intent.putExtra("SessionId", sessionId);
						intent.putExtra("Equipment", chosenEquipmentConfiguration);						
						activity.startActivity(intent);
						activity.finish();		
						dialog.dismiss();					
					}			
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setView(layout);		
			return builder.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only pathType and sessionId survive a recreation; the equipment lists are rebuilt
			// from the provider in onCreateDialog.
			outState.putInt("pathType", pathType);
			outState.putLong("sessionId", sessionId);
		}

		/**
		 * Must be called before the dialog is first created, so that it holds the session to start.
		 */
		public void passData(int pathType, long sessionId, Activity activity, TDTrainerProviderUtils tdTrainerProviderUtils) {
			this.pathType = pathType;
			this.sessionId = sessionId;	
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}		
	}
}
