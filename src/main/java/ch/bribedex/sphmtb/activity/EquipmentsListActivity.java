/*
 * Lists equipment records whose availability is not -2, sorted by name, and tints each row by
 * availability and default flag. A tap opens EquipmentDetailActivity to modify the item at that
 * list position, and the add menu item opens it in create mode. A long press starts an action mode
 * with one delete item, which maps the remembered position to an equipment ID and removes it.
 * Every navigation starts the next activity and finishes this one; back and home return to
 * MainActivity. The adapter owns the cursor, which onDestroy closes.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class EquipmentsListActivity extends SherlockFragmentActivity{
	
	/**
	 * The adapter reads these by index: from[1] is the name, from[2] the default flag and from[3]
	 * the availability. to[0] is the name text and to[1] is the layout whose background gets
	 * tinted.
	 */
	private static final String[] EquipmentUiBindFrom = { "_id","name", "default_choice","available"};	
	private static final int[] EquipmentUiBindTo = { R.id.rEquipmentList_txtName, R.id.rEquipmentList_layout };
	
	private Activity activity;
	private SimpleCursorAdapter mAdapter;
	private TDTrainerProviderUtils tdTrainerProviderUtils;
	private ListView listView;
	private TextView txtEmptyList;
	/**
	 * Set by the long-click listener and read when the delete item is clicked.
	 */
	private int positionToDelete;
	/**
	 * Holds a value only while the delete action mode is open; onDestroyActionMode resets it to
	 * null, and both click listeners check it.
	 */
	private ActionMode mActionMode;
	private ActionMode.Callback mActionForDelete;
    FragmentManager fm;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipments_list);
		activity=this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
		fm= getSupportFragmentManager();
		
		txtEmptyList=(TextView)findViewById(R.id.aSettingList_ListSettingsEmpty);
		listView=(ListView)findViewById(R.id.aSettingList_list);
		listView.setEmptyView(txtEmptyList);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		// Rows whose available value is -2 are left out; the argument is passed as a string, as
		// selection arguments require.
		String selection="available!=?";
		String[] selectionArgs={Long.toString(-2)};
		Cursor cursor=tdTrainerProviderUtils.getEquipmentCursor(selection, selectionArgs, "name ASC");
		mAdapter=new EquipmentCursorAdapter(this,R.layout.row_equpiment_list,cursor,EquipmentUiBindFrom,EquipmentUiBindTo);
		listView.setAdapter(mAdapter);
		listView.setFocusable(true);
		listView.requestFocus();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> listVIew, View itemView, int position,long itemId) {
				      	
				// While delete mode is open, a tap only closes it instead of opening the detail
				// screen.
				if(mActionMode!=null){	
					mActionMode.finish();
	    		}else{	    			    				
	    			itemView.setSelected(true);	    				    				
	    			Intent intent = new Intent(activity,EquipmentDetailActivity.class);
	    			// The list position is passed rather than the row ID.
	    			intent.putExtra("Position", position);
	    			intent.putExtra("whatToDo", "Modify");
	    			activity.startActivity(intent);
	    			activity.finish();	    			
	    		}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> listParent, View itemView,int position, long id) {
				// A long press while delete mode is already open returns false, so the event is
				// not consumed.
				boolean isConsumed=true;
				if(mActionMode!=null){	    			
					isConsumed=false;
	    		}else{ 	
	    			positionToDelete=position;
	    			mActionMode=startActionMode(mActionForDelete);	    			
	    			itemView.setSelected(true);	    			
	    		}
				return isConsumed;
			}
		});
		//CALLBACKs declaration
		mActionForDelete=new ActionMode.Callback() {
			   		   
		    @Override  
		    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		       return false;
		    }

		    @Override
		    public void onDestroyActionMode(ActionMode mode) {
		    	listView.clearChoices();
			    listView.setSelection(0);
			    listView.setSelected(false);
			    mActionMode = null;
		    }

		    @Override
		    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    	menu.add(activity.getResources().getString(R.string.various_delete)).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        return true;
		    }

		    @Override
		    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		        // The item is identified by its title because it is the only item
		        // onCreateActionMode adds.
		        if (item.getTitle().equals(getString(R.string.various_delete))) {
		        	
		        	// The position is turned into an ID by fetching equipment IDs sorted by name,
		        	// so the same position in the list picks the matching ID; position 2, for
		        	// example, takes the third ID.
		        	List<Long> equipmentIDs = tdTrainerProviderUtils.getAllEquipmentIDs(5, "name ASC");         		            		
            		long chosenEquipmentID = equipmentIDs.get(positionToDelete);
            		tdTrainerProviderUtils.removeEquipment(chosenEquipmentID);	 		        	
		        }		       
		        listView.clearChoices();
			    listView.setSelection(0);
			    listView.setSelected(false);
		        // Finishing the mode calls onDestroyActionMode, which clears mActionMode so taps
		        // open details again.
		        mode.finish();
		        return false;
		    }
		 };
	}	
			
	@Override
    public void onBackPressed() {
		backActivity();				
	}
	
	@Override
	protected void onDestroy() {
		// The cursor given to the adapter in onCreate is released here.
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}
	
	private void backActivity() {
		Intent intent = new Intent(activity,MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity on the stack instead of stacking a new one
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.equipment_create, menu);
        return true;
    }

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The transaction is only committed through show() in the help branch; the other branches
		// leave it unused.
		FragmentTransaction ft= fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("helper_dialog");			
	    switch (item.getItemId()) {
	      case android.R.id.home:
	    	backActivity();
			break;
	      case R.id.equip_list_menu_help:
	    	  // Checking the tag first stops a second helper dialog from opening if help is tapped
	    	  // while one is shown.
	    	  if (prev==null) {
	      			ft.addToBackStack(null);
	      			HelperDialog myEquipmentHelperDialog = new HelperDialog();
	      			myEquipmentHelperDialog.show(ft, "helper_dialog");
	      			myEquipmentHelperDialog.passData(activity,Constants.HELP_EQUIPMENT);
	      		}	    			    	
			break;	
	      case R.id.action_add_equipment:
				Intent intent = new Intent(activity,EquipmentDetailActivity.class);
				// Position -1 together with "Create" asks the detail screen for a new record
				// instead of an existing one.
				intent.putExtra("Position", -1);
				intent.putExtra("whatToDo", "Create");
				activity.startActivity(intent);
				activity.finish();
			break;	 
	    }
	// Returns false for every item, including the ones handled above.
	return false;
	}
		  
  public class EquipmentCursorAdapter  extends SimpleCursorAdapter {
		 
    	private Cursor c;
        private Context context;
        private int layout;
        private String[] from;
        private int[] to;
        
		public EquipmentCursorAdapter( Context context,int layout,Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.c=c;
			this.context=context;
			this.layout=layout;
			this.from=from;
			this.to=to;
		}

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = inView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layout, null);
            }
            // The stored cursor is moved to this row before its columns are read.
            c.moveToPosition(pos);
            
            String pathName=c.getString(c.getColumnIndexOrThrow(from[1]));
            int defaultChoice=c.getInt(c.getColumnIndexOrThrow(from[2]));
            int availability=c.getInt(c.getColumnIndexOrThrow(from[3]));    
            
            // A record with a null name shows the default label followed by its 1-based position;
            // the third row, for example, gets the label plus "3".
            if(pathName==null)
            	((TextView) v.findViewById(to[0])).setText(getResources().getString(R.string.settings_equipment_default)+(pos+1));            
            else
            	((TextView) v.findViewById(to[0])).setText(pathName);
            
            //Availability 1 or -1: set background color GREY
            if(availability==1 || availability==-1)
            	((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.grayBkgDark));
            //Availability 2: set background color BLUE
            if(availability==2)
            	((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.blueBkg));
            //if is in default choice set background color ORANGE
            if(defaultChoice==1)
            	((RelativeLayout) v.findViewById(to[1])).setBackgroundColor(getResources().getColor(R.color.orangeBkg));            
            
            // This sets the whole row's background drawable; the tint colors above go on the inner
            // layout to[1].
            v.setBackgroundResource(R.drawable.listitem_default); 
            
            return v;
        }
    } 	
}
