/*
 * Pulls every session model the server returns and mirrors it into the local content provider,
 * then records the server timestamp as the latest session model update. execute runs the sync
 * validity check, obtains the provider helper, calls downloadAllSessionModel and reports the
 * outcome in the result bundle; the helper field must be set by execute before
 * downloadAllSessionModel runs. Each remote model is matched to a local row by remote id. Unknown
 * ones are inserted, and known ones have their subsessions deleted and recreated. In both cases
 * the parent's duration, subsession count and first and last subsession ids are recomputed from
 * the freshly inserted rows.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionModelResource;
import ch.bribedex.sphmtb.io.rest.model.SessionModelResponse;
import ch.bribedex.sphmtb.io.rest.model.SessionModelRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

public class SessionModelAllDownload implements RequestService.Operation {
    public static final String TAG = "SPH." + SessionModelAllDownload.class.getSimpleName();

    /**
     * Provider helper shared by both methods and assigned only in execute, so calling
     * downloadAllSessionModel on a fresh instance without execute would find it null.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * Result bundle rebuilt on every execute call; its boolean extra is flipped to true only after
     * a complete download.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException {
        bundle = new Bundle();
        // Starting from false means every early return below reports failure without further
        // bookkeeping.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelDownloadResult", false);

        /* Check synchronization procedure validity */
        if(!SyncUtils.isSyncActiveAndValid(context, false)) {
            // Returning here skips the completion signal that both paths after the download
            // attempt send.
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        /* Initialize the content provider client */
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        /* Execute the download */
        Log.d(TAG, "Downloading all new sessionModels...");
        // Both outcomes of the download signal completion with the same name and count, so the
        // sync bookkeeping advances whether or not the download worked; only the bundle flag tells
        // them apart.
        if(!downloadAllSessionModel(context)) {
            SyncUtils.signalSyncDwlOperationCompleted(context, SessionModelAllDownload.class.getSimpleName(), 1);
            return bundle;
        }

        /* Signal the termination of the synchronization */
        SyncUtils.signalSyncDwlOperationCompleted(context, SessionModelAllDownload.class.getSimpleName(), 1);

        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelDownloadResult", true);

        return bundle;
    }

    /**
     * Querying the server and downloading all new sessionModel resources received
     * @return  True if the download succeeded, false otherwise
     */
    public boolean downloadAllSessionModel(Context context) {
        // Credentials come from preferences with an empty-string default and are attached as HTTP
        // Basic authentication to this one request.
        ClientResource cr = new ClientResource(EndPoints.generateDownloadAllSessionModelEndpoint(context));
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String userPass = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse user = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, userName, userPass);
        cr.setChallengeResponse(user);

        try {
            // wrap builds a Restlet proxy for the resource interface and download performs the
            // call; a transport, authorization or conversion failure surfaces as an exception
            // handled by the catch below.
            SessionModelResource sessionModelResource = cr.wrap(SessionModelResource.class);
            SessionModelResponse sessionModelResponse = sessionModelResource.download();

            Log.d(TAG, "New sessionModel data downloaded");

            List<SessionModelRest> sessionModelRests = sessionModelResponse.getSessionModels();

            // Models are written one at a time and this method undoes nothing, so an exception
            // partway leaves the models already processed written while the sync timestamp below
            // stays unchanged.
            for(SessionModelRest sessionModelRest : sessionModelRests) {
                // A result of -1 marks a remote id with no local row; any other value is the local
                // primary key used by the update branch.
                long sessionModelId = tdtProviderUtils.getSessionModelIdByRid(sessionModelRest.getRemoteId());

                if(sessionModelId == -1) {
                    /* The sessionModel (created on the server) is not present in the client
                     * database, it should be created from scratch */
                    Log.d(TAG, "Inserisco il sessionModel remoto: " + sessionModelRest.getRemoteId());

                    SessionModel sessionModel = new SessionModel();
                    sessionModel.setRid(sessionModelRest.getRemoteId());
                    // Every row written in this run, parent or subsession, gets the same response
                    // timestamp rather than a per-item time.
                    sessionModel.setSynctime(sessionModelResponse.getTimestamp());
                    sessionModel.setDataIns(sessionModelRest.getDataIns());
                    sessionModel.setName(sessionModelRest.getName());
                    sessionModel.setEffortEstimation(sessionModelRest.getEffortEstimation());
                    // New and updated models both get to-be-deleted 0, and their subsessions get
                    // adding and removing 0.
                    sessionModel.setToBeDeleted(0);

                    // The provider returns the new row's Uri, and its last path segment is parsed
                    // as the local id that the subsessions link to.
                    Uri uriSessionModel = tdtProviderUtils.insertSessionModel(sessionModel);
                    long sessionModelLocalId = Long.valueOf(uriSessionModel.getLastPathSegment());

                    /* Create the correspondent local sessionModelSubsessions */
                    long firstId = -1, lastId = -1;
                    // When the server sends no subsessions, firstId and lastId stay -1 and both
                    // counters stay 0, and those values are written to the model as they are.
                    int totalSubsessions = 0, duration = 0;
                    for(SessionModelRest.SessionModelSubsessionRest sessionModelSubsessionRest : sessionModelRest.getSessionModelSubsessionRests()) {
                        SessionModelSubsession sessionModelSubsession = new SessionModelSubsession();
                        sessionModelSubsession.setRid(sessionModelSubsessionRest.getRemoteId());
                        sessionModelSubsession.setSynctime(sessionModelResponse.getTimestamp());
                        sessionModelSubsession.setSessionModelId(sessionModelLocalId);
                        // The server refers to the subsession model by remote id, so it is
                        // translated to the local id before storing.
                        sessionModelSubsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(sessionModelSubsessionRest.getSubsessionModelId()));
                        sessionModelSubsession.setName(sessionModelSubsessionRest.getName());
                        sessionModelSubsession.setDescription(sessionModelSubsessionRest.getDescription());
                        sessionModelSubsession.setSubsessionType(sessionModelSubsessionRest.getSubsessionType());
                        sessionModelSubsession.setSubsessionValueMin(sessionModelSubsessionRest.getSubsessionValueMin());
                        sessionModelSubsession.setSubsessionValueMax(sessionModelSubsessionRest.getSubsessionValueMax());
                        sessionModelSubsession.setSubsessionValueBisMin(sessionModelSubsessionRest.getSubsessionValueBisMin());
                        sessionModelSubsession.setSubsessionValueBisMax(sessionModelSubsessionRest.getSubsessionValueBisMax());
                        sessionModelSubsession.setDuration(sessionModelSubsessionRest.getDuration());
                        sessionModelSubsession.setPosition(sessionModelSubsessionRest.getPosition());
                        sessionModelSubsession.setAdding(0);
                        sessionModelSubsession.setRemoving(0);

                        Uri uriSessionModelSubsession = tdtProviderUtils.insertSessionModelSubsession(sessionModelSubsession);
                        long sessionModelSubsessionId = Long.valueOf(uriSessionModelSubsession.getLastPathSegment());

                        // Ids follow server list order: the first inserted row becomes firstId and
                        // each later one overwrites lastId. Example: three subsessions lasting
                        // 300, 600 and 120 inserted as rows 41, 42 and 43 give duration 1020,
                        // count 3, firstId 41 and lastId 43.
                        if(firstId == -1)
                            firstId = sessionModelSubsessionId;
                        lastId = sessionModelSubsessionId;
                        totalSubsessions += 1;
                        duration += sessionModelSubsessionRest.getDuration();
                    }

                    /* Update counters */
                    sessionModel.setId(sessionModelLocalId);
                    // The in-memory model was built without an id, so the id parsed from the
                    // insert Uri is set just above; the update call needs it to target the new
                    // row.
                    sessionModel.setDuration(duration);
                    sessionModel.setSubsessionsCount(totalSubsessions);
                    sessionModel.setFirstId(firstId);
                    sessionModel.setLastId(lastId);

                    // A second write is needed because the counters depend on subsession ids that
                    // exist only after the parent row has been inserted.
                    tdtProviderUtils.updateSessionModel(sessionModel);
                }
                else {
                    /* The sessionModel (created on the server) is already present in the client
                     * database, it should be updated from scratch */
                    Log.d(TAG, "Aggiorno il sessionModel remoto: " + sessionModelRest.getRemoteId());

                    /* Delete all local sessionModelSubsessions */
                    tdtProviderUtils.deleteSessionModelSubsessionsBySessionModelId(sessionModelId);

                    // The old subsessions were removed first so that re-inserting the server list
                    // does not duplicate them; the model is then reloaded, which brings along the
                    // existing id used by the final update.
                    SessionModel sessionModel = tdtProviderUtils.getSessionModel(sessionModelId);
                    sessionModel.setRid(sessionModelRest.getRemoteId());
                    sessionModel.setSynctime(sessionModelResponse.getTimestamp());
                    sessionModel.setDataIns(sessionModelRest.getDataIns());
                    sessionModel.setName(sessionModelRest.getName());
                    sessionModel.setEffortEstimation(sessionModelRest.getEffortEstimation());
                    sessionModel.setToBeDeleted(0);

                    /* Create the correspondent local sessionModelSubsessions */
                    long firstId = -1, lastId = -1;
                    int totalSubsessions = 0, duration = 0;
                    for(SessionModelRest.SessionModelSubsessionRest sessionModelSubsessionRest : sessionModelRest.getSessionModelSubsessionRests()) {
                        SessionModelSubsession sessionModelSubsession = new SessionModelSubsession();
                        sessionModelSubsession.setRid(sessionModelSubsessionRest.getRemoteId());
                        sessionModelSubsession.setSynctime(sessionModelResponse.getTimestamp());
                        // Subsessions link to the existing local id here, since no new parent row
                        // is inserted.
                        sessionModelSubsession.setSessionModelId(sessionModelId);
                        sessionModelSubsession.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(sessionModelSubsessionRest.getSubsessionModelId()));
                        sessionModelSubsession.setName(sessionModelSubsessionRest.getName());
                        sessionModelSubsession.setDescription(sessionModelSubsessionRest.getDescription());
                        sessionModelSubsession.setSubsessionType(sessionModelSubsessionRest.getSubsessionType());
                        sessionModelSubsession.setSubsessionValueMin(sessionModelSubsessionRest.getSubsessionValueMin());
                        sessionModelSubsession.setSubsessionValueMax(sessionModelSubsessionRest.getSubsessionValueMax());
                        sessionModelSubsession.setSubsessionValueBisMin(sessionModelSubsessionRest.getSubsessionValueBisMin());
                        sessionModelSubsession.setSubsessionValueBisMax(sessionModelSubsessionRest.getSubsessionValueBisMax());
                        sessionModelSubsession.setDuration(sessionModelSubsessionRest.getDuration());
                        sessionModelSubsession.setPosition(sessionModelSubsessionRest.getPosition());
                        sessionModelSubsession.setAdding(0);
                        sessionModelSubsession.setRemoving(0);

                        Uri uriSessionModelSubsession = tdtProviderUtils.insertSessionModelSubsession(sessionModelSubsession);
                        long sessionModelSubsessionId = Long.valueOf(uriSessionModelSubsession.getLastPathSegment());

                        if(firstId == -1)
                            firstId = sessionModelSubsessionId;
                        lastId = sessionModelSubsessionId;
                        totalSubsessions += 1;
                        duration += sessionModelSubsessionRest.getDuration();
                    }

                    /* Update counters */
                    sessionModel.setDuration(duration);
                    // The counters are recomputed only from the rows just inserted, so they follow
                    // the server list exactly as in the insert branch.
                    sessionModel.setSubsessionsCount(totalSubsessions);
                    sessionModel.setFirstId(firstId);
                    sessionModel.setLastId(lastId);

                    tdtProviderUtils.updateSessionModel(sessionModel);
                }
            }

            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei SessionModel con: " + sessionModelResponse.getTimestamp());
            // The timestamp is stored only after every model was processed, so a failed run leaves
            // the previous value in place.
            PrefUtils.setLong(context, R.string.latest_remote_update_sessionmodel, sessionModelResponse.getTimestamp());

            return true;
        } catch (Exception e) {
            /* Mark the synchronization procedures as complete abnormally */
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Any exception, including a failed request or a malformed response, clears both the
            // download and upload synchronizing flags before the method returns false.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, releasing the client resource after the return
            // value is decided.
            cr.release();
        }

        // Reached only through the catch block.
        return false;
    }
}
