package ch.bribedex.sphmtb.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.TrackDataHub;
import ch.bribedex.sphmtb.content.TrackDataListener;
import ch.bribedex.sphmtb.content.WeatherForecast;
import ch.bribedex.sphmtb.fragment.StaticMapFragment;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;
import ch.bribedex.sphmtb.util.TrainingRecordingServiceConnectionUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.TimerTask;

/**
 * On stop, a recording either resets or deletes an empty session, or finalises it, updates path
 * statistics and moves to the report.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

    private Activity activity;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * SERVICE
     * ----------------------------------------------------------------------
     */
    private TrackDataHub trackDataHub;
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private TDTrainerProviderUtils tdtrainerProviderUtils;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Layout Variables
     * ----------------------------------------------------------------------
     */
    private boolean isSummaryShow;
    private boolean isChartShow;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Fragment Variables
     * ----------------------------------------------------------------------
     */
    private FragmentManager fm;
    private Bundle fragmentBundle;

    private StaticMapFragment mapFragment;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Tachimeter Layout
     * ----------------------------------------------------------------------
     */
    private LinearLayout tachimeterLayout;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Task cancelled when the recording stops
     * ----------------------------------------------------------------------
     */
    private TimerTask timeStoppingTask;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Saving Session
     * ----------------------------------------------------------------------
     */
    private long savingSessionId;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Choosing Session
     * ----------------------------------------------------------------------
     */
    private long chosenSessionId;

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * HIDE FRAGMENT
     * ----------------------------------------------------------------------
     */
    private void hideFragment() {
        // Reset viewpager
        isSummaryShow = false;
        isChartShow = false;
        // Bring back the Tachimeter layout
        tachimeterLayout.setVisibility(View.VISIBLE);

        // Each call builds a new Bundle with index "MainActivity" as the fragment's arguments.
        fragmentBundle = new Bundle();
        fragmentBundle.putString("index", "MainActivity");

        //Set static map fragment...
        FragmentTransaction ft = fm.beginTransaction();
        // A new map fragment replaces the pager content each time. commit() is scheduled rather
        // than immediate, and the two flags are set directly on the new instance.
        mapFragment = (StaticMapFragment) Fragment.instantiate(activity, StaticMapFragment.class.getName(),fragmentBundle);
        ft.replace(R.id.activity_main_pager, mapFragment);
        ft.commit();
        mapFragment.inGps = false;
        mapFragment.isPathLocked = true;
    }

    /* ----------------------------------------------------------------------
     * ----------------------------------------------------------------------
     * Recording stuff (start and stop)
     * ----------------------------------------------------------------------
     */
    private void prepareRecordingEnv(boolean mStart) {
        // On start the connection is opened before the track data hub is started and resumed.
        if(mStart){
            TrainingRecordingServiceConnectionUtils.startConnection(activity, trainingRecordingServiceConnection);
            trackDataHub.start();
            resumeTrackDataHub();
        }else{
            Log.i(TAG, "Saving/Restoring the session: " + savingSessionId);

            // The timer task is cancelled and cleared before stopping, so it cannot fire after the
            // recording ends.
            if (timeStoppingTask != null){
                timeStoppingTask.cancel();
                timeStoppingTask = null;
            }

            // The stop time is taken before recording stops, so the pause total and the stored
            // stop time refer to the same instant.
            long stopTime = SystemUtils.getCurrentTimeSecs();
            long pauseTimeTotal = 0;
            // If recording stops during sessionpause, updating its duration since pause start.
            TrainingRecordingService service =
                    trainingRecordingServiceConnection.getServiceIfBound();
            // If the service is not bound, pauses count as 0 and the whole span goes into the
            // total time.
            if (service == null) {
                pauseTimeTotal = 0;
            } else {
                pauseTimeTotal = service.getUpdatedTotalTimePause(stopTime);
            }

            // Stops recording
            TrainingRecordingServiceConnectionUtils.stopRecording(activity,
                    trainingRecordingServiceConnection, true);
            pauseTrackDataHub();

            Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);

            // A session with at most one sample is treated as empty. Types 10 and 11 are kept and
            // reset to their planned state; any other type is deleted. Neither branch moves to the
            // report activity.
            if (savingSession.getSamplesCount() <= 1){
                if (savingSession.getTimeMoving() <= 0){
                    showSessionResetAlert();
                }
                if (savingSession.getSessionType() == 11 ||
                        savingSession.getSessionType() == 10){
                    Log.e(TAG, "Ripristinando (reset) la sessione appena conclusa per assenza di samples.");
                    // I cannot delete this session, retrieve the initial status

                    Session restoringSession = new Session();
                    restoringSession.setId(savingSession.getId());
                    restoringSession.setStartScheduled(savingSession.getStartScheduled());
                    restoringSession.setSessionName(savingSession.getSessionName());
                    restoringSession.setSessionType(savingSession.getSessionType());
                    restoringSession.setTrainingId(savingSession.getTrainingId());
                    restoringSession.setPathId(savingSession.getPathId());
                    restoringSession.setGhostId(savingSession.getGhostId());
                    restoringSession.setSessionTarget(savingSession.getSessionTarget());
                    restoringSession.setSessionModelId(savingSession.getSessionModelId());
                    restoringSession.setAutomatic(savingSession.getAutomatic());
                    restoringSession.setFirstIdSub(savingSession.getFirstIdSub());
                    restoringSession.setLastIdSub(savingSession.getLastIdSub());

                    tdtrainerProviderUtils.updateSession(restoringSession);

                    List<Subsession> savingSubsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(savingSession.getId());
                    for (Subsession savingSubsession : savingSubsessions){
                        // Same rule for subsessions: only the planned fields are carried into the
                        // update.
                        Subsession restoringSubsession = new Subsession();
                        restoringSubsession.setId(savingSubsession.getId());
                        restoringSubsession.setSessionId(savingSubsession.getSessionId());
                        restoringSubsession.setSubsessionModelId(savingSubsession.getSubsessionModelId());
                        restoringSubsession.setName(savingSubsession.getName());
                        restoringSubsession.setDescription(savingSubsession.getDescription());
                        restoringSubsession.setSubsessionType(savingSubsession.getSubsessionType());
                        restoringSubsession.setSubsessionValueMin(savingSubsession.getSubsessionValueMin());
                        restoringSubsession.setSubsessionValueMax(savingSubsession.getSubsessionValueMax());
                        restoringSubsession.setSubsessionValueBisMin(savingSubsession.getSubsessionValueBisMin());
                        restoringSubsession.setSubsessionValueBisMax(savingSubsession.getSubsessionValueBisMax());
                        restoringSubsession.setDurationExpected(savingSubsession.getDurationExpected());

                        tdtrainerProviderUtils.updateSubsession(restoringSubsession);
                    }

                    List<Location> savingSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(savingSession.getId(), false);
                    for (Location savingSample : savingSamples){
                        // The cast depends on the provider returning TDTrainerLocation samples;
                        // samples are deleted one by one by id.
                        tdtrainerProviderUtils.deleteSessionSample(((TDTrainerLocation) savingSample).getId());
                    }
                }else{
                    Log.e(TAG, "Ripristinando (delete) la sessione appena conclusa per assenza di samples.");
                    // otherwise if it contains not samples at all, I can delete the session.
                    tdtrainerProviderUtils.markForDeleteSession(savingSessionId);
                    tdtrainerProviderUtils.executeDeleteSession(savingSessionId);

                    chosenSessionId = -1;
                }
            }else{
                // Compute the training load when closing the session
                if (savingSession.getEffortEstimation() != 0){
                    // Load is effort times moving time, for example 3 × 1800 = 5400. An effort of
                    // 0 leaves the stored load unchanged.
                    savingSession.setTrainingLoad(savingSession.getEffortEstimation() * savingSession.getTimeMoving());
                }
                // Get the weather forecasts, to compute the averages for the session
                float weatherAverages[] = computeSessionWeatherAverages(
                        tdtrainerProviderUtils.getAllWeatherForecastsBySessionId(savingSessionId),
                        savingSession.getStopReal());
                savingSession.setTemperatureAvg(weatherAverages[0]);
                savingSession.setWindPowerAvg(weatherAverages[1]);
                savingSession.setWindDirectionAvg(weatherAverages[2]);
                // This clears every stored forecast, not only this session's, so it must stay
                // after the averages are computed.
                tdtrainerProviderUtils.deleteAllWeatherForecasts();
                // Complete the session recording.
                savingSession.setSyncTime(-1);
                savingSession.setStopReal(stopTime);
                // Net duration in seconds is wall time minus pauses. Example: start 1000, stop
                // 4600 and 600 paused gives 3000.
                savingSession.setTimeTot(stopTime - savingSession.getStartReal() - pauseTimeTotal);
                // Before and after weight both take the same profile value, defaulting to 0.
                savingSession.setWeightBefore(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0));
                savingSession.setWeightAfter(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0));

                tdtrainerProviderUtils.updateSession(savingSession);

                if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)){
                    // The last position is only sent when the setting is on and a valid sample
                    // exists.
                    Location lastSessionSample = tdtrainerProviderUtils.getLastValidSessionSample(savingSessionId);
                    if (lastSessionSample != null){
                        tdtrainerProviderUtils.lastPositionSync(activity, true,
                                lastSessionSample.getLatitude(), lastSessionSample.getLongitude(),
                                0, 0, 0, 0,
                                savingSession.getDistanceTot(), (int) savingSession.getTimeTot(),
                                0, savingSession.getSpeedAvg());
                    }
                }

                // A path id of -1 means no path. The endpoint check applies only to types 2, 3, 10
                // and 11.
                if ((savingSession.getPathId() != -1)
                        && (savingSession.getSessionType() == 2
                            || savingSession.getSessionType() == 3
                            || savingSession.getSessionType() == 10
                            || savingSession.getSessionType() == 11)){
                    Log.i(TAG, "Verificando se la sessione segue fedelmente il path indicato...");

                    Location firstSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getFirstIdSam());
                    Location lastSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getLastIdSam());
                    Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());
                    Location firstPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getFirstId()).toLocation();
                    Location lastPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getLastId()).toLocation();

                    double firstDistances = (double) firstSessionSample.distanceTo(firstPathPoint);
                    double lastDistances = (double) lastSessionSample.distanceTo(lastPathPoint);

                    // A start or end point more than 25 m from the path's matching end point asks
                    // the user through a dialog instead of updating path statistics. The return
                    // also skips the challenge result and the move to the report below.
                    if ((firstDistances > 25) || (lastDistances > 25)){
                        showForcePathStatisticsUpdateDialog();
                        return;
                    }else{
                        updatePathStatistics();
                    }

                }else if ((savingSession.getPathId() != -1) && (savingSession.getSessionType() == 5)){
                    // If it is a circuit session, the update of its associated path is done
                    // by taking into account also the number of laps.
                    updatePathStatistics();
                }

                // For type 6, a result of 0 gets a partial result from the ghost comparison. The
                // session is saved again because it was already written above.
                if (savingSession.getSessionType() == 6 && savingSession.getGhostResult() == 0){
                    Log.w(TAG, "Missing the challenge result: computing partial result...");

                    savingSession.setGhostResult(sessionsComparator(savingSession));
                    tdtrainerProviderUtils.updateSession(savingSession);
                }

                // Types 1 to 5 open the plain summary; every other type also passes its type and
                // ghost result.
                if (savingSession.getSessionType() != 1
                        && savingSession.getSessionType() != 2
                        && savingSession.getSessionType() != 3
                        && savingSession.getSessionType() != 4
                        && savingSession.getSessionType() != 5){
                    // Moving to the session report, passing the session type and result
                    moveToSessionReportActivity(savingSession.getSessionType(), savingSession.getGhostResult());
                }else{
                    // Moving to the session report summary
                    moveToSessionReportActivity();
                }
            }
        }
    }

    /**
     * The session is re-read from the provider, so this uses the version saved during the stop.
     */
    private void updatePathStatistics(){
        Log.i(TAG, "Updating the associated path...");

        Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);
        Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());

        if (savingSession.getSessionType() == 5){
            updateLapStatistics(savingSession, associatedPath);
        }else{
            int executionsCount = associatedPath.getExecutionsCount();

            // A stored 0 means "no run yet", so the first run always sets both the minimum and the
            // maximum.
            if ((associatedPath.getTimeMin() == 0)
                    || (associatedPath.getTimeMin() > savingSession.getTimeTot()))
                associatedPath.setTimeMin((int) savingSession.getTimeTot());

            if ((associatedPath.getTimeMax() == 0)
                    || (associatedPath.getTimeMax() < savingSession.getTimeTot()))
                associatedPath.setTimeMax((int) savingSession.getTimeTot());

            // The count is raised before averaging so the divisor includes this run and is at
            // least 1.
            executionsCount = executionsCount + 1;

            associatedPath.setExecutionsCount(executionsCount);
            // Running mean. Example: an average of 600 over 3 runs plus a new time of 700 gives
            // (1800 + 700) / 4 = 625.
            associatedPath.setTimeAvg(Math.round(((associatedPath.getTimeAvg() * (executionsCount - 1)) + savingSession.getTimeTot()) / (executionsCount)));
            associatedPath.setSpeedAvg(((associatedPath.getSpeedAvg() * (executionsCount - 1)) + savingSession.getSpeedAvg()) / (executionsCount));
            associatedPath.setPowerAvg(((associatedPath.getPowerAvg() * (executionsCount - 1)) + savingSession.getPowerAvg()) / (executionsCount));

            associatedPath.setSyncTime(-1);

            tdtrainerProviderUtils.updatePath(associatedPath);
        }
    }

    private void updateLapStatistics(Session savingSession, Path associatedPath){

        float expectedLapLenght = associatedPath.getDistanceTot();
        // The session target is rounded to the expected number of laps. Laps are numbered from 1.
        int expectedLapsNumber = Math.round(savingSession.getSessionTarget());

        // braceforth, the variables noted with '<<Session'
        // relate to the session, gathered during its execution.
        int savingSessionValidLapsCount = 0;
        int savingSessionMinTime = 0;
        int savingSessionMaxTime = 0;

        int savingSessionAvgTimeAdder = 0;
        float savingSessionAvgSpeedAdder = 0;
        float savingSessionAvgPowerAdder = 0;

        for (int lap  = 1; lap <= expectedLapsNumber; lap++){

            List<Location> lapSamples = tdtrainerProviderUtils.getSessionSamplesBySessionIdAndLap(savingSession.getId(), lap);

            // A lap with no samples still gets an empty CircuitLap row, so every expected lap has
            // a row.
            if (lapSamples == null || lapSamples.size() == 0){
                CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
                tdtrainerProviderUtils.insertCircuitLap(circuitLap);
            }else{
                TDTrainerLocation firstLapSample = (TDTrainerLocation) lapSamples.get(0);
                TDTrainerLocation lastLapSample = (TDTrainerLocation) lapSamples.get(lapSamples.size() - 1);

                // Lap time runs from the first to the last sample's relative time.
                int lapTime = (int)(lastLapSample.getTimeRelative()
                        - firstLapSample.getTimeRelative());
                float partialPowerSum = 0;
                float partialDistanceSum = 0;

                for (int i = 0; i < lapSamples.size(); i++){
                    partialPowerSum += ((TDTrainerLocation) lapSamples.get(i)).getPower();
                    partialDistanceSum += ((TDTrainerLocation) lapSamples.get(i)).getDistance();
                }

                float power = (partialPowerSum / (float) lapSamples.size());

                // A lap counts only if its summed distance is within 100 m of the path length. For
                // a 2000 m path, 2080 m is valid and 2150 m is not. Invalid laps get an empty row.
                if ((Math.abs(partialDistanceSum - expectedLapLenght)) > 100){
                    CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
                    tdtrainerProviderUtils.insertCircuitLap(circuitLap);
                }else{
                    Log.d(TAG, "Found a valid circuit lap for statistic's update...");

                    savingSessionValidLapsCount++;

                    // 0 means no valid lap seen yet in this session.
                    if (savingSessionMinTime == 0 || lapTime < savingSessionMinTime){
                        savingSessionMinTime = lapTime;
                    }
                    if (savingSessionMaxTime == 0 || lapTime > savingSessionMaxTime){
                        savingSessionMaxTime = lapTime;
                    }
                    savingSessionAvgTimeAdder = savingSessionAvgTimeAdder + lapTime;
                    // Each lap adds its own speed (distance / time); the sum is divided by the lap
                    // count later.
                    savingSessionAvgSpeedAdder = savingSessionAvgSpeedAdder + (partialDistanceSum / lapTime);
                    savingSessionAvgPowerAdder = savingSessionAvgPowerAdder + power;

                    // Inserting this lap to the circuit lap table right here.
                    CircuitLap circuitLap = new CircuitLap();
                    circuitLap.setLapCounter(lap);
                    circuitLap.setLapTime(lapTime);
                    circuitLap.setSessionId(savingSession.getId());

                    tdtrainerProviderUtils.insertCircuitLap(circuitLap);
                }
            }
        }

        // braceforth, the variables noted with '<<Path'
        // relate to the current status of the associated path.
        int prevPathLapsCount = associatedPath.getExecutionsCount();
        int prevPathMinTime = associatedPath.getTimeMin();
        int prevPathMaxTime = associatedPath.getTimeMax();
        int prevPathAvgTime = associatedPath.getTimeAvg();
        float prevPathAvgSpeed = associatedPath.getSpeedAvg();
        float prevPathAvgPower = associatedPath.getPowerAvg();

        // braceforth, the variables with '<<Updated'
        // get the average reading of the two previous types.
        int updLapsCount = prevPathLapsCount + savingSessionValidLapsCount;

        // With no valid laps in the path or this session, the path is left unchanged and no
        // division by zero happens.
        if (updLapsCount > 0){
            int updMinTime;
            // A session min time of 0 means no valid lap: keep the path's one
            if (prevPathMinTime == 0 || (savingSessionMinTime != 0 && savingSessionMinTime < prevPathMinTime))
                updMinTime = savingSessionMinTime;
            else
                updMinTime = prevPathMinTime;

            int updMaxTime;
            // If this session had no valid lap, its max of 0 never beats a stored max, so the
            // stored one is kept.
            if (prevPathMaxTime == 0 || savingSessionMaxTime > prevPathMaxTime)
                updMaxTime = savingSessionMaxTime;
            else
                updMaxTime = prevPathMaxTime;

            // Lap-weighted merge of the averages. Example: a path average of 300 over 4 laps plus
            // 2 laps totalling 580 gives (1200 + 580) / 6 = 296, because integer division drops
            // the .67.
            int updAvgTime = ((prevPathAvgTime * prevPathLapsCount) + savingSessionAvgTimeAdder) / (updLapsCount);
            float updAvgSpeed = ((prevPathLapsCount * prevPathAvgSpeed) + savingSessionAvgSpeedAdder) / (updLapsCount);
            float updAvgPower = ((prevPathLapsCount * prevPathAvgPower) + savingSessionAvgPowerAdder) / (updLapsCount);

            associatedPath.setExecutionsCount(updLapsCount);
            associatedPath.setTimeMin(updMinTime);
            associatedPath.setTimeMax(updMaxTime);
            associatedPath.setTimeAvg(updAvgTime);
            associatedPath.setSpeedAvg(updAvgSpeed);
            associatedPath.setPowerAvg(updAvgPower);

            associatedPath.setSyncTime(-1);
            tdtrainerProviderUtils.updatePath(associatedPath);
        }
    }

    /**
     * Computes the time-weighted average temperature, wind power and wind direction
     * for a given weather forecast list of a session.
     * @param forecasts The session weather forecast list;
     * @param sessionStopRealTms The time when the session was stopped;
     * @return Three float values: first is the temperature, second the wind power,
     * third the wind direction.
     */
    private float[] computeSessionWeatherAverages(List<WeatherForecast> forecasts, long sessionStopRealTms) {
        int durationWeight;
        long durationWeightSum = 0;
        float totalTemperature = 0f;
        float totalWindSpeed = 0f;
        float totalWindDirection = 0f;
        WeatherForecast forecastCurrent;
        WeatherForecast forecastNext;
        float[] resultOk;

        // Each forecast is weighted by the time until the next one, and the last by the time until
        // the stop. Example: forecasts at 0 s (10°) and 600 s (16°) with a stop at 1800 s give
        // (10·600 + 16·1200) / 1800 = 14.
        for (int i = 0; i < forecasts.size(); i++){
            forecastCurrent = forecasts.get(i);

            if ((i + 1) < forecasts.size()){
                forecastNext = forecasts.get(i + 1);
                durationWeight = (int) (forecastNext.getTimestamp() - forecastCurrent.getTimestamp());
            }else{
                // This is the last forecast available: durationWeight is the time between this
                // forecast and the moment the session has been stopped.
                durationWeight = (int) (sessionStopRealTms - forecastCurrent.getTimestamp());
            }

            durationWeightSum += durationWeight;

            totalTemperature += (forecastCurrent.getTemperature() * durationWeight);
            totalWindSpeed += (forecastCurrent.getWindSpeed() * durationWeight);
            totalWindDirection += (forecastCurrent.getWindBearing() * durationWeight);
        }

        // An empty list gives three zeros instead of dividing by a zero weight sum.
        if (forecasts.size() == 0){
            resultOk = new float[]{0f, 0f, 0f};
        }else{
            resultOk = new float[]{totalTemperature / durationWeightSum, totalWindSpeed / durationWeightSum, totalWindDirection / durationWeightSum};
        }

        return resultOk;
    }

    /**
     * It computes the challenge result by comparing the records of the ghost session (pointed to by
     * currentSession.getGhostId()) and the passed current session.
     * @param currentSession : The current session containing a completed path to comparise;
     * @return 3 if the current session took more than 15 seconds less than the ghost,
     * 1 if it took more than 15 seconds more, 2 otherwise; 999 if no matching ghost sample is found.
     */
    private int sessionsComparator(Session currentSession){
        List<Location> ghostSamplesList = tdtrainerProviderUtils
                .getSessionSamplesBySessionId(currentSession.getGhostId(), false);
        Location lastSampleRecorded = tdtrainerProviderUtils.getLastValidSessionSample(currentSession.getId());
        float distanceGhostPartial = 0;
        float distanceCurrentSession = currentSession.getDistanceTot();
        TDTrainerLocation ghostSample;

        // Ghost sample distances are summed in order until a sample matches both the current total
        // distance and the last recorded position.
        for (int i = 0; i < ghostSamplesList.size(); i++){
            ghostSample = (TDTrainerLocation) ghostSamplesList.get(i);
            distanceGhostPartial += ghostSample.getDistance();

            // The track length difference should be no greater than 50mt, the position gap no greater than 15mt.
            if (!(Math.abs(distanceCurrentSession - distanceGhostPartial) > 50) && lastSampleRecorded.distanceTo(ghostSample) <= 15f){
                Session ghostSession = tdtrainerProviderUtils.getSession(currentSession.getGhostId());
                // Duration differences within 15 seconds count as a draw.
                int ghostDuration = (int) (ghostSample.getTime() - ghostSession.getStartReal());
                int currentDuration = (int) (lastSampleRecorded.getTime() - currentSession.getStartReal());

                int differenceDuration = ghostDuration - currentDuration;

                // Example: ghost 1200 s and current 1180 s give a difference of 20, so the result
                // is 3.
                return differenceDuration > 15 ? 3 : (differenceDuration < -15 ? 1 : 2);
            }
        }

        // 999 means no ghost sample matched.
        return 999;
    }

    private void moveToSessionReportActivity() {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("SourceActivity", "Main");
        intent.putExtra("WHERE", "SUMMARY");
        intent.putExtra("ID", savingSessionId);
        activity.startActivity(intent);
        activity.finish();
    }

    private void moveToSessionReportActivity(int sessionType, int ghostResult) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("SourceActivity", "Main");
        intent.putExtra("WHERE", "SUMMARY");
        intent.putExtra("ID", savingSessionId);
        intent.putExtra("TYPE", sessionType);
        intent.putExtra("RESULT", ghostResult);
        activity.startActivity(intent);
        activity.finish();
    }
}
