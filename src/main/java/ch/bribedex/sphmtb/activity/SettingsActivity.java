/*
 * Builds and runs the settings screen. onCreate reads stored values through PrefUtils, sets each
 * switch, label and radio button to match, and shows, hides or resets options by the stored
 * account level. The eight on/off seek bars share one listener. The radio groups and the checkbox
 * get their listeners only after their starting state is set, so that setup does not fire them.
 * Sensors are chosen three ways: a Bluetooth LE scan fills BLTLEList for DeviceLETypeDialog,
 * DeviceTypeDialog lists devices gathered from the adapter, and the ANT+ plugin pairs ANT+
 * sensors; each path stores a protocol code and device data in preferences. Nested DialogFragments
 * edit GPS accuracy, voice frequency, wheel size and credentials, and the lifecycle methods stop
 * the scan and release ANT+ access.
 */
package ch.bribedex.sphmtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.dialog.AntSupportDialog;
import ch.bribedex.sphmtb.dialog.PayDialog;
import ch.bribedex.sphmtb.util.BluetoothDeviceUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IPluginAccessResultReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own OnSeekBarChangeListener. Its fields hold view references, Bluetooth scan
 * state and ANT+ plugin handles, which the lifecycle methods, click handlers, scan callback and
 * nested dialogs all share.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class SettingsActivity extends SherlockFragmentActivity implements OnSeekBarChangeListener {
	
	// Log tag shared by this activity and its nested dialogs, which reach it as a static member of
	// the enclosing class.
	private static final String TAG = "SPH." + SettingsActivity.class.getSimpleName();

	TextView lblWheelSize;
	private RadioButton rbtSpeed;
	private RadioButton rbtPace;
	private TextView lblBarometer;
	private TextView lblChosenAntPlusHRM;
	private TextView lblChosenAntPlusCadence;
	private TextView lblChosenAntPlusPower;
	TextView lblTTSFrequency;
	private RelativeLayout rlayPayAutoSync;
	TextView lblChosenGpsAccuracy;
	private SeekBar sbEnergySaver;
	private SeekBar sbBarometer;
	private SeekBar sbLongerCountdown;
	private SeekBar sbAutoSync;
	private SeekBar sbAutoPause;
	private SeekBar sbAutoStop;
	private SeekBar sbEnablePopup;
	private SeekBar sbEnableLastPosition;
	private RelativeLayout rlayPayLastPosition;
	private RadioGroup rdgTachimeter;
	private RadioButton rbtHeart;
	private RadioButton rbtPower;
	private RelativeLayout rlayPayPower;
	private RadioGroup rdgSpeedOrPace;
	private CheckBox cbSpeedChoice;
	private RelativeLayout layWheelSize;
	private RelativeLayout layBltLEChoiceHRM;
	private RelativeLayout layBltLEChoiceCadence;
	private ImageButton imgClearPowerPreference;
	private RelativeLayout layPayPowerMeter;
	private LinearLayout layCadenceAndPowerSensors;
	private RelativeLayout layBltLEChoicePower;
	private RelativeLayout layAntPlusChoicePower;

	private BluetoothAdapter mBluetoothAdapter;
	// True from startLeScan until stopLeScan. startSearchingBT4, stopSearchingBT4 and onPause
	// check it so a scan is neither started twice nor stopped when none is running.
	private boolean mScanning;
	// Replaced by launchAutostopSearchLE on each scan start. The old handler's callbacks are
	// removed first, so only the newest auto-stop stays pending.
	private Handler mHandler;
	// Holds every distinct LE device seen by the scan callback. It is replaced with an empty list
	// when Bluetooth is off, and the LE chooser dialogs copy names and addresses out of it when
	// they open.
	private ArrayList<BluetoothDevice> BLTLEList = new ArrayList<BluetoothDevice>();
	private LeScanCallback mLeScanCallback;
	// Static so DeviceLETypeDialog, a static nested class, can set it when it opens the system
	// Bluetooth settings. onResume reads it, clears it and restarts the scan once.
	static boolean isGoneToBt4Settings = false;
	// Scan length in milliseconds; 15000 stops each LE scan 15 seconds after its latest start.
	private static final long SCAN_PERIOD = 15000;
	
	private FragmentManager fm;
	// Read in onCreate with a default of -1, which selects the branch for users without an
	// account; levels 0, 1 and 2 or more each unlock more options.
	private int accountLevel;
	private Activity activity;
	private int sdkLevel;
	private PackageManager manager;
	TextView lblChosenBltLEHRM;
	TextView lblChosenBltLECadence;
	TextView lblChosenBltLEPower;
	TextView lblChosenDeviceModelHRM;
	
	
	// Each handle is set only by a successful requestAccess result. It is released before a new
	// search, cleared when its device reports DEAD, and released in onDestroy.
	AntPlusBikeCadencePcc bcPcc = null;
	AntPlusHeartRatePcc hrPcc = null;
	AntPlusBikePowerPcc pwrPcc = null;
	// These values set which sensor DeviceLETypeDialog saves to. HRM_SELECTION also matches stored
	// HRM protocol code 1, the code DeviceTypeDialog writes.
	public static final int HRM_SELECTION = 1;
	public static final int CADENCE_SELECTION = 2;
	public static final int POWER_SELECTION = 3;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Kept so the anonymous listeners and plugin callbacks can pass the activity as a Context
        // without qualifying this.
        activity = this;
        
        // Enable the up navigation in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                		
		// Used below to check for Bluetooth LE and barometer hardware.
		manager = getPackageManager();
		fm = getSupportFragmentManager();
		
		// Check metric variable to set GPS accuracy and TTS frequency
		int measureUnits = PrefUtils.getInt(this, R.string.settings_profile_user_measure_units_key, 0);
		    
		// Check account level
        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
        
        // Fetch API android in order to activate some settings if it is Jelly Bean or higher
        sdkLevel = android.os.Build.VERSION.SDK_INT;
				
		// Each lookup casts straight to the expected widget type, so every id must exist in
		// activity_settings with that type, or a later call fails.
		sbBarometer = (SeekBar) findViewById(R.id.aSettings_seekBarometer);
		lblBarometer = (TextView) findViewById(R.id.aSettings_lblBarometerNotAvail);
		sbEnergySaver = (SeekBar) findViewById(R.id.aSettings_seekEnergySaver);
		sbLongerCountdown = (SeekBar) findViewById(R.id.aSettings_seekLongerCountdown);
		sbAutoPause = (SeekBar) findViewById(R.id.aSettings_seekAutoPause);
		sbAutoStop = (SeekBar) findViewById(R.id.aSettings_seekAutoStop);
		sbAutoSync = (SeekBar) findViewById(R.id.aSettings_seekAutoSync);
        rlayPayAutoSync = (RelativeLayout) findViewById(R.id.aSettings_layAutoSyncPay);
		sbEnablePopup = (SeekBar) findViewById(R.id.aSettings_seekPopup);
		sbEnableLastPosition = (SeekBar) findViewById(R.id.aSettings_seekLastPosition);
        rlayPayLastPosition = (RelativeLayout) findViewById(R.id.aSettings_layLastPositionPay);
        lblChosenDeviceModelHRM = (TextView) findViewById(R.id.aSettings_lblChosenSensorModel);
        layBltLEChoiceHRM = (RelativeLayout) findViewById(R.id.aSettings_layHrmLE);
        lblChosenBltLEHRM = (TextView) findViewById(R.id.aSettings_lblChosenHrmLE);
        layCadenceAndPowerSensors = (LinearLayout) findViewById(R.id.aSettings_layCadenceAndPowerSensors);
        lblChosenAntPlusHRM = (TextView) findViewById(R.id.aSettings_lblChosenAntPlus);
        layBltLEChoiceCadence = (RelativeLayout) findViewById(R.id.aSettings_layCadenceSensorLE);
        lblChosenBltLECadence = (TextView) findViewById(R.id.aSettings_lblChosenCadenceSensorLE);
        lblChosenAntPlusCadence = (TextView) findViewById(R.id.aSettings_lblChosenCadenceSensorAntPlus);
        lblChosenAntPlusPower = (TextView) findViewById(R.id.aSettings_lblChosenPowerSensorAntPlus);
        lblChosenBltLEPower = (TextView) findViewById(R.id.aSettings_lblChosenPowerSensorLE);
        layAntPlusChoicePower = (RelativeLayout) findViewById(R.id.aSettings_layPowerSensorAntPlus);
        layBltLEChoicePower = (RelativeLayout) findViewById(R.id.aSettings_layPowerSensorLE);
        imgClearPowerPreference = (ImageButton) findViewById(R.id.aSettings_imgClearPower);
        layPayPowerMeter = (RelativeLayout) findViewById(R.id.aSettings_layPowerMeterPay);
        cbSpeedChoice = (CheckBox) findViewById(R.id.aSettings_cbSpeedChoice);
        layWheelSize = (RelativeLayout) findViewById(R.id.aSettings_layWheelSize);
		lblWheelSize = (TextView) findViewById(R.id.aSettings_lblWheelSizeInserted);
        lblChosenGpsAccuracy = (TextView) findViewById(R.id.aSettings_lblChosenGPSAccuracyFrequency);
        rdgTachimeter = (RadioGroup) findViewById(R.id.aSettings_rdgTachimeter);
        rbtHeart = (RadioButton) findViewById(R.id.aSettings_rbtHeart);
        rbtPower = (RadioButton) findViewById(R.id.aSettings_rbtPower);
        rdgSpeedOrPace = (RadioGroup) findViewById(R.id.aSettings_rdgSpeedOrPace);
        rbtSpeed = (RadioButton) findViewById(R.id.aSettings_rbtSpeed);
        rbtPace = (RadioButton) findViewById(R.id.aSettings_rbtPace);
        lblTTSFrequency = (TextView) findViewById(R.id.aSettings_lblChosenTTSFrequency);        
        rlayPayPower = (RelativeLayout) findViewById(R.id.aSettings_layPowerPay);
        
        
        // One listener serves all eight bars; onProgressChanged tells them apart by reference.
        sbBarometer.setOnSeekBarChangeListener(this);
		sbEnergySaver.setOnSeekBarChangeListener(this);
		sbLongerCountdown.setOnSeekBarChangeListener(this);
		sbAutoPause.setOnSeekBarChangeListener(this);
		sbAutoStop.setOnSeekBarChangeListener(this);
		sbAutoSync.setOnSeekBarChangeListener(this);
		sbEnablePopup.setOnSeekBarChangeListener(this);
		sbEnableLastPosition.setOnSeekBarChangeListener(this);
		        
        // Show the chosen HRM sensor for each connection protocol
        if(PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key,1) == HRM_SELECTION) {
			// Protocol code 1 is the device chosen in DeviceTypeDialog. Its stored name goes into
			// the device model label, and the other two labels show the not-available text.
			lblChosenDeviceModelHRM.setText(PrefUtils.getString(activity, R.string.bluetooth_hrm_sensor_name_key, 
					getResources().getString(R.string.various_not_available_long)));
        	lblChosenBltLEHRM.setText(R.string.various_not_available_long);
        	lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        } else if(PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key,1) == 2) {
        	// Code 2 is a Bluetooth LE HRM. It reuses the same name key as code 1, and only the
        	// label that shows it differs.
        	lblChosenBltLEHRM.setText(PrefUtils.getString(activity, R.string.bluetooth_hrm_sensor_name_key, 
					getResources().getString(R.string.various_not_available_long)));
        	lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        	lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        } else if(PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key,1) == 3) {
        	// Code 3 is ANT+. Only a device number is stored for it, so the label shows the
        	// generic coupled text and not a name.
        	lblChosenAntPlusHRM.setText(R.string.settings_sensor_coupled);
        	lblChosenBltLEHRM.setText(R.string.various_not_available_long);
        	lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        } else {
        	// Covers 0, which the clear handler writes, and any unknown code.
        	lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        	lblChosenBltLEHRM.setText(R.string.various_not_available_long);
        	lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
        }
        
        // Show the chosen cadence sensor for each connection protocol
        if(PrefUtils.getInt(activity, R.string.protocol_cadence_connection_key,2) == 2) {
        	// For cadence the default code is 2. A missing key therefore shows the stored LE name,
        	// or the not-available text when no name was ever saved.
        	lblChosenBltLECadence.setText(PrefUtils.getString(activity, R.string.bluetooth_le_cadence_sensor_name_key,
					getResources().getString(R.string.various_not_available_long)));
			lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
		} else if(PrefUtils.getInt(activity, R.string.protocol_cadence_connection_key,2) == 3) {
			lblChosenAntPlusCadence.setText(R.string.settings_sensor_coupled);
			lblChosenBltLECadence.setText(R.string.various_not_available_long);
		} else {
			lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
			lblChosenBltLECadence.setText(R.string.various_not_available_long);
		}

        // The LE scan API needs both the hardware feature and API level 18 or higher. This block
        // runs after the HRM and cadence blocks, so when Bluetooth is off its not-available texts
        // replace the names set above.
        if (manager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && 
        		sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2){
        	
			// getDefaultAdapter returns null on devices without Bluetooth, which the next check
			// covers.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mLeScanCallback = getLeScanCallback();
			
			if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				// Scanning starts at once, so the LE choosers have devices to list when the user
				// opens one. The scan also arms the 15-second auto-stop.
				startSearchingBT4();
			} else {
				// With Bluetooth off, any earlier scan results are dropped so the choosers do not
				// offer devices that cannot be reached now.
				BLTLEList = new ArrayList<BluetoothDevice>();
				lblChosenBltLEHRM.setText(R.string.various_not_available_long);
				lblChosenBltLECadence.setText(R.string.various_not_available_long);
				lblChosenBltLEPower.setText(R.string.various_not_available_long);
			}
		} else {
			// Disable the Bluetooth LE choices if Bluetooth 4 is not available
			layBltLEChoiceHRM.setEnabled(false);
			lblChosenBltLEHRM.setText(R.string.various_not_available_long);
			layBltLEChoiceCadence.setEnabled(false);
			lblChosenBltLECadence.setText(R.string.various_not_available_long);
			layBltLEChoicePower.setEnabled(false);
			lblChosenBltLEPower.setText(R.string.various_not_available_long);
		}
        
        // Disable Barometer if phone has not this sensor
		boolean isBarometerAvailable = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
		
		// The stored value's default is the hardware result, so a device with a barometer that
		// never saved the setting starts with it on.
		if (isBarometerAvailable) {
			sbBarometer.setEnabled(true);
			// Get Barometer sensor settings
			if(PrefUtils.getBoolean(activity, R.string.settings_barometer_enabled_key, isBarometerAvailable)) {
				// In every switch on this screen progress 0 means on and 100 means off. The
				// background drawable is swapped to match, the same way onProgressChanged does it.
				sbBarometer.setProgress(0);
				sbBarometer.setBackgroundResource(R.drawable.seek_on);
			} else {
				sbBarometer.setProgress(100);
				sbBarometer.setBackgroundResource(R.drawable.seek_off);
			}
		} else {
			lblBarometer.setVisibility(View.VISIBLE);
			sbBarometer.setVisibility(View.GONE);			
			// Writing false keeps the stored setting off on a device without a barometer, whatever
			// was stored before.
			PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, false);
		}
		
		// Get GPS accuracy settings
		int prevGpsAccuracy = PrefUtils.getInt(activity, R.string.min_required_accuracy_key, 15);
		// valuesGps holds display labels for the current unit system, and
		// min_required_accuracy_values holds the stored numbers. They are matched by index, so
		// both must list the options in the same order.
		String[] valuesGps = StringUtils.getMinRequiredAccuracyOptions(activity, measureUnits);
		
		// Each entry is parsed with Integer.valueOf, so the array must hold integer text. When the
		// stored accuracy equals the entry at index 2, for example, the label shows valuesGps[2]
		// and the loop ends.
		for (int i = 0; i < getResources().getStringArray(R.array.min_required_accuracy_values).length; i++) {
			if(Integer.valueOf(getResources().getStringArray(R.array.min_required_accuracy_values)[i]) == prevGpsAccuracy) {
				lblChosenGpsAccuracy.setText(valuesGps[i]);
				break;
			}
			// Default label until a matching value is found
			lblChosenGpsAccuracy.setText(valuesGps[15]);
		}
		
		// Get TTS settings
		int prevTtsValue = PrefUtils.getInt(activity, R.string.voice_frequency_key, 600);
		// labelsTTS and valuesTTS are matched by index in the same way as the GPS arrays.
		String[] labelsTTS = StringUtils.getFrequencyOptions(activity, measureUnits);
		String[] valuesTTS = getResources().getStringArray(R.array.frequency_values);
		
		// Tells the fallback below whether any entry matched the stored frequency.
		boolean isValueTTSFound = false;
		
		for (int i = 0; i < valuesTTS.length; i++) {
			if(Integer.valueOf(valuesTTS[i]) == prevTtsValue) {
				lblTTSFrequency.setText(labelsTTS[i]);
				isValueTTSFound = true;
				break;
			}
		}
		
		// Reached when the stored frequency is in no entry of frequency_values. The label falls
		// back to 600, which is written back and flags the profile as changed. The string "600"
		// must be one of the array's values for the index lookup to work.
		if (!isValueTTSFound) {
			lblTTSFrequency.setText(labelsTTS[Arrays.asList(valuesTTS).indexOf("600")]);
			prevTtsValue = 600;
			PrefUtils.setInt(activity, R.string.voice_frequency_key, prevTtsValue);
			// Mark the user profile as changed
            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
		}
				
		// Get Energy saver settings
		boolean prevEnergySaverValue = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
		// Energy saver is on when the key was never stored, because its default here is true.
		if(prevEnergySaverValue) {
			sbEnergySaver.setProgress(0);
			sbEnergySaver.setBackgroundResource(R.drawable.seek_on);
		} else {
			sbEnergySaver.setProgress(100);
			sbEnergySaver.setBackgroundResource(R.drawable.seek_off);
		}
		
		// Get longer countdown settings
		boolean prevLongerCountdownValue = PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false);
		// Longer countdown, like auto pause and auto stop below, is off when the key was never
		// stored.
		if(prevLongerCountdownValue) {
			sbLongerCountdown.setProgress(0);
			sbLongerCountdown.setBackgroundResource(R.drawable.seek_on);
		} else {
			sbLongerCountdown.setProgress(100);
			sbLongerCountdown.setBackgroundResource(R.drawable.seek_off);
		}
				
		// Get Auto Pause settings
		boolean prevAutoPauseValue = PrefUtils.getBoolean(activity, R.string.settings_auto_pause_enabled_key, false);
		if(prevAutoPauseValue) {
			sbAutoPause.setProgress(0);
			sbAutoPause.setBackgroundResource(R.drawable.seek_on);
		} else {
			sbAutoPause.setProgress(100);
			sbAutoPause.setBackgroundResource(R.drawable.seek_off);
		}
		
		// Get Auto Stop settings
		boolean prevAutoStopValue = PrefUtils.getBoolean(activity, R.string.settings_auto_stop_enabled_key, false);
		if(prevAutoStopValue) {
			sbAutoStop.setProgress(0);
			sbAutoStop.setBackgroundResource(R.drawable.seek_on);
		} else {
			sbAutoStop.setProgress(100);
			sbAutoStop.setBackgroundResource(R.drawable.seek_off);
		}
		
		// Get popup settings
		boolean prevPoupValue = PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true);
		// Popups are on when the key was never stored.
		if(prevPoupValue) {
			sbEnablePopup.setProgress(0);
			sbEnablePopup.setBackgroundResource(R.drawable.seek_on);				
		} else {
			sbEnablePopup.setProgress(100);
			sbEnablePopup.setBackgroundResource(R.drawable.seek_off);				
		}
		
		// Fetch username for Account info
		String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
		
		// An empty stored username hides the whole account block, including the account info
		// entry.
		if(username.isEmpty()) {
			RelativeLayout layAccountInfo = (RelativeLayout) findViewById(R.id.aSettings_layAccountInfoContainer);
			layAccountInfo.setVisibility(View.GONE);
		} else {
			TextView lblCurrentAccount = (TextView) findViewById(R.id.aSettings_lblCurrentAccount);
			lblCurrentAccount.setText(getString(R.string.settings_currently_logged_in_as) + " " + username);
		}
		
		// Fetch the version name of the APK (debug or user API)
		String currentVersion = SystemUtils.getPackageInfo(this).versionName;
		
		if ("http://www.portal.example/sport/en/api/3".contains("devel")) {
			currentVersion += " (Devel)";
		}
		
		// getString reads the label text, and the version name is appended to it with no
		// separator.
		TextView lblAppVersion = (TextView) findViewById(R.id.aSettings_AppVersion);
		lblAppVersion.setText(getString(R.string.application_version) + currentVersion);
				
		// Set up settings depending on the account level
		if(accountLevel >= 2) {
			// Level 2 or higher unlocks every paid option: last position, power sensors, auto sync
			// and power in the tachimeter. For each one the paid banner is hidden and the stored
			// value is loaded.
			rlayPayLastPosition.setVisibility(View.GONE);
			sbEnableLastPosition.setVisibility(View.VISIBLE);
			sbEnableLastPosition.setEnabled(true);
			
			// Get last position settings
	     	boolean prevLastPositionValue = PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false);

			if (prevLastPositionValue) {
				sbEnableLastPosition.setProgress(0);
				sbEnableLastPosition.setBackgroundResource(R.drawable.seek_on);
			} else {
				sbEnableLastPosition.setProgress(100);
				sbEnableLastPosition.setBackgroundResource(R.drawable.seek_off);
			}
			
			// Show power sensors
			layPayPowerMeter.setVisibility(View.GONE);
			layAntPlusChoicePower.setVisibility(View.VISIBLE);
			
			// A stored ANT+ power device number of 0 means no power sensor is paired; the clear
			// handler and the lower account levels write 0.
			if(PrefUtils.getInt(activity, R.string.ant_plus_power_sensor_number_key,0) == 0) {
				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
			}
			else {
				lblChosenAntPlusPower.setText(R.string.settings_sensor_coupled);
			}
			
			layBltLEChoicePower.setVisibility(View.VISIBLE);
			// The clear handlers and lower account levels store the not-available text as the LE
			// power address. An address equal to that text means no LE power sensor is set. At
			// this level this result replaces the LE power label set in the Bluetooth block above.
			if(PrefUtils.getString(activity, R.string.bluetooth_le_power_sensor_address_key,
					getResources().getString(R.string.various_not_available_long)).equals(
					getResources().getString(R.string.various_not_available_long))) {
				lblChosenBltLEPower.setText(R.string.various_not_available_long);
			}
			else {
				lblChosenBltLEPower.setText(R.string.settings_sensor_coupled);
			}

			// Enable automatic sync between tablet and portal
			rlayPayAutoSync.setVisibility(View.GONE);
			sbAutoSync.setVisibility(View.VISIBLE);
			sbAutoSync.setEnabled(true);
			// Auto sync is on when the key was never stored.
			boolean prevAutoSyncValue = PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
			if(prevAutoSyncValue) {
				sbAutoSync.setProgress(0);
				sbAutoSync.setBackgroundResource(R.drawable.seek_on);
			} else {
				sbAutoSync.setProgress(100);
				sbAutoSync.setBackgroundResource(R.drawable.seek_off);
			}
						
			rbtPower.setEnabled(true);
			rlayPayPower.setVisibility(View.GONE);
			// True shows heart rate in the tachimeter and false shows power. The two radio buttons
			// are set to opposite states.
			boolean prevTachimeterValue = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
			rbtHeart.setChecked(prevTachimeterValue);
			rbtPower.setChecked(!prevTachimeterValue);
		} else if(accountLevel >= 1) {
			// Level 1 keeps last position and auto sync but not power. Each time the screen opens
			// it deletes any stored power sensor and shows the pay banners.
			rlayPayLastPosition.setVisibility(View.GONE);
			sbEnableLastPosition.setVisibility(View.VISIBLE);
			sbEnableLastPosition.setEnabled(true);
			
			// Get last position settings
	     	if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)) {
				sbEnableLastPosition.setProgress(0);
				sbEnableLastPosition.setBackgroundResource(R.drawable.seek_on);
			} else {
				sbEnableLastPosition.setProgress(100);
				sbEnableLastPosition.setBackgroundResource(R.drawable.seek_off);
			}
	     	
	     	layPayPowerMeter.setVisibility(View.VISIBLE);
	     	// Disable Power meter settings and remove sensor preference
			layAntPlusChoicePower.setVisibility(View.GONE);
			// Hiding the clear button stops the user from reaching the power clear handler at this
			// level; the power settings are reset just below instead.
			imgClearPowerPreference.setVisibility(View.GONE);
			PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key,0);
			PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key,false);
			
			layBltLEChoicePower.setVisibility(View.GONE);
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
					getResources().getString(R.string.various_not_available_long));
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
					getResources().getString(R.string.various_not_available_long));
			// Power protocol 0 matches what onClick_imgClearPowerPreference writes, so nothing
			// else reads a stale power sensor.
			PrefUtils.setInt(activity,R.string.protocol_power_connection_key,0);
			
			// Enable automatic sync between tablet and portal
			sbAutoSync.setEnabled(true);
			sbAutoSync.setVisibility(View.VISIBLE);
			rlayPayAutoSync.setVisibility(View.GONE);
			if(PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true)) {
				sbAutoSync.setProgress(0);
				sbAutoSync.setBackgroundResource(R.drawable.seek_on);
			}
			else {
				sbAutoSync.setProgress(100);
				sbAutoSync.setBackgroundResource(R.drawable.seek_off);
			}
			
			// Power cannot be picked, and the stored tachimeter choice is forced back to heart
			// rate.
			rbtPower.setEnabled(false);
			rlayPayPower.setVisibility(View.VISIBLE);
			PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
			rbtHeart.setChecked(true);
			rbtPower.setChecked(false);
		} else if(accountLevel >= 0) {
			// Level 0 turns last position off and removes power sensors. It still keeps auto sync,
			// loaded from its stored value.
			sbEnableLastPosition.setVisibility(View.GONE);
			PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, false);
			rlayPayLastPosition.setVisibility(View.VISIBLE);
			
			// Remove Power meter settings
			layPayPowerMeter.setVisibility(View.VISIBLE);
			
			layAntPlusChoicePower.setVisibility(View.GONE);
			imgClearPowerPreference.setVisibility(View.GONE);
			PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key,0);
			PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key,false);
			
			layBltLEChoicePower.setVisibility(View.GONE);
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
					getResources().getString(R.string.various_not_available_long));
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
					getResources().getString(R.string.various_not_available_long));
			PrefUtils.setInt(activity,R.string.protocol_power_connection_key,0);
			
			// Enable automatic sync between tablet and portal
			sbAutoSync.setEnabled(true);
			sbAutoSync.setVisibility(View.VISIBLE);
			rlayPayAutoSync.setVisibility(View.GONE);
			if(PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true)) {
				sbAutoSync.setProgress(0);
				sbAutoSync.setBackgroundResource(R.drawable.seek_on);
			}
			else {
				sbAutoSync.setProgress(100);
				sbAutoSync.setBackgroundResource(R.drawable.seek_off);
			}
			
			rbtPower.setEnabled(false);
			rlayPayPower.setVisibility(View.VISIBLE);
			PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
			rbtHeart.setChecked(true);
			rbtPower.setChecked(false);
		} else {
			// Without account
			sbEnableLastPosition.setVisibility(View.GONE);
			// Without an account, every paid option is off. This path also writes false for auto
			// sync, which the other levels leave as stored.
			PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, false);
			rlayPayLastPosition.setVisibility(View.VISIBLE);
			
			// Remove Power meter settings
			layPayPowerMeter.setVisibility(View.VISIBLE);
			
			layAntPlusChoicePower.setVisibility(View.GONE);
			imgClearPowerPreference.setVisibility(View.GONE);
			PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key,0);
			PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key,false);
			
			layBltLEChoicePower.setVisibility(View.GONE);
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
					getResources().getString(R.string.various_not_available_long));
			PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
					getResources().getString(R.string.various_not_available_long));
			PrefUtils.setInt(activity,R.string.protocol_power_connection_key,0);
			
			// Disable automatic sync between tablet and portal
			sbAutoSync.setEnabled(false);
			sbAutoSync.setVisibility(View.GONE);
			rlayPayAutoSync.setVisibility(View.VISIBLE);
			// The stored value is reset and not just hidden, so other code that reads the key sees
			// auto sync off.
			PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, false);
			
			rbtPower.setEnabled(false);
			rlayPayPower.setVisibility(View.VISIBLE);
			PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
			rbtHeart.setChecked(true);
			rbtPower.setChecked(false);
		}
		
		// Select speed or pace reporting based on shared preference
		boolean prevTtsDataValue = PrefUtils.getBoolean(activity, R.string.report_speed_key, true);
		// True reports speed and false reports pace. The default is speed.
		if(prevTtsDataValue) {
			rbtSpeed.setChecked(true);
			rbtPace.setChecked(false);
		} else {
			rbtSpeed.setChecked(false);
			rbtPace.setChecked(true);
		}
		
		// Set the speed from cadence sensor checkbox based on shared preference value
		boolean isSpeedFromCadenceSensor = PrefUtils.getBoolean(activity, R.string.speed_from_cadence_sensor_key, false);
		// This is set before its listener is attached, so loading the value does not write it
		// back.
		cbSpeedChoice.setChecked(isSpeedFromCadenceSensor);
		
		// Compute the wheel size from the stored circumference
		float circumference = PrefUtils.getFloat(activity, R.string.wheel_size_key, 2104);
		// The stored float is treated as a circumference, and dividing it by π gives the size
		// shown. For example, the default 2104 gives 2104 / 3.1416 ≈ 669.7, which rounds to 670.
		int wheelSize = (int) Math.round(circumference / Math.PI);
	
		lblWheelSize.setText(StringUtils.formatWheelSize(activity, wheelSize, measureUnits));

		// The wheel size row matters only when speed comes from the cadence sensor. The checkbox
		// listener below shows or hides the row again.
		if (!isSpeedFromCadenceSensor) {
			layWheelSize.setVisibility(View.GONE);
		}
		
		// Radio button padding depends on the Android version
		int px;
		// Converts dp to pixels with the density ratio densityDpi / 160. At 320 dpi, 15 dp gives
		// 30 px on API 17 and up, and the older 40 dp gives 80 px.
		if (sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {			
			px = Math.round(15*(activity.getResources().getDisplayMetrics().densityDpi/160f));
		} else {
			px = Math.round(40*(activity.getResources().getDisplayMetrics().densityDpi/160f));
		}
		
		// Only the left padding changes. Top, right and bottom are copied from one button of each
		// group, so both buttons in a group match.
		rbtPower.setPadding(px, rbtHeart.getPaddingTop(),
				rbtHeart.getPaddingRight(), rbtHeart.getPaddingBottom());
		rbtHeart.setPadding(px, rbtHeart.getPaddingTop(),
				rbtHeart.getPaddingRight(), rbtHeart.getPaddingBottom());
		rbtSpeed.setPadding(px, rbtPace.getPaddingTop(),
				rbtPace.getPaddingRight(), rbtPace.getPaddingBottom());
		rbtPace.setPadding(px, rbtPace.getPaddingTop(),
				rbtPace.getPaddingRight(), rbtPace.getPaddingBottom());
		
		// Attached after rbtHeart and rbtPower were set above, so only user choices write the
		// preference and mark the profile as changed.
		rdgTachimeter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
	        public void onCheckedChanged(RadioGroup group, int checkedId) {
	            // The checked id is resolved to its view and compared by reference with each
	            // button field.
	            if(rbtPower == (RadioButton)findViewById(checkedId)) {
	            	PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, false);
	            } else if (rbtHeart == (RadioButton)findViewById(checkedId)){
	            	PrefUtils.setBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
	            }
	            
	            // Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
	        }
	    });
		
		// Same pattern as the tachimeter group: the checked button decides report_speed_key, and
		// any change flags the profile.
		rdgSpeedOrPace.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
	        public void onCheckedChanged(RadioGroup group, int checkedId) {
	            if(rbtSpeed == (RadioButton)findViewById(checkedId)) {
	            	PrefUtils.setBoolean(activity, R.string.report_speed_key, true);
	            } else if (rbtPace == (RadioButton)findViewById(checkedId)){
	            	PrefUtils.setBoolean(activity, R.string.report_speed_key, false);
	            }

	            // Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
	        }
	    });
		
		// Writes the stored flag and toggles the wheel size row together, so the row stays in step
		// with the setting.
		cbSpeedChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if(isChecked) {
            		PrefUtils.setBoolean(activity, R.string.speed_from_cadence_sensor_key, true);
            		layWheelSize.setVisibility(View.VISIBLE);
            	}
            	else {
            		PrefUtils.setBoolean(activity, R.string.speed_from_cadence_sensor_key, false);
            		layWheelSize.setVisibility(View.GONE);
            	}
            }
        });   
    }
	
	
    @Override
	protected void onResume() {
		super.onResume();
		// Fetched again because Bluetooth may have been turned on or off while the activity was
		// paused.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// In case there is no Bluetooth support or Bt 4 was turned off:
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// Drops stale scan results and resets the three LE labels, the same as in onCreate
			// when Bluetooth is off.
			BLTLEList = new ArrayList<BluetoothDevice>();
        	lblChosenBltLEHRM.setText(R.string.various_not_available_long);
			lblChosenBltLECadence.setText(R.string.various_not_available_long);
			lblChosenBltLEPower.setText(R.string.various_not_available_long);
		} else {
			// The flag is cleared before scanning, so only the first resume after the pairing
			// button restarts the scan.
			if(isGoneToBt4Settings) {
				isGoneToBt4Settings = false;
				startScanning();
			}
		}
	}
	
	
    @Override
	protected void onPause() {
		super.onPause();
		// Stopping here keeps a scan from running while the screen is not shown. A stop still
		// queued in mHandler then finds mScanning false and does nothing.
		if(mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Each plugin handle is released and set to null so the ANT+ channels are freed when the
		// screen is destroyed.
		if(bcPcc != null) {
			bcPcc.releaseAccess();
			bcPcc = null;
		}
		if(hrPcc != null) {
			hrPcc.releaseAccess();
			hrPcc = null;	
	    }
		if(pwrPcc != null) {
			pwrPcc.releaseAccess();
			pwrPcc = null;	
	    }
		 
		super.onDestroy();
	}
	
	
	@Override 
	public void onBackPressed() {
		// Back goes through backActivity, which opens MainActivity, instead of the default back
		// behaviour.
		backActivity();
	}
	
	
	private void backActivity() {
		// Redirect to main content
		Intent intent = new Intent(activity, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The empty menu leaves the action bar with only the up arrow.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Every item, including the up arrow enabled in onCreate, leaves for MainActivity.
		backActivity();
		return false;
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {

		// Turns each bar into a two-state switch. A user move below 50 snaps to 0 (on), and 50 or
		// more snaps to 100 (off). For example, a move to 30 gives progress 0, seek_on and true; a
		// move to 70 gives 100, seek_off and false. The setProgress calls here and in onCreate
		// arrive with fromUser false, which matches neither branch.
		if (progress < 50 && fromUser) {
			seekBar.setProgress(0);
			seekBar.setBackgroundResource(R.drawable.seek_on);
			if (seekBar == sbBarometer) {
				PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, true);
			} else if (seekBar == sbAutoPause) {
				PrefUtils.setBoolean(activity, R.string.settings_auto_pause_enabled_key, true);
			} else if (seekBar == sbAutoStop) {
				// Of these switches, only auto stop and auto sync also mark the user profile as
				// changed.
				PrefUtils.setBoolean(activity, R.string.settings_auto_stop_enabled_key, true);
				// Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
			} else if (seekBar == sbAutoSync) {
				PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
				// Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
			} else if (seekBar == sbEnablePopup) {
				PrefUtils.setBoolean(activity, R.string.settings_popup_enabled_key, true);
			} else if (seekBar == sbEnableLastPosition) {
				PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, true);
			} else if(seekBar == sbLongerCountdown) {
				PrefUtils.setBoolean(activity, R.string.settings_longer_countdown_enabled_key, true);
			} else if(seekBar == sbEnergySaver) {
				PrefUtils.setBoolean(activity, R.string.settings_energy_saver_enabled_key, true);
			}
		} else if (progress >= 50 && fromUser) {
			// The same bar-to-key mapping as the branch above, here with false for the off
			// position.
			seekBar.setProgress(100);
			seekBar.setBackgroundResource(R.drawable.seek_off);
			if (seekBar == sbBarometer) {
				PrefUtils.setBoolean(activity, R.string.settings_barometer_enabled_key, false);
			} else if (seekBar == sbAutoPause) {
				PrefUtils.setBoolean(activity, R.string.settings_auto_pause_enabled_key, false);
			} else if (seekBar == sbAutoStop) {
				PrefUtils.setBoolean(activity, R.string.settings_auto_stop_enabled_key, false);
				// Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
			} else if (seekBar == sbAutoSync) {
				PrefUtils.setBoolean(activity, R.string.settings_auto_sync_enabled_key, false);
				// Mark the user profile as changed
	            PrefUtils.setBoolean(activity, R.string.settings_profile_user_changed_key, true);
			} else if (seekBar == sbEnablePopup) {
				PrefUtils.setBoolean(activity, R.string.settings_popup_enabled_key, false);
			} else if (seekBar == sbEnableLastPosition) {
				PrefUtils.setBoolean(activity, R.string.settings_last_position_enabled_key, false);
			} else if(seekBar == sbLongerCountdown) {
				PrefUtils.setBoolean(activity, R.string.settings_longer_countdown_enabled_key, false);
			} else if(seekBar == sbEnergySaver) {
				PrefUtils.setBoolean(activity, R.string.settings_energy_saver_enabled_key, false);
			}
		}
	}

	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	
	// Each result is added on the main thread, and the contains check keeps one entry per device even
	// when a device advertises many times during the scan.
	private LeScanCallback getLeScanCallback() {
		return new LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, 
            		             final byte[] scanRecord) {
                // The add is posted to the UI thread. BluetoothDevice.equals compares hardware
                // addresses, so contains finds a device already in the list.
                runOnUiThread(new Runnable() {
                	@Override
                    public void run() {
                		if (!BLTLEList.contains(device)) BLTLEList.add(device);																	
                    }
                });
            }
        };
	}
	
	
	// Called from onResume after the pairing button. It creates the callback if onCreate did not,
	// then stops and starts the scan so both the scan and its 15-second timer start over. In
	// onResume it runs only after the adapter was found non-null and enabled.
	final void startScanning() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.isEnabled()) {
			if(mLeScanCallback == null) mLeScanCallback = getLeScanCallback();
			stopSearchingBT4();
			startSearchingBT4();
		}
	}
	
	
    // The auto-stop timer is rearmed even when a scan is already running, which makes the 15
    // seconds count from this call.
    private void startSearchingBT4() {
		if(mBluetoothAdapter != null && mLeScanCallback != null) {
			if(!mScanning) {
		        mScanning = true;
		        mBluetoothAdapter.startLeScan(mLeScanCallback);
			}					
			launchAutostopSearchLE();
		}
	}
    
    
    // Does nothing without an adapter or callback, or when no scan is running. This lets the
    // delayed stop fire after onPause without harm.
    private void stopSearchingBT4() {
		if(mBluetoothAdapter != null && mLeScanCallback != null) {
			if(mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		    }
		}
	}
	
    
	// Arms the timer that ends the scan after SCAN_PERIOD. Callers here run on the main thread, so
	// the new Handler belongs to its Looper, and the stop posted from the worker thread runs on
	// the main thread.
	private void launchAutostopSearchLE() {
		// Any stop still pending from an earlier scan is removed, so an old timer cannot end a
		// newer scan early.
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
		mHandler = new Handler();
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopSearchingBT4();		
					}
	        	}, SCAN_PERIOD);
	        }
		}).start();
	}
		
	
	// Pairs an ANT+ cadence sensor through the plugin's own search screen. The result callback
	// stores the sensor in preferences, and the state callback tracks the live handle.
	private void startAntPlusCadenceSensor() {
		// Release any previously acquired access to the Cadence Ant+ Sensor 
        // in case it was previously paired:
        if(bcPcc != null) {
        	bcPcc.releaseAccess();
        	bcPcc = null;
        }
        
        lblChosenAntPlusCadence.setText(R.string.sensor_state_connecting);
        
        // Open the Ant+ connection manager and ask for user on-screen input
        // in order to search and connect for new compatible Ant+ Cadence 
        // Sensors
        AntPlusBikeCadencePcc.requestAccess(this, this, true, -1, new IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
		//Handle the result, connecting to events on success or reporting failure to user.
			@Override
			public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, 
				DeviceState initialDeviceState) {                                   
				// Only SUCCESS changes preferences. Every other result resets the label and shows
				// the failure toast, and DEPENDENCY_NOT_INSTALLED also opens AntSupportDialog.
				switch(resultCode) {
        			case SUCCESS:
        				bcPcc = result;
        				
        				// Stores the device number, the connected flag and cadence protocol code
        				// 3. onCreate reads code 3 to show the coupled label on the next visit.
        				PrefUtils.setInt(activity, R.string.ant_plus_cadence_sensor_number_key,
        						result.getAntDeviceNumber());
        				PrefUtils.setBoolean(activity,R.string.protocol_ant_plus_cadence_connected_key,true);
        				PrefUtils.setInt(activity, R.string.protocol_cadence_connection_key,3);
        				
        				lblChosenAntPlusCadence.setText(R.string.sensor_state_connected);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_connected, Toast.LENGTH_SHORT).show();
        				Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);
        				break;
        			case USER_CANCELLED:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case CHANNEL_NOT_AVAILABLE:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case OTHER_FAILURE:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case DEPENDENCY_NOT_INSTALLED:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				// Shown only when the plugin reports a missing dependency; the label and
        				// toast are handled as for the other failures.
        				new AntSupportDialog(activity).show();
        				break;
        			case UNRECOGNIZED:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			default:
        				lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cadence_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        		}
        		
        	}
        }, new IDeviceStateChangeReceiver() {
        	@Override
        	public void onDeviceStateChange(final DeviceState newDeviceState) {
        		// The label is a view, so the update is posted to the UI thread.
        		runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	// The handle may be null here, either before SUCCESS has stored it or
                    	// after a DEAD state cleared it; the guard avoids calling getDeviceName on
                    	// null.
                    	if (bcPcc == null) return;
                    	lblChosenAntPlusCadence.setText("STATO DISPOSITIVO CAMBIATO " + 
				   				bcPcc.getDeviceName() + ": " + newDeviceState.toString());	                        	
                    	Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + 
			   				bcPcc.getDeviceName() + ": " + newDeviceState.toString());
                        	
                        	// Do different things on a disconnect (e.g. disable controls that 
                        	// require an ANT connection)
                        	if(newDeviceState == DeviceState.DEAD) {
                        		// A dead device's handle is dropped, so onDestroy and the next
                        		// pairing do not release it again.
                        		bcPcc = null;
                        	}
                    }
			    });
            }
        });
	}
	
	
	// Same flow as the cadence pairing, but a success stores the ANT+ heart device number and HRM
	// protocol code 3.
	private void startAntPlusHeartSensor() {
        // Release any previously acquired access to the Heart Rate Ant+ Sensor 
        // in case it was previously paired:
        if(hrPcc != null) {
        	hrPcc.releaseAccess();
        	hrPcc = null;
        }
        
        lblChosenAntPlusHRM.setText(R.string.sensor_state_connecting);
        
        // Open the Ant+ connection manager and ask for user on-screen input
        // in order to search and connect for new compatible Ant+ Heart rate
        // Sensors
        AntPlusHeartRatePcc.requestAccess(this, this, true, -1, new IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
		//Handle the result, connecting to events on success or reporting failure to user.
			@Override
			public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, 
				DeviceState initialDeviceState) {                                   
				switch(resultCode) {
        			case SUCCESS:
        				hrPcc = result;
        				
        				// Writes the same keys that onClick_imgClearHRMPreference resets.
        				PrefUtils.setInt(activity,R.string.ant_plus_heart_sensor_number_key,
        						result.getAntDeviceNumber());
        				PrefUtils.setBoolean(activity,R.string.protocol_ant_plus_heart_connected_key,true);
        				PrefUtils.setInt(activity, R.string.protocol_hrm_connection_key,
        						3);
        				
        				lblChosenAntPlusHRM.setText(R.string.sensor_state_connected);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_connected, Toast.LENGTH_SHORT).show();
        				Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);
        				break;
        			case USER_CANCELLED:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case CHANNEL_NOT_AVAILABLE:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case OTHER_FAILURE:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case DEPENDENCY_NOT_INSTALLED:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				new AntSupportDialog(activity).show();
        				break;
        			case UNRECOGNIZED:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			default:
        				lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_cardio_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        		}
        		
        	}
        }, new IDeviceStateChangeReceiver() {
        	@Override
        	public void onDeviceStateChange(final DeviceState newDeviceState) {
        		// This callback only logs and clears the handle and touches no view, so it does
        		// not post to the UI thread.
        		Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + 
			   				(hrPcc != null ? hrPcc.getDeviceName() : "") + ": " + newDeviceState.toString());
                        	
                        	// Do different things on a disconnect (e.g. disable controls that 
                        	// require an ANT connection)
                        	if(newDeviceState == DeviceState.DEAD) {
                        		hrPcc = null;
                        	}        		
            }
        });
	}
	
	
	// Same flow as the other ANT+ pairings, for power sensors. It can be reached only when the
	// ANT+ power row is visible, which onCreate allows at account level 2 or higher.
	private void startAntPlusPowerSensor() {
        // Release any previously acquired access to the Power Ant+ Sensor 
        // in case it was previously paired:
        if(pwrPcc != null) {
        	pwrPcc.releaseAccess();
        	pwrPcc = null;
        }
        
        lblChosenAntPlusPower.setText(R.string.sensor_state_connecting);
        
        // Open the Ant+ connection manager and ask for user on-screen input
        // in order to search and connect for new compatible Ant+ Power 
        // Sensors
        AntPlusBikePowerPcc.requestAccess(this, this, true, -1, new IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
		//Handle the result, connecting to events on success or reporting failure to user.
			@Override 
			public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, 
				DeviceState initialDeviceState) {                                   
				switch(resultCode) {
        			case SUCCESS:
        				pwrPcc = result;
        				
        				// A non-zero device number here makes onCreate show the ANT+ power label
        				// as coupled.
        				PrefUtils.setInt(activity,R.string.ant_plus_power_sensor_number_key,
        						result.getAntDeviceNumber());
        				PrefUtils.setBoolean(activity,R.string.protocol_ant_plus_power_connected_key,true);
        				PrefUtils.setInt(activity, R.string.protocol_power_connection_key,
        						3);
        				
        				lblChosenAntPlusPower.setText(R.string.sensor_state_connected);
        				Toast.makeText(activity, R.string.aSettings_toast_power_connected, Toast.LENGTH_SHORT).show();
        				Log.d(TAG, "Connesso " + result.getDeviceName() + " (num: " + result.getAntDeviceNumber() + "): " + initialDeviceState);
        				break;
        			case USER_CANCELLED:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case CHANNEL_NOT_AVAILABLE:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case OTHER_FAILURE:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			case DEPENDENCY_NOT_INSTALLED:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				new AntSupportDialog(activity).show();
        				break;
        			case UNRECOGNIZED:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        			default:
        				lblChosenAntPlusPower.setText(R.string.various_not_available_long);
        				Toast.makeText(activity, R.string.aSettings_toast_power_not_connected, Toast.LENGTH_SHORT).show();
        				break;
        		}
        		
        	}
        }, new IDeviceStateChangeReceiver() {
        	@Override
        	public void onDeviceStateChange(final DeviceState newDeviceState) {
				Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + 
		   				(pwrPcc != null ? pwrPcc.getDeviceName() : "") + ": " + newDeviceState.toString());
				
                	// As with heart rate, a DEAD state only drops the handle and leaves the stored
                	// preferences unchanged.
                	if(newDeviceState == DeviceState.DEAD) {
                		pwrPcc = null;
                	}
            }
        });
	}
	
	
	/**
	 * Show the dialog to buy the paid content
	 * @param v The view
	 */
	public void onClick_rlayPayGeneric(View v) {
		// Shared by every pay banner on the screen; each one opens the same PayDialog with
		// argument 1.
		new PayDialog(activity, 1).show();
	}
	
	
	/**
	 * Show the paired Bluetooth HRM sensors list to choose one
	 * @param v The view
	 */
	public void onClick_layDeviceChoiceHRM(View v) {
    	// The chooser handlers share this pattern. Any fragment already tagged "dialog" is removed
    	// in the same transaction that shows the new one, so only one such fragment exists, and
    	// the transaction is recorded on the back stack.
    	FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeviceTypeDialog deviceTypeDialog = new DeviceTypeDialog();
        deviceTypeDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Show the Bluetooth LE sensors list to choose an HRM sensor
	 * @param v The view
	 */
	public void onClick_layBltLEChoiceHRM(View v) {
    	FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        // passData runs before show and copies the names and addresses out of BLTLEList now.
        // Devices found later appear only when the dialog is opened again.
        myDeviceLETypeDialog.passData(BLTLEList, HRM_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Search and connect an Ant+ heart rate sensor
	 * @param v The view
	 */
	public void onClick_layAntPlusChoiceHRM(View v) {
		// Starts the ANT+ heart rate search; the result arrives later in the callbacks set up by
		// startAntPlusHeartSensor.
		startAntPlusHeartSensor();       
	}
	
	
	/**
	 * Show the Bluetooth LE sensors list to choose a cadence sensor
	 * @param v The view
	 */
	public void onClick_layBltLEChoiceCadence(View v) {
    	FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        myDeviceLETypeDialog.passData(BLTLEList, CADENCE_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Show the Bluetooth LE sensors list to choose a power sensor
	 * @param v The view
	 */
	public void onClick_layBltLEChoicePowerSensor(View v) {
    	FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DeviceLETypeDialog myDeviceLETypeDialog = new DeviceLETypeDialog();
        // The power chooser works like the HRM and cadence ones; only the selection code differs.
        myDeviceLETypeDialog.passData(BLTLEList, POWER_SELECTION);
        myDeviceLETypeDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Search and connect an Ant+ cadence sensor
	 * @param v The view
	 */
	public void onClick_layAntPlusChoiceCadence(View v) {
		startAntPlusCadenceSensor();
	}
	
	
	/**
	 * Delete the external HRM sensor number and address from preferences
	 * @param v The view
	 */
	public void onClick_imgClearHRMPreference(View v) {
		// Resets all three HRM labels and the stored data for every protocol. Protocol 0 puts
		// onCreate in its not-available branch. The not-available text is stored as the address
		// and name, the same way onCreate resets power sensors.
		lblChosenAntPlusHRM.setText(R.string.various_not_available_long);
		lblChosenBltLEHRM.setText(R.string.various_not_available_long);
		lblChosenDeviceModelHRM.setText(R.string.various_not_available_long);
		PrefUtils.setInt(activity, R.string.protocol_hrm_connection_key,0);
		PrefUtils.setString(activity, R.string.bluetooth_hrm_sensor_address_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setString(activity, R.string.bluetooth_hrm_sensor_name_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setInt(activity, R.string.ant_plus_heart_sensor_number_key, 0);
		PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_heart_connected_key,false);
	}
	
	
	/**
	 * Delete the external cadence sensor number and address from preferences
	 * @param v The view
	 */
	public void onClick_imgClearCadencePreference(View v) {
		// Cadence counterpart of the HRM clear; both protocols' stored data are reset together.
		lblChosenAntPlusCadence.setText(R.string.various_not_available_long);
		lblChosenBltLECadence.setText(R.string.various_not_available_long);
		
		PrefUtils.setInt(activity, R.string.protocol_cadence_connection_key,0);
		PrefUtils.setString(activity, R.string.bluetooth_le_cadence_sensor_address_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setString(activity, R.string.bluetooth_le_cadence_sensor_name_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setInt(activity, R.string.ant_plus_cadence_sensor_number_key, 0);
		PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_cadence_connected_key,false);
	}
	
	
	/**
	 * Delete the external power sensor number and address from preferences
	 * @param v The view
	 */
	public void onClick_imgClearPowerPreference(View v) {
		// Resets both power sensor paths. It writes the same values onCreate writes for account
		// levels below 2.
		lblChosenAntPlusPower.setText(R.string.various_not_available_long);
		lblChosenBltLEPower.setText(R.string.various_not_available_long);
		
		PrefUtils.setInt(activity, R.string.protocol_power_connection_key,0);
		PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_address_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setString(activity, R.string.bluetooth_le_power_sensor_name_key,
				getResources().getString(R.string.various_not_available_long));
		PrefUtils.setInt(activity, R.string.ant_plus_power_sensor_number_key, 0);
		PrefUtils.setBoolean(activity, R.string.protocol_ant_plus_power_connected_key,false);
	}
	
	
	/**
	 * Open a dialog to choose wheel size
	 * @param v The view
	 */
	public void onClick_layWheelSizeInsert(View v) {
		// Same dialog pattern; WheelSizeDialog reads the unit system when it builds its view.
		FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        WheelSizeDialog wheelSizeDialog = new WheelSizeDialog();
		wheelSizeDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Search and connect an Ant+ power sensor
	 * @param v The view
	 */
	public void onClick_layAntPlusChoicePower(View v) {
		startAntPlusPowerSensor();
	}
	
	
	/**
	 * Show all possible TTS frequency options and keep updated preferences
	 * @param v
	 */
	public void onClick_layTTSFrequency(View v) {
		// Same dialog pattern; the list items come from StringUtils.getFrequencyOptions.
		FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        TTSFrequencyDialog ttsFrequencyDialog = new TTSFrequencyDialog();
		ttsFrequencyDialog.show(ft, "dialog");
	}
	
	
	/**
	 * Show all possible GPS accuracy options and keep updated preferences
	 * @param v
	 */
	public void onClick_layGpsAccuracy(View v) {
		// Same dialog pattern for the GPS accuracy choice.
		FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GpsAccuracyDialog gpsAccuracyDialog = new GpsAccuracyDialog();
		gpsAccuracyDialog.show(ft, "dialog");
	}

	
	/**
	 * Show dialogs to view licensing information
	 */
	public void onClick_layLicensing(View v) {
		showLicensingDialog();
	}
	
	
	/**
	 * Open the account level screen showing the account information
	 * @param v
	 */
	public void onClick_layAccountInfo(View v) {
		// The extra tells LevelChangesActivity to open with account information. This screen then
		// finishes, so it is not left behind that activity.
		Intent intent = new Intent(activity, LevelChangesActivity.class);
		intent.putExtra("ShowInformations", true);
		activity.startActivity(intent);

		activity.finish();
	}
	
	
	/**
	 * Open a dialog to change the account password
	 * @param v
	 */
	public void onClick_layChangePassword(View v) {
		FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // show only commits the transaction, so onCreateDialog runs afterwards and sees the
        // context set by passData. When the system recreates the dialog, passData is not called,
        // and the dialog uses getActivity instead.
        NewPasswordDialog newPassDialog = new NewPasswordDialog();
        newPassDialog.show(ft, "dialog");
        newPassDialog.passData(activity);
	}
	
	
	/**
	 * Show a dialog with the license credits
	 */
	public void showLicensingDialog() {
		// The OK listener is empty, and the button's default dismiss closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_licensing_dialog_title));
		builder.setMessage(getString(R.string.application_generic_content_descr));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

		// The message view exists only once the dialog is shown, so the view lookup and restyling
		// come after show.
		AlertDialog dialog = builder.show();
	    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setTextSize(14);
		textView.setTextColor(getResources().getColor(R.color.grayTitle));
		// The plain message set on the builder is replaced with the HTML-formatted license text.
		textView.setText(Html.fromHtml(getString(R.string.external_licenses)));
	}	
	

	/**
	 * Bluetooth LE sensor mac address
	 * @category DeviceLETypeDialog
	 *
	 */
	public static class DeviceLETypeDialog extends DialogFragment {
		/**
		 * Lists LE devices from the scan. The chosen device's address and name go to the HRM,
		 * cadence or power keys, depending on chosenSensorType.
		 */
		DeviceLETypeDialog dialog;
		ListView list;
		String bluetoothSensorValue;
		/**
		 * Holds addresses at the same indices as namesBLTLE, so the clicked list position picks
		 * the matching address.
		 */
		String[] adressesBLTLE;
		private String[] namesBLTLE;
		
		// To determine whether it has been chosen heart, cadence or power sensor
		int chosenSensorType;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	// Kept so the item click listener can dismiss this fragment from inside the anonymous
	    	// class.
	    	dialog = this;
	    	
	    	// Create custom view to enable scroll view
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);
		    list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
	        // namesBLTLE is set by passData, or from the activity's list when the dialog is
	        // recreated, before this adapter reads it.
	        if (namesBLTLE == null) {
	        	// When the system recreates the fragment, passData has not run, so the list is
	        	// rebuilt. The sensor type comes from the saved state and the devices from the
	        	// activity's current BLTLEList, which needs the host to be a SettingsActivity.
	        	if (savedInstanceState != null) chosenSensorType = savedInstanceState.getInt("chosenSensorType");
	        	passData(((SettingsActivity) getActivity()).BLTLEList, chosenSensorType);
	        }
	        // The adapter shows names only; addresses stay in adressesBLTLE at the same positions.
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, 
	        		android.R.id.text1, namesBLTLE);
	    	list.setAdapter(adapter);      
	    	
	    	list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        // ListView Clicked item index
			        int itemPosition = position;

			        // ListView Clicked item value
			        String itemValue = adressesBLTLE[itemPosition];
			         
			        // Each case saves the address, the name and protocol code 2 under its sensor's
			        // keys, then dismisses. A type matching no case saves nothing and leaves the
			        // dialog open.
			        switch (chosenSensorType) {
			        // Bluetooth sensor for HRM
			        case HRM_SELECTION:
					    // Save the address and the name of BT sensor;
				    	PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, itemValue);
				    	PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_name_key, namesBLTLE[itemPosition]);
				    	PrefUtils.setInt(getActivity(), R.string.protocol_hrm_connection_key, 2);
				        Toast.makeText(getActivity(), itemValue + " to be set \n\r(" + namesBLTLE[itemPosition] + ")", Toast.LENGTH_LONG).show();
				        dialog.dismiss();
				        break;

				    // Bluetooth sensor for Cadence
			        case CADENCE_SELECTION:
			        	// Save the address and the name of BT sensor;
				    	PrefUtils.setString(getActivity(),R.string.bluetooth_le_cadence_sensor_address_key, itemValue);
				    	PrefUtils.setString(getActivity(),R.string.bluetooth_le_cadence_sensor_name_key, namesBLTLE[itemPosition]);
				    	PrefUtils.setInt(getActivity(), R.string.protocol_cadence_connection_key, 2);
				        Toast.makeText(getActivity(), itemValue + " to be set \n\r(" + namesBLTLE[itemPosition] + ")", Toast.LENGTH_LONG).show();
				        dialog.dismiss();
				        break;

				    // Bluetooth sensor for Power
			        case POWER_SELECTION:
			        	PrefUtils.setString(getActivity(),R.string.bluetooth_le_power_sensor_address_key, itemValue);
			        	PrefUtils.setString(getActivity(),R.string.bluetooth_le_power_sensor_name_key, namesBLTLE[itemPosition]);
			        	PrefUtils.setInt(getActivity(), R.string.protocol_power_connection_key, 2);
				        Toast.makeText(getActivity(), itemValue + " to be set \n\r(" + namesBLTLE[itemPosition] + ")", Toast.LENGTH_LONG).show();
				        dialog.dismiss();
				        break;
			        }
				}
	    	});
	    	
	    	AlertDialog.Builder deviceModelDialog = new AlertDialog.Builder(getActivity());
	    	deviceModelDialog.setTitle(R.string.settings_sensor_type);
	    	deviceModelDialog.setPositiveButton(R.string.settings_sensor_bluetooth_pairing, new 
					DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	 Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		    		 getActivity().startActivity(intent);
		    		 dialog.dismiss();
		    		 // The flag is set so that on return from the system settings, onResume
		    		 // restarts the scan and newly paired LE devices can be found.
		    		 SettingsActivity.isGoneToBt4Settings = true;
					}
			     });
			deviceModelDialog.setNegativeButton(getResources().getText(R.string.various_cancel) , 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
				}
			});
			deviceModelDialog.setNeutralButton(R.string.various_refresh, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
				}
			});
	    	deviceModelDialog.setView(layout);
	    	return deviceModelDialog.create();
	    }
	    
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	    	super.onSaveInstanceState(outState);
	    	// Saves the sensor type so a recreated dialog still writes to the right sensor's keys.
	    	outState.putInt("chosenSensorType", chosenSensorType);
	    }
	    
	    /**
	     * Builds the two arrays from the device list. A null list gives empty arrays, and a device
	     * without a usable name or address is logged and skipped. For example, with three devices
	     * where the second has no name, the result holds two entries, and positions 0 and 1 map to
	     * the first and third devices.
	     */
	    public void passData(ArrayList<BluetoothDevice> bltList, int chosenType) {
		    // Chose if make a cadence, hrm or power sensor selection dialog
		    chosenSensorType = chosenType;
			if (bltList == null) bltList = new ArrayList<BluetoothDevice>();
    		List<String> deviceNames = new ArrayList<String>();
    		List<String> adressesNames = new ArrayList<String>();
    		for (BluetoothDevice device : bltList) {
    			if (device != null && device.getAddress() != null && !device.getAddress().isEmpty()
    					&& device.getName() != null && !device.getName().isEmpty()) {
    				final String addr = device.getAddress();
    				final String name = device.getName();

    				if (!addr.isEmpty() && !name.isEmpty()) {
    					deviceNames.add(name);
    					adressesNames.add(addr);
    				}
    			} else {
    				Log.w(TAG, "Dispositivo BTLE scartato perch\u00e8 incompleto...");
    			}
    		}

    		// The arrays are built from lists of equal length, so every name index has an address.
    		namesBLTLE = deviceNames.toArray(new String[deviceNames.size()]);
    		adressesBLTLE = adressesNames.toArray(new String[adressesNames.size()]);
	    }
	}
	
	
	/**
	 * Choose the type and mac address of external HRM Bluetooth sensor 
	 * @category DeviceTypeDialog
	 *
	 */
	public static class DeviceTypeDialog extends DialogFragment {
		/**
		 * HRM chooser for Bluetooth devices listed by the adapter, outside the LE scan. A pick
		 * stores the address and name with HRM protocol code 1.
		 */
		DeviceTypeDialog dialog;
		ListView list;
		String bluetoothSensorValue;
		String[] values;
		private List<String> namesList = new ArrayList<String>();
		private List<String> addressesList = new ArrayList<String>();
		private String[] options;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	dialog = this;
	    	
	    	final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	if (bluetoothAdapter != null) {
	            // Skipped when the device has no Bluetooth adapter, which leaves both lists, and
	            // so the dialog, empty.
	            BluetoothDeviceUtils.populateDeviceLists(bluetoothAdapter, namesList, addressesList);
	    	}
	    	
	    	// The click handler reads names and addresses at the same position, so it relies on
	    	// populateDeviceLists filling the two lists in matching order.
	    	options = namesList.toArray(new String[namesList.size()]);
    		values = addressesList.toArray(new String[addressesList.size()]);
	    	
	    	bluetoothSensorValue = PrefUtils.getString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, "");
	    	
	    	// Create custom view to enable scroll view
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);
		    list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, 
	        		android.R.id.text1, options);
	    	list.setAdapter(adapter);        
	    	
	    	list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        // ListView Clicked item index
			        int itemPosition = position;      
			        // ListView Clicked item value
			        String itemValue = values[itemPosition];
	            	// Save the address and the name of BT sensor
	            	PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_address_key, itemValue);
	            	PrefUtils.setString(getActivity(), R.string.bluetooth_hrm_sensor_name_key, namesList.get(itemPosition));
	            	// Code 1 makes onCreate show this name in the device model label on the next
	            	// visit.
	            	PrefUtils.setInt(getActivity(), R.string.protocol_hrm_connection_key, 1);
	                Toast.makeText(getActivity(), itemValue + " to be set \n(sensor " + namesList.get(itemPosition) + ") \n\r" +
	    	    							"Only works with SPH.mtbs sensors" , Toast.LENGTH_LONG).show();
	                dialog.dismiss();
				}
	    	});
	    	
	    	AlertDialog.Builder deviceModelDialog = new AlertDialog.Builder(getActivity());
	    	deviceModelDialog.setTitle(R.string.settings_sensor_type);
	    	deviceModelDialog.setPositiveButton(R.string.settings_sensor_bluetooth_pairing, new 
					DialogInterface.OnClickListener() {
			     // Unlike the LE chooser, this button does not set isGoneToBt4Settings. The
			     // adapter lists are read again when this dialog is next created.
			     public void onClick(DialogInterface dialog, int which) {
			    	 Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		    		 getActivity().startActivity(intent);
		    		 dialog.dismiss();
					}
			     });
			deviceModelDialog.setNegativeButton(getResources().getText(R.string.various_cancel) , 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
				}
			});
			deviceModelDialog.setView(layout);
	    	return deviceModelDialog.create();
	    }
	}
	
	
	/**
	 * Choose and save GPS preferred accuracy
	 * @category GpsAccuracyDialog
	 *
	 */
	public static class GpsAccuracyDialog extends DialogFragment {
		/**
		 * Lists accuracy options labelled for the user's unit system. The click handling is in
		 * GpsAccuracyItemClickListener, which gets this dialog.
		 */
		GpsAccuracyDialog dialog;
		private ListView list;
		int measureUnits;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	dialog = this;
	    	
	    	measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
	    	
	    	// Create custom view to enable scroll view
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);
		    list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, 
	        		android.R.id.text1, StringUtils.getMinRequiredAccuracyOptions(getActivity(), measureUnits));
	    	list.setAdapter(adapter);
	    	list.setOnItemClickListener(new GpsAccuracyItemClickListener(this));
	    	
	    	AlertDialog.Builder gpsAccuracyDialog = new AlertDialog.Builder(getActivity());
	    	gpsAccuracyDialog.setTitle(R.string.settings_recording_min_required_accuracy_title);
			gpsAccuracyDialog.setNegativeButton(getResources().getText(R.string.various_cancel) , 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
				}
			});
			gpsAccuracyDialog.setView(layout);
	    	return gpsAccuracyDialog.create();
	    }

	}
	
	
	/**
	 * Choose and save Update password on portal account information
	 * @category NewPasswordDialog
	 *
	 */
	public static class NewPasswordDialog extends DialogFragment {
		/**
		 * Edits the account username and new password. OK stores both in preferences, and Cancel
		 * changes nothing.
		 */
		EditText txtPassword;
		private EditText txtUsername;
		Context context;

	    @Override
	    @SuppressLint("InflateParams")
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	// Retrieve layout for show dialog
	    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_change_password, null);
			
			txtUsername = (EditText) layout.findViewById(R.id.dTime_txtCurrentUsername);
			// Falls back to the host activity when passData was not called before the dialog was
			// built.
			if (context == null) context = getActivity();
			txtUsername.setText(PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
	    	txtPassword = (EditText) layout.findViewById(R.id.dTime_txtNewPassword);
	    				    		    		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.settings_account_password_title);
			builder.setMessage(R.string.settings_dialog_account_password_summary);
	        builder.setPositiveButton(getResources().getText(android.R.string.ok) , new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String currentUsername = txtUsername.getText().toString();
						String currentPassword = txtPassword.getText().toString();
						// Both values are taken from the fields when OK is pressed, and the
						// password is stored under the temporary password key.
						PrefUtils.setString(context, R.string.settings_profile_account_username_key, currentUsername);
						PrefUtils.setString(context, R.string.settings_profile_account_temporary_password_key, currentPassword);
						dialog.dismiss();
				}
			});
	        builder.setNegativeButton(getResources().getText(R.string.various_cancel) , new 
				DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	        builder.setView(layout);
			return builder.create();
		}
	    
	    public void passData(Context context) {
			this.context = context;
		}
	    
	}

	
	/**
	 * Choose and save TTS voice sound frequency
	 * @category TTSFrequencyDialog
	 *
	 */
	public static class TTSFrequencyDialog extends DialogFragment {
		/**
		 * Lists frequency options from StringUtils.getFrequencyOptions for the user's units. The
		 * click handling is in TtsFrequencyItemClickListener, which gets this dialog.
		 */
		TTSFrequencyDialog dialog;
		private ListView list;
		int measureUnits;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	dialog = this;
	    	
	    	measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
	    	
	    	// Create custom view to enable scroll view
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.dialog_bluetooth_list, null);
		    list = (ListView) layout.findViewById(R.id.dialogBluetooth_list);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, 
	        		android.R.id.text1, StringUtils.getFrequencyOptions(getActivity(), measureUnits));
	    	list.setAdapter(adapter);
	    	
	    	list.setOnItemClickListener(new TtsFrequencyItemClickListener(this));
	    	
	    	AlertDialog.Builder ttsFrequencyDialog = new AlertDialog.Builder(getActivity());
	    	ttsFrequencyDialog.setTitle(R.string.menu_voice_frequency);
			ttsFrequencyDialog.setNegativeButton(getResources().getText(R.string.various_cancel) , 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
				}
			});
			ttsFrequencyDialog.setView(layout);
	    	return ttsFrequencyDialog.create();
	    }
	}	
	
	
	/**
	 * Set wheel size for speed from cadence sensor 
	 * @category WheelSizeDialog
	 *
	 */
	public static class WheelSizeDialog extends DialogFragment {
		/**
		 * Takes a wheel size as text, in millimetres for metric units or inches otherwise. The OK
		 * button hands this dialog to WheelSizeOkClickListener.
		 */
		EditText txtWheelSize;
		private TextView lblWheelSizeUnit;
		int measureUnits;
		int insertedWheelSize;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	// Retrieve layout for show dialog
	    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_wheel_size, null);		
			// The unit system is read when the dialog is built. The unit label and
			// convertSizeIfNeeded both use it, so they agree.
			measureUnits = PrefUtils.getInt(getActivity(), R.string.settings_profile_user_measure_units_key, 0);
			
			txtWheelSize = (EditText) layout.findViewById(R.id.dWheelSize_txtWeelSize);
			lblWheelSizeUnit = (TextView) layout.findViewById(R.id.dWheelSize_lblWeelSizeUnit);
			
			// Unit 0 is metric and shows millimetres; any other value shows inches.
			if(measureUnits == 0) {
				lblWheelSizeUnit.setText(R.string.unit_millimeter);
			} else {
				lblWheelSizeUnit.setText(R.string.unit_inch);
			}
			
			AlertDialog.Builder wheelSizeDialog = new AlertDialog.Builder(getActivity());
			wheelSizeDialog.setTitle(R.string.settings_sensor_wheel_size_default);
			wheelSizeDialog.setNegativeButton(getResources().getText(R.string.various_cancel) , 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
				}
			});
			
			wheelSizeDialog.setPositiveButton(android.R.string.ok, new WheelSizeOkClickListener(this));
			
			wheelSizeDialog.setView(layout);			
	    	return wheelSizeDialog.create();
	    }
	    
	    
	    /**
	     * Restrain wheel size between plausibility values (in metric or imperial
	     * units) just in case.
	     * 
	     * @param wheelSize The inserted size of the wheel (in mm if metric, in inches otherwise)
	     * @return Metric size (in mm) of the wheel. 
	     */
		final double convertSizeIfNeeded(String wheelSize) {
			// Double.parseDouble throws NumberFormatException for text that is not a number, so
			// the caller must accept or check the input.
			double insertedValue = Double.parseDouble(wheelSize);

			// Check boundaries for wheel size (values in millimeters)
			if (measureUnits == 0) {// Metric
				// Metric input is clamped to 400–800 mm; for example, 350 becomes 400 and 900
				// becomes 800.
				if (insertedValue > 800) {
					insertedValue = 800;
				} else if (insertedValue < 400) {
					insertedValue = 400;
				}
			} else {// Imperial
				// Inches are converted to millimetres before the same clamp. For example, 26
				// becomes 660.4 mm and is kept, while 40 becomes 1016 mm and is clamped to 800.
				insertedValue *= 25.4;
				if (insertedValue > 800) {
					insertedValue = 800;
				} else if (insertedValue < 400) {
					insertedValue = 400;
				}
			}

			// The result is in millimetres for either unit system, so the caller handles a single
			// unit.
			return insertedValue;
		}
	}
}
