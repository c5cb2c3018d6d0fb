/*
 * Sends every local session model selected by the provider query to the server in a single
 * request, then stores the remote ids the server assigns. uploadAllSessionModel converts each
 * model and its subsessions into REST objects and posts them. On success it saves the returned id
 * pairs and timestamp in fields, and execute then reads those fields to write the remote id and
 * sync time back to each local row. Every path past the validity check signals upload completion,
 * but the bundle flag becomes true only after a successful upload.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionModelResource;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.SessionModelListRest;
import ch.bribedex.sphmtb.io.rest.model.SessionModelRest;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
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

public class SessionModelAllUpload implements RequestService.Operation {
    public static final String TAG = "SPH." + SessionModelAllUpload.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;

    private Bundle bundle;

    /**
     * Both fields are filled only by a successful uploadAllSessionModel call and read by execute
     * right after it returns true; nothing clears them between runs.
     */
    private List<IdsLocalRemoteRest> idsReturned;
    private long timestampReturned;

    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException {
        bundle = new Bundle();
        // Every exit reports false unless the upload and the id write-back both finish.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelUploadResult", false);

        /* Check synchronization procedure validity */
        if(!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        /* Initialize the content provider client */
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        /* Get all sessionModel not yet uploaded */
        Log.d(TAG, "Uploading all pending sessionModels...");
        List<SessionModel> sessionModels = tdtProviderUtils.getAllSessionModels(2);

        // An empty list takes the path at the bottom: no request is made, completion is still
        // signalled and the result stays false.
        if(sessionModels.size() > 0) {
            if (uploadAllSessionModel(context, sessionModels)) {
                /* Update remote IDs on local database */
                for(IdsLocalRemoteRest item : idsReturned) {
                    // Only entries whose success text, once trimmed, is exactly lowercase true are
                    // applied; other entries leave their local row unchanged. Example: " true "
                    // matches, "TRUE" does not.
                    if(item.getSuccess().trim().equals("true")) {
                        // The server's reply carries the local id that was sent in the request,
                        // which is how each returned pair finds its row.
                        SessionModel sessionModel = tdtProviderUtils.getSessionModel(item.getLocalId());
                        sessionModel.setRid(item.getRemoteId());
                        sessionModel.setSynctime(timestampReturned);
                        tdtProviderUtils.updateSessionModel(sessionModel);
                    }
                }

                /* Signal the termination of the synchronization */
                SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);

                bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelUploadResult", true);

                return bundle;
            }

            /* Signal the termination of the synchronization */
            SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);

            return bundle;
        }

        Log.e(TAG, "Nessun sessionModel da sincronizzare.");
        /* Signal the termination of the synchronization */
        SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);

        return bundle;
    }

    /**
     * Posting to the server all sessionModels passed as parameter
     * @return  True if the upload succeeded, false otherwise
     */
    public boolean uploadAllSessionModel(Context context, List<SessionModel> sessionModels) {
        List<SessionModelRest> sessionModelRests = new ArrayList<>();
        for(SessionModel sessionModel : sessionModels) {
            SessionModelRest sessionModelRest = new SessionModelRest();
            // Both ids are sent so that the server's reply can be paired back to local rows.
            sessionModelRest.setRemoteId(sessionModel.getRid());
            sessionModelRest.setLocalId(sessionModel.getId());
            sessionModelRest.setDataIns(sessionModel.getDataIns());
            sessionModelRest.setName(sessionModel.getName());
            sessionModelRest.setEffortEstimation(sessionModel.getEffortEstimation());

            List<SessionModelSubsession> sessionModelSubsessions = tdtProviderUtils.getSessionModelSubsessions(sessionModel.getId());
            List<SessionModelRest.SessionModelSubsessionRest> sessionModelSubsessionRests = new ArrayList<>();
            for(SessionModelSubsession sessionModelSubsession : sessionModelSubsessions) {
                // The subsession's local subsession model id is resolved to that model's remote id
                // for the server; the parent reference likewise uses the session model's stored
                // remote id.
                SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(sessionModelSubsession.getSubsessionModelId());
                SessionModelRest.SessionModelSubsessionRest sessionModelSubsessionRest = new SessionModelRest.SessionModelSubsessionRest();
                sessionModelSubsessionRest.setName(sessionModelSubsession.getName());
                sessionModelSubsessionRest.setDescription(sessionModelSubsession.getDescription());
                sessionModelSubsessionRest.setSessionModelId(sessionModel.getRid());
                sessionModelSubsessionRest.setSubsessionModelId(subsessionModel.getRid());
                sessionModelSubsessionRest.setSubsessionType(sessionModelSubsession.getSubsessionType());
                sessionModelSubsessionRest.setSubsessionValueMin(sessionModelSubsession.getSubsessionValueMin());
                sessionModelSubsessionRest.setSubsessionValueMax(sessionModelSubsession.getSubsessionValueMax());
                sessionModelSubsessionRest.setSubsessionValueBisMin(sessionModelSubsession.getSubsessionValueBisMin());
                sessionModelSubsessionRest.setSubsessionValueBisMax(sessionModelSubsession.getSubsessionValueBisMax());
                sessionModelSubsessionRest.setDuration(sessionModelSubsession.getDuration());
                sessionModelSubsessionRest.setPosition(sessionModelSubsession.getPosition());
                sessionModelSubsessionRests.add(sessionModelSubsessionRest);
            }
            sessionModelRest.setSessionModelSubsessionRests(sessionModelSubsessionRests);
            sessionModelRests.add(sessionModelRest);
        }

        // The whole payload is assembled from the database before the try block, so a database
        // failure here propagates to the caller instead of reaching the catch below.
        SessionModelListRest sessionModelListRest = new SessionModelListRest();
        sessionModelListRest.setSessionModelRests(sessionModelRests);

        ClientResource cr = new ClientResource(EndPoints.generateUploadAllSessionModelEndpoint(context));
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String userPass = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse user = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, userName, userPass);
        cr.setChallengeResponse(user);

        try {
            SessionModelResource sessionModelResource = cr.wrap(SessionModelResource.class);
            UploadAllResponse sessionModelResponse = sessionModelResource.upload(sessionModelListRest);

            // The response is logged whenever present, before success is decided.
            if (sessionModelResponse != null) {
                Log.d(TAG, "Success: " + sessionModelResponse.getSuccess() + ", Code: "
                        + sessionModelResponse.getErrorCode() + ", Message: "
                        + sessionModelResponse.getMessage() + ", DataCount: "
                        + sessionModelResponse.getDataCount());
            }

            // Only a non-null response that reports success counts; its ids and timestamp are
            // stored for execute before returning true.
            if (sessionModelResponse != null && sessionModelResponse.getSuccess()) {
                Log.i(TAG, "SessionModel upload SUCCESS");
                idsReturned = sessionModelResponse.getIds();
                timestampReturned = sessionModelResponse.getTimestamp();
                return true;
            } else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                Log.e(TAG, "Access not authorized by server, check your credentials");
            } else {
                Log.e(TAG, "Unexpected status returned " + cr.getStatus());
            }
        } catch (Exception e) {
            /* Mark the synchronization procedures as complete abnormally */
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // An exception clears both synchronizing flags, which a completed but unsuccessful
            // response does not.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // Releases the client resource on every path, including the early return true.
            cr.release();
        }

        return false;
    }
}
