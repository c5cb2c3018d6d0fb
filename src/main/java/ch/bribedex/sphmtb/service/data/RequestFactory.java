package ch.bribedex.sphmtb.service.data;

import com.foxykeep.datadroid.requestmanager.Request;

public final class RequestFactory {

    /**
     * The tag is the prefix plus the simple class name, so it reads "SPH.RequestFactory"; renaming
     * the class changes the tag with it.
     */
    public static final String TAG = "SPH." + RequestFactory.class.getSimpleName();

    // Request types
    public static final int REQUEST_TYPE_AUTHENTICATION = 0;
    /**
     * Registration carries no extras, so its type code is all that identifies it.
     */
    public static final int REQUEST_TYPE_REGISTRATION = 1;
    /**
     * Type codes are grouped by hundreds: 1xx uploads local data, 2xx downloads, 3xx deletes a
     * single item, and codes below 100 cover registration, authentication and version checks. The
     * type alone tells one request from another, so every value must stay unique across the whole
     * class.
     */
    public static final int REQUEST_TYPE_PROFILE_UPLOAD = 101;
    public static final int REQUEST_TYPE_AVATAR_UPLOAD = 102;
    public static final int REQUEST_TYPE_EQUIPMENT_UPLOAD_ALL = 103;
    public static final int REQUEST_TYPE_TEST_UPLOAD_ALL = 104;
    public static final int REQUEST_TYPE_PATH_UPLOAD_ALL = 105;
    public static final int REQUEST_TYPE_PATH_UPLOAD_ORPHANS = 106;
    public static final int REQUEST_TYPE_SUBSESSIONMODEL_UPLOAD_ALL = 107;
    public static final int REQUEST_TYPE_SESSIONMODEL_UPLOAD_ALL = 108;
    public static final int REQUEST_TYPE_SESSION_UPLOAD_ALL = 109;
    public static final int REQUEST_TYPE_LAST_POSITION_UPLOAD = 110;
    public static final int REQUEST_TYPE_EQUIPMENT_UPLOAD_ORPHANS = 111;
    public static final int REQUEST_TYPE_SESSION_UPLOAD_ORPHANS = 112;
    public static final int REQUEST_TYPE_WEBSITEMAIL_UPLOAD = 113;
    public static final int REQUEST_TYPE_OBJECTSHARING_UPLOAD = 114;
    public static final int REQUEST_TYPE_PROFILE_DOWNLOAD = 201;
    public static final int REQUEST_TYPE_AVATAR_DOWNLOAD = 202;
    /**
     * Statistic (212) and all-updates (200) are declared out of numeric order. A new download code
     * must skip every value from 200 to 217, which are all taken, rather than follow the last line
     * in the list.
     */
    public static final int REQUEST_TYPE_STATISTIC_DOWNLOAD = 212;
    public static final int REQUEST_TYPE_ALL_UPDATES_DOWNLOAD = 200;
    public static final int REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ALL = 203;
    public static final int REQUEST_TYPE_TEST_DOWNLOAD_ALL = 204;
    public static final int REQUEST_TYPE_PATH_DOWNLOAD_ALL = 205;
    public static final int REQUEST_TYPE_SUBSESSIONMODEL_DOWNLOAD_ALL = 206;
    public static final int REQUEST_TYPE_SESSIONMODEL_DOWNLOAD_ALL = 207;
    public static final int REQUEST_TYPE_SESSION_DOWNLOAD_ALL = 208;
    public static final int REQUEST_TYPE_PATH_DOWNLOAD_ORPHANS = 209;
    public static final int REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ORPHANS = 210;
    public static final int REQUEST_TYPE_SESSION_DOWNLOAD_ORPHANS = 211;
    public static final int REQUEST_TYPE_SESSION_DOWNLOAD_SINGLE = 213;
    public static final int REQUEST_TYPE_WEATHER_DOWNLOAD = 214;
    public static final int REQUEST_TYPE_PATHPREVIEW_DOWNLOAD = 215;
    public static final int REQUEST_TYPE_SESSIONPREVIEW_DOWNLOAD = 216;
    public static final int REQUEST_TYPE_NEARBYUSERS_DOWNLOAD = 217;
    /**
     * This code belongs with the values below 100 even though it is declared among the downloads.
     * Only its value identifies it, not where it sits in the list.
     */
    public static final int REQUEST_TYPE_CHECK_VERSION = 2;
    /**
     * Each 3xx code pairs with a delete factory below that stores the item id under its own id
     * extra.
     */
    public static final int REQUEST_TYPE_EQUIPMENT_DELETE_SINGLE = 301;
    public static final int REQUEST_TYPE_TEST_DELETE_SINGLE = 302;
    public static final int REQUEST_TYPE_PATH_DELETE_SINGLE = 303;
    public static final int REQUEST_TYPE_SUBSESSIONMODEL_DELETE_SINGLE = 304;
    public static final int REQUEST_TYPE_SESSIONMODEL_DELETE_SINGLE = 305;
    public static final int REQUEST_TYPE_SESSION_DELETE_SINGLE = 306;

    //Request input extras
    public static final String BUNDLE_EXTRA_EQUIPMENT_ID = "ch.bribedex.sphmtb.extra.equipmentId";
    /**
     * Every key shares the package prefix, so it cannot clash with keys from elsewhere in the same
     * bundle. Each string must still differ from every other key here, input or result, or one
     * value would overwrite another.
     */
    public static final String BUNDLE_EXTRA_TEST_ID = "ch.bribedex.sphmtb.extra.testId";
    public static final String BUNDLE_EXTRA_PATH_ID = "ch.bribedex.sphmtb.extra.pathId";
    public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_ID = "ch.bribedex.sphmtb.extra.subsessionModelId";
    public static final String BUNDLE_EXTRA_SESSIONMODEL_ID = "ch.bribedex.sphmtb.extra.sessionModelId";
    public static final String BUNDLE_EXTRA_SESSION_ID = "ch.bribedex.sphmtb.extra.sessionId";
    public static final String BUNDLE_EXTRA_TESTSAMPLE_ID = "ch.bribedex.sphmtb.extra.testSampleId";
    public static final String BUNDLE_EXTRA_SAMPLE_ID = "ch.bribedex.sphmtb.extra.sampleId";
    public static final String BUNDLE_EXTRA_TEST_RID = "ch.bribedex.sphmtb.extra.testRid";
    public static final String BUNDLE_EXTRA_SESSION_RID = "ch.bribedex.sphmtb.extra.sessionRid";
    public static final String BUNDLE_EXTRA_SAMPLE_RID = "ch.bribedex.sphmtb.extra.sampleRid";
    public static final String BUNDLE_EXTRA_LID = "ch.bribedex.sphmtb.extra.localId";
    public static final String BUNDLE_EXTRA_RID = "ch.bribedex.sphmtb.extra.remoteId";
    public static final String BUNDLE_EXTRA_SHARED_TYPE = "ch.bribedex.sphmtb.extra.sharedType";
    public static final String BUNDLE_EXTRA_SHARED_RID = "ch.bribedex.sphmtb.extra.sharedRid";
    public static final String BUNDLE_EXTRA_SHARED_EMAIL = "ch.bribedex.sphmtb.extra.sharedEmail";

    // Response bundle key

    public static final String BUNDLE_EXTRA_REGISTRATION_RESULT = "ch.bribedex.sphmtb.extra.registrationResult";
    /**
     * Result keys mark where a finished request's data sits in the returned bundle. The side that
     * fills it and the side that reads it must use the same constant.
     */
    public static final String BUNDLE_EXTRA_AUTHENTICATION_RESULT = "ch.bribedex.sphmtb.extra.authenticationResult";
    public static final String BUNDLE_EXTRA_AVATAR_RESULT = "ch.bribedex.sphmtb.extra.avatarResult";
    public static final String BUNDLE_EXTRA_EQUIPMENT_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.equipmentUploadResult";
    public static final String BUNDLE_EXTRA_EQUIPMENT_DELETE_RESULT = "ch.bribedex.sphmtb.extra.equipmentDeleteResult";
    public static final String BUNDLE_EXTRA_EQUIPMENT_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.equipmentDownloadResult";
    public static final String BUNDLE_EXTRA_TEST_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.testUploadResult";
    public static final String BUNDLE_EXTRA_TEST_DELETE_RESULT = "ch.bribedex.sphmtb.extra.testDeleteResult";
    public static final String BUNDLE_EXTRA_TEST_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.testDownloadResult";
    public static final String BUNDLE_EXTRA_PATH_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.pathUploadResult";
    public static final String BUNDLE_EXTRA_PATH_DELETE_RESULT = "ch.bribedex.sphmtb.extra.pathDeleteResult";
    public static final String BUNDLE_EXTRA_PATH_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.pathDownloadResult";
    public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.subsessionModelUploadResult";
    public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_DELETE_RESULT = "ch.bribedex.sphmtb.extra.subsessionModelDeleteResult";
    public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.subsessionModelDownloadResult";
    public static final String BUNDLE_EXTRA_SESSIONMODEL_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.sessionModelUploadResult";
    public static final String BUNDLE_EXTRA_SESSIONMODEL_DELETE_RESULT = "ch.bribedex.sphmtb.extra.sessionModelDeleteResult";
    public static final String BUNDLE_EXTRA_SESSIONMODEL_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.sessionModelDownloadResult";
    public static final String BUNDLE_EXTRA_SESSION_UPLOAD_RESULT = "ch.bribedex.sphmtb.extra.sessionUploadResult";
    public static final String BUNDLE_EXTRA_SESSION_DELETE_RESULT = "ch.bribedex.sphmtb.extra.sessionDeleteResult";
    public static final String BUNDLE_EXTRA_SESSION_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.sessionDownloadResult";
    public static final String BUNDLE_EXTRA_WEATHERFORECAST_DOWNLOAD_RESULT = "ch.bribedex.sphmtb.extra.weatherForecastDownloadResult";
    public static final String BUNDLE_EXTRA_TESTSAMPLES_RESULT = "ch.bribedex.sphmtb.extra.testSamplesResult";
    public static final String BUNDLE_EXTRA_LASTPOSITION_RESULT = "ch.bribedex.sphmtb.extra.lastPositionResult";
    public static final String BUNDLE_EXTRA_PARAMS_RESULT = "ch.bribedex.sphmtb.extra.paramsResult";
    public static final String BUNDLE_EXTRA_PATH_PREVIEW_RESULT = "ch.bribedex.sphmtb.extra.pathPreviewResult";
    public static final String BUNDLE_EXTRA_SESSION_PREVIEW_RESULT = "ch.bribedex.sphmtb.extra.sessionPreviewResult";
    public static final String BUNDLE_EXTRA_SAMPLES_RESULT = "ch.bribedex.sphmtb.extra.samplesResult";
    public static final String BUNDLE_EXTRA_ERRORCODE_RESULT = "ch.bribedex.sphmtb.extra.errorCodeResult";
    public static final String BUNDLE_EXTRA_PROFILE_RESULT = "ch.bribedex.sphmtb.extra.profileResult";
    public static final String BUNDLE_EXTRA_WEBSITEMAILREQ_RESULT = "ch.bribedex.sphmtb.extra.websiteMailResult";
    public static final String BUNDLE_EXTRA_NEARBYUSER_RESULT = "ch.bribedex.sphmtb.extra.nearbyUserResult";
    public static final String BUNDLE_EXTRA_SHAREOBJECT_RESULT = "ch.bribedex.sphmtb.extra.shareObjectResult";
    public static final String BUNDLE_EXTRA_STATISTIC_RESULT = "ch.bribedex.sphmtb.extra.statisticResult";
    public static final String BUNDLE_EXTRA_CHECKVERSION_RESULT = "ch.bribedex.sphmtb.extra.checkVersionResult";
    public static final String BUNDLE_EXTRA_ALTITUDE_CORRECTION_RESULT = "ch.bribedex.sphmtb.extra.altitudeCorrectionResult";
    public static final String BUNDLE_EXTRA_SERVER_UPDATES_RESULT = "ch.bribedex.sphmtb.extra.serverUpdatesResult";
    
    /**
     * The class holds only constants and static factories, so the private constructor keeps anyone
     * from creating an instance.
     */
    private RequestFactory() {
    }

    /**
     * Creates an {@link Request} that will authenticate this device.
     * 
     * @param withAuthenticate
     *            Value passed to the request under the authenticate extra.
     * @return An {@link Request} ready to be executed.
     */
    public static Request authenticationRequest(boolean withAuthenticate) {
        Request request = new Request(REQUEST_TYPE_AUTHENTICATION);
        // This key is written inline instead of as a constant, so whatever reads the flag must use
        // exactly this literal and read it as a boolean.
        request.put("ch.bribedex.sphmtb.extra.authenticate", withAuthenticate);
        // Every factory in this class enables the memory cache, so a new factory should do the
        // same to behave like the others.
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will register this device to the
     * server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request registrationRequest() {
        Request request = new Request(REQUEST_TYPE_REGISTRATION);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload profile to the
     * server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request profileUpload() {
        // Like most factories here, this request holds only its type and no extras.
        Request request = new Request(REQUEST_TYPE_PROFILE_UPLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download profile from the
     * server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request profileDownload() {
        Request request = new Request(REQUEST_TYPE_PROFILE_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload the avatar to the
     * server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request avatarUpload() {
        Request request = new Request(REQUEST_TYPE_AVATAR_UPLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download the avatar from the
     * server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request avatarDownload() {
        Request request = new Request(REQUEST_TYPE_AVATAR_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download statistic from
     * the server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request statisticDownload() {
        Request request = new Request(REQUEST_TYPE_STATISTIC_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload last position to
     * the server.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request lastPostitionUpload() {
        Request request = new Request(REQUEST_TYPE_LAST_POSITION_UPLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will check server for new updates on user
     * data.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request checkServerUpdates() {
        // The method name differs from its type constant. To find where this request is handled,
        // search for REQUEST_TYPE_ALL_UPDATES_DOWNLOAD.
        Request request = new Request(REQUEST_TYPE_ALL_UPDATES_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all user equipment.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllEquipment() {
        Request request = new Request(REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download orphaned user equipment.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadOrphanedEquipment() {
        Request request = new Request(REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all tests.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllTest() {
        Request request = new Request(REQUEST_TYPE_TEST_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all path.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllPath() {
        Request request = new Request(REQUEST_TYPE_PATH_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download orphaned path.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadOrphanedPath() {
        Request request = new Request(REQUEST_TYPE_PATH_DOWNLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all subsessionmodel.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllSubsessionModel() {
        Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all sessionmodel.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllSessionModel() {
        Request request = new Request(REQUEST_TYPE_SESSIONMODEL_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download all session.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadAllSession() {
        Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download orphaned session.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadOrphanedSession() {
        Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a user equipment.
     * 
     * @param equipmentId
     *            The id of the equipment to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSingleEquipment(long equipmentId) {
        Request request = new Request(REQUEST_TYPE_EQUIPMENT_DELETE_SINGLE);
        // The id is stored as a long and must be read back as a long with the same key. Reading it
        // as an int would not return the stored value.
        request.put(BUNDLE_EXTRA_EQUIPMENT_ID, equipmentId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all user equipment.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllEquipment() {
        Request request = new Request(REQUEST_TYPE_EQUIPMENT_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload orphaned user equipment.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadOrphansEquipment() {
        Request request = new Request(REQUEST_TYPE_EQUIPMENT_UPLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a test.
     * 
     * @param testId
     *            The id of the test to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSingleTest(long testId) {
        Request request = new Request(REQUEST_TYPE_TEST_DELETE_SINGLE);
        // Same rule as the equipment delete: a long under the test id key.
        request.put(BUNDLE_EXTRA_TEST_ID, testId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all tests.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllTest() {
        Request request = new Request(REQUEST_TYPE_TEST_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a path.
     * 
     * @param pathId
     *            The id of the path to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSinglePath(long pathId) {
        Request request = new Request(REQUEST_TYPE_PATH_DELETE_SINGLE);
        // The path id is stored as a long under the path id key, not under the generic local or
        // remote id keys.
        request.put(BUNDLE_EXTRA_PATH_ID, pathId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all path.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllPath() {
        Request request = new Request(REQUEST_TYPE_PATH_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload orphaned path.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadOrphansPath() {
        Request request = new Request(REQUEST_TYPE_PATH_UPLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a subsessionmodel.
     * 
     * @param subsessionModelId
     *            The id of the subsessionmodel to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSingleSubsessionModel(long subsessionModelId) {
        Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_DELETE_SINGLE);
        // The subsession model id is stored as a long under its own key; the matching type is 304.
        request.put(BUNDLE_EXTRA_SUBSESSIONMODEL_ID, subsessionModelId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all subsessionmodel.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllSubsessionModel() {
        Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a sessionmodel.
     * 
     * @param sessionModelId
     *            The id of the sessionmodel to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSingleSessionModel(long sessionModelId) {
        Request request = new Request(REQUEST_TYPE_SESSIONMODEL_DELETE_SINGLE);
        // The session model id is stored as a long under its own key; the matching type is 305.
        request.put(BUNDLE_EXTRA_SESSIONMODEL_ID, sessionModelId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all sessionmodel.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllSessionModel() {
        Request request = new Request(REQUEST_TYPE_SESSIONMODEL_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that deletes a session.
     * 
     * @param sessionId
     *            The id of the session to delete.
     * @return An {@link Request} ready to be executed.
     */
    public static Request deleteSingleSession(long sessionId) {
        Request request = new Request(REQUEST_TYPE_SESSION_DELETE_SINGLE);
        // The session id is stored as a long under the session id key, not the session remote id
        // key; the matching type is 306.
        request.put(BUNDLE_EXTRA_SESSION_ID, sessionId);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload all session.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadAllSession() {
        Request request = new Request(REQUEST_TYPE_SESSION_UPLOAD_ALL);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload orphaned session.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadOrphansSession() {
        Request request = new Request(REQUEST_TYPE_SESSION_UPLOAD_ORPHANS);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download a single session.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadSingleSession() {
        Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_SINGLE);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download weather forecast.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadWeatherForecast() {
        Request request = new Request(REQUEST_TYPE_WEATHER_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download path preview.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadPathPreview() {
        Request request = new Request(REQUEST_TYPE_PATHPREVIEW_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download session preview.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadSessionPreview() {
        Request request = new Request(REQUEST_TYPE_SESSIONPREVIEW_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will check application version.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request checkAppVersion() {
        Request request = new Request(REQUEST_TYPE_CHECK_VERSION);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload an email for website.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadWebsiteEmailRequest() {
        Request request = new Request(REQUEST_TYPE_WEBSITEMAIL_UPLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will download nearby users.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request downloadNearbyUsersRequest() {
        Request request = new Request(REQUEST_TYPE_NEARBYUSERS_DOWNLOAD);
        request.setMemoryCacheEnabled(true);
        return request;
    }

    /**
     * Creates an {@link Request} that will upload a shared object.
     * 
     * @return An {@link Request} ready to be executed.
     */
    public static Request uploadObjectSharingRequest(int objectType, long sharedRid, String mailDest) {
        // This is the only upload factory that takes parameters; every other upload carries
        // nothing but its type.
        Request request = new Request(REQUEST_TYPE_OBJECTSHARING_UPLOAD);
        // The three values go in as an int, a long and a String under the shared type, rid and
        // email keys. A reader must use those keys with the same types, so changing a parameter
        // type here needs the same change where it is read.
        request.put(BUNDLE_EXTRA_SHARED_TYPE, objectType);
        request.put(BUNDLE_EXTRA_SHARED_RID, sharedRid);
        // No check is made on the address here, so an empty or null value goes into the request
        // unchanged.
        request.put(BUNDLE_EXTRA_SHARED_EMAIL, mailDest);
        request.setMemoryCacheEnabled(true);
        return request;
    }
}
