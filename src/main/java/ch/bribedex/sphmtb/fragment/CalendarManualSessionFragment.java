/*
 * Lists the pending manual scheduled sessions in a calendar screen and sends a tapped session
 * either to execution or to editing, depending on the host activity's getFrom() value. onStart
 * builds the list from a provider cursor plus a separate id list fetched with the same time, then
 * wires the list listeners. Clicks read sessionIds by list position, so the id list has to follow
 * the cursor's row order. In "TrainingManualSelected" mode, a tap on a session starting in under
 * 12 hours launches MainActivity, either directly or through EquipmentOnlyPreference. In
 * "SchedulazioneSessione" mode, a tap opens the session editor, and a long press starts a delete
 * action mode that shows DeletingDialog, which then calls loadPendingSessionsList to refresh the
 * list.
 */
package ch.bribedex.sphmtb.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import java.util.concurrent.TimeUnit;

public class CalendarManualSessionFragment extends SherlockFragment {
	
	private static final String TAG="SPH."+CalendarManualSessionFragment.class.getSimpleName();
	
	/**
	 * Non-null only while the delete action mode is open; long presses are ignored during that
	 * time, and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	private ActionMode.Callback mActionForDelete;
	private ListAdapter mAdapter;
	private Cursor mCursor;
	/**
	 * Session id picked by the last long press; it is handed to DeletingDialog when the delete
	 * item is clicked.
	 */
	private long selectedId;
	private ListView listView;
	private Activity activity;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private TextView txtEmptyList;
	/**
	 * Reference to this fragment for the anonymous callbacks, which pass it to DeletingDialog as
	 * the target to refresh.
	 */
	private CalendarManualSessionFragment fragment;
	/**
	 * Paired by index with SessionUiBindTo: _ID to the date view, start_scheduled to the time
	 * view, session_name to the name view.
	 */
	private static final String[] SessionUiBindFrom = new String[] { BaseColumns._ID,
		"start_scheduled",
		"session_name"};
	private static final int[] SessionUiBindTo = new int[] { R.id.rCalendar_txtDate,
		R.id.rCalendar_txtTime,
		R.id.rCalendar_txtName};
	/**
	 * Session ids indexed by list position; both click listeners turn a position into an id
	 * through this list.
	 */
	List<Long> sessionIds;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// Kept for onStart, which looks up the list views through the activity, after this view
		// has been attached.
		activity = getActivity();
		fragment = this;
		
		// Inflate the layout for this fragment.
		return inflater.inflate(R.layout.fragment_calendar_manual_session, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		txtEmptyList = (TextView) activity.findViewById(R.id.frgCalendarManualSession_ListTrackEmpty);
		listView = (ListView) activity.findViewById(R.id.frgCalendarManualSession_List);
		listView.setEmptyView(txtEmptyList);
		
		// One timestamp feeds both the id list and the cursor query, so both filter at the same
		// instant.
		long timeNow = SystemUtils.getCurrentTimeSecs();
		sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(1, timeNow);
		loadPendingSessionsList(timeNow);
		
		/**
		 * Action mode: Delete
		 */
		mActionForDelete = new ActionMode.Callback() {

			// Any item in this mode means delete, because only one item is added in
			// onCreateActionMode. An earlier "dialog" fragment is removed before the new one is
			// added.
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				//blocca ui aprendo dialogo di conferma cancellazione
				FragmentManager fm = ((CalendarSchedulerActivity)activity).
					getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				DeletingDialog myDeleteDialog = new DeletingDialog();
				myDeleteDialog.show(ft, "dialog");
				// Data is passed after show(); the commit runs asynchronously, so onCreateDialog
				// sees idToDelete and the container already set.
				myDeleteDialog.passData(fragment, selectedId);

				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);

				// Finishing the mode runs onDestroyActionMode, which resets mActionMode so the
				// next long press can start a new mode.
				mode.finish();
				return false;
				}

			// Adds the single delete entry, always shown as an action; returning true lets the
			// mode start.
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.add(activity.getResources().
					getString(R.string.various_delete)).
					setIcon(R.drawable.ic_menu_delete).
					setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
				}

			public void onDestroyActionMode(ActionMode mode) {
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				mActionMode = null;
				}

			// Returning false tells the action mode that the menu was not changed.
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
				}
			};

		setSpecificClickListeners();
	}
	private void setSpecificClickListeners(){
		// Read once, so the long-press listener exists only if the screen was opened for
		// scheduling; the click listener checks getFrom() again on each click.
		String requestedFeature=((CalendarSchedulerActivity)activity).getFrom();

		/**
		 * ON ITEM CLICK LISTENER
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {

				Log.d(TAG, "Chosen a manual scheduled session for execution...");

				/* get my data */
				int userAccountLevel=PrefUtils.getInt(activity, 
					R.string.settings_profile_user_account_level_key, -1);

				// The list position is turned into a session id through sessionIds, not through
				// the adapter's itemId.
				long chosenSessionId=sessionIds.get(position);
				long timeNow = SystemUtils.getCurrentTimeSecs();

				FragmentManager fm = ((SherlockFragmentActivity) activity).
					getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
					}
				ft.addToBackStack(null);
				
				if(((CalendarSchedulerActivity)activity).getFrom().
					equals("TrainingManualSelected")){
					if(isValidChoice(chosenSessionId, timeNow)){

						/**
						 * Equipment
						 */
						boolean isEquipShown=userAccountLevel>1 ? true : false;
						//true solo se preferenza account visibile
						List<Equipment> equipments=tdTrainerProviderUtils.
							getAllEquipmentsByType(1);
						// The picker shows only when the account level is above 1 and at least one
						// type-1 equipment exists. An unset level reads as -1 and skips it.
						// Otherwise MainActivity gets Equipment -2, the same value as the picker's
						// "Default" entry.
						if(isEquipShown && equipments.size()>0){

							EquipmentOnlyPreference myEquipmentOnlyDialog = 
								new EquipmentOnlyPreference();
							myEquipmentOnlyDialog.show(ft, "dialog");
							// Path type 10 marks manual-session execution; it is the same value
							// the direct branch puts in "PathType".
							myEquipmentOnlyDialog.passData(10, 
								chosenSessionId, activity, tdTrainerProviderUtils);
						}//non ho scelta, mi trovo dinanzi ad un solo dispositivo
						else{
							Intent intent=new Intent(activity, MainActivity.class);
							intent.putExtra("PathType", 10);
							intent.putExtra("SessionId", chosenSessionId);
							intent.putExtra("Equipment", -2);
							activity.startActivity(intent);
							activity.finish();
							}
						}
					}else if(((CalendarSchedulerActivity)activity).getFrom().
						equals("SchedulazioneSessione")){
					Intent intent=new Intent(activity,SessionCreateFromModelActivity.class);
					intent.putExtra("SourceActivity", "Calendar");
					intent.putExtra("SessionId", chosenSessionId);
					activity.startActivity(intent);
					activity.finish();
					}else{
					Log.e(TAG, "Uexpected clause \'from\' in bundle!");
					}
				}
			});
		// Long-press deletion is wired only in the scheduling mode; in the execution mode long
		// presses get no handler here.
		if(requestedFeature.equals("SchedulazioneSessione")){
			/**
			 * ON ITEM LONG CLICK LISTENER
			 */
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> listView,
					View itemView,
					int position,
					long itemId) {

					// Returning false while a mode is open leaves the press unconsumed and keeps
					// the first selection.
					if (mActionMode != null) {
						return false;
					} else {
						//imposto id sessione da cancellare reale
						selectedId=sessionIds.get(position);
						mActionMode=((CalendarSchedulerActivity)activity).
							startActionMode(mActionForDelete);
						itemView.setSelected(true);
						return true;
					}
				}
			});

		}
	}
	
	/**
	 * Carica la lista di sessioni pending in memoria, separando quelle di cui
	 * è stata già fatta la sessione.
	 */
	final void loadPendingSessionsList(long timeNow){
		// Keeps manual sessions that have a start time, are not executed and are not marked for
		// deletion, and whose start is less than 3 days (259200 s) in the past. Future starts give
		// a negative difference and always pass. For example, with now 1000000, a start of 800000
		// gives 200000 and is kept, while a start of 700000 gives 300000 and is dropped.
		String selection="start_scheduled!=0 AND "+
			"executed=0"+
			" AND to_be_deleted!=1"+
			" AND ("+timeNow+" - start_scheduled)<"+TimeUnit.DAYS.toSeconds(3)+
			//solo se manuale
			" AND automatic=0";
		Cursor cursor=tdTrainerProviderUtils.getSessionCursor(selection, null, 
			"start_scheduled");
		mAdapter=new CalendarCursorAdapter(
			activity,
			R.layout.row_session_schedule,
			cursor,
			SessionUiBindFrom,
			SessionUiBindTo);
		listView.setAdapter(mAdapter);
		// The old cursor is closed only after the list has its new adapter, so the view never
		// reads a closed cursor; the same cursor is never closed.
		if(mCursor!=null && mCursor!=cursor)mCursor.close();
		mCursor=cursor;
		listView.setFocusable(true);
		// Single choice lets the long-pressed row stay highlighted while the delete mode is open.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
	/**
	 * Controllo se sessione è ancora selezionabile: vedo differenza fra ora corrente e lui,
	 * non deve mancare 12 ore o più all'inizio previsto.
	 */
	private boolean isValidChoice(long chosenSessionId, long timeNow){
		boolean isChoiceValid = false;

		Session chosenSession=tdTrainerProviderUtils.getSession(chosenSessionId);

		//data presunta sessione (che dev'essere gia settata)
		// differenza da calendario
		long startScheduledTimeSecs=chosenSession.getStartScheduled();
		// A positive difference means the session is still ahead; past starts give negative values
		// and are accepted.
		long timeDiff = startScheduledTimeSecs - timeNow;

		//da usare quella in secondi
		if(timeDiff>=43200L){
			Toast.makeText(activity, R.string.calendar_err_too_early_choice, 
				Toast.LENGTH_SHORT).show();
		}else{
			isChoiceValid=true;
		}
		return isChoiceValid;
	}
	
	/**
	 * DIALOGO CARICAMENTO SCELTA EQUIPAGGIAMENTO
	 * Dopo choice, a seconda se è virtuale o outdoor, può far scegliere trainer 
	 * sull'elenco delle preferenze: si può avanzare solo se c'è almeno una preferenza.
	 */
	public static class EquipmentOnlyPreference extends DialogFragment {

		/* layout and dialog */
		private ArrayAdapter<CharSequence> adapterEquip;
		private Spinner spnrEquip;

		/* model */
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private CharSequence[] equipName;
		int[] equipIds;
		/**
		 * -1 means no spinner choice has been reported yet; the OK button does nothing while it
		 * holds.
		 */
		int chosenEquipmentConfiguration=-1;
		int pathType;
		long sessionId;
		Activity activity;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// After recreation passData has not run, so the activity and provider are fetched
			// again, and pathType and sessionId are restored from the saved bundle.
			if(tdTrainerProviderUtils==null){
				activity=getActivity();
				tdTrainerProviderUtils=TDTrainerProviderUtils.Factory.get(activity);
			}
			if(savedInstanceState!=null){
				pathType=savedInstanceState.getInt("pathType", pathType);
				sessionId=savedInstanceState.getLong("sessionId", sessionId);
			}

			/* build adapter layout with dialog preference layout */
			LayoutInflater inflater =
				(LayoutInflater) getActivity().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_equipment_only, null);

			/* equipment spinner */
			spnrEquip = (Spinner) view.findViewById(R.id.dEquipment_spnrEquip);
			spnrEquip.setVisibility(View.VISIBLE);

			/* popolo spinner equipaggiamento */
			List<Equipment> equipments=tdTrainerProviderUtils.
				getAllEquipmentsByType(1);
			// Index 0 is reserved for "Default" with id -2, so equipment entries start at 1. The
			// two arrays stay parallel, letting a spinner position index equipIds directly.
			// Example: equipment ids 5 and 7 give ids [-2, 5, 7].
			equipName=new String[equipments.size()+1];//+1 for default
			equipIds=new int[equipments.size()+1];//+1 for default
			equipName[0]="Default";
			equipIds[0]=-2;
			int i=1;
			for(Equipment equipment:equipments){
				equipName[i]=equipment.getName();
				// The long equipment id is narrowed to int to fit equipIds and the "Equipment"
				// extra.
				equipIds[i]=(int)equipment.getId();
				i++;
			}
			adapterEquip = new ArrayAdapter<CharSequence>(activity, 
				android.R.layout.simple_spinner_item, equipName);
			adapterEquip.setDropDownViewResource(
				R.layout.spnr_nationality_single_item);
			spnrEquip.setAdapter(adapterEquip);

			spnrEquip.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedField, 
						int position, long id) {
						chosenEquipmentConfiguration=equipIds[position];
						}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			/* modal building */
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.equipment_picker_dialog_title);
			builder.setPositiveButton(getResources().getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(chosenEquipmentConfiguration!=-1){
							Intent intent=new Intent(getActivity(),MainActivity.class);
							intent.putExtra("PathType", pathType);
							intent.putExtra("SessionId", sessionId);
							intent.putExtra("Equipment", 
								chosenEquipmentConfiguration);
							activity.startActivity(intent);
							activity.finish();
							dialog.dismiss();
							}
						}
					});
			builder.setNegativeButton(R.string.various_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						}
					});
			builder.setView(view);
			return builder.create();
			}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only these two values are saved; the equipment lists are rebuilt from the provider
			// in onCreateDialog.
			outState.putInt("pathType", pathType);
			outState.putLong("sessionId", sessionId);
		}

		/**
		 * Must be called before the dialog is built, since onCreateDialog reads these fields
		 * unless they were restored from a saved state.
		 */
		public void passData(int pathType, long sessionId, Activity activity, 
			TDTrainerProviderUtils tdTrainerProviderUtils) {

			this.pathType=pathType;
			this.sessionId=sessionId;
			this.activity=activity;
			this.tdTrainerProviderUtils=tdTrainerProviderUtils;
			}
		}
		
		/**
	 * DIALOGO CANCELLAZIONE SESSIONE.
	 * Le sessioni senza rid vengono cancellate definitivamente,
	 * le altre soltanto marcate.
	 */
	public static class DeletingDialog extends DialogFragment {

		TDTrainerProviderUtils tdTrainerProviderUtils;
		CalendarManualSessionFragment containerFragment;
		long idToDelete;
		/**
		 * Set in onCreateDialog from the session's rid, then read by the OK handler.
		 */
		boolean erasedForever=false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder deleteDialog = 
				new AlertDialog.Builder(getActivity());
			tdTrainerProviderUtils=TDTrainerProviderUtils.Factory.get(getActivity());
			if(savedInstanceState!=null){
				idToDelete=savedInstanceState.getLong("idToDelete");
				// After recreation the container comes back through the target fragment that
				// passData registered.
				containerFragment=(CalendarManualSessionFragment)getTargetFragment();
				}

			/* get session to delete */
			Session deletingSession=tdTrainerProviderUtils.getSession(idToDelete);
			// A session with a non-zero rid is only marked for deletion; one with rid 0 is marked
			// and then deleted at once, and the dialog message says so.
			if(deletingSession.getRid()!=0L){
				deleteDialog.setMessage(R.string.delete_dialog_message_body);
				erasedForever=false;
			}else{
				deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
				erasedForever=true;
			}
			deleteDialog.setTitle(R.string.delete_dialog_title);

			deleteDialog.setPositiveButton(getResources().
				getText(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						/* doing removal */
						tdTrainerProviderUtils.markForDeleteSession(idToDelete);
						if(erasedForever)tdTrainerProviderUtils.executeDeleteSession(idToDelete);
						/* update UI */
						long timeNow = SystemUtils.getCurrentTimeSecs();
						// The id list and the cursor are rebuilt with one shared timestamp, so
						// positions and ids still line up after the removal.
						containerFragment.sessionIds=tdTrainerProviderUtils.
							getAllScheduledSessionIDs(1, timeNow);
						containerFragment.loadPendingSessionsList(timeNow);
						/* erasing temporary memory */
						idToDelete=0;
						/* hiding dialog */
						dialog.dismiss();
						}
					});

			deleteDialog.setNegativeButton(getResources().
				getText(R.string.various_cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						/* erasing temporary memory */
						idToDelete=0;
						/* hiding dialog */
						dialog.dismiss();
						}
					});
			return deleteDialog.create();
			}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the id is saved; the container is recovered through getTargetFragment.
			outState.putLong("idToDelete", idToDelete);
			}

		public void passData(CalendarManualSessionFragment containerFragment, 
			long idToDelete){
			this.containerFragment=containerFragment;
			this.idToDelete=idToDelete;
			// Registering the target lets a recreated dialog find this fragment again without
			// passData.
			setTargetFragment(containerFragment, 0);
			}
		
		}
}
