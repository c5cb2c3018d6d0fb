/*
 * Connects to a Bluetooth LE heart-rate monitor through a bound BluetoothLEServiceHRM and keeps
 * the latest reading for the caller to poll. startSensor stores the context, reads the saved
 * device address, binds the service and registers a receiver; the binding callback initializes the
 * service and asks it to connect. The receiver maps GATT broadcasts to sensorState, turns on
 * notifications for the heart-rate measurement characteristic after discovery, and saves each
 * heart-rate string with a fresh-value flag. A disconnect starts a timer that retries every 20
 * seconds until connected, and stopSensor tears down the receiver, binding, service connection and
 * timer.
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
 * Gestisce il cardiofrequenzimetro Bluetooth LE, con riconnessione
 * periodica in caso di disconnessione.
 */
@SuppressLint("NewApi")
public class BluetoothLEControllerHRM {

	private final static String TAG = BluetoothLEControllerHRM.class.getSimpleName();

	/**
	 * 20 * 1000 = 20000 ms between reconnect attempts.
	 */
	private static final long PLAYING_RECONNECT_PERIOD = 20 * 1000;	// 20 sec

	/**
	 * Null until startSensor runs; stopSensor dereferences it, so startSensor has to be called
	 * first.
	 */
	private Context context;
	// Bluetooth LE
	private String mDeviceAddress;
	/**
	 * Null until onServiceConnected delivers the binder, and null again after a service disconnect
	 * or stopSensor; the retry runnable tests it before connecting.
	 */
	private BluetoothLEServiceHRM mBluetoothLeService;
	/**
	 * Starts as NONE; the receiver sets CONNECTED or DISCONNECTED, and the retry loop stops once
	 * it reads CONNECTED.
	 */
	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
	
	// VALORI SENSORE
	private String valueHeartrate;
	
	/**
	 * Raised by the receiver with each heart-rate reading; only the caller lowers it, through
	 * setNewHeartValueAvailable, after reading getHeartrateValue.
	 */
	private boolean newHeartValueAvailable;
	
	/**
	 * Cancelled for good in stopSensor; a java.util.Timer rejects scheduling after cancel, so
	 * restarting needs a new controller.
	 */
	private final Timer timer = new Timer();
	private TimerTask timeResearchDeviceTask;
	
	/**
	 * Bound to the Looper of the thread that creates the controller, which is where the retry
	 * attempts run.
	 */
	private Handler handlerTimer = new Handler();
	
	public BluetoothLEControllerHRM() {

	}
	
	/**
	 * The context is supplied here rather than in the constructor, and stopSensor uses this same
	 * context to undo the registration and binding.
	 */
	public void startSensor(Context context) {
		this.context = context;
		// "NONE" is used when no address is stored.
		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_address_key, "NONE");
		
		// CREO IL SERVIZIO PER IL BLUETOOTH
		context.bindService(new Intent(context, BluetoothLEServiceHRM.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		// REGISTER BROADCAST RECEIVER
		context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());		
	}
	
	public void stopSensor() {
		context.unregisterReceiver(mGattUpdateReceiver);
        context.unbindService(mServiceConnection);
        // Il servizio potrebbe non essere ancora connesso
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        // Cleared before the timer is cancelled, so a retry runnable already posted to the handler
        // finds no service and does nothing.
        mBluetoothLeService = null;
        if (timeResearchDeviceTask != null) {
            timeResearchDeviceTask.cancel();
            timeResearchDeviceTask = null;
        }
        timer.cancel();
	}
	
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(@SuppressWarnings("rawtypes") ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLEServiceHRM.LocalBinder) service).getService();
            if (mBluetoothLeService.initialize()) {
                 // No connect and no retry follow a failed initialize; retries begin only after a
                 // disconnect broadcast.
                 mBluetoothLeService.connect(mDeviceAddress);  
            } 
        }

        @Override
        public void onServiceDisconnected(@SuppressWarnings("rawtypes") ComponentName componentName) {
            // Leaves sensorState untouched.
            mBluetoothLeService = null;
        }
    };
	
    /**
     * Must list exactly the actions tested in onReceive.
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
                Log.d(TAG,  "Connesso al HRM");
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_DISCONNECTED3".equals(action)) {
                sensorState = TDSensor.SensorState.DISCONNECTED;
                // The first retry attempt has zero delay, so a reconnect is tried right after the
                // drop.
                launchResearchDeviceTask();
                Log.d(TAG,  "Disconneso dal HRM");
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED3".equals(action)) {
            	selectCharateristic(mBluetoothLeService.getSupportedGattServices());
                Toast.makeText(context, context.getString(R.string.settings_sensor_connected, 
                		PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_name_key, "NONE")),
                		Toast.LENGTH_SHORT).show();
            } else if ("ch.bribedex.sphmtb.bluetooth.le.ACTION_DATA_AVAILABLE3".equals(action)) {
            	// Only this extra is read from data broadcasts; a broadcast without it changes
            	// nothing.
            	if (intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_HR3") != null) {
	            	newHeartValueAvailable = true;
	                valueHeartrate = intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_HR3");	  
	                Log.d(TAG,  "Aggiorno heartrate " + valueHeartrate);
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

	public String getHeartrateValue() {
		return valueHeartrate;
	}
	
	public boolean isNewHeartValueAvailable() {
		return newHeartValueAvailable;
	}
	
	public void setNewHeartValueAvailable(boolean newHeartValueAvailable) {
		this.newHeartValueAvailable = newHeartValueAvailable;
	}
	
	/**
	 * Walks all services and their characteristics and turns on notifications for every
	 * characteristic whose UUID equals HEART_RATE_MEASUREMENT; a null list returns at once.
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
                if (BluetoothLEServiceHRM.HEART_RATE_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
                	Log.d(TAG, "ATTIVO NOTIFICHE PER HRM");
                	mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                }
            }
        }
    }
	
    /**
     * The null check allows only one retry loop at a time; the field is reset when the loop
     * cancels itself or in stopSensor.
     */
    private void launchResearchDeviceTask() {
    	if (timeResearchDeviceTask == null) {
			timeResearchDeviceTask = new TimerTask(){
				
	    		@Override
				public void run(){
	    			handlerTimer.post(new Runnable(){
	            		public void run(){      
	        		    	Log.e(TAG, "Ricerco cardio BLT LE");
	        		    	
	        		    	if (mBluetoothLeService != null) {
		        		    	mBluetoothLeService.connect(mDeviceAddress);
		        		      
		        		    	// Example: if CONNECTED arrives 5 s after the disconnect, the tick
		        		    	// at 20 s still calls connect, then sees CONNECTED and cancels the
		        		    	// task.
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
	    	
	    	// Zero initial delay, then a run every 20000 ms.
	    	timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);		    				    	
		}
    }	
}
