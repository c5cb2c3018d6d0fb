package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity used to fill in all information for creating a new Path and saving it in the Path DB
 */
public class PathCreateActivity extends SherlockFragmentActivity {
	private static final String TAG = "SPH." + PathCreateActivity.class.getSimpleName();

	//Activity components
	private Activity activity;
	private StaticMapFragment fragment;
	private Session session;
	private int measureUnits = 0;
	private final ArrayList<double[]> pendingPoints = new ArrayList<double[]>();
	ProgressDialog progress;
	private String pathName = "";

	private EditText txtPathName;
	private CheckBox cbSharePath;
	private ImageButton btnHelpSharePath;
	private Button btnSummary;
	private Button btnSave;

	// provider and parameters
	private Bundle fragmentBundle;
	private long sessionId;
	private FragmentManager fm;

	// access to provider
	private TDTrainerProviderUtils tdTrainerProviderUtils;

	// variables
	private boolean isPathPublic;
	final Context contextHere = this;
	boolean resultCreatePath = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path_create);
		System.gc();

		activity = this;
		fm = getSupportFragmentManager();

		// Get the provider connection
		tdTrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);

		// Set variable
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);

		// Find all views
		btnSummary = (Button) activity.findViewById(R.id.aPathCreator_btnSummary);
		btnHelpSharePath = (ImageButton) activity.findViewById(R.id.aPathCreator_btnHelpSharePath);
		btnSave = (Button) activity.findViewById(R.id.aPathCreator_btnSaving);
		txtPathName = (EditText) activity.findViewById(R.id.aPathCreator_txtName);
		cbSharePath = (CheckBox) activity.findViewById(R.id.aPathCreator_cbShare);

		// Actionbar settings
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Check availability of the right version of Google Play Service
		final int googleStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (googleStatus == ConnectionResult.SERVICE_MISSING || googleStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| googleStatus == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(googleStatus, this, 0).show();
		}

		// Get extras from the previous activity
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sessionId = extras.getLong("ID");
			// Privacy is restored only together with a non-empty name; these are the same keys the
			// summary button sends.
			if (!extras.getString("PathName").isEmpty()) {
				pathName = extras.getString("PathName");
				txtPathName.setText(pathName);

				isPathPublic = extras.getBoolean("PathPrivacy");
				cbSharePath.setChecked(isPathPublic);
			}

			session = tdTrainerProviderUtils.getSession(sessionId);

		}
		// Fill map with points
		// Look up for the StaticMapFragment
		final FragmentManager fm = getSupportFragmentManager();
		fragment = (StaticMapFragment) fm.findFragmentById(R.id.aPathCreator_pager);
		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MapDetail");

		if (fragment == null) {
			final FragmentTransaction ft = fm.beginTransaction();
			fragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(), fragmentBundle);
			ft.add(R.id.aPathCreator_pager, fragment);
			ft.commit();
		} else {
			// Reuse the fragment already attached to the activity
		}
		fragment.inGps = true;
		chartDataLoader();
		// The fragment gets points only when the session produced at least one sample.
		if (!pendingPoints.isEmpty()) {
			fragment.passArrayPoints(pendingPoints);
		}

		// Button SUMMARY
		btnSummary.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				// Create the intent to go to the ReportActivity
				final Intent intent = new Intent(activity, ReportActivity.class);
				intent.putExtra("WHERE", "SUMMARY");
				intent.putExtra("ID", sessionId);
				intent.putExtra("SourceActivity", "PathCreate");
				intent.putExtra("PathName", txtPathName.getText().toString());
				intent.putExtra("PathPrivacy", cbSharePath.isChecked());
				activity.startActivity(intent);
				// This activity is closed, so name and privacy survive only through the extras
				// above.
				activity.finish();
			}

		});

		// Button HELP Share path
		btnHelpSharePath.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				// Show a window dialog with the explanation of what is means to share the path
				showHelpDialog();
			}

		});

		// Button SAVE PATH
		btnSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				// Check if a name is inserted
				if (txtPathName.getText().toString().isEmpty()) {
					// Start time is multiplied by 1000, so it is read as seconds and formatted as
					// milliseconds; the default name is the default label plus the session date.
					pathName = getString(R.string.path_name_default) + " " + StringUtils.formatDateDMY(session.getStartReal() * 1000L);
				} else {
					pathName = txtPathName.getText().toString();
				}

				// Check if the path name is already used
				final boolean isAlreadyUsed = tdTrainerProviderUtils.checkPathNameForDuplicates(pathName);

				if (isAlreadyUsed) {
					// The name is already used
					Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();

				} else {
					isPathPublic = cbSharePath.isChecked();

					savePath();
				}
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			backActivity();
			break;
		}
		// False is returned even after home is handled.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back and the action bar home button both go to MultiListActivity with the same
		// destination extra.
		backActivity();
	}

	/**
	 * Handler for the return to the MultiListActivity; set the DestinationActivity into the Intent
	 * 
	 */
	private void backActivity() {
		final Intent intent = new Intent(activity, MultiListActivity.class);
		// Destination Activity
		intent.putExtra("DestinationActivity", "AddPath");
		activity.startActivity(intent);
		activity.finish();

	}

	/**
	 * Load the array where obtains all the points
	 */
	private void chartDataLoader() {
		boolean firstTime = true;
		double prevTimestamp = Double.NaN; // timestamp of the previous sample
		final long last = tdTrainerProviderUtils.getLastSessionSampleId(sessionId);
		final long first = tdTrainerProviderUtils.getFirstSessionSampleId(sessionId);

		final Session session = tdTrainerProviderUtils.getSession(sessionId);

		final double startSessionTime = session.getStartReal();

		final Cursor cursor = tdTrainerProviderUtils.getSessionSampleCursor(sessionId, first, (int) (last - first + 1), false);
		while (cursor != null && cursor.moveToNext()) {

			// Each point is {latitude, longitude, altitude}; the map fragment receives this list
			// unchanged.
			final double[] data = new double[3];
			final double presentTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_relative"));

			// The first sample only seeds prevTimestamp and is stored as is, since there is no
			// earlier point to fill from.
			if (firstTime) {
				// Initialize values
				prevTimestamp = presentTimestamp;
				firstTime = false;

				// Set point
				data[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
				data[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

				// set Altimeter Altitude
				double alt = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude")); // Altimeter Altitude chart
				if (measureUnits != 0) {
					// A non-zero unit setting means imperial; 3.28083989376 is feet per metre, so
					// 100 m becomes about 328 ft.
					alt = alt * 3.28083989376; // conversion in feet
				}
				data[2] = alt;
				pendingPoints.add(data);

				continue;
			}

			// from Lat/Lon series
			final double newLat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
			final double newLng = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

			// Check the delta timestamp; if more than 5 seconds add dummy points
			if (presentTimestamp - prevTimestamp > 5) {
				// Gap of 12 gives 12/3 - 1 = 3 filler points; a gap of 7 gives 1.33, so the loop
				// below runs once.
				final double nrFittizi = (presentTimestamp - prevTimestamp) / 3 - 1;
				// The step is the full lat/lon distance divided by the filler count plus one, so
				// the fillers are evenly spaced and none lands on the next real point.
				final double difLatFittizi = (newLat - pendingPoints.get(pendingPoints.size() - 1)[0]) / (Math.floor(nrFittizi) + 1);
				double latFittizia = pendingPoints.get(pendingPoints.size() - 1)[0];
				final double difLonFittizi = (newLng - pendingPoints.get(pendingPoints.size() - 1)[1]) / (Math.floor(nrFittizi) + 1);
				double lonFittizia = pendingPoints.get(pendingPoints.size() - 1)[1];

				for (int i = 1; i <= nrFittizi; i++) {
					latFittizia += difLatFittizi;
					lonFittizia += difLonFittizi;
					// Each filler copies the previous point, so it keeps that point's altitude and
					// only latitude and longitude change.
					final double[] dataTemp = Arrays.copyOf(pendingPoints.get(pendingPoints.size() - 1), pendingPoints.get(pendingPoints.size() - 1).length);
					dataTemp[0] = latFittizia;
					dataTemp[1] = lonFittizia;
					pendingPoints.add(dataTemp);
				}
			}

			// set point
			data[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
			data[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

			// set Altimeter Altitude
			double alt = cursor.getFloat(cursor.getColumnIndexOrThrow("altitude")); // Altimeter Altitude chart
			if (measureUnits != 0) {
				alt = alt * 3.28083989376; // conversion in feet
			}
			data[2] = alt;
			pendingPoints.add(data);

			// Updated only after fillers are added, so the next gap is measured from this real
			// sample.
			prevTimestamp = presentTimestamp;



		}



		cursor.close();
	}

	/**
	 * Method called to save the Path on the DB
	 */
	private void savePath() {
		Thread threadCreatePath = new Thread(new Runnable() {
			@Override
			public void run() {

				// The dialog and its dismissal are both posted to the UI thread in this order, so
				// progress is set before dismiss() runs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(contextHere, getString(R.string.path_creation_dialog_title),
								getString(R.string.path_creation_dialog_body), true, false);
					}
				});

				Log.e(TAG, "Generating a path from session: " + sessionId);

				// Path creation runs on this worker thread; only the toasts and navigation go back
				// to the UI thread.
				resultCreatePath = SystemUtils.createPathFromSession(activity, session, pathName, isPathPublic);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();

						// Notify the user about the outcome of the Path building
						if (!resultCreatePath) {
							Toast.makeText(contextHere, R.string.path_creation_failed, Toast.LENGTH_SHORT).show();

						} else {
							Toast.makeText(activity, R.string.toast_path_created, Toast.LENGTH_SHORT).show();
							final Intent intent = new Intent(activity, MultiListActivity.class);
							// Destination Activity
							intent.putExtra("DestinationActivity", "Paths");
							activity.startActivity(intent);
							activity.finish();

						}
					}
				});

			}
		});
		threadCreatePath.start();
	}

	/**
	 * Shows the Help dialog Fragment
	 */
	private void showHelpDialog() {
		final Fragment prev = fm.findFragmentByTag("helper_dialog");
		// A help dialog already on screen is not shown again, so repeated taps do not stack
		// dialogs.
		if (prev == null) {
			final FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			// Create and show the dialog.
			final HelperDialog myHelperDialog = new HelperDialog();
			myHelperDialog.passData(activity, Constants.HELP_PATH_SHARE);
			myHelperDialog.show(ft, "helper_dialog");
		}
	}
}
