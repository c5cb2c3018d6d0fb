/*
 * Finds the local sessions that the provider returns for query 2 and turns each into a REST model.
 * It posts them all in one batch to the upload-all endpoint, using HTTP Basic credentials read
 * from preferences, and then writes back the remote ids the server assigned. execute drives the
 * pass: it checks that sync is allowed, loads the sessions, calls uploadAllSession, and on success
 * walks the returned id pairs to update sessions and their subsessions. The two methods share
 * state through instance fields. uploadAllSession fills orphanSessionIDs while it builds the
 * payload, and sets idsReturned and timestampReturned only when the server reports success. The
 * outcome reaches the caller as a boolean in the returned Bundle.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionResource;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteExtendedRest;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.SessionListRest;
import ch.bribedex.sphmtb.io.rest.model.SessionRest;
import ch.bribedex.sphmtb.io.rest.model.UploadAllExtendedResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Operation run by the DataDroid RequestService. Its fields carry state from the upload step to
 * the write-back step, so uploadAllSession and the loop in execute must work on the same instance.
 */
public class SessionOrphansUpload implements RequestService.Operation {

    /**
     * Log tag made of "SPH." and the simple class name, used by every log call in this class.
     */
    public static final String TAG = "SPH." + SessionOrphansUpload.class.getSimpleName();

    /**
     * Provider helper assigned in execute once sync is confirmed valid. uploadAllSession uses it
     * for every id lookup, so it must only be called after execute has set this field.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * Local/remote id pairs from a successful upload response, each with a string success flag and
     * nested subsession pairs. It is assigned only when the upload succeeds, which is why execute
     * reads it only after uploadAllSession returned true.
     */
    private List<IdsLocalRemoteExtendedRest> idsReturned;
    /**
     * Server timestamp from the same successful response. It becomes the sync time of every
     * accepted session that is not in orphanSessionIDs.
     */
    private long timestampReturned;

    /**
     * Result bundle, created fresh at the start of each execute call and returned at its end.
     */
    private Bundle bundle;

    /**
     * Local ids of sessions classed as orphans while the payload is built: type 6 sessions whose
     * ghost session has remote id 0. execute checks membership in this list to choose how each
     * returned session is stamped.
     */
    private List<Long> orphanSessionIDs = new ArrayList<Long>();

    /**
     * Runs one upload pass and returns a Bundle whose result flag is true only if the server
     * accepted the batch and the returned ids were written back. When sync is not active and
     * valid, it only logs and returns, and no completion is signalled. On an empty session list, a
     * failed upload or a success, signalSyncUplOperationCompleted is called once with this class's
     * simple name and 1.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        //--------------
        // Get bundle
        //--------------
        bundle = new Bundle();
        // Start from failure so every early exit returns false without more work; only the success
        // branch overwrites this with true.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionUploadResult",
                false);

        //---------------
        // Ok, proceed!!
        //---------------
        boolean executeOk = false;

        // Check whether synchronization is active and valid
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            // Not permitted
            Log.e(TAG, "Synchronization procedure aborted!");
        } else {
            // Get ProviderUtils
            tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

            //----------------------------
            // Upload all orphaned session
            //----------------------------
            Log.d(TAG, "Uploading all orphaned sessions...");

            // Get all session
            List<Session> sessionList = tdtProviderUtils.getAllSessions(2); // 2 = orphans
            // An empty list skips the network call; the else branch logs and signals completion
            // while the flag is still false.
            if (sessionList.size() > 0) {
                //-------------------
                // Upload all orphan
                //-------------------
                executeOk = uploadAllSession(context, sessionList);
                // idsReturned is valid only from this point on, because uploadAllSession assigns
                // it just before it returns true.
                if (executeOk) {
                    for (IdsLocalRemoteExtendedRest idReturned : idsReturned) {
                        // The per-entry flag is a string. trim lets " true " pass, but the
                        // comparison is case-sensitive, so "TRUE" fails. Entries that fail leave
                        // their local session and subsessions untouched.
                        if (idReturned.getSuccess().trim().equals("true")) {
                            // Orphans were recorded by local id during uploadAllSession. A match
                            // takes the orphan stamping below; any other accepted session takes
                            // the server timestamp.
                            if (orphanSessionIDs.contains(idReturned.getLocalId())) {
                                Log.d(TAG, "Managing orphaned session: " + idReturned.getLocalId());
                                //------------------------------------------------
                                // Update { RID, "Sync time" } of Session
                                //------------------------------------------------
                                Session tmpSess = tdtProviderUtils.getSession(idReturned.getLocalId());
                                // Storing the server-assigned id means later uploads send it as
                                // the remote id, since uploadAllSession fills setRemoteId from
                                // sess.getRid().
                                tmpSess.setRid(idReturned.getRemoteId());
                                // Orphans get a sync time of -1 instead of timestampReturned, so
                                // their sync time differs from that of the other sessions accepted
                                // in the same batch.
                                tmpSess.setSyncTime(-1); // Negative sync time
                                // Raising the counter moves an executed orphan out of the
                                // full-payload case. For example, a counter of 0 becomes 1, so a
                                // later pass through uploadAllSession sends it summary-only,
                                // without samples.
                                if (tmpSess.getExecuted() == 1)
                                    tmpSess.setSyncPostExec(tmpSess.getSyncPostExec()+1); // Increment post exec counter
                                tdtProviderUtils.updateSession(tmpSess);

                                // Update Subsessions' RIDs
                                List<IdsLocalRemoteRest> idsSubReturned =
                                        idReturned.getSubsessionIds();
                                // The server returns a pair for each subsession it stored. Each
                                // pair is loaded locally by its local id, and only its remote id
                                // is changed and saved.
                                for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
                                    Subsession sub = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                                    sub.setRid(idSubReturned.getRemoteId());
                                    tdtProviderUtils.updateSubsession(sub);
                                }
                            } else {
                                //------------------------------------------------
                                // Update { RID, "Sync time" } of Session
                                //------------------------------------------------
                                // Find the corresponding session and use
                                // the syncTime set as timestampReturned
                                Session tmpSess = tdtProviderUtils.getSession(idReturned.getLocalId());
                                tmpSess.setRid(idReturned.getRemoteId());
                                // Accepted non-orphan sessions all share the single batch
                                // timestamp that the server returned.
                                tmpSess.setSyncTime(timestampReturned);
                                tdtProviderUtils.updateSession(tmpSess);

                                // Update Subsessions' RIDs
                                List<IdsLocalRemoteRest> idsSubReturned =
                                        idReturned.getSubsessionIds();
                                // Same subsession write-back as in the orphan branch: the remote
                                // id is looked up by local id and persisted.
                                for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
                                    Subsession sub = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                                    sub.setRid(idSubReturned.getRemoteId());
                                    tdtProviderUtils.updateSubsession(sub);
                                }
                            }
                        }
                    }
                    // The completion signal is sent on success, on failure and on an empty list,
                    // so each pass past the sync check signals exactly once.
                    SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);
                    bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionUploadResult",
                            true);
                } else {
                    // Upload failed
                    SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);
                }

            } else {
                // There are no orphaned sessions to be synchronized
                Log.e(TAG, "Nessuna session orfana da sincronizzare.");
                SyncUtils.signalSyncUplOperationCompleted(context, SessionOrphansUpload.class.getSimpleName(), 1);
            }
        }

        // The bundle is the only output. A runtime exception from a provider call in the
        // write-back loop escapes execute before the completion signal is sent.
        return bundle;
    }

    /**
     * Converts each session into a SessionRest, posts the whole list in one request, and returns
     * true only when the response is non-null and reports success. There are three payload shapes.
     * An executed session with post-exec counter 0 sends the summary plus subsessions with sample
     * times, laps and all samples. An executed session with a nonzero counter sends the summary
     * only. Any other session sends the summary plus subsessions with zero times. Along the way it
     * records orphan ids, and on success it sets idsReturned and timestampReturned.
     */
    public boolean uploadAllSession(Context context, List<Session> pSessions) {

        // One SessionRest per input session, added in input order; no session is skipped.
        List<SessionRest> restSessions = new ArrayList<SessionRest>();
        for (Session sess: pSessions) {
            //---------------------------------------------
            // Normalise session types 10 and 11 to 0
            //---------------------------------------------
            int ourSessionType = sess.getSessionType();
            // Types 10 and 11 go to the server as type 0. For example, a stored type 11 is sent
            // with setSessionType(0). The raw type is still read later to decide whether
            // subsessions are attached.
            if (ourSessionType == 10 ||
                    ourSessionType == 11) {
                ourSessionType = 0;
            }

            // The ghost's local id is translated to its remote id, which is used both in the
            // payload and in the orphan test below. The lookup runs for every session.
            long ghostRID = tdtProviderUtils.getSessionRid(sess.getGhostId());

            //------------------------
            // Managing orphan session
            //------------------------
            if (ourSessionType == 6 && ghostRID == 0) {
                // A type 6 session whose ghost resolves to remote id 0 is treated as an orphan.
                // The server receives ghost id 0, and the local id is kept so execute can stamp
                // the session with -1 after upload.
                Log.d(TAG, "Found orphaned session: " + sess.getId() + " from ghost session: " + sess.getGhostId());
                orphanSessionIDs.add(sess.getId());
            }

            // Only executed == 1 selects the two executed shapes. Any other value falls to the
            // last branch, which sends executed as 0.
            if (sess.getExecuted() == 1) {
                // CASE: STANDARD, EXECUTED, NOT YET SYNCHRONIZED - Send also samples
                if (sess.getSyncPostExec() == 0) {
                    // Full payload. Local foreign keys for the session model, path and equipment
                    // are translated to remote ids through the provider, while trainingId is sent
                    // as stored.
                    SessionRest restSession = new SessionRest();
                    restSession.setRemoteId(sess.getRid());
                    restSession.setLocalId(sess.getId());
                    restSession.setTrainingId(sess.getTrainingId());
                    restSession.setTrainingCloneTime(sess.getTrainingCloneTime());
                    restSession.setTrainingRelativeDist(sess.getTrainingRelativeDist());
                    restSession.setSessionModelId(
                            tdtProviderUtils.getSessionModelRID(sess.getSessionModelId()));
                    restSession.setPathId(
                            tdtProviderUtils.getPathRid(sess.getPathId()));
                    restSession.setGhostId(ghostRID);
                    restSession.setGhostResult(sess.getGhostResult());
                    restSession.setSessionName(sess.getSessionName());
                    // This is the normalised type, so 10 and 11 arrive as 0.
                    restSession.setSessionType(ourSessionType);
                    restSession.setSessionTarget(sess.getSessionTarget());
                    restSession.setAutomatic(sess.getAutomatic());
                    restSession.setStartScheduled(sess.getStartScheduled());
                    restSession.setStartReal(sess.getStartReal());
                    restSession.setStopReal(sess.getStopReal());
                    restSession.setExecuted(1);
                    restSession.setWeightBefore(sess.getWeightBefore());
                    restSession.setWeightAfter(sess.getWeightAfter());
                    restSession.setSamplesCount(sess.getSamplesCount());
                    restSession.setCaloriesTot(sess.getCaloriesTot());
                    restSession.setDistanceTot(sess.getDistanceTot());
                    restSession.setElevationMin(sess.getElevationMin());
                    restSession.setElevationMax(sess.getElevationMax());
                    restSession.setElevationTot(sess.getElevationTot());
                    restSession.setEnergyTot(sess.getEnergyTot());
                    restSession.setHeartrateMin(sess.getHeartrateMin());
                    restSession.setHeartrateMax(sess.getHeartrateMax());
                    restSession.setHeartrateAvg(sess.getHeartrateAvg());
                    restSession.setTimeTot(sess.getTimeTot());
                    restSession.setTimeMoving(sess.getTimeMoving());
                    restSession.setSpeedAvg(sess.getSpeedAvg());
                    restSession.setSpeedMax(sess.getSpeedMax());
                    restSession.setLatitudeMin(sess.getLatitudeMin());
                    restSession.setLatitudeMax(sess.getLatitudeMax());
                    restSession.setLongitudeMin(sess.getLongitudeMin());
                    restSession.setLongitudeMax(sess.getLongitudeMax());
                    restSession.setSlopeMin(sess.getSlopeMin());
                    restSession.setSlopeMax(sess.getSlopeMax());
                    restSession.setPowerMin(sess.getPowerMin());
                    restSession.setPowerMax(sess.getPowerMax());
                    restSession.setPowerAvg(sess.getPowerAvg());
                    restSession.setEquipmentId(
                            tdtProviderUtils.getEquipmentRid(sess.getEquipmentId()));
                    restSession.setTemperatureAvg(sess.getTemperatureAvg());
                    restSession.setWindPowerAvg(sess.getWindPowerAvg());
                    restSession.setWindDirectionAvg(sess.getWindDirectionAvg());
                    restSession.setGroundType(sess.getGroundType());
                    restSession.setWeatherType(sess.getWeatherType());
                    restSession.setEffortEstimation(sess.getEffortEstimation());
                    restSession.setEffortReal(sess.getEffortReal());
                    restSession.setTrainingLoad(sess.getTrainingLoad());
                    restSession.setCadenceAvg(sess.getCadenceAvg());
                    restSession.setPrivacy(sess.getPrivacy());
                    restSession.setImported(sess.getImported());

                    // Subsessions
                    if (sess.getSessionType() == 10 ||
                            sess.getSessionType() == 11){
                        // The test above uses the raw type instead of ourSessionType.
                        // Normalisation has already turned 10 and 11 into 0, so testing
                        // ourSessionType would never attach subsessions.
                        List<Subsession> subs = tdtProviderUtils.getSubsessionsBySessionID(sess.getId());
                        List<SessionRest.SubsessionRest> subRests = new ArrayList<SessionRest.SubsessionRest>();
                        for (Subsession sub : subs) {
                            long timeStart, timeEnd;
                            // A first id of -1 means no start sample, and 0 is sent. Otherwise the
                            // time of that sample is used; for example, a first id of 42 sends
                            // sample 42's getTime() as the start.
                            if (sub.getFirstId() != -1) {
                                timeStart = tdtProviderUtils.getSessionSample(sub.getFirstId()).getTime();
                            } else {
                                timeStart = 0;
                            }
                            // Same rule for the end time, using the last sample id.
                            if (sub.getLastId() != -1) {
                                timeEnd = tdtProviderUtils.getSessionSample(sub.getLastId()).getTime();
                            } else {
                                timeEnd = 0;
                            }

                            SessionRest.SubsessionRest subRest = new SessionRest.SubsessionRest();
                            subRest.setRemoteId(sub.getRid());
                            subRest.setLocalId(sub.getId());
                            subRest.setName(sub.getName());
                            subRest.setDescription(sub.getDescription());
                            // The subsession model reference is translated to its remote id like
                            // the session's own foreign keys.
                            subRest.setSubsessionModelId(
                                    tdtProviderUtils.getSubsessionModelRID(sub.getSubsessionModelId()));
                            subRest.setSubsessionType(sub.getSubsessionType());
                            subRest.setSubsessionValueMin(sub.getSubsessionValueMin());
                            subRest.setSubsessionValueMax(sub.getSubsessionValueMax());
                            subRest.setSubsessionValueBisMin(sub.getSubsessionValueBisMin());
                            subRest.setSubsessionValueBisMax(sub.getSubsessionValueBisMax());
                            subRest.setDurationExpected(sub.getDurationExpected());
                            subRest.setDurationReal(sub.getDurationReal());
                            subRest.setPosition(sub.getPosition());
                            subRest.setTimeStart(timeStart);
                            subRest.setTimeEnd(timeEnd);

                            subRests.add(subRest);
                        }
                        // Subsessions are sent in the order the provider returned them, each with
                        // its local position value.
                        restSession.setSubsessionRests(subRests);
                    } else {
                        // Sessions of other types get an empty list rather than null, so each
                        // payload carries all three child lists.
                        restSession.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                    }

                    // CircuitLap
                    if (sess.getSessionType() == 5) {
                        // Laps are gathered only for type 5 sessions, and each lap sends just its
                        // counter and lap time.
                        List<CircuitLap> laps = tdtProviderUtils.getCircuitLapsBySessionID(sess.getId());
                        List<SessionRest.LapRest> lapRests = new ArrayList<SessionRest.LapRest>();
                        for (CircuitLap lap : laps) {
                            SessionRest.LapRest lapRest = new SessionRest.LapRest();
                            lapRest.setLapCounter(lap.getLapCounter());
                            lapRest.setLapTime(lap.getLapTime());
                            lapRests.add(lapRest);
                        }
                        restSession.setLapRests(lapRests);
                    } else {
                        // Empty lap list for every other type, keeping the field non-null.
                        restSession.setLapRests(new ArrayList<SessionRest.LapRest>());
                    }

                    // All samples
                    List<Location> samples =
                            tdtProviderUtils.getSessionSamplesBySessionId(
                                    sess.getId(), false);
                    List<SessionRest.SessionSampleRest> sampleRests = new ArrayList<SessionRest.SessionSampleRest>();
                    for (Location sample : samples) {
                        // The provider is expected to return TDTrainerLocation objects. Any other
                        // Location subclass throws ClassCastException here, outside the try block,
                        // so it escapes both uploadAllSession and execute.
                        TDTrainerLocation tdtLocation = (TDTrainerLocation) sample;
                        SessionRest.SessionSampleRest sampleRest = new SessionRest.SessionSampleRest();
                        sampleRest.setLocalId(tdtLocation.getId());
                        // The relative time is truncated to int, and altitude is rounded first;
                        // for example, 431.6 m is sent as 432.
                        sampleRest.setTimestampRelative((int) tdtLocation.getTimeRelative());
                        sampleRest.setAltitude((int) Math.round(tdtLocation.getAltitude()));
                        sampleRest.setCalories(tdtLocation.getCalories());
                        sampleRest.setHeartrate(tdtLocation.getHeartrate());
                        // Latitude and longitude narrow from double to float, which keeps about
                        // seven significant digits.
                        sampleRest.setLatitude((float) tdtLocation.getLatitude());
                        sampleRest.setLongitude((float) tdtLocation.getLongitude());
                        sampleRest.setSlope(tdtLocation.getSlope());
                        sampleRest.setSpeed(tdtLocation.getSpeed());
                        sampleRest.setCadence(tdtLocation.getCadence());
                        sampleRest.setTemperature(tdtLocation.getTemperature());
                        // The absolute sample time is sent alongside the relative one.
                        sampleRest.setTimestamp(tdtLocation.getTime());
                        // Math.round on the float accuracy gives an int; for example, 4.5 is sent
                        // as 5.
                        sampleRest.setAccuracy(Math.round(tdtLocation.getAccuracy()));
                        sampleRest.setBearing(tdtLocation.getBearing());
                        sampleRest.setEnergyTot(tdtLocation.getEnergyTot());
                        sampleRest.setPower(tdtLocation.getPower());
                        sampleRest.setWindPower(tdtLocation.getWindPower());
                        sampleRest.setWindDirection(tdtLocation.getWindDirection());
                        sampleRest.setDistance(tdtLocation.getDistance());
                        sampleRest.setLap(tdtLocation.getLap());

                        sampleRests.add(sampleRest);

                    }
                    // Every stored sample for the session goes into this single request body.
                    restSession.setSessionSampleRests(sampleRests);

                    // Add session or restSession to the list
                    restSessions.add(restSession);
                }
                // CASE: STANDARD, EXECUTED, ALREADY SYNCHRONIZED - Don't Send samples
                else {
                    // Already synced after execution: the same summary fields are sent, but all
                    // three child lists are empty, so samples, laps and subsessions are not
                    // resent.
                    SessionRest restSession = new SessionRest();
                    restSession.setRemoteId(sess.getRid());
                    restSession.setLocalId(sess.getId());
                    restSession.setTrainingId(sess.getTrainingId());
                    restSession.setTrainingCloneTime(sess.getTrainingCloneTime());
                    restSession.setTrainingRelativeDist(sess.getTrainingRelativeDist());
                    restSession.setSessionModelId(
                            tdtProviderUtils.getSessionModelRID(sess.getSessionModelId()));
                    restSession.setPathId(
                            tdtProviderUtils.getPathRid(sess.getPathId()));
                    restSession.setGhostId(ghostRID);
                    restSession.setGhostResult(sess.getGhostResult());
                    restSession.setSessionName(sess.getSessionName());
                    restSession.setSessionType(ourSessionType);
                    restSession.setSessionTarget(sess.getSessionTarget());
                    restSession.setAutomatic(sess.getAutomatic());
                    restSession.setStartScheduled(sess.getStartScheduled());
                    restSession.setStartReal(sess.getStartReal());
                    restSession.setStopReal(sess.getStopReal());
                    restSession.setExecuted(1);
                    restSession.setWeightBefore(sess.getWeightBefore());
                    restSession.setWeightAfter(sess.getWeightAfter());
                    restSession.setSamplesCount(sess.getSamplesCount());
                    restSession.setCaloriesTot(sess.getCaloriesTot());
                    restSession.setDistanceTot(sess.getDistanceTot());
                    restSession.setElevationMin(sess.getElevationMin());
                    restSession.setElevationMax(sess.getElevationMax());
                    restSession.setElevationTot(sess.getElevationTot());
                    restSession.setEnergyTot(sess.getEnergyTot());
                    restSession.setHeartrateMin(sess.getHeartrateMin());
                    restSession.setHeartrateMax(sess.getHeartrateMax());
                    restSession.setHeartrateAvg(sess.getHeartrateAvg());
                    restSession.setTimeTot(sess.getTimeTot());
                    restSession.setTimeMoving(sess.getTimeMoving());
                    restSession.setSpeedAvg(sess.getSpeedAvg());
                    restSession.setSpeedMax(sess.getSpeedMax());
                    restSession.setLatitudeMin(sess.getLatitudeMin());
                    restSession.setLatitudeMax(sess.getLatitudeMax());
                    restSession.setLongitudeMin(sess.getLongitudeMin());
                    restSession.setLongitudeMax(sess.getLongitudeMax());
                    restSession.setSlopeMin(sess.getSlopeMin());
                    restSession.setSlopeMax(sess.getSlopeMax());
                    restSession.setPowerMin(sess.getPowerMin());
                    restSession.setPowerMax(sess.getPowerMax());
                    restSession.setPowerAvg(sess.getPowerAvg());
                    restSession.setEquipmentId(
                            tdtProviderUtils.getEquipmentRid(sess.getEquipmentId()));
                    restSession.setTemperatureAvg(sess.getTemperatureAvg());
                    restSession.setWindPowerAvg(sess.getWindPowerAvg());
                    restSession.setWindDirectionAvg(sess.getWindDirectionAvg());
                    restSession.setGroundType(sess.getGroundType());
                    restSession.setWeatherType(sess.getWeatherType());
                    restSession.setEffortEstimation(sess.getEffortEstimation());
                    restSession.setEffortReal(sess.getEffortReal());
                    restSession.setTrainingLoad(sess.getTrainingLoad());
                    restSession.setCadenceAvg(sess.getCadenceAvg());
                    restSession.setPrivacy(sess.getPrivacy());
                    restSession.setImported(sess.getImported());

                    // Empty lists rather than null, matching the other shapes.
                    restSession.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                    restSession.setLapRests(new ArrayList<SessionRest.LapRest>());
                    restSession.setSessionSampleRests(new ArrayList<SessionRest.SessionSampleRest>());

                    // Add session or restSession to the list
                    restSessions.add(restSession);
                }
            } else {
                // CASE: FUTURE or NOT EXECUTED - No samples, no laps
                SessionRest restSession = new SessionRest();
                // Not executed: the summary is sent with executed forced to 0. The stored
                // min/max/total fields are still copied as they are.
                restSession.setRemoteId(sess.getRid());
                restSession.setLocalId(sess.getId());
                restSession.setTrainingId(sess.getTrainingId());
                restSession.setTrainingCloneTime(sess.getTrainingCloneTime());
                restSession.setTrainingRelativeDist(sess.getTrainingRelativeDist());
                restSession.setSessionModelId(
                        tdtProviderUtils.getSessionModelRID(sess.getSessionModelId()));
                restSession.setPathId(
                        tdtProviderUtils.getPathRid(sess.getPathId()));
                restSession.setGhostId(ghostRID);
                restSession.setGhostResult(sess.getGhostResult());
                restSession.setSessionName(sess.getSessionName());
                restSession.setSessionType(ourSessionType);
                restSession.setSessionTarget(sess.getSessionTarget());
                restSession.setAutomatic(sess.getAutomatic());
                restSession.setStartScheduled(sess.getStartScheduled());
                restSession.setStartReal(sess.getStartReal());
                restSession.setStopReal(sess.getStopReal());
                restSession.setExecuted(0);
                restSession.setWeightBefore(sess.getWeightBefore());
                restSession.setWeightAfter(sess.getWeightAfter());
                restSession.setSamplesCount(sess.getSamplesCount());
                restSession.setCaloriesTot(sess.getCaloriesTot());
                restSession.setDistanceTot(sess.getDistanceTot());
                restSession.setElevationMin(sess.getElevationMin());
                restSession.setElevationMax(sess.getElevationMax());
                restSession.setElevationTot(sess.getElevationTot());
                restSession.setEnergyTot(sess.getEnergyTot());
                restSession.setHeartrateMin(sess.getHeartrateMin());
                restSession.setHeartrateMax(sess.getHeartrateMax());
                restSession.setHeartrateAvg(sess.getHeartrateAvg());
                restSession.setTimeTot(sess.getTimeTot());
                restSession.setTimeMoving(sess.getTimeMoving());
                restSession.setSpeedAvg(sess.getSpeedAvg());
                restSession.setSpeedMax(sess.getSpeedMax());
                restSession.setLatitudeMin(sess.getLatitudeMin());
                restSession.setLatitudeMax(sess.getLatitudeMax());
                restSession.setLongitudeMin(sess.getLongitudeMin());
                restSession.setLongitudeMax(sess.getLongitudeMax());
                restSession.setSlopeMin(sess.getSlopeMin());
                restSession.setSlopeMax(sess.getSlopeMax());
                restSession.setPowerMin(sess.getPowerMin());
                restSession.setPowerMax(sess.getPowerMax());
                restSession.setPowerAvg(sess.getPowerAvg());
                restSession.setEquipmentId(
                        tdtProviderUtils.getEquipmentRid(sess.getEquipmentId()));
                restSession.setTemperatureAvg(sess.getTemperatureAvg());
                restSession.setWindPowerAvg(sess.getWindPowerAvg());
                restSession.setWindDirectionAvg(sess.getWindDirectionAvg());
                restSession.setGroundType(sess.getGroundType());
                restSession.setWeatherType(sess.getWeatherType());
                restSession.setEffortEstimation(sess.getEffortEstimation());
                restSession.setEffortReal(sess.getEffortReal());
                restSession.setTrainingLoad(sess.getTrainingLoad());
                restSession.setCadenceAvg(sess.getCadenceAvg());
                restSession.setPrivacy(sess.getPrivacy());
                restSession.setImported(sess.getImported());

                // Subsessions
                if (sess.getSessionType() == 10 ||
                        sess.getSessionType() == 11){
                    // Types 10 and 11 still send their subsessions here, so the planned structure
                    // reaches the server, but no samples are read.
                    List<Subsession> subs = tdtProviderUtils.getSubsessionsBySessionID(sess.getId());
                    List<SessionRest.SubsessionRest> subRests = new ArrayList<SessionRest.SubsessionRest>();
                    for (Subsession sub : subs) {
                        SessionRest.SubsessionRest subRest = new SessionRest.SubsessionRest();
                        subRest.setRemoteId(sub.getRid());
                        subRest.setLocalId(sub.getId());
                        subRest.setName(sub.getName());
                        subRest.setDescription(sub.getDescription());
                        subRest.setSubsessionModelId(
                                tdtProviderUtils.getSubsessionModelRID(sub.getSubsessionModelId()));
                        subRest.setSubsessionType(sub.getSubsessionType());
                        subRest.setSubsessionValueMin(sub.getSubsessionValueMin());
                        subRest.setSubsessionValueMax(sub.getSubsessionValueMax());
                        subRest.setSubsessionValueBisMin(sub.getSubsessionValueBisMin());
                        subRest.setSubsessionValueBisMax(sub.getSubsessionValueBisMax());
                        subRest.setDurationExpected(sub.getDurationExpected());
                        subRest.setDurationReal(sub.getDurationReal());
                        subRest.setPosition(sub.getPosition());
                        // With no samples to look up, start and end times are always sent as 0 in
                        // this shape.
                        subRest.setTimeStart(0);
                        subRest.setTimeEnd(0);

                        subRests.add(subRest);
                    }
                    restSession.setSubsessionRests(subRests);
                } else {
                    restSession.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                }
                // This shape never carries laps or samples.
                restSession.setLapRests(new ArrayList<SessionRest.LapRest>());
                restSession.setSessionSampleRests(new ArrayList<SessionRest.SessionSampleRest>());

                // Add session or restSession to the list
                restSessions.add(restSession);
            }
        }

        // The whole batch travels in one SessionListRest, so the server answers for all sessions
        // in a single response.
        SessionListRest restSessionList = new SessionListRest();
        restSessionList.setSessionRests(restSessions);

        // The endpoint is built from the context and released in the finally block.
        ClientResource clientResource = new ClientResource(
                EndPoints.generateUploadAllSessionEndpoint(context));

        // Get the username and password from preferences
        String username, password;
        // Missing credentials default to empty strings and are still sent as a Basic challenge.
        username = PrefUtils.getString(
                context,
                R.string.settings_profile_account_username_key,
                "");
        password =  PrefUtils.getString(
                context,
                R.string.settings_profile_account_password_key,
                "");

        // The HTTP Basic challenge is attached before wrap, so requests made through the proxy
        // carry it.
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
        clientResource.setChallengeResponse(authentication);

        try {
            // Restlet's wrap builds a client proxy for the SessionResource interface; upload
            // serialises the list and deserialises the response.
            SessionResource sessionResource = clientResource.wrap(SessionResource.class);
            // Send the session list to server
            UploadAllExtendedResponse result = sessionResource.upload(restSessionList);
            // Logs the response fields only when a body came back.
            if (result != null)
                Log.d(TAG, "Success: " + result.getSuccess() + ", Code: " + result.getErrorCode() + ", Message: " + result.getMessage() + ", DataCount: " + result.getDataCount());
            // Success needs both a response and its success flag, and only this path assigns the
            // fields that execute reads afterwards.
            if (result != null && result.getSuccess()) {
                Log.i(TAG, "Session upload SUCCESS");

                // Get back local and remote ids
                this.idsReturned = result.getIds();
                // Captured together with the ids so execute can stamp every accepted non-orphan
                // session with this value.
                this.timestampReturned = result.getTimestamp();

                // Make the call successful
                return true;
            } else if (clientResource != null && clientResource.getStatus().equals(
                    Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // Unauthorized access
                Log.e(TAG, "Access not authorized by server, check your credentials");
                // The server rejected the credentials. This path returns false and leaves the
                // synchronizing flags as they are; only the catch clears them.
                return false;
            } else {
                // Unexpected status returned
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
                // Any other non-success, including a null result with a status other than 401.
                return false;
            }
        } catch (Exception e) {
            // On any exception during the request, both the download and the upload synchronizing
            // flags are cleared before returning false.
            PrefUtils.setBoolean(
                    context,
                    R.string.flag_app_is_synchronizing_dwl_key,
                    false);
            PrefUtils.setBoolean(
                    context,
                    R.string.flag_app_is_synchronizing_upl_key,
                    false);

            e.printStackTrace();
            return false;
        } finally {
            // Runs after each return above and after the catch, so the client resource is released
            // on every path.
            clientResource.release();
        }
    }
}
