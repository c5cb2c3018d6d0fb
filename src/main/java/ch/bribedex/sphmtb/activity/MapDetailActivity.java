/*
 * Shows one stored path on a static map with its distance, climb, power and times, in one of two
 * modes picked from the launching intent. When the source is "Tragitto", the isConfirmable extra
 * chooses between edit mode, where the button saves a changed name, vote and sharing flag, and
 * confirm mode, where the button picks this path for a training. Confirm mode either hands the
 * session model data on to session creation or opens one of three nested dialog fragments that
 * collect a distance, time or lap target and start MainActivity with it. The share menu item
 * checks the path's sync and privacy state before opening the sharing dialog, and back and up both
 * rebuild the intent for the screen the user came from.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.dialog.SocialSharingDialog;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class MapDetailActivity extends SherlockFragmentActivity
{

	/**
	 * Map fragment that draws the path; it is either restored by the FragmentManager or created in
	 * onCreate, and it receives the point list once the points are loaded.
	 */
	private StaticMapFragment fragment;
	/**
	 * Arguments for a newly created map fragment; its only entry is "index".
	 */
	private Bundle fragmentBundle;
	private FragmentManager fm;

	private Button btnConfirm;
	private EditText txtName;
	private TextView txtAltitude, txtPower, txtDistance, txtMinTime, txtAvgTime, txtMaxTime;
	private RatingBar rateVoting;
	private CheckBox cbSharePath;

	private ActionBar actionBar;
	private Activity activity;
	private TDTrainerProviderUtils tdTrainerProviderUtils;

	/**
	 * True only when the intent's SourceActivity is "Tragitto"; it gates the button wiring, the
	 * point loading and the navigation in backActivity.
	 */
	private boolean tragitto = false;

	/**
	 * Read from preferences, with -1 when unset; fillFieldValues shows power only at level 2 or
	 * higher, and each dialog shows its equipment spinner only when the level is above 1.
	 */
	private int userAccountLevel;

	/**
	 * Confirm mode (pick this path for a training or session) versus edit mode (save name, vote
	 * and sharing); it decides the button text, the click action and where back leads.
	 */
	private boolean isConfirmable = false;
	/**
	 * Path id from the intent; it stays 0 when the extra is missing or zero, and then
	 * loadPointsOfPath loads neither points nor field values.
	 */
	private long receivedId = -1;
	/**
	 * The "from" extra, set only in confirm mode; it is matched against fixed strings to choose
	 * session creation or one of the three target dialogs.
	 */
	private String originFrom;
	/**
	 * Each entry holds {latitude, longitude, altitude} of one path point, in the order the
	 * provider returns them.
	 */
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	/**
	 * Session model data read in confirm mode when the user came from a training or scheduling
	 * flow; it is carried forward to session creation or back to path selection.
	 */
	private long sessionModelId = -1;
	private String schedulingSessionName = "";
	private String schedulingSessionDate = "";
	private String schedulingSessionTime = "";

	// For Path Editing Controls
	private String nameBefore, nameAfter;
	/**
	 * Each *Before value is captured in fillFieldValues and each *After value when Save is
	 * pressed; the path is written only if a pair differs.
	 */
	private boolean shareBefore, shareAfter;
	private int voteBefore, voteAfter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map_detail);
		System.gc();

		activity = this;
		fm = getSupportFragmentManager();
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Controls Settings
		btnConfirm = (Button) findViewById(R.id.activity_map_detail_btnConfirm);
		txtName = (EditText) findViewById(R.id.activity_map_detail_txtName);
		txtAltitude = (TextView) findViewById(R.id.activity_map_detail_txtAltitude);
		txtPower = (TextView) findViewById(R.id.activity_map_detail_txtPower);
		txtDistance = (TextView) findViewById(R.id.activity_map_detail_txtDistance);
		txtMinTime = (TextView) findViewById(R.id.activity_map_detail_txtMinTime);
		txtAvgTime = (TextView) findViewById(R.id.activity_map_detail_txtAvgTime);
		txtMaxTime = (TextView) findViewById(R.id.activity_map_detail_txtMaxTime);
		rateVoting = (RatingBar) findViewById(R.id.activity_map_detail_voteBar);
		cbSharePath = (CheckBox) activity.findViewById(R.id.aMapDetail_cbShare);

		// Set the Provider Access
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);

		// Fill local variable
		userAccountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);

		// Checks the availability of Play Services by returning an Integer
		int gms = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Show the error dialog if Play Services is missing, outdated or disabled
		if (gms == ConnectionResult.SERVICE_MISSING || gms == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| gms == ConnectionResult.SERVICE_DISABLED)
			GooglePlayServicesUtil.getErrorDialog(gms, this, 0).show();

		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MapDetail");
		// Obtain the FragmentManager and start a new fragment there
		fm = getSupportFragmentManager();
		// After a configuration change the restored fragment already sits in the container, so
		// adding a new one here would stack two maps.
		fragment = (StaticMapFragment) fm.findFragmentById(R.id.activity_map_detail_pager);
		if (fragment == null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			fragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(),
					fragmentBundle);
			ft.add(R.id.activity_map_detail_pager, fragment);
			// The commit runs later, so the new fragment has no views yet; inGps is set directly
			// on the instance instead.
			ft.commit();
			fragment.inGps = true;
		}
		else
		{
			// Keep the fragment restored by the FragmentManager, which is the one on screen
		}
		// Set again outside the branch so a fragment restored by the FragmentManager gets the same
		// flag.
		fragment.inGps = true;

		// Collect data from previous activity & distinct this activity call
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras and a SourceActivity string, or these calls throw; getLong
		// gives 0 for a missing "Id", which is why both branches end up with 0 in that case.
		if (bundle.getLong("Id") != 0)
			receivedId = bundle.getLong("Id");
		else
			receivedId = 0;
		if (bundle.getString("SourceActivity").equals("Tragitto"))
		{
			tragitto = true;
			isConfirmable = bundle.getBoolean("isConfirmable");
			if (isConfirmable)
			{
				originFrom = bundle.getString("from");
				btnConfirm.setText(R.string.various_save_start);
				// In confirm mode the name is only shown, since the button selects the path and
				// saves nothing.
				txtName.setEnabled(false);

				// For the training and scheduling flows the button becomes "select" and the
				// session model fields are kept, so the click can forward them and backActivity
				// can return them.
				if (originFrom.equals("TrainingAutomaticSelected") || originFrom.equals("TrainingManualSelected")
						|| originFrom.equals("SchedulazioneSessione"))
				{
					sessionModelId = bundle.getLong("SessionModelId");
					btnConfirm.setText(R.string.various_select);
					schedulingSessionName = bundle.getString("SessionModelName");
					schedulingSessionDate = bundle.getString("SessionModelDate");
					schedulingSessionTime = bundle.getString("SessionModelTime");
				}
			} else
			{
				btnConfirm.setText(R.string.various_save);
				txtName.setEnabled(true);
			}
			btnConfirm.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isConfirmable)
					{
						// Training and scheduling flows go on to session creation with the model
						// data and this path's id; finishing keeps this screen off the back stack.
						if (originFrom.equals("TrainingAutomaticSelected")
								|| originFrom.equals("TrainingManualSelected")
								|| originFrom.equals("SchedulazioneSessione"))
						{
							// Opening TrainingCreation
							Intent intent = new Intent(activity, SessionCreateFromModelActivity.class);
							intent.putExtra("SourceActivity", originFrom);
							intent.putExtra("SessionModelId", sessionModelId);
							intent.putExtra("SessionModelName", schedulingSessionName);
							intent.putExtra("SessionModelDate", schedulingSessionDate);
							intent.putExtra("SessionModelTime", schedulingSessionTime);
							intent.putExtra("Id", receivedId);
							activity.startActivity(intent);
							activity.finish();
						} else
						{
							// Create a new FragmentTransaction which will be committed later
							FragmentManager fm = getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							// Any earlier "dialog" fragment is removed in the same transaction, so
							// only one target dialog exists, and addToBackStack lets back close
							// it.
							Fragment prev = fm.findFragmentByTag("dialog");
							if (prev != null)
								ft.remove(prev);
							ft.addToBackStack(null);
							// Launching the appropriate DialogFragment
							if (originFrom.equals("Distance"))
							{
								// Instance of distance dialog window
								DistancePreference myDistanceDialog = new DistancePreference();
								// show only commits the transaction, which runs later, so passData
								// still reaches the dialog before its onCreateDialog reads those
								// fields.
								myDistanceDialog.show(ft, "dialog");
								// The dialog is prefilled with the stored path's total distance;
								// the time dialog below gets its average time the same way.
								myDistanceDialog.passData(receivedId, userAccountLevel, activity,
										tdTrainerProviderUtils, tdTrainerProviderUtils.getPath(receivedId)
												.getDistanceTot());
							} else if (originFrom.equals("Time"))
							{
								TimePreference myTimeDialog = new TimePreference();
								myTimeDialog.show(ft, "dialog");
								myTimeDialog.passData(receivedId, userAccountLevel, activity, tdTrainerProviderUtils,
										tdTrainerProviderUtils.getPath(receivedId).getTimeAvg());
							} else if (originFrom.equals("Circuit"))
							{
								CircuitPreference myCircuitDialog = new CircuitPreference();
								myCircuitDialog.show(ft, "dialog");
								myCircuitDialog.passData(receivedId, userAccountLevel, activity, tdTrainerProviderUtils);
							}
						}
					} else
					{
						// SAVE button for Editing Path record
						voteAfter = Math.round(rateVoting.getRating());
						if (voteAfter <= 0)
							voteAfter = 1;
						nameAfter = txtName.getText().toString();
						boolean isNameEmpty = nameAfter.isEmpty();
						boolean isDuplicated = false;
						// A duplicate check runs only when the name changed, so keeping the
						// current name never matches the path's own record.
						if (!nameBefore.equals(nameAfter))
							isDuplicated = tdTrainerProviderUtils.checkPathNameForDuplicates(nameAfter);
						// An empty name and a duplicate name both end in the same duplicated-entry
						// toast and leave the screen open.
						if (!isNameEmpty && !isDuplicated)
						{
							shareAfter = cbSharePath.isChecked();
							// Change in Name - Vote - Privacy
							if (!nameBefore.equals(nameAfter) || (voteAfter != voteBefore)
									|| (shareAfter != shareBefore))
							{
								// Reset the sync time
								Path path = tdTrainerProviderUtils.getPath(receivedId);
								path.setName(nameAfter);
								path.setVote(voteAfter);
								// A checked box stores public privacy, an unchecked one private.
								path.setPrivacy(shareAfter ? Constants.PRIVACY_PUBLIC : Constants.PRIVACY_PRIVATE);
								path.setSyncTime(-1);
								tdTrainerProviderUtils.updatePath(path);
								Toast.makeText(activity, R.string.toast_path_modified, Toast.LENGTH_SHORT).show();
							}
							// Returning to Paths List
							Intent intent = new Intent(activity, MultiListActivity.class);
							intent.putExtra("DestinationActivity", "Paths");
							// The id is sent as an int extra, so the list screen must read it as
							// an int.
							intent.putExtra("Id", (int) receivedId);
							activity.startActivity(intent);
							activity.finish();
						} else
						{
							Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// loadPointsOfPath also fills the fields and sets the *Before values that the save
			// click compares with; the map gets the points only when at least one was found.
			loadPointsOfPath();
			if (!pendingPoints.isEmpty())
				fragment.passArrayPoints(pendingPoints);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.map_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Selectable MENU item inside the APP BAR
		case android.R.id.home:
			backActivity();
			break;
		case R.id.menu_item_share:
			// The path is read again on each tap, so its sync state and privacy are current.
			final Path path = tdTrainerProviderUtils.getPath(receivedId);
			// Three outcomes: an unsynced path only shows a message; a synced but private path is
			// made public, saved with sync time -1, its checkbox is ticked and a message is shown;
			// only a synced public path opens the sharing dialog.
			if (!path.isInSync())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.various_share));
				builder.setMessage(getString(R.string.social_path_failed_sync));
				builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.show();
			} else if (path.getPrivacy() == Constants.PRIVACY_PRIVATE)
			{
				// This tap switches the path to public but does not open the sharing dialog; that
				// needs another tap once the sync check passes again.
				path.setPrivacy(Constants.PRIVACY_PUBLIC);
				path.setSyncTime(-1);
				tdTrainerProviderUtils.updatePath(path);
				cbSharePath.setChecked(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.various_share));
				builder.setMessage(getString(R.string.social_path_failed_private));
				builder.setPositiveButton(R.string.various_close, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.show();
			} else
			{
				new SocialSharingDialog(activity, 1, receivedId).show();
			}
			break;
		default:
			break;
		}

		// Every item, handled or not, returns false here.
		return false;
	}

	@Override
	public void onBackPressed()
	{
		// Back follows the same navigation as the up button instead of the default finish.
		backActivity();
	}

	private void backActivity()
	{
		// Edit mode goes to the Paths list; confirm mode goes to path selection ("SetPath"),
		// sending the session model id and data for training or scheduling flows, or the path id
		// for the target flows.
		if (tragitto)
		{
			if (!isConfirmable)
			{
				// Returning to Paths List
				Intent intent = new Intent(activity, MultiListActivity.class);
				intent.putExtra("DestinationActivity", "Paths");
				intent.putExtra("Id", (int) receivedId);
				activity.startActivity(intent);
				activity.finish();
			} else
			{
				if (originFrom.equals("TrainingAutomaticSelected") || originFrom.equals("TrainingManualSelected")
						|| originFrom.equals("SchedulazioneSessione"))
				{
					// Opening PathSelection
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "SetPath");
					intent.putExtra("SourceActivity", originFrom);
					intent.putExtra("SessionModelName", schedulingSessionName);
					intent.putExtra("SessionModelDate", schedulingSessionDate);
					intent.putExtra("SessionModelTime", schedulingSessionTime);
					// Here "Id" holds the session model id, not the path id, narrowed to int.
					intent.putExtra("Id", (int) sessionModelId);
					activity.startActivity(intent);
					activity.finish();
				} else
				{
					// Opening PathSelection
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "SetPath");
					intent.putExtra("SourceActivity", originFrom);
					intent.putExtra("Id", (int) receivedId);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		}
	}

	private void loadPointsOfPath()
	{
		// A zero or negative id skips loading, so the fields stay empty and no points reach the
		// map.
		if (receivedId > 0)
		{
			List<PathPoint> pathPoints = tdTrainerProviderUtils.getAllPathPoints(receivedId);
			// Runs before the point loop so the fields and *Before values are ready even if the
			// path has no points.
			fillFieldValues();
			// Retrieve the gps coordinates of the selected path.
			for (int i = 0; i < pathPoints.size(); i++)
				pendingPoints.add(new double[] { pathPoints.get(i).getLatitude(), pathPoints.get(i).getLongitude(),
						pathPoints.get(i).getAltitude() });
		}
	}

	private void fillFieldValues()
	{
		// Print the path values
		Path path = tdTrainerProviderUtils.getPath(receivedId);
		// With no stored path nothing is filled and the *Before values keep their defaults.
		if (path != null)
		{
			// Load the requested measure unit
			int unit = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

			// For Editing Path control
			nameBefore = String.valueOf(path.getName());
			txtName.setText(nameBefore);
			voteBefore = path.getVote();
			// A stored vote of 0 or less shows as one star, the same floor the save applies;
			// voteBefore keeps the stored value, not the one shown.
			rateVoting.setRating((voteBefore > 0) ? voteBefore : 1);
			// Any privacy value other than private counts as shared.
			shareBefore = !(path.getPrivacy() == Constants.PRIVACY_PRIVATE);
			cbSharePath.setChecked(shareBefore);

			txtDistance.setText(StringUtils.formatDistance(activity, path.getDistanceTot(), unit));
			// Elevation gain goes through the distance formatter, so it follows the same unit
			// setting.
			txtAltitude.setText(StringUtils.formatDistance(activity, path.getElevationGain(), unit));
			float powerAvg = path.getPowerAvg();
			// Power shows only when it is nonzero and the account level is at least 2; otherwise
			// the unknown placeholder is shown.
			if (powerAvg != 0 && userAccountLevel >= 2)
				txtPower.setText(StringUtils.formatPower(activity, powerAvg, true));
			else
				txtPower.setText(R.string.value_unknown);

			// The three labels share one format and differ only in their prefix and which stored
			// time they show.
			txtMinTime.setText("Min" + ": " + StringUtils.formatDurationTime(path.getTimeMin(), 0));
			txtAvgTime.setText("Med" + ": " + StringUtils.formatDurationTime(path.getTimeAvg(), 0));
			txtMaxTime.setText("Max" + ": " + StringUtils.formatDurationTime(path.getTimeMax(), 0));

		}
	}

	/**
	 * Public and taking a View so it can be bound as a click handler for the share help button.
	 */
	public void onClick_btnHelpSharePath(View v)
	{
		showHelpDialog();
	}

	private void showHelpDialog()
	{
		// Create a new FragmentTransaction which will be committed later
		Fragment prev = fm.findFragmentByTag("helper_dialog");
		if (prev == null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			// Instance of helper dialog window
			HelperDialog myHelperDialog = new HelperDialog();
			// Data is passed before show, matching how HelperDialog reads it when it builds.
			myHelperDialog.passData(activity, Constants.HELP_PATH_SHARE);
			myHelperDialog.show(ft, "helper_dialog");
		}
	}

	// ************************************************************************************* FOR
	// DIALOG PREFERENCES
	public static class DistancePreference extends DialogFragment
	{
		/**
		 * Target distance dialog. All inputs arrive through passData rather than fragment
		 * arguments, so passData must run before the dialog is created. A rebuilt dialog takes the
		 * path and its distance back from its saved state.
		 */
		private Activity activity;
		/**
		 * Provider and activity arrive only through passData and are not written to the saved
		 * state.
		 */
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int userAccountLevel;
		long pathId;
		/**
		 * Path length in meters, as the km and m split in onCreateDialog shows.
		 */
		private float pathDistance;

		private ArrayAdapter<CharSequence> adapterEquip;
		private CharSequence[] equipName;
		/**
		 * Parallel to equipName: position 0 is "Default" with id -2, then one entry per equipment,
		 * so a spinner position indexes both arrays.
		 */
		int[] equipIds;
		/**
		 * -1 means no choice yet and makes OK do nothing; -2 stands for the default entry or for
		 * no spinner at all.
		 */
		int chosenEquipmentConfiguration = -1;

		/**
		 * The big field holds whole km or miles, the small field the remainder in m or yards.
		 */
		EditText txtDistanceBig, txtDistanceSmall, txtThreshold;
		private TextView lblDistanceBigUnit, lblDistanceSmallUnit, lblEquipment;
		private Spinner spnrEquip;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// inflate the dialogview
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_target_distance, null);
			if (savedInstanceState != null)
			{
				pathId = savedInstanceState.getLong("pathId");
				pathDistance = savedInstanceState.getFloat("pathDistance");
			}

			// Connect the layout with the Views on the screen
			txtDistanceBig = (EditText) dialogView.findViewById(R.id.dDistance_txtDistanceBig);
			lblDistanceBigUnit = (TextView) dialogView.findViewById(R.id.dDistance_lblDistanceBigUnit);
			txtDistanceSmall = (EditText) dialogView.findViewById(R.id.dDistance_txtDistanceSmall);
			lblDistanceSmallUnit = (TextView) dialogView.findViewById(R.id.dDistance_lblDistanceSmallUnit);

			lblEquipment = (TextView) dialogView.findViewById(R.id.dDistance_lblEquipChoice);
			spnrEquip = (Spinner) dialogView.findViewById(R.id.dDistance_spnrEquip);
			txtThreshold = (EditText) dialogView.findViewById(R.id.dDistance_txtThreshold);

			// Checking saved record for user measure unit in Initiale Display
			int unit = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
			// Units on text labels
			if (unit == 0)
			{
				lblDistanceBigUnit.setText(R.string.unit_kilometer);
				lblDistanceSmallUnit.setText(R.string.unit_meter);

				// Metric split, for example 2350 m gives "2" and round(350) = "350", while 800 m
				// gives "0" and "800".
				if (pathDistance * 0.001 >= 1)
				{
					txtDistanceBig.setText(String.valueOf((int) (pathDistance * 0.001)));
					txtDistanceSmall.setText(String.valueOf(Math.round(pathDistance % 1000.0)));
				} else
				{
					txtDistanceBig.setText("0");
					txtDistanceSmall.setText(String.valueOf(Math.round(pathDistance)));
				}
			} else
			{
				lblDistanceBigUnit.setText(R.string.unit_mile);
				lblDistanceSmallUnit.setText(R.string.unit_yard);

				// Meters to yards, then 1/1760 yards per mile; for example 2000 m is about 2187.2
				// yd, which gives "1" mile and round(427.2) = "427" yards.
				float distanceYard = (float) (pathDistance * 1.09361330);
				if (distanceYard * 0.0005681818181818182 >= 1)
				{
					txtDistanceBig.setText(String.valueOf((int) (distanceYard * 0.0005681818181818182)));
					txtDistanceSmall.setText(String.valueOf(Math.round(distanceYard % 1760.0)));
				} else
				{
					txtDistanceBig.setText("0");
					txtDistanceSmall.setText(String.valueOf(Math.round(distanceYard)));
				}
			}

			// Set few properties on the EditText
			InputFilter[] filterArray = new InputFilter[1];
			// Three digits for meters (0 to 999) and four for yards, where the watcher then caps
			// the value at 1759.
			filterArray[0] = new InputFilter.LengthFilter(((unit == 0) ? 3 : 4));
			txtDistanceSmall.setFilters(filterArray);

			// The watcher keeps the small field below one big unit: 999 for meters, 1759 for
			// yards.
			TextWatcher textWatcherMtYrd = createTextWatcher(unit);
			txtDistanceSmall.addTextChangedListener(textWatcherMtYrd);

			// Level security and Loading
			boolean isLvl2 = (userAccountLevel > 1);
			if (isLvl2)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				// / ********* Get the available equipments
				List<Equipment> list = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				// One extra slot for the "Default" entry at position 0.
				equipName = new String[list.size() + 1];
				equipIds = new int[list.size() + 1];
				equipName[0] = "Default";
				equipIds[0] = -2;
				int counter = 1;
				for (Equipment equipment : list)
				{
					equipName[counter] = equipment.getName();
					equipIds[counter] = (int) equipment.getId();
					counter++;
				}
				// The adapter uses the activity passed through passData, not getActivity().
				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
				spnrEquip.setAdapter(adapterEquip);
				// / *******
				if (list.size() > 0)
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
								long id)
						{
							chosenEquipmentConfiguration = equipIds[position];
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView)
						{
						}
					});
				else
				{
					// With only "Default" left, the spinner is disabled and -2 is set directly,
					// since no listener is attached.
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			} else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_target_distance);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Collect data from dialog's fields
					String big = txtDistanceBig.getText().toString();
					String small = txtDistanceSmall.getText().toString();

					// Empty fields count as 0, so a single filled field is enough.
					if (big.isEmpty())
						big = "0";
					if (small.isEmpty())
						small = "0";

					String txtThresValue = txtThreshold.getText().toString();
					if (txtThresValue.isEmpty())
						txtThresValue = "0";
					float targetThreshold = Float.parseFloat(txtThresValue);

					// Returning here leaves the dialog closed by the positive button without
					// starting anything.
					if (big.equals("0") && small.equals("0"))
						return;
					if (chosenEquipmentConfiguration == -1)
						return;

					// Starts MainActivity with PathType 2, this path, the target as "big/small"
					// (for example "2/350"), the threshold and the equipment id, then finishes the
					// host activity.
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("PathType", 2);
					intent.putExtra("PathId", pathId); // Tragitto Id
					intent.putExtra("PathTarget", big + "/" + small);
					intent.putExtra("PathSubTarget", targetThreshold);
					intent.putExtra("Equipment", chosenEquipmentConfiguration);
					getActivity().startActivity(intent);
					getActivity().finish();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Do nothing but close the current Dialog
					dialog.dismiss();
				}
			});

			builder.setView(dialogView);
			return builder.create();
		}

		/**
		 * Builds the clamp for the small field; setText inside afterTextChanged calls the watcher
		 * again, but with an in-range value, so it stops there.
		 */
		private TextWatcher createTextWatcher(final int unit)
		{
			TextWatcher textWatcherMtYrd = new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if (s.toString().isEmpty())
						return;
					// Unit 0 caps at 999 m, any other unit at 1759 yd, so the small part stays
					// below one km or mile.
					int insertedValue = Integer.parseInt(s.toString());
					if (unit == 0)
					{
						if (insertedValue >= 1000)
							txtDistanceSmall.setText("999");
						else if (insertedValue < 0)
							txtDistanceSmall.setText("0");
					} else
					{
						if (insertedValue >= 1760)
							txtDistanceSmall.setText("1759");
						else if (insertedValue < 0)
							txtDistanceSmall.setText("0");
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			};
			return textWatcherMtYrd;
		}

		/**
		 * Must be called before the dialog is created, since onCreateDialog reads every one of
		 * these fields.
		 */
		public void passData(Long pathID, int userAccountLevel, Activity activity,
				TDTrainerProviderUtils tdTrainerProviderUtils, float pathDistance)
		{
			pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
			this.pathDistance = pathDistance;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putFloat("pathDistance", pathDistance);
		}
	}

	public static class TimePreference extends DialogFragment
	{
		/**
		 * Target time dialog, prefilled from the path's average time. Like the other two dialogs,
		 * it takes its inputs through passData; a rebuilt one takes the path back from its saved state.
		 */
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int userAccountLevel;
		long pathId;
		/**
		 * Average time of the path, turned into the hour and minute fields by formatDurationTime.
		 */
		private long averageTime;

		private ArrayAdapter<CharSequence> adapterEquip;
		private CharSequence[] equipName;
		int[] equipIds;
		int chosenEquipmentConfiguration = -1;

		EditText txtHours, txtMinutes, txtThreshold;
		private TextView lblEquipment;
		private Spinner spnrEquip;

		@Override
		@SuppressLint("InflateParams")
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// inflate the dialogview
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_target_time, null);
			if (savedInstanceState != null)
			{
				pathId = savedInstanceState.getLong("pathId");
				averageTime = savedInstanceState.getLong("averageTime");
			}

			// Connect the layout with the Views on the screen
			txtHours = (EditText) dialogView.findViewById(R.id.dTime_txtHours);
			txtMinutes = (EditText) dialogView.findViewById(R.id.dTime_txtMinutes);

			lblEquipment = (TextView) dialogView.findViewById(R.id.dTime_lblEquipChoice);
			spnrEquip = (Spinner) dialogView.findViewById(R.id.dTime_spnrEquip);
			txtThreshold = (EditText) dialogView.findViewById(R.id.dTime_txtThreshold);

			// Takes characters 0-1 as hours and 3-4 as minutes, so it expects formatDurationTime
			// to start with two-digit hours, a separator and two-digit minutes; "01:25" would give
			// "01" and "25".
			String time = StringUtils.formatDurationTime(averageTime, 0);
			String hourTime = time.substring(0, 2);
			String minutesTime = time.substring(3, 5);

			txtHours.setText(hourTime);
			txtMinutes.setText(minutesTime);

			// false builds the hours watcher (0 to 23), true the minutes watcher (0 to 59).
			TextWatcher textWatcherHou = createTextWatcher(false);
			TextWatcher textWatcherMin = createTextWatcher(true);

			txtHours.addTextChangedListener(textWatcherHou);
			txtMinutes.addTextChangedListener(textWatcherMin);

			// Level security and Loading
			boolean isLvl2 = (userAccountLevel > 1);
			if (isLvl2)
			{
				lblEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				// / ********* Get the available equipments
				List<Equipment> list = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				equipName = new String[list.size() + 1];
				equipIds = new int[list.size() + 1];
				equipName[0] = "Default";
				equipIds[0] = -2;
				int counter = 1;
				for (Equipment equipment : list)
				{
					equipName[counter] = equipment.getName();
					equipIds[counter] = (int) equipment.getId();
					counter++;
				}
				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
				spnrEquip.setAdapter(adapterEquip);
				// / *******
				if (list.size() > 0)
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
								long id)
						{
							chosenEquipmentConfiguration = equipIds[position];
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView)
						{
						}
					});
				else
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			} else
			{
				lblEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_target_time);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Collect data from dialog's fields
					String hou = txtHours.getText().toString();
					String min = txtMinutes.getText().toString();
					int hour = 0;
					int minute = 0;
					// Empty fields count as 0; parseInt also drops leading zeros, so "05" becomes
					// 5.
					if (hou.isEmpty())
						hour = 0;
					else
						hour = Integer.parseInt(hou);
					if (min.isEmpty())
						minute = 0;
					else
						minute = Integer.parseInt(min);

					String txtThresValue = txtThreshold.getText().toString();
					if (txtThresValue.isEmpty())
						txtThresValue = "0";
					float targetThreshold = Float.parseFloat(txtThresValue);

					// A zero target starts nothing, and the positive button closes the dialog
					// anyway.
					if (hour == 0 && minute == 0)
						return;
					if (chosenEquipmentConfiguration == -1)
						return;

					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("PathType", 3);
					intent.putExtra("PathId", pathId); // Tragitto Id
					// Target is "hour/minute" without padding, for example 01 and 05 give "1/5";
					// PathType is 3 here.
					intent.putExtra("PathTarget", hour + "/" + minute);
					intent.putExtra("PathSubTarget", targetThreshold);
					intent.putExtra("Equipment", chosenEquipmentConfiguration);

					getActivity().startActivity(intent);
					// This dialog has no cancel button; back or an outside touch closes it without
					// starting anything.
					getActivity().finish();
				}
			});

			builder.setView(dialogView);
			return builder.create();
		}

		private TextWatcher createTextWatcher(boolean isMinute)
		{
			TextWatcher textWatcherHou;
			if (isMinute)
			{
				textWatcherHou = new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable s)
					{
						if (s.toString().isEmpty())
							return;
						int insertedValue = Integer.parseInt(s.toString());
						// Minutes above 59 are set to "59", hours above 23 to "23" in the other
						// watcher.
						if (insertedValue > 59)
							txtMinutes.setText("59");
						else if (insertedValue < 0)
							txtMinutes.setText("00");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
				};
			} else
			{
				textWatcherHou = new TextWatcher()
				{
					@Override
					public void afterTextChanged(Editable s)
					{
						if (s.toString().isEmpty())
							return;
						int insertedValue = Integer.parseInt(s.toString());
						if (insertedValue > 23)
							txtHours.setText("23");
						else if (insertedValue < 0)
							txtHours.setText("00");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}
				};
			}
			return textWatcherHou;
		}

		/**
		 * Must be called before the dialog is created; averageTime fills the hour and minute
		 * fields.
		 */
		public void passData(Long pathID, int userAccountLevel, Activity activity,
				TDTrainerProviderUtils tdTrainerProviderUtils, long averageTime)
		{
			pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
			this.averageTime = averageTime;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
			outState.putLong("averageTime", averageTime);
		}

	}

	public static class CircuitPreference extends DialogFragment
	{
		/**
		 * Lap count dialog for circuit training. Its inputs come through passData; a rebuilt one
		 * takes the path back from its saved state.
		 */
		private Activity activity;
		private TDTrainerProviderUtils tdTrainerProviderUtils;
		private int userAccountLevel;
		/**
		 * Id of the path to run as a circuit, sent as "PathId".
		 */
		long pathId;

		private ArrayAdapter<CharSequence> adapterEquip;
		private CharSequence[] equipName;
		int[] equipIds;
		int chosenEquipmentConfiguration = -1;

		EditText eTxtLapNumber;
		private TextView txtEquipment;
		private Spinner spnrEquip;

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			// Get the layout inflater
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_lap_number, null);
			if (savedInstanceState != null)
				pathId = savedInstanceState.getLong("pathId");

			// Connect the layout with the Views on the screen
			eTxtLapNumber = (EditText) dialogView.findViewById(R.id.dCircuit_etxtLapNumber);
			txtEquipment = (TextView) dialogView.findViewById(R.id.dCircuit_lblEquipChoice);
			spnrEquip = (Spinner) dialogView.findViewById(R.id.dCircuit_spnrEquip);

			// Level security and Loading
			boolean isLvl2 = (userAccountLevel > 1);
			if (isLvl2)
			{
				txtEquipment.setVisibility(View.VISIBLE);
				spnrEquip.setVisibility(View.VISIBLE);
				// / ********* Get the available equipments
				List<Equipment> list = tdTrainerProviderUtils.getAllEquipmentsByType(1);
				equipName = new String[list.size() + 1];
				equipIds = new int[list.size() + 1];
				equipName[0] = "Default";
				equipIds[0] = -2;
				int counter = 1;
				for (Equipment equipment : list)
				{
					equipName[counter] = equipment.getName();
					equipIds[counter] = (int) equipment.getId();
					counter++;
				}
				adapterEquip = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, equipName);
				adapterEquip.setDropDownViewResource(R.layout.spnr_nationality_single_item);
				spnrEquip.setAdapter(adapterEquip);
				// / *******
				if (list.size() > 0)
					spnrEquip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
								long id)
						{
							chosenEquipmentConfiguration = equipIds[position];
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView)
						{
						}
					});
				else
				{
					spnrEquip.setEnabled(false);
					chosenEquipmentConfiguration = -2;
				}
			} else
			{
				txtEquipment.setVisibility(View.GONE);
				spnrEquip.setVisibility(View.GONE);
				chosenEquipmentConfiguration = -2;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.lap_number_dialog_title);
			builder.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Get user input from the AlertDialog's Edittext
					String insertedNumber = eTxtLapNumber.getText().toString();
					// An empty field counts as "0" and is then treated like a typed zero.
					if (insertedNumber.isEmpty())
						insertedNumber = "0";

					// Skip call if the value of input is zero
					if (insertedNumber.equals("0"))
						return;
					// With real equipment and no spinner selection yet, OK closes the dialog
					// without starting anything.
					if (chosenEquipmentConfiguration == -1)
						return;

					// Fire the call!
					Intent intent = new Intent(getActivity(), MainActivity.class);
					// PathType 5 with the lap count sent as the typed string, for example "10"; no
					// threshold extra is sent here.
					intent.putExtra("PathType", 5);
					intent.putExtra("PathId", pathId); // Tragitto Id
					intent.putExtra("PathTarget", insertedNumber);
					intent.putExtra("Equipment", chosenEquipmentConfiguration);

					getActivity().startActivity(intent);
					getActivity().finish();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.various_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			builder.setView(dialogView);
			return builder.create();
		}

		/**
		 * Must be called before the dialog is created; unlike the other two dialogs it takes no
		 * prefill value.
		 */
		public void passData(Long pathID, int userAccountLevel, Activity activity,
				TDTrainerProviderUtils tdTrainerProviderUtils)
		{
			pathId = pathID;
			this.userAccountLevel = userAccountLevel;
			this.activity = activity;
			this.tdTrainerProviderUtils = tdTrainerProviderUtils;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putLong("pathId", pathId);
		}
	}
	// *********************************************************************************
}
