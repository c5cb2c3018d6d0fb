package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Statistic;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.StatisticResource;
import ch.bribedex.sphmtb.io.rest.model.StatisticResponse;
import ch.bribedex.sphmtb.io.rest.model.StatisticRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Statistic download REST API client.
 * 
 */
public class StatisticAllDownload implements RequestService.Operation {
  public final static String TAG = "SPH." + StatisticAllDownload.class.getSimpleName();

  /**
   * Bundle di ritorno
   */
  private Bundle bundle;

  /**
   * Utilities di TDT
   */
  private TDTrainerProviderUtils tdtProviderUtils;

  private Context contextWidget;
  public final static String WIDGET_CONTEXT_UPDATE = "context";

  /**
   * Entry Point di foxy
   */
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    bundle = new Bundle();
    // Valore Default
    bundle.putBoolean("ch.bribedex.sphmtb.extra.statisticResult", false);

    // Controllo il forced stop prima di procedere!
    if (PrefUtils.getBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false)) {
      // Imposto i flag sync a false in ogni caso
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);
      // The forced-stop flag is reset here, so it cancels only this one run; both synchronizing
      // flags are cleared as well.
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
      return bundle;
    }

    // Abort se no network (doppio controllo)
    if (!SystemUtils.isGenericNetworkConnected(context)) {
      // Imposto i flag sync a false in ogni caso
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
      // Without network the sync flags are cleared, but a pending forced stop is left set.
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
      return bundle;
    }

    // Provider utilities are created only after both abort checks pass.
    tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

    Log.d(TAG, "Downloading all new statistics...");

    boolean downloaded = downloadAllStatistic(context);
    // The update check's step, counted once its statistics are in: the screens read the flag
    // when the count is full.
    SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName(), 1);
    if (!downloaded) {
      return bundle;
    }

    // Notify that the process is finished
    bundle.putBoolean("ch.bribedex.sphmtb.extra.statisticResult", true);

    return bundle;
  }

  /**
   * Scarica tutte le statistiche e sostituisce quelle salvate nel DB.
   * 
   * @param aContext
   */
  public boolean downloadAllStatistic(Context aContext) {
    // Risincronizzo
    ClientResource cr = new ClientResource(EndPoints.generateDownloadAllStatisticEndpoint(aContext));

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
      StatisticResource ur = cr.wrap(StatisticResource.class);
      // A single request fetches all statistics, authenticated with HTTP Basic.
      StatisticResponse response = ur.download();
      Log.d(TAG, "New statistic data downloaded");

      // Estraggo la lista di Statistics
      List<StatisticRest> statistics = response.getStatistics();

      // Controllo la lista
      if (statistics.size() != 4) {
        // Exactly four statistics are required; any other count, more or fewer, is rejected before
        // anything stored is touched.
        Log.e(TAG, "Numero di statistiche insufficiente! Ignoro l'aggiornamento");
        return false;
      }

      // Cancello tutte le statistiche precedenti
      tdtProviderUtils.deleteAllStatistics();

      // La scorro ed eseguo l'upgrade in insert
      for (StatisticRest aRest : statistics) {
        // Old rows were deleted only after the count check passed; an exception while inserting
        // leaves the table partly filled.
        Log.d(TAG, "Inserisco la statistic remota per: " + aRest.getType());
        Statistic stat = new Statistic();

        // Inserisco
        stat.setSyncTime(response.getTimestamp());
        // Every row gets the same sync time, the timestamp of the whole response.
        stat.setType(aRest.getType());
        stat.setSessionCount(aRest.getSessionCount());
        stat.setTimeTotal(aRest.getTimeTotal());
        stat.setDistanceTot(aRest.getDistanceTot());
        stat.setCaloriesTot(aRest.getCaloriesTot());
        stat.setEnergyTot(aRest.getEnergyTot());
        stat.setTimeMax(aRest.getTimeMax());
        stat.setDistanceMax(aRest.getDistanceMax());

        // Inserisco nel DB
        tdtProviderUtils.insertStatistic(stat);
      }

      // Set only after all four rows are inserted; the failure paths leave it unchanged.
      PrefUtils.setBoolean(aContext, R.string.flag_dwl_stats_finish_key, true);
      return true;
    } catch (Exception e) {
      // Libero flag synchro
      PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_dwl_key, false);
      // An exception clears both synchronizing flags; a rejected count leaves them set.
      PrefUtils.setBoolean(aContext, R.string.flag_app_is_synchronizing_upl_key, false);

      e.printStackTrace();
      return false;
    } finally {
      cr.release();
    }

  }
}
