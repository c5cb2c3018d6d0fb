/*
 * Uploads the local subsession models returned by getAllSubsessionModels(2) to the server in one
 * HTTP Basic authenticated request. It then writes the server-assigned remote ids and the response
 * timestamp back to each row the server reports as stored. uploadAllSubsessionModel leaves those
 * ids and the timestamp in instance fields that execute reads afterwards, so the two must run in
 * that order on the same instance. With nothing to upload, completion is signalled without any
 * network call. The bundle flag turns true only after a successful upload and write-back.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SubsessionModelResource;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.SubsessionModelListRest;
import ch.bribedex.sphmtb.io.rest.model.SubsessionModelRest;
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

public class SubsessionModelAllUpload implements RequestService.Operation {

	public static final String TAG = "SPH." + SubsessionModelAllUpload.class.getSimpleName();
	/**
	 * Filled only when the server reports success; execute reads them right after a true result.
	 */
	private List<IdsLocalRemoteRest> idsReturned;
	private long timestampReturned;
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    	bundle = new Bundle();
    	// Preset to false, so the empty-list and failure paths both report false.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelUploadResult", false);

    	// Verify that all conditions are met for a valid synchronization
		if(SyncUtils.isSyncActiveAndValid(context, true) == false) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
        Log.d(TAG, "Uploading all pending subsessionModels...");
			
        // Get the SubsessionModels to be saved remotely
        List<SubsessionModel> listSubsessionModel = tdtProviderUtils.getAllSubsessionModels(2);

        // An empty list still counts as a finished step for SyncUtils, but it falls through to the
        // final return with the flag left false.
        if(listSubsessionModel.size() <= 0) {
        	// No subsessionModel to sync;
        	Log.e(TAG, "Nessun subsessionModel da sincronizzare."); 
        	SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
        } else {
	        boolean result = uploadAllSubsessionModel(context, listSubsessionModel);
	        if(result == false) {
	        	// A failed upload is also signalled as completed; only the bundle flag differs.
	        	SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
	        	return bundle;
	        } else {
	        	// SAVE THE REMOTEIDS AND SYNCTIME INTO LOCAL DBASE
	        	
	        	for(IdsLocalRemoteRest result0 : idsReturned) {
	        		// Success arrives as a string per entry and is trimmed before a case-sensitive
	        		// comparison: " true " passes, while "TRUE" or "false" does not, and such rows
	        		// keep their previous remote id and synctime.
	        		if(result0.getSuccess().trim().equals("true")) {
	        			// Set the new RID and synctime for the local record correspondant to LocalId
	        			// Only if the result0 is successful
	        			SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(result0.getLocalId());
	        			subsessionModel.setRid(result0.getRemoteId());
	        			// All rows confirmed by one upload share the single timestamp from the
	        			// response.
	        			subsessionModel.setSynctime(timestampReturned);
	        			tdtProviderUtils.updateSubsessionModel(subsessionModel);
	        		}
	        	}
	        	// SYNC STEP IS COMPLETED
	    		SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
	    		bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelUploadResult", true);
	    		return bundle;     	
	        }	               
        }
        // Only the empty-list path reaches this return.
        return bundle;
        
	}

	/*************************************************************************************************
	 * MAIN METHODS
	 *************************************************************************************************/
	
	/**
	 * Method aimed at updating remotely all local subsessionModels that have not been uploaded
	 * or need to be updated remotely.
	 * @param context
	 * @param listSubsessionModel the subsessionModels to upload
	 * @return true if the upload succeeded
	 */
	public boolean uploadAllSubsessionModel(Context context, List<SubsessionModel> listSubsessionModel) {
		
		boolean result = true;
		
		// Each local row is copied into a REST object carrying both its current remote id and its
		// local id.
		List<SubsessionModelRest> listOfSubsessionModels = new ArrayList<SubsessionModelRest>();
		for(SubsessionModel subsessionModel0 : listSubsessionModel) {
			SubsessionModelRest subsessionModelResult0 = new SubsessionModelRest();
			subsessionModelResult0.setRemoteId(subsessionModel0.getRid());
			subsessionModelResult0.setLocalId(subsessionModel0.getId());
			
			subsessionModelResult0.setName(subsessionModel0.getName());
			subsessionModelResult0.setDescription(subsessionModel0.getDescription());
			subsessionModelResult0.setSubsessionType(subsessionModel0.getSubsessionType());
			subsessionModelResult0.setSubsessionValueMin(subsessionModel0.getSubsessionValueMin());
			subsessionModelResult0.setSubsessionValueMax(subsessionModel0.getSubsessionValueMax());
			subsessionModelResult0.setSubsessionValueBisMin(subsessionModel0.getSubsessionValueBisMin());
			subsessionModelResult0.setSubsessionValueBisMax(subsessionModel0.getSubsessionValueBisMax());
			subsessionModelResult0.setDuration(subsessionModel0.getDuration());
			subsessionModelResult0.setStatus(subsessionModel0.getStatus());
			
			listOfSubsessionModels.add(subsessionModelResult0);
		}
		
		// All rows go in one list envelope, so a single request carries the whole batch.
		SubsessionModelListRest request = new SubsessionModelListRest();
		request.setSubsessionModelRests(listOfSubsessionModels);
		
     	ClientResource cr = new ClientResource(EndPoints.generateUploadAllSubsessionModelEndpoint(context));
  	    String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
  	    String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
  	    ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
  	    cr.setChallengeResponse(authentication);
		
		UploadAllResponse response = null;
		try {
			SubsessionModelResource resource = cr.wrap(SubsessionModelResource.class);      			
			response = resource.upload(request); 
			if (response != null) {
				Log.d(TAG, "Success: "+response.getSuccess()+", Code: "+response.getErrorCode()+", Message: "+response.getMessage() + ", DataCount: " + response.getDataCount());
			}
			// Success needs a non-null response whose success flag is true; otherwise the HTTP
			// status separates a 401 from any other outcome, and both return false.
			if(response != null && response.getSuccess() == true) {
				Log.i(TAG, "SubsessionModel upload SUCCESS");
				idsReturned = response.getIds();
				timestampReturned = response.getTimestamp();
				result = true;
			} else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
				Log.e(TAG, "Access not authorized by server, check your credentials");
				result = false;
			} else {
				Log.e(TAG, "Unexpected status returned " + cr.getStatus());
				result = false;
			}
		} catch (Exception e) {
			result = false;
			// Any exception clears both synchronizing flags and is otherwise swallowed, so the
			// caller sees only false.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
		} finally {
			// Released whether the call succeeded or not.
			cr.release();
		}
		
		return result;
	}

}
