/*
 * Downloads the server's full list of subsession models with HTTP Basic credentials and merges it
 * into the local content provider. Rows whose remote id is unknown are inserted, and rows whose
 * remote id is already stored are overwritten. execute checks SyncUtils.isSyncActiveAndValid, sets
 * tdtProviderUtils, which downloadAllSubsessionModel needs, and then runs the download. The
 * outcome comes back as a bundle flag that turns true only on success.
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
import ch.bribedex.sphmtb.io.rest.model.SubsessionModelResponse;
import ch.bribedex.sphmtb.io.rest.model.SubsessionModelRest;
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

public class SubsessionModelAllDownload implements RequestService.Operation {

	public static final String TAG = "SPH." + SubsessionModelAllDownload.class.getSimpleName();
	/**
	 * Set by execute before the download runs; if downloadAllSubsessionModel were called first,
	 * the null field would throw inside its try block and the method would return false.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    	bundle = new Bundle();
    	// Preset to false so every early return reports failure; only the success branch below
    	// overwrites it.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelDownloadResult", false);

    	// Verify that all conditions are met for a valid synchronization
		if(SyncUtils.isSyncActiveAndValid(context, false) == false) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
        Log.d(TAG, "Downloading all new subsessionModels...");
			
    	boolean result = downloadAllSubsessionModel(context);
        if(result == false) {
        	// Completion is signalled with the same name and count in both branches, so the step
        	// counts as finished even when the download failed; only the bundle flag tells the two
        	// outcomes apart.
        	SyncUtils.signalSyncDwlOperationCompleted(context, SubsessionModelAllDownload.class.getSimpleName(), 1);
        	return bundle;
        } else {
        	// SYNC STEP IS COMPLETED
    		SyncUtils.signalSyncDwlOperationCompleted(context, SubsessionModelAllDownload.class.getSimpleName(), 1);
    		bundle.putBoolean("ch.bribedex.sphmtb.extra.subsessionModelDownloadResult", true);
        	return bundle;
        }
	               
	}

	/*************************************************************************************************
	 * MAIN METHODS
	 *************************************************************************************************/
	
	/**
	 * Main subsessionModel update/insert method: it downloads and updates the local subsessionModels content provider data
	 */
	public boolean downloadAllSubsessionModel(Context context) {
		
		boolean result = true;
		
        ClientResource cr = new ClientResource(EndPoints.generateDownloadAllSubsessionModelEndpoint(context));
  	    // Credentials come from preferences, default to empty strings when unset, and are sent as
  	    // HTTP Basic authentication.
  	    String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
  	    String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
  	    ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
  	    cr.setChallengeResponse(authentication);
		
		try {
			// wrap returns a proxy for the annotated resource interface, and download() performs
			// the HTTP call.
			SubsessionModelResource resource = cr.wrap(SubsessionModelResource.class);      			
			SubsessionModelResponse response = resource.download();   
			Log.d(TAG, "New subsessionModel data downloaded");
			
			// Any exception from here on, including a null list, jumps to the catch: rows already
			// written stay written, but the stored sync timestamp is not advanced.
			List<SubsessionModelRest> listofSubsessionModels = response.getSubsessionModels();
			long newSubsessionModelId;
			for(SubsessionModelRest result0 : listofSubsessionModels) {
				newSubsessionModelId = tdtProviderUtils.getSubsessionModelIdByRid(result0.getRemoteId());
				// A lookup result of -1 is treated as no local row with this remote id, so a new
				// row is inserted; any other value is the local id of the row to overwrite.
				if(newSubsessionModelId == -1){
					
					Log.d(TAG,"Inserisco il subsessionModel remoto: "+result0.getRemoteId());
					SubsessionModel newSubsessionModel = new SubsessionModel();
					newSubsessionModel.setRid(result0.getRemoteId());
					// Every row from one response gets the same response-level timestamp as its
					// synctime, not a per-row value.
					newSubsessionModel.setSynctime(response.getTimestamp());
					newSubsessionModel.setName(result0.getName());
					newSubsessionModel.setDescription(result0.getDescription());
					newSubsessionModel.setSubsessionType(result0.getSubsessionType());
					newSubsessionModel.setSubsessionValueMin(result0.getSubsessionValueMin());
					newSubsessionModel.setSubsessionValueMax(result0.getSubsessionValueMax());
					newSubsessionModel.setSubsessionValueBisMin(result0.getSubsessionValueBisMin());
					newSubsessionModel.setSubsessionValueBisMax(result0.getSubsessionValueBisMax());
					newSubsessionModel.setDuration(result0.getDuration());
					newSubsessionModel.setStatus(result0.getStatus());
					newSubsessionModel.setToBeDeleted(0); // Always: OFF				    
					tdtProviderUtils.insertSubsessionModel(newSubsessionModel);
				} else {
					Log.d(TAG,"Aggiorno il subsessionModel remoto: "+result0.getRemoteId());
					
					// The existing row is loaded first so any field this loop does not set keeps
					// its stored value through the update.
					SubsessionModel newSubsessionModel = tdtProviderUtils.getSubsessionModel(newSubsessionModelId);
					newSubsessionModel.setRid(result0.getRemoteId());
					newSubsessionModel.setSynctime(response.getTimestamp());
					newSubsessionModel.setName(result0.getName());
					newSubsessionModel.setDescription(result0.getDescription());
					newSubsessionModel.setSubsessionType(result0.getSubsessionType());
					newSubsessionModel.setSubsessionValueMin(result0.getSubsessionValueMin());
					newSubsessionModel.setSubsessionValueMax(result0.getSubsessionValueMax());
					newSubsessionModel.setSubsessionValueBisMin(result0.getSubsessionValueBisMin());
					newSubsessionModel.setSubsessionValueBisMax(result0.getSubsessionValueBisMax());
					newSubsessionModel.setDuration(result0.getDuration());
					newSubsessionModel.setStatus(result0.getStatus());
					// The delete mark is cleared on existing rows too, so a local deletion flag is
					// overwritten by the downloaded copy.
					newSubsessionModel.setToBeDeleted(0); // Always: OFF
					tdtProviderUtils.updateSubsessionModel(newSubsessionModel);
				}
			}
			
			// If everything ends well, then set the new synctime value as last thing
			Log.i(TAG,"Aggiorno il timestamp di sincronizzazione dei SubsessionModel con: "+response.getTimestamp());
			// Reached only when the whole loop finished without an exception.
			PrefUtils.setLong(context, R.string.latest_remote_update_subsessionmodel, response.getTimestamp());
			
		} catch (Exception e) {
			result = false;
			// On failure both the download and the upload synchronizing flags are cleared, not
			// just the download one.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
		} finally {
			cr.release();
		}
		
		return result;
	}		
	
}
