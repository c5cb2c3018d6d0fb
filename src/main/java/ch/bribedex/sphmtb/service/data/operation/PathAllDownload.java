/*
 * Downloads every path from the server and mirrors it into the local content provider. Paths not
 * yet stored are inserted; paths already stored have their fields and points replaced. execute
 * builds a result bundle that defaults to false, checks that sync may run, and fetches the
 * provider helper into a field. It then calls downloadAllPath, which reads that field, and signals
 * completion of the download step. downloadAllPath makes one HTTP Basic authenticated request and
 * walks the returned paths. It saves the response timestamp to preferences only after every path
 * has been processed.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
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

public class PathAllDownload implements RequestService.Operation {

    /**
     * Log tag; the "SPH." prefix is the one the other sync operations use too.
     */
    public static final String TAG = "SPH." + PathAllDownload.class.getSimpleName();
    /**
     * Result bundle, recreated on every execute call and returned to the request service; its
     * single boolean tells whether the whole download finished.
     */
    private Bundle bundle;
    /**
     * Set only in execute; downloadAllPath dereferences it inside its try block, so calling that
     * method first on a fresh instance ends in a caught NullPointerException and a false result.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    
    /**
     * Executes the request for downloading all paths.
     * 
     * @throws ConnectionException If an exception occurs in the network access.
     * @throws DataException If an exception unrelated to the network connection occurs.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        
        bundle = new Bundle();
        // Starts as false so every early return reports failure; only the final success path
        // switches it to true.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDownloadResult", false);
        
        //controllo se la sincronizzazione può eseguire oppure no...
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            // This abort returns before the provider helper is fetched and without signalling
            // completion, unlike the failure return further down.
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        //eseguo il download sempre e comunque
        Log.d(TAG, "Downloading all new paths...");
        
        // Completion is signalled with a count of 1 on both outcomes, so only the bundle flag
        // tells success from failure.
        if (!downloadAllPath(context)) {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathAllDownload.class.getSimpleName(), 1);
            return bundle;
        }
        
        SyncUtils.signalSyncDwlOperationCompleted(context, PathAllDownload.class.getSimpleName(), 1);
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDownloadResult", true);
        return bundle;
    }

    
    /**
     * Questo metodo si occupa di abbinare i dati ricevuti (REST Model) al
     * modello contenuto nel database (ContentProvider)
     */
    public boolean downloadAllPath(Context context) {

        // A single request returns all paths together with one timestamp for the whole batch.
        ClientResource resource = new ClientResource(EndPoints.generateDownloadAllPathEndpoint(context));
        
        //autenticazione Client
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Credentials come from preferences with empty-string defaults, so an unset account sends
        // an empty name and key as HTTP Basic authentication.
        String userKey = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, userName, userKey);
        resource.setChallengeResponse(authentication);
        
        try {
            
            PathResource pathResource = resource.wrap(PathResource.class);
            //request
            PathResponse pathResponse = pathResource.download();

            //debug
            Log.d(TAG, "New path data downloaded");

            // The loop either inserts or refreshes each remote path; any exception inside it jumps
            // to the catch below and aborts the remaining paths.
            List<PathRest> pathRestList = pathResponse.getPaths();
            for (PathRest pathRest : pathRestList) {
                
                //controllo se esiste già un path su database con lo stesso ID REMOTO
                long pathId = tdtProviderUtils.getPathIdByRid(pathRest.getRemoteId());
                
                // Creo un nuovo path nel database
                if (pathId == -1) {
                    
                    //debug
                    Log.d(TAG, "Inserisco il path remoto: " + pathRest.getRemoteId());
                    
                    //1° cerco la sessione di riferimento con una query sul DB
                    long sessionId = tdtProviderUtils.getSessionIdByRid(pathRest.getSessionId());

                    //2° popolo l'oggetto Path da inserire
                    //inserisco il Path ma ancora senza firstId e lastId
                    Path path = new Path();
                    path.setRid(pathRest.getRemoteId());
                    // Every path in the batch gets the response-wide timestamp as its sync time,
                    // not a per-path value.
                    path.setSyncTime(pathResponse.getTimestamp());
                    // A session lookup that finds nothing returns -1, which new paths store as -3
                    // instead.
                    path.setSessionId(sessionId == -1 ? -3 : sessionId); //se la ricerca da -1 allora metto che non c'è sessione
                    path.setDataIns(pathRest.getDataIns());
                    path.setDataUpd(pathRest.getDataUpd());
                    path.setName(pathRest.getName());
                    path.setDescription(pathRest.getDescription());
                    path.setElevationGain(pathRest.getElevationGain());
                    path.setExecutionsCount(pathRest.getExecutionsCount());
                    path.setTimeMin(pathRest.getTimeMin());
                    path.setTimeAvg(pathRest.getTimeAvg());
                    path.setTimeMax(pathRest.getTimeMax());
                    path.setDistanceTot(pathRest.getDistanceTot());
                    path.setSpeedAvg(pathRest.getSpeedAvg());
                    path.setPowerAvg(pathRest.getPowerAvg());
                    path.setVote(pathRest.getVote());
                    path.setSportSourceId(pathRest.getSportSourceId());
                    path.setPrivacy(pathRest.getPrivacy());
                    path.setImported(pathRest.getImported());
                    // Downloaded paths are always stored without the deletion mark.
                    path.setToBeDeleted(0);
                    
                    //3° memorizzo il nuovo path
                    Uri uri = tdtProviderUtils.insertPath(path);
                    // The new row id is the numeric last segment of the insert URI, so a URI
                    // ending in 17 gives 17. A non-numeric segment throws NumberFormatException,
                    // which the catch turns into a false result.
                    long pathAllDownLastId = Long.valueOf(uri.getLastPathSegment());
                    
                    //4° controllo se ci sono dei PathPoints connessi al path
                    long firstId = -1;
                    // Both stay -1 when the server sends no points for this path.
                    long lastId = -1;
                    List<PathRest.PathPointRest> pathPointRestList = pathRest.getPathPointRests();
                    for (PathRest.PathPointRest pathPointRest : pathPointRestList) {
                        
                        // Creo un nuovo pathPoint
                        PathPoint pathPoint = new PathPoint();
                        
                        // Each point references the row id just read from the path's insert URI.
                        pathPoint.setPathId(pathAllDownLastId);

                        pathPoint.setLatitude(pathPointRest.getLatitude());
                        pathPoint.setLongitude(pathPointRest.getLongitude());
                        pathPoint.setAltitude(pathPointRest.getAltitude());
                        pathPoint.setPosition(pathPointRest.getPosition());
                        
                        //salvo il path point trovato
                        uri = tdtProviderUtils.insertPathPoint(pathPoint);
                        long lastId2 = Long.valueOf(uri.getLastPathSegment());
                        
                        // Keeps the id of the first inserted point and overwrites lastId each
                        // time. For inserted ids 40, 41, 42 this gives firstId 40 and lastId 42,
                        // so the range follows the order the server listed the points.
                        if (firstId == -1)
                            firstId = lastId2;
                        lastId = lastId2;
                    }
                    
                    //5° assegno l'id al Path Appena Inserito, il lastId e firstId e update Path esistente
                    path.setId(pathAllDownLastId);
                    // A second write is needed because point ids exist only after insertion. Until
                    // this update runs, the stored path has no point range, and an exception in
                    // the point loop leaves it that way.
                    path.setFirstId(firstId);
                    path.setLastId(lastId);
                    tdtProviderUtils.updatePath(path);
                    
                    //6° sincronizzo il bitmap factory del path
                    //il pathAllDownLastId è uguale a path.getId()
                    tdtProviderUtils.pathPreviewSync(context, pathAllDownLastId);
                }
                
                // Update di un path già esistente
                else {// se esiste già il path nel database => UPDATE
                    
                    //debug
                    Log.d(TAG, "Aggiorno il path remoto: " + pathRest.getRemoteId());
                    
                    //siccome rimuovo tutti i path point e poi li ricarico nuovamente
                    tdtProviderUtils.deletePathPointsByPathId(pathId);

                    //1° recupero l'oggetto Path da aggiornare
                    Path path = tdtProviderUtils.getPath(pathId);
                    
                    //2° Aggiornamento dell'oggetto
                    path.setRid(pathRest.getRemoteId());
                    path.setSyncTime(pathResponse.getTimestamp());
                    // Here the lookup result is stored as returned, without the -1 to -3 mapping
                    // that newly inserted paths get.
                    path.setSessionId(tdtProviderUtils.getSessionIdByRid(pathRest.getSessionId()));
                    path.setDataIns(pathRest.getDataIns());
                    path.setDataUpd(pathRest.getDataUpd());
                    path.setName(pathRest.getName());
                    path.setDescription(pathRest.getDescription());
                    path.setElevationGain(pathRest.getElevationGain());
                    path.setExecutionsCount(pathRest.getExecutionsCount());
                    path.setTimeMin(pathRest.getTimeMin());
                    path.setTimeAvg(pathRest.getTimeAvg());
                    path.setTimeMax(pathRest.getTimeMax());
                    path.setDistanceTot(pathRest.getDistanceTot());
                    path.setSpeedAvg(pathRest.getSpeedAvg());
                    path.setPowerAvg(pathRest.getPowerAvg());
                    path.setVote(pathRest.getVote());
                    path.setSportSourceId(pathRest.getSportSourceId());
                    path.setPrivacy(pathRest.getPrivacy());
                    path.setImported(pathRest.getImported());
                    // As with inserts, a refreshed path always loses the deletion mark.
                    path.setToBeDeleted(0);

                    //prepara ad aggiornare i PATH POINTS e aggiorna l'oggetto Path
                    long firstId = -1;
                    // Same first/last range tracking as the insert branch; an empty point list
                    // writes -1 for both.
                    long lastId = -1;
                    List<PathRest.PathPointRest> pathPointRestList = pathRest.getPathPointRests();
                    for (PathRest.PathPointRest pathPointRest : pathPointRestList) {
                        
                        // Creo un nuovo pathPoint
                        PathPoint pathPoint = new PathPoint();
                        
                        //ID path mother
                        pathPoint.setPathId(pathId);

                        pathPoint.setLatitude(pathPointRest.getLatitude());
                        pathPoint.setLongitude(pathPointRest.getLongitude());
                        pathPoint.setAltitude(pathPointRest.getAltitude());
                        pathPoint.setPosition(pathPointRest.getPosition());
                        
                        //salvo il path point trovato
                        Uri uri = tdtProviderUtils.insertPathPoint(pathPoint);
                        // New point ids come from the insert URI's last segment, as above.
                        long lastId2 = Long.valueOf(uri.getLastPathSegment());
                        
                        if (firstId == -1)
                            firstId = lastId2;
                        lastId = lastId2;
                    }

                    //salvo il lasId e fisrtId associandolo all'oggetto
                    path.setFirstId(firstId);
                    // The range now covers only the freshly inserted points, since the old ones
                    // were deleted.
                    path.setLastId(lastId);

                    //aggiorno l'oggetto esistente con i nuovi PathPoints (fisrtId, lastId)
                    tdtProviderUtils.updatePath(path);
                }
                
                // N.B.: Non aggiorno l'immagine relativa in questo caso.
            }
            
            // The sync timestamp is saved only after every path succeeded. An exception on any
            // path skips it, while the paths already written stay in the database.
            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei Path con: " + pathResponse.getTimestamp());
            //aggiorno il flag generale sul server con il timestamp che proviene dall'ultima sincronizzazione
            PrefUtils.setLong(context, R.string.latest_remote_update_path, pathResponse.getTimestamp());
            
            return true;
            
        } catch (Exception e) {
            // rilascio i flag se si interrompe la sincronizzazione
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // On any exception both the download and the upload in-progress flags are cleared, not
            // just the download one.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            
            e.printStackTrace();
            
            // execute still signals completion after this false result but leaves the bundle flag
            // false.
            return false;
        } finally {
            resource.release();
        }
    }
    
}
