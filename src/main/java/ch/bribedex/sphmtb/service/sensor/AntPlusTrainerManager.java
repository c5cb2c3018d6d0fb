/*
 * Connects to an ANT+ fitness-equipment device through the ANT+ plugin's personal-session access
 * request and logs what the device reports. startTrainerSensor first drops any earlier access,
 * then registers three callbacks: the access result, the device-state change and the equipment
 * state. The access result sets sensorState and, on success, stores fePcc and subscribes to
 * general data and settings events. The equipment-state callback adds the trainer-specific
 * subscriptions only when the reported type is TRAINER, so those depend on fePcc already being
 * set. stopTrainerSensor closes the session handle and cancels the timer; fePcc and sensorState
 * are the state shared across all these callbacks.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.content.TDSensor;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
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
 * Classe che gestisce il sensore del trainer ANT+
 */
public class AntPlusTrainerManager {
    private static final String TAG = AntPlusTrainerManager.class.getSimpleName();
    private static final long PLAYING_RECONNECT_PERIOD = 30000; // 30sec

    /**
     * Used both as the context for the plugin access request and for the toast shown on a
     * successful connection.
     */
    private Context recordingContext;

    /**
     * Holds the connected device, set only in the SUCCESS branch of the access result; it is
     * cleared when a restart releases it or the device reports DEAD. Every subscription call
     * dereferences it, so it must be non-null whenever those run.
     */
    AntPlusFitnessEquipmentPcc fePcc = null;
    /**
     * Handle returned by the most recent access request; closing it ends that plugin session,
     * which is why startTrainerSensor and stopTrainerSensor both close it.
     */
    PccReleaseHandle<AntPlusFitnessEquipmentPcc> feReleaseHandle = null;

    private float speedValue;
    private int cadenceValue;
    private boolean isNewCadenceValueAvailable = false;
    private long lastValidCadenceTimestamp = 0;
    private boolean isNewSpeedValueAvailable = false;
    private long lastValidSpeedTimestamp = 0;
    private boolean isStopping = false;

    private float wheelCircumference;
    private int sharedPrefKey;
    // Stato del sensore
    private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

    private TimerTask timeResearchDeviceTask;
    /**
     * Created with the object, so a java.util.Timer background thread exists from construction
     * until stopTrainerSensor cancels it.
     */
    private final Timer timer = new Timer();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction has to happen on a thread that has one, such as the main thread.
     */
    private Handler handlerTimer = new Handler();

    /**
     * Costruttore della classe AntPlusTrainerManager.
     *
     * @param context  Il contesto del recording.
     * @param activity L'attività chiamante.
     */
    public AntPlusTrainerManager(Context context, Activity activity) {
        this.recordingContext = context;
    }

    /**
     * Avvia il sensore del trainer.
     */
    public void startTrainerSensor() {
        // Releases the device from any earlier start before asking again, so a second call does
        // not leave the previous connection held; clearing the field keeps callbacks from using
        // the stale object.
        if (fePcc != null) {
            fePcc.releaseAccess();
            fePcc = null;
        }
        // The old handle is closed but not cleared, because the next statement overwrites it with
        // the new request's handle.
        if (feReleaseHandle != null) {
            feReleaseHandle.close();
        }

        // The request returns its handle at once; the device itself arrives later in
        // onResultReceived, so fePcc stays null until that callback reports SUCCESS.
        feReleaseHandle = AntPlusFitnessEquipmentPcc.requestNewPersonalSessionAccess(recordingContext, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {
            @Override
            public void onResultReceived(AntPlusFitnessEquipmentPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                // Only SUCCESS stores the result and marks the sensor CONNECTED; every other code,
                // including an unexpected value reaching default, logs a message and sets
                // DISCONNECTED without touching fePcc. For example, USER_CANCELLED leaves fePcc
                // null and sensorState DISCONNECTED.
                switch (resultCode) {
                    case SUCCESS:
                        // Assigned before subscribeToEvents runs, because that helper reads the
                        // field rather than the callback argument.
                        fePcc = result;
                        sensorState = TDSensor.SensorState.CONNECTED;
                        Log.d(TAG, "Connesso ad Ant+");
                        Toast.makeText(recordingContext,"Connesso a Trainer",Toast.LENGTH_SHORT).show();

                        //Subscribe to all desired events here
                        subscribeToEvents();
                        break;
                    case USER_CANCELLED:
                        Log.d(TAG,"Cancelled.");
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Log.d(TAG,"Error Channel Not Available");
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                    case OTHER_FAILURE:
                        Log.d(TAG,"Error. RequestAccess failed. See logcat for details");
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        Log.d(TAG,"Error. The required service\n\"" + AntPlusBikePowerPcc.getMissingDependencyName() + "\"\n was not found. You need to install the ANT+ Plugins service");
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                    case UNRECOGNIZED:
                        Log.d(TAG,"Error. Failed: UNRECOGNIZED. Upgrade Required?");
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                    default:
                        Log.d(TAG,"Error. Unrecognized result: " + resultCode);
                        sensorState = TDSensor.SensorState.DISCONNECTED;
                        break;
                }

            }

            // Called only from the SUCCESS branch, after fePcc has been set; calling it with fePcc
            // null would throw.
            private void subscribeToEvents() {

                // Each general-data event only logs distance, speed, the virtual-speed flag and
                // heart rate; none of these values are written to the speed or cadence fields of
                // this class.
                fePcc.subscribeGeneralFitnessEquipmentDataEvent(new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver()
                {

                    @Override
                    public void onNewGeneralFitnessEquipmentData(

                            long estTimestamp,
                            EnumSet<EventFlag> eventFlags,
                            BigDecimal elapsedTime,
                            long cumulativeDistance,
                            BigDecimal instantaneousSpeed,
                            boolean virtualInstantaneousSpeed,
                            int instantaneousHeartRate,
                            AntPlusFitnessEquipmentPcc.HeartRateDataSource heartRateDataSource)
                    {
                        Log.e("AAAAAAAA"," DISTANCE "+cumulativeDistance);
                        Log.e("AAAAAAAA"," SPEED "+instantaneousSpeed);
                        Log.e("AAAAAAAA"," VIRTUAL SPEED "+virtualInstantaneousSpeed);
                        Log.e("AAAAAAAA"," HEART "+instantaneousHeartRate);

                        // The four named sources fall through to a single log of the source name;
                        // any other value reaches the empty default and is not logged.
                        switch (heartRateDataSource) {
                            case HAND_CONTACT_SENSOR:
                            case EM_5KHz:
                            case ANTPLUS_HRM:
                            case UNKNOWN:
                                Log.e("AAAAAAAA"," HEART "+heartRateDataSource.toString());

                            default:
                        }
                    }
                });

                // The settings receiver logs a fixed message only; cycle length, incline and
                // resistance level are ignored.
                fePcc.subscribeGeneralSettingsEvent(new AntPlusFitnessEquipmentPcc.IGeneralSettingsReceiver()
                {
                    @Override
                    public void onNewGeneralSettings(
                            long estTimestamp,
                            EnumSet<EventFlag> eventFlags,
                            BigDecimal cycleLength,
                            BigDecimal inclinePercentage,
                            int resistanceLevel)
                    {
                        Log.e("AAAAAAAAA","new general settings");
                    }
                });
            }
        }, new AntPluginPcc.IDeviceStateChangeReceiver() {
            // Runs on every device-state change reported by the plugin; all changes are logged but
            // only DEAD changes any state.
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState) {
                Log.d(TAG,"STATO DISPOSITIVO CAMBIATO: " + newDeviceState.toString());
                if (newDeviceState == DeviceState.DEAD) {
                    // Dropping the reference on DEAD means a later startTrainerSensor skips
                    // releaseAccess; feReleaseHandle is kept, so that call still closes it.
                    fePcc = null;
                    sensorState = TDSensor.SensorState.DISCONNECTED;
                }
            }
        }, new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver() {
            // Called whenever the equipment reports its state, with the equipment type deciding
            // what happens; each TRAINER report runs the whole block of trainer subscriptions
            // again.
            @Override
            public void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType, AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {

                // Every type other than TRAINER is only logged; TRAINER is the one case that
                // registers further receivers.
                switch (equipmentType)
                {
                    case GENERAL:
                        Log.e("AAAAAAA","GENERAL");
                        break;
                    case TREADMILL:
                        Log.e("AAAAAAA","TREADMILL");
                        break;
                    case ELLIPTICAL:
                        Log.e("AAAAAAA","ELLIPTICAL");
                        break;
                    case BIKE:
                        Log.e("AAAAAAA","BIKE");
                        break;
                    case ROWER:
                        Log.e("AAAAAAA","ROWER");
                        break;
                    case CLIMBER:
                        Log.e("AAAAAAA","CLIMBER");
                        break;
                    case NORDICSKIER:
                        Log.e("AAAAAAA","NORDICSKIER");
                        break;
                    case TRAINER:
                        Log.e("AAAAAAA","TRAINER");
                        // This and the following subscriptions go through fePcc, set by the access
                        // result, not through a parameter of this callback.
                        fePcc.getTrainerMethods().subscribeCalculatedTrainerPowerEvent(new AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver(){

                            @Override
                            public void onNewCalculatedTrainerPower(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource,
                                    BigDecimal calculatedPower)
                            {
                                Log.e("AAAAAAA","POWER "+calculatedPower+"  TORQUE "+dataSource.toString());

                            }});

                        // The same BigDecimal constant is passed to the speed receiver here and to
                        // the distance receiver below, so the calculated speed and distance are
                        // derived from one shared value; changing only one makes them disagree.
                        fePcc.getTrainerMethods().subscribeCalculatedTrainerSpeedEvent(new AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver(new BigDecimal("0.70")){

                            @Override
                            public void onNewCalculatedTrainerSpeed(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource,
                                    BigDecimal calculatedSpeed)
                            {
                                Log.e("AAAAAAA","SPEED "+calculatedSpeed+"  TORQUE "+dataSource.toString());
                            }});
                        fePcc.getTrainerMethods().subscribeCalculatedTrainerDistanceEvent(new AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver(new BigDecimal("0.70")){

                            @Override
                            public void onNewCalculatedTrainerDistance(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.TrainerDataSource dataSource,
                                    BigDecimal calculatedDistance)
                            {
                                Log.e("AAAAAAA","DISTANCE "+calculatedDistance+"  TORQUE "+dataSource.toString());
                            }});

                        // Logs instantaneous cadence and power plus the accumulated power counter
                        // as received; nothing is stored between events.
                        fePcc.getTrainerMethods().subscribeRawTrainerDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver(){

                            @Override
                            public void onNewRawTrainerData(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    long updateEventCount,
                                    int instantaneousCadence,
                                    int instantaneousPower,
                                    long accumulatedPower)
                            {
                                Log.e("AAAAAAA","INSTANTANEOUS: POWER "+instantaneousPower+"  CADENCE "+instantaneousCadence);
                                Log.e("AAAAAAA","ACCUMULUTATED: POWER "+accumulatedPower);
                            }});

                        // The wheel ticks, wheel period and torque are running totals logged as
                        // they arrive, with no differencing between successive events.
                        fePcc.getTrainerMethods().subscribeRawTrainerTorqueDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerTorqueDataReceiver(){

                            @Override
                            public void onNewRawTrainerTorqueData(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    long updateEventCount,
                                    long accumulatedWheelTicks,
                                    BigDecimal accumulatedWheelPeriod,
                                    BigDecimal accumulatedTorque)
                            {
                                Log.e("AAAAAAA","ROTATIONS "+accumulatedWheelTicks+"  SECONDS "+accumulatedWheelPeriod+"  TORQUE "+accumulatedTorque);
                            }});


                        // A capabilities subscription on fePcc itself rather than on the trainer
                        // methods, yet it is registered only inside the TRAINER branch, so other
                        // equipment types never log their capabilities.
                        fePcc.subscribeCapabilitiesEvent(new AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver(){

                            @Override
                            public void onNewCapabilities(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.Capabilities capabilities)
                            {
                                Log.e("AAAAAAA","RESISTANCE "+capabilities.maximumResistance);
                                if (capabilities.basicResistanceModeSupport){
                                    Log.e("AAAAAAA","RESISTANCE SUPPORTED");
                                }else
                                {
                                    Log.e("AAAAAAA","RESISTANCE NA");
                                }

                                if (capabilities.targetPowerModeSupport){
                                    Log.e("AAAAAAA","POWER SUPPORTED");
                                }
                                else
                                {
                                    Log.e("AAAAAAA","POWER NA");
                                }
                            }});

                        fePcc.getTrainerMethods().subscribeTrainerStatusEvent(new AntPlusFitnessEquipmentPcc.ITrainerStatusReceiver(){

                            @Override
                            public void onNewTrainerStatus(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    EnumSet<AntPlusFitnessEquipmentPcc.TrainerStatusFlag> trainerStatusFlags)
                            {
                            }});

                        // Logs the temperature and speed conditions together with the current
                        // temperature and target spin-down time from each calibration progress
                        // report.
                        fePcc.subscribeCalibrationInProgressEvent(new AntPlusFitnessEquipmentPcc.ICalibrationInProgressReceiver(){

                            @Override
                            public void onNewCalibrationInProgress(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.CalibrationInProgress calibrationInProgress)
                            {
                                Log.e("AAAAAAA","CALIBRATION TEMPERATURE "+calibrationInProgress.temperatureCondition+"  DEGREES "+calibrationInProgress.currentTemperature);
                                Log.e("AAAAAAA","CALIBRATION SPEED "+calibrationInProgress.speedCondition+"  SPIN DOWN "+calibrationInProgress.targetSpinDownTime);
                            }});

                        // The zero-offset and spin-down results are checked independently, so one
                        // response can log success for one and failure for the other.
                        fePcc.subscribeCalibrationResponseEvent(new AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver(){

                            @Override
                            public void onNewCalibrationResponse(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.CalibrationResponse calibrationResponse)
                            {
                                if (calibrationResponse.zeroOffsetCalibrationSuccess){
                                    Log.e("AAAAAAA","CALIBRATION SUCCESS");
                                }else
                                {
                                    Log.e("AAAAAAA","CALIBRATION FAIL");
                                }

                                if (calibrationResponse.spinDownCalibrationSuccess){
                                    Log.e("AAAAAAA","SPIN DOWN SUPPORTED");
                                }
                                else
                                {
                                    Log.e("AAAAAAA","SPIN DOWN NA");
                                }

                            }});




                        // Subscribe to command status events
                        fePcc.getTrainerMethods().subscribeCommandStatusEvent(new AntPlusFitnessEquipmentPcc.ICommandStatusReceiver(){

                            @Override
                            public void onNewCommandStatus(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    AntPlusFitnessEquipmentPcc.CommandStatus commandStatus)
                            {
                                Log.e("AAAAAAA","COMMAND STATUS EVENT");
                            }});


                        // Logs the user and bicycle weights and wheel diameter reported by the
                        // equipment.
                        fePcc.subscribeUserConfigurationEvent(new AntPlusFitnessEquipmentPcc.IUserConfigurationReceiver(){

                            @Override
                            public void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.UserConfiguration userConfiguration)
                            {
                                Log.e("AAAAAAA","NEW USER CONFIGURATION  WEIGHT "+userConfiguration.userWeight+"  BIKE WEIGHT "+userConfiguration.bicycleWeight+"  DIAMETER "+userConfiguration.bicycleWheelDiameter+"  GEAR "+userConfiguration.bicycleWheelDiameter);
                            }});



                        // The resistance, target power, track resistance and wind resistance
                        // receivers below each just log the values the trainer reports for that
                        // control mode.
                        fePcc.getTrainerMethods().subscribeBasicResistanceEvent(new AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver(){

                            @Override
                            public void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance)
                            {
                                Log.e("AAAAAAA","NEW RESISTANCE "+totalResistance);
                            }});

                        fePcc.getTrainerMethods().subscribeTargetPowerEvent(new AntPlusFitnessEquipmentPcc.ITargetPowerReceiver(){

                            @Override
                            public void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower)
                            {
                                Log.e("AAAAAAA","TARGET POWER "+targetPower);
                            }});

                        fePcc.getTrainerMethods().subscribeTrackResistanceEvent(new AntPlusFitnessEquipmentPcc.ITrackResistanceReceiver(){

                            @Override
                            public void onNewTrackResistance(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    BigDecimal grade,
                                    BigDecimal rollingResistanceCoefficient)
                            {
                                Log.e("AAAAAAA","GRADE "+grade+"  ROLLING RESISTANCE "+rollingResistanceCoefficient);
                            }});

                        fePcc.getTrainerMethods().subscribeWindResistanceEvent(new AntPlusFitnessEquipmentPcc.IWindResistanceReceiver(){

                            @Override
                            public void onNewWindResistance(
                                    long estTimestamp,
                                    EnumSet<EventFlag> eventFlags,
                                    BigDecimal windResistanceCoefficient,
                                    int windSpeed,
                                    BigDecimal draftingFactor)
                            {
                                Log.e("AAAAAAA","WIND RESISTANCE "+windResistanceCoefficient+"  WIND SPEED "+windSpeed+" DRAFTING "+draftingFactor);
                            }});        break;
                    // UNKNOWN and UNRECOGNIZED are logged by name and register nothing, the same
                    // as the non-trainer types above.
                    case UNKNOWN:
                        Log.e("AAAAAAA","UNKNOWN");
                        break;
                    case UNRECOGNIZED:
                        Log.e("AAAAAAA","UNRECOGNIZED");
                        break;
                    // Any type not listed falls into this empty default and is ignored without
                    // logging.
                    default:

                }

            }
        }, 0);

    }

    /**
     * Ferma il sensore del trainer.
     */
    public void stopTrainerSensor(){
        // Only cancels the timer if startTrainerSensor was never called. Neither feReleaseHandle nor fePcc
        // is reset here, so a later startTrainerSensor still calls releaseAccess on the old fePcc
        // before requesting again.
        if (feReleaseHandle != null) {
            isStopping = true;
            // Closing the handle ends the plugin session opened by the last startTrainerSensor.
            feReleaseHandle.close();
        }
        // java.util.Timer cancellation is permanent: this final timer cannot schedule new tasks
        // afterwards, so the object is not meant to be restarted with it.
        timer.cancel();
    }

}
