package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionResource;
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

/**
 * Session Single Delete REST API client.
 * 
 */
public class SessionSingleDelete implements RequestService.Operation {
  public final static String TAG = "SPH." + SessionSingleDelete.class.getSimpleName();

  /** Bundle per il processo di cancellazione */
  private Bundle bundle;

  /** Utilities di TDT */
  private TDTrainerProviderUtils tdtProviderUtils;

  /**
   * Entry Point di foxy
   */
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    // Defaults to false; only a confirmed server delete followed by the local delete sets it true.
    bundle = new Bundle();
    // Valore Default
    bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDeleteResult", false);

    if (!SyncUtils.isSyncActiveAndValid(context, true)) {
      Log.e(TAG, "Synchronization procedure aborted!");
      return bundle;
    }

    // Estraggo i dati dalla request
    long id = request.getLong("ch.bribedex.sphmtb.extra.sessionId");

    // Inizializzo TDT provider Utils
    tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

    // The session is looked up by local ID, but the server call below uses its remote ID.
    Log.d(TAG, "Deleting session: " + id + "...");

    // Rif appo
    Session target = tdtProviderUtils.getSession(id);

    // Cancellazione sul server
    if (!deleteSession(context, target.getRid())) {
      // The local row is deleted only after the server confirms, so a failed server delete keeps
      // the session locally.
      return bundle;
    }

    // Cancello la session dal db
    tdtProviderUtils.executeDeleteSession(id);

    // Notify that the process is finished
    bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDeleteResult", true);

    return bundle;
  }

  /**
   * Cancella la session sul server.
   * 
   * @param aContext
   */
  private boolean deleteSession(Context aContext, long aRid) {
    boolean result = false;

    // Richiesta di cancellazione
    ClientResource cr = new ClientResource(EndPoints.generateDeleteSingleSessionEndpoint(aContext, aRid));

    // Get user login data
    String username = PrefUtils.getString(aContext, R.string.settings_profile_account_username_key, "");
    String password = PrefUtils.getString(aContext, R.string.settings_profile_account_password_key, "");

    // Define our challenge response
    ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
    // Credentials from preferences are sent as HTTP Basic with the delete request.
    ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);

    // Set the challenge and perform the request
    cr.setChallengeResponse(authentication);

    // Obtain the Web resource proxy
    try {
      SessionResource ur = cr.wrap(SessionResource.class);
      UploadAllResponse response = ur.delete();

      // Debug
      if (response != null) {
        Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage());
      }

      // On success
      if (response != null && response.getSuccess()) {
        // Success needs a non-null response whose success flag is set; anything else leaves the
        // result false.
        Log.i(TAG, "Session deletion SUCCESS");
        result = true;

        // In case of error print error code and description
      } else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
        // Unauthorized is logged apart from other statuses so credential problems are visible in
        // the log.
        Log.e(TAG, "Access not authorized by server, check your credentials");
      } else {
        Log.e(TAG, "Unexpected status returned " + cr.getStatus());
      }
    } catch (Exception e) {
      // Libero flag synchro
      PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_dwl_key, false);
      // The synchronizing flags are cleared only when the call throws, not when the server answers
      // with an error.
      PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_upl_key, false);
      e.printStackTrace();
    } finally {
      cr.release();
    }

    return result;
  }
}
