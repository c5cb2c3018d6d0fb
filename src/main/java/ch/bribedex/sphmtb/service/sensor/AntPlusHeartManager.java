/*
 * Connects to one ANT+ heart-rate sensor through the plugin's requestAccess call and holds the
 * latest non-zero reading for a caller that polls it. startHeartSensor registers two callbacks:
 * the access-result receiver sets sensorState and, on SUCCESS, subscribes to heart-rate data,
 * while the state receiver reacts to DEAD by starting a Timer task that re-runs startHeartSensor.
 * The data callback writes heartValue and raises isNewHeartValueAvailable, and the caller reads
 * getHeart and clears the flag with setNewHeartValueAvailable(false). stopHeartSensor ends the
 * connection and the retry timer, after which the Timer can no longer schedule tasks.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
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
 * Keeps one ANT+ heart-rate connection and its latest reading. After the device goes DEAD it
 * retries every PLAYING_RECONNECT_PERIOD until connected again, unless stopHeartSensor was called.
 */
public class AntPlusHeartManager {
	
    private static final String TAG = AntPlusHeartManager.class.getSimpleName();
    /**
     * Reconnect interval in milliseconds: 30*1000 = 30000 ms, so one attempt every 30 seconds.
     */
    private static final long PLAYING_RECONNECT_PERIOD = 30*1000;

    /**
     * Context from the most recent startHeartSensor call; retries reuse it because the timer has
     * no context of its own, and it also serves the Toast and string lookups.
     */
    private Context recordingContext;
	
	/**
	 * Set only on SUCCESS and cleared on DEAD or on restart, so null means no live plugin
	 * connection; the state logger checks it before asking for the device name.
	 */
	AntPlusHeartRatePcc hrPcc = null;
    PccReleaseHandle<AntPlusHeartRatePcc> hrReleaseHandle = null;
    /**
     * Set by stopHeartSensor before the handle is closed, so a DEAD state that follows the close
     * does not start a new search.
     */
    private boolean isStopping = false;
    /**
     * Raised by the data callback and cleared only through setNewHeartValueAvailable, so a caller
     * can tell whether heartValue arrived since it last consumed one.
     */
    private boolean isNewHeartValueAvailable = false;
    private int heartValue;
    private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
    
    private final Timer timer = new Timer();
    private TimerTask timeResearchDeviceTask;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this manager; that thread must have a Looper.
     */
    private Handler handlerTimer = new Handler();
    
    /**
     * Timestamp stimato del primo valore valido di heartValue ricevuto dal sensore;
     * 0 = nessun valore ancora registrato.
     * 
     * Un nuovo valore viene salvato solo se non è nullo e se il suo timestamp 
     * è successivo a lastValidTimestamp.
     */
    private long lastValidTimestamp = 0l; 
    
    
    public AntPlusHeartManager() {
    	
    }
    
    /**
     * Starts or restarts access; the retry task calls it again on each tick with the stored
     * context.
     */
    public void startHeartSensor(Context context) {
    	
    	recordingContext = context;
    	
        // Drop the previous connection and close the previous handle first, so each call leaves
        // this manager holding at most one handle.
        if(hrPcc != null) {
        	hrPcc.releaseAccess();
        	hrPcc = null;
        }
        if(hrReleaseHandle != null) {
        	hrReleaseHandle.close();
        }

    	//This is typically the first call to the AntPlusHeartRatePcc class. 
        hrReleaseHandle = AntPlusHeartRatePcc.requestAccess(recordingContext, PrefUtils.getInt(recordingContext, R.string.ant_plus_heart_sensor_number_key, 0), 0, 
	                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
	        {
	            //Handle the result, connecting to events on success or reporting failure to user.
	            @Override
	            public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode,
	                DeviceState initialDeviceState)
	            {
	                // Only SUCCESS leads to CONNECTED and a data subscription; every other result
	                // leaves the sensor DISCONNECTED, which the retry loop reads as "try again on
	                // the next tick".
	                switch(resultCode)
	                {
	                    case SUCCESS:
	                        hrPcc = result;
	                    	sensorState = TDSensor.SensorState.CONNECTED;
	                        Log.d(TAG, "Connesso ad Ant+");
	                		Toast.makeText(recordingContext, recordingContext.getString(R.string.settings_sensor_connected, recordingContext.getString(R.string.ant_plus_hrm_sensor_connected)), Toast.LENGTH_SHORT).show();
	                		// Subscribing dereferences hrPcc, so it must follow the assignment
	                		// above.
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
	                        Log.d(TAG, "Error. The required service\n\"" + AntPlusHeartRatePcc.getMissingDependencyName() +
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
	                hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver()
	                {
	                    @Override
	                    public void onNewHeartRateData(final long estimatedTimestamp, EnumSet<EventFlag> eventFlags
	                    		, final int computedHeartRate, final long heartBeatCount
	                    		, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState)
	                    {
	                        // lastValidTimestamp is written only here, so later readings are
	                        // compared with the first accepted timestamp. Example: 72 bpm at
	                        // t=1000 is stored and fixes the timestamp; 0 at t=2000 is ignored; 75
	                        // at t=3000 is stored because 3000-1000 > 0.
	                        if(lastValidTimestamp == 0 && computedHeartRate != 0) { 
	                        	lastValidTimestamp = estimatedTimestamp; // inizializza lastValidTimestamp
	                        	heartValue = computedHeartRate; // salva il valore
	                    		isNewHeartValueAvailable = true;
	                        }
	                        else if((estimatedTimestamp - lastValidTimestamp) > 0 && computedHeartRate != 0) {
	                        	// Salva i valori della uscita attuale del dato da parte del sensore
	                        	heartValue = computedHeartRate;
	                    		isNewHeartValueAvailable = true;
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
	                Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + (hrPcc != null ? hrPcc.getDeviceName() : "") + ": " + newDeviceState.toString());
	                if(newDeviceState == DeviceState.DEAD) {
	                	hrPcc = null;
	                	// Only DEAD marks the sensor DISCONNECTED; other states keep the connection.
	                	sensorState = TDSensor.SensorState.DISCONNECTED;
	                	// During shutdown no search starts; otherwise a retry task begins whose
	                	// first attempt runs immediately.
	                	if(!isStopping) {
		                	launchResearchDeviceTask();
	                	}
	                }
	            }
	        }
	        ); //Execute Scanning
    }

    /**
     * isStopping is set only when a handle exists, and before closing it, so the resulting DEAD
     * state does not schedule a search.
     */
    public void stopHeartSensor() {
        if(hrReleaseHandle != null) {
        	isStopping = true;
        	hrReleaseHandle.close();
        }
        if(timeResearchDeviceTask != null) {
        	timeResearchDeviceTask.cancel();
        	timeResearchDeviceTask = null;
        }
        // Removes reconnect runnables already posted by the timer thread but not yet run, since
        // cancelling the task does not recall them.
        handlerTimer.removeCallbacksAndMessages(null);
        // A cancelled java.util.Timer throws IllegalStateException on any later schedule, so the
        // retry loop cannot be restarted on this instance.
        timer.cancel();
    }
    
    public int getHeart() {
    	return heartValue;
    }

    public boolean isNewHeartValueAvailable() {
    	return isNewHeartValueAvailable;
    }

    public void setNewHeartValueAvailable(boolean available) {
    	this.isNewHeartValueAvailable = available;
    }
    
    public TDSensor.SensorState getSensorState() {
    	return sensorState;
    }
    
    /**
     * Avvia la ricerca periodica del cardiofrequenzimetro
     */
    private void launchResearchDeviceTask() {
    	
    	// The null check keeps at most one retry task; the task clears the field itself once
    	// connected, letting a later DEAD start a new one.
    	if(timeResearchDeviceTask == null) {
		    timeResearchDeviceTask = new TimerTask() {
				
				@Override
				public void run() {
					// TimerTask.run executes on the Timer's background thread; posting moves the
					// reconnect and the state check onto handlerTimer's thread.
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "Ricerco cardio ant+");
							// Checked on every tick: if a SUCCESS callback arrived since the last
							// attempt the loop ends; otherwise the whole access request is
							// repeated.
							if(sensorState == TDSensor.SensorState.CONNECTED) {
								if(timeResearchDeviceTask != null) {
									timeResearchDeviceTask.cancel();
									timeResearchDeviceTask = null;
								}
								return;
							}
							startHeartSensor(recordingContext);
						}
					});
				}
			};
			// Delay 0 with period 30000 ms: the first attempt runs at once, then at 30 s, 60 s and
			// so on until a tick sees CONNECTED.
			timer.schedule(timeResearchDeviceTask, 0 , PLAYING_RECONNECT_PERIOD);
    	}
    }
    
}
