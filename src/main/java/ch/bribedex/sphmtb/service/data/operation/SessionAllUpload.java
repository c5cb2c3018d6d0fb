/*
 * Uploads every locally stored session that is waiting for synchronization to the server in one
 * batched REST call, then writes the server-assigned remote ids back into local storage. execute
 * checks that sync may run, loads the pending sessions and hands them to uploadAllSession, which
 * builds a SessionListRest payload, posts it with HTTP Basic credentials and, on a successful
 * response, leaves the returned id list and timestamp in instance fields. execute then reads those
 * fields to update each session and its subsessions, treating sessions flagged as orphans during
 * payload building differently. Afterwards it queues two follow-up requests through SyncManager
 * and signals completion with a code. The instance fields carry state between the two methods, so
 * uploadAllSession must finish before execute reads the results.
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
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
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
 * DataDroid operation run by RequestService; execute is the entry point and its Bundle carries a
 * single boolean result under the sessionUploadResult key.
 */
public class SessionAllUpload implements RequestService.Operation {

    // Class debug Tag
    public static final String TAG = "SPH." + SessionAllUpload.class.getSimpleName();

    // TDT provider utilities instance
    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * Result bundle built fresh on every execute call and returned on every exit path, early or
     * late.
     */
    private Bundle bundle;

    /**
     * List of local/remote id pairs from the server, set only when uploadAllSession gets a
     * successful response; execute iterates it only after that method returned true.
     */
    private List<IdsLocalRemoteExtendedRest> idsReturned;

    // Orphaned session ids
    private List<Long> orphanSessionIDs = new ArrayList<Long>();

    // Timestamp returned from server after multiple session has been uploaded
    private long timestampReturned;

    /**
     * Runs the whole upload: guard checks, loading pending sessions, the network call, writing
     * remote ids back, queuing orphan uploads and signalling completion. Connection and data
     * failures inside the call are caught in uploadAllSession, so the outcome shows up as the
     * boolean result rather than as a thrown exception from that step.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        // The result flag starts false so that each early return (sync inactive, nothing to
        // upload, upload failure) reports failure without further work; only the full success path
        // overwrites it with true.
        this.bundle = new Bundle();

        // Assuming the upload will be not successful, the initial value is FALSE,
        // if everything will work, then it will be set to TRUE
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionUploadResult",
                false);

        // Stops before touching local storage when SyncUtils reports that synchronization is not
        // active or not valid; no completion signal is sent on this path, unlike the empty and
        // failure paths below.
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        // Initialize reference to local storage
        this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        // Uploading all pending sessions on server
        Log.d(TAG, "Uploading all pending sessions...");

        // Get all sessions to be synchronized
        List<Session> allSessions = tdtProviderUtils.getAllSessions(2);

        // Check if any session should be uploaded
        if(allSessions.size() <= 0) {
            // Nothing pending: the operation is still reported to SyncUtils as completed with code
            // 3, the same code used for a failed upload, and the bundle result stays false.
            Log.e(TAG, "Nessuna session da sincronizzare.");
            // The simple class name identifies which upload operation finished, so the sync
            // bookkeeping can tell this operation apart from others it tracks.
            SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 3);
            return bundle;
        }

        // Call upload method
        boolean uploadedWithSuccess = uploadAllSession(context, allSessions);
        // A true result guarantees idsReturned and timestampReturned were just set from the server
        // response, which the loop below depends on.
        if (uploadedWithSuccess) {

            // Update remote id's of local sessions
            for (IdsLocalRemoteExtendedRest idReturned : idsReturned) {
                // Check if id returned is not success, continue...
                if (!idReturned.getSuccess().trim().equals("true")) {
                    // Entries are skipped unless their success string, after trimming, equals
                    // exactly "true"; for example " true " passes while "TRUE" or "false" does
                    // not, and a skipped session keeps its old remote id and sync time.
                    continue;
                }

                // Check if it is orphans
                if (orphanSessionIDs.contains(idReturned.getLocalId())) {
                    // Orphans are the sessions uploadAllSession recorded because their encoded
                    // type is 6 and their ghost session had no remote id; they get the new remote
                    // id but are not marked as synced with the server timestamp.
                    Log.d(TAG, "Managing orphaned session: " + idReturned.getLocalId());

                    // Read session from local storage
                    Session currentSession = tdtProviderUtils.getSession(idReturned.getLocalId());

                    // Update queue params for this sessions
                    currentSession.setRid(idReturned.getRemoteId());
                    // A sync time of -1 is written instead of the server timestamp, so an orphan
                    // is stored differently from the regularly synced sessions handled further
                    // down.
                    currentSession.setSyncTime(-1l);

                    // Force to upload sample data if session is executed
                    if (currentSession.getExecuted() == 1) {
                        // Executed orphans have their post-execution counter raised by one, for
                        // example from 0 to 1; in uploadAllSession a non-zero counter selects the
                        // branch that sends the session without samples, laps or subsession times.
                        currentSession.setSyncPostExec(currentSession.getSyncPostExec()+1);
                    }

                    // Update session to local storage
                    tdtProviderUtils.updateSession(currentSession);

                    // Update subsessions to local storage
                    List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();
                    // Each subsession returned for this session is re-read by its local id and
                    // given the server's remote id, keeping the parent and child ids in step.
                    for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
                        // Read current subsession
                        Subsession currentSubsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                        // Only the remote id changes here; the rest of the subsession is written
                        // back as it was read.
                        currentSubsession.setRid(idSubReturned.getRemoteId());
                        tdtProviderUtils.updateSubsession(currentSubsession);
                    }
                    // Continue...
                    continue;
                }

                // Read session from local storage
                Session currentSession = tdtProviderUtils.getSession(idReturned.getLocalId());

                // Update queue params for this sessions
                currentSession.setRid(idReturned.getRemoteId());
                // Regular sessions are stamped with the server timestamp from the batch response,
                // so every session updated in this run gets the same sync time.
                currentSession.setSyncTime(timestampReturned);

                // Update session to local storage
                tdtProviderUtils.updateSession(currentSession);

                // Update subsessions to local storage
                List<IdsLocalRemoteRest> idsSubReturned = idReturned.getSubsessionIds();
                // Same subsession remote-id write-back as for orphans, done for sessions that were
                // not flagged as orphans.
                for (IdsLocalRemoteRest idSubReturned : idsSubReturned) {
                    // Read current subsession
                    Subsession currentSubsession = tdtProviderUtils.getSubsession(idSubReturned.getLocalId());
                    currentSubsession.setRid(idSubReturned.getRemoteId());
                    tdtProviderUtils.updateSubsession(currentSubsession);
                }
            }

            // Follow-up work starts only after all remote ids have been stored, so the queued
            // requests can see the ids just written.
            Log.i(TAG, "---> 8) Checking for orphaned local Sessions to upload...");
            // SyncManager is obtained from the context and used to queue two further requests; the
            // null second argument passes no listener, so this method does not wait for their
            // results.
            SyncManager syncManager = SyncManager.from(context);
            // Upload orphans session
            syncManager.execute(RequestFactory.uploadOrphansSession(), null);

            // A second request for orphaned paths is queued right after the session one on the
            // same manager.
            Log.i(TAG, "---> 17) Checking for orphaned local Paths to upload...");
            // Upload orphans path

            syncManager.execute(RequestFactory.uploadOrphansPath(), null);

            // Signal to SyncManager the completion of this operation
            SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 1);

            // Signal the completion of this operation
            bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionUploadResult",
                    true);

            // Full success: completion was signalled with code 1 and the result flag was set to
            // true before returning.
            return bundle;
        } else {
            // The upload call returned false, so the operation is reported as completed with code
            // 3 and the bundle keeps its false result.
            SyncUtils.signalSyncUplOperationCompleted(context, SessionAllUpload.class.getSimpleName(), 3);
        }

        // Reached only from the failed-upload branch; the bundle still holds false.
        return bundle;
    }

    /**
     * Builds one SessionRest per input session, wraps them in a SessionListRest and posts it to
     * the upload-all endpoint. Returns true only when the response is non-null and reports
     * success, and then sets idsReturned and timestampReturned as a side effect. Any exception
     * during the transfer is caught, both synchronizing flags in preferences are cleared and false
     * is returned. It also adds orphan ids to orphanSessionIDs, which execute reads later, and it
     * uses tdtProviderUtils, so execute must have initialized that field first.
     */
    public boolean uploadAllSession(Context context, List<Session> sessions) {

        // Compose subclasses
        List<SessionRest> allSessionsRest = new ArrayList<SessionRest>();

        // Encoded type sent to the server; it may differ from the stored type, so later checks
        // that need the stored value read getSessionType() again.
        int sessionTypeEncoded;
        // Each session goes into exactly one of three payload shapes: executed with the
        // post-execution counter at 0 (full data), executed with a non-zero counter (header only),
        // or not executed (header plus subsessions without times).
        for (Session currentSession : sessions) {

            // Get session type encoded
            sessionTypeEncoded = currentSession.getSessionType();
            // Stored types 10 and 11 are both sent as type 0; for example a session stored as 11
            // reaches the server with sessionType 0, while the subsession checks below still look
            // at the stored value 11.
            if (sessionTypeEncoded == 10
                    || sessionTypeEncoded == 11) {
                // Only the copy sent to the server changes; the Session object and local storage
                // keep the original type.
                sessionTypeEncoded = 0;
            }

            // Get ghost session rid; a ghost session without remote id
            // marks this session as orphan
            long ghostSessionRid = tdtProviderUtils.getSessionRid(currentSession.getGhostId());
            // The ghost lookup runs for every session, but a session is flagged as an orphan only
            // when its encoded type is 6 and that lookup returned 0; for example type 6 with ghost
            // rid 0 is recorded, while type 6 with ghost rid 42 is not.
            if (sessionTypeEncoded == 6
                    && ghostSessionRid == 0) {
                // The same local id can be added again on a later call of this method on the same
                // instance, because the list is only ever appended to here.
                Log.d(TAG, "Found orphaned session: " + currentSession.getId()
                     + " from ghost session: " + currentSession.getGhostId());
                // Recorded by local id so execute can match it against getLocalId() of the
                // server's response entries.
                orphanSessionIDs.add(currentSession.getId());
            }

            // Executed sessions are split further by their post-execution counter; non-executed
            // sessions skip to the last branch and are sent with executed set to 0.
            if (currentSession.getExecuted() == 1) {

                // Check if sessions needs to upload
                // also post-execution data, for example session samples
                if (currentSession.getSyncPostExec() == 0) {
                    // Session object REST
                    SessionRest currentSessionRest = new SessionRest();
                    // Header fields are copied one by one from the local session; the remote id
                    // may still be the local default when the session has never been uploaded, and
                    // the server's answer supplies the new one.
                    currentSessionRest.setRemoteId(currentSession.getRid());
                    currentSessionRest.setLocalId(currentSession.getId());
                    currentSessionRest.setTrainingId(currentSession.getTrainingId());
                    currentSessionRest.setTrainingCloneTime(currentSession.getTrainingCloneTime());
                    currentSessionRest.setTrainingRelativeDist(currentSession.getTrainingRelativeDist());
                    // Foreign keys are translated from local ids to remote ids through the
                    // provider, because the server only knows remote ids; the same translation is
                    // applied to path, ghost and equipment.
                    currentSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(currentSession.getSessionModelId()));
                    currentSessionRest.setPathId(tdtProviderUtils.getPathRid(currentSession.getPathId()));
                    // Uses the ghost remote id looked up above, so an orphan is sent with ghost id
                    // 0.
                    currentSessionRest.setGhostId(ghostSessionRid);
                    currentSessionRest.setGhostResult(currentSession.getGhostResult());
                    currentSessionRest.setSessionName(currentSession.getSessionName());
                    // Sends the encoded type computed above, not the stored type.
                    currentSessionRest.setSessionType(sessionTypeEncoded);
                    currentSessionRest.setSessionTarget(currentSession.getSessionTarget());
                    currentSessionRest.setAutomatic(currentSession.getAutomatic());
                    currentSessionRest.setStartScheduled(currentSession.getStartScheduled());
                    currentSessionRest.setStartReal(currentSession.getStartReal());
                    currentSessionRest.setStopReal(currentSession.getStopReal());
                    // Written as a literal 1 because this branch is reached only when
                    // getExecuted() == 1.
                    currentSessionRest.setExecuted(1);
                    currentSessionRest.setWeightBefore(currentSession.getWeightBefore());
                    currentSessionRest.setWeightAfter(currentSession.getWeightAfter());
                    currentSessionRest.setSamplesCount(currentSession.getSamplesCount());
                    currentSessionRest.setCaloriesTot(currentSession.getCaloriesTot());
                    currentSessionRest.setDistanceTot(currentSession.getDistanceTot());
                    currentSessionRest.setElevationMin(currentSession.getElevationMin());
                    currentSessionRest.setElevationMax(currentSession.getElevationMax());
                    currentSessionRest.setElevationTot(currentSession.getElevationTot());
                    currentSessionRest.setEnergyTot(currentSession.getEnergyTot());
                    currentSessionRest.setHeartrateMin(currentSession.getHeartrateMin());
                    currentSessionRest.setHeartrateMax(currentSession.getHeartrateMax());
                    currentSessionRest.setHeartrateAvg(currentSession.getHeartrateAvg());
                    currentSessionRest.setTimeTot(currentSession.getTimeTot());
                    currentSessionRest.setTimeMoving(currentSession.getTimeMoving());
                    currentSessionRest.setSpeedAvg(currentSession.getSpeedAvg());
                    currentSessionRest.setSpeedMax(currentSession.getSpeedMax());
                    currentSessionRest.setLatitudeMin(currentSession.getLatitudeMin());
                    currentSessionRest.setLatitudeMax(currentSession.getLatitudeMax());
                    currentSessionRest.setLongitudeMin(currentSession.getLongitudeMin());
                    currentSessionRest.setLongitudeMax(currentSession.getLongitudeMax());
                    currentSessionRest.setSlopeMin(currentSession.getSlopeMin());
                    currentSessionRest.setSlopeMax(currentSession.getSlopeMax());
                    currentSessionRest.setPowerMin(currentSession.getPowerMin());
                    currentSessionRest.setPowerMax(currentSession.getPowerMax());
                    currentSessionRest.setPowerAvg(currentSession.getPowerAvg());
                    // Equipment is the last foreign key translated to its remote id; the remaining
                    // fields are plain copies.
                    currentSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(currentSession.getEquipmentId()));
                    currentSessionRest.setTemperatureAvg(currentSession.getTemperatureAvg());
                    currentSessionRest.setWindPowerAvg(currentSession.getWindPowerAvg());
                    currentSessionRest.setWindDirectionAvg(currentSession.getWindDirectionAvg());
                    currentSessionRest.setGroundType(currentSession.getGroundType());
                    currentSessionRest.setWeatherType(currentSession.getWeatherType());
                    currentSessionRest.setEffortEstimation(currentSession.getEffortEstimation());
                    currentSessionRest.setEffortReal(currentSession.getEffortReal());
                    currentSessionRest.setTrainingLoad(currentSession.getTrainingLoad());
                    currentSessionRest.setCadenceAvg(currentSession.getCadenceAvg());
                    currentSessionRest.setPrivacy(currentSession.getPrivacy());
                    // After the header comes the child data, each list set explicitly, with empty
                    // lists where a type has none.
                    currentSessionRest.setImported(currentSession.getImported());

                    // Subsessions objects REST,
                    // only for session types 10 and 11
                    if (currentSession.getSessionType() == 10
                            || currentSession.getSessionType() == 11) {
                        // Get all subsessions associated with this session
                        List<Subsession> allSubsessions = tdtProviderUtils.getSubsessionsBySessionID(currentSession.getId());

                        // Compose subclasses
                        List<SessionRest.SubsessionRest> allSubsessionsRest = new ArrayList<SessionRest.SubsessionRest>();
                        // Each subsession gets start and end times taken from the samples its
                        // first and last ids point to.
                        for (Subsession currentSubsession : allSubsessions) {

                            // Init start and end timestamps values
                            long timeStart = 0;
                            long timeEnd = 0;
                            // An id of -1 means no sample is linked, so the time stays 0; for
                            // example firstId 57 and lastId -1 gives timeStart from sample 57 and
                            // timeEnd 0.
                            if (currentSubsession.getFirstId() != -1) {
                                timeStart = tdtProviderUtils.getSessionSample(currentSubsession.getFirstId()).getTime();
                            }
                            // Same rule for the last sample; each lookup assumes a sample with
                            // that id exists when the id is not -1.
                            if (currentSubsession.getLastId() != -1) {
                                timeEnd = tdtProviderUtils.getSessionSample(currentSubsession.getLastId()).getTime();
                            }

                            // The subsession model id is translated to its remote id, while the
                            // subsession's own remote id is sent as stored so the server can match
                            // existing rows.
                            SessionRest.SubsessionRest currentSubsessionRest = new SessionRest.SubsessionRest();
                            currentSubsessionRest.setRemoteId(currentSubsession.getRid());
                            currentSubsessionRest.setLocalId(currentSubsession.getId());
                            currentSubsessionRest.setName(currentSubsession.getName());
                            currentSubsessionRest.setDescription(currentSubsession.getDescription());
                            currentSubsessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(currentSubsession.getSubsessionModelId()));
                            currentSubsessionRest.setSubsessionType(currentSubsession.getSubsessionType());
                            currentSubsessionRest.setSubsessionValueMin(currentSubsession.getSubsessionValueMin());
                            currentSubsessionRest.setSubsessionValueMax(currentSubsession.getSubsessionValueMax());
                            currentSubsessionRest.setSubsessionValueBisMin(currentSubsession.getSubsessionValueBisMin());
                            currentSubsessionRest.setSubsessionValueBisMax(currentSubsession.getSubsessionValueBisMax());
                            currentSubsessionRest.setDurationExpected(currentSubsession.getDurationExpected());
                            currentSubsessionRest.setDurationReal(currentSubsession.getDurationReal());
                            currentSubsessionRest.setPosition(currentSubsession.getPosition());
                            // Times come from the sample lookups above rather than from the
                            // Subsession object itself.
                            currentSubsessionRest.setTimeStart(timeStart);
                            currentSubsessionRest.setTimeEnd(timeEnd);
                            allSubsessionsRest.add(currentSubsessionRest);
                        }
                        // Checks the stored type, since the encoded type for 10 and 11 is already
                        // 0 at this point.
                        currentSessionRest.setSubsessionRests(allSubsessionsRest);
                    } else {
                        // Other types get an empty list rather than no value, so every SessionRest
                        // in the batch carries all three child lists.
                        currentSessionRest.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                    }

                    // Laps objects REST
                    if (currentSession.getSessionType() == 5) {
                        // Circuit laps are attached only for stored type 5; only lap counter and
                        // lap time are sent per lap.
                        List<CircuitLap> allCircuitLaps = tdtProviderUtils.getCircuitLapsBySessionID(currentSession.getId());

                        // Compose subclasses
                        List<SessionRest.LapRest> allCircuitLapsRest = new ArrayList<SessionRest.LapRest>();
                        // Lap order follows the provider's returned order; nothing is sorted here.
                        for (CircuitLap currentCircuitLap : allCircuitLaps) {

                            SessionRest.LapRest currentLapRest = new SessionRest.LapRest();
                            currentLapRest.setLapCounter(currentCircuitLap.getLapCounter());
                            currentLapRest.setLapTime(currentCircuitLap.getLapTime());
                            allCircuitLapsRest.add(currentLapRest);
                        }
                        currentSessionRest.setLapRests(allCircuitLapsRest);
                    } else {
                        // Non-type-5 sessions send an empty lap list.
                        currentSessionRest.setLapRests(new ArrayList<SessionRest.LapRest>());
                    }

                    // Session sample objects REST
                    List<Location> allSessionSamples = tdtProviderUtils.getSessionSamplesBySessionId(currentSession.getId(), false);

                    // Compose subclasses
                    List<SessionRest.SessionSampleRest> allSessionSamplesRest = new ArrayList<SessionRest.SessionSampleRest>();
                    // Every recorded sample of the session is converted; this is the only branch
                    // that uploads samples, so payload size grows with the sample count.
                    for (Location currentSessionSampleTDT : allSessionSamples) {

                        // The provider's Location list is expected to contain TDTrainerLocation
                        // objects; a plain Location would fail here with a ClassCastException,
                        // which is not caught inside this loop.
                        TDTrainerLocation tdtLocation = (TDTrainerLocation)currentSessionSampleTDT;

                        SessionRest.SessionSampleRest currentSessionSampleRest = new SessionRest.SessionSampleRest();
                        currentSessionSampleRest.setLocalId(tdtLocation.getId());
                        // The relative timestamp is narrowed to int with a plain cast, which drops
                        // any part outside the int range or after the decimal point.
                        currentSessionSampleRest.setTimestampRelative((int) tdtLocation.getTimeRelative());
                        // Altitude is rounded to the nearest whole number before the int cast; for
                        // example 412.6 becomes 413 and 412.4 becomes 412.
                        currentSessionSampleRest.setAltitude((int)Math.round(tdtLocation.getAltitude()));
                        currentSessionSampleRest.setCalories(tdtLocation.getCalories());
                        currentSessionSampleRest.setHeartrate(tdtLocation.getHeartrate());
                        // Latitude and longitude are narrowed from double to float, which keeps
                        // about seven significant digits.
                        currentSessionSampleRest.setLatitude((float) tdtLocation.getLatitude());
                        currentSessionSampleRest.setLongitude((float) tdtLocation.getLongitude());
                        currentSessionSampleRest.setSlope(tdtLocation.getSlope());
                        currentSessionSampleRest.setSpeed(tdtLocation.getSpeed());
                        currentSessionSampleRest.setCadence(tdtLocation.getCadence());
                        currentSessionSampleRest.setTemperature(tdtLocation.getTemperature());
                        currentSessionSampleRest.setTimestamp(tdtLocation.getTime());
                        // Accuracy is rounded with Math.round on a float, giving an int; for
                        // example 7.5 becomes 8.
                        currentSessionSampleRest.setAccuracy(Math.round(tdtLocation.getAccuracy()));
                        currentSessionSampleRest.setBearing(tdtLocation.getBearing());
                        currentSessionSampleRest.setEnergyTot(tdtLocation.getEnergyTot());
                        currentSessionSampleRest.setPower(tdtLocation.getPower());
                        currentSessionSampleRest.setWindPower(tdtLocation.getWindPower());
                        currentSessionSampleRest.setWindDirection(tdtLocation.getWindDirection());
                        currentSessionSampleRest.setDistance(tdtLocation.getDistance());
                        currentSessionSampleRest.setLap(tdtLocation.getLap());
                        allSessionSamplesRest.add(currentSessionSampleRest);
                    }
                    // The complete sample list is attached before the session is added to the
                    // batch.
                    currentSessionRest.setSessionSampleRests(allSessionSamplesRest);

                    // Add to collection
                    allSessionsRest.add(currentSessionRest);
                }

                // No session samples has to be added
                else {
                    // Executed session with a non-zero post-execution counter: the same header as
                    // the full branch, with no subsessions, laps or samples attached.
                    SessionRest currentSessionRest = new SessionRest();
                    currentSessionRest.setRemoteId(currentSession.getRid());
                    currentSessionRest.setLocalId(currentSession.getId());
                    currentSessionRest.setTrainingId(currentSession.getTrainingId());
                    currentSessionRest.setTrainingCloneTime(currentSession.getTrainingCloneTime());
                    currentSessionRest.setTrainingRelativeDist(currentSession.getTrainingRelativeDist());
                    currentSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(currentSession.getSessionModelId()));
                    currentSessionRest.setPathId(tdtProviderUtils.getPathRid(currentSession.getPathId()));
                    currentSessionRest.setGhostId(ghostSessionRid);
                    currentSessionRest.setGhostResult(currentSession.getGhostResult());
                    currentSessionRest.setSessionName(currentSession.getSessionName());
                    currentSessionRest.setSessionType(sessionTypeEncoded);
                    currentSessionRest.setSessionTarget(currentSession.getSessionTarget());
                    currentSessionRest.setAutomatic(currentSession.getAutomatic());
                    currentSessionRest.setStartScheduled(currentSession.getStartScheduled());
                    currentSessionRest.setStartReal(currentSession.getStartReal());
                    currentSessionRest.setStopReal(currentSession.getStopReal());
                    // Executed is sent as 1 here too, since this branch is also inside the
                    // executed check.
                    currentSessionRest.setExecuted(1);
                    currentSessionRest.setWeightBefore(currentSession.getWeightBefore());
                    currentSessionRest.setWeightAfter(currentSession.getWeightAfter());
                    currentSessionRest.setSamplesCount(currentSession.getSamplesCount());
                    currentSessionRest.setCaloriesTot(currentSession.getCaloriesTot());
                    currentSessionRest.setDistanceTot(currentSession.getDistanceTot());
                    currentSessionRest.setElevationMin(currentSession.getElevationMin());
                    currentSessionRest.setElevationMax(currentSession.getElevationMax());
                    currentSessionRest.setElevationTot(currentSession.getElevationTot());
                    currentSessionRest.setEnergyTot(currentSession.getEnergyTot());
                    currentSessionRest.setHeartrateMin(currentSession.getHeartrateMin());
                    currentSessionRest.setHeartrateMax(currentSession.getHeartrateMax());
                    currentSessionRest.setHeartrateAvg(currentSession.getHeartrateAvg());
                    currentSessionRest.setTimeTot(currentSession.getTimeTot());
                    currentSessionRest.setTimeMoving(currentSession.getTimeMoving());
                    currentSessionRest.setSpeedAvg(currentSession.getSpeedAvg());
                    currentSessionRest.setSpeedMax(currentSession.getSpeedMax());
                    currentSessionRest.setLatitudeMin(currentSession.getLatitudeMin());
                    currentSessionRest.setLatitudeMax(currentSession.getLatitudeMax());
                    currentSessionRest.setLongitudeMin(currentSession.getLongitudeMin());
                    currentSessionRest.setLongitudeMax(currentSession.getLongitudeMax());
                    currentSessionRest.setSlopeMin(currentSession.getSlopeMin());
                    currentSessionRest.setSlopeMax(currentSession.getSlopeMax());
                    currentSessionRest.setPowerMin(currentSession.getPowerMin());
                    currentSessionRest.setPowerMax(currentSession.getPowerMax());
                    currentSessionRest.setPowerAvg(currentSession.getPowerAvg());
                    currentSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(currentSession.getEquipmentId()));
                    currentSessionRest.setTemperatureAvg(currentSession.getTemperatureAvg());
                    currentSessionRest.setWindPowerAvg(currentSession.getWindPowerAvg());
                    currentSessionRest.setWindDirectionAvg(currentSession.getWindDirectionAvg());
                    currentSessionRest.setGroundType(currentSession.getGroundType());
                    currentSessionRest.setWeatherType(currentSession.getWeatherType());
                    currentSessionRest.setEffortEstimation(currentSession.getEffortEstimation());
                    currentSessionRest.setEffortReal(currentSession.getEffortReal());
                    currentSessionRest.setTrainingLoad(currentSession.getTrainingLoad());
                    currentSessionRest.setCadenceAvg(currentSession.getCadenceAvg());
                    currentSessionRest.setPrivacy(currentSession.getPrivacy());
                    currentSessionRest.setImported(currentSession.getImported());
                    // All three child lists are empty so this payload has the same shape as the
                    // others but carries no child data.
                    currentSessionRest.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                    currentSessionRest.setLapRests(new ArrayList<SessionRest.LapRest>());
                    currentSessionRest.setSessionSampleRests(new ArrayList<SessionRest.SessionSampleRest>());

                    // Add to collection
                    allSessionsRest.add(currentSessionRest);
                }
            }

            // Post-execution data will not be processed,
            // Upload only sessions without session samples
            else {
                // Session not executed: the header is sent with executed 0, no laps and no
                // samples.
                SessionRest currentSessionRest = new SessionRest();
                currentSessionRest.setRemoteId(currentSession.getRid());
                currentSessionRest.setLocalId(currentSession.getId());
                currentSessionRest.setTrainingId(currentSession.getTrainingId());
                currentSessionRest.setTrainingCloneTime(currentSession.getTrainingCloneTime());
                currentSessionRest.setTrainingRelativeDist(currentSession.getTrainingRelativeDist());
                currentSessionRest.setSessionModelId(tdtProviderUtils.getSessionModelRID(currentSession.getSessionModelId()));
                currentSessionRest.setPathId(tdtProviderUtils.getPathRid(currentSession.getPathId()));
                currentSessionRest.setGhostId(ghostSessionRid);
                currentSessionRest.setGhostResult(currentSession.getGhostResult());
                currentSessionRest.setSessionName(currentSession.getSessionName());
                currentSessionRest.setSessionType(sessionTypeEncoded);
                currentSessionRest.setSessionTarget(currentSession.getSessionTarget());
                currentSessionRest.setAutomatic(currentSession.getAutomatic());
                currentSessionRest.setStartScheduled(currentSession.getStartScheduled());
                currentSessionRest.setStartReal(currentSession.getStartReal());
                currentSessionRest.setStopReal(currentSession.getStopReal());
                // Executed is written as 0 to match the branch condition, regardless of any sample
                // count stored on the session.
                currentSessionRest.setExecuted(0);
                currentSessionRest.setWeightBefore(currentSession.getWeightBefore());
                currentSessionRest.setWeightAfter(currentSession.getWeightAfter());
                currentSessionRest.setSamplesCount(currentSession.getSamplesCount());
                currentSessionRest.setCaloriesTot(currentSession.getCaloriesTot());
                currentSessionRest.setDistanceTot(currentSession.getDistanceTot());
                currentSessionRest.setElevationMin(currentSession.getElevationMin());
                currentSessionRest.setElevationMax(currentSession.getElevationMax());
                currentSessionRest.setElevationTot(currentSession.getElevationTot());
                currentSessionRest.setEnergyTot(currentSession.getEnergyTot());
                currentSessionRest.setHeartrateMin(currentSession.getHeartrateMin());
                currentSessionRest.setHeartrateMax(currentSession.getHeartrateMax());
                currentSessionRest.setHeartrateAvg(currentSession.getHeartrateAvg());
                currentSessionRest.setTimeTot(currentSession.getTimeTot());
                currentSessionRest.setTimeMoving(currentSession.getTimeMoving());
                currentSessionRest.setSpeedAvg(currentSession.getSpeedAvg());
                currentSessionRest.setSpeedMax(currentSession.getSpeedMax());
                currentSessionRest.setLatitudeMin(currentSession.getLatitudeMin());
                currentSessionRest.setLatitudeMax(currentSession.getLatitudeMax());
                currentSessionRest.setLongitudeMin(currentSession.getLongitudeMin());
                currentSessionRest.setLongitudeMax(currentSession.getLongitudeMax());
                currentSessionRest.setSlopeMin(currentSession.getSlopeMin());
                currentSessionRest.setSlopeMax(currentSession.getSlopeMax());
                currentSessionRest.setPowerMin(currentSession.getPowerMin());
                currentSessionRest.setPowerMax(currentSession.getPowerMax());
                currentSessionRest.setPowerAvg(currentSession.getPowerAvg());
                currentSessionRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(currentSession.getEquipmentId()));
                currentSessionRest.setTemperatureAvg(currentSession.getTemperatureAvg());
                currentSessionRest.setWindPowerAvg(currentSession.getWindPowerAvg());
                currentSessionRest.setWindDirectionAvg(currentSession.getWindDirectionAvg());
                currentSessionRest.setGroundType(currentSession.getGroundType());
                currentSessionRest.setWeatherType(currentSession.getWeatherType());
                currentSessionRest.setEffortEstimation(currentSession.getEffortEstimation());
                currentSessionRest.setEffortReal(currentSession.getEffortReal());
                currentSessionRest.setTrainingLoad(currentSession.getTrainingLoad());
                currentSessionRest.setCadenceAvg(currentSession.getCadenceAvg());
                currentSessionRest.setPrivacy(currentSession.getPrivacy());
                currentSessionRest.setImported(currentSession.getImported());

                // Subsessions objects REST,
                // only for session types 10 and 11
                if (currentSession.getSessionType() == 10
                        || currentSession.getSessionType() == 11) {
                    // Get all subsessions associated with this session
                    List<Subsession> allSubsessions = tdtProviderUtils.getSubsessionsBySessionID(currentSession.getId());

                    // Compose subclasses
                    List<SessionRest.SubsessionRest> allSubsessionsRest = new ArrayList<SessionRest.SubsessionRest>();
                    // Subsessions of stored types 10 and 11 are still sent here, but without
                    // reading any samples.
                    for (Subsession currentSubsession : allSubsessions) {
                        SessionRest.SubsessionRest currentSubsessionRest = new SessionRest.SubsessionRest();
                        currentSubsessionRest.setRemoteId(currentSubsession.getRid());
                        currentSubsessionRest.setLocalId(currentSubsession.getId());
                        currentSubsessionRest.setName(currentSubsession.getName());
                        currentSubsessionRest.setDescription(currentSubsession.getDescription());
                        currentSubsessionRest.setSubsessionModelId(tdtProviderUtils.getSubsessionModelRID(currentSubsession.getSubsessionModelId()));
                        currentSubsessionRest.setSubsessionType(currentSubsession.getSubsessionType());
                        currentSubsessionRest.setSubsessionValueMin(currentSubsession.getSubsessionValueMin());
                        currentSubsessionRest.setSubsessionValueMax(currentSubsession.getSubsessionValueMax());
                        currentSubsessionRest.setSubsessionValueBisMin(currentSubsession.getSubsessionValueBisMin());
                        currentSubsessionRest.setSubsessionValueBisMax(currentSubsession.getSubsessionValueBisMax());
                        currentSubsessionRest.setDurationExpected(currentSubsession.getDurationExpected());
                        currentSubsessionRest.setDurationReal(currentSubsession.getDurationReal());
                        currentSubsessionRest.setPosition(currentSubsession.getPosition());
                        // Start and end times are fixed at 0 because no sample lookup is done for
                        // non-executed sessions.
                        currentSubsessionRest.setTimeStart(0);
                        currentSubsessionRest.setTimeEnd(0);
                        allSubsessionsRest.add(currentSubsessionRest);
                    }
                    currentSessionRest.setSubsessionRests(allSubsessionsRest);
                } else {
                    currentSessionRest.setSubsessionRests(new ArrayList<SessionRest.SubsessionRest>());
                }

                // Laps objects REST
                currentSessionRest.setLapRests(new ArrayList<SessionRest.LapRest>());
                // No laps or samples are sent for a non-executed session, even for type 5.
                currentSessionRest.setSessionSampleRests(new ArrayList<SessionRest.SessionSampleRest>());

                // Add to collection
                allSessionsRest.add(currentSessionRest);
            }
        }

        // Compose main classes
        SessionListRest sessionListRest = new SessionListRest();
        // The batch may contain several sessions of different shapes; all go out in one request.
        sessionListRest.setSessionRests(allSessionsRest);

        // Prepare the endpoint url for this operation
        ClientResource clientResource = new ClientResource(EndPoints.generateUploadAllSessionEndpoint(context));

        // Add credentials
        String login = PrefUtils.getString(context, R.string.settings_profile_account_username_key,"");
        // Credentials come from preferences with an empty string as the default, so a missing
        // username or password still produces a request.
        String psw = PrefUtils.getString(context, R.string.settings_profile_account_password_key,"");
        // HTTP Basic challenge built from the stored username and password and attached to this
        // resource only.
        ChallengeResponse cr = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, login, psw);
        clientResource.setChallengeResponse(cr);

        SessionResource sessionResource;
        try {
            // Start data transfer operation
            sessionResource = clientResource.wrap(SessionResource.class);
            // Restlet turns the wrapped interface call into the HTTP request and deserializes the
            // answer into UploadAllExtendedResponse; a null response is handled by the checks
            // below.
            UploadAllExtendedResponse sessionResourceResponse =sessionResource.upload(sessionListRest);
            // Diagnostic log of the server's answer, written for any non-null response, successful
            // or not.
            if (sessionResourceResponse != null) {
                Log.d(TAG, "Success: " + sessionResourceResponse.getSuccess() +
                        ", Code: " + sessionResourceResponse.getErrorCode() +
                        ", Message: " + sessionResourceResponse.getMessage() +
                        ", DataCount: " + sessionResourceResponse.getDataCount());
            }

            // Check if everything gone well
            if (sessionResourceResponse != null && sessionResourceResponse.getSuccess()) {
                // Only a non-null response with success true is treated as an upload; the returned
                // ids and timestamp are stored for execute before returning.
                Log.i(TAG, "Session upload SUCCESS");
                // Entries in this list carry their own success string, which execute checks per
                // session.
                idsReturned = sessionResourceResponse.getIds();
                // One timestamp for the whole batch, later written as the sync time of each
                // regular session.
                timestampReturned = sessionResourceResponse.getTimestamp();
                // The finally block still releases the client resource before this value is
                // returned.
                return true;
            } else if (clientResource != null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // A 401 status means the server rejected the stored credentials; the method falls
                // through and returns false.
                Log.e(TAG, "Access not authorized by server, check your credentials");
            } else {
                // Any other outcome, including a null response, is logged with the HTTP status and
                // ends in false.
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
            }
        } catch (Exception e) {
            // On an exception both the download and upload synchronizing flags are cleared in
            // preferences; the non-exception failure paths above leave them as they are.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            // The stack trace is printed and the exception is not rethrown, so execute sees only
            // the false return value.
            e.printStackTrace();
        } finally {
            // Released in finally so the connection resources are freed on success, failure and
            // exception alike.
            clientResource.release();
        }
        // Reached on every path except the success return above.
        return false;
    }
}
