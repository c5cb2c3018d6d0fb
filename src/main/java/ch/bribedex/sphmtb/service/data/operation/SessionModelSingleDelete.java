/*
 * Deletes one session model on the server and, only if the server confirms, removes it locally.
 * execute reads the local id from the request, loads the model to get its remote id and passes
 * that to deleteSessionModel. That method sends the delete call with HTTP Basic credentials taken
 * from preferences. The bundle flag is true only when both the remote and the local delete have
 * run.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionModelResource;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

public class SessionModelSingleDelete implements RequestService.Operation {
    public static final String TAG = "SPH." + SessionModelSingleDelete.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;

    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException {
        bundle = new Bundle();
        // Starting from false means a failed validity check and a failed remote delete both report
        // failure.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelDeleteResult", false);

        /* Check synchronization procedure validity */
        if(!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        /* Get the input parameter(s) */
        long sessionModelId = request.getLong("ch.bribedex.sphmtb.extra.sessionModelId");

        /* Initialize the content provider client */
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);


        /* Get the SessionModel and the Remote ID */
        Log.d(TAG, "Deleting sessionModel: " + sessionModelId + "...");
        // The request's local id must name an existing row, since its remote id is read directly
        // from the loaded model.
        SessionModel sessionModel = tdtProviderUtils.getSessionModel(sessionModelId);

        // The local row is removed only after the server reports success, so a failed call leaves
        // it in place.
        if(deleteSessionModel(context, sessionModel.getRid())) {
            /* Remove the local SessionModel */
            tdtProviderUtils.executeDeleteSessionModel(sessionModelId);

            bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionModelDeleteResult", true);

        }

        return bundle;
    }

    /**
     * Posting to the server the remote ID of the sessionModel passed as parameter
     * @return  True if the deletion succeeded, false otherwise
     */
    private boolean deleteSessionModel(Context context, long sessionModelRemoteId) {
        // The remote id is built into the endpoint, which is why the delete call below takes no
        // arguments.
        ClientResource cr = new ClientResource(EndPoints.generateDeleteSingleSessionModelEndpoint(context, sessionModelRemoteId));
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String userPass = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse user = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, userName, userPass);
        cr.setChallengeResponse(user);

        try {
            SessionModelResource sessionModelResource = cr.wrap(SessionModelResource.class);
            UploadAllResponse sessionModelResponse = sessionModelResource.delete();

            if (sessionModelResponse != null) {
                Log.d(TAG, "Success: " + sessionModelResponse.getSuccess() + ", Code: "
                        + sessionModelResponse.getErrorCode() + ", Message: "
                        + sessionModelResponse.getMessage());
            }

            // Success requires a non-null response reporting success; a 401 status and any other
            // outcome are only logged and end in false.
            if (sessionModelResponse != null && sessionModelResponse.getSuccess()) {
                Log.i(TAG, "SessionModel deletion SUCCESS");
                return true;
            } else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                Log.e(TAG, "Access not authorized by server, check your credentials");
            } else {
                Log.e(TAG, "Unexpected status returned " + cr.getStatus());
            }
        } catch (Exception e) {
            /* Mark the synchronization procedures as complete abnormally */
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // An exception clears both synchronizing flags before false is returned, and the
            // finally block releases the client resource in every case.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            cr.release();
        }

        return false;
    }
}
