package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.RegisterResource;
import ch.bribedex.sphmtb.io.rest.model.Register;
import ch.bribedex.sphmtb.io.rest.model.RegisterResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Send user data to the server to perform an account creation request.
 * <p>
 * After successful server call to create account, gets the user id back from the server and
 * stores it in the local Shared preferences.
 */
public class RegistrationOperation implements RequestService.Operation {
	
	public static final String TAG = "SPH." + RegistrationOperation.class.getSimpleName();
    public static final String PARAM_WITH_AUTHENTICATE = "ch.bribedex.sphmtb.extra.authenticate";
    
    private Context context;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    	
    	this.context = context;
    	
    	// Get all data for E-Mail user and password from Shared preferences
		String email = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		// The email sent to the server is read from the username preference key.
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		String firstName = PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, "");
		String lastName = PrefUtils.getString(context, R.string.settings_profile_user_lastname_key, "");
		
		Log.d(TAG, "Create account with email: " + email +
				", firstName: " + firstName + ", lastName: " + lastName + "...");
        
        ClientResource cr = new ClientResource(EndPoints.REST_API_REGISTER);
        
        // Create POJO for Registration request
        Register registration = new Register();
        registration.setEmail(email);
        registration.setPassword(password);
        registration.setFirstName(firstName);
        registration.setLastName(lastName);
        
        // By default the operation is not succesfully completed
        Bundle bundle = new Bundle();
        // These defaults stay in place when there is no network, when an exception is thrown, or
        // when neither response branch matches. 0 means success, and a server failure replaces 999
        // with the server's error code.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.registrationResult", false);
        bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", 999);
        
       	// Without a network connection, the defaults are returned and the server is never called.
       	if (SystemUtils.isGenericNetworkConnected(context)) {
        
       		try {
       			RegisterResource wrap = cr.wrap(RegisterResource.class);
       			RegisterResponse response = wrap.register(registration);
       			// This log dereferences the response. A null response throws and
       			// ends in the catch, and the bundle keeps its defaults.
       			Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() +
       					", Message: " + response.getMessage() + ", UserId: " +
       					(response.getProfile() == null ? null : response.getProfile().getUserId()));

       			if (response != null && response.getSuccess()) {

       				// Registration data successfully written on server
       				bundle.putBoolean("ch.bribedex.sphmtb.extra.registrationResult", true);
       				// The user id from the same profile is stored just below.
       				bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", 0);
       				Log.i(TAG, "Account creation SUCCESS");

       				// Get userId from server
       				PrefUtils.setLong(this.context,  R.string.settings_profile_user_id_key, response.getProfile().getUserId());
       			}
       			else if ((response != null) && !response.getSuccess()) {

       				// Something went wrong on the server
       				Log.i(TAG, "Account creation FAILED");
       				// The server's error code replaces the default 999.
       				bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", response.getErrorCode());
       			}
       			else if ((cr != null) && (cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))) {

       				Log.e(TAG, "Access not authorized by server, check your credentials");
       			}
       			else {

       				// Unexpected status
       				Log.e(TAG, "Unexpected status returned " + cr.getStatus());
       			}
       		} catch (Exception e) {           
       			// Unlike the profile operations, an exception here clears no synchronizing flags.
       			// It only leaves the bundle defaults in place.
       			e.printStackTrace();
       		}
       	}
        
        cr.release();
		return bundle;
    }
}
