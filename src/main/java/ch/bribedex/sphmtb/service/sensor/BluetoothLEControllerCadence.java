/*
 * Connects to a Bluetooth LE cadence and speed sensor through a bound BluetoothLEServiceCadence
 * and keeps the latest readings for the caller to poll. startSensor reads the saved device
 * address, binds the service and registers a receiver. When the binding arrives, the service is
 * initialized, told to connect and given the wheel circumference. The receiver maps GATT
 * broadcasts to sensorState, enables notifications on the CSC measurement characteristic after
 * discovery, and stores cadence and speed strings, each with its own fresh-value flag. A
 * disconnect starts a timer that retries the connection every 20 seconds until the state is
 * connected again.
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
 * Gestisce il sensore Bluetooth LE di cadenza e velocità, con riconnessione
 * periodica in caso di disconnessione.
 */
@SuppressLint("NewApi")
public class BluetoothLEControllerCadence {

	private final static String TAG = BluetoothLEControllerCadence.class.getSimpleName();

	/**
	 * Retry interval in milliseconds: 20 * 1000 = 20000.
	 */
	private static final long PLAYING_RECONNECT_PERIOD = 20 * 1000;	// 20 sec

	private Context context;
	// Bluetooth LE
	private String mDeviceAddress;
	/**
	 * Set from the binder in onServiceConnected and cleared on service disconnect or in
	 * stopSensor, so it is null until the binding callback runs; the retry task checks it for null
	 * before use.
	 */
	private BluetoothLEServiceCadence mBluetoothLeService;
	/**
	 * Stays NONE until the first connect or disconnect broadcast; the receiver writes it and the
	 * retry task reads it to decide when to stop.
	 */
	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
	
	/**
	 * Handed to the service only in onServiceConnected, and only after initialize succeeds.
	 */
	private float circumference;
	
	// VALORI SENSORE
	private String valueCadence;
	/**
	 * Holds the latest raw strings from the broadcast extras; each new broadcast overwrites the
	 * previous value, so only the newest reading is kept.
	 */
	private String valueSpeed;
	
	/**
	 * Set true by the receiver on each new reading and never cleared here; the caller reads the
	 * value, then resets the flag with the matching setter so it can detect the next update.
	 */
	private boolean newCadenceValueAvailable;
	private boolean newSpeedValueAvailable;
	
	/**
	 * One timer thread per controller; java.util.Timer rejects new schedules after cancel, so once
	 * stopSensor has run this controller cannot start the retry loop again.
	 */
	private final Timer timer = new Timer();
	/**
	 * Non-null only while a retry loop is scheduled, which keeps a second loop from being started.
	 */
	private TimerTask timeResearchDeviceTask;
	
	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that builds the
	 * controller; retry work runs there, not on the timer thread.
	 */
	private Handler handlerTimer = new Handler();
	
	public BluetoothLEControllerCadence(Context context, float wheelCirc) 
	{
		this.context = context;
		circumference = wheelCirc;
	}
	
	/**
	 * Must be paired with stopSensor, which undoes both the binding and the receiver registration;
	 * the actual connect request happens later, in onServiceConnected.
	 */
	public void startSensor() {
		// Falls back to "NONE" when no sensor address has been saved.
		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_le_cadence_sensor_address_key, "NONE");
		
		// CREO IL SERVIZIO PER IL BLUETOOTH
		context.bindService(new Intent(context, BluetoothLEServiceCadence.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		// REGISTER BROADCAST RECEIVER
		context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());		
	}
	
	public void stopSensor() {
		// Both calls run unconditionally, so stopSensor must follow a startSensor call on this
		// same instance.
		context.unregisterReceiver(mGattUpdateReceiver);
        context.unbindService(mServiceConnection);
        // Il servizio potrebbe non essere ancora connesso
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        if (timeResearchDeviceTask != null) {
            timeResearchDeviceTask.cancel();
            timeResearchDeviceTask = null;
        }
        timer.cancel();
        // Cleared so that a retry runnable already posted to the handler finds null and skips
        // connect.
        mBluetoothLeService = null;
	}
	
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(@SuppressWarnings("rawtypes") ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLEServiceCadence.LocalBinder) service).getService();
            // If initialize returns false, nothing connects and no retry is scheduled, because
            // retries start only on a disconnect broadcast.
            if (mBluetoothLeService.initialize()) {
                 mBluetoothLeService.connect(mDeviceAddress);  
                 mBluetoothLeService.setWheelCircumference(circumference);
            } 
        }

        @Override
        public void onServiceDisconnected(@SuppressWarnings("rawtypes") ComponentName componentName) {
            // Only the reference is dropped; sensorState keeps its last value.
            mBluetoothLeService = null;
        }
    };
	
    /**
     * These four actions must match the strings compared in onReceive; an action added in one
     * place has to be added in the other.
     */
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
                Log.d(TAG,  "Connesso al CADENZIMETRO");
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_DISCONNECTED3".equals(action)) {
                sensorState = TDSensor.SensorState.DISCONNECTED;
                Log.d(TAG,  "Disconneso dal CADENZIMETRO");
                launchResearchDeviceTask();
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED3".equals(action)) {
            	selectCharateristic(mBluetoothLeService.getSupportedGattServices());
                // Shown after notifications are enabled, using the stored sensor name, or "NONE"
                // when none is saved.
                Toast.makeText(context, context.getString(R.string.settings_sensor_connected, 
                		PrefUtils.getString(context, R.string.bluetooth_le_cadence_sensor_name_key, "NONE")),
                		Toast.LENGTH_SHORT).show();
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_DATA_AVAILABLE3".equals(action)) {
            	
            	// Cadence and speed are checked separately, so one broadcast can update either
            	// value or both, and each flag is raised only when its extra is present.
            	if (intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_CADENCE3") != null) {
	            	newCadenceValueAvailable = true;
	                valueCadence = intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_CADENCE3");	   
	                Log.d(TAG,  "Aggiorno cadence " + valueCadence);
            	}
            	
            	if (intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_SPEED3") != null) {
            		newSpeedValueAvailable = true;
            		valueSpeed = intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_SPEED3");
            	}
            }
        }
    };
	
	/**
	 * @return the sensorState
	 */
	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}

	public String getSpeedValue() {
		return valueSpeed;
	}
	
	public boolean isNewSpeedValueAvailable() {
		return newSpeedValueAvailable;
	}
	
	public void setNewSpeedValueAvailable(boolean newSpeedValueAvailable) {
		this.newSpeedValueAvailable = newSpeedValueAvailable;
	}
	
	public String getCadenceValue() {
		return valueCadence;
	}

	public boolean isNewCadenceValueAvailable() {
		return newCadenceValueAvailable;
	}
	
	public void setNewCadenceValueAvailable(boolean newCadenceValueAvailable) {
		this.newCadenceValueAvailable = newCadenceValueAvailable;
	}

	/**
	 * Scans every characteristic of every discovered service and enables notifications on each one
	 * whose UUID equals CSC_MEASUREMENT; a null list returns without change.
	 */
	private void selectCharateristic(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();  
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                if (BluetoothLEServiceCadence.CSC_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
                	Log.d(TAG, "ATTIVO NOTIFICHE PER CADENZIMETRO");
                	mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                }
            }
        }
    }
	
    /**
     * Starts a loop only when none is running, so repeated disconnect broadcasts do not stack
     * tasks.
     */
    private void launchResearchDeviceTask() {
    	if (timeResearchDeviceTask == null) {
			timeResearchDeviceTask = new TimerTask(){
				
	    		@Override
				public void run(){
	    			// Moves each attempt from the timer thread onto the handler's thread.
	    			handlerTimer.post(new Runnable(){
	            		public void run(){      
	        		    	Log.e(TAG, "Ricerco cadenzimetro BLT LE");
	        		    	
	        		    	if (mBluetoothLeService != null) {
		        		    	mBluetoothLeService.connect(mDeviceAddress);
		        		      
		        		    	// Example: a disconnect at 0 s triggers a tick at 0 s; if
		        		    	// CONNECTED arrives at 5 s, the tick at 20 s calls connect once
		        		    	// more, sees CONNECTED, cancels the task and clears the field so a
		        		    	// later disconnect can start a new loop.
		        		    	if (sensorState == TDSensor.SensorState.CONNECTED) {
		        		    		if  (timeResearchDeviceTask != null) {
		        		    			timeResearchDeviceTask.cancel();
		        		    			timeResearchDeviceTask = null;
		        		    		}
		        		    	}
	        		    	}
	            		}
	        		});
				}
	    	};    			
	    	
	    	// First run has zero delay, then it repeats every 20000 ms.
	    	timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);		    				    	
		}
    }	
}
