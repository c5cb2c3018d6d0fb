/*
 * Sends the locally stored profile and app settings to the server's profile REST endpoint, as a
 * DataDroid RequestService operation. execute checks for an active, valid sync. uploadProfile then
 * reads every field from shared preferences, converts the booleans and the measuring system into
 * the server's numeric codes, and posts them with HTTP Basic credentials. Nothing is sent when
 * first name, last name, birth date, weight and height are all empty or zero. A successful
 * response clears the profile-changed flag and sets the Bundle's profileResult flag true; every
 * other outcome leaves it false.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.ProfileResource;
import ch.bribedex.sphmtb.io.rest.model.ProfileReduced;
import ch.bribedex.sphmtb.io.rest.model.ProfileUploadResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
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
 * It uploads all data for 'Profile' on the server.
 */
public class ProfileAllUpload implements RequestService.Operation {

	public static final String TAG = "SPH." + ProfileAllUpload.class.getSimpleName();
    
    /**
     * Shared by execute and uploadProfile: execute creates it for each run, and uploadProfile may
     * set the result to true directly.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    	
    	bundle = new Bundle();
    	// Starts false, unlike in ProfileAllDownload, so an aborted or failed upload reports
    	// false.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.profileResult", false);
    	
    	if (!SyncUtils.isSyncActiveAndValid (context, true)) {
    		
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}
    	else {
    		
    		Log.d(TAG, "---> Uploading Profile...");
    		        
    		// Both branches signal completion; they differ only in whether the result becomes
    		// true.
    		if (!uploadProfile(context)) {
    			
    			SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllUpload.class.getSimpleName(), 1);
    		}
    		else {
    			
    			SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllUpload.class.getSimpleName(), 1);
    			bundle.putBoolean("ch.bribedex.sphmtb.extra.profileResult", true);
    		}
    		
    		return bundle;
    	}
    }
    
    private boolean uploadProfile(Context context) {
    	
    	// By default the operation is not succesfully completed
    	boolean success = false;
    	
    	// Get all profile data from shared preferences
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String email = PrefUtils.getString(context, R.string.settings_profile_account_email_key, "");
		String firstName = PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, "");
		String lastName = PrefUtils.getString(context, R.string.settings_profile_user_lastname_key, "");
		// The stored birth date is converted with formatDateDMYtoYMD, the reverse of the
		// download's conversion, before both the empty check and the request use it.
		String birthDate = StringUtils.formatDateDMYtoYMD(PrefUtils.getString(context, R.string.settings_profile_user_birthdate_key, ""));
		float weight = PrefUtils.getFloat(context, R.string.settings_profile_user_weight_kg_key, 0);
		int height = PrefUtils.getInt(context, R.string.settings_profile_user_height_cm_key, 0);
		// Defaults to true when unset, which maps to gender code 1; false maps to 2, matching the
		// download, which treats only 1 as true.
		boolean genderTemp = PrefUtils.getBoolean(context, R.string.settings_profile_user_gender_key, true);
		int gender;
		if (genderTemp == true) {
			// Male
			gender = 1;
		}
		else {
			// Female
			gender = 2;
		}
		// The stored measuring-system index is shifted up by one for the server, e.g. stored 0 is
		// sent as 1.
		int measuringSystem = PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0) + 1;
		int country = PrefUtils.getInt(context, R.string.settings_profile_user_nationality_id_key, 0);
		// Defaults apply when a preference was never written: 600 for the voice frequency, true
		// for speed reporting, the tachimeter heart and auto sync, and false for auto stop.
		int settingsTts = PrefUtils.getInt(context, R.string.voice_frequency_key, 600);
		boolean settingsTtsDataTemp = PrefUtils.getBoolean(context, R.string.report_speed_key, true);
		int settingsTtsData;
		// Speed reporting and the tachimeter use 1 for true and 2 for false, while auto stop and
		// auto sync below use 1 and 0.
		if (settingsTtsDataTemp == true) {
			settingsTtsData = 1;
		}
		else {
			settingsTtsData = 2;
		}
		boolean settingsTachimeterTemp = PrefUtils.getBoolean(context, R.string.settings_show_heart_in_tachimeter_key, true);
		int settingsTachimeter;
		if (settingsTachimeterTemp == true) {
			settingsTachimeter = 1;
		}
		else {
			settingsTachimeter = 2;
		}
		boolean settingsAutomaticPauseBool = PrefUtils.getBoolean(context, R.string.settings_auto_stop_enabled_key, false);
		int settingsAutomaticPause;
		if (settingsAutomaticPauseBool == true) {
			settingsAutomaticPause = 1;
		}
		else {
			settingsAutomaticPause = 0;
		}
		boolean settingsAutomaticSyncBool = PrefUtils.getBoolean(context, R.string.settings_auto_sync_enabled_key, true);
		int settingsAutomaticSync;
		if (settingsAutomaticSyncBool == true) {
			settingsAutomaticSync = 1;
		}
		else {
			settingsAutomaticSync = 0;
		}
		// The home flag and coordinates are always sent as zero.
		int flag = 0;
		float homeLatitude = (float) 0;
		float homeLongitude = (float) 0;
		
		// measuringSystem - 1 logs the value as stored locally rather than the server code.
		Log.i(TAG, "SharedPref trovate: firstName -> " + firstName + " | lastname -> " + lastName + " | " +
				"birthDate -> " + birthDate + " | measuringSystem -> " + (measuringSystem - 1) + " | " +
				"weight -> " + weight + " | height -> " + height);
		Log.i(TAG, "Profile settings: TTS ->" + settingsTts + " | TTSData -> " + settingsTtsData + 
				" | Tachimeter -> " + settingsTachimeter + " | AutoStop -> " + settingsAutomaticPause +
				" | AutoSync -> " + settingsAutomaticSync);
		
		// Check if there is some data to upload
		if ("".equals(firstName) && "".equals(lastName) && "".equals(birthDate) && (weight == 0) && (height == 0 )) {
			
			// There is no data to upload
			Log.d(TAG, "---> No local Profile data to sync with server");
		}
		else {
			
			// Only reached when at least one of the five checked fields holds data; otherwise
			// success stays false, and execute reports false while still signalling completion.
			ClientResource cr = new ClientResource(EndPoints.getUserEndPoint(context, EndPoints.REST_API_PROFILE));
	        
	        // Basic authentication: get username and password from shared preferences
			String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");			
			// The username comes from the same preference read above and is also sent in the body;
			// an unset password is sent as an empty string.
			ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
			cr.setChallengeResponse(authentication);
	        
			// Create POJO for Profile upload request
	        ProfileReduced request = new ProfileReduced();
	       	        
	        request.setUsername(username);
	        request.setEmail(email);
	        request.setFirstName(firstName);
	        request.setLastName(lastName);
	        request.setBirthDate(birthDate);
	        request.setWeight(weight);
	        request.setHeight(height);
	        request.setGender(gender);
	        request.setMeasuringSystem(measuringSystem);
	        request.setCountry(country);
	        request.setSettingsTts(settingsTts);
	        request.setSettingsTtsData(settingsTtsData);
	        request.setSettingsTachimeter(settingsTachimeter);
	        request.setSettingsAutoStop(settingsAutomaticPause);
	        request.setSettingsAutoSync(settingsAutomaticSync);
	        request.setHomeFlag(flag);
	        request.setHomeLatitude(homeLatitude);
	        request.setHomeLongitude(homeLongitude);
	        
			try {
				ProfileResource wrap = cr.wrap(ProfileResource.class);
	            // A null response, or one whose success is false, falls through to the status
	            // checks below.
	            ProfileUploadResponse response = wrap.upload(request);
	            // The response is logged only when the server returned a body.
	            if (response != null) {
	            	Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() +
	            			", Message: " + response.getMessage());
	            }
	            
	            if (response != null && response.getSuccess()) {
	            	
	            	// Profile data successfully written on server
	            	success = true;
	            	Log.i(TAG, "---> Profile upload SUCCESS");
	            	
	            	// Modified Flag goes back to false (no upload required)
	            	PrefUtils.setBoolean(context, R.string.settings_profile_user_changed_key, false);
	            	// The line above clears settings_profile_user_changed_key to mark local
	            	// changes as uploaded; execute also sets this result true once the method
	            	// returns true.
	            	bundle.putBoolean("ch.bribedex.sphmtb.extra.profileResult", true);
				}
	            else if ((cr != null) && (cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))) {
					
					// The server answered 401 Unauthorized to the stored Basic credentials, and
					// success stays false.
					Log.e(TAG, "---> Access not authorized by server, check your credentials");
				}
				else {
					
					// Unexpected status
					Log.e(TAG, "---> Unexpected status returned " + cr.getStatus());
				}
	            
			} catch (Exception e) {
				
				// As in ProfileAllDownload, an exception clears both synchronizing flags and
				// leaves success false.
				PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
				PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
				e.printStackTrace();
			} finally {
				// Released only in this branch, because the resource is created only when there is
				// data to send.
				cr.release();
			}
		}
		
		// Stays false unless the server confirmed the upload.
		return success;
    }
}
