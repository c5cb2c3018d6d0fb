/*
 * Deletes one test, first on the remote service and then locally. execute reads the local test id
 * from the request, looks up the test's remote id and passes it to deleteTest, which sends an
 * authenticated delete call. The local row is removed only when the server reports success, and
 * the bundle's boolean records whether both steps ran.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.TestResource;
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

public class TestSingleDelete implements RequestService.Operation {
	
	//Tag for logging
	public static final String TAG = "SPH." + TestSingleDelete.class.getSimpleName();

	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        
    	// The variables we will prepare for the response
    	bundle = new Bundle();
    	
    	// Stays false on every path except a confirmed remote deletion followed by the local
    	// delete.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.testDeleteResult", false); //default value
    	
    	//synchronization check
    	if(!SyncUtils.isSyncActiveAndValid(context, true)) {
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}
    	
		// The local id comes from the request extras under this key.
		long testId = request.getLong("ch.bribedex.sphmtb.extra.testId");
		
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
        Log.d(TAG,"Deleting test: "+testId+"...");
        
    	Test test = this.tdtProviderUtils.getTest(testId);

        // deleteTest receives the remote id; on failure the local test is kept so the deletion can
        // be attempted again.
        if (!deleteTest(context, test.getRid())){
        	return bundle;
        }
        
        // Local deletion runs only after the server confirmed it, so a failed call never leaves a
        // local-only removal.
        tdtProviderUtils.executeDeleteTest(testId);

        bundle.putBoolean("ch.bribedex.sphmtb.extra.testDeleteResult", true);

        return bundle;
    }
    
    // Accessing remote REST service
    private boolean deleteTest(Context context, long testId) {
		
		// The endpoint is built from the remote id passed in, despite the parameter's name.
		ClientResource myResource = new ClientResource(EndPoints.generateDeleteSingleTestEndpoint(context, testId));
    	
   	  	String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
   	  	String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
   	  
   	  	ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
   	  	
   	  	ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
   	  	myResource.setChallengeResponse(authentication);

        try {
            // HTTP call
        	TestResource myTestListRestResource = myResource.wrap(TestResource.class);
        	UploadAllResponse myTestServiceResponse = myTestListRestResource.delete();
        	
    		if (myTestServiceResponse != null) {
    			Log.d(TAG,"Success: "+myTestServiceResponse.getSuccess()+", Code: "+myTestServiceResponse.getErrorCode()+", Message: "+myTestServiceResponse.getMessage());
    		}
    		
    		// True requires both a non-null response and a success flag; anything else returns
    		// false after logging the status.
    		if(myTestServiceResponse != null && myTestServiceResponse.getSuccess()== true) {
    			Log.i(TAG, "Test deletion SUCCESS");
    			return true;
    		} else if(myResource != null && myResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
    			Log.e(TAG,"Access not authorized by server, check your credentials");
    			return false;
            } else {
            	Log.e(TAG,"Unexpected status returned "+myResource.getStatus());
            	return false;
            }

        } catch (Exception e) {
        	// Any exception clears both synchronizing flags and the method returns false.
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // The resource is released on every path, including the early returns inside try.
            myResource.release();
        }
        
        return false;
    }
}
