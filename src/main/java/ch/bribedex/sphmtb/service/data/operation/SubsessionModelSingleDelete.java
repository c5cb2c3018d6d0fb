/*
 * Deletes one subsession model on the server and, only if the server confirms, removes the
 * matching local row. execute reads the local id from the request and loads the row to get its
 * remote id. It passes that id to deleteSubsessionModel, which builds the endpoint from it. Unlike
 * the upload and download operations, this one signals no completion to SyncUtils, and its bundle
 * flag becomes true only after both deletions.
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

public class SubsessionModelSingleDelete implements RequestService.Operation {

	public static final String TAG = "SPH." + SubsessionModelSingleDelete.class.getSimpleName();
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    	bundle = new Bundle();
    	// Preset to false so the abort and remote-failure paths report failure.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelDeleteResult", false);

    	// Verify that all conditions are met for a valid synchronization
		if(SyncUtils.isSyncActiveAndValid(context, true) == false) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		
		// Local id of the row to delete, supplied by the caller as a request extra.
		long subsessionModelId = request.getLong("ch.bribedex.sphmtb.extra.subsessionModelId");
		
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
        Log.d(TAG, "Deleting subsessionModel: "+subsessionModelId+"...");

        // Get the subsessionModel to be deleted
        SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(subsessionModelId);

        // The local row is loaded only to find its remote id, which identifies the resource on the
        // server.
        boolean result = deleteSubsessionModel(context, subsessionModel.getRid());  
        // When the server does not confirm, the local row is left untouched.
        if(result == false) {
        	// subsessionModel was NOT deleted remotely
        	return bundle;
        } else {
        	// subsessionModel was deleted remotely: delete it locally
        	tdtProviderUtils.executeDeleteSubsessionModel(subsessionModelId);

    		bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelDeleteResult", true);
        	return bundle;
        }
	               
	}

	/*************************************************************************************************
	 * MAIN METHODS
	 *************************************************************************************************/
	
	/**
	 * Delete a subsessionModel remotely, identified by its remote id
	 * @param context
	 * @param subsessionModelRid remote id of the subsessionModel
	 * @return true if the server confirmed the deletion
	 */
	private boolean deleteSubsessionModel(Context context, long subsessionModelRid) {
		
		boolean result = true;
		
        // The endpoint is built from the remote id, so the HTTP call targets that single resource.
        ClientResource cr = new ClientResource(EndPoints.generateDeleteSingleSubsessionModelEndpoint(context, subsessionModelRid));
  	    String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
  	    String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
  	    ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
  	    cr.setChallengeResponse(authentication);
		
		UploadAllResponse response = null;
		try {
			SubsessionModelResource resource = cr.wrap(SubsessionModelResource.class);      			
			// The response body decides the result through its success flag, not the HTTP status
			// alone.
			response = resource.delete();
			if (response != null) {
				Log.d(TAG, "Success: "+response.getSuccess()+", Code: "+response.getErrorCode()+", Message: "+response.getMessage());
			}
			if(response != null && response.getSuccess() == true) {
				Log.i(TAG, "SubsessionModel deletion SUCCESS");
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
			// Any exception clears both synchronizing flags and yields false.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
		} finally {
			// Released on every path.
			cr.release();
		}

		return result;

	}
		
}
