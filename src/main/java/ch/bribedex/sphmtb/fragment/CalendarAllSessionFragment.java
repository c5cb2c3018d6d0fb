package ch.bribedex.sphmtb.fragment;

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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphmtb.CalendarCursorAdapter;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.CalendarSchedulerActivity;
import ch.bribedex.sphmtb.activity.SessionCreateFromModelActivity;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.List;

/**
 * Fragment per 'Tutte le Sessioni' pannello nella finesta del Calendario.
 */

public class CalendarAllSessionFragment extends SherlockFragment {

	private static final String TAG = "SPH." + CalendarAllSessionFragment.class.getSimpleName();

	/**
	 * Paired with SessionUiBindTo by index: _id to the date view, start_scheduled to the time
	 * view, session_name to the name view.
	 */
	private final static String[] SessionUiBindFrom = new String[] { "_id", "start_scheduled",
		"session_name" };
	// Here the place where to bind the data.
	private final static int[] SessionUiBindTo = new int[] { R.id.rCalendar_txtDate, R.id.rCalendar_txtTime, R.id.rCalendar_txtName };

	private ListView listView;
	private TextView txtEmptyList;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	//% - Il riferimento all'activity madre.
	private Activity activity;
	//% - Una istanza non superflua di se stesso.
	private CalendarAllSessionFragment fragment;
	//% - Id della sessione scelta al click prolungato (per il set di azioni possibili).
	private long selectedId;
	
	private ActionMode mActionMode;

	//% - Contenitore elenco IDs delle sessioni in corso di apparizione.
	List<Long> sessionIds;

	//% - L'adattatore che deve legare i dati dal DB all'UI. 
	private ListAdapter mAdapter;
	private Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// --------------------------------------------------------------------------------------
	//% - Metodo creazione del fragment; semplice.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Deposit reference to parent activity.
		this.activity = getActivity();
		//% - Prendi l'istanza a se stesso.
		this.fragment = this;
		// Crea la vista e ritorna.
		return inflater.inflate(R.layout.fragment_calendar_all_session, container, false);
	}

	// --------------------------------------------------------------------------------------
	//% - Metodo nel ciclo vita che è garantito la vista 'creata prima'.
	@Override
	public void onStart() {
		super.onStart();

		// Prepare our access to the data.
		this.tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		//% - Recupera il layout text da Activity.
		this.txtEmptyList = (TextView) this.activity.findViewById(R.id.frgCalendarAllSession_ListTrackEmpty);
		//% - Recupera il layout ListView da Activity.
		this.listView = (ListView) this.activity.findViewById(R.id.frgCalendarAllSession_List);

		//% - Testo mostrato quando la lista è vuota.
		this.listView.setEmptyView(this.txtEmptyList);

		// Seconds, matching the start_scheduled arithmetic in the selection. The same instant
		// feeds both the id list and the cursor.
		long timeNow = SystemUtils.getCurrentTimeSecs();

		//% - Prendi gli Ids delle sessioni schedulate.
		sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(0, timeNow);

		loadPendingSessionsList(timeNow);

		//% - Setta gli azioni possibili su un elemento della lista in fuoca - e classe interna per azioni contestuali.
		mActionForDelete = new ActionMode.Callback() {

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false means the menu was not changed.
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
				// Clear global selection.
				listView.clearChoices();
				// Restore any visibility/enabled state back to defaults.   
				listView.setSelection(0);
				// Disabling selection.
				listView.setSelected(false);
				// 'Nullify' the ossature of Contextual action bar.
				mActionMode = null;
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Add the delete item to the menu.
				menu.add(activity.getResources().getString(R.string.various_delete)).setIcon(R.drawable.ic_menu_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				return true;
			}

			//% - Azione da svolgere alla scelta di un elemento del menu.
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Freshly apply the dialog fragment.
				// Recupera il gestore di transazioni per Frammenti.
				FragmentManager fm = ((CalendarSchedulerActivity)activity).getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Verifica prima che non vi sia già un altro frammento della stessa 'specie'...
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// Back then pops this transaction and removes the dialog.
				ft.addToBackStack(null);

				// Create and show the dialog.
				DeletingDialog myDeleteDialog = new DeletingDialog();
				myDeleteDialog.show(ft, "dialog");
				//% - Passa il fragment contenitore e l'indice di che cosa cancellare.
				myDeleteDialog.passData(fragment, selectedId);
				// Clean the UI from selection.
				listView.clearChoices();
				// Restore any visibility/enabled state back to defaults.   
				listView.setSelection(0);
				// Disabling selection.
				listView.setSelected(false);
				// Kill the ActionMode.
				mode.finish();
				// The action mode is already finished above.
				return false;
			}
		};

		// Choice for removing a record od the element on the list in event of long click.
		this.setSpecificClickListeners();
	}

	private ActionMode.Callback mActionForDelete;

	// --------------------------------------------------------------------------------------
	//% - Set the specific listeners (for long and short click) in the list.
	private void setSpecificClickListeners() {
		//% - Prendi il clausola 'from'...
		String from = ((CalendarSchedulerActivity)activity).getFrom();
		// Determinate which listener to retrieve according to 'from' clause.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{    
			public void onItemClick (AdapterView<?> spinner, View v, int position, long id) {
				Log.d(TAG, "Chosen an automatic scheduled session for execution...");
				// In quale contesto siamo?
				if (((CalendarSchedulerActivity)activity).getFrom().equals("SchedulazioneSessione")) {
					//% - Avvia l'activity della creazione vera p. del salvataggio ad opportuni schemi
					// passa l'idSessione come parametro extra al freschissimo intent.
					Intent myIntent = new Intent(activity, SessionCreateFromModelActivity.class);
					//% - Alza il flag che qualcosa è in arrivo da un calendario.
					myIntent.putExtra("SourceActivity","Calendar");
					// The row position is used as an index into sessionIds, which relies on that
					// list staying aligned with the cursor rows.
					myIntent.putExtra("SessionId", (Serializable) sessionIds.get(position));

					// Start the activity.
					activity.startActivity(myIntent);
					// Close the activity.
					activity.finish();
				} else {
					Log.e(TAG, "Uexpected clause 'from' in bundle!");
				}
			}
		}
				);

		//% - Secondo certi parametri il long click è disabilitato...
		if (from.equals("SchedulazioneSessione")) {

			// In caso di selezione di un elemento dall'elenco in modo prolungato, mostra opzioni possibili...
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					boolean mustPerformAction = true;

					// While an action mode is already open, a new long press is not consumed and
					// keeps the first selection.
					if (mActionMode != null) {
						mustPerformAction = false;
					} else {
						// Prendi l'Id della sessione dal array...
						selectedId= (long)sessionIds.get(position);
						//% - Start the action mode passando la ossatura delle azioni di Context menu.
						mActionMode = ((CalendarSchedulerActivity)activity).startActionMode(mActionForDelete);
						// Now, when you set an item as selected, the CAB must be shown for it.
						view.setSelected(true);
					}
					return mustPerformAction;
				}
			});
		}
	}

	// --------------------------------------------------------------------------------------
	//% - Centralize creation of the session list with all (passed and to come) sessions.
	final void loadPendingSessionsList(long timeFreeze) {

		// - Prendi solo schedulazioni non eseguite e non da cancellare: le manuali partite da meno
		// di 259200 secondi (3 giorni) e tutte le automatiche.
		String texto = "start_scheduled" + "!=0 AND " + "executed" + "=0 AND " + "to_be_deleted"
				+ "!=1 AND (((" + Long.toString(timeFreeze) + " - " + "start_scheduled" + ")<"
				+ 259200 + " AND " + "automatic" + "=0) OR "
				+ "automatic" + "=1)";

		// Do the search in Content Provider anyway and determine the total of elements.
		Cursor wCursor = this.tdTrainerProviderUtils.getSessionCursor(texto, null, "start_scheduled");

		//% - Dichiara la vista a cursore e datagli le opportune bindings insieme con un adattatore custom.
        mAdapter = new CalendarCursorAdapter(activity, R.layout.row_session_schedule, wCursor, SessionUiBindFrom, SessionUiBindTo);
        
		//% - Incolla l'adattatore sull'elenco visualizzato usare sheduler session layout
		this.listView.setAdapter(mAdapter);
		if (this.mCursor != null && this.mCursor != wCursor) this.mCursor.close();
		this.mCursor = wCursor;
		//% - Lascia che gli item nella lista possano prendere il focus (via clic).
		this.listView.setFocusable(true);
		// When item is clicked will be selected.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Recive the focus.
		this.listView.requestFocus();
	}

	// --------------------------------------------------------------------------------------
	//% - Set a dialog box to delete records.
    //% - Mostra un modale dialog con Annulla e OK.
    public static class DeletingDialog extends DialogFragment {
    	CalendarAllSessionFragment containerFragment;
    	long idToDelete;
        TDTrainerProviderUtils tdTrainerProviderUtils;
        boolean erasedForever = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Builds the dialog fragment.
		    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
		    // Fix up methods for database operations.
		    tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
		    if (savedInstanceState != null) {
		    	idToDelete = savedInstanceState.getLong("idToDelete");
		    	containerFragment = (CalendarAllSessionFragment) getTargetFragment();
		    }
		    
			Session deletingSession = tdTrainerProviderUtils.getSession(idToDelete); 

		    // Automatic sessions are never deleted here; they only get an explanatory message with
		    // a single OK button.
		    if (deletingSession.getAutomatic()!=1) {
				// A session with a nonzero rid is only marked for deletion. With rid 0 it is
				// marked and then deleted at once.
				if (deletingSession.getRid()!=0) {
					deleteDialog.setMessage(R.string.delete_dialog_message_body);
					// The default reset value i.e. don't erase session from storage...
					erasedForever = false;
				} else {
					deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
					// Sessione senza rid: va eliminata definitivamente.
					erasedForever = true;
				}
		        deleteDialog.setTitle(R.string.delete_dialog_title);
		        deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Marca la sessione per la cancellazione.
						tdTrainerProviderUtils.markForDeleteSession(idToDelete);
						// Elimina subito se la sessione va cancellata definitivamente.
						if (erasedForever) {
							tdTrainerProviderUtils.executeDeleteSession(idToDelete);
						}
						
						// Refresh the list of all sessions.
						long timeNow = SystemUtils.getCurrentTimeSecs();
						// Both the id list and the cursor are rebuilt with the same timeNow so
						// that positions stay aligned after the delete.
						containerFragment.sessionIds = tdTrainerProviderUtils.getAllScheduledSessionIDs(0,timeNow);
						containerFragment.loadPendingSessionsList(timeNow);
						
						// Kills the selected PK.
						idToDelete = 0;
						// Dismiss messaggi.
						dialog.dismiss();
					}					
				});
				//% - Il pulsante deve chiudere la finestra dialogo.
		        deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Kills the selected PK.
						idToDelete = 0;
						// Dialog si nasconda.
						dialog.dismiss();
					}					
				});
		    } else {
		    	deleteDialog.setTitle(R.string.delete_dialog_title);
				deleteDialog.setMessage(R.string.delete_automatic_forbidden_message);
				deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Kills the selected PK.
						idToDelete = 0;
						// Dialog si nasconda.
						dialog.dismiss();
					}					
				});
		    }

		    // Create actually the dialog fragment.
		    return deleteDialog.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putLong("idToDelete", idToDelete);
		}

		public void passData (CalendarAllSessionFragment containerFragment, long idToDelete) {
			this.containerFragment = containerFragment;
			this.idToDelete = idToDelete;
			setTargetFragment(containerFragment, 0);
		}
    }
}
