/*
 * Connects to an ANT+ bike cadence sensor through the ANT+ plugin library. When that device is
 * also a combined speed and cadence sensor, it opens the speed channel on the same device number
 * too. The latest nonzero cadence and speed readings are kept, each with a flag that says whether
 * it is new. startCadenceSensor drops any earlier access and requests new access, and its result
 * receiver subscribes to cadence events and, for a combined sensor, asks for speed access. Plugin
 * callbacks write the shared value, flag and state fields, and a caller polls them through the
 * getters and clears the flags through the setters. A DEAD device starts a repeating timer task
 * that reruns startCadenceSensor through the handler until the state is CONNECTED, and
 * stopCadenceSensor cancels that task, closes the handles and cancels the timer.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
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
 * Datatype per la gestione del cadenzimetro Ant+, usa libreria ANT+ Android
 *
 **/

public class AntPlusCadenceManager {

    private static final String TAG = AntPlusCadenceManager.class.getSimpleName();

    /**
     * Cadence plugin access. It is set on a SUCCESS result and reset to null by startCadenceSensor
     * and by DEAD state changes. subscribeToEvents dereferences it, so it must be assigned before
     * that call.
     */
    AntPlusBikeCadencePcc bcPcc = null;
    /**
     * Speed plugin access. It is set only when the cadence device reports itself as a combined
     * sensor and the speed request then succeeds.
     */
    AntPlusBikeSpeedDistancePcc bsPcc = null;

    /**
     * Handles returned by requestAccess. startCadenceSensor closes both before each new request,
     * and stopCadenceSensor closes both on shutdown.
     */
    PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsReleaseHandle = null;

    /**
     * Used for both plugin requests, the preference lookup, string resources and the connected
     * toast.
     */
    private Context recordingContext = null;

    /**
     * Last accepted cadence, the integer part of the calculated value. Rejected readings never
     * overwrite it, so it holds the last nonzero value, and it is 0 until the first one arrives.
     */
    private int cadenceValue; // Dati

    /**
     * Only the cadence receiver sets it to true, and only the caller clears it through
     * setNewCadenceValueAvailable. It therefore means a reading was accepted since the caller last
     * cleared it.
     */
    private boolean isNewCadenceValueAvailable = false; // Controllo

    /**
     * Timestamp of the first accepted cadence event, where 0 means none yet. It is written only
     * once, so every later event is compared with that first timestamp.
     */
    private long lastValidCadenceTimestamp = 0;

    private float speedValue; // Dati

    private boolean isNewSpeedValueAvailable = false; // Controllo

    private long lastValidSpeedTimestamp = 0;

    /**
     * Divided by 1000 before it reaches the speed receiver, so a value of 2100 becomes about 2.1,
     * the circumference in metres.
     */
    private float wheelCircumference; // In millimetri

    /**
     * Resource id of the preference that stores the ANT+ device number, read with a default of 0.
     * Only the cadence-sensor key also shows the connected toast.
     */
    private int sharedPrefKey;

    /**
     * NONE until the first cadence result arrives, CONNECTED after SUCCESS, and DISCONNECTED after
     * any failure code or a DEAD device. The reconnect tick reads it to decide whether to stop
     * searching.
     */
    private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

    /**
     * Non-null while a reconnect task is scheduled, which launchResearchDeviceTask checks so that
     * it creates no second task.
     */
    private TimerTask timeResearchDeviceTask; // Attiva lo scanner per il sensore

    /**
     * Periodo di riconnessione al sensore: 30 sec
     */
    private static final long PLAYING_RECONNECT_PERIOD = 30000;

    /**
     * A single Timer thread runs the reconnect task. Once stopCadenceSensor calls cancel, a
     * java.util.Timer accepts no new tasks.
     */
    private final Timer timer = new Timer(); // Istanzio Timer di Ant+ Device Manager

    /**
     * Bound to the Looper of the thread that builds the manager, so the manager must be created on
     * a thread that has one. Timer ticks post through it, so startCadenceSensor runs on that
     * thread and not on the Timer thread.
     */
    private Handler handlerTimer = new Handler(); // Istanzio Handler per UI Thread

    /**
     * Flag per indicare la volonta di dismettere la connessione ANT+
     **/
    private boolean isStopping = false;

    /**
     * Only stores its arguments; no connection is made until startCadenceSensor is called.
     */
    public AntPlusCadenceManager(Context mContext, float wheelCirc, int key) {
        this.recordingContext = mContext;
        this.wheelCircumference = wheelCirc;
        this.sharedPrefKey = key;
    }

    /**
     * Gestisce richiesta di trasmissione dati
     * da sensore di cadenza/velocita' Ant+
     */
    public void startCadenceSensor() {

        // Releasing any earlier access first means each call starts with no open channel. The
        // reconnect task relies on this when it calls this method again every period.
        if (bcPcc != null) {
            bcPcc.releaseAccess();
            bcPcc = null;
        }
        if (bsPcc != null) {
            bsPcc.releaseAccess();
            bsPcc = null;
        }
        if (bcReleaseHandle != null) {
            bcReleaseHandle.close();
        }
        if (bsReleaseHandle != null) {
            bsReleaseHandle.close();
        }

        // Riappropriamoci della connessione se perduta
        // 0 indica ricerca di qualsiasi device
        bcReleaseHandle =
                AntPlusBikeCadencePcc.requestAccess(recordingContext, PrefUtils.getInt(recordingContext, sharedPrefKey, 0), 0,
                        true, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

                            // Ricevo risposta da plugin Ant+
                            @Override
                            public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
                                                         DeviceState initialDeviceState) {
                                // Every code other than SUCCESS only logs and marks the sensor
                                // DISCONNECTED. None of them starts the reconnect task; only a
                                // DEAD state change does that.
                                switch (resultCode) {
                                    case SUCCESS:
                                        bcPcc = result;
                                        sensorState = TDSensor.SensorState.CONNECTED;
                                        Log.d(TAG, "Connesso ad Ant+");
                                        // The toast appears only when this manager was built with
                                        // the cadence-sensor key; any other key connects without
                                        // it.
                                        if (sharedPrefKey == R.string.ant_plus_cadence_sensor_number_key) {
                                            Toast.makeText(recordingContext, recordingContext.getString(R.string.settings_sensor_connected,
                                                    recordingContext.getString(R.string.ant_plus_cadence_sensor_connected)), Toast.LENGTH_SHORT).show();
                                        }
                                        // Runs after bcPcc is assigned, because subscribeToEvents
                                        // uses that field to subscribe.
                                        subscribeToEvents();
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
                                        Log.d(TAG, "Error. The required service\n\"" + AntPlusBikeCadencePcc.getMissingDependencyName() +
                                                "\"\n was not found. You need to install the ANT+ Plugins service");
                                        sensorState = TDSensor.SensorState.DISCONNECTED;
                                        break;
                                    case USER_CANCELLED:
                                        Log.d(TAG, "Cancelled.");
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

                            /**
                             * Firma eventi a sensore
                             */
                            private void subscribeToEvents() {

                                // Aggiorno tramite receiver cadenza
                                bcPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
                                    @Override
                                    public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence) {
                                        // A reading is accepted only when its integer part is
                                        // nonzero, so 0 and values below 1 such as 0.7 are dropped
                                        // and the old value stays. After the first accepted event,
                                        // a reading must also have a later timestamp than that
                                        // first one. For example, with a first event at 1000, an
                                        // event at 1500 is accepted and one at 900 is dropped.
                                        if ((lastValidCadenceTimestamp == 0) && (calculatedCadence.intValue() != 0)) {
                                            lastValidCadenceTimestamp = estTimestamp;
                                            cadenceValue = calculatedCadence.intValue();
                                            isNewCadenceValueAvailable = true;
                                        } else if (((estTimestamp - lastValidCadenceTimestamp) > 0) && calculatedCadence.intValue() != 0) {
                                            cadenceValue = calculatedCadence.intValue();
                                            isNewCadenceValueAvailable = true;
                                        }
                                    }
                                });

                                // Se il sensore di cadenza e' anche velocimetro
                                if (bcPcc.isSpeedAndCadenceCombinedSensor()) {
                                    bsReleaseHandle =
                                            AntPlusBikeSpeedDistancePcc.requestAccess(recordingContext, bcPcc.getAntDeviceNumber(), 0, true,
                                                    new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
                                                        @Override
                                                        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode,
                                                                                     DeviceState initialDeviceStateCode) {
                                                            // Results other than SUCCESS only log and leave
                                                            // sensorState as the cadence result set it.
                                                            switch (resultCode) {
                                                                case SUCCESS:
                                                                    // On success the speed receiver is built with the
                                                                    // wheel circumference in metres, which it uses to
                                                                    // turn wheel revolutions into speed.
                                                                    bsPcc = result;
                                                                    /**
                                                                     * Subscribe to all the broadcast events we want to receive
                                                                     */
                                                                    bsPcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(wheelCircumference / 1000)) {
                                                                        @Override
                                                                        public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal
                                                                                calculatedSpeed) {
                                                                            // Same rule as for cadence, but the check uses the
                                                                            // sign, so a speed of 0.8 is kept and only 0 is
                                                                            // dropped. Accepted values keep their fraction
                                                                            // through floatValue().
                                                                            if ((lastValidSpeedTimestamp == 0) && (calculatedSpeed.signum() != 0)) {
                                                                                lastValidSpeedTimestamp = estTimestamp;
                                                                                speedValue = calculatedSpeed.floatValue();
                                                                                isNewSpeedValueAvailable = true;
                                                                            } else if (((estTimestamp - lastValidSpeedTimestamp) > 0) && calculatedSpeed.signum() != 0) {
                                                                                speedValue = calculatedSpeed.floatValue();
                                                                                isNewSpeedValueAvailable = true;
                                                                                Log.d(TAG, "Nuovo valore velocita da Ant+: " + speedValue);
                                                                            }
                                                                        }
                                                                    });
                                                                    break;

                                                                case CHANNEL_NOT_AVAILABLE:
                                                                    Log.d(TAG, "Error Channel Not Available");
                                                                    break;
                                                                case OTHER_FAILURE:
                                                                    Log.d(TAG, "Error. RequestAccess failed. See logcat for details");
                                                                    break;
                                                                case DEPENDENCY_NOT_INSTALLED:
                                                                    Log.d(TAG, "Error. The required service\n\"" + AntPlusBikeCadencePcc.getMissingDependencyName() +
                                                                            "\"\n was not found. You need to install the ANT+ Plugins service");
                                                                    break;
                                                                case USER_CANCELLED:
                                                                    Log.d(TAG, "Cancelled.");
                                                                    break;
                                                                case UNRECOGNIZED:
                                                                    Log.d(TAG, "Error. Failed: UNRECOGNIZED. Upgrade Required?");
                                                                    break;
                                                                default:
                                                                    Log.d(TAG, "Error. Unrecognized result: " + resultCode);
                                                                    break;
                                                            }
                                                        }
                                                    },
                                                    new AntPluginPcc.IDeviceStateChangeReceiver() {
                                                        @Override
                                                        public void onDeviceStateChange(DeviceState newDeviceState) {
                                                            Log.d(TAG, "STATO DISPOSITIVO CAMBIATO: " + newDeviceState.toString());
                                                            // DEAD on the speed channel is handled like DEAD on
                                                            // the cadence channel. bcPcc is cleared, the state
                                                            // becomes DISCONNECTED, and the search starts unless
                                                            // a stop is in progress.
                                                            if (newDeviceState == DeviceState.DEAD) {
                                                                bcPcc = null;
                                                                sensorState = TDSensor.SensorState.DISCONNECTED;
                                                                if (!isStopping) {
                                                                    launchResearchDeviceTask();
                                                                }
                                                            }
                                                        }
                                                    }
                                            );
                                }
                            }
                        },
                        // Callback per gestione cambiamento stato
                        new AntPluginPcc.IDeviceStateChangeReceiver() {
                            @Override
                            public void onDeviceStateChange(DeviceState newDeviceState) {
                                // Clearing bcPcc on DEAD means the next startCadenceSensor skips
                                // releaseAccess for it. Any other state only passes through this
                                // receiver.
                                if (newDeviceState == DeviceState.DEAD) {
                                    bcPcc = null;
                                }
                                // Only DEAD marks the sensor DISCONNECTED and starts the periodic
                                // search.
                                if (newDeviceState == DeviceState.DEAD) {
                                    sensorState = TDSensor.SensorState.DISCONNECTED;
                                    // stopCadenceSensor sets isStopping before it closes the
                                    // handles, so a DEAD report that arrives after a stop does not
                                    // restart the search.
                                    if (!isStopping) {
                                        launchResearchDeviceTask();
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Stoppo sensore
     */
    public void stopCadenceSensor() {
        // The task is cancelled first so that no new tick is queued while the rest of the shutdown
        // runs.
        if (timeResearchDeviceTask != null) {
            timeResearchDeviceTask.cancel();
            timeResearchDeviceTask = null;
        }
        // A null token removes every pending post on this handler, including a tick already queued
        // that would otherwise call startCadenceSensor after the handles are closed.
        handlerTimer.removeCallbacksAndMessages(null);
        // isStopping is set only when a handle exists and is never reset to false. After a stop,
        // DEAD reports never relaunch the search, even if startCadenceSensor is called again.
        if (bsReleaseHandle != null) {
            isStopping = true;
            bsReleaseHandle.close();
        }
        if (bcReleaseHandle != null) {
            isStopping = true;
            bcReleaseHandle.close();
        }
        // Ends the Timer thread and discards any scheduled task; this timer cannot schedule again
        // afterwards.
        timer.cancel();
    }

    /**
     * GETTER/SETTER PER STATO DEL SENSORE
     */
    public int getCadence() {
        // Returns the last accepted value whether or not it is new; check
        // isNewCadenceValueAvailable to tell a fresh reading from an old one.
        return this.cadenceValue;
    }

    /**
     * The intended polling order is: check this flag, read getCadence, then clear the flag with
     * setNewCadenceValueAvailable(false).
     */
    public boolean isNewCadenceValueAvailable() {
        return isNewCadenceValueAvailable;
    }

    /**
     * The caller clears the flag here; setting it to true by hand makes the old value look new.
     */
    public void setNewCadenceValueAvailable(boolean aval) {
        this.isNewCadenceValueAvailable = aval;
    }

    /**
     * Holds the last nonzero speed from the speed receiver, and 0 until a combined sensor sends
     * one.
     */
    public float getSpeed() {
        return this.speedValue;
    }

    /**
     * Polled and cleared the same way as the cadence flag, through setNewSpeedValueAvailable.
     */
    public boolean isNewSpeedValueAvailable() {
        return isNewSpeedValueAvailable;
    }

    public void setNewSpeedValueAvailable(boolean aval) {
        this.isNewSpeedValueAvailable = aval;
    }

    /**
     * Read by callers and by the reconnect tick, and written by the plugin callbacks.
     */
    public TDSensor.SensorState getSensorState() {
        return this.sensorState;
    }

    /**
     * Lancia task per individuare il sensore (singleton)
     */
    private void launchResearchDeviceTask() {
        // Both state-change receivers can call this, so the null check keeps a single repeating
        // task. The field is cleared when a tick finds CONNECTED or the sensor is stopped.
        if (timeResearchDeviceTask == null) {
            // The TimerTask runs on the Timer thread and does no work there itself; it only posts
            // to handlerTimer.
            timeResearchDeviceTask = new TimerTask() {
                public void run() {
                    handlerTimer.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick that finds the sensor CONNECTED cancels the task and keeps
                            // the connection. Otherwise it requests access again.
                            if (sensorState == TDSensor.SensorState.CONNECTED && (timeResearchDeviceTask != null)) {
                                timeResearchDeviceTask.cancel();
                                timeResearchDeviceTask = null;
                                return;
                            }
                            Log.d(TAG, "Ricerco cadenzimetro ant+");
                            // Each retry goes through the full release-and-request path, including
                            // the preference lookup for the device number.
                            startCadenceSensor();
                        }
                    });
                }
            };

            // Schedule the task:
            timer.schedule(timeResearchDeviceTask, PLAYING_RECONNECT_PERIOD - PLAYING_RECONNECT_PERIOD, PLAYING_RECONNECT_PERIOD);
        }
    }

}
