/*
 * Builds the REST URLs the app calls on its server: a set of String.format templates rooted at
 * REST_BASE_URI, and static generators that fill their slots. Most generators read the logged-in
 * account's username from preferences through PrefUtils and place it in the first %s slot. The
 * download-all generators also add a per-table timestamp stored under a latest_remote_update_*
 * key. The login and version-check URLs take the app version from getAppVersion, which reads
 * versionName through getPackageInfo, trims a trailing character and URL-encodes it. Nothing is
 * cached beyond the constant templates: generators that need the username or timestamps read them
 * from preferences on each call.
 */
package ch.bribedex.sphmtb.io.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 *
 * Rest functions used to connect sphmtb external server
 */

public class EndPoints {

    /**
     * Evaluates to "SPH.EndPoints"; generateLoginEndpoint uses it when logging the app version.
     */
    public static final String TAG = "SPH." + EndPoints.class.getSimpleName();


    /** BASE URI OPTION: Select base server/path to use in endpoints. Read once, from the system property
     * sphmtb.rest.base; without it the maker's server is used.*/
    public static final String REST_BASE_URI 								= 	System.getProperty("sphmtb.rest.base", "https://www.trainer-app.example/sport/en/api/3");


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// ENDPOINT LIST                                                                            ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** IMPORTANT !!!
     *
     * The values count and order of these String variables depends directly to the below functions. */
    public static final String REST_API_LOGIN 						        = 		REST_BASE_URI + "/login?android_mode=1&app_version=%s";
    /**
     * The single %s takes the account username. getUserEndPoint(Context, String) fills exactly
     * that one slot, which suits this template and REST_API_AVATAR below.
     */
    public static final String REST_API_PROFILE						        = 		REST_BASE_URI + "/%s/profile";
    public static final String REST_API_AVATAR						        = 		REST_BASE_URI + "/%s/avatar";
    /**
     * Has no conversion specifiers, so the string is already complete; passing it through
     * String.format would return it unchanged.
     */
    public static final String REST_API_REGISTER 					        = 		REST_BASE_URI + "/register";

    /**
     * The first slot takes the username and the %d slot a whole-number timestamp.
     * generateDownloadAllEquipmentEndpoint feeds it the long stored under
     * latest_remote_update_equipment. A String argument for %d would make String.format throw
     * IllegalFormatConversionException.
     */
    public static final String REST_API_EQUIPMENTALLDOWNLOAD		        = 		REST_BASE_URI + "/%s/objects/equipment?start_time=%d";
    /**
     * The %d slot is the remote id of one equipment item, filled by
     * generateDownloadSingleEquipmentEndpoint.
     */
    public static final String REST_API_EQUIPMENTSINGLEDOWNLOAD				= 		REST_BASE_URI + "/%s/objects/equipment/%d";
    /**
     * Has only the username slot, so its generator formats it with one argument and no Locale.
     */
    public static final String REST_API_EQUIPMENTALLUPLOAD		            = 		REST_BASE_URI + "/%s/objects/equipment";
    /**
     * Same URL shape as the single-download template above, and filled the same way with username
     * and remote id.
     */
    public static final String REST_API_EQUIPMENTSINGLEDELETE	            = 		REST_BASE_URI + "/%s/objects/equipment/%d";

    /**
     * List query for paths; generateDownloadAllPathEndpoint fills start_time from
     * latest_remote_update_path.
     */
    public static final String REST_API_PATHALLDOWNLOAD		                =		REST_BASE_URI + "/%s/objects/path?start_time=%d";
    /**
     * The remote path id goes into the %d slot; the delete template two lines down has the same
     * shape.
     */
    public static final String REST_API_PATHSINGLEDOWNLOAD					= 		REST_BASE_URI + "/%s/objects/path/%d";
    public static final String REST_API_PATHALLUPLOAD		                = 		REST_BASE_URI + "/%s/objects/path";
    public static final String REST_API_PATHSINGLEDELETE	                = 		REST_BASE_URI + "/%s/objects/path/%d";

    /**
     * List query for tests; start_time comes from latest_remote_update_test.
     */
    public static final String REST_API_TESTALLDOWNLOAD		                = 		REST_BASE_URI + "/%s/objects/test?start_time=%d";
    public static final String REST_API_TESTSINGLEDELETE	                = 		REST_BASE_URI + "/%s/objects/test/%d";
    /**
     * Username only, like every *ALLUPLOAD template.
     */
    public static final String REST_API_TESTALLUPLOAD		                = 		REST_BASE_URI + "/%s/objects/test";

    /**
     * List query for session models; start_time comes from latest_remote_update_sessionmodel.
     */
    public static final String REST_API_SESSIONMODELALLDOWNLOAD             =       REST_BASE_URI + "/%s/objects/sessionModel?start_time=%d";
    public static final String REST_API_SESSIONMODELALLUPLOAD		        = 		REST_BASE_URI + "/%s/objects/sessionModel";
    public static final String REST_API_SESSIONMODELSINGLEDELETE	        = 		REST_BASE_URI + "/%s/objects/sessionModel/%d";

    /**
     * List query for subsession models; start_time comes from
     * latest_remote_update_subsessionmodel.
     */
    public static final String REST_API_SUBSESSIONMODELALLDOWNLOAD          =       REST_BASE_URI + "/%s/objects/subsessionModel?start_time=%d";
    public static final String REST_API_SUBSESSIONMODELALLUPLOAD            =       REST_BASE_URI + "/%s/objects/subsessionModel";
    public static final String REST_API_SUBSESSIONMODELSINGLEDELETE         =       REST_BASE_URI + "/%s/objects/subsessionModel/%d";

    /**
     * generateDownloadAllSessionEndpoint uses this verbose=1 form, and
     * generateDownloadAllSessionJustHeadsEndpoint uses the verbose=0 twin on the next line. Both
     * take start_time from latest_remote_update_session.
     */
    public static final String REST_API_SESSIONALLDOWNLOAD                  =       REST_BASE_URI + "/%s/objects/session?start_time=%d&verbose=1";
    public static final String REST_API_SESSIONALLJUSTHEADSDOWNLOAD         =       REST_BASE_URI + "/%s/objects/session?start_time=%d&verbose=0";
    /**
     * The query is already part of the template, so the id sits in the path before "?verbose".
     * generateDownloadSingleSessionEndpoint picks this template or the next one by its justHead_
     * flag.
     */
    public static final String REST_API_SESSIONSINGLEFULLDOWNLOAD           =       REST_BASE_URI + "/%s/objects/session/%d?verbose=1";
    public static final String REST_API_SESSIONSINGLEJUSTHEADSDOWNLOAD      =       REST_BASE_URI + "/%s/objects/session/%d?verbose=0";
    public static final String REST_API_SESSIONALLUPLOAD		            = 		REST_BASE_URI + "/%s/objects/session";
    public static final String REST_API_SESSIONSINGLEDELETE	                = 		REST_BASE_URI + "/%s/objects/session/%d";

    /**
     * Eleven query values plus the username, and all slots are %s.
     * generateUploadLastPositionEndpoint therefore turns every number into a String first. Its
     * argument order must follow the slot order here: recording, lat, lon, hr, speed, power,
     * cadence, distance, time_total, altitude, speed_avg.
     */
    public static final String REST_API_LASTPOSITIONUPLOAD                  =       REST_BASE_URI + "/%s/location?recording=%s&lat=%s&lon=%s&hr=%s&speed=%s&power=%s&cadence=%s&distance=%s&time_total=%s&altitude=%s&speed_avg=%s";

    /**
     * Username only; filled by generateDownloadAllStatisticEndpoint.
     */
    public static final String REST_API_STATISTIC                           =       REST_BASE_URI + "/%s/stats";

    /**
     * Coordinates go in as %s text that generateDownloadAllNearbyUserEndpoint has given a dot
     * decimal separator. Here the query names are lat and lng, while the position upload uses lat
     * and lon.
     */
    public static final String REST_API_NERBYUSER	                        = 		REST_BASE_URI + "/%s/nearbyusers?lat=%s&lng=%s";

    /**
     * Takes the username and a %d timestamp. generateCheckUpdatesEndPoint computes that timestamp
     * from the six stored per-table timestamps.
     */
    public static final String REST_API_CHECKUPDATES                        =       REST_BASE_URI + "/%s/updates/%d";

    /**
     * Has no username slot. All six slots are %s, and generateCheckAppVersionEndpoint URL-encodes
     * each value before formatting.
     */
    public static final String REST_API_CHECKAPPVERSION                     =       REST_BASE_URI + "/checkversion?app_version=%s&os_type=%s&os_version=%s&device_brand=%s&device_model=%s&device_id=%s";

    /**
     * The id slot is %s, so the caller passes the long as text. The destination address goes
     * through Uri.encode first, so characters such as '@' or '+' are percent-encoded rather than
     * read as query syntax.
     */
    public static final String REST_API_SHAREPATH                           =       REST_BASE_URI +  "/%s/share/path/%s?email_dest=%s";
    /**
     * Same three slots as the path share template; filled by generateShareSessionEndpoint.
     */
    public static final String REST_API_SHARESESSION                        =       REST_BASE_URI +  "/%s/share/session/%s?email_dest=%s";

    /**
     * Username only; filled by generateWebsiteEmailRequestEndpoint.
     */
    public static final String REST_API_WEBSITEMAILREQUPLOAD = REST_BASE_URI + "/%s/premium";


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// METHOD ENDPOINTS                                                                         ///
    ////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Generate endpoint for the logged account. */
    public static String getUserEndPoint(Context c, String endpoint) {
        // Formats with the username alone, so it fits only templates with exactly one %s and
        // nothing else. A leftover %d would throw MissingFormatArgumentException. With no account
        // stored, the default "" gives an empty path segment, for example BASE + "//profile".
        return String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));
    }

    /**
     * Generate endpoint for the input since option. The account logged perform only.
     * @param c Context used to retrieve preferences
     * @param endpoint Endpoint template (String.format())
     * @param lastId_ Last Id input
     */
    public static String getUserEndPoint(Context c, String endpoint, long lastId_) {

        // Falls back to "" when no username is stored, which leaves an empty path segment.
        String username = PrefUtils.getString(c, R.string.settings_profile_account_username_key, "");

        // The query is appended to the local copy of the template, so the template must carry no
        // query of its own and must expect a %s then a %d. Example: REST_API_STATISTIC with
        // lastId_ 42 for user "rider1" gives ".../rider1/stats?start_id=42".
        endpoint += "?start_id=%d";

        // Locale.US keeps the %d digits in ASCII whatever the device locale is.
        return String.format(Locale.US, endpoint, username, lastId_);
    }

    /**
     * Generate endpoint for the input since option. The account logged perform only. */
    public static String getUserEndPoint(Context c, String endpoint, long lastId_, int maxRows_) {

        String username = PrefUtils.getString(c, R.string.settings_profile_account_username_key, "");

        // Appends two numeric slots. With lastId_ 42 and maxRows_ 100 the query becomes
        // "?start_id=42&row_limit=100".
        endpoint += "?start_id=%d&row_limit=%d";

        return String.format(Locale.US, endpoint, username, lastId_, maxRows_);
    }

    /**
     * Generate endpoint for the input since option. The id_ must be by itself because that is the main feature to
     * the endpoint. */
    public static String getIdEndPoint(Context c, String endpoint, long id_) {
        // The id is the only argument, so the template's first conversion receives the long. %d
        // prints it; a template that still expects a username in a %s slot would get the id there
        // instead.
        return String.format(Locale.US, endpoint, id_);
    }

    /**
     * Generate endpoint for the input since option. The id_ must be by itself because that is the main feature to
     * the endpoint.
     * @param lastId_ The id value to have incremental objects only */
    public static String getIdEndPoint(Context c, String endpoint, long id_, long lastId_) {
        // After the append the slots are filled in the order id_, then lastId_. Example: a
        // template ending "/%d" with id 7 and lastId_ 30 gives ".../7?start_id=30".
        endpoint += "?start_id=%d";
        return String.format(Locale.US, endpoint, id_, lastId_);
    }

    /**
     * Generate endpoint for the input since option. The id_ must be by itself because that is the main feature to
     * the endpoint. */
    public static String getIdEndPoint(Context c, String endpoint, long id_, long lastId_, int maxRows_) {
        // Three arguments fill the id, start_id and row_limit slots in that order.
        endpoint += "?start_id=%d&row_limit=%d";
        return String.format(Locale.US, endpoint, id_, lastId_, maxRows_);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// INPUT ENDPOINTS                                                                          ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Generate the endpoint for the GetLogin, given the app version. */
    public static String generateLoginEndpoint(Context c) {

        // Comes back with one trailing character trimmed if it holds a letter, URL-encoded, or ""
        // if encoding failed.
        String appVersion = getAppVersion(c);

        Log.i(TAG, "Checking app version: "+appVersion);

        String endpoint = REST_API_LOGIN;

        // Set values to befor the endpoint string
        endpoint = String.format(endpoint, appVersion);

        // The login template has only the app_version slot, so no username is read here.
        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// EQUIPMENT ENDPOINT                                                                       ///
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public static String generateDeleteSingleEquipmentEndpoint(Context c, long equipmentRid_) {
        // Delete and single-download generators follow one pattern: the username from preferences
        // plus the remote id. They format with Locale.US because of the %d slot.
        String endpoint = REST_API_EQUIPMENTSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), equipmentRid_);

        return endpoint;
    }

    public static String generateUploadAllEquipmentEndpoint(Context c) {
        // The upload-all generators pass no Locale, because their template has only a %s slot.
        String endpoint = REST_API_EQUIPMENTALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllEquipmentEndpoint(Context c) {
        // start_time is the stored equipment timestamp. If the key was never written, the default
        // 0 is sent as "start_time=0".
        String endpoint = REST_API_EQUIPMENTALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_equipment, 0));

        return endpoint;
    }

    public static String generateDownloadSingleEquipmentEndpoint(Context c, long equipmentRid_) {
        // Built exactly like the delete URL above, from the download template.
        String endpoint = REST_API_EQUIPMENTSINGLEDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), equipmentRid_);

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// TEST ENDPOINT                                                                            ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeleteSingleTestEndpoint(Context c, long testRid_) {
        // Username plus the remote test id, formatted with Locale.US.
        String endpoint = REST_API_TESTSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), testRid_);

        return endpoint;
    }

    public static String generateUploadAllTestEndpoint(Context c) {
        String endpoint = REST_API_TESTALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllTestEndpoint(Context c) {
        // Reads latest_remote_update_test, the same key generateCheckUpdatesEndPoint reads for
        // tests.
        String endpoint = REST_API_TESTALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_test, 0));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// PATH ENDPOINT                                                                            ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeleteSinglePathEndpoint(Context c, long pathRid_) {
        // Username plus the remote path id.
        String endpoint = REST_API_PATHSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), pathRid_);

        return endpoint;
    }

    public static String generateUploadAllPathEndpoint(Context c) {
        String endpoint = REST_API_PATHALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllPathEndpoint(Context c) {
        // Reads latest_remote_update_path; a missing key sends start_time=0.
        String endpoint = REST_API_PATHALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_path, 0));

        return endpoint;
    }

    public static String generateDownloadSinglePathEndpoint(Context c, long pathRid_) {
        String endpoint = REST_API_PATHSINGLEDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), pathRid_);

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// SUBSESSIONMODEL ENDPOINT                                                                 ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeleteSingleSubsessionModelEndpoint(Context c, long subessionModelRid_) {
        // Username plus the remote subsession model id.
        String endpoint = REST_API_SUBSESSIONMODELSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), subessionModelRid_);

        return endpoint;
    }

    public static String generateUploadAllSubsessionModelEndpoint(Context c) {
        String endpoint = REST_API_SUBSESSIONMODELALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllSubsessionModelEndpoint(Context c) {
        // Reads latest_remote_update_subsessionmodel with a default of 0.
        String endpoint = REST_API_SUBSESSIONMODELALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_subsessionmodel, 0));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// SESSIONMODEL ENDPOINT                                                                    ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeleteSingleSessionModelEndpoint(Context c, long sessionModelRid_) {
        // Username plus the remote session model id.
        String endpoint = REST_API_SESSIONMODELSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), sessionModelRid_);

        return endpoint;
    }

    public static String generateUploadAllSessionModelEndpoint(Context c) {
        String endpoint = REST_API_SESSIONMODELALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllSessionModelEndpoint(Context c) {
        // Reads latest_remote_update_sessionmodel with a default of 0.
        String endpoint = REST_API_SESSIONMODELALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_sessionmodel, 0));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// SESSION ENDPOINT                                                                         ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDeleteSingleSessionEndpoint(Context c, long sessionRid_) {
        // Username plus the remote session id.
        String endpoint = REST_API_SESSIONSINGLEDELETE;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), sessionRid_);

        return endpoint;
    }

    public static String generateUploadAllSessionEndpoint(Context c) {
        String endpoint = REST_API_SESSIONALLUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }

    public static String generateDownloadAllSessionEndpoint(Context c) {
        // Both session-list generators read the same latest_remote_update_session key and differ
        // only in the verbose flag of their template.
        String endpoint = REST_API_SESSIONALLDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_session, 0));

        return endpoint;
    }

    public static String generateDownloadAllSessionJustHeadsEndpoint(Context c) {
        // verbose=0 variant of the list query above, with the same start_time.
        String endpoint = REST_API_SESSIONALLJUSTHEADSDOWNLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(c, R.string.latest_remote_update_session, 0));

        return endpoint;
    }

    public static String generateDownloadSingleSessionEndpoint(Context c, long sessionRid_, boolean justHead_) {

        // The full form is the default, and justHead_ true switches to verbose=0. Example: id 15
        // with justHead_ true gives ".../session/15?verbose=0".
        String endpoint = REST_API_SESSIONSINGLEFULLDOWNLOAD;

        if (justHead_)
            endpoint = REST_API_SESSIONSINGLEJUSTHEADSDOWNLOAD;

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), sessionRid_);

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// STATISTIC ENDPOINT                                                                       ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDownloadAllStatisticEndpoint(Context c) {
        // Username only, with no timestamp or id.
        String endpoint = REST_API_STATISTIC;

        // Set values to befor the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// NERBY USER ENDPOINT                                                                      ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateDownloadAllNearbyUserEndpoint(Context c, double latDop_, double lngDop_) {
        String endpoint = REST_API_NERBYUSER;

        // Workaround for localitation fix in String
        String latStr = String.valueOf(latDop_);
        // Any comma in the text of the latitude is replaced by a dot, so the query keeps a dot as
        // decimal separator; for example 46.5 is sent as "46.5".
        latStr = latStr.replaceAll(",", ".");
        String lngStr = String.valueOf(lngDop_);
        // Same comma-to-dot step for the longitude.
        lngStr = lngStr.replaceAll(",", ".");

        // Set values to befor the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), latStr, lngStr);

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// UPLOAD LASTPOSITION ENDPOINT                                                             ///
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public static String generateUploadLastPositionEndpoint(Context c, boolean isSessionRecord_, double lat_, double lng_, int hr_, float speed_, float power_, int cadence_, float distance_, int duration_, int altitude_, float averageSpeed_) {
        String endpoint = REST_API_LASTPOSITIONUPLOAD;

        // Workaround for recording bool.
        String isRecordingStr = "0";
        // The boolean is sent as "1" when recording and "0" otherwise.
        if (isSessionRecord_)
            isRecordingStr = "1";

        // Workaround for localitation fix in String
        String latStr = String.valueOf(lat_);
        // Each floating value (lat, lng, speed, power, distance, average speed) gets the
        // comma-to-dot step. The int values (hr, cadence, duration, altitude) only pass through
        // String.valueOf, since they have no decimal part.
        latStr = latStr.replaceAll(",", ".");
        String lngStr = String.valueOf(lng_);
        lngStr = lngStr.replaceAll(",", ".");
        String hrStr = String.valueOf(hr_);
        String speedStr = String.valueOf(speed_);
        speedStr = speedStr.replaceAll(",", ".");
        String powerStr = String.valueOf(power_);
        powerStr = powerStr.replaceAll(",", ".");
        String cadenceStr = String.valueOf(cadence_);
        String distanceStr = String.valueOf(distance_);
        distanceStr = distanceStr.replaceAll(",", ".");
        String durationStr = String.valueOf(duration_);
        String altitudeStr = String.valueOf(altitude_);
        String averageSpeedStr = String.valueOf(averageSpeed_);
        averageSpeedStr = averageSpeedStr.replaceAll(",", ".");

        // Set values to befor the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), isRecordingStr, latStr, lngStr, hrStr, speedStr, powerStr, cadenceStr, distanceStr, durationStr, altitudeStr, averageSpeedStr);

        // Example: speed_ 12.5f appears as "speed=12.5", and isSessionRecord_ false as
        // "recording=0".
        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// SHARE PATH ENDPOINT                                                                      ///
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static String generateSharePathEndpoint(Context c, long sharedRid_, String emailDest_) {
        // sharedRid_ is turned into text because the id slot is %s. emailDest_ is encoded for
        // the query.
        String endpoint = REST_API_SHAREPATH;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), String.valueOf(sharedRid_), Uri.encode(emailDest_));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// SHARE SESSION ENDPOINT                                                                   ///
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static String generateShareSessionEndpoint(Context c, long sharedRid_, String emailDest_) {
        // Formatted with no Locale, because all three slots are %s.
        String endpoint = REST_API_SHARESESSION;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), String.valueOf(sharedRid_), Uri.encode(emailDest_));

        // Same result shape as the path share URL, with "session" in place of "path".
        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// WEBSITEMAILREQUPLOAD ENDPOINT                                                            ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateWebsiteEmailRequestEndpoint(Context c) {
        // Username only.
        String endpoint = REST_API_WEBSITEMAILREQUPLOAD;

        // Set values to before the endpoint string
        endpoint = String.format(endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""));

        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// CHECKAPPVERSION ENDPOINT                                                                   ///
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static String generateCheckAppVersionEndpoint(Context c) {

        // This URL carries no username; it describes the app and the device instead.
        String endpoint = REST_API_CHECKAPPVERSION;

        // Retrieve app parameters
        String appVersion = getAppVersion(c);
        // A fixed os_type value, sent as it stands.
        String appOS = "1";
        // The OS release, maker and model come from android.os.Build and may contain spaces, which
        // the encoding below turns into '+'.
        String osVersion = android.os.Build.VERSION.RELEASE;
        String deviceBrand = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        // Per-device identifier read from Settings.Secure.
        String androidId = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Escape String data if needed
        String emptyString = "";

        // URLEncoder.encode with "UTF-8" percent-encodes reserved characters and turns spaces into
        // '+'; for example a model "A 12" is sent as "A+12".
        try {
            appVersion = URLEncoder.encode(appVersion, "UTF-8");
            appOS = URLEncoder.encode(appOS, "UTF-8");
            osVersion = URLEncoder.encode(osVersion, "UTF-8");
            deviceBrand = URLEncoder.encode(deviceBrand, "UTF-8");
            deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
            androidId = URLEncoder.encode(androidId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support. If the exception did occur,
            // callers get "" rather than a partly encoded URL.
            return emptyString;
        }

        // Set values to befor the endpoint string
        endpoint = String.format(endpoint, appVersion, appOS, osVersion, deviceBrand, deviceModel, androidId);

        // The six encoded values fill the template slots in order: version, OS type, OS version,
        // brand, model and id.
        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// CHECKUPDATES ENDPOINT                                                                      ///
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String generateCheckUpdatesEndPoint(Context c) {
        // The oldest of the six tables' timestamps is the start point of the update check.
        String endpoint = REST_API_CHECKUPDATES;

        // Init local tables timestamp array
        long[] localTablesLastUpdateArr = {
                PrefUtils.getLong(c, R.string.latest_remote_update_equipment, 0),
                PrefUtils.getLong(c, R.string.latest_remote_update_test, 0),
                PrefUtils.getLong(c, R.string.latest_remote_update_path, 0),
                PrefUtils.getLong(c, R.string.latest_remote_update_subsessionmodel, 0),
                PrefUtils.getLong(c, R.string.latest_remote_update_sessionmodel, 0),
                PrefUtils.getLong(c, R.string.latest_remote_update_session, 0)

        };

        // Retrieve the older local tables timestamp
        long older_last_update = NumericUtils.findArrayMin(localTablesLastUpdateArr);

        // Set values to befor the endpoint string
        endpoint = String.format(Locale.US, endpoint, PrefUtils.getString(c, R.string.settings_profile_account_username_key, ""), older_last_update);

        // The username fills the first slot and the computed timestamp fills the %d slot,
        // formatted with Locale.US.
        return endpoint;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// ENDPOINT UTILS                                                                           ///
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Get information about the app and generate the package info.
     *
     * @return info!
     */
    private static PackageInfo getPackageInfo(Context c) {

        // Stays null if the package lookup below fails.
        PackageInfo pi = null;
        try {

            // Looks up the app's own package. The GET_ACTIVITIES flag also asks for the activity
            // list, but getAppVersion reads only versionName.
            pi = c.getPackageManager().getPackageInfo(c.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, and the method then returns null.
            e.printStackTrace();
        }
        return pi;
    }

    private static String getAppVersion(Context c) {

        // versionName of the running package, as declared in its manifest.
        String appVersion = getPackageInfo(c).versionName;

        // Remove char (ex: "1.1r" -> "1.1")
        if(appVersion.matches(".*[a-zA-Z].*")) {

            // matches() must cover the whole string, hence the ".*" on both sides: a letter
            // anywhere triggers the trim. length-1 then drops exactly the last character, for
            // example "2.0b" becomes "2.0".
            int length = appVersion.length()-1; // Char length
            appVersion = appVersion.substring(0, length);

        }

        // App Version
        try {
            // Encodes the version for use in a query; "2.0" passes through unchanged, and a space
            // would become '+'.
            appVersion = URLEncoder.encode(appVersion, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the version becomes "", so app_version is sent empty.
            appVersion = "";
        }

        // Callers put this value straight into their templates: the login URL directly, and the
        // version-check URL after one more encoding pass.
        return appVersion;
    }


}
