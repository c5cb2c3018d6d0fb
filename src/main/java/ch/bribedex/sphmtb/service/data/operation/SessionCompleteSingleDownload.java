/*
 * Downloads one session from the remote server and mirrors it into the local content provider. The
 * session to fetch is named by a local row id that was stored in a preference. execute checks
 * connectivity, reads that id, loads the local Session and passes it to downloadSingleSession.
 * That method fetches the remote record with HTTP Basic authentication, then inserts, overwrites
 * or skips the local copy depending on whether the remote and local copies are marked executed.
 * For executed sessions it also recreates subsessions, circuit laps and samples, then links
 * samples to subsessions by row-id ranges. Once a download has been attempted the preference is
 * set back to -1, and the outcome comes back as a boolean extra in the returned Bundle.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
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
import ch.bribedex.sphmtb.io.rest.model.SessionResponse;
import ch.bribedex.sphmtb.io.rest.model.SessionRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Implements the datadroid RequestService.Operation contract. The two instance fields are rebuilt
 * on every execute call, and downloadSingleSession reads tdtProviderUtils from the field instead
 * of taking it as a parameter. So on any instance, execute (or an equivalent assignment of that
 * field) has to run before downloadSingleSession is called directly.
 */
public class SessionCompleteSingleDownload implements RequestService.Operation {

    /**
     * Log tag made of the "SPH." prefix and the simple class name; every log call in this class
     * uses it, so filtering on it isolates this operation's output.
     */
    public static final String TAG = "SPH." + SessionCompleteSingleDownload.class.getSimpleName();

    // Input: nothing
    // Output: a boolean

    private Bundle bundle;

    // Work variables
    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * The returned Bundle carries one boolean extra. It is true only when a network is available,
     * the preference names an existing local session, and downloadSingleSession reports success.
     * All other outcomes return the same Bundle with the extra left false. Exceptions raised
     * during the download itself are caught inside downloadSingleSession and come back here as
     * false, not as thrown exceptions.
     */
    @Override public Bundle execute(
            final Context context,
            final Request request) throws ConnectionException, DataException {

        // A new Bundle is created on each call and the result defaults to false, so every early
        // return below reports failure without touching the extra again. The extra is switched to
        // true only in the final step, after the preview helper has been called.
        bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDownloadResult", false);

        boolean downloadResult;

        // ===========================================================
        // Se non c'è connessione internet, va in errore
        // ===========================================================

        if (!SystemUtils.isGenericNetworkConnected(context)) {
            // Without a network the method returns before reading or clearing the preference. The
            // stored session row id therefore stays in place, unlike the failure paths after the
            // download, which reset it to -1.
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        // ===========================================================
        // Scarico la sessione da completare, il cui id locale è
        // salvato nelle preferenze
        // ===========================================================

        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        // The preference holds the local row id of the session to complete; -1 is the default when
        // nothing is stored. The same -1 is written back after a download attempt, so a later call
        // that finds -1 works from the default rather than from a leftover id.
        long sessionRid = PrefUtils.getLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
        Session session = tdtProviderUtils.getSession(sessionRid);
        // When getSession returns null the run ends with false and the preference back at -1.
        if(session == null) {
            PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
            return bundle;
        }
        Log.d(TAG, "Downloading single session '" + session.getSessionName() + "'...");
        // The local Session is used only for its remote id, which builds the download endpoint.
        // The local rows that are later inserted or overwritten are chosen by the remote id found
        // in the server response, not by this Session's row id.
        downloadResult = downloadSingleSession(context, session);

        if(!downloadResult) {
            // A failed download still sets the preference back to -1. downloadSingleSession
            // already does the same in its catch block, so both the exception path and the
            // empty-response path end with the preference cleared.
            PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
            return bundle;
        }

        // ===========================================================
        // Invio la risposta
        // ===========================================================

        PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);

        // The preview helper receives sessionRid, the row id read from the preference, not a row
        // id created during the download. It runs only after a successful download and after the
        // preference has been cleared.
        SyncUtils.downloadSessionPreviewIfNeeded(context, sessionRid);

        // Reached only when every earlier check passed and the download returned true, including
        // the case where the remote copy was deliberately ignored.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDownloadResult", true);
        return bundle;
    }

    /**
     * Fetches the remote copy of the given session and reconciles the local database with it.
     * Returns false when the response is null or empty, when its first entry is null, or when any
     * exception occurs. Returns true after any of the reconciliation branches, including the one
     * that writes nothing. It reads tdtProviderUtils from the field, so that field must already
     * hold a provider helper. Database writes made before an exception are not undone by this
     * method.
     */
    public boolean downloadSingleSession(Context context, Session session) {
        // Instanzio il ClientResource
        ClientResource clientResource = new ClientResource(EndPoints.generateDownloadSingleSessionEndpoint(context, session.getRid(), false));
        // Definisco l'autenticazione
        String userAccount = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Username and password come from the stored profile settings, with empty-string defaults.
        // Both are attached to the request below under the HTTP Basic scheme.
        String pswAccount = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeScheme challengeScheme = ChallengeScheme.HTTP_BASIC;
        // The challenge response is set on the ClientResource before the proxy is created by wrap,
        // so the proxied download call carries these credentials.
        ChallengeResponse authentication = new ChallengeResponse(challengeScheme, userAccount, pswAccount);
        clientResource.setChallengeResponse(authentication);
        // The network call and every database write share one try block. Any exception therefore
        // ends in the single catch at the bottom: a transport failure, a null dereference, or a
        // NumberFormatException from parsing a returned Uri.
        try {
            // Ottengo l'interface unita al ClientResource
            SessionResource sessionResource = clientResource.wrap(SessionResource.class);
            // Traffico dati per l'accesso alla pagina
            SessionResponse sessionResponse = sessionResource.download();
            // Registro l'acesso
            Log.d(TAG, "New session data downloaded");

            // Viene considerata solo la prima sessione ricevuta

            if(sessionResponse == null || sessionResponse.getSessions().size() == 0) {
                // A null response or an empty session list counts as failure. If getSessions()
                // itself returned null, the size() call would throw and the catch would report
                // false instead.
                return false;
            }

            // Only the first entry of the list is used; any further sessions in the response are
            // ignored. A null first entry is treated like an empty response.
            SessionRest sessionRest = sessionResponse.getSessions().get(0);
            if (sessionRest == null) {
                return false;
            }

            // Il tipo 0 viene risolto in base al flag automatic
            int sessionTypeDecoded = sessionRest.getSessionType();
            // Type 0 is never stored as is: automatic 0 turns it into 10, and any other automatic
            // value turns it into 11. Example: type 0 with automatic 1 becomes 11, while type 6
            // stays 6. Only the decoded value is written to the local session. Types 10 and 11
            // later trigger the pass that links samples to subsessions.
            if (sessionTypeDecoded == 0) {
                sessionTypeDecoded = sessionRest.getAutomatic() == 0 ? 10 : 11;
            }

            // Ghost non trovato in locale: -3
            long ghostId = -1;
            // ghostId is resolved only for type 6 and stays -1 for every other type. The remote
            // ghost id is matched against local sessions by their remote id, giving a local row id
            // when found.
            if (sessionTypeDecoded == 6) {
                ghostId = tdtProviderUtils.getSessionIdByRid(sessionRest.getGhostId());
                // A type 6 session whose ghost has no local row gets -3. This keeps it apart from
                // the -1 that non-type-6 sessions carry.
                if (ghostId == -1) {
                    ghostId = -3;
                }
            }

            long pathId;
            long pathRid = sessionRest.getPathId();
            // A remote path id of 0 maps to -1 without a lookup. Any other value is translated
            // into a local path row id by getPathIdByRid, and whatever that lookup returns is
            // stored as is.
            if (pathRid != 0) {
                pathId = tdtProviderUtils.getPathIdByRid(pathRid);
            } else {
                // pathId and ghostId are computed once, before branching, and the same values are
                // written by every insert and overwrite branch below.
                pathId = -1;
            }

            // ======================================================================================
            // ======================================================================================
            // CASO 1:
            // CI SONO dati post-esecuzione nella sessione remota
            // CASO 2:
            // NON CI SONO dati post-esecuzione nella sessione remota
            // ======================================================================================
            // ======================================================================================

            if(sessionRest.getExecuted() == 1) {

                // ======================================================================================
                // ======================================================================================
                // CASO 1:
                // CI SONO dati post-esecuzione nella sessione remota
                // ======================================================================================
                // ======================================================================================

                // Guardo se la sessione esiste in locale
                long sessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

                // ======================================================================================
                // La sessione in locale NON esiste
                // ======================================================================================

                if(sessionId == -1) {
                    // Remote executed, no local row. A fresh Session is filled from the remote
                    // fields and inserted, then its subsessions, laps and samples are inserted
                    // under the new row id. Last, the session row is updated with the id ranges of
                    // those children.
                    Log.d(TAG, "Inserisco la session remota (eseguita): " + sessionRest.getRemoteId());

                    // Quindi la inserisco in locale, senza problemi di sovrascrittura

                    // ============================================
                    // Creo la Sessione
                    // ============================================

                    Session newSession = new Session();
                    // The sync time stored on the session is the response-level timestamp, not a
                    // value taken from the session entry itself.
                    newSession.setRid(sessionRest.getRemoteId());
                    newSession.setSyncTime(sessionResponse.getTimestamp());

                    newSession.setStartReal(sessionRest.getStartReal());
                    newSession.setStartScheduled(sessionRest.getStartScheduled());
                    newSession.setStopReal(sessionRest.getStopReal());

                    // executed is written as the literal 1, matching the condition that selected
                    // this branch.
                    newSession.setExecuted(1);

                    newSession.setWeightBefore(sessionRest.getWeightBefore());
                    newSession.setWeightAfter(sessionRest.getWeightAfter());
                    newSession.setEffortEstimation(sessionRest.getEffortEstimation());
                    newSession.setEffortReal(sessionRest.getEffortReal());

                    newSession.setTrainingLoad(sessionRest.getTrainingLoad());
                    newSession.setTrainingId(sessionRest.getTrainingId());
                    newSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                    newSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());

                    newSession.setSessionName(sessionRest.getSessionName());
                    // The decoded type is stored, so no session written by this method keeps type
                    // 0.
                    newSession.setSessionType(sessionTypeDecoded);
                    newSession.setSessionTarget(sessionRest.getSessionTarget());

                    // Model and equipment arrive as remote ids and are translated into local row
                    // ids through provider lookups before being stored. Whatever a lookup returns
                    // for an unknown id is stored unchanged.
                    newSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                    newSession.setAutomatic(sessionRest.getAutomatic());
                    newSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                    newSession.setTimeMoving(sessionRest.getTimeMoving());
                    newSession.setTimeTot(sessionRest.getTimeTot());
                    newSession.setDistanceTot(sessionRest.getDistanceTot());
                    newSession.setLatitudeMin(sessionRest.getLatitudeMin());
                    newSession.setLatitudeMax(sessionRest.getLatitudeMax());
                    newSession.setLongitudeMin(sessionRest.getLongitudeMin());
                    newSession.setLongitudeMax(sessionRest.getLongitudeMax());
                    newSession.setSpeedAvg(sessionRest.getSpeedAvg());
                    newSession.setSpeedMax(sessionRest.getSpeedMax());
                    newSession.setCadenceAvg(sessionRest.getCadenceAvg());
                    newSession.setCaloriesTot(sessionRest.getCaloriesTot());
                    newSession.setHeartrateMin(sessionRest.getHeartrateMin());
                    newSession.setHeartrateMax(sessionRest.getHeartrateMax());
                    newSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
                    newSession.setPowerMin(sessionRest.getPowerMin());
                    newSession.setPowerMax(sessionRest.getPowerMax());
                    newSession.setPowerAvg(sessionRest.getPowerAvg());
                    newSession.setEnergyTot(sessionRest.getEnergyTot());
                    newSession.setElevationMin(sessionRest.getElevationMin());
                    newSession.setElevationMax(sessionRest.getElevationMax());
                    newSession.setElevationTot(sessionRest.getElevationTot());
                    newSession.setSlopeMin(sessionRest.getSlopeMin());
                    newSession.setSlopeMax(sessionRest.getSlopeMax());

                    newSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
                    newSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
                    newSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());

                    newSession.setSamplesCount(sessionRest.getSamplesCount());
                    newSession.setPathId(pathId); // questo id lo ottengo dal path interno
                    // ghostId is the value resolved before branching: a local row id, -1 for
                    // sessions not of type 6, or -3 when the ghost has no local row.
                    newSession.setGhostId(ghostId);
                    newSession.setGhostResult(sessionRest.getGhostResult());
                    newSession.setGroundType(sessionRest.getGroundType());
                    newSession.setWeatherType(sessionRest.getWeatherType());

                    // Per la sincronizzazione
                    newSession.setToBeDeleted(0);
                    // toBeDeleted 0 and syncPostExec 1 are written together on every executed
                    // path. Both not-executed paths below write syncPostExec 0 instead.
                    newSession.setSyncPostExec(1);

                    // Privacy
                    newSession.setPrivacy(sessionRest.getPrivacy());
                    newSession.setImported(sessionRest.getImported());

                    Uri uri = tdtProviderUtils.insertSession(newSession);
                    // insertSession returns a content Uri whose last path segment is the new row
                    // id. Long.valueOf parses that segment, and a non-numeric segment throws
                    // NumberFormatException. In that case the catch returns false even though the
                    // session row already exists.
                    long last_insert_id = Long.valueOf(uri.getLastPathSegment());

                    // ============================================
                    // Creo i Sottoallenamenti
                    // ============================================

                    long first_id_sub = -1;
                    // Both ids start at -1 and keep that value when the remote session has no
                    // subsessions. Otherwise they end as the row ids of the first and the last
                    // subsession inserted, in list order. Example: three subsessions inserted as
                    // rows 40, 41 and 42 give 40 and 42.
                    long last_id_sub = -1;

                    for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                        Subsession newSubsession = new Subsession();
                        newSubsession.setRid(subsessionRest.getRemoteId());
                        // The user id on downloaded subsessions is always written as 0. The
                        // session foreign key is the row id parsed from the session insert just
                        // above.
                        newSubsession.setUserId(0);
                        newSubsession.setSessionId(last_insert_id);
                        newSubsession.setSubsessionModelId(
                                tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
                        newSubsession.setName(subsessionRest.getName());
                        newSubsession.setDescription(subsessionRest.getDescription());
                        newSubsession.setSubsessionType(subsessionRest.getSubsessionType());
                        newSubsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
                        newSubsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());

                        newSubsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
                        newSubsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());

                        newSubsession.setDurationExpected(subsessionRest.getDurationExpected());
                        newSubsession.setDurationReal(subsessionRest.getDurationReal());
                        newSubsession.setPosition(subsessionRest.getPosition());

                        Uri uriBis = tdtProviderUtils.insertSubsession(newSubsession);
                        long last_subsession_id = Long.valueOf(uriBis.getLastPathSegment());

                        // Only the first inserted id is recorded here, guarded by the -1 sentinel.
                        // Because inserts return row ids, the guard trips exactly once when the
                        // list is non-empty.
                        if(first_id_sub == -1) {
                            first_id_sub = last_subsession_id;
                        }

                        // Overwritten on every pass, so after the loop it holds the id of the
                        // final subsession inserted.
                        last_id_sub = last_subsession_id;
                    }

                    // ============================================
                    // Creo i Laps
                    // ============================================

                    for (SessionRest.LapRest lapRest : sessionRest.getLapRests()) {
                        // Each lap stores only its counter, its time and the session foreign key.
                        // Laps are inserted in the order received, and their row ids are not
                        // tracked on the session.
                        CircuitLap circuitLap = new CircuitLap();
                        circuitLap.setLapCounter(lapRest.getLapCounter());
                        circuitLap.setLapTime(lapRest.getLapTime());

                        // ---   FOREIGN KEY ---------------------------------------------------

                        circuitLap.setSessionId(last_insert_id);
                        // ------------------------------------------------------------------------

                        tdtProviderUtils.insertCircuitLap(circuitLap);
                    }

                    // ============================================
                    // Creo i Samples
                    // ============================================

                    long first_id_sam = -1;
                    // Sample row ids are tracked the same way as subsession ids: -1 until the
                    // first insert, then the first and the last inserted ids. They stay -1 when
                    // the remote session carries no samples.
                    long last_id_sam = -1;

                    for(SessionRest.SessionSampleRest sessionSampleRest : sessionRest.getSessionSampleRests()) {

                        // Each remote sample becomes a TDTrainerLocation that carries both
                        // position fields and training metrics, with both the relative and the
                        // absolute timestamp.
                        TDTrainerLocation sessionSample
                                = new TDTrainerLocation("");
                        sessionSample.setTimeRelative(sessionSampleRest.getTimestampRelative());
                        sessionSample.setAltitude(sessionSampleRest.getAltitude());
                        sessionSample.setCalories(sessionSampleRest.getCalories());
                        sessionSample.setHeartrate(sessionSampleRest.getHeartrate());
                        sessionSample.setLatitude(sessionSampleRest.getLatitude());
                        sessionSample.setLongitude(sessionSampleRest.getLongitude());
                        sessionSample.setSlope(sessionSampleRest.getSlope());
                        sessionSample.setSpeed(sessionSampleRest.getSpeed());
                        sessionSample.setCadence(sessionSampleRest.getCadence());
                        sessionSample.setTemperature(sessionSampleRest.getTemperature());
                        sessionSample.setTime(sessionSampleRest.getTimestamp());

                        // ---   FOREIGN KEY ---------------------------------------------------

                        sessionSample.setSessionId(last_insert_id);

                        // ------------------------------------------------------------------------

                        sessionSample.setAccuracy(sessionSampleRest.getAccuracy());
                        sessionSample.setBearing(sessionSampleRest.getBearing());

                        sessionSample.setEnergyTot(sessionSampleRest.getEnergyTot());
                        sessionSample.setPower(sessionSampleRest.getPower());
                        sessionSample.setWindPower(sessionSampleRest.getWindPower());
                        sessionSample.setWindDirection(sessionSampleRest.getWindDirection());
                        sessionSample.setLap(sessionSampleRest.getLap());

                        // Every sample starts with subsession id -1. Only for types 10 and 11 is
                        // it later replaced, by the id of the subsession whose sample-id range
                        // contains the sample.
                        sessionSample.setSubsessionId(-1);

                        // ------------------------------------------------------------------------

                        sessionSample.setDistance(sessionSampleRest.getDistance());
                        // No sensor data set is stored with downloaded samples.
                        sessionSample.setSensorDataSet(null);

                        // The session row id is passed both on the sample and as a separate
                        // argument. The returned Uri is parsed the same way as for the session
                        // insert.
                        Uri uriSSRest = tdtProviderUtils.insertSessionSample(sessionSample, last_insert_id);
                        long last_session_sample_id = Long.valueOf(uriSSRest.getLastPathSegment());

                        if (first_id_sam == -1) {
                            first_id_sam = last_session_sample_id;
                        }

                        last_id_sam = last_session_sample_id;
                    }

                    // ============================================
                    // Aggiorno firstId e lastId
                    // ============================================

                    newSession.setId(last_insert_id);
                    // newSession was built before the insert, so the row id parsed from the insert
                    // Uri is set on it first. It then receives the sample and subsession ranges
                    // collected by the loops. An empty sample or subsession list leaves the
                    // matching pair at -1.
                    newSession.setFirstIdSam(first_id_sam);
                    newSession.setLastIdSam(last_id_sam);
                    newSession.setFirstIdSub(first_id_sub);
                    newSession.setLastIdSub(last_id_sub);

                    // The session row is written twice: once on insert without ranges, and here
                    // with them. The children have to be inserted first because the ranges are
                    // their row ids.
                    tdtProviderUtils.updateSession(newSession);

                    // -------------------------------------------------------------------------

                    // Assegno ogni sample al sottoallenamento che ne contiene l'id
                    if(sessionTypeDecoded == 10
                            || sessionTypeDecoded == 11) {

                        // Runs only for types 10 and 11. Each subsession first receives the
                        // sample-id range it covers, then every sample of the session is assigned
                        // to a subsession. This list keeps the updated Subsession objects so the
                        // sample pass can test ranges without reloading them.
                        List<Subsession> subsessions = new ArrayList<Subsession>();
                        for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            long firstId = -1L;
                            if(subsessionRest.getTimeStart() != 0) {
                                // A remote start or end time of 0 is not looked up and leaves that
                                // bound at -1. Any other time is turned into a sample row id by
                                // getSessionSampleIdByTimestamp, after all samples of the session
                                // have been inserted.
                                firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeStart());
                            }
                            long lastId = -1L;
                            if(subsessionRest.getTimeEnd() != 0) {
                                lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeEnd());
                            }

                            // The local subsession is found again by its remote id, because the
                            // insert loop kept only the first and last row ids rather than a
                            // per-subsession mapping.
                            long sid = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
                            Subsession subsession = tdtProviderUtils.getSubsession(sid);
                            subsession.setFirstId(firstId);
                            subsession.setLastId(lastId);
                            // The computed range is written to the subsession row and also kept in
                            // memory through the list below.
                            tdtProviderUtils.updateSubsession(subsession);

                            subsessions.add(subsession);
                        }

                        // Samples are reloaded from the provider for this session row, so each one
                        // is read back with its stored row id before the ranges are tested.
                        List<Location> sessionSamples
                                = tdtProviderUtils.getSessionSamplesBySessionId(last_insert_id, false);
                        for(Location location : sessionSamples) {
                            // The cast relies on the provider returning TDTrainerLocation
                            // instances, since the row id is read through that type.
                            long sessionSampleId = ((TDTrainerLocation) location).getId();
                            for(Subsession subsession : subsessions) {
                                // Both bounds are inclusive. Example: subsessions with ranges
                                // 100..149 and 150..199 send sample 150 to the second. A
                                // subsession with both bounds at -1 matches only a sample whose id
                                // is -1. One with only its start at -1 matches every id from -1 up
                                // to its end.
                                if(sessionSampleId >= subsession.getFirstId() && sessionSampleId <= subsession.getLastId()) {
                                    ((TDTrainerLocation) location).setSubsessionId(subsession.getId());

                                    tdtProviderUtils.updateSessionSample(location, last_insert_id);
                                    // The first matching subsession in list order wins, and each
                                    // sample is updated at most once. Samples that fall in no
                                    // range are never updated and keep subsession id -1.
                                    break;
                                }
                            }
                        }
                    }

                }

                // ======================================================================================
                // La sessione in locale esiste
                // ======================================================================================

                else {
                    // Remote executed and a local row exists. The existing row is reused, so its
                    // row id stays the same, and its children are recreated under sessionId.
                    Session oldSession = tdtProviderUtils.getSession(sessionId);
                    // The two branches that follow perform the same deletions, overwrites and
                    // re-insertions. Only their log messages differ, so the remote executed copy
                    // always replaces the local one, whatever the local executed flag says.
                    if (oldSession.getExecuted() != 1) {
                        // The subsessions, circuit laps and samples of the local row are all
                        // deleted before the Session fields are overwritten. The remote children
                        // are then inserted, so no old child remains next to the new ones.
                        Log.d(TAG, "Aggiorno la session remota (eseguita): " + sessionRest.getRemoteId());

                        // ============================================
                        // Pulizia sessione precedente
                        // ============================================

                        tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
                        tdtProviderUtils.deleteCircuitLapsBySessionId(sessionId);
                        tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                        // ============================================
                        // Aggiorno la Sessione
                        // ============================================

                        oldSession.setRid(sessionRest.getRemoteId());
                        oldSession.setSyncTime(sessionResponse.getTimestamp());

                        oldSession.setStartReal(sessionRest.getStartReal());
                        oldSession.setStartScheduled(sessionRest.getStartScheduled());
                        oldSession.setStopReal(sessionRest.getStopReal());

                        // executed is forced to 1 whatever value the local row held before.
                        oldSession.setExecuted(1);

                        oldSession.setWeightBefore(sessionRest.getWeightBefore());
                        oldSession.setWeightAfter(sessionRest.getWeightAfter());
                        oldSession.setEffortEstimation(sessionRest.getEffortEstimation());
                        oldSession.setEffortReal(sessionRest.getEffortReal());

                        oldSession.setTrainingLoad(sessionRest.getTrainingLoad());
                        oldSession.setTrainingId(sessionRest.getTrainingId());
                        oldSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                        oldSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());

                        oldSession.setSessionName(sessionRest.getSessionName());
                        // As in the insert branch, the decoded type is stored, and it alone
                        // decides whether the sample-linking pass runs below.
                        oldSession.setSessionType(sessionTypeDecoded);
                        oldSession.setSessionTarget(sessionRest.getSessionTarget());

                        oldSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                        oldSession.setAutomatic(sessionRest.getAutomatic());
                        oldSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                        oldSession.setTimeMoving(sessionRest.getTimeMoving());
                        oldSession.setTimeTot(sessionRest.getTimeTot());
                        oldSession.setDistanceTot(sessionRest.getDistanceTot());
                        oldSession.setLatitudeMin(sessionRest.getLatitudeMin());
                        oldSession.setLatitudeMax(sessionRest.getLatitudeMax());
                        oldSession.setLongitudeMin(sessionRest.getLongitudeMin());
                        oldSession.setLongitudeMax(sessionRest.getLongitudeMax());
                        oldSession.setSpeedAvg(sessionRest.getSpeedAvg());
                        oldSession.setSpeedMax(sessionRest.getSpeedMax());
                        oldSession.setCadenceAvg(sessionRest.getCadenceAvg());

                        oldSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
                        oldSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
                        oldSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());

                        oldSession.setCaloriesTot(sessionRest.getCaloriesTot());
                        oldSession.setHeartrateMin(sessionRest.getHeartrateMin());
                        oldSession.setHeartrateMax(sessionRest.getHeartrateMax());
                        oldSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
                        oldSession.setPowerMin(sessionRest.getPowerMin());
                        oldSession.setPowerMax(sessionRest.getPowerMax());
                        oldSession.setPowerAvg(sessionRest.getPowerAvg());
                        oldSession.setEnergyTot(sessionRest.getEnergyTot());
                        oldSession.setElevationMin(sessionRest.getElevationMin());
                        oldSession.setElevationMax(sessionRest.getElevationMax());
                        oldSession.setElevationTot(sessionRest.getElevationTot());
                        oldSession.setSlopeMin(sessionRest.getSlopeMin());
                        oldSession.setSlopeMax(sessionRest.getSlopeMax());
                        oldSession.setSamplesCount(sessionRest.getSamplesCount());
                        oldSession.setPathId(pathId); // questo id lo ottengo dal path interno
                        oldSession.setGhostId(ghostId);
                        oldSession.setGhostResult(sessionRest.getGhostResult());

                        oldSession.setGroundType(sessionRest.getGroundType());
                        oldSession.setWeatherType(sessionRest.getWeatherType());

                        // Per la sincronizzazione
                        oldSession.setToBeDeleted(0);
                        oldSession.setSyncPostExec(1);

                        // Privacy
                        oldSession.setPrivacy(sessionRest.getPrivacy());
                        oldSession.setImported(sessionRest.getImported());

                        // ============================================
                        // Creo i Sottoallenamenti
                        // ============================================

                        long first_id_sub = -1;
                        long last_id_sub = -1;
                        // Subsessions are inserted under the existing sessionId, not a new row id.
                        // Their first and last row ids are tracked with the same -1 sentinel as in
                        // the insert branch.
                        for (SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            Subsession newSubsession = new Subsession();
                            newSubsession.setRid(subsessionRest.getRemoteId());
                            newSubsession.setUserId(0);
                            newSubsession.setSessionId(sessionId);
                            newSubsession.setSubsessionModelId(
                                    tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
                            newSubsession.setName(subsessionRest.getName());
                            newSubsession.setDescription(subsessionRest.getDescription());
                            newSubsession.setSubsessionType(subsessionRest.getSubsessionType());
                            newSubsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
                            newSubsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());

                            newSubsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
                            newSubsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());

                            newSubsession.setDurationExpected(subsessionRest.getDurationExpected());
                            newSubsession.setDurationReal(subsessionRest.getDurationReal());
                            newSubsession.setPosition(subsessionRest.getPosition());

                            // Each insert returns a fresh row id, since the deletion above removed
                            // the previous subsessions of this session.
                            Uri uriBis = tdtProviderUtils.insertSubsession(newSubsession);
                            long last_subsession_id = Long.valueOf(uriBis.getLastPathSegment());

                            if (first_id_sub == -1) {
                                first_id_sub = last_subsession_id;
                            }

                            last_id_sub = last_subsession_id;
                        }

                        // ============================================
                        // Creo i Laps
                        // ============================================

                        for (SessionRest.LapRest lapRest : sessionRest.getLapRests()) {
                            CircuitLap circuitLap = new CircuitLap();
                            circuitLap.setLapCounter(lapRest.getLapCounter());
                            circuitLap.setLapTime(lapRest.getLapTime());

                            // ---   FOREIGN KEY ---------------------------------------------------

                            circuitLap.setSessionId(sessionId);
                            // ------------------------------------------------------------------------

                            tdtProviderUtils.insertCircuitLap(circuitLap);
                        }

                        // ============================================
                        // Creo i Samples
                        // ============================================

                        long first_id_sam = -1;
                        long last_id_sam = -1;
                        // Samples are reinserted under sessionId after the deletion above emptied
                        // that session's samples. The first and last sample row ids are collected
                        // for the session update.
                        for (SessionRest.SessionSampleRest sessionSampleRest : sessionRest
                                .getSessionSampleRests()) {

                            TDTrainerLocation sessionSample
                                    = new TDTrainerLocation("");
                            sessionSample.setTimeRelative(sessionSampleRest.getTimestampRelative());
                            sessionSample.setAltitude(sessionSampleRest.getAltitude());
                            sessionSample.setCalories(sessionSampleRest.getCalories());
                            sessionSample.setHeartrate(sessionSampleRest.getHeartrate());
                            sessionSample.setLatitude(sessionSampleRest.getLatitude());
                            sessionSample.setLongitude(sessionSampleRest.getLongitude());
                            sessionSample.setSlope(sessionSampleRest.getSlope());
                            sessionSample.setSpeed(sessionSampleRest.getSpeed());
                            sessionSample.setCadence(sessionSampleRest.getCadence());
                            sessionSample.setTemperature(sessionSampleRest.getTemperature());
                            sessionSample.setTime(sessionSampleRest.getTimestamp());

                            // ---   FOREIGN KEY ---------------------------------------------------

                            sessionSample.setSessionId(sessionId);

                            // ------------------------------------------------------------------------

                            sessionSample.setAccuracy(sessionSampleRest.getAccuracy());
                            sessionSample.setBearing(sessionSampleRest.getBearing());

                            sessionSample.setEnergyTot(sessionSampleRest.getEnergyTot());
                            sessionSample.setPower(sessionSampleRest.getPower());
                            sessionSample.setWindPower(sessionSampleRest.getWindPower());
                            sessionSample.setWindDirection(sessionSampleRest.getWindDirection());
                            sessionSample.setLap(sessionSampleRest.getLap());

                            sessionSample.setSubsessionId(-1);

                            // ------------------------------------------------------------------------

                            sessionSample.setDistance(sessionSampleRest.getDistance());
                            sessionSample.setSensorDataSet(null);

                            // The Uri from the sample insert is parsed for its row id; a
                            // non-numeric segment ends in the catch with the old children already
                            // deleted.
                            Uri uriSSRest = tdtProviderUtils.insertSessionSample(sessionSample, sessionId);
                            long last_session_sample_id = Long.valueOf(uriSSRest.getLastPathSegment());

                            if (first_id_sam == -1) {
                                first_id_sam = last_session_sample_id;
                            }

                            last_id_sam = last_session_sample_id;
                        }

                        // ============================================
                        // Aggiorno firstId e lastId
                        // ============================================

                        oldSession.setFirstIdSam(first_id_sam);
                        // oldSession came from getSession(sessionId), so no setId call precedes
                        // this update, unlike the insert branch. The old sample and subsession
                        // ranges are replaced by the ones collected in the loops just above.
                        oldSession.setLastIdSam(last_id_sam);
                        oldSession.setFirstIdSub(first_id_sub);
                        oldSession.setLastIdSub(last_id_sub);

                        // The update runs after all children exist, so the stored ranges name the
                        // rows just inserted rather than the deleted ones.
                        tdtProviderUtils.updateSession(oldSession);

                        // Same linking pass as in the insert branch, keyed on the existing
                        // sessionId instead of a newly parsed row id.
                        if(sessionTypeDecoded == 10
                                || sessionTypeDecoded == 11) {
                            List<Subsession> subsessions = new ArrayList<Subsession>();
                            for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                                long firstId = -1L;
                                if(subsessionRest.getTimeStart() != 0) {
                                    firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeStart());
                                }
                                long lastId = -1L;
                                if(subsessionRest.getTimeEnd() != 0) {
                                    lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeEnd());
                                }

                                // This session's previous subsessions were deleted above, so the
                                // lookup by remote id cannot return one of them for this session.
                                long sid = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
                                Subsession subsession = tdtProviderUtils.getSubsession(sid);
                                subsession.setFirstId(firstId);
                                subsession.setLastId(lastId);
                                tdtProviderUtils.updateSubsession(subsession);

                                subsessions.add(subsession);
                            }

                            List<Location> sessionSamples
                                    = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false);
                            // Samples are read back for sessionId, the same row their inserts were
                            // tied to.
                            for(Location location : sessionSamples) {
                                long sessionSampleId = ((TDTrainerLocation) location).getId();
                                for(Subsession subsession : subsessions) {
                                    if(sessionSampleId >= subsession.getFirstId() && sessionSampleId <= subsession.getLastId()) {
                                        ((TDTrainerLocation) location).setSubsessionId(subsession.getId());

                                        tdtProviderUtils.updateSessionSample(location, sessionId);
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    // ======================================================================================
                    // Sessione esistente in locale e completata
                    // ======================================================================================
                    else {
                        // Local copy already executed, yet it is still replaced by the remote
                        // executed copy. Contrast this with the not-executed case further down,
                        // where a locally executed session is left untouched.
                        Log.d(TAG, "Sostituisco la session locale (eseguita in remoto): " + sessionRest.getRemoteId());
                        // ============================================
                        // Pulizia sessione precedente
                        // ============================================

                        tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
                        tdtProviderUtils.deleteCircuitLapsBySessionId(sessionId);
                        tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                        // ============================================
                        // Aggiorno la Sessione
                        // ============================================

                        oldSession.setRid(sessionRest.getRemoteId());
                        oldSession.setSyncTime(sessionResponse.getTimestamp());

                        oldSession.setStartReal(sessionRest.getStartReal());
                        oldSession.setStartScheduled(sessionRest.getStartScheduled());
                        oldSession.setStopReal(sessionRest.getStopReal());

                        // executed stays 1; the overwrite below replaces every other field with
                        // the remote value, including type, ranges and sync flags.
                        oldSession.setExecuted(1);

                        oldSession.setWeightBefore(sessionRest.getWeightBefore());
                        oldSession.setWeightAfter(sessionRest.getWeightAfter());
                        oldSession.setEffortEstimation(sessionRest.getEffortEstimation());
                        oldSession.setEffortReal(sessionRest.getEffortReal());

                        oldSession.setTrainingLoad(sessionRest.getTrainingLoad());
                        oldSession.setTrainingId(sessionRest.getTrainingId());
                        oldSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                        oldSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());

                        oldSession.setSessionName(sessionRest.getSessionName());
                        oldSession.setSessionType(sessionTypeDecoded);
                        oldSession.setSessionTarget(sessionRest.getSessionTarget());

                        oldSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                        oldSession.setAutomatic(sessionRest.getAutomatic());
                        oldSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                        oldSession.setTimeMoving(sessionRest.getTimeMoving());
                        oldSession.setTimeTot(sessionRest.getTimeTot());
                        oldSession.setDistanceTot(sessionRest.getDistanceTot());
                        oldSession.setLatitudeMin(sessionRest.getLatitudeMin());
                        oldSession.setLatitudeMax(sessionRest.getLatitudeMax());
                        oldSession.setLongitudeMin(sessionRest.getLongitudeMin());
                        oldSession.setLongitudeMax(sessionRest.getLongitudeMax());
                        oldSession.setSpeedAvg(sessionRest.getSpeedAvg());
                        oldSession.setSpeedMax(sessionRest.getSpeedMax());
                        oldSession.setCadenceAvg(sessionRest.getCadenceAvg());

                        oldSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
                        oldSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
                        oldSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());

                        oldSession.setCaloriesTot(sessionRest.getCaloriesTot());
                        oldSession.setHeartrateMin(sessionRest.getHeartrateMin());
                        oldSession.setHeartrateMax(sessionRest.getHeartrateMax());
                        oldSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
                        oldSession.setPowerMin(sessionRest.getPowerMin());
                        oldSession.setPowerMax(sessionRest.getPowerMax());
                        oldSession.setPowerAvg(sessionRest.getPowerAvg());
                        oldSession.setEnergyTot(sessionRest.getEnergyTot());
                        oldSession.setElevationMin(sessionRest.getElevationMin());
                        oldSession.setElevationMax(sessionRest.getElevationMax());
                        oldSession.setElevationTot(sessionRest.getElevationTot());
                        oldSession.setSlopeMin(sessionRest.getSlopeMin());
                        oldSession.setSlopeMax(sessionRest.getSlopeMax());
                        oldSession.setSamplesCount(sessionRest.getSamplesCount());
                        oldSession.setPathId(pathId); // questo id lo ottengo dal path interno
                        oldSession.setGhostId(ghostId);
                        oldSession.setGhostResult(sessionRest.getGhostResult());

                        oldSession.setGroundType(sessionRest.getGroundType());
                        oldSession.setWeatherType(sessionRest.getWeatherType());

                        // Per la sincronizzazione
                        oldSession.setToBeDeleted(0);
                        oldSession.setSyncPostExec(1);

                        // Privacy
                        oldSession.setPrivacy(sessionRest.getPrivacy());
                        oldSession.setImported(sessionRest.getImported());

                        // ============================================
                        // Creo i Sottoallenamenti
                        // ============================================

                        long first_id_sub = -1;
                        long last_id_sub = -1;
                        // Subsession, lap and sample recreation repeats the previous branch step
                        // for step, under the same sessionId.
                        for (SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            Subsession newSubsession = new Subsession();
                            newSubsession.setRid(subsessionRest.getRemoteId());
                            newSubsession.setUserId(0);
                            newSubsession.setSessionId(sessionId);
                            newSubsession.setSubsessionModelId(
                                    tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
                            newSubsession.setName(subsessionRest.getName());
                            newSubsession.setDescription(subsessionRest.getDescription());
                            newSubsession.setSubsessionType(subsessionRest.getSubsessionType());
                            newSubsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
                            newSubsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());

                            newSubsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
                            newSubsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());

                            newSubsession.setDurationExpected(subsessionRest.getDurationExpected());
                            newSubsession.setDurationReal(subsessionRest.getDurationReal());
                            newSubsession.setPosition(subsessionRest.getPosition());

                            Uri uriBis = tdtProviderUtils.insertSubsession(newSubsession);
                            long last_subsession_id = Long.valueOf(uriBis.getLastPathSegment());

                            if (first_id_sub == -1) {
                                first_id_sub = last_subsession_id;
                            }

                            last_id_sub = last_subsession_id;
                        }

                        // ============================================
                        // Creo i Laps
                        // ============================================

                        for (SessionRest.LapRest lapRest : sessionRest.getLapRests()) {
                            CircuitLap circuitLap = new CircuitLap();
                            circuitLap.setLapCounter(lapRest.getLapCounter());
                            circuitLap.setLapTime(lapRest.getLapTime());

                            // ---   FOREIGN KEY ---------------------------------------------------

                            circuitLap.setSessionId(sessionId);
                            // ------------------------------------------------------------------------

                            tdtProviderUtils.insertCircuitLap(circuitLap);
                        }

                        // ============================================
                        // Creo i Samples
                        // ============================================
                        long first_id_sam = -1;
                        long last_id_sam = -1;

                        for (SessionRest.SessionSampleRest sessionSampleRest : sessionRest
                                .getSessionSampleRests()) {

                            TDTrainerLocation sessionSample
                                    = new TDTrainerLocation("");
                            sessionSample.setTimeRelative(sessionSampleRest.getTimestampRelative());
                            sessionSample.setAltitude(sessionSampleRest.getAltitude());
                            sessionSample.setCalories(sessionSampleRest.getCalories());
                            sessionSample.setHeartrate(sessionSampleRest.getHeartrate());
                            sessionSample.setLatitude(sessionSampleRest.getLatitude());
                            sessionSample.setLongitude(sessionSampleRest.getLongitude());
                            sessionSample.setSlope(sessionSampleRest.getSlope());
                            sessionSample.setSpeed(sessionSampleRest.getSpeed());
                            sessionSample.setCadence(sessionSampleRest.getCadence());
                            sessionSample.setTemperature(sessionSampleRest.getTemperature());
                            sessionSample.setTime(sessionSampleRest.getTimestamp());

                            // ---   FOREIGN KEY ---------------------------------------------------

                            sessionSample.setSessionId(sessionId);

                            // ------------------------------------------------------------------------

                            sessionSample.setAccuracy(sessionSampleRest.getAccuracy());
                            sessionSample.setBearing(sessionSampleRest.getBearing());

                            sessionSample.setEnergyTot(sessionSampleRest.getEnergyTot());
                            sessionSample.setPower(sessionSampleRest.getPower());
                            sessionSample.setWindPower(sessionSampleRest.getWindPower());
                            sessionSample.setWindDirection(sessionSampleRest.getWindDirection());
                            sessionSample.setLap(sessionSampleRest.getLap());

                            sessionSample.setSubsessionId(-1);

                            // ------------------------------------------------------------------------

                            sessionSample.setDistance(sessionSampleRest.getDistance());
                            sessionSample.setSensorDataSet(null);

                            // The row id from each sample insert feeds the first and last sample
                            // ids stored on the session below.
                            Uri uriSSRest = tdtProviderUtils.insertSessionSample(sessionSample, sessionId);
                            long last_session_sample_id = Long.valueOf(uriSSRest.getLastPathSegment());

                            if (first_id_sam == -1) {
                                first_id_sam = last_session_sample_id;
                            }

                            last_id_sam = last_session_sample_id;
                        }

                        // ============================================
                        // Aggiorno firstId e lastId
                        // ============================================

                        oldSession.setFirstIdSam(first_id_sam);
                        oldSession.setLastIdSam(last_id_sam);
                        oldSession.setFirstIdSub(first_id_sub);
                        oldSession.setLastIdSub(last_id_sub);

                        // The session row is updated only after the children exist, so its sample
                        // and subsession ranges point at the new rows.
                        tdtProviderUtils.updateSession(oldSession);

                        // For types 10 and 11 the samples are linked to subsessions exactly as in
                        // the two branches above.
                        if(sessionTypeDecoded == 10
                                || sessionTypeDecoded == 11) {
                            List<Subsession> subsessions = new ArrayList<Subsession>();
                            for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                                long firstId = -1L;
                                if(subsessionRest.getTimeStart() != 0) {
                                    firstId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeStart());
                                }
                                long lastId = -1L;
                                if(subsessionRest.getTimeEnd() != 0) {
                                    lastId = tdtProviderUtils.getSessionSampleIdByTimestamp(subsessionRest.getTimeEnd());
                                }

                                long sid = tdtProviderUtils.getSubsessionIdByRid(subsessionRest.getRemoteId());
                                Subsession subsession = tdtProviderUtils.getSubsession(sid);
                                subsession.setFirstId(firstId);
                                subsession.setLastId(lastId);
                                tdtProviderUtils.updateSubsession(subsession);

                                subsessions.add(subsession);
                            }

                            // Samples are reloaded for sessionId so their stored row ids can be
                            // compared with each subsession's range.
                            List<Location> sessionSamples = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false);
                            for(Location location : sessionSamples) {
                                long sessionSampleId = ((TDTrainerLocation) location).getId();
                                for(Subsession subsession : subsessions) {
                                    if(sessionSampleId >= subsession.getFirstId() && sessionSampleId <= subsession.getLastId()) {
                                        ((TDTrainerLocation) location).setSubsessionId(subsession.getId());

                                        tdtProviderUtils.updateSessionSample(location, sessionId);
                                        break;
                                    }
                                }
                            }
                        }

                    }

                }

            }

            // ======================================================================================
            // ======================================================================================
            // CASO 2:
            // NON CI SONO dati post-esecuzione nella sessione remota, la sessione in locale:
            //      (a) NON esiste: la inserisco
            //      (b) esiste e non è eseguita: la aggiorno
            //      (c) esiste ed è eseguita: la ignoro
            // ======================================================================================
            // ======================================================================================

            else {
                // Guardo se la sessione esiste in locale
                long sessionId = tdtProviderUtils.getSessionIdByRid(sessionRest.getRemoteId());

                // ======================================================================================
                // La sessione in locale NON esiste
                // ======================================================================================

                if(sessionId == -1) {
                    // Remote not executed and no local row. Only the session and its subsessions
                    // are inserted. The remote sample and lap lists are never read in this branch,
                    // so no laps or samples are created.
                    Log.d(TAG, "Inserisco la session remota (non eseguita): " + sessionRest.getRemoteId());

                    // Quindi la inserisco in locale, senza problemi di sovrascrittura

                    // ============================================
                    // Creo la Sessione
                    // ============================================

                    Session newSession = new Session();
                    newSession.setRid(sessionRest.getRemoteId());
                    newSession.setSyncTime(sessionResponse.getTimestamp());

                    newSession.setStartReal(sessionRest.getStartReal());
                    newSession.setStartScheduled(sessionRest.getStartScheduled());
                    newSession.setStopReal(sessionRest.getStopReal());

                    // executed is written as the literal 0 rather than copied. The enclosing else
                    // only runs when the remote value is not 1.
                    newSession.setExecuted(0);

                    newSession.setWeightBefore(sessionRest.getWeightBefore());
                    newSession.setWeightAfter(sessionRest.getWeightAfter());
                    newSession.setEffortEstimation(sessionRest.getEffortEstimation());
                    newSession.setEffortReal(sessionRest.getEffortReal());

                    newSession.setTrainingLoad(sessionRest.getTrainingLoad());

                    newSession.setTrainingId(sessionRest.getTrainingId());
                    newSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                    newSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());

                    newSession.setSessionName(sessionRest.getSessionName());
                    newSession.setSessionType(sessionTypeDecoded);
                    newSession.setSessionTarget(sessionRest.getSessionTarget());

                    newSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                    newSession.setAutomatic(sessionRest.getAutomatic());
                    newSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                    newSession.setTimeMoving(sessionRest.getTimeMoving());
                    newSession.setTimeTot(sessionRest.getTimeTot());
                    newSession.setDistanceTot(sessionRest.getDistanceTot());
                    newSession.setLatitudeMin(sessionRest.getLatitudeMin());
                    newSession.setLatitudeMax(sessionRest.getLatitudeMax());
                    newSession.setLongitudeMin(sessionRest.getLongitudeMin());
                    newSession.setLongitudeMax(sessionRest.getLongitudeMax());
                    newSession.setSpeedAvg(sessionRest.getSpeedAvg());
                    newSession.setSpeedMax(sessionRest.getSpeedMax());
                    newSession.setCadenceAvg(sessionRest.getCadenceAvg());
                    newSession.setCaloriesTot(sessionRest.getCaloriesTot());
                    newSession.setHeartrateMin(sessionRest.getHeartrateMin());
                    newSession.setHeartrateMax(sessionRest.getHeartrateMax());
                    newSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
                    newSession.setPowerMin(sessionRest.getPowerMin());
                    newSession.setPowerMax(sessionRest.getPowerMax());
                    newSession.setPowerAvg(sessionRest.getPowerAvg());
                    newSession.setEnergyTot(sessionRest.getEnergyTot());
                    newSession.setElevationMin(sessionRest.getElevationMin());
                    newSession.setElevationMax(sessionRest.getElevationMax());
                    newSession.setElevationTot(sessionRest.getElevationTot());
                    newSession.setSlopeMin(sessionRest.getSlopeMin());
                    newSession.setSlopeMax(sessionRest.getSlopeMax());

                    newSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
                    newSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
                    newSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());

                    newSession.setSamplesCount(sessionRest.getSamplesCount());

                    newSession.setPathId(pathId); // questo id lo ottengo dal path interno
                    newSession.setGhostId(ghostId);

                    newSession.setGhostResult(sessionRest.getGhostResult());
                    newSession.setGroundType(sessionRest.getGroundType());
                    newSession.setWeatherType(sessionRest.getWeatherType());

                    // Per la sincronizzazione
                    newSession.setToBeDeleted(0);
                    // syncPostExec 0 here and in the other not-executed path, while every executed
                    // path writes 1.
                    newSession.setSyncPostExec(0);

                    // Privacy
                    newSession.setPrivacy(sessionRest.getPrivacy());
                    newSession.setImported(sessionRest.getImported());

                    Uri uri = tdtProviderUtils.insertSession(newSession);
                    // The new session row id is parsed from the Uri as in the executed insert
                    // branch, and it becomes the subsessions' foreign key.
                    long last_insert_id = Long.valueOf(uri.getLastPathSegment());

                    // ============================================
                    // Creo i Sottoallenamenti
                    // ============================================

                    long first_id_sub = -1;
                    long last_id_sub = -1;
                    for(SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                        Subsession newSubsession = new Subsession();
                        newSubsession.setRid(subsessionRest.getRemoteId());
                        newSubsession.setUserId(0);
                        newSubsession.setSessionId(last_insert_id);
                        newSubsession.setSubsessionModelId(
                                tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
                        newSubsession.setName(subsessionRest.getName());
                        newSubsession.setDescription(subsessionRest.getDescription());
                        newSubsession.setSubsessionType(subsessionRest.getSubsessionType());
                        newSubsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
                        newSubsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());

                        newSubsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
                        newSubsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());

                        newSubsession.setDurationExpected(subsessionRest.getDurationExpected());
                        newSubsession.setDurationReal(subsessionRest.getDurationReal());
                        newSubsession.setPosition(subsessionRest.getPosition());

                        // Nessun sample associato
                        newSubsession.setFirstId(-1);
                        // Subsessions of a not-executed session get both sample bounds at -1,
                        // because no samples are inserted for them to point at.
                        newSubsession.setLastId(-1);

                        Uri uriBis = tdtProviderUtils.insertSubsession(newSubsession);
                        long last_subsession_id = Long.valueOf(uriBis.getLastPathSegment());

                        if(first_id_sub == -1) {
                            first_id_sub = last_subsession_id;
                        }

                        last_id_sub = last_subsession_id;
                    }

                    // ============================================
                    // Aggiorno firstId e lastId
                    // ============================================

                    // Una sessione non eseguita non ha samples
                    newSession.setId(last_insert_id);
                    // The sample range is fixed at -1 to -1. Only the subsession range comes from
                    // the insert loop, and it also stays -1 when no subsessions were received.
                    newSession.setFirstIdSam(-1);
                    newSession.setLastIdSam(-1);
                    newSession.setFirstIdSub(first_id_sub);
                    newSession.setLastIdSub(last_id_sub);

                    // As in the executed insert, the row is written a second time, after its
                    // subsessions exist, to store their id range.
                    tdtProviderUtils.updateSession(newSession);

                }

                // ======================================================================================
                // La sessione in locale esiste
                // ======================================================================================

                else {
                    // Remote not executed and a local row exists; the local executed flag decides
                    // between overwriting and ignoring.
                    Session oldSession = tdtProviderUtils.getSession(sessionId);
                    // A local row that is not executed is overwritten with the remote data. An
                    // executed local row is left exactly as it is.
                    if (oldSession.getExecuted() != 1) {
                        // Deletion here covers subsessions and samples only. This branch neither
                        // deletes nor inserts circuit laps, so any laps already stored for this
                        // row remain.
                        Log.d(TAG, "Aggiorno la session remota (non eseguita): " + sessionRest.getRemoteId());

                        // ============================================
                        // Pulizia sessione precedente
                        // ============================================

                        tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
                        tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

                        // ============================================
                        // Aggiorno la Sessione
                        // ============================================

                        oldSession.setRid(sessionRest.getRemoteId());
                        oldSession.setSyncTime(sessionResponse.getTimestamp());

                        oldSession.setStartReal(sessionRest.getStartReal());
                        oldSession.setStartScheduled(sessionRest.getStartScheduled());
                        oldSession.setStopReal(sessionRest.getStopReal());

                        // executed is written as 0, matching the remote copy.
                        oldSession.setExecuted(0);

                        oldSession.setWeightBefore(sessionRest.getWeightBefore());
                        oldSession.setWeightAfter(sessionRest.getWeightAfter());
                        oldSession.setEffortEstimation(sessionRest.getEffortEstimation());
                        oldSession.setEffortReal(sessionRest.getEffortReal());

                        oldSession.setTrainingLoad(sessionRest.getTrainingLoad());

                        oldSession.setTrainingId(sessionRest.getTrainingId());
                        oldSession.setTrainingCloneTime(sessionRest.getTrainingCloneTime());
                        oldSession.setTrainingRelativeDist(sessionRest.getTrainingRelativeDist());

                        oldSession.setSessionName(sessionRest.getSessionName());
                        oldSession.setSessionType(sessionTypeDecoded);
                        oldSession.setSessionTarget(sessionRest.getSessionTarget());

                        oldSession.setSessionModelId(tdtProviderUtils.getSessionModelIdByRid(sessionRest.getSessionModelId()));
                        oldSession.setAutomatic(sessionRest.getAutomatic());
                        oldSession.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(sessionRest.getEquipmentId()));
                        oldSession.setTimeMoving(sessionRest.getTimeMoving());
                        oldSession.setTimeTot(sessionRest.getTimeTot());
                        oldSession.setDistanceTot(sessionRest.getDistanceTot());
                        oldSession.setLatitudeMin(sessionRest.getLatitudeMin());
                        oldSession.setLatitudeMax(sessionRest.getLatitudeMax());
                        oldSession.setLongitudeMin(sessionRest.getLongitudeMin());
                        oldSession.setLongitudeMax(sessionRest.getLongitudeMax());
                        oldSession.setSpeedAvg(sessionRest.getSpeedAvg());
                        oldSession.setSpeedMax(sessionRest.getSpeedMax());
                        oldSession.setCadenceAvg(sessionRest.getCadenceAvg());
                        oldSession.setCaloriesTot(sessionRest.getCaloriesTot());
                        oldSession.setHeartrateMin(sessionRest.getHeartrateMin());
                        oldSession.setHeartrateMax(sessionRest.getHeartrateMax());
                        oldSession.setHeartrateAvg(sessionRest.getHeartrateAvg());
                        oldSession.setPowerMin(sessionRest.getPowerMin());
                        oldSession.setPowerMax(sessionRest.getPowerMax());
                        oldSession.setPowerAvg(sessionRest.getPowerAvg());
                        oldSession.setEnergyTot(sessionRest.getEnergyTot());
                        oldSession.setElevationMin(sessionRest.getElevationMin());
                        oldSession.setElevationMax(sessionRest.getElevationMax());
                        oldSession.setElevationTot(sessionRest.getElevationTot());
                        oldSession.setSlopeMin(sessionRest.getSlopeMin());
                        oldSession.setSlopeMax(sessionRest.getSlopeMax());

                        oldSession.setTemperatureAvg(sessionRest.getTemperatureAvg());
                        oldSession.setWindPowerAvg(sessionRest.getWindPowerAvg());
                        oldSession.setWindDirectionAvg(sessionRest.getWindDirectionAvg());

                        oldSession.setSamplesCount(sessionRest.getSamplesCount());

                        oldSession.setPathId(pathId); // questo id lo ottengo dal path interno
                        oldSession.setGhostId(ghostId);

                        oldSession.setGhostResult(sessionRest.getGhostResult());
                        oldSession.setGroundType(sessionRest.getGroundType());
                        oldSession.setWeatherType(sessionRest.getWeatherType());

                        // Per la sincronizzazione
                        oldSession.setToBeDeleted(0);
                        // syncPostExec is reset to 0 along with the other not-executed fields.
                        oldSession.setSyncPostExec(0);

                        // Privacy
                        oldSession.setPrivacy(sessionRest.getPrivacy());
                        oldSession.setImported(sessionRest.getImported());

                        // ============================================
                        // Creo i Sottoallenamenti
                        // ============================================

                        long first_id_sub = -1;
                        long last_id_sub = -1;
                        for (SessionRest.SubsessionRest subsessionRest : sessionRest.getSubsessionRests()) {
                            Subsession newSubsession = new Subsession();
                            newSubsession.setRid(subsessionRest.getRemoteId());
                            newSubsession.setUserId(0);
                            newSubsession.setSessionId(sessionId);
                            newSubsession.setSubsessionModelId(
                                    tdtProviderUtils.getSubsessionModelIdByRid(subsessionRest.getSubsessionModelId()));
                            newSubsession.setName(subsessionRest.getName());
                            newSubsession.setDescription(subsessionRest.getDescription());
                            newSubsession.setSubsessionType(subsessionRest.getSubsessionType());
                            newSubsession.setSubsessionValueMin(subsessionRest.getSubsessionValueMin());
                            newSubsession.setSubsessionValueMax(subsessionRest.getSubsessionValueMax());

                            newSubsession.setSubsessionValueBisMin(subsessionRest.getSubsessionValueBisMin());
                            newSubsession.setSubsessionValueBisMax(subsessionRest.getSubsessionValueBisMax());

                            newSubsession.setDurationExpected(subsessionRest.getDurationExpected());
                            newSubsession.setDurationReal(subsessionRest.getDurationReal());
                            newSubsession.setPosition(subsessionRest.getPosition());

                            // Nessun sample associato
                            newSubsession.setFirstId(-1);
                            // No samples are inserted in this branch, so both sample bounds stay
                            // at -1.
                            newSubsession.setLastId(-1);

                            Uri uriBis = tdtProviderUtils.insertSubsession(newSubsession);
                            long last_subsession_id = Long.valueOf(uriBis.getLastPathSegment());

                            if (first_id_sub == -1) {
                                first_id_sub = last_subsession_id;
                            }

                            last_id_sub = last_subsession_id;
                        }

                        // ============================================
                        // Aggiorno firstId e lastId
                        // ============================================

                        // Una sessione non eseguita non ha samples
                        oldSession.setFirstIdSam(-1);
                        // Any sample range stored on the old row is cleared, consistent with the
                        // sample deletion above.
                        oldSession.setLastIdSam(-1);
                        oldSession.setFirstIdSub(first_id_sub);
                        oldSession.setLastIdSub(last_id_sub);

                        // Written after the new subsessions exist, so their first and last row ids
                        // are stored on the session.
                        tdtProviderUtils.updateSession(oldSession);

                    }

                    // ======================================================================================
                    // Sessione esistente in locale e completata
                    // ======================================================================================
                    else {
                        // Locally executed data takes precedence over a remote copy without
                        // execution data. Nothing is written, and the method still returns true.
                        Log.d(TAG, "Ignoro la session remota (eseguita in locale): " + sessionRest.getRemoteId());
                    }

                }

            }

        } catch (Exception e) {
            // Any exception sets the preference back to -1 and returns false. Rows already
            // inserted, updated or deleted before the failure stay as they are, since no step here
            // undoes them.
            PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, -1L);
            e.printStackTrace();
            // Failure is reported only through this boolean; the exception itself is printed and
            // not passed to the caller.
            return false;
        } finally {
            clientResource.release();
        }

        // Reached after every branch that handled the remote session, including the one that
        // ignores it.
        return true;
    }

}
