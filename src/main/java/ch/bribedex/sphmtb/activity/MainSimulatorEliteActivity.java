/*
 * Drives one replay from the screen. startSimulation and stopSimulation switch two flags, the
 * pending-session preference and the service binding together, and showButtons draws both buttons
 * from those flags alone. DataUpdateReceiver is registered only between onResume and onPause and
 * turns the service's broadcasts into label text through formatSpeed. An end or failure broadcast
 * goes through the same stopSimulation as the stop button and back navigation. Pausing reaches the
 * service only through a shared preference, never through a direct call.
 */
package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.dialog.HelperDialog;
import ch.bribedex.sphmtb.service.EliteSimulatorServiceConnection;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.AntSupportChecker;

/**
 * Replays a recorded session (extra "ID") on the Elite trainer through EliteSimulatorService: start stores the session
 * id in simulating_elite_session_id_key and binds the service, which replays that session; pause and resume go through
 * simulation_paused_key; stop unbinds and sets the key back to -1. A key left at another value is a pending
 * simulation (the screen was destroyed without leaving it), resumed on creation. The service's broadcasts show time, resistance, speeds and cadence.
 */
public class MainSimulatorEliteActivity extends SherlockFragmentActivity {
	private static final String TAG = "SPH." + MainSimulatorEliteActivity.class.getSimpleName();
	/**
	 * The service's broadcast action names. The receiver listens for exactly these five, and
	 * broadcasts sent while the screen is paused do not reach it.
	 */
	private static final String CURRENT_VALUES_SAMPLES = "elite_current_values_samples3";
	private static final String CURRENT_VALUES_CADSENS = "elite_current_values_cadsens3";
	private static final String SHOW_TOAST_MSG = "elite_show_toast_message3";
	private static final String SIMULATION_END_MSG = "elite_simulation_end_message3";
	private static final String SIMULATION_FAILED_MSG = "elite_simulation_failed_message3";
	//----------------------------------------------------------------------
	private Activity activity;
	/**
	 * The session to replay: the "ID" extra, unless onCreate replaces it with a pending session.
	 */
	private long sessionId;
	private int measureUnits; // 0 Km - 1 Mi
	/**
	 * isReproducing is true while a simulation is bound, and isReproducingPaused mirrors
	 * simulation_paused_key. showButtons reads only these two.
	 */
	private boolean isReproducing = false;
	private boolean isReproducingPaused = false;
	/**
	 * Set by startSimulation and cleared by stopSimulation. onDestroy unbinds it but leaves the
	 * pending key in place.
	 */
	private EliteSimulatorServiceConnection serviceConnection;
	private DataUpdateReceiver dataUpdateReceiver;
	private TextView tvTimer, tvResistance, tvSpeedSample, tvSpeedTrainer, tvCadence;
	private Button btnStartStop, btnPauseResume;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_simulator_elite);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		tvTimer = (TextView) findViewById(R.id.aSimulatorElite_lblTimer);
		tvResistance = (TextView) findViewById(R.id.aSimulatorElite_lblResistance);
		tvSpeedSample = (TextView) findViewById(R.id.aSimulatorElite_lblSpeedSample);
		tvSpeedTrainer = (TextView) findViewById(R.id.aSimulatorElite_lblSpeedTrainer);
		tvCadence = (TextView) findViewById(R.id.aSimulatorElite_lblCadence);
		btnStartStop = (Button) findViewById(R.id.aSimulatorElite_btnStartStop);
		btnPauseResume = (Button) findViewById(R.id.aSimulatorElite_btnPauseResume);
		resetInterfaceValues();

		// getExtras() must not be null, so an intent without extras throws here.
		sessionId = getIntent().getExtras().getLong("ID");

		// A simulation left pending goes on, in the pause state it had
		long pendingSessionId = PrefUtils.getLong(activity, R.string.simulating_elite_session_id_key, -1);
		// -1 means no simulation is pending, and stopSimulation writes it back.
		if (pendingSessionId != -1) {
			Log.w(TAG, "Resuming the pending simulation of session " + pendingSessionId);
			sessionId = pendingSessionId;
			// The pause flag is read before startSimulation so that showButtons shows Resume for a
			// run left paused. Unlike the start button, this path does not reset the preference.
			isReproducingPaused = PrefUtils.getBoolean(activity, R.string.simulation_paused_key, false);
			startSimulation();
		} else {
			showButtons();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// One receiver object is reused across resumes and registered again each time.
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		IntentFilter filter = new IntentFilter(CURRENT_VALUES_SAMPLES);
		filter.addAction(CURRENT_VALUES_CADSENS);
		filter.addAction(SHOW_TOAST_MSG);
		filter.addAction(SIMULATION_END_MSG);
		filter.addAction(SIMULATION_FAILED_MSG);
		registerReceiver(dataUpdateReceiver, filter);
	}


	@Override
	protected void onPause() {
		// This must pair with the registration in onResume, because unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(dataUpdateReceiver);
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// The binding ends with the screen; the key stays, so a recreated screen resumes the simulation
		if (serviceConnection != null) {
			serviceConnection.doUnbindAndStopService();
		}
		super.onDestroy();
	}


	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Samples from the recorded session: elapsed time, resistance, and the recorded speed,
			// which formatSpeed treats as m/s.
			if (action.equals(CURRENT_VALUES_SAMPLES)) {
				tvTimer.setText(getString(R.string.aSimulatorElite_time, StringUtils.formatCronoTime(intent.getLongExtra("time", 0))));
				tvResistance.setText(getString(R.string.aSimulatorElite_resistance, intent.getIntExtra("resistance", 0)));
				tvSpeedSample.setText(getString(R.string.aSimulatorElite_speed_session, formatSpeed(intent.getFloatExtra("speedSample", 0F))));
			} else if (action.equals(CURRENT_VALUES_CADSENS)) {
				// The trainer's live readings. Cadence is cast to float to match the 0F that
				// resetInterfaceValues passes to the same format.
				tvSpeedTrainer.setText(getString(R.string.aSimulatorElite_speed_trainer, formatSpeed(intent.getFloatExtra("speedCadsens", 0F))));
				tvCadence.setText(getString(R.string.aSimulatorElite_cadence,
						getString(R.string.value_integer_cadence, (float) intent.getIntExtra("cadence", 0))));
			} else if (action.equals(SHOW_TOAST_MSG)) {
				// A stringId of 0 means there is no message, and nothing is shown.
				int stringId = intent.getIntExtra("stringId", 0);
				if (stringId != 0) {
					Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(SIMULATION_END_MSG)) {
				// End and failure both stop fully: the service is unbound, the pending key is
				// cleared and the labels are reset, so no later screen resumes this session.
				stopSimulation();
				Toast.makeText(activity, R.string.elite_simulator_end_notification, Toast.LENGTH_SHORT).show();
			} else if (action.equals(SIMULATION_FAILED_MSG)) {
				stopSimulation();
				Toast.makeText(activity, R.string.elite_simulator_failed_notification, Toast.LENGTH_SHORT).show();
			}
		}
	}


	// Speed in m/s shown in km/h or mph
	private String formatSpeed(float speed) {
		// Example: 10 m/s shows as 36 km/h, or about 22.4 mph.
		return measureUnits == 0 ? getString(R.string.value_float_kilometer_hour, speed * 3.6F)
				: getString(R.string.value_float_mile_hour, speed * 2.23693629F);
	}


	private void startSimulation() {
		// This is set before showButtons so that the button reads Stop and Pause/Resume appears.
		isReproducing = true;
		// Keep the screen on while the simulation runs
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The service replays the session stored here
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, sessionId);
		// The key is written before binding, so the session id is already stored when the service
		// starts. Each start makes a new connection object.
		serviceConnection = new EliteSimulatorServiceConnection(activity);
		serviceConnection.doStartAndBindService();
		showButtons();
	}


	private void stopSimulation() {
		isReproducing = false;
		isReproducingPaused = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (serviceConnection != null) {
			serviceConnection.doUnbindAndStopService();
			serviceConnection = null;
		}
		// Without writing -1 here, the next onCreate would restart this session as pending.
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, -1);
		resetInterfaceValues();
		showButtons();
	}


	/**
	 * Shows zeroed values on creation, before any broadcast arrives, and again after every stop.
	 */
	private void resetInterfaceValues() {
		tvTimer.setText(getString(R.string.aSimulatorElite_time, "00:00:00"));
		tvResistance.setText(getString(R.string.aSimulatorElite_resistance, 0));
		tvSpeedSample.setText(getString(R.string.aSimulatorElite_speed_session, formatSpeed(0)));
		tvSpeedTrainer.setText(getString(R.string.aSimulatorElite_speed_trainer, formatSpeed(0)));
		tvCadence.setText(getString(R.string.aSimulatorElite_cadence, getString(R.string.value_integer_cadence, 0F)));
	}


	private void showButtons() {
		btnStartStop.setText(isReproducing ? R.string.aSimulatorElite_stop : R.string.aSimulatorElite_start);
		// Pause/Resume is hidden while nothing runs, so the pause handler is reached only during a
		// simulation.
		btnPauseResume.setVisibility(isReproducing ? View.VISIBLE : View.GONE);
		btnPauseResume.setText(isReproducingPaused ? R.string.aSimulatorElite_resume : R.string.aSimulatorElite_pause);
	}


	//Click handler -----------

	public void onClick_btnStartStopElite(View v) {
		// A running simulation stops with no further checks.
		if (isReproducing) {
			Log.d(TAG, "Stopping the simulation");
			stopSimulation();
			return;
		}
		// Both settings must be positive. With the defaults of 0 and 1, a trainer model that was
		// never chosen fails this check.
		int posTrainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
		int devNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);
		if (posTrainerModel <= 0 || devNumber <= 0) {
			Toast.makeText(activity, R.string.aMainSimulatorElite_toast_wrong_config, Toast.LENGTH_SHORT).show();
		} else if (!AntSupportChecker.hasAntFeature(activity) && !AntSupportChecker.hasAntAddOn(activity)) {
			Toast.makeText(activity, R.string.aMainSimulatorElite_toast_ant_not_supported, Toast.LENGTH_SHORT).show();
		} else {
			Log.d(TAG, "Starting the simulation of session " + sessionId);
			// A fresh start is never paused, so the preference is reset as well, for the service
			// to read.
			isReproducingPaused = false;
			PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
			startSimulation();
		}
	}

	public void onClick_btnPauseResumeElite(View v) {
		isReproducingPaused = !isReproducingPaused;
		// The service follows this preference
		PrefUtils.setBoolean(activity, R.string.simulation_paused_key, isReproducingPaused);
		showButtons();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main_simulator_elite, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backActivity();
			break;
		case R.id.elite_menu_settings:
			// The service reads the trainer settings when it starts, so they change only between simulations
			if (!isReproducing) {
				// Passes the session id and "EliteSimulator" as From, then finishes this screen.
				Intent intent = new Intent(activity, SimulatorEliteSettingsActivity.class);
				intent.putExtra("ID", sessionId);
				intent.putExtra("From", "EliteSimulator");
				activity.startActivity(intent);
				activity.finish();
			}
			break;
		case R.id.elite_menu_help:
			FragmentManager fm = getSupportFragmentManager();
			// The tag check keeps a second tap from stacking another help dialog.
			if (fm.findFragmentByTag("dialog") == null) {
				HelperDialog myHelperDialog = new HelperDialog();
				myHelperDialog.show(fm.beginTransaction().addToBackStack(null), "dialog");
				myHelperDialog.passData(activity, Constants.HELP_SIMULATOR_ELITE);
			}
			break;
		default:
			break;
		}
		return false;
	}


	@Override
	public void onBackPressed() {
		backActivity();
	}


	// Leaving the screen stops the simulation
	private void backActivity() {
		// Stopping first clears the pending key, so leaving this way never leaves a simulation to
		// resume.
		if (isReproducing) {
			stopSimulation();
		}
		Intent intent = new Intent(activity, MainHistoryActivity.class);
		intent.putExtra("ID", sessionId);
		// MainHistoryActivity requires "FROM"; only "CHART" has a meaning there
		intent.putExtra("FROM", "EliteSimulator");
		activity.startActivity(intent);
		activity.finish();
	}
}
