/*
 * Connects to one ANT+ bike power sensor through the plugin's requestAccess call and holds the
 * latest non-zero calculated power for a polling caller. startPowerSensor registers a result
 * receiver that sets sensorState and, on SUCCESS, subscribes to calculated-power events, plus a
 * state receiver that answers DEAD with a Timer-driven retry of startPowerSensor. Each accepted
 * event stores powerValue as a truncated integer and raises isNewPowerValueAvailable, which the
 * caller clears with setNewPowerValueAvailable(false) after reading getPower. stopPowerSensor ends
 * the retry loop and the connection, and leaves the Timer unable to schedule again.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one ANT+ bike power connection and its latest calculated power. After the device goes
 * DEAD it retries every PLAYING_RECONNECT_PERIOD until connected again, unless stopPowerSensor
 * was called.
 */
public class AntPlusPowerManager {
	
    private static final String TAG = AntPlusPowerManager.class.getSimpleName();
    /**
     * 30*1000 = 30000 ms between reconnect attempts.
     */
    private static final long PLAYING_RECONNECT_PERIOD = 30*1000;

	/**
	 * Stored so retries, which run from the timer, can call startPowerSensor and show the Toast
	 * without a context of their own.
	 */
	private Context recordingContext;
    
	/**
	 * Non-null only between SUCCESS and a DEAD state or restart; the state logger prints "null"
	 * when it is absent.
	 */
	AntPlusBikePowerPcc pwrPcc = null;
    PccReleaseHandle<AntPlusBikePowerPcc> releaseHandle = null;
    /**
     * Prevents the DEAD state caused by stopPowerSensor's close from launching a search.
     */
    private boolean isStopping = false;
    /**
     * Handshake flag: set by the power callback, cleared only by the caller through the setter.
     */
    private boolean isNewPowerValueAvailable = false;
	private int powerValue;
    private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
    
    private final Timer timer = new Timer();
    private TimerTask timeResearchDeviceTask;
    /**
     * Posts to the Looper of the constructing thread, which must therefore have one.
     */
    private Handler handlerTimer = new Handler();
    
    
    /**
     * Timestamp stimato del primo valore valido di powerValue ricevuto dal sensore;
     * 0 = nessun valore ancora registrato.
     * 
     * Un nuovo valore viene salvato solo se non è nullo e se il suo timestamp 
     * è successivo a lastValidTimestamp.
     */
    private long lastValidTimestamp = 0l; 
    
    
    public AntPlusPowerManager() {
    	
    }
    
    /**
     * Both the first connection and every retry tick go through here.
     */
    public void startPowerSensor(Context context) {
    	                	 
    	recordingContext = context;
    	
        // Release any earlier connection and handle before asking again, so repeated retries keep
        // this manager to one handle.
        if(pwrPcc != null) {
        	pwrPcc.releaseAccess();
        	pwrPcc = null;
        }
        if(releaseHandle != null) {
        	releaseHandle.close();
        }

    	//This is typically the first call to the AntPlusBikePowerPcc class. 
        releaseHandle = AntPlusBikePowerPcc.requestAccess(recordingContext, PrefUtils.getInt(recordingContext, R.string.ant_plus_power_sensor_number_key, 0), 0, 
	                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>()
	        {
	            //Handle the result, connecting to events on success or reporting failure to user.
	            @Override
	            public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode,
	                DeviceState initialDeviceState)
	            {
	                // SUCCESS is the only path to CONNECTED; all other codes mark DISCONNECTED so
	                // the retry loop keeps trying.
	                switch(resultCode)
	                {
	                    case SUCCESS:
	                        pwrPcc = result;
	                        sensorState = TDSensor.SensorState.CONNECTED;
	                        Log.d(TAG, "Connesso ad Ant+");
	                		Toast.makeText(recordingContext, recordingContext.getString(R.string.settings_sensor_connected, recordingContext.getString(R.string.ant_plus_power_sensor_connected)), Toast.LENGTH_SHORT).show();
                    		// Needs pwrPcc already assigned above.
                    		subscribeToEvents();
	                        break;
	                    case USER_CANCELLED:
	                        Log.d(TAG, "Cancelled.");
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                    case CHANNEL_NOT_AVAILABLE:
	                        Log.d(TAG, "Error Channel Not Available");
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                    case OTHER_FAILURE:
	                        Log.d(TAG, "Error. RequestAccess failed. See logcat for details");
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                    case DEPENDENCY_NOT_INSTALLED:
	                        Log.d(TAG, "Error. The required service\n\"" + AntPlusBikePowerPcc.getMissingDependencyName() +
	                        		"\"\n was not found. You need to install the ANT+ Plugins service");
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                    case UNRECOGNIZED:
	                        Log.d(TAG, "Error. Failed: UNRECOGNIZED. Upgrade Required?");
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                    default:
	                        Log.d(TAG, "Error. Unrecognized result: " + resultCode);
		                    sensorState = TDSensor.SensorState.DISCONNECTED;
	                        break;
	                }
	            }
	            
	            private void subscribeToEvents()
	            {
	                pwrPcc.subscribeCalculatedPowerEvent(new com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc.ICalculatedPowerReceiver()
	                {
	                    @Override
	                    public void onNewCalculatedPower(final long estimatedTimestamp, EnumSet<EventFlag> eventFlags, 
	                    		final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedPower)
	                    {
	                        // intValue drops the fraction, so 199.7 W is stored as 199 and 0.6 W
	                        // becomes 0 and is discarded like a zero reading. The timestamp is
	                        // fixed only by the first accepted event; later events pass when their
	                        // timestamp exceeds it.
	                        if(lastValidTimestamp == 0 && calculatedPower.intValue() != 0) {
	                        	lastValidTimestamp = estimatedTimestamp; // inizializza lastValidTimestamp
	                        	powerValue = calculatedPower.intValue(); // salva il valore
	                    		isNewPowerValueAvailable = true;
	                        }
	                        else if((estimatedTimestamp - lastValidTimestamp) > 0 && calculatedPower.intValue() != 0) {
	                        	// Salva i valori della uscita attuale del dato da parte del sensore
	                        	powerValue = calculatedPower.intValue();
	                    		isNewPowerValueAvailable = true;
	                    		Log.d(TAG, "Nuovo valore potenza da Ant+: " + powerValue);
	                        }
	                    }
	                });
	            }
	        },
	        new AntPluginPcc.IDeviceStateChangeReceiver()
	        {   
	            @Override
	            public void onDeviceStateChange(final DeviceState newDeviceState)
	            {
	                Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + (pwrPcc != null ? pwrPcc.getDeviceName() : "null") + ": " + newDeviceState.toString());
	                if(newDeviceState == DeviceState.DEAD) {
	                	pwrPcc = null;
	                	// Only DEAD marks the sensor DISCONNECTED; other states keep the connection.
	                	sensorState = TDSensor.SensorState.DISCONNECTED;
	                	// Outside shutdown a retry task starts and attempts a reconnect at once.
	                	if(!isStopping) {
	                		launchResearchDeviceTask();
	                	}
	                }
	            }
	        }
	        ); //Execute Scanning
    }

    /**
     * Here the retry task and queued runnables are removed before the handle is closed; isStopping
     * is set only when a handle exists.
     */
    public void stopPowerSensor() {
        if(timeResearchDeviceTask != null) {
        	timeResearchDeviceTask.cancel();
        	timeResearchDeviceTask = null;
        }
        handlerTimer.removeCallbacksAndMessages(null);
        if(releaseHandle != null) {
        	isStopping = true;
        	releaseHandle.close();
        }
        // After this the Timer throws IllegalStateException on schedule, so this instance cannot
        // retry again.
        timer.cancel();
    }

    public int getPower() {
    	return powerValue;
    }

    public boolean isNewPowerValueAvailable() {
    	return isNewPowerValueAvailable;
    }

    public void setNewPowerValueAvailable(boolean available) {
    	this.isNewPowerValueAvailable = available;
    }

    public TDSensor.SensorState getSensorState() {
    	return sensorState;
    }

    /**
     * Avvia la ricerca periodica del potenzimetro
     */
    private void launchResearchDeviceTask() {
    	
    	// Only one retry task at a time; the field returns to null when a tick finds the sensor
    	// connected or on stop.
    	if(timeResearchDeviceTask == null) {
		    timeResearchDeviceTask = new TimerTask() {
				
				@Override
				public void run() {
					// Runs the reconnect on handlerTimer's thread instead of the Timer's
					// background thread.
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Ricerco potenzimetro ant+");
							// Once a tick finds CONNECTED the task cancels itself and clears the
							// field, so a later DEAD can schedule a fresh one.
							if(sensorState == TDSensor.SensorState.CONNECTED && timeResearchDeviceTask != null) {
								timeResearchDeviceTask.cancel();
								timeResearchDeviceTask = null;
								return;
							}
							startPowerSensor(recordingContext);
						}
					});
				}
			};
			// First attempt with no delay, then every 30 s until connected or stopped.
			timer.schedule(timeResearchDeviceTask, 0 , PLAYING_RECONNECT_PERIOD);
    	}
    }
    
}
