package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionResource;
import ch.bribedex.sphmtb.io.rest.model.SessionResponse;
import ch.bribedex.sphmtb.io.rest.model.SessionRest;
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

/**
 * Orphaned sessions download REST API client.
 * 
 * Riscarica i dati delle Session orfane e ne aggiorna il ghost ID.
 */
public class SessionOrphansDownload implements RequestService.Operation {
  public final static String TAG = "SPH." + SessionOrphansDownload.class.getSimpleName();

  /**
   * Utilizzato per inviare il risultato
   */
  private Bundle bundle;

  /**
   * Utilities di TDT
   */
  private TDTrainerProviderUtils tdtProviderUtils;

  /**
   * Entry Point di foxy
   */
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    // Default result is false so every early return reports failure.
    bundle = new Bundle();
    // Valore Default
    bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDownloadResult", false);

    // Nothing is downloaded and no completion signal is sent when this check fails.
    if (!SyncUtils.isSyncActiveAndValid(context, false)) {
      Log.e(TAG, "Synchronization procedure aborted!");
      return bundle;
    }

    // Inizializzo TDT provider Utils
    tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

    Log.d(TAG, "Downloading all orphaned sessions...");

    // Risincronizzo le sessioni orfane
    if (!downloadOrphansSession(context)) {
      // Completion is signalled on failure too, with the same name and count; only the bundle flag
      // tells the outcome apart.
      SyncUtils.signalSyncDwlOperationCompleted(context, SessionOrphansDownload.class.getSimpleName(), 1);
      return bundle;
    }

    // Terminato il processo
    SyncUtils.signalSyncDwlOperationCompleted(context, SessionOrphansDownload.class.getSimpleName(), 1);

    // Notify that the process is finished
    bundle.putBoolean("ch.bribedex.sphmtb.extra.sessionDownloadResult", true);

    return bundle;
  }

  /**
   * Risincronizza le sessioni orfane aggiornandone il ghost ID; si ferma al
   * primo errore.
   * 
   * @param aContext
   */
  public boolean downloadOrphansSession(Context aContext) {
    // Starts true, so an empty orphan list counts as success.
    boolean previ_result = true;
    List<Session> orphans = tdtProviderUtils.getOrphanedSessions();
    // Each orphan either gets its ghost ID updated and continues, or reaches the break below, so
    // the first failing orphan stops the whole pass and later ones are not tried.
    for (Session orphan : orphans) { 
      // Debug
      Log.i(TAG, "Risincronizzo la Session orfana con ID: " + orphan.getId());

      // Risincronizzo
      ClientResource cr = new ClientResource(EndPoints.generateDownloadSingleSessionEndpoint(aContext, orphan.getRid(), true));

      // Get user login data
      String username = PrefUtils.getString(aContext, R.string.settings_profile_account_username_key, "");
      String password = PrefUtils.getString(aContext, R.string.settings_profile_account_password_key, "");

      // Define our challenge response
      ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
      ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);

      // Set the challenge and perform the request
      cr.setChallengeResponse(authentication);

      // Obtain the Web resource proxy
      try {
        SessionResource ur = cr.wrap(SessionResource.class);
        SessionResponse response = ur.download();
        Log.d(TAG, "New session data downloaded");

        // Estraggo la Rest Response
        SessionRest txt = response.getSessions().get(0);

        // If the server returns an empty session list, get(0) throws and lands in the catch; a
        // null first entry fails without clearing the sync flags.
        if (txt != null) {
          // Estraggo l'id di Ghost e lo inserisco
          long ghost_id = tdtProviderUtils.getSessionIdByRid(txt.getGhostId());
          // The server reports the ghost by remote ID; it is mapped to the local session ID before
          // being stored.
          orphan.setGhostId(ghost_id);
          tdtProviderUtils.updateSession(orphan);
          continue;
        } else {
          previ_result = false;
        }
      } catch (Exception e) {
        // Libero flag synchro
        PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_dwl_key, false);
        // Only an exception clears both synchronizing flags.
        PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_upl_key, false);

        e.printStackTrace();
        previ_result = false;
      } finally {
        cr.release();
      }
      break;
    }
    return previ_result;
  }
}
