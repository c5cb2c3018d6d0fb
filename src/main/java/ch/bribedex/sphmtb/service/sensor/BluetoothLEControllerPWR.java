/*
 * Connects to a Bluetooth LE power sensor whose address comes from preferences. startSensor binds
 * BluetoothLEServicePWR and registers a broadcast receiver; the bind callback then initializes the
 * service and connects. After that, broadcasts update sensorState, turn on power notifications
 * once services are discovered, and store each power reading as a string with a new-value flag. A
 * disconnect broadcast starts a timer task that retries the connect on this object's Handler.
 * stopSensor tears all of this down and must follow startSensor, because it unregisters and
 * unbinds without checking.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gestisce il potenzimetro Bluetooth LE, con riconnessione periodica in caso di disconnessione.
 * Like its siblings it listens to the shared GATT action names.
 */
@SuppressLint("NewApi")
public class BluetoothLEControllerPWR {

	private static final String TAG = "SPH." + BluetoothLEControllerPWR.class.getSimpleName();

	/**
	 * The period between reconnect attempts, in milliseconds, for the repeating timer task.
	 */
	private static final long PLAYING_RECONNECT_PERIOD = 20 * 1000;	// 20 sec

	private final Context context;
	private String mDeviceAddress;
	private BluetoothLEServicePWR mBluetoothLeService;
	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

	private String valuePower;
	/**
	 * The flag is set by a data broadcast and cleared only through setNewPowerValueAvailable, so a
	 * caller reads getPowerValue and then resets the flag itself.
	 */
	private boolean newPowerValueAvailable;

	private final Timer timer = new Timer();
	private TimerTask timeResearchDeviceTask;
	/**
	 * The Handler is created when the object is built, so retries run on that thread's Looper
	 * instead of the Timer thread.
	 */
	private Handler handlerTimer = new Handler();

	public BluetoothLEControllerPWR(Context context) {
		this.context = context;
	}

	public void startSensor() {
		// The string "NONE" is the fallback when no sensor address is saved, and it is passed to
		// connect unchanged.
		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_le_power_sensor_address_key, "NONE");
		context.bindService(new Intent(context, BluetoothLEServicePWR.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	public void stopSensor() {
		if (timeResearchDeviceTask != null) {
			timeResearchDeviceTask.cancel();
			timeResearchDeviceTask = null;
		}
		// Cancelling the Timer ends it for good, because a cancelled Timer cannot schedule again,
		// so this controller cannot restart reconnects after stopSensor.
		timer.cancel();
		// Removes retry Runnables that the timer has already posted but that have not run yet.
		handlerTimer.removeCallbacksAndMessages(null);
		context.unregisterReceiver(mGattUpdateReceiver);
		context.unbindService(mServiceConnection);
		// Disconnect and close run only if the binding delivered a service; the reference is
		// cleared in either case.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
		mBluetoothLeService = null;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLEServicePWR.LocalBinder) service).getService();
			// A connect happens only when initialize returns true. Otherwise the sensor stays
			// unconnected and no retry starts, because retries start only on a disconnect
			// broadcast.
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_CONNECTED3");
		intentFilter.addAction("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_DISCONNECTED3");
		intentFilter.addAction("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED3");
		intentFilter.addAction("ch.bribedex.sphmtb.bluetooth.le.ACTION_DATA_AVAILABLE3");
		return intentFilter;
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_CONNECTED3".equals(action)) {
				sensorState = TDSensor.SensorState.CONNECTED;
				Log.d(TAG, "Connesso al potenzimetro");
			} else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_DISCONNECTED3".equals(action)) {
				sensorState = TDSensor.SensorState.DISCONNECTED;
				Log.d(TAG, "Disconnesso dal potenzimetro");
				launchResearchDeviceTask();
			} else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED3".equals(action)) {
				// With no bound service there is nothing to enable notifications on, so the
				// broadcast is ignored.
				if (mBluetoothLeService == null) return;
				selectCharateristic(mBluetoothLeService.getSupportedGattServices());
				Toast.makeText(context, context.getString(R.string.settings_sensor_connected,
						PrefUtils.getString(context, R.string.bluetooth_le_power_sensor_name_key, "NONE")),
						Toast.LENGTH_SHORT).show();
			} else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_DATA_AVAILABLE3".equals(action)) {
				// Only data broadcasts that carry the power extra count; any other data broadcast
				// leaves both the value and the flag unchanged.
				if (intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_POWER3") != null) {
					newPowerValueAvailable = true;
					valuePower = intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_POWER3");
				}
			}
		}
	};

	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}

	public String getPowerValue() {
		return valuePower;
	}

	public boolean isNewPowerValueAvailable() {
		return newPowerValueAvailable;
	}

	public void setNewPowerValueAvailable(boolean newPowerValueAvailable) {
		this.newPowerValueAvailable = newPowerValueAvailable;
	}

	/**
	 * Enables notifications on the Cycling Power Measurement (0x2A63).
	 */
	private void selectCharateristic(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;
		// Every characteristic that matches the UUID, in any service, gets notifications turned
		// on, so duplicate matches each get turned on.
		for (BluetoothGattService gattService : gattServices) {
			for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
				if (BluetoothLEServicePWR.CYCLING_POWER_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
					mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
		}
	}

	private void launchResearchDeviceTask() {
		// Only one retry task exists at a time, so further disconnect broadcasts while it runs add
		// nothing.
		if (timeResearchDeviceTask == null) {
			timeResearchDeviceTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						public void run() {
							if (mBluetoothLeService != null) {
								mBluetoothLeService.connect(mDeviceAddress);
								// State changes arrive only by broadcast, so the task stops on the
								// first tick that finds CONNECTED already set; connect is still
								// called on that tick. Until then it keeps retrying every period.
								if (sensorState == TDSensor.SensorState.CONNECTED && timeResearchDeviceTask != null) {
									timeResearchDeviceTask.cancel();
									timeResearchDeviceTask = null;
								}
							}
						}
					});
				}
			};
			// A delay of 0 makes the first retry immediate, then one per period, for example at 0
			// s, 20 s and 40 s while the sensor stays disconnected.
			timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);
		}
	}
}
