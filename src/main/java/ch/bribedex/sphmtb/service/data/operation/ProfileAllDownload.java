/*
 * Downloads the user's profile from the server's profile REST endpoint and copies it into shared
 * preferences, as a DataDroid RequestService operation. execute first checks a precondition: an
 * active sync when the request is part of a flow, otherwise a network connection. Then
 * downloadProfile fetches the profile with HTTP Basic credentials read from preferences and hands
 * it to saveProfile, which compares the account level before writing every field. The caller gets
 * a Bundle whose profileResult flag becomes false only when the download or save fails.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.ProfileResource;
import ch.bribedex.sphmtb.io.rest.model.ProfileDownloadResponse;
import ch.bribedex.sphmtb.io.rest.model.ProfileRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * It retrieves all data for 'Profile' from the server.
 */
public class ProfileAllDownload implements RequestService.Operation {

	public static final String TAG = "SPH." + ProfileAllDownload.class.getSimpleName();
	public static final String PART_OF_FLOW_PARAM = "partOfFlow";
	
    /**
     * Replaced with a new Bundle on every execute call, so a previous run's result is not carried
     * into the next one; only execute touches it.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    	
    	bundle = new Bundle();
    	// The result starts as true, and the two abort branches below return it unchanged, so only
    	// a failed downloadProfile turns it false.
    	bundle.putBoolean("ch.bribedex.sphmtb.extra.profileResult", true);
    	
    	// Chooses which precondition applies: a run inside a sync flow needs a valid active sync,
    	// while a standalone run only needs some network connection.
    	boolean partOfFlow = request.getBoolean(PART_OF_FLOW_PARAM);
    	
    	if (partOfFlow && (!SyncUtils.isSyncActiveAndValid (context, false))) {
    		
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}
    	else if ((!partOfFlow) && (!SystemUtils.isGenericNetworkConnected(context))) {
    		
    		Log.e(TAG, "Synchronization procedure aborted!");
    		return bundle;
    	}
    	else {
    	
    		Log.d(TAG, "---> Downloading Profile data...");
    		        
    		// downloadProfile returns false on any exception, and true once saveProfile has run.
    		if (!downloadProfile(context)) {
    		
    			bundle.putBoolean("ch.bribedex.sphmtb.extra.profileResult", false);
    		}
    		
    		// Completion is signalled whether the download succeeded or failed, but not on the
    		// abort paths above.
    		SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllDownload.class.getSimpleName(), 1);
    		
    		return bundle;
    	}
    }
    
    private boolean downloadProfile(Context context) {
    	
    	// By default the operation is not succesfully completed
    	boolean success = false;
    	
    	// This is the same profile endpoint that ProfileAllUpload sends to.
    	ClientResource cr = new ClientResource(EndPoints.getUserEndPoint(context, EndPoints.REST_API_PROFILE));
        
        // Basic authentication: get username and password from shared preferences
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		
		// Unset preferences give empty strings, so the request is still sent, with blank Basic
		// credentials.
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		cr.setChallengeResponse(authentication);
        
		try {
			ProfileResource wrap = cr.wrap(ProfileResource.class);
            ProfileDownloadResponse response = wrap.download();
            Log.d(TAG, "---> New Profile data downloaded");
            
            // A null response or a null profile makes this log line throw a NullPointerException,
            // which lands in the catch below and leaves success false.
            Log.d(TAG, "Valori restituiti: "+response.getProfile().getUserId()
            		+" | "+response.getProfile().getUsername()
            		+" | "+response.getProfile().getEmail()
            		+" | "+response.getProfile().getFirstName()
            		+" | "+response.getProfile().getLastName()
            		+" | "+response.getProfile().getBirthDate()
            		+" | "+response.getProfile().getWeight()
            		+" | "+response.getProfile().getHeight()
            		+" | "+response.getProfile().getGender()
            		+" | "+response.getProfile().getMeasuringSystem()
            		+" | "+response.getProfile().getCountry()
            		+" | "+response.getProfile().getAvatar()
            		+" | "+response.getProfile().getAccountLevel()
            		+" | "+response.getProfile().getAccountExpire()
            		+" | "+response.getProfile().getSettingsTts()
            		+" | "+response.getProfile().getSettingsTtsData()
            		+" | "+response.getProfile().getSettingsTachimeter()
            		+" | "+response.getProfile().getSettingsAutoStop()
            		+" | "+response.getProfile().getSettingsAutoSync());
            
            // saveProfile returns true on every path, so reaching this line means success.
            success = saveProfile(context, response.getProfile());
            
		} catch (Exception e) {
			
			// Any failure clears both the download and upload synchronizing flags in preferences
			// before the method returns false.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			e.printStackTrace();
		} finally {
			// The client resource is released on success and on failure alike.
			cr.release();
		}
		
		return success;
    }
    
    private boolean saveProfile (Context context, ProfileRest profile) {
    	
    	Log.i(TAG, "---> Save downloaded Profile data to shared preferences...");
    	
    	// Check if the account level has changed
   		int accountLevelSP = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
   		int accountLevelDL = profile.getAccountLevel();
   		notifyAccountLevelChangesIfNeeded(context, accountLevelSP, accountLevelDL);
		
   		// Write shared preferences
   		PrefUtils.setLong(context, R.string.settings_profile_user_id_key, profile.getUserId());
   		PrefUtils.setString(context, R.string.settings_profile_account_username_key, profile.getUsername());
   		PrefUtils.setString(context, R.string.settings_profile_account_email_key, profile.getEmail());
   		PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, profile.getFirstName());
   		PrefUtils.setString(context, R.string.settings_profile_user_lastname_key, profile.getLastName());
   		// The birth date passes through StringUtils.formatDateYMDtoDMY before storing, and
   		// ProfileAllUpload applies formatDateDMYtoYMD to reverse it.
   		PrefUtils.setString(context, R.string.settings_profile_user_birthdate_key, StringUtils.formatDateYMDtoDMY(profile.getBirthDate()));
   		PrefUtils.setFloat(context, R.string.settings_profile_user_weight_kg_key, profile.getWeight());
   		PrefUtils.setInt(context, R.string.settings_profile_user_height_cm_key, profile.getHeight());
   		// Gender 1 is male
   		PrefUtils.setBoolean(context, R.string.settings_profile_user_gender_key, profile.getGender() == 1);
   		// Server measuring-system values are shifted down by one for local storage, e.g. server 1
   		// is stored as 0; ProfileAllUpload adds the one back.
   		PrefUtils.setInt(context, R.string.settings_profile_user_measure_units_key, profile.getMeasuringSystem() - 1);
   		PrefUtils.setInt(context, R.string.settings_profile_user_nationality_id_key, profile.getCountry());
   		PrefUtils.setString(context, R.string.settings_profile_user_avatar_url_key, profile.getAvatar());
   		PrefUtils.setInt(context, R.string.settings_profile_user_account_level_key, accountLevelDL);
   		PrefUtils.setLong(context, R.string.settings_profile_user_account_expire_key, profile.getAccountExpire());
   		PrefUtils.setInt(context, R.string.voice_frequency_key, profile.getSettingsTts());
   		// Only the value 1 maps to true; any other server value, such as 2 or 0, is stored as
   		// false.
   		PrefUtils.setBoolean(context, R.string.report_speed_key, profile.getSettingsTtsData() == 1);
   		PrefUtils.setBoolean(context, R.string.settings_show_heart_in_tachimeter_key, profile.getSettingsTachimeter() == 1);
   		PrefUtils.setBoolean(context, R.string.settings_auto_stop_enabled_key, profile.getSettingsAutoStop() == 1);
   		PrefUtils.setBoolean(context, R.string.settings_auto_sync_enabled_key, profile.getSettingsAutoSync() == 1);
		
   		return true;
    }
    
    private void notifyAccountLevelChangesIfNeeded (Context context, int accountLevelSP, int accountLevelDL) {

    	// Example: stored 2 and downloaded 3 writes 1; stored 3 and downloaded 1 writes -1; equal
    	// levels write nothing, so an earlier change flag stays as it was.
    	if (accountLevelDL > accountLevelSP) {
   				
   			// Account level has been increased
   			PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, 1);
   		}
   		else {
   			
    		if (accountLevelDL < accountLevelSP) {
    			
    			// Account level has been decreased
    			PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, -1);
    		}
   		}
    }
}
