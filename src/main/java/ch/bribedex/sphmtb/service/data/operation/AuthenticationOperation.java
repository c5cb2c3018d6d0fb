/*
 * Logs in to the server with the username and password stored in app preferences and, when the
 * server accepts them and returns profile data, copies that profile into preferences. The result
 * goes back in a Bundle with a boolean authentication flag and an integer error code; both start
 * as false and 999 and change only when the reply carries a success flag. Login is skipped,
 * keeping those defaults, when either credential is empty or no network is connected.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.LoginResource;
import ch.bribedex.sphmtb.io.rest.model.LoginResponse;
import ch.bribedex.sphmtb.io.rest.model.ProfileRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Check user's credentials with the server
 */
public class AuthenticationOperation implements RequestService.Operation {

  /*
   * Static Fields
   */
  public  static final String TAG = "SPH." + AuthenticationOperation.class.getSimpleName();

  /*
   * Operation Extra
   */
  public  static final String PARAM_WITH_AUTHENTICATE       = "ch.bribedex.sphmtb.extra.authenticate";
  
  
  /*
   * Instance Fields
   */
  private Context context;

  
  @Override
  public Bundle execute(final Context context, final Request request) throws ConnectionException,
      DataException {

    this.context = context;
  
    final Bundle bundle = new Bundle();
    // These defaults are what the caller receives on every path that does not reach the two
    // success-flag branches below: empty credentials, no network, a 401, any other status, or an
    // exception.
    bundle.putBoolean("ch.bribedex.sphmtb.extra.authenticationResult", false);
    bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", 999);  // Authentication default error


    // Read username and password from app settings
    final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
    final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

    // Both values default to empty strings when unset, so a missing username or password counts as
    // not filled and no request is sent.
    if (!username.isEmpty() && !password.isEmpty()) {     // Make sure they were filled

      if (!SystemUtils.isGenericNetworkConnected(context)) {
        Log.e(TAG, "Network non available: login aborted");
      }
      else {

        final ClientResource login = new ClientResource(EndPoints.generateLoginEndpoint(context));  // Login URI
        final ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        // HTTP Basic credentials are attached to the resource before the call, so the login
        // request carries the stored username and password.
        final ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
        login.setChallengeResponse(authentication);

        try {
          // wrap builds a client proxy for the LoginResource interface; calling login on it
          // performs the HTTP request and converts the reply into a LoginResponse.
          final LoginResource loginResource = login.wrap(LoginResource.class);
          final LoginResponse loginResponse = loginResource.login();

          Log.d(TAG, "errorCode: " + loginResponse.getErrorCode() + ", message: " + loginResponse.getMessage());

          // Full success needs the server's success flag and at least one returned record; only
          // then is the profile read and stored. A success flag with zero records is treated as a
          // failed login and passes the server's own error code to the caller.
          if (loginResponse != null && loginResponse.getSuccess() && loginResponse.getDataCount() > 0) {
            Log.i(TAG, "Server login SUCCESS");

            // Store first returned login profile locally
            final ProfileRest userProfileData = loginResponse.getProfile();
            // Each profile field overwrites its preference, username included, so local settings
            // mirror what the server returned.
            PrefUtils.setLong(context, R.string.settings_profile_user_id_key, userProfileData.getUserId());
            PrefUtils.setString(context, R.string.settings_profile_account_username_key, userProfileData.getUsername());
            PrefUtils.setString(context, R.string.settings_profile_account_email_key, userProfileData.getEmail());
            PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, userProfileData.getFirstName());
            PrefUtils.setString(context, R.string.settings_profile_user_lastname_key, userProfileData.getLastName());
            // Store date as dd-mm-yyyy
            PrefUtils.setString(context, R.string.settings_profile_user_birthdate_key, StringUtils.formatDateYMDtoDMY(userProfileData.getBirthDate()));
            PrefUtils.setFloat(context, R.string.settings_profile_user_weight_kg_key, userProfileData.getWeight());
            PrefUtils.setInt(context, R.string.settings_profile_user_height_cm_key, userProfileData.getHeight());
            // Store Gender as boolean (1 is male)
            PrefUtils.setBoolean(context, R.string.settings_profile_user_gender_key, userProfileData.getGender() == 1);
            // The server's measuring system value is shifted down by one before storing, so a
            // server value of 1 is stored as 0 and 2 as 1.
            PrefUtils.setInt(context, R.string.settings_profile_user_measure_units_key, userProfileData.getMeasuringSystem() - 1);
            PrefUtils.setInt(context, R.string.settings_profile_user_nationality_id_key, userProfileData.getCountry());
            PrefUtils.setString(context, R.string.settings_profile_user_avatar_url_key, userProfileData.getAvatar());
            PrefUtils.setInt(context, R.string.settings_profile_user_account_level_key, userProfileData.getAccountLevel());
            PrefUtils.setLong(context, R.string.settings_profile_user_account_expire_key, userProfileData.getAccountExpire());
            bundle.putBoolean("ch.bribedex.sphmtb.extra.authenticationResult", true);
            bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", 0);  // OK
          }
          else if (loginResponse != null && loginResponse.getSuccess()) {
            Log.i(TAG, "Server login FAILED");

            bundle.putBoolean("ch.bribedex.sphmtb.extra.authenticationResult", false);
            bundle.putInt("ch.bribedex.sphmtb.extra.errorCodeResult", loginResponse.getErrorCode());  // Error code from Server
          }
          else if (login != null && login.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
            Log.e(TAG, "Access not authorized by server, check your credentials");
          }
          else {
            Log.e(TAG, "Unexpected status returned " + login.getStatus()); 
          }
        }
        catch (Exception e) {
          // Any failure during the call is only printed. The bundle keeps the values it had when
          // the exception occurred, normally false and 999, even if some profile preferences were
          // already written.
          e.printStackTrace();
        }
        finally {
          // Releases the client resource on every outcome of the try, whether the call succeeded
          // or threw.
          login.release();
        }
      }
    }
    else {
      Log.d(TAG, "Empty username or password: login aborted");
    }

    return bundle;
  }
}
