/*
 * Lists the session models not marked for deletion. Tapping a row opens the editor, a long press
 * opens a contextual delete bar, and the options menu offers help and creation of a new model.
 * onStart wires everything each time the fragment starts: it fetches the provider helper, finds
 * the list views through the host activity, loads the ID list and builds the cursor adapter. The
 * delete bar opens DeletingDialog, which calls back into this fragment to refresh sessionModelIds
 * and reload the list. A row's position is used as an index into sessionModelIds, so that list
 * must follow the same order as the cursor rows.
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.AllModelsActivity;
import ch.bribedex.sphmtb.activity.SessionModelCreateActivity;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class ModelSessionFragment extends SherlockFragment{
	/**
	 * Cursor columns read by getView. Entry 0 has no target view; getView pairs entries 1 to 4
	 * with the four view IDs below, but duration goes to the total-time view and data_ins to the
	 * creation-date view.
	 */
	private static final String[] SessionModelUiBindFrom = { "_id", "name",
		"subsessions_count", "duration", "data_ins" };	
	private static final int[] SessionModelUiBindTo = new int[] { R.id.rSessionModelList_txtName, 
		R.id.rSessionModelList_txtSubsNumber, R.id.rSessionModelList_txtCreationDate, R.id.rSessionModelList_txtTotalTime };
	/**
	 * Host activity, captured in onStart; every use casts it to AllModelsActivity, so the fragment
	 * must be hosted there.
	 */
	private Activity activityContainer;
	/**
	 * Reference to this fragment for use inside the anonymous callback, handed to DeletingDialog
	 * as its container.
	 */
	private ModelSessionFragment fragment;
	FragmentManager fm;	
	private TDTrainerProviderUtils tdTrainerProviderUtils;	
	List<Long> sessionModelIds;
    private ListView listView;
    private ListAdapter mAdapter;
	private TextView txtEmptyList;
	/**
	 * Database ID of the long-pressed row, read when the delete action is chosen.
	 */
	private long selectedId;
	/**
	 * Non-null only while the contextual bar is open; the long-click listener uses it to refuse
	 * starting a second one.
	 */
	private ActionMode mActionMode;
	    
    /**
     * Callback for the Contextual Actions bar on the listview (delete)
     */
    private ActionMode.Callback mActionForDelete = new ActionMode.Callback() {
    	
        // Runs whenever the bar closes, including through mode.finish() below. Nulling mActionMode
        // lets the next long press open a new bar.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	//deselect listview item
        	listView.clearChoices();
        	listView.setSelection(0);
        	listView.setSelected(false);
        	mActionMode = null;
        }
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(activityContainer.getResources()
            		.getString(R.string.various_delete))
            		.setIcon(R.drawable.ic_menu_delete)
            		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);            
            return true;
        }
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	FragmentManager fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	// Any earlier fragment tagged "dialog" is removed in the same transaction, so only one
        	// delete dialog exists at a time; the back stack entry lets Back undo it.
        	Fragment prev = fm.findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			
			// Create and show the dialog.
			DeletingDialog myDeleteDialog = new DeletingDialog();
			myDeleteDialog.show(ft, "dialog");
			// Called after show, which works because show commits the transaction asynchronously,
			// so onCreateDialog runs later and sees the ID and container set here.
			myDeleteDialog.passData(fragment, selectedId);
             
        	//deselect listview item
        	listView.clearChoices();
        	listView.setSelection(0);
        	listView.setSelected(false);
        	mode.finish(); // Action picked, so close the CAB
            return false;
       }        
    };    
	
	
	/**
	 * This class manages the deleting of the selected item in listView when (in ActionBar) is selected 
	 * "delete"
	 */
	public static class DeletingDialog extends DialogFragment {
		/**
		 * Chosen in onCreateDialog: true when the model's rid is 0, meaning OK also removes the
		 * row outright instead of only marking it.
		 */
		boolean erasedForever = false;
		long idToDelete;
		TDTrainerProviderUtils tdTrainerProviderUtils;
		ModelSessionFragment containerFragment;
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
	        
	    	tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());		    	
	    	// After recreation only the ID comes back from the bundle; the container is recovered
	    	// from the target fragment that passData registered.
	    	if (savedInstanceState != null) {
	    		idToDelete = savedInstanceState.getLong("idToDelete");
	    		containerFragment = (ModelSessionFragment) getTargetFragment();
	    	}
	        SessionModel deletingSessionModel = tdTrainerProviderUtils.getSessionModel(idToDelete);
	        // Example: rid 0 shows the definitive message and sets erasedForever, so OK both marks
	        // and executes the delete; any other rid only marks the row.
	        if(deletingSessionModel.getRid()!=0){	        	
	        	deleteDialog.setMessage(R.string.delete_dialog_message_body);
	        	erasedForever = false;
	        } else {
	        	deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
	        	erasedForever = true;
	        }
	        deleteDialog.setTitle(R.string.delete_dialog_title);
	        deleteDialog.setPositiveButton(
	        		getResources().getText(android.R.string.ok), 
	        		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Marking comes first, then the ID list is reloaded, then the optional
	                	// hard delete, then the list view reload, so the new cursor no longer
	                	// includes the marked row.
	                	tdTrainerProviderUtils.markForDeleteSessionModel(idToDelete);
	                	containerFragment.sessionModelIds = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name");
	                	if(erasedForever)
	                		tdTrainerProviderUtils.executeDeleteSessionModel(idToDelete);
	                	// now update the ListView
	                	containerFragment.loadSessionModelsList();
	                	// Cleared so a later saved state does not carry an already handled ID.
	                	idToDelete = 0;
	                	dialog.dismiss();
	                }
	            });
	        deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel), 
	        		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	idToDelete = 0;
	                    // User cancelled the dialog
	                	dialog.dismiss();
	                }
	            });
	 
	        // Create the AlertDialog object and return it
	        return deleteDialog.create();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Keeps the ID across recreation; onCreateDialog reads it back to rebuild the message.
			outState.putLong("idToDelete", idToDelete);
		}

		/**
		 * Must be called before the dialog is created; otherwise idToDelete stays 0 and
		 * containerFragment stays null.
		 */
		public void passData(ModelSessionFragment containerFragment, long idToDelete){
			this.containerFragment = containerFragment;
			this.idToDelete = idToDelete;
			setTargetFragment(containerFragment, 0);
		}
	}  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_model_session, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		activityContainer = getActivity();
		fragment = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activityContainer);	
		fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();
		
		// Views are looked up through the activity, not the fragment's own view, so the layout
		// must be in the activity's hierarchy by onStart.
		txtEmptyList = (TextView)activityContainer.findViewById(R.id.frgModelSession_ListTrackEmpty);
		listView = (ListView)activityContainer.findViewById(R.id.frgModelSession_List);
		listView.setEmptyView(txtEmptyList);
		sessionModelIds = tdTrainerProviderUtils.getAllSessionModelIDs(5, "name");

		loadSessionModelsList();
		
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position, long itemId) {
				Intent intent = new Intent(activityContainer,
						SessionModelCreateActivity.class);
				intent.putExtra("DestinationActivity", "EditSessionModelAM");
				intent.putExtra("SubId", -1L); 
				// Maps the tapped position to an ID through sessionModelIds, not the adapter's
				// itemId.
				intent.putExtra("SessionId", sessionModelIds.get(position).longValue());
				activityContainer.startActivity(intent);
				// Finishing this screen leaves the editor in its place.
				activityContainer.finish();
			}
		});
	    
		/**
		 * Check if the user has made a long click on the item (enter in Contextual Action
		 * mode).
		 */
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
			public boolean onItemLongClick(AdapterView<?> listView, View itemView, int position, long itemId) {
	    		// True consumes the long press so no ordinary click follows; false is returned
	    		// when a bar is already open and nothing is started.
	    		boolean isActionModeActivated = true;
	            if (mActionMode != null) {
	            	isActionModeActivated = false;
	            } else {
	            	// Start the CAB using the ActionMode.Callback defined above
	            	selectedId = sessionModelIds.get(position);
	            	mActionMode = ((AllModelsActivity) activityContainer).startActionMode(mActionForDelete);		            
	            	itemView.setSelected(true);
	            }
	            
	            return isActionModeActivated;
			}
		});			
		
	}		

	/**
	 * Each call queries a new cursor and builds a new adapter, replacing the old one, and is
	 * called again after every delete.
	 */
	final void loadSessionModelsList(){
		String selection = "to_be_deleted!=1";
		Cursor cursor = tdTrainerProviderUtils.getSessionModelCursor(selection, null, "name");
		mAdapter = new SessionModelsCursorAdapter(activityContainer, R.layout.row_session_model_list, cursor, SessionModelUiBindFrom, SessionModelUiBindTo);
		listView.setAdapter(mAdapter);
		listView.setFocusable(true);
		// Single choice lets the long-pressed row stay visibly selected while the bar is open.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
	@Override	
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		inflater.inflate(R.menu.session_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Every path returns true except the help item when a helper dialog is already showing, which
	 * returns false without committing the begun transaction.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentTransaction ft;
		switch (item.getItemId()) {
	        case android.R.id.home:
	            ((AllModelsActivity) activityContainer).backActivity();
	            return true;
	            			
			case R.id.session_model_menu_help:
				ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("helper_dialog");
				if (prev != null) {
					return false;
				}
				ft.addToBackStack(null);
				
				// Create and show the dialog.
				HelperDialog mySessionModelHelperDialog = new HelperDialog();
				mySessionModelHelperDialog.show(ft, "helper_dialog");
				mySessionModelHelperDialog.passData(activityContainer, Constants.HELP_SESSION_MODEL);				
				break;			
			
			case R.id.action_add_session:
				Intent intent = new Intent(activityContainer,
						SessionModelCreateActivity.class);
				intent.putExtra("DestinationActivity", "CreateSessionModelAM");
				intent.putExtra("SessionName", "");
				intent.putExtra("FoodAfter", "");
				intent.putExtra("FoodBefore", "");
				// SubId -1 is passed on both the create and edit paths.
				intent.putExtra("SubId", -1L); 
				activityContainer.startActivity(intent);
				activityContainer.finish();
				break;
			default:
				break;
		}
		
		return true;
	}
	  
	/**
	 * Keeps its own reference to the cursor and column arrays and binds each row by hand in
	 * getView instead of through the parent's binding.
	 */
	public class SessionModelsCursorAdapter extends SimpleCursorAdapter {
		private Context context;
		private int layout;
		private Cursor c;
		private String[] from;
		private int[] to;
		
		public SessionModelsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c= c;
			this.context = context;
			this.layout = layout;
			this.from = from;
			this.to = to;
		}	
		
		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates a new one only when it is
			// null.
			View v = inView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(this.layout, null);
			}
			
			// The shared cursor is moved to the row's position before any column is read, so reads
			// always match the row being drawn.
			this.c.moveToPosition(pos);			
			String sessionName = this.c.getString(this.c.getColumnIndexOrThrow(this.from[1]));
			int subsCount = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[2]));
			int sessionDuration = this.c.getInt(this.c.getColumnIndexOrThrow(this.from[3]));						
			// Creation time is multiplied by 1000 before date formatting; a stored 86400 becomes
			// 86400000.
			long sessionCreation = this.c.getLong(this.c.getColumnIndexOrThrow(this.from[4]));
			
			((TextView) v.findViewById(to[0])).setText(sessionName);
			((TextView) v.findViewById(to[1])).setText(String.valueOf(subsCount));
			((TextView) v.findViewById(to[2])).setText(StringUtils.formatDateDMY(sessionCreation*1000));
			((TextView) v.findViewById(to[3])).setText(StringUtils.formatCronoTime(sessionDuration));
			
			// Every row, recycled or new, gets the default background.
			v.setBackgroundResource(R.drawable.listitem_default);
			return v;
		}
	}   
	
}
