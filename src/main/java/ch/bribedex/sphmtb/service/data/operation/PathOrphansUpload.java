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

/**
 * 
 * This operation is used to upload orphaned Paths to the server.
 *
 */
public class PathOrphansUpload implements RequestService.Operation {
	/**
	 * Uploads every Path returned by getAllPaths(2) in one REST call, then writes the
	 * server-assigned remote ids back to the local records.
	 */
	public static final String TAG = "SPH." + PathOrphansUpload.class.getSimpleName();
	
	// Declare reference to DB-Interface
	private TDTrainerProviderUtils tdtProviderUtils;
	
	private Bundle bundle;
	
	// Internal variables
	private List<IdsLocalRemoteRest> idsReturned;
	/**
	 * Both fields are assigned only on a successful upload in uploadAllPath, and execute reads
	 * them only after it returns true.
	 */
	private long timestampReturned;
	/**
	 * Holds the local ids of paths whose mother session had no remote id. It is only added to in
	 * this class and never cleared.
	 */
	private List<Long> orphanPathIDs = new ArrayList<>();
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		// Initialize response
		bundle = new Bundle(); 
		// Starts as false, so every early return reports failure. Only the successful upload
		// branch switches it to true.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.pathUploadResult", false);
		
		// Check if synchronization is active
		if (!SyncUtils.isSyncActiveAndValid(context, true)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		
		// Get TDTrainerProvder wrapper
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
		Log.d(TAG, "Uploading all orphaned paths...");
		
		// Retrieve list of Paths orphan from Database
		List<Path> pathList = tdtProviderUtils.getAllPaths(2);
		
		// An empty list still signals completion, as every exit after the sync check does. Only
		// the aborted-sync return skips the signal.
		if ((pathList.size()) <= 0 ) {
			Log.e(TAG, "Nessun path orfano da risincronizzare.");
			
			// Signal operation completed
			SyncUtils.signalSyncUplOperationCompleted(context, PathOrphansUpload.class.getSimpleName(), 1);
			return bundle;
		}
		
		// Upload all Path at once through REST interface  
		if (uploadAllPath(context, pathList)) {
			
			// Update local records with new assigned remoteId
			for (IdsLocalRemoteRest idInfo : idsReturned) {
				// The per-id success flag arrives as text and is trimmed before comparing. Entries
				// that do not read "true" leave the local Path unchanged.
				if (idInfo.getSuccess().trim().equals("true")) {
					// Orphans get -1 as sync time instead of the server timestamp, which keeps
					// them apart from paths that uploaded with a known session.
					if (orphanPathIDs.contains(idInfo.getLocalId())) {
						// Here manage rid reconciliation for orphaned Path
						Log.d(TAG, "Managing orphaned path: " + idInfo.getLocalId());
						Path path = tdtProviderUtils.getPath(idInfo.getLocalId());
						path.setRid(idInfo.getRemoteId());
						path.setSyncTime(-1L);					// Force sync time to -1
						tdtProviderUtils.updatePath(path);
					} else {
						// Here just update the new remoteId to existing Path
						Path path = tdtProviderUtils.getPath(idInfo.getLocalId());
						path.setRid(idInfo.getRemoteId());
						// Non-orphans are stamped with the timestamp from the same upload
						// response.
						path.setSyncTime(timestampReturned);
						tdtProviderUtils.updatePath(path);
					}
				}
			}    	
			
			// Signal operation completed
			SyncUtils.signalSyncUplOperationCompleted(context, PathOrphansUpload.class.getSimpleName(), 1);
			// The result is true whenever the server reports overall success, even if some per-id
			// entries were not "true".
			bundle.putBoolean("ch.bribedex.sphmtb.extra.pathUploadResult", true);	
			return bundle;
		} else {
			// Signal operation completed
			SyncUtils.signalSyncUplOperationCompleted(context, PathOrphansUpload.class.getSimpleName(), 1);
			return bundle;
		}
	}	
		
	/**
	 * Upload all Paths through REST call.
	 * @return true if request has been successfully fulfilled by the server.
	 */
	public boolean uploadAllPath(Context context, List<Path> pathList) {
		
		List<PathRest> pathRestList = new ArrayList<PathRest>();
		for (Path path : pathList) {
			// For each Path check if ridSession is set on local database, otherwise add Path to orphans list
			long motherSessionRid = tdtProviderUtils.getSessionRid(path.getSessionId());
			// A session remote id of 0 marks the path as orphaned. The path is still uploaded,
			// with 0 as its session id.
			if (motherSessionRid == 0) {
				Log.d(TAG,"Found orphaned path: " + path.getId() + " from mother Session: " + path.getSessionId());
				orphanPathIDs.add(path.getId());
			}
			// Generate Path prepared for serialization
			PathRest pathRest = new PathRest();
			pathRest.setRemoteId(path.getRid());
			pathRest.setLocalId(path.getId());
			// The server receives the session's remote id, never the local session id.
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
		
			// Add all PathPoint
			List<PathPoint> pathPointList = tdtProviderUtils.getAllPathPoints(path.getId());
			List<PathRest.PathPointRest> pathPointRestList = new ArrayList<PathRest.PathPointRest>();
			for (PathPoint pathPoint : pathPointList) {
				PathRest.PathPointRest pathPointRest = new PathRest.PathPointRest();
				pathPointRest.setLatitude(pathPoint.getLatitude());
				pathPointRest.setLongitude(pathPoint.getLongitude());
				pathPointRest.setAltitude(pathPoint.getAltitude());
				pathPointRest.setPosition(pathPoint.getPosition());
				pathPointRestList.add(pathPointRest);
			}
			pathRest.setPathPointRests(pathPointRestList);
			
			pathRestList.add(pathRest);
		}

		// Generate PathList to serialize
		PathListRest pathListRest = new PathListRest();
		pathListRest.setPathRests(pathRestList);
		
		// Prepare REST call configuration
		ClientResource cr = new ClientResource(EndPoints.generateUploadAllPathEndpoint(context));
		// Missing credentials fall back to empty strings, so a Basic header with an empty user and
		// password is still sent.
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse creds = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		cr.setChallengeResponse(creds);
		try {
			// Wrap ClientResource and perform PathResource method
			final PathResource selfResource = cr.wrap(PathResource.class);

			// Perform REST call
			UploadAllResponse uploadAllResponse = null;
			uploadAllResponse = selfResource.upload(pathListRest);
			
			if (uploadAllResponse != null) {
				Log.d(TAG, "Success: " + uploadAllResponse.getSuccess() + ", Code: " + uploadAllResponse.getErrorCode() 
						+ ", Message: " + uploadAllResponse.getMessage() + ", DataCount: " + uploadAllResponse.getDataCount());
			}
			
			// idsReturned and timestampReturned are set only in this branch.
			if (uploadAllResponse != null && uploadAllResponse.getSuccess()) {
				Log.i(TAG, "Path upload SUCCESS");
				// Retrieve and store some information
				idsReturned = uploadAllResponse.getIds();
				timestampReturned = uploadAllResponse.getTimestamp();
				return true;				
			} else {
				// Some errors occurred - actually no details on errors are available
				if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
					Log.e(TAG, "Access not authorized by server, check your credentials");
					return false;
				} else {
					Log.e(TAG, "Unexpected status returned " + cr.getStatus()); 
					return false;
				}		
			}
		} catch (Exception e) {
			// In any case of error exit from synchronization process
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
			return false;
		} finally {
			cr.release();
		}
	}

}
