/*
 * Re-links local paths marked as orphaned to their local session by asking the server for each
 * path individually. execute checks that sync may run, fetches the provider helper into a field,
 * calls downloadOrphansPath and signals completion of the download step. For each orphaned path,
 * downloadOrphansPath fetches that path by its remote id, maps the returned remote session id to a
 * local session id and saves it. The first failure clears the sync flags and stops the loop, while
 * paths already updated stay updated.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.PathResource;
import ch.bribedex.sphmtb.io.rest.model.PathResponse;
import ch.bribedex.sphmtb.io.rest.model.PathRest;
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

public class PathOrphansDownload implements RequestService.Operation {

    public static final String TAG = "SPH." + PathOrphansDownload.class.getSimpleName();
    private Bundle bundle;
    /**
     * Set in execute and required by downloadOrphansPath; its first use there happens before any
     * try block.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    
    /**
     * Executes the request for downloading orphaned paths.
     * 
     * @throws ConnectionException If an exception occurs in the network access.
     * @throws DataException If an exception unrelated to the network connection occurs.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        bundle = new Bundle();
        // Uses the same result key as the full path download, so a caller reading the bundle
        // cannot tell the two operations apart by key.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDownloadResult", false);

        //controllo se la sincronizzazione può eseguire oppure no...
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        
        // Must precede downloadOrphansPath, which queries orphaned paths through it first.
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
        //eseguo il download sempre e comunque
        Log.d(TAG, "Downloading all orphaned paths...");
        
        // Completion is signalled with count 1 on both outcomes; only the bundle flag differs.
        if (!downloadOrphansPath(context)) {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathOrphansDownload.class.getSimpleName(), 1);
            return bundle;
        }

        SyncUtils.signalSyncDwlOperationCompleted(context, PathOrphansDownload.class.getSimpleName(), 1);
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDownloadResult", true);
        
        return bundle;
    }


    /**
     * Questo metodo si occupa di abbinare i dati ricevuti (REST Model) al
     * modello contenuto nel database (ContentProvider). In particolare viene
     * aggiornata la sessione dei path orfani.
     */
    public boolean downloadOrphansPath(Context context) {

        //trovo tutti i path orfani
        List<Path> orphansPathList = tdtProviderUtils.getOrphanedPaths();
        
        //eseguo download singolo path
        for (Path path : orphansPathList) {
            
            //debug
            Log.i(TAG, "Risincronizzo il path orfano con ID: " + path.getId());
            
            // One request per orphaned path, addressed by that path's remote id, so the request
            // count grows with the number of orphans.
            ClientResource resource = new ClientResource( EndPoints.generateDownloadSinglePathEndpoint(context, path.getRid()) );
    
            //autenticazione Client
            String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            // Credentials are reread from preferences for every path and default to empty strings.
            String userKey = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
            ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
            ChallengeResponse authentication = new ChallengeResponse(scheme, userName, userKey);
            resource.setChallengeResponse(authentication);

            try {

                // Only the first returned path is used; an empty list makes get(0) throw, which is
                // caught and ends the whole run with false.
                PathResource pathResource = resource.wrap(PathResource.class);
                
                //eseguo la query
                PathResponse pathResponse = pathResource.download();
                
                //debug
                Log.d(TAG, "New path data downloaded");
                
                //1° Aggiorno il SessionId con quello ritornato dall'operazione
                PathRest pathRest = pathResponse.getPaths().get(0);
                    
                //cerco sessione con remoto ID
                long sessionId = tdtProviderUtils.getSessionIdByRid(pathRest.getSessionId());
                // Only the session id changes; the stored lookup result is kept as returned, and
                // the path's other fields and sync time are left alone.
                path.setSessionId(sessionId);
                tdtProviderUtils.updatePath(path);
            }
            catch (Exception e) {
                // rilascio i flag se si interrompe la sincronizzazione
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
                // Any failure clears both sync flags and aborts the remaining orphans.
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
                
                e.printStackTrace();
                
                // execute still signals completion after this but leaves the result flag false.
                return false;
            }
            finally {
                resource.release();
            }
        }

        // N.B.: Non aggiorno l'immagine preview relativa in questo caso.
        
        return true;
    }


}
