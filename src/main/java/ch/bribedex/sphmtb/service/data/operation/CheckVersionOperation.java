package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Operation class for the CheckVersionOperation.
 */
public class CheckVersionOperation implements RequestService.Operation {

	public static final String TAG = "SPH." + CheckVersionOperation.class.getSimpleName();
	
	private Bundle bundle;

    /**
     * The request contains the following extras:
     * NONE
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

    	// Starts false; it is set to true only when the check passes or when there is no network.
    	bundle = new Bundle();
    	
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.checkVersionResult", false);
    	
		if(!SystemUtils.isGenericNetworkConnected(context)) {
			
			Log.e(TAG, "Synchronization procedure aborted!");
			
			// Without a network the version check is reported as passed
			bundle.putBoolean("ch.bribedex.sphmtb.extra.checkVersionResult", true);
			
			return bundle;
			
		}
    	
		Log.d(TAG, "---> Checking app version...");
		
		// A failed check has already cleared both sync flags inside checkAppVersion.
		if (!checkAppVersion(context)) {
			
	    	return bundle;
	    	
		}
		
		bundle.putBoolean("ch.bribedex.sphmtb.extra.checkVersionResult", true);
			
    	return bundle;
    	
    }

    
    /**
	 * Check if the local app version is still the same as on server.
	 */
	public boolean checkAppVersion(Context context) {
		
		// Starts true, so a null response counts as a passed check.
		boolean versionOk = true;
		
	    DefaultHttpClient  httpClient = new DefaultHttpClient();
	    HttpResponse response;
				
		try {  
		   
		   String endPoint = EndPoints.generateCheckAppVersionEndpoint(context);
		   
		   // Set the http version to 1.1
		   httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		   
		   // Create a POST message to access the server
		   HttpPost httpPost = new HttpPost(endPoint);
		   httpPost.setHeader("enctype", "text/plain");
		
		   // Send the request
		   response = httpClient.execute(httpPost);
		   // Shut down right after execute, because only the status line is read afterwards and
		   // never the body.
		   httpClient.getConnectionManager().shutdown();

		   if (response != null) {
			   
			   String responseStatus = response.getStatusLine().toString();
			   Log.d(TAG, "Response received: " + response.getStatusLine().toString());
			   // The whole status line text is matched. "HTTP/1.1 200 OK" and "HTTP/1.1 500
			   // Internal Server Error" both pass. Any other line, such as "HTTP/1.1 404 Not
			   // Found", or a 200 with a different reason phrase, marks the app as too old.
			   versionOk = 
					   (
							   (responseStatus.contains("200 OK")) || 
							   (responseStatus.contains("500 Internal Server Error"))
					   )
					    ? true : false;
			   
		   }
		   
		   if (!versionOk) {
	    		Log.w(TAG, "WARING: App is too old. Sync will be immediately stopped!");
				
				// Stop sync procedures
				PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
				PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
		   }
		   
		} catch (Exception e) {
			// No way to communicate with the server.
			// Stop sync procedures
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			versionOk = false;
			
			e.printStackTrace();
			
		} catch (Error e) {
			// No way to communicate with the server.
			// Stop sync procedures
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			// Errors are handled like exceptions: the check fails and sync stops, rather than the
			// error propagating to the caller.
			versionOk = false;
			
			e.printStackTrace();
		}
		
		return versionOk;
		
	}

    
}
