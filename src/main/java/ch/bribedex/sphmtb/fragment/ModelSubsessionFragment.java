/*
 * Shows the saved subsession models in a list and lets the user open, create or delete them.
 * onStart loads a name-ordered list of ids and a cursor of rows not flagged to_be_deleted, binds
 * the cursor through SubsessionCursorAdapter, and installs click handlers that turn a row position
 * into an id from that list. A long press starts a delete action mode whose single item opens
 * DeletingDialog. That dialog marks or removes the record, then refreshes the fragment's id list
 * and reloads the cursor. The options menu opens a help dialog, starts creating a new model, or
 * goes back through the host activity.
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.AllModelsActivity;
import ch.bribedex.sphmtb.activity.SubsessionModelActivity;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 
 * Fragment for the 'All Subsession Models' list.
 *  
 */
public class ModelSubsessionFragment extends SherlockFragment {
    

	// Those are the columns to be set in the mAdapter
	private static final String[] SubsessionUiBindFrom = {
		"_id",
		"name",
		"duration",
		"subsession_type",
		"subsession_value_min",
		"subsession_value_max"
	};
	
	// Those are the fields that will receive data
	private static final int[] SubsessionUiBindTo = {    
		R.id.rSubsList_txtName,    
		R.id.rSubsList_txtTime, 
		R.id.rSubsList_txtValMin, 
		R.id.rSubsList_txtValDiv, 
		R.id.rSubsList_txtValMax,
		R.id.rSubsList_imgType,
		R.id.rSubsList_imgSubsType
	};	
	
	/**
	 * Host activity, captured in onStart; the code casts it to AllModelsActivity in several
	 * places, so the fragment only works inside that activity.
	 */
	private Activity activityContainer;
	
	/**
	 * Reference to this fragment so the anonymous action-mode callback can hand it to
	 * DeletingDialog.
	 */
	private ModelSubsessionFragment fragment;
	
	private ListView listView;

	/* Variables for option item */
	private ActionMode.Callback mActionForDelete;
	/**
	 * Non-null while the delete action mode is showing; the long-click handler checks it so only
	 * one mode runs at a time, and onDestroyActionMode sets it back to null.
	 */
	private ActionMode mActionMode;
	/**
	 * Record id chosen by the last long press, passed to DeletingDialog when its delete item is
	 * tapped.
	 */
	private long selectedId;
	/**
	 * Fragment manager of the host activity, used to show both the delete dialog and the help
	 * dialog.
	 */
	FragmentManager fm;

	/** The mAdapter to populate the listview */
	private ListAdapter mAdapter;
	

	/**
	 * Provider helper from the factory, used for the id list, the list cursor and, in the dialog,
	 * the delete calls.
	 */
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	

	private TextView txtEmptyList;
	
	/* Useful to load the activity with the correct subsession id */
	List<Long> subsessionModelIds;


   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without this, onCreateOptionsMenu is not called for this fragment and its create and
    	// help items do not appear.
    	setHasOptionsMenu(true);
        // Inflated without attaching to the container; onStart then finds the list and empty text
        // by id through the activity, so this view must be in place by then.
        return inflater.inflate(R.layout.fragment_model_subsession, container, false);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		activityContainer = getActivity();
		fragment = this;
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activityContainer);
		
		fm = ((AllModelsActivity) activityContainer).getSupportFragmentManager();

		txtEmptyList = (TextView) activityContainer.findViewById(R.id.frgModelSubsession_ListTrackEmpty);
		listView = (ListView) activityContainer.findViewById(R.id.frgModelSubsession_List);
		// When the adapter has no rows, the list hides itself and shows this text instead.
		listView.setEmptyView(txtEmptyList);
		
		// The row handlers index this by list position, so it must line up row for row with the
		// cursor built in loadSubsessionModelsList, which is also sorted by "name".
		subsessionModelIds = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");
		
		loadSubsessionModelsList();

		
		// Delete action mode: it adds one delete item, and tapping it opens the confirm dialog and
		// ends the mode.
		mActionForDelete = new ActionMode.Callback() {
			public boolean onPrepareActionMode (ActionMode mode, Menu menu){
				// Returning false tells the action mode that nothing in its menu changed.
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
				// Clearing the choices and moving back to the top undoes the highlight that the
				// long press set.
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Resetting to null lets the next long press start a new mode.
				mActionMode = null;
			}

			public boolean onCreateActionMode (ActionMode mode, Menu menu){
				menu.add(activityContainer.getResources().getString(R.string.various_delete))
				.setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The action mode only starts if this returns true.
				return true;
			}

			public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
				FragmentTransaction ft = fm.beginTransaction();
				// Any dialog still tagged "dialog" is removed in the same transaction, so at most
				// one delete dialog shows.
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// The back stack entry lets Back dismiss the dialog by popping this transaction.
				ft.addToBackStack(null);
				DeletingDialog myDeleteDialog = new DeletingDialog();
				myDeleteDialog.show(ft, "dialog");
				// The dialog builds its content in onCreateDialog, which runs once the transaction
				// committed by show is executed, so the fragment and id set here are in place by
				// then.
				myDeleteDialog.passData(fragment, selectedId);
				listView.clearChoices();
				listView.setSelection(0);
				listView.setSelected(false);
				// Finishing the mode calls onDestroyActionMode, which clears mActionMode.
				actionMode.finish();
				return false;
			}

		};
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position,long itemId) {
				Intent intent = new Intent(activityContainer, SubsessionModelActivity.class);
				intent.putExtra("SourceActivity", "AllModels");
				intent.putExtra("DestinationActivity", "Modify");
				// The extras tell SubsessionModelActivity it was opened from this list to edit an
				// existing model; position 0 maps to the first id in subsessionModelIds.
				intent.putExtra("SubId", (Serializable) subsessionModelIds.get(position));
	    		activityContainer.startActivity(intent);
	    		// The host is finished right after the editor starts, so it is not left on the
	    		// back stack.
	    		activityContainer.finish();
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

		    public boolean onItemLongClick(AdapterView<?> listView, View itemView,int position,long id) {
		        // While a delete mode is already active, returning false leaves the long press
		        // unconsumed and starts nothing.
		        if (mActionMode!=null) {
		            return false;
		        }
		    	selectedId = subsessionModelIds.get(position);
		        mActionMode = ((AllModelsActivity) activityContainer).startActionMode(mActionForDelete);
		        itemView.setSelected(true);
		        // Returning true consumes the long press, so it is not also handled as a normal
		        // click.
		        return true;
		    }});
	
	}
	
	/** Load the list from the DB */
	final void loadSubsessionModelsList() {
		// Rows flagged to_be_deleted=1 are left out, which is how records marked by DeletingDialog
		// disappear from the list on reload.
		String selection = "to_be_deleted!=1";
		Cursor cursor = tdTrainerProviderUtils.getSubsessionModelCursor(selection, null, "name");
		// A new adapter over a fresh cursor replaces the old one on each load; DeletingDialog
		// relies on this to refresh the list.
		mAdapter = new SubsessionCursorAdapter(activityContainer,R.layout.row_subsession_list, cursor, SubsessionUiBindFrom,SubsessionUiBindTo);
		listView.setAdapter(mAdapter);
		listView.setFocusable(true);
		// Single choice mode lets the long-pressed row stay highlighted while the delete mode is
		// open.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.requestFocus();
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.subsession_create, menu);
    	super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
        	case R.id.subsession_model_menu_help:
        		FragmentTransaction ft = fm.beginTransaction();
        		// If a help dialog is already showing, the item returns false and no second dialog
        		// opens.
        		Fragment prev = fm.findFragmentByTag("helper_dialog");
        		if (prev != null) {
        			return false;
        		}

        		ft.addToBackStack(null);

        		HelperDialog mySubsessionModelHelperDialog = new HelperDialog();
        		mySubsessionModelHelperDialog.show(ft, "helper_dialog");
        		// The dialog receives the activity and the help constant for this screen.
        		mySubsessionModelHelperDialog.passData(activityContainer, Constants.HELP_SUBSESSION_MODEL);
        		break;
        		
            case R.id.action_add_subsession:
            	Intent intent = new Intent(activityContainer, SubsessionModelActivity.class);
        		intent.putExtra("SourceActivity", "AllModels");
        		// Create mode carries no SubId, unlike a row click, which edits an existing model.
        		intent.putExtra("DestinationActivity", "Create");
        		activityContainer.startActivity(intent);
        		activityContainer.finish();
        		break;
            
            case android.R.id.home:
            	((AllModelsActivity) activityContainer).backActivity();
                break;
                
        }

        // True is returned for every item, including ids the switch does not handle.
        return true;
    }
	
    /**
     * Confirmation dialog for deleting one subsession model. passData supplies the list fragment
     * and the id, and both survive recreation through the saved "idToDelete" value and the target
     * fragment.
     */
    public static class DeletingDialog extends DialogFragment {
  	   
    	ModelSubsessionFragment containerFragment;
    	TDTrainerProviderUtils tdTrainerProviderUtils;
        long idToDelete;
        /**
         * Set in onCreateDialog from the model's rid. It is true when rid is 0, and then the OK
         * button also executes the delete right after marking.
         */
        boolean erasedForever=false;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
    		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(getActivity());
    		// After recreation the fields set by passData are empty, so the id comes from the
    		// Bundle written in onSaveInstanceState and the list fragment from getTargetFragment.
    		if (savedInstanceState != null) {
    			idToDelete = savedInstanceState.getLong("idToDelete");
    			containerFragment = (ModelSubsessionFragment) getTargetFragment();
    		}
    		SubsessionModel deletingSubsessionModel = tdTrainerProviderUtils.getSubsessionModel(idToDelete);
			// A non-zero rid shows the normal message and only marks the record; a zero rid shows
			// the definitive message and also deletes it.
			if (deletingSubsessionModel.getRid()!=0){
	            deleteDialog.setMessage(R.string.delete_dialog_message_body);
				erasedForever=false;
			} else {
	            deleteDialog.setMessage(R.string.delete_dialog_message_definitive);
				erasedForever=true;
			}
            
            deleteDialog.setTitle(R.string.delete_dialog_title);
            deleteDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Marking happens in both cases; because the list query skips to_be_deleted=1,
                    // the row disappears on reload either way.
                    tdTrainerProviderUtils.markForDeleteSubsessionModel(idToDelete);
                			
        			// The id list is reloaded before the cursor so that row positions keep
        			// matching ids.
        			containerFragment.subsessionModelIds = tdTrainerProviderUtils.getAllSubsessionModelIDs(5, "name");
        			
    				if (erasedForever){
            			tdTrainerProviderUtils.executeDeleteSubsessionModel(idToDelete);
    				}
        			
                	containerFragment.loadSubsessionModelsList();
                	// Clears the pending id after the action; Cancel does the same.
                	idToDelete=0;
                    dialog.dismiss();
                }
            });
            deleteDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	idToDelete=0;
                    dialog.dismiss();
                }
            });
            
            return deleteDialog.create();
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the id so onCreateDialog can restore it after the dialog is recreated.
            outState.putLong("idToDelete", idToDelete);
        }

        public void passData(ModelSubsessionFragment containerFragment, long idToDelete) {
	        this.containerFragment = containerFragment;
            this.idToDelete = idToDelete;
            // Registering the target lets a recreated dialog find the list fragment again through
            // getTargetFragment.
            setTargetFragment(containerFragment, 0);
        }
    }
    
    /**
     * 
     * Adapter list of subsession programs 
     *
     */
    public class SubsessionCursorAdapter extends SimpleCursorAdapter {
       
        /**
         * Copies of the constructor arguments; getView reads the cursor and fills the row itself
         * instead of using SimpleCursorAdapter's binding.
         */
        private Cursor c;
        private Context context;
        private int layout; 
        private String from[];  
        private int to[];

        public SubsessionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {                
                // SimpleCursorAdapter needs an "_id" column in the cursor, which is why from[0]
                // lists it.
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
                
                // Reuses the recycled row when one is given; otherwise inflates the row layout
                // with no parent.
                if (v == null) { 
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(layout, null);
                }
  
               // Moves the shared cursor to this row before reading. from[1] to from[5] name the
               // columns, so reordering SubsessionUiBindFrom changes what each field shows.
               this.c.moveToPosition(pos);
                
               String subsName = this.c.getString(this.c.getColumnIndexOrThrow(from[1]));
               int subsDuration = this.c.getInt(this.c.getColumnIndexOrThrow(from[2]));
               int subsType = this.c.getInt(this.c.getColumnIndexOrThrow(from[3]));
               float subsValueMin = this.c.getFloat(this.c.getColumnIndexOrThrow(from[4]));
               float subsValueMax = this.c.getFloat(this.c.getColumnIndexOrThrow(from[5]));
 
               TextView tv = (TextView) v.findViewById(to[0]);
               tv.setText(subsName);
               
               Calendar mCalendar= Calendar.getInstance();
               mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
               // The duration in seconds becomes UTC milliseconds, so Calendar's MINUTE and SECOND
               // fields read it with no time-zone offset; 754 s gives 12 and 34.
               mCalendar.setTimeInMillis((long) subsDuration*1000);
               
               String min=Integer.toString(mCalendar.get(Calendar.MINUTE));
               String sec=Integer.toString(mCalendar.get(Calendar.SECOND));
               // Pads single digits, so 5 minutes 7 seconds shows "05:07". Hours are not shown, so
               // 3725 s also shows "02:05".
               if (min.length()==1){min="0"+min;}
               if (sec.length()==1){sec="0"+sec;}
               
               tv = (TextView) v.findViewById(to[1]);
               tv.setText(min +":"+sec);
               
                // to[5] is the value icon and to[6] the type icon; the branches below set both.
                ImageView iv = (ImageView) v.findViewById(to[5]);
                ImageView ivType = (ImageView) v.findViewById(to[6]);
                
                TextView tvMin = (TextView) v.findViewById(to[2]);
                TextView tvDiv = (TextView) v.findViewById(to[3]);
                TextView tvMax = (TextView) v.findViewById(to[4]);

		        // Subsession types: 1 heart rate, 2 power, 3 stationary recovery, 4 moving recovery, 5 free
		        if (subsType == 1){
		        	
		        	// Heart-rate rows show min, divider and max, each formatted by StringUtils
		        	// with a flag that differs between min and max.
		        	tvMin.setVisibility(View.VISIBLE);
		        	tvMin.setText(StringUtils.formatHeartrate(context, subsValueMin, false));
		        	
		        	tvMax.setVisibility(View.VISIBLE);
		        	tvMax.setText(StringUtils.formatHeartrate(context, subsValueMax, true));
		        	
		        	tvDiv.setVisibility(View.VISIBLE);
		        	
		        	iv.setVisibility(View.VISIBLE);
		        	iv.setImageResource(R.drawable.ic_heartrate_blue);
		        	ivType.setImageResource(R.drawable.ic_heartrate_white);
		        	
		        } else if (subsType == 2){

			        	// Power rows use the same layout with power formatting and power icons.
			        	tvMin.setVisibility(View.VISIBLE);
			        	tvMin.setText(StringUtils.formatPower(context, subsValueMin, false));
			        	
			        	tvMax.setVisibility(View.VISIBLE);
			        	tvMax.setText(StringUtils.formatPower(context, subsValueMax, true));
			        	
			        	tvDiv.setVisibility(View.VISIBLE);
			        	
			        	iv.setVisibility(View.VISIBLE);
			        	iv.setImageResource(R.drawable.ic_power);
			        	ivType.setImageResource(R.drawable.ic_power_white);
		        	
		        } else if (subsType == 5){

		        	// Free, moving recovery and stationary recovery rows hide the values and value
		        	// icon with INVISIBLE, which keeps their space, and change only the type icon.
		        	tvMin.setVisibility(View.INVISIBLE);		        	
		        	tvDiv.setVisibility(View.INVISIBLE);
		        	tvMax.setVisibility(View.INVISIBLE);
		        	iv.setVisibility(View.INVISIBLE);
		        	
		        	ivType.setImageResource(R.drawable.ic_subsession_free);
		        
		        } else if (subsType == 4){

		        	tvMin.setVisibility(View.INVISIBLE);		        	
		        	tvDiv.setVisibility(View.INVISIBLE);
		        	tvMax.setVisibility(View.INVISIBLE);
		        	iv.setVisibility(View.INVISIBLE);
		        	
		        	ivType.setImageResource(R.drawable.ic_subsession_moving_recovery);
		        
		        } else if (subsType == 3){

		        	tvMin.setVisibility(View.INVISIBLE);		        	
		        	tvDiv.setVisibility(View.INVISIBLE);
		        	tvMax.setVisibility(View.INVISIBLE);
		        	iv.setVisibility(View.INVISIBLE);
		        	
		        	ivType.setImageResource(R.drawable.ic_subsession_stationary_recovery);
		        }
  
                // The background is set on every call, whether the row is new or reused.
                v.setBackgroundResource(R.drawable.listitem_default);
  
                return v;
        }
  
  }

}
