/*
 * Deletes one Path, first on the server and then locally, as a request-service operation. execute
 * reads the local ID from the request, loads the Path to get its remote ID (rid) and passes that
 * to deletePath, which sends an authenticated REST delete. Only when the server reports success
 * are the local records removed, and only then does the bundle's pathDeleteResult flag turn true.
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

/**
 * This operation is used to delete selected Path
 */
public class PathSingleDelete  implements RequestService.Operation {
	public static final String TAG = "SPH." + PathSingleDelete.class.getSimpleName();
	
	// Declare reference to DB-Interface
	private TDTrainerProviderUtils tdtProviderUtils;
	
	/**
	 * Recreated on each execute call and returned as the operation's result.
	 */
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		// Initialize response
		bundle = new Bundle(); 
		// Preset to false so every early return reports failure without further work.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDeleteResult", false);
		
		// Check if synchronization is active
		if (!SyncUtils.isSyncActiveAndValid(context, true)) {
			// When synchronization is not active and valid, nothing is deleted, either locally or
			// remotely.
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}
		
		// Retrieve path ID to be deleted 
		long pathId = request.getLong("ch.bribedex.sphmtb.extra.pathId");
		
		// Get TDTrainerProvder wrapper
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		
		Log.d(TAG, "Deleting path: " + pathId + "...");
		// The local Path is read only to get its remote ID, because the server endpoint addresses
		// the Path by that rid and not by the local pathId.
		Path path = tdtProviderUtils.getPath(pathId);
		
		// Perform REST call to delete the remote Path
		if (!deletePath(context, path.getRid())) {
			// After a failed remote delete the local rows are kept, so the device and the server
			// still hold the same Path.
			return bundle;
		} else {
			// Delete local Path records
			tdtProviderUtils.executeDeletePath(pathId);
			bundle.putBoolean("ch.bribedex.sphmtb.extra.pathDeleteResult", true);	
		}	
		
		return bundle;
	}	
	
	/**
	 * Sends an HTTP Basic authenticated delete to the single-path endpoint built from the given
	 * ID, which execute passes as the remote ID. Returns true only for a non-null response whose
	 * success flag is set; a null or unsuccessful response, or any exception, gives false.
	 */
	private boolean deletePath(Context context, long pathId) {
		
		// Prepare REST call configuration
		ClientResource cr = new ClientResource(EndPoints.generateDeleteSinglePathEndpoint(context,pathId));
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse creds = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		cr.setChallengeResponse(creds);
		try {
			// Wrap ClientResource and perform PathResource method
			final PathResource selfResource = cr.wrap(PathResource.class);

			// Perform REST call
			UploadAllResponse deleteResponse = null;
			deleteResponse = selfResource.delete();
			
			if (deleteResponse != null) {
				Log.d(TAG, "Success: " + deleteResponse.getSuccess() + ", Code: " + deleteResponse.getErrorCode() 
						+ ", Message: " + deleteResponse.getMessage());
			}
			
			if (deleteResponse != null && deleteResponse.getSuccess()) {
				Log.i(TAG, "Path deletion SUCCESS");			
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
			// Any exception clears both the download and the upload synchronizing flags, so it
			// ends the whole synchronization run and not only this delete.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit from the try, including the returns inside it.
			cr.release();
		}
	}

}
