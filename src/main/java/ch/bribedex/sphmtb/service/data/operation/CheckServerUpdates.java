/*
 * Runs one pass of server-to-device synchronization. It asks the server what changed for seven
 * kinds of data, deletes the server-removed rows from the local database, and queues a full
 * download for each kind that has additions. execute gates the pass on SyncUtils and reports the
 * outcome in a Bundle. checkUpdates does the network call and then dispatches to the per-type
 * delete and synchronize helpers. Each type with nothing to do is still reported to SyncUtils as a
 * completed step, so the step accounting moves forward whether or not work was queued.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.CheckUpdatesResource;
import ch.bribedex.sphmtb.io.rest.model.CheckUpdatesResponse;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.Iterator;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * A DataDroid operation with per-call state kept in fields, so each execute call rebuilds the
 * bundle and the provider helper.
 */
public class CheckServerUpdates implements RequestService.Operation {
	
	public static final String TAG = "SPH." + CheckServerUpdates.class.getSimpleName();
	
	/**
	 * Result bundle of the latest execute call; it is replaced on every call.
	 */
	private Bundle bundle;
	/**
	 * Returned by checkUpdates when the whole pass ran without an exception; the exception path
	 * returns false directly instead.
	 */
	private boolean result = true;
	/**
	 * Local database helper. checkUpdates assigns it before any delete helper runs, and every
	 * delete helper dereferences it.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		bundle = new Bundle();
		// Defaults the result to false, so both the aborted path and the failed path return false
		// without touching the bundle again.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.serverUpdatesResult", false);
		// The false argument is forwarded to SyncUtils' validity check. When sync is not active or
		// valid, nothing is fetched or deleted.
		if (!SyncUtils.isSyncActiveAndValid(context, false)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		// Download all the updates from the server
		Log.i(TAG, "---> Looking for all the updates on server...");
		// checkUpdates returns false after any exception. By then it has already cleared both
		// sync-in-progress preferences.
		if (checkUpdates(context)) {
			bundle.putBoolean("ch.bribedex.sphmtb.extra.serverUpdatesResult", true);
		}
		// This check's own step is reported by the statistics download it queues (the last step to
		// count), so the download ends only once flag_dwl_stats_finish_key is set; a failed check
		// has cleared both sync flags.
		return bundle;
	}
	
	/**
	 * Check for all updates from server and populate the local db accordingly.
	 */
	private boolean checkUpdates(Context context) {
			
		// The endpoint URL comes from the context; the Restlet ClientResource built from it is
		// released in the finally block on every path.
		String endPoint = EndPoints.generateCheckUpdatesEndPoint(context);
		
		// Access the server
		ClientResource resource = new ClientResource(endPoint);
		// Username and password default to empty strings when unset. The request is still sent,
		// with HTTP Basic credentials built from whatever is stored.
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
		ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
		resource.setChallengeResponse(authentication);
		
		// Everything from the request to the last queued download sits in one try. A failure at
		// any point, such as a network error, a null response or a short update list, ends the
		// pass with both sync flags cleared.
		try {  

			final Context context_ = context;
			
			// Retrieve proxy's Representation
			CheckUpdatesResource checkUpdatesRequest = resource.wrap(CheckUpdatesResource.class);			
	    	// The proxy call blocks until the server answers, so the counters below reflect a
	    	// single snapshot of server changes.
	    	CheckUpdatesResponse checkUpdatesResponse = checkUpdatesRequest.download();	    	
	    	// Server updates are read by position: 0 sessions, 1 session models, 2 subsession
	    	// models, 3 tests, 4 paths, 5 equipments, 6 avatars. A list with fewer than seven
	    	// entries throws IndexOutOfBoundsException, which lands in the catch below.
	    	int counterSessionsDel  = checkUpdatesResponse.getServerUpdates().get(0).getDeleteIDs().size();
	    	int counterSessionsAdd  = checkUpdatesResponse.getServerUpdates().get(0).getUpdateIDs().size();
	    	int counterSessionModelsDel = checkUpdatesResponse.getServerUpdates().get(1).getDeleteIDs().size();
	    	int counterSessionModelsAdd = checkUpdatesResponse.getServerUpdates().get(1).getUpdateIDs().size();
	    	int counterSubsessionModelsDel = checkUpdatesResponse.getServerUpdates().get(2).getDeleteIDs().size();
	    	int counterSubsessionModelsAdd = checkUpdatesResponse.getServerUpdates().get(2).getUpdateIDs().size();
	    	int counterTestsDel     = checkUpdatesResponse.getServerUpdates().get(3).getDeleteIDs().size();
	    	int counterTestsAdd     = checkUpdatesResponse.getServerUpdates().get(3).getUpdateIDs().size();
	    	int counterPathsDel     = checkUpdatesResponse.getServerUpdates().get(4).getDeleteIDs().size();
	    	int counterPathsAdd     = checkUpdatesResponse.getServerUpdates().get(4).getUpdateIDs().size();
	    	int counterEquipmentsDel = checkUpdatesResponse.getServerUpdates().get(5).getDeleteIDs().size();
	    	int counterEquipmentsAdd = checkUpdatesResponse.getServerUpdates().get(5).getUpdateIDs().size();
	    	int counterAvatarsDel  = checkUpdatesResponse.getServerUpdates().get(6).getDeleteIDs().size();
	    	int counterAvatarsAdd  = checkUpdatesResponse.getServerUpdates().get(6).getUpdateIDs().size();
	    	// Logs, for each type, its data type then its add count then its delete count, in list
	    	// order.
	    	Log.i(TAG, "Updates to be download from server: " +
	    			checkUpdatesResponse.getServerUpdates().get(0).getDataType() + " | " + counterSessionsAdd + " | " + counterSessionsDel + " | " + 
	    			checkUpdatesResponse.getServerUpdates().get(1).getDataType() + " | " + counterSessionModelsAdd + " | " + counterSessionModelsDel + " | " +
	    			checkUpdatesResponse.getServerUpdates().get(2).getDataType() + " | " + counterSubsessionModelsAdd + " | " + counterSubsessionModelsDel + " | " +
	    			checkUpdatesResponse.getServerUpdates().get(3).getDataType() + " | " + counterTestsAdd + " | " + counterTestsDel + " | " + 
	    			checkUpdatesResponse.getServerUpdates().get(4).getDataType() + " | " + counterPathsAdd + " | " + counterPathsDel + " | " +
	    			checkUpdatesResponse.getServerUpdates().get(5).getDataType() + " | " + counterEquipmentsAdd + " | " + counterEquipmentsDel + " | " +
	    			checkUpdatesResponse.getServerUpdates().get(6).getDataType() + " | " + counterAvatarsAdd + " | " + counterAvatarsDel
	    			);
	    	    	
	    	// Download first all the statistics, then go ahead...
	    	synchronizeStatistics(context_, SyncManager.from(context_));
	    	
	    	// Instantiate the utility class for the local db accessing
			tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context_);
	    	
	    	//============
	    	// Deletions
	    	//============
	    	// Equipment
			if (counterEquipmentsDel >0) {
				// Deletions run in the order equipment, tests, paths, subsession models, session
				// models, sessions. Each branch reports exactly one completion, either from inside
				// the delete helper or from the else branch.
				deleteEquipments(context_, checkUpdatesResponse.getServerUpdates().get(5).getDeleteIDs());
			} else {
				// With nothing to delete, the step is still reported under the same label the
				// delete helper would use, so each delete label is reported once per pass either
				// way.
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Equipments)", 1);
			}
			// Test
			if (counterTestsDel >0) {
				deleteTests(context_, checkUpdatesResponse.getServerUpdates().get(3).getDeleteIDs());
			} else {
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Tests)", 1);
			}
			// Path
			if (counterPathsDel >0) {
				deletePaths(context_, checkUpdatesResponse.getServerUpdates().get(4).getDeleteIDs());
			} else {
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Paths)", 1);
			}
			// SubsessionModel
			if (counterSubsessionModelsDel >0) {
				deleteSubsessionModels(context_, checkUpdatesResponse.getServerUpdates().get(2).getDeleteIDs());
			} else {
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Subsession Models)", 1);
			}
	    	// SessionModel
			if (counterSessionModelsDel >0) {
				deleteSessionModels(context_, checkUpdatesResponse.getServerUpdates().get(1).getDeleteIDs());
			} else {
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Session Models)", 1);
			}
	    	// Session
			if (counterSessionsDel >0) {
				deleteSessions(context_, checkUpdatesResponse.getServerUpdates().get(0).getDeleteIDs());
			} else {
				SyncUtils.signalSyncDwlOperationCompleted(context_, CheckServerUpdates.class.getSimpleName() + " (delete Sessions)", 1);
			}
			
	    	//===========
	    	// To be added
	    	//===========
	    	
	    	SyncManager syncManager = SyncManager.from(context_);

	    	// a. Equipments
			if (counterEquipmentsAdd >0) {
				synchronizeEquipments(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(5));
			} else {
				// With no additions, the response timestamp is stored as the latest remote update
				// for this type, and no download request is queued.
				PrefUtils.setLong(context_, R.string.latest_remote_update_equipment, checkUpdatesResponse.getTimestamp());
				// The step is reported under the download operation's class name, as the skipped
				// download's step, with a count of 1.
				SyncUtils.signalSyncDwlOperationCompleted(context_, EquipmentAllDownload.class.getSimpleName(), 1);
			}
			
	    	// b. Tests
			if (counterTestsAdd >0) {
				synchronizeTests(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(3));
			} else {
				PrefUtils.setLong(context_, R.string.latest_remote_update_test, checkUpdatesResponse.getTimestamp());
				// Tests report a count of 2 here, not 1, so the count differs from the other
				// types.
				SyncUtils.signalSyncDwlOperationCompleted(context_, TestAllDownload.class.getSimpleName(), 2);
			}
			
	    	// d. Paths
			if (counterPathsAdd >0) {
				synchronizePaths(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(4));
			} else {
				PrefUtils.setLong(context_, R.string.latest_remote_update_path, checkUpdatesResponse.getTimestamp());
				SyncUtils.signalSyncDwlOperationCompleted(context_, PathAllDownload.class.getSimpleName(), 1);
			}
			
	    	// e. SubsessionModels
			if (counterSubsessionModelsAdd >0) {
				synchronizeSubsessionModels(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(2));
			} else {
				PrefUtils.setLong(context_, R.string.latest_remote_update_subsessionmodel, checkUpdatesResponse.getTimestamp());
				SyncUtils.signalSyncDwlOperationCompleted(context_, SubsessionModelAllDownload.class.getSimpleName(), 1);
			}
			
	    	// f. SessionModels
			if (counterSessionModelsAdd >0) {
				synchronizeSessionModels(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(1));
			} else {
				PrefUtils.setLong(context_, R.string.latest_remote_update_sessionmodel, checkUpdatesResponse.getTimestamp());
				SyncUtils.signalSyncDwlOperationCompleted(context_, SessionModelAllDownload.class.getSimpleName(), 1);
			}
			
	    	// g. Sessions
			if (counterSessionsAdd >0) {
				synchronizeSessions(context_, syncManager, checkUpdatesResponse.getServerUpdates().get(0));
			} else {
				PrefUtils.setLong(context_, R.string.latest_remote_update_session, checkUpdatesResponse.getTimestamp());
				// Sessions report a count of 3 under SessionAllJustHeadsDownload's name, while the
				// add branch queues RequestFactory.downloadAllSession.
				SyncUtils.signalSyncDwlOperationCompleted(context_, SessionAllJustHeadsDownload.class.getSimpleName(), 3);
			}
			
	    	// j. Avatar
			if (counterAvatarsAdd >0) {
				// The avatar-changed preference is cleared before the download is queued. When
				// there are no avatar additions, this branch is skipped and no completion step is
				// reported for avatars.
				PrefUtils.setBoolean(context_, R.string.settings_profile_avatar_changed_key, false);
				synchronizeAvatar(context_, SyncManager.from(context_), checkUpdatesResponse.getServerUpdates().get(3));
			}			
			
		} catch (Exception e) {  
			// Stop sync procedures
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			// Both the download and upload sync flags are cleared, so any other code that checks
			// them sees the whole synchronization as stopped, not just this pass.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
			return false;
	    } finally {
	        // Runs after both a successful return and the exception return, freeing the Restlet
	        // client resource.
	        resource.release();
	    }
			
		// Reached only when no exception occurred. Downloads queued above may still be pending, so
		// true means checked and dispatched, not finished.
		return result; 
		
	}	
	
	
	/**
	 * Queues the full equipment download through SyncManager with a null second argument. The
	 * queued request does its own fetching and reporting, and this method returns without waiting.
	 */
	private void synchronizeEquipments(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates equipmentsData) {
		Log.e(TAG, "---> a) Synchronizing equipments...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllEquipment();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	

	private void synchronizeTests(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates testsData) {
		Log.e(TAG, "---> b) Synchronizing tests...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllTest();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	

	private void synchronizePaths(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates pathsData) {
		Log.e(TAG, "---> d) Synchronizing paths...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllPath();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	
	
	private void synchronizeSubsessionModels(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates subessionModelsData) {
		Log.e(TAG, "---> e) Synchronizing subsessionModels...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllSubsessionModel();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	
	
	private void synchronizeSessionModels(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates sessionModelsData) {
		Log.e(TAG, "---> f) Synchronizing sessionModels...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllSessionModel();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	
	
	private void synchronizeSessions(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates sessionsData) {
		Log.e(TAG, "---> g) Synchronizing sessions...");
		
        // 1. Create a Request
        Request request = RequestFactory.downloadAllSession();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	

	private void synchronizeAvatar(final Context context, SyncManager syncManager, 
			CheckUpdatesResponse.ServerUpdates avatarData) {
		Log.e(TAG, "---> j) Synchronizing avatar...");
		
        // 1. Create a Request
        Request request = RequestFactory.avatarDownload();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}	

	/**
	 * Called before any deletion or download is queued, so the statistics request enters the
	 * SyncManager queue ahead of every request queued later in the pass.
	 */
	private void synchronizeStatistics(final Context context, SyncManager syncManager) {
		Log.e(TAG, "---> k) Synchronizing statistics for widget...");
		
        // 1. Create a Request
        Request request = RequestFactory.statisticDownload();
        
        // 2. Start the request
        syncManager.execute(request, null);
        
	}
	
	
	/**
	 * For each server record id, looks up the matching local row and removes it, then reports the
	 * delete-equipments step once. An empty list skips straight to that report.
	 */
	private void deleteEquipments(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    // A zero server id is skipped without any local lookup. A null list element would fail
		    // on unboxing and end the pass through the caller's catch.
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getEquipmentIdByRid(rid);
			// Only a positive local id is deleted. An id of 0 or below, such as a record never
			// downloaded locally, is passed over silently.
			if (localID > 0) {
				// We delete the equipment (locally)
				tdtProviderUtils.removeEquipment(localID);			
			}
		}

		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Equipments)", 1);

	}	

	/**
	 * Unlike equipment, each local test is first marked for deletion and then deleted, in that
	 * order, for every matched id.
	 */
	private void deleteTests(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		// Tests
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getTestIdByRid(rid);
			if (localID > 0) {
				// We delete the test (locally)
				tdtProviderUtils.markForDeleteTest(localID);				
				// The delete always runs right after the mark for the same local id, so no test is
				// left marked but undeleted by this loop.
				tdtProviderUtils.executeDeleteTest(localID);			
			}
		}
		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Tests)", 1);

	}	

	private void deletePaths(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		// Paths
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getPathIdByRid(rid);
			if (localID > 0) {
				// We delete the path (locally)
				tdtProviderUtils.markForDeletePath(localID);				
				tdtProviderUtils.executeDeletePath(localID);			
			}
		}

		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Paths)", 1);

	}	

	private void deleteSubsessionModels(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		// Subsession models
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getSubsessionModelIdByRid(rid);
			if (localID > 0) {
				// We delete the subsession model (locally)
				tdtProviderUtils.markForDeleteSubsessionModel(localID);				
				tdtProviderUtils.executeDeleteSubsessionModel(localID);			
			}
		}

		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Subsession Models)", 1);

	}	

	private void deleteSessionModels(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		// Session models
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getSessionModelIdByRid(rid);
			if (localID > 0) {
				// We delete the session model (locally)
				tdtProviderUtils.markForDeleteSessionModel(localID);				
				tdtProviderUtils.executeDeleteSessionModel(localID);			
			}
		}

		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Session Models)", 1);

	}		
	
	/**
	 * Sessions are deleted last among the delete steps, after session models and subsession
	 * models. Each matched local session is marked and then deleted.
	 */
	private void deleteSessions(Context context, List<Long> deletedRIDs) {
		
		long rid;
		long localID;
		// Sessions
		for(Iterator<Long> it = deletedRIDs.iterator(); it.hasNext(); ) {
		    rid = it.next();
		    if (rid == 0) {
		    	continue;
		    }
			// Check local Id with required Rid
			localID = tdtProviderUtils.getSessionIdByRid(rid);
			if (localID > 0) {
				// We delete the session (locally)
				tdtProviderUtils.markForDeleteSession(localID);				
				tdtProviderUtils.executeDeleteSession(localID);			
			}
		}

		// Signal end of current operation
		SyncUtils.signalSyncDwlOperationCompleted(context, CheckServerUpdates.class.getSimpleName() + " (delete Sessions)", 1);

	}	
	
	

}
