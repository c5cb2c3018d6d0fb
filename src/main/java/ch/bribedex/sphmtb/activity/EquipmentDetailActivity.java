/*
 * Shows one equipment record for editing or builds a new one, depending on the whatToDo extra, and
 * writes the result through TDTrainerProviderUtils before returning to EquipmentsListActivity.
 * onCreate binds every view, fills the three spinners and disables all inputs, then branches. In
 * "Modify" mode it loads the record at the passed list position, enables only the fields its
 * availability allows, and wires a Save listener that writes just the name, indoor test, active
 * and default flags. Otherwise it enables the full form, and Save inserts a fresh record. Both
 * Save listeners validate first, paint invalid fields red and write nothing until every check
 * passes, while the help buttons share one listener that opens a single HelperDialog at a time.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * All state lives in fields filled by onCreate, and the anonymous listeners created there read and
 * write those fields later, so onCreate must finish wiring before any of them runs.
 */
public class EquipmentDetailActivity extends SherlockFragmentActivity{

	/* Global variables */
	// Activity object
	private Activity activity;
	// Modality flag
	private String whatToDo;
	// Position of the object in the list
	private int position;
	// Object that is lazy loaded if this activity
	// is called to modify an existing Equipment object
	private Equipment equipment;

	// UI objects
	private Spinner spnrTestIndoor;
	private Spinner spnrClothes;
	private Spinner spnrToolType;
	private RelativeLayout layWheelDiameter;
	private EditText txtName;
	private CheckBox cbActive;
	private CheckBox cbDefault;
	private EditText txtToolWeight;
	private EditText txtWheelDiameter;
	private TextView lblActive;
	private TextView lblDefault;
	private TextView lblToolWeightUnit;
	private TextView lblWheelDiameterUnit;
	private Button btnSave;
	private ImageButton btnHelpName;
	private ImageButton btnHelpTestIndoor;
	private ImageButton btnHelpClothes;
	private ImageButton btnHelpToolType;
	private ImageButton btnHelpToolWeight;
	private ImageButton btnHelpWheelDiameter;
	private ImageButton btnHelpActivation;
	private ImageButton btnHelpDefault;
	// Other UI related objects
	private ArrayAdapter<CharSequence> adapterTestIndoor;
	private ArrayAdapter<CharSequence> adapterToolType;
	private ArrayAdapter<CharSequence> adapterClothes;
	/**
	 * Parallel to testIds: index 0 is the "still undefined" entry and index i+1 holds the i-th
	 * indoor test, so a spinner position maps straight to an id.
	 */
	private CharSequence[] testNames;
	private long[] testIds;
	/**
	 * Sentinel stored in testIds[0]; it matches the -1 that the modify branch reads from the
	 * stored equipment as "no indoor test".
	 */
	private final long NO_INDOOR_TEST_CHOSEN = -1;
	/**
	 * Text of the currently selected clothes and tool entries, written only by the create-mode
	 * spinner listeners and compared with each adapter's first item on Save.
	 */
	private String clothes;
	private String tools;

	// Measure units
	private int measureUnits;

	// Data
	private long chosenEquipmentID;
	/**
	 * Indoor test id that Save writes; in modify mode it starts as the stored value and follows
	 * testIds[position] whenever the spinner selection changes.
	 */
	private long chosenTestIndoorId;
	/**
	 * Stored tool weight and wheel diameter, used only to fill the inputs in modify mode; the
	 * weight is shown as stored in metric and multiplied by 2.2046225 in imperial.
	 */
	private float prefToolWeight;
	private float prefWheelDiameter;

	// ContentProvider class
	private TDTrainerProviderUtils tdTrainerProviderUtils;


	
	/*
	 * This method is called as soon as the
	 * activity starts
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_detail);
		activity = this;
		// The Up arrow reaches onOptionsItemSelected, which routes it to backActivity just like
		// the Back key.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the ContentProvider - Gives access to all the data
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

		// Obtain user's preferences
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);


		// Initialize the user interface objects
		txtName =  (EditText) findViewById(R.id.aEquipment_etxtEquipName);
		spnrTestIndoor = (Spinner) findViewById(R.id.aEquipment_spnrTestIndoor);
		spnrToolType = (Spinner) findViewById(R.id.aEquipment_spnrToolType);
		spnrClothes = (Spinner) findViewById(R.id.aEquipment_spnrClothes);
		txtToolWeight = (EditText) findViewById(R.id.aEquipment_txtToolWeight);
		lblToolWeightUnit = (TextView) findViewById(R.id.aEquipment_lblToolWeightUnit);
		layWheelDiameter= (RelativeLayout) findViewById(R.id.aEquipment_layWheelDiameter);
		txtWheelDiameter = (EditText) findViewById(R.id.aEquipment_txtWheelDiameter);
		lblWheelDiameterUnit = (TextView) findViewById(R.id.aEquipment_lblWheelDiameterUnit);
		lblActive = (TextView) findViewById(R.id.aEquipment_lblActivation);
		cbActive = (CheckBox) findViewById(R.id.aEquipment_cbActivation);
		lblDefault = (TextView) findViewById(R.id.aEquipment_lblDefault);
		cbDefault = (CheckBox) findViewById(R.id.aEquipment_cbDefault);
		btnSave = (Button) findViewById(R.id.aEquipment_btnSave);
		btnHelpName = (ImageButton) findViewById(R.id.aEquipment_btnHelpName);
		btnHelpTestIndoor = (ImageButton) findViewById(R.id.aEquipment_btnHelpTestIndoor);
		btnHelpClothes = (ImageButton) findViewById(R.id.aEquipment_btnHelpClothes);
		btnHelpToolType = (ImageButton) findViewById(R.id.aEquipment_btnHelpToolType);
		btnHelpToolWeight = (ImageButton) findViewById(R.id.aEquipment_btnHelpToolWeight);
		btnHelpWheelDiameter = (ImageButton) findViewById(R.id.aEquipment_btnHelpWheelDiameter);
		btnHelpActivation = (ImageButton) findViewById(R.id.aEquipment_btnHelpActivation);
		btnHelpDefault = (ImageButton) findViewById(R.id.aEquipment_btnHelpDefault);

		// Retrieve the data passed to the activity
		Bundle b = getIntent().getExtras();
		// Represents the object that has been chosen by the user: or "Modify" or "Create"
		if(b != null && !b.isEmpty()){
			// id of the row in the list that should be updated or copied
			position = b.getInt("Position");
			// When extras are present, position indexes the equipmentIDs list fetched below and
			// whatToDo chooses the branch; only the exact text "Modify" selects edit mode, and any
			// other string builds the create form.
			whatToDo = b.getString("whatToDo");
		}

		// Set the help buttons Listeners
		EquipmentDetailActivityOnClickListener equipementDetailActivityOnClickListener = 
				new EquipmentDetailActivityOnClickListener(activity, ((EquipmentDetailActivity) activity).getSupportFragmentManager());
		// One listener instance serves all eight help buttons and tells them apart by view id.
		btnHelpName.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpTestIndoor.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpClothes.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpToolType.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpToolWeight.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpWheelDiameter.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpActivation.setOnClickListener(equipementDetailActivityOnClickListener);
		btnHelpDefault.setOnClickListener(equipementDetailActivityOnClickListener);
		
		// Obtain the list of Equipment IDs. This list is needed
		// to retrieve the actual object under modify
		List<Long> equipmentIDs = tdTrainerProviderUtils.getAllEquipmentIDs(5, "name ASC");
		

		// Set the correct unit measure labels depending on the measure unit chosen by the user
		if(measureUnits == 0){
			// Metric units system
			lblToolWeightUnit.setText(R.string.unit_kilogram);
			lblWheelDiameterUnit.setText(R.string.unit_millimeter);
		}else{
			// Imperial units system
			lblToolWeightUnit.setText(R.string.unit_pound);
			// Only the labels change here; numbers shown in modify mode are converted separately
			// below, and create mode converts inches back to millimetres on Save.
			lblWheelDiameterUnit.setText(R.string.unit_inch);	
		}


		// Prepare a String array containing the possible
		// Indoor Test that can be chosen by the user
		List<Test> allIndoorTestsObjs = tdTrainerProviderUtils.getAllTestsByType(0, true);
		// One extra slot at index 0 is reserved for the "still undefined" choice; with three
		// indoor tests both arrays have length 4, and the tests fill indices 1 to 3.
		testNames = new CharSequence[allIndoorTestsObjs.size() + 1];
		testIds = new long[allIndoorTestsObjs.size() + 1];
		testNames[0] = getString(R.string.various_still_undefined);
		testIds[0] = NO_INDOOR_TEST_CHOSEN;
		int cnt = 1;
		for(Test tmpTest : allIndoorTestsObjs){
			// Assign to the local variable the complete string to be displayed as the name of the test
			String testName = retrieveCompleteTestName(tmpTest);
			testNames[cnt] = testName;
			// The post-increment keeps testNames and testIds on the same index for each test.
			testIds[cnt++] = tmpTest.getId();
		}

		// Create an ad hoc ArrayAdapter
		adapterTestIndoor = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, testNames);
		// Specify the layout to use when the list of choices appears
		adapterTestIndoor.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		// Apply the adapter to the spinner
		spnrTestIndoor.setAdapter(adapterTestIndoor);

		// Prepare the String array containing the possible
		// clothes types that can be chosen by the user
		adapterClothes = ArrayAdapter.createFromResource(activity, R.array.clothes_type, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapterClothes.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		// Apply the adapter to the spinner
		spnrClothes.setAdapter(adapterClothes);

		// Prepare the String array containing the possible
		// tool types that can be chosen by the user
		adapterToolType = ArrayAdapter.createFromResource(activity, R.array.equipment_tools_type, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapterToolType.setDropDownViewResource(R.layout.spnr_nationality_single_item);
		// Apply the adapter to the spinner
		spnrToolType.setAdapter(adapterToolType);

		
		// By default set all the objects as non available for modifications
		// This can be changed to true based on the status of the Equipment
		// Available status and other parameters (Eg. If the Equipment is
		// already attached to an Indoor/Outdoor Test)
		txtName.setEnabled(false);
		spnrTestIndoor.setEnabled(false);
		spnrClothes.setEnabled(false);
		spnrToolType.setEnabled(false);
		txtToolWeight.setEnabled(false);
		txtWheelDiameter.setEnabled(false);
		cbActive.setEnabled(false);
		cbDefault.setEnabled(false);
		
		// From here the two branches attach different Save listeners, so each screen gets only one
		// of them.
		if(whatToDo.equals("Modify")){
			// Modify mode

			// Disable the non-necessary buttons from the screen
			btnHelpClothes.setVisibility(View.GONE);
			btnHelpToolType.setVisibility(View.GONE);
			btnHelpToolWeight.setVisibility(View.GONE);
			btnHelpWheelDiameter.setVisibility(View.GONE);

			// Opens the DB and get the correct
			// Equipment object
			chosenEquipmentID = equipmentIDs.get(position);
			// position is an index into the name-sorted id list fetched earlier, so it has to
			// match the order the calling list used; an index outside that list makes List.get
			// throw before anything is shown.
			equipment = tdTrainerProviderUtils.getEquipment(chosenEquipmentID);

			// Based on the currently Equipment availability, set (or not) the
			// relative objects to be enabled or not disabled
			switch(equipment.getAvailable()){
				// Availability drives what can be edited: -1 (inactive) allows name and
				// activation, 1 (temporary) allows name and possibly the indoor test, 2 (normal)
				// allows name, activation and default; any other value leaves every input
				// disabled.
				case -1:
					// Inactive Equipment
					txtName.setEnabled(true);
					cbActive.setEnabled(true);
					break;

				case 1:
					// Temporary Equipment
					txtName.setEnabled(true);
					// The indoor test can be changed only while at least one of the outdoor or
					// indoor test ids is still -1.
					if(equipment.getTestOutdoorId() == -1 || equipment.getTestIndoorId() == -1){
						spnrTestIndoor.setEnabled(true);
					}
					break;

				case 2:
					// Normal Equipment
					txtName.setEnabled(true);
					cbActive.setEnabled(true);
					cbDefault.setEnabled(true);
					break;
			}
			
			// Set the CheckBoxes state
			boolean wasActive;
			boolean wasDefault;
			// wasActive and wasDefault record the starting checkbox state so Save can tell what
			// the user changed; only availability 2 starts active, and only then can defaultChoice
			// 1 start checked.
			switch(equipment.getAvailable()){
			case -1:
				wasActive = false;
				cbActive.setChecked(false);
				wasDefault = false;
				cbDefault.setChecked(false);
				break;
			case 1:
				wasActive = false;
				cbActive.setChecked(false);
				wasDefault = false;
				cbDefault.setChecked(false);
				break;
			case 2:
				wasActive = true;
				cbActive.setChecked(true);
				if(equipment.getDefaultChoice() == 1){
					wasDefault = true;
					cbDefault.setChecked(true);	
				}else{
					wasDefault = false;
					cbDefault.setChecked(false);	
				}
				break;
			default:
				wasActive = false;
				cbActive.setChecked(false);
				wasDefault = false;
				cbDefault.setChecked(false);
			}

			// Set the original name of the Equipment in the EditText object
			String originalName = equipment.getName();
			// A null or empty stored name is shown as an empty field, which Save then rejects
			// until a name is typed.
			if(originalName == null || originalName.isEmpty()){
				txtName.setText("");	
			}else{
				txtName.setText(originalName);
			}

			// Set the spnrTestIndoor object
			long originalTestIndoor = equipment.getTestIndoorId();
			// Keep the current Indoor Test unless the user picks another one
			chosenTestIndoorId = originalTestIndoor;
			// With no stored indoor test, the spinner keeps its initial selection, which is the
			// "still undefined" entry at index 0.
			if(originalTestIndoor == -1){
				spnrTestIndoor.setPrompt(adapterTestIndoor.getItem(0));
			}else{
				// Obtain the index of the elements associated to this
				// Equipment
				List<Long> testIDs = tdTrainerProviderUtils.getAllTestIDsByType(0, "start_timestamp", true);
				// Offset is increased because of the "No Indoor Test chosen" option that is set at position 0 by default
				int offset = 1;
				// indexOf returns -1 when the stored id is not in the list, so the offset turns
				// that into 0 and the spinner shows "still undefined"; a test found at index 2 is
				// shown at position 3.
				int position = testIDs.indexOf(originalTestIndoor) + offset;
				spnrTestIndoor.setSelection(position);
			}

			// Set the spinnerClothes object
			if(equipment.getClothingId() == -1){
				spnrClothes.setPrompt(adapterClothes.getItem(0));
			}else{
				// The stored clothing id is used directly as the spinner position, matching create
				// mode, which saves getSelectedItemPosition; reordering R.array.clothes_type would
				// shift the meaning of every stored value.
				spnrClothes.setSelection((int) equipment.getClothingId());
			}

			// Set the spinnerToolType object
			if(equipment.getToolCategoryId() == -1){
				spnrToolType.setPrompt(adapterToolType.getItem(0));
			}else{
				// Same position-as-id rule as the clothes spinner, applied to
				// R.array.equipment_tools_type.
				spnrToolType.setSelection((int) equipment.getToolCategoryId());
			}

			// Set the EditText which shows the weight of the tool
			prefToolWeight = equipment.getToolWeight();
			// A stored weight of 0 is shown as an empty field in both unit systems.
			if(measureUnits == 0){
				// Metric units
				if(prefToolWeight == 0){
					txtToolWeight.setText("");
				}else{
					txtToolWeight.setText(Float.toString(prefToolWeight));
				}
			}else{
				// Imperial units
				if(prefToolWeight == 0){
					txtToolWeight.setText("");
				}else{  
					// The stored weight times 2.2046225 gives pounds: 10 becomes 22.046225 and is
					// shown as 22.0 after rounding to one decimal.
					float weightToolConverted = prefToolWeight * 2.2046225F;
					// Round to 1 decimal digit
					weightToolConverted = NumericUtils.round(weightToolConverted, 1);
					txtToolWeight.setText(Float.toString(weightToolConverted));
				}
			}
			// Set the EditText which shows the diameter of the wheel
			// Round to 2 decimal digits (mm)
			prefWheelDiameter = (float) NumericUtils.round(NumericUtils.getDiameterFromCircumference(equipment.getWheelCirc()), 2);
			if(measureUnits == 0){
				// Metric units
				if(prefWheelDiameter == 0){
					txtWheelDiameter.setText("");
				}else{
					// Math.round on a float returns an int, so the metric text never has a decimal
					// part.
					txtWheelDiameter.setText(Integer.toString((int) Math.round(prefWheelDiameter)));
				}
			}else{
				// Imperial units
				if(prefWheelDiameter == 0){
					txtWheelDiameter.setText("");
				}else{  
					float diameterWheelConverted = prefWheelDiameter * 0.03937008F;
					diameterWheelConverted = (float) NumericUtils.round(diameterWheelConverted, 2);
					txtWheelDiameter.setText(Float.toString(diameterWheelConverted));
				}
			}

			// Set the Listeners for the Spinner objects if they are enabled
			if(spnrTestIndoor.isEnabled()){
				spnrTestIndoor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// position indexes the parallel array built at the top, so choosing
						// position 0 stores -1.
						chosenTestIndoorId = testIds[position];
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			
			
			// The checkbox flags are copied into final locals so the anonymous Save listener can
			// capture them.
			boolean original_was_active = wasActive;
			final boolean wasOriginallyActive = original_was_active;
			
			boolean original_was_default = wasDefault;
			final boolean wasOriginallyDefault = original_was_default;
			// Set the Listener for the Save button
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Set the default rendering
					boolean areNewDataOk = true;
					// Every highlight is reset first, so a field flagged on an earlier tap loses
					// its red background once it is corrected.
					txtName.setBackgroundColor(getResources().getColor(R.color.white1));
					spnrTestIndoor.setBackgroundColor(getResources().getColor(R.color.white1));
					// Quick fix to reset the red background in the checkboxes 
					cbActive.setBackgroundColor(getResources().getColor(R.color.transparent));
					cbDefault.setBackgroundColor(getResources().getColor(R.color.transparent));

					String name = "";
					// Check if the field is empty
					if(txtName.getText().toString().isEmpty()){
						txtName.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}else{
						name = txtName.getText().toString(); 
					}
					// Special check the the "Active" checkbox requires
					if(cbActive.isChecked() && !wasOriginallyActive){
						// It also depends on the previously stored 
						// original checkbox state.
						// 
						// If the original checkbox was not checked and the user manually 
						// checks it now, check if the user succeeded in creating new
						// Equipment considering the maximum allowed of them
						// 
						// If the original checkbox was checked the user can safely unckeck/check it
						// as he wants
						List<Equipment> equipList = tdTrainerProviderUtils.getAllEquipmentsByType(1);
						// Activation is refused when the list from getAllEquipmentsByType(1)
						// already has five or more entries: with five, 5 + 1 > 5 rejects it; with
						// four, it passes.
						if(equipList.size() + 1 > 5){
							cbActive.setBackgroundColor(getResources().getColor(R.color.redBorder));
							areNewDataOk = false;
						}
					}
					// Check the CheckBox and makes sense!
					if(cbDefault.isChecked() && !cbActive.isChecked()){
						// A default must also be active, so default checked with active unchecked
						// is rejected; this also stops the user from unchecking active on the
						// current default without unchecking default too.
						cbDefault.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}
					
					// Update the Equipment object
					
					// Strings are compared by content with equals()
					boolean isNameChanged = name.equals(originalName)? false : true;
					// Each flag compares the current value with the one captured when the screen
					// was filled; if the stored name was null, any typed name counts as changed.
					boolean isTestIndoorChanged = chosenTestIndoorId == originalTestIndoor? false : true;
					boolean isActiveChanged = cbActive.isChecked() == wasOriginallyActive? false : true;
					boolean isDefaultChanged = cbDefault.isChecked() == wasOriginallyDefault? false : true;
					boolean isSomethingChanged = isNameChanged || isTestIndoorChanged || isActiveChanged || isDefaultChanged;
							 
					// Nothing is written when validation fails or nothing differs, so tapping Save
					// with no change leaves the screen open and shows no message.
					if(areNewDataOk && isSomethingChanged){
						// Update the Equipment object which is not null because of the lazy loading
						// done at the beginning of the activity lifecycle
						equipment.setName(name);
						equipment.setTestIndoorId(chosenTestIndoorId);
						// Only an actual toggle changes availability, to 2 when checked and -1
						// when unchecked; a temporary item (1) keeps its availability because its
						// checkbox stays disabled.
						if(isActiveChanged){
							if(cbActive.isChecked()){
								equipment.setAvailable(2);
							}else{
								equipment.setAvailable(-1);
							}
						}
						if(isDefaultChanged){
							if(wasOriginallyDefault){
								// Since it was originally a default choice it cannot
								// be anymore: a normal choice
								equipment.setDefaultChoice(0);
							}else{
								// It was a normal choice which means that I have to 
								// look for another Equipment object which is already a default
								// choice and change it to be a normal one!
								Equipment prevDefaultEquipment = tdTrainerProviderUtils.getEquipmentDefaultChoice();
								// The current default, if any, is demoted and saved with sync time
								// -1 before this item becomes the default, so only one record is
								// left with defaultChoice 1.
								if(prevDefaultEquipment != null){
									prevDefaultEquipment.setDefaultChoice(0);
									prevDefaultEquipment.setSyncTime(-1);
									tdTrainerProviderUtils.updateEquipment(prevDefaultEquipment);
									Toast.makeText(activity, "TTT- Equipaggiamento modificato", Toast.LENGTH_SHORT).show();
								}
								equipment.setDefaultChoice(1);
							}
						}

						// Set the synchronization timestamp to -1
						// in order to inform the Synchronization service
						// that this object has been changed
						equipment.setSyncTime(-1);
						
						// The record is written only after every field, including the sync time,
						// has been set.
						tdTrainerProviderUtils.updateEquipment(equipment);
						Toast.makeText(activity, R.string.toast_equipment_modified, Toast.LENGTH_SHORT).show();

						// Back to the previous activity: Equipments list activity
						Intent intent = new Intent(activity, EquipmentsListActivity.class);
						// A new list screen is started and this one finishes, so Back from the
						// list does not return here.
						startActivity(intent);
						finish();
					}// if check on data
				}// onClick
			});// Save button listener

		}else{
			// Create mode

			// Disable the CheckBoxes group and the relative labels
			// because they are not necessary
			btnHelpActivation.setVisibility(View.GONE);
			btnHelpDefault.setVisibility(View.GONE);

			// Enable the other fields
			txtName.setEnabled(true);
			spnrTestIndoor.setEnabled(true);
			spnrClothes.setEnabled(true);
			spnrToolType.setEnabled(true);
			txtToolWeight.setEnabled(true);
			txtWheelDiameter.setEnabled(true);
			// The activation and default controls are hidden entirely, because a new record always
			// starts with availability 1 and defaultChoice 0.
			lblActive.setVisibility(View.GONE);
			cbActive.setVisibility(View.GONE);
			lblDefault.setVisibility(View.GONE);
			cbDefault.setVisibility(View.GONE);

			// Set the Listeners for the Spinner objects
			spnrClothes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					clothes = parent.getSelectedItem().toString();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			spnrToolType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					tools = parent.getSelectedItem().toString();
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Same mapping as in modify mode: the spinner position indexes testIds.
			spnrTestIndoor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					chosenTestIndoorId = testIds[position];
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Set the Listener for the Save button
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Set the default rendering
					boolean areNewDataOk = true;
					// All six inputs are reset to the normal background before they are checked
					// again.
					txtName.setBackgroundColor(getResources().getColor(R.color.white1));
					spnrTestIndoor.setBackgroundColor(getResources().getColor(R.color.white1));
					spnrClothes.setBackgroundColor(getResources().getColor(R.color.white1));
					spnrToolType.setBackgroundColor(getResources().getColor(R.color.white1));
					txtToolWeight.setBackgroundColor(getResources().getColor(R.color.white1));
					txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.white1));

					String name = "";
					// Check if the field is empty
					if(txtName.getText().toString().isEmpty()){
						txtName.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}else{
						name = txtName.getText().toString(); 
					}
					// Choosing the first entry of either array counts as no choice and is flagged.
					if(clothes.equals(adapterClothes.getItem(0))){
						spnrClothes.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}
					if(tools.equals(adapterToolType.getItem(0))){
						spnrToolType.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}
					float toolWeight = 0;
					if(txtToolWeight.getText().toString().isEmpty()){
						txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}else{
						try{
							toolWeight = Float.parseFloat(txtToolWeight.getText().toString());
						}catch(NumberFormatException e){
							txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
							areNewDataOk = false;
						}
						if(measureUnits == 0){
							// Metric units
							if(toolWeight > 20){
								txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
								areNewDataOk = false;
							}
						}else{
							// Imperial units: 20 kg expressed in pounds
							if(toolWeight > 44.092453F){
								txtToolWeight.setBackgroundColor(getResources().getColor(R.color.redBorder));
								areNewDataOk = false;
							}
							// Stored in kilograms, as it is read back
							toolWeight = toolWeight / 2.2046225F;
						}
					}
					float wheelCircumference = 0.0f;
					if(txtWheelDiameter.getText().toString().isEmpty()){
						txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.redBorder));
						areNewDataOk = false;
					}else{
						float wheelDiameter = Float.parseFloat(txtWheelDiameter.getText().toString());
						// Only measureUnits 1 converts, multiplying inches by 25.4: 27.5 in
						// becomes 698.5 mm.
						if(measureUnits == 1){
							// The user uses Imperial units: convert inches to millimetres
							wheelDiameter = (float) (wheelDiameter * 25.4);
						}
						// Control the correct range of values
						if(wheelDiameter > 800 || wheelDiameter < 400){
							// The accepted range is 400 to 800 mm inclusive: 29 in (736.6 mm)
							// passes, while 15 in (381 mm) is flagged.
							txtWheelDiameter.setBackgroundColor(getResources().getColor(R.color.redBorder));
							areNewDataOk = false;
						}else{
							// The wheelDiameter value is inside the correct range: compute the wheel circumference
							wheelCircumference = NumericUtils.getCircumferenceFromDiameter(wheelDiameter);
						}
					}
					// Check to verify all the fields are compiled and the Equipment object
					// created is correct
					if(areNewDataOk){

						// The clothing and tool ids saved below are spinner positions, the same
						// values that modify mode passes back to setSelection.
						Equipment newEquipment = new Equipment();
						newEquipment.setTestIndoorId(chosenTestIndoorId);
						newEquipment.setDataIns(SystemUtils.getCurrentTimeSecs());
						newEquipment.setName(name);
						newEquipment.setClothingId(spnrClothes.getSelectedItemPosition());
						newEquipment.setToolCategoryId(spnrToolType.getSelectedItemPosition());
						newEquipment.setToolWeight(toolWeight);
						newEquipment.setWheelCirc(wheelCircumference);
						// Set the default availability of a new object
						newEquipment.setAvailable(1);
						// The non default set for Equipment objects is 0
						newEquipment.setDefaultChoice(0);
						// Set the synchronization timestamp to -1
						newEquipment.setSyncTime(-1);

						// After assigning all the attributes it is time to insert
						// this object into the DB using the ContentProvider
						Uri uri = tdTrainerProviderUtils.insertEquipment(newEquipment);
						// The Uri received as a result contains the object
						// id as the last path segment
						long newEquipmentId = Long.parseLong(uri.getLastPathSegment());
						// Parsing the last path segment relies on the provider returning a Uri
						// that ends in the numeric row id.
						newEquipment.setId(newEquipmentId);
						
						Toast.makeText(activity, R.string.toast_equipment_created, Toast.LENGTH_SHORT).show();

						// Back to the previous activity: Equipments list activity
						Intent intent = new Intent(activity, EquipmentsListActivity.class);
						startActivity(intent);
						finish();
					}// if check on data
				}// method
			});// Save button listener
		}// "whatToDo" if
	}// onCreate


	// Navigates back to the Equipments list activity
	private void backActivity() {
		// Used by Back, the Up arrow and any menu item; it always reopens the list screen instead
		// of returning to whatever was below this one.
		Intent intent = new Intent(activity, EquipmentsListActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void onBackPressed() {
	    backActivity();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates R.menu.empty; every selection, whatever its item, goes to backActivity.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected item, the Up arrow included, leads back to the list, and false is
		// returned after finish has been requested.
		backActivity();
	    return false;
	}

	// ************************************************************** //
	// ************************* Class methods ********************** //
	// ************************************************************** //

	/*
	 * Returns the complete name for the Test passed as a parameter, its name is in the following 
	 * form NAME_OF_TEST_TYPE (DATE: dd/MM/yyyy), Example: Mader (12/03/2014)
	 * 
	 * @param Test test: test Object whose full name is calculated and returned
	 * @return String which contains its full name
	 */
	private String retrieveCompleteTestName(Test test){
		// Obtain the name of the Test which depends on its type
		String testTypeName = test.getTestMode() == 2 ? "Mader" : "Conconi";
		// Obtain the creation date of the Test
		String testDateStr = StringUtils.formatDateDMY(((long) test.getCreateTimestamp() * 1000));
		// Obtain the complete name
		String testName = new StringBuilder(testTypeName).append(" (").append(testDateStr).append(")").toString();
		
		// Test mode 2 gives the "Mader" label and every other mode gives "Conconi"; the creation
		// timestamp is cast to long before the multiplication by 1000 that turns seconds into
		// milliseconds.
		return testName;
	}
	
	/** 
     * Custom defined method to implement the onClick event on the several Help buttons
     */ 
    class EquipmentDetailActivityOnClickListener implements View.OnClickListener {
    	
    	/**
    	 * Context handed to each HelperDialog; it is set once in the constructor together with the
    	 * FragmentManager used for the transaction.
    	 */
    	Activity activity = null;
    	
    	/**
    	 * Choice codes passed from onClick to showHelpDialog; each code selects a different fixed
    	 * value for HelperDialog.passData.
    	 */
    	final int SHOW_HELP_NAME = 0;
    	final int SHOW_HELP_TESTINDOOR = 1;
    	final int SHOW_HELP_CLOTHES = 2;
    	final int SHOW_HELP_TOOLTYPE = 3;
    	final int SHOW_HELP_TOOLWEIGHT = 4;
    	final int SHOW_HELP_WHEELDIAMETER = 5;
    	final int SHOW_HELP_ACTIVATION = 6;
    	final int SHOW_HELP_DEFAULT = 7;
    	
    	FragmentManager fm;
    	
    	EquipmentDetailActivityOnClickListener(Activity activity, FragmentManager fm){
    		this.activity = activity;
    		this.fm = fm;
    	}

		/**
		 * Buttons are matched by view id; a view with any other id does nothing.
		 */
		public void onClick(View v) {
			
			if(v.getId() == R.id.aEquipment_btnHelpName){
	 			showHelpDialog(SHOW_HELP_NAME);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpTestIndoor){
	 			showHelpDialog(SHOW_HELP_TESTINDOOR);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpClothes){
	 			showHelpDialog(SHOW_HELP_CLOTHES);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpToolType){
	 			showHelpDialog(SHOW_HELP_TOOLTYPE);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpToolWeight){
	 			showHelpDialog(SHOW_HELP_TOOLWEIGHT);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpWheelDiameter){
	 			showHelpDialog(SHOW_HELP_WHEELDIAMETER);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpActivation){
	 			showHelpDialog(SHOW_HELP_ACTIVATION);
	 		}else if(v.getId() == R.id.aEquipment_btnHelpDefault){
	 			showHelpDialog(SHOW_HELP_DEFAULT);
	 		}
			
		}
		
		private void showHelpDialog(int choice) {
		    // Show the dialog only if no helper dialog is already showing
		    Fragment prev = fm.findFragmentByTag("helper_dialog");
		    if (prev == null) {
		    	FragmentTransaction ft = fm.beginTransaction();
		    	// Adding the transaction to the back stack lets Back dismiss the dialog by popping
		    	// it.
		    	ft.addToBackStack(null);

		    	// Create and show the dialog.
		    	HelperDialog myHelperDialog = new HelperDialog();
		    	// Data passed as arguments are used to configure the DialogFragment object accordingly
		    	switch(choice){
		    	case 0:	myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_NAME);
		    			break;
		    	case 1:	myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_TESTINDOOR);
		    			break;
		    	case 2: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_CLOTHES);
		    			break;
		    	case 3: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_TOOLTYPE);
		    			break;
		    	case 4: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_TOOLWEIGHT);
		    			break;
		    	case 5: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_WHEELDIAMETER);
	    				break;
		    	case 6: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_ACTIVATION);
	    				break;
		    	case 7: myHelperDialog.passData(activity, Constants.HELP_EQUIPMENT_DEFAULT);
	    				break;
		    	}
		    	// show commits the transaction under the same tag that is checked above.
		    	myHelperDialog.show(ft, "helper_dialog");
		    }
		}
    }
	
}
