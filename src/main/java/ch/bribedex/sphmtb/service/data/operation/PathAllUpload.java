/*
 * Uploads every locally pending path, with its points, to the server in one request and records
 * the remote ids the server assigns. execute selects the pending paths, returns early when there
 * are none, and calls uploadAllPath. uploadAllPath builds the REST models, marks as orphaned any
 * path whose session has no remote id, and posts the list. On success it stores the returned id
 * pairs and timestamp in fields, which execute then reads to write remote id and sync time back to
 * each path. Orphaned paths get a sync time of -1 instead of the server timestamp.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.PathResource;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.PathListRest;
import ch.bribedex.sphmtb.io.rest.model.PathRest;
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

public class PathAllUpload implements RequestService.Operation {

    /**
     * Log tag shared in form with the other path operations.
     */
    public static final String TAG = "SPH." + PathAllUpload.class.getSimpleName();
    /**
     * Result bundle, recreated per execute call; its boolean reports whether the upload and the id
     * write-back completed.
     */
    private Bundle bundle;
    
    /**
     * Set in execute before uploadAllPath runs; uploadAllPath uses it outside any try block while
     * building models.
     */
    private TDTrainerProviderUtils tdtProviderUtils;

    //dati di ritorno dalla query con il server
    private List<IdsLocalRemoteRest> idsReturned;
    /**
     * Filled together with idsReturned only on a successful response; execute reads both only
     * after uploadAllPath returned true.
     */
    private long timestampReturned;
    /**
     * Created with the instance and never cleared here, so it keeps the ids of every uploadAllPath
     * call made on this object.
     */
    private List<Long> orphanPathIDs = new ArrayList<Long>();
    
    /**
     * Executes the request for uploading all paths.
     * 
     * @throws ConnectionException If an exception occurs in the network access.
     * @throws DataException If an exception unrelated to the network connection occurs.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        bundle = new Bundle();
        // Defaults to false so every early return reports failure.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathUploadResult", false);
        
        //controllo se la sincronizzazione può eseguire oppure no...
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            // The argument true is passed here, where the download operations pass false.
            return bundle;
        }
            
        // Must be set before uploadAllPath, which queries sessions and points through it.
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
        //eseguo l'upload sempre e comunque
        Log.d(TAG, "Uploading all pending paths...");

        //creo lista di path da uplodare
        List<Path> pathList = tdtProviderUtils.getAllPaths(2); //cerco tutti i path che sono da sincronizzare

        //se non ci sono dati da uplodare non eseguo query all'API remota
        if (pathList.size() <= 0) {
            // With nothing pending, completion is signalled and no request is sent, but the result
            // flag stays false.
            Log.e(TAG, "Nessun path da sincronizzare.");
            SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
            return bundle;
        }
        
        // On failure the ids fields are not read; completion is still signalled with count 1.
        if (!uploadAllPath(context, pathList)) {
            SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
            return bundle;
        }

        //aggiorno syncTime e RID per i Path con ID locale uguale a quello ritornato dal server
        //per i path orfani (senza sessione) il syncTime viene messo a -1.
        for (IdsLocalRemoteRest item : idsReturned) {
            // Only a success value equal to "true" after trimming counts; any other item leaves
            // its path's remote id and sync time untouched.
            if (item.getSuccess().trim().equals("true")) {
                //gestione dei path orfani
                if (orphanPathIDs.contains(item.getLocalId())) {
                    Log.d(TAG, "Managing orphaned path: " + item.getLocalId());
                    Path path = tdtProviderUtils.getPath(item.getLocalId());
                    path.setRid(item.getRemoteId());
                    // Orphaned paths get sync time -1 instead of the server timestamp, while still
                    // receiving their new remote id.
                    path.setSyncTime((long) -1);
                    tdtProviderUtils.updatePath(path);
                }
                //gestione dei path normali (con sessioni)
                else {
                    Path path = tdtProviderUtils.getPath(item.getLocalId());
                    path.setRid(item.getRemoteId());
                    // Paths with a known session get the response timestamp, the same value for
                    // every path in this upload.
                    path.setSyncTime(timestampReturned);
                    tdtProviderUtils.updatePath(path);
                }
            }
        }
        
        SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
        // Reached only after every returned id has been processed.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.pathUploadResult", true);
        
        return bundle;
    }
    

    /**
     * Questo metodo si occupa di abbinare i dati presenti sul database (ContentProvider)
     * al modello da mandare al server (REST Model)
     */
    public boolean uploadAllPath(Context context, List<Path> pathList) {
        
        //genero REST modals per upload
        List<PathRest> pathRestList = new ArrayList<PathRest>();
        PathRest pathRest;
        for (Path path : pathList) {
            
            //trovo remote ID della sessione back-end
            long motherSessionRid = tdtProviderUtils.getSessionRid(path.getSessionId());
            
            // A session remote id of 0 marks the path as orphaned. The path is still uploaded,
            // with 0 as its session id.
            if (motherSessionRid == 0) {
                
                //gestione dei path orfani (senza sessione)
                Log.d(TAG, "Found orphaned path: " + path.getId() + " from mother Session: " + path.getSessionId());
                // Local ids stored here are matched later in execute against the ids the server
                // returns.
                orphanPathIDs.add(path.getId());
            }
            
            pathRest = new PathRest();
            
            pathRest.setRemoteId(path.getRid());
            // The local id is sent so the server can echo it back next to the remote id it
            // assigns.
            pathRest.setLocalId(path.getId());
            // The server receives the session's remote id, not the local one.
            pathRest.setSessionId(motherSessionRid);
            pathRest.setDataIns(path.getDataIns());
            pathRest.setDataUpd(path.getDataUpd());
            pathRest.setName(path.getName());
            pathRest.setDescription(path.getDescription());
            pathRest.setElevationGain(path.getElevationGain());
            pathRest.setExecutionsCount(path.getExecutionsCount());
            pathRest.setDistanceTot(path.getDistanceTot());
            pathRest.setSpeedAvg(path.getSpeedAvg());
            pathRest.setPowerAvg(path.getPowerAvg());
            pathRest.setTimeMin(path.getTimeMin());
            pathRest.setTimeAvg(path.getTimeAvg());
            pathRest.setTimeMax(path.getTimeMax());
            pathRest.setVote(path.getVote());
            pathRest.setSportSourceId(path.getSportSourceId());
            pathRest.setPrivacy(path.getPrivacy());
            pathRest.setImported(path.getImported());
            
            //genero la lista dei Path Points associati al Path
            List<PathPoint> pathPointList = tdtProviderUtils.getAllPathPoints(path.getId());
            // Each point carries only coordinates, altitude and position; the path link comes from
            // nesting inside the path model.
            List<PathRest.PathPointRest> pathPointRestList = new ArrayList<PathRest.PathPointRest>();
            PathRest.PathPointRest pathPointRest;
            for (PathPoint pathPoint : pathPointList) {
                pathPointRest = new PathRest.PathPointRest();
                pathPointRest.setLatitude(pathPoint.getLatitude());
                pathPointRest.setLongitude(pathPoint.getLongitude());
                pathPointRest.setAltitude(pathPoint.getAltitude());
                pathPointRest.setPosition(pathPoint.getPosition());
                //aggiungo elemento
                pathPointRestList.add(pathPointRest);
            }

            // A path with no stored points is sent with an empty list.
            pathRest.setPathPointRests(pathPointRestList);
            
            //aggiungo path alla fine della lista
            pathRestList.add(pathRest);
        }

        //wrapper per upload
        PathListRest pathListRest = new PathListRest();
        // All paths travel in a single wrapper, so the server answers for the whole batch at once.
        pathListRest.setPathRests(pathRestList);
        
        // The request is built only after all models exist; exceptions during model building
        // happen before the try block and are not caught here.
        ClientResource resource = new ClientResource(EndPoints.generateUploadAllPathEndpoint(context));
        
        //autenticazione Client
        String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Credentials come from preferences with empty-string defaults and are sent as HTTP Basic
        // authentication.
        String userKey = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, userName, userKey);
        resource.setChallengeResponse(authentication);
        
        try {
            
            PathResource pathResource = resource.wrap(PathResource.class);
            UploadAllResponse pathResponse = pathResource.upload(pathListRest);
            
            if (pathResponse != null) {
                Log.d(TAG, "Success: " + pathResponse.getSuccess() + ", Code: " + pathResponse.getErrorCode() + ", Message: " + pathResponse.getMessage() + ", DataCount: " + pathResponse.getDataCount());
            }

            // On success the returned ids and timestamp are kept in fields for execute's
            // write-back.
            if (pathResponse != null && pathResponse.getSuccess()) {
                Log.i(TAG, "Path upload SUCCESS");
                idsReturned = pathResponse.getIds();
                timestampReturned = pathResponse.getTimestamp();
                return true;
            }
            else if (resource != null && resource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                Log.e(TAG, "Access not authorized by server, check your credentials");
                return false;
            }
            else {
                // Any other status also returns false and leaves the sync flags as they were.
                Log.e(TAG, "Unexpected status returned " + resource.getStatus());
                return false;
            }
        } catch (Exception e) {
            // rilascio i flag se si interrompe la sincronizzazione
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // On any exception both the download and the upload in-progress flags are cleared.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            
            e.printStackTrace();
        } finally {
            resource.release();
        }
        
        // Reached only after an exception; every other branch has already returned.
        return false;
    }
    
}
