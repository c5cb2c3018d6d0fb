/*
 * Gathers the app-wide constants in a holder that cannot be instantiated: notification ids,
 * sentinel values for references and undefined data, time units, input limits, loader and help
 * topic ids, file names, website pages and color resource arrays. Several values are built from
 * others when the class loads, such as the longer time units, the session sample cap and the
 * preview file paths, so changing a base value moves the derived ones too. Per the comments here,
 * some values are stored in the database, so renumbering them would change the meaning of rows
 * already saved.
 */
package ch.bribedex.sphmtb;

/** 
 * This class contain all the constants and static final vars used in the application.
 */
public abstract class Constants {

	// Unique Identification Number for the Notification.
	// We use it on Notification start, and to cancel it.
	public final static int SESSION_RECORDING_NOTIFICATION_PHONE = 1245698321;
	/**
	 * The four notification ids only need to differ from one another, so that starting or
	 * cancelling a phone or wear recording notification never replaces or removes a different one.
	 */
	public final static int SESSION_RECORDING_NOTIFICATION_WEAR = 1241597842;
	public final static int TEST_RECORDING_NOTIFICATION_PHONE = 1569874563;
	public final static int TEST_RECORDING_NOTIFICATION_WEAR = 1563467984;

	// Logcat TAG.
	public static final String TAG = "SPH.";
	// Time of track recording autoresume
	public final static int AUTO_RESUME_TRACK_TIMEOUT_NEVER  = 0;
	public final static int AUTO_RESUME_TRACK_TIMEOUT_ALWAYS = -1;
	// Autoresume behaviour have two different actions when training sessions are complete or not complete at the error.
	public final static boolean AUTORESUME_IN_TRS_COMPLETE = true;
	public final static boolean AUTORESUME_IN_TRS_NOT_COMPLETE = false;
	// Signal states
	public static final int SIGNAL_GONE 		= -1;
	public static final int SIGNAL_OFF 			=  0;
	public static final int SIGNAL_ON 			=  1;
	// Connected external device types
	public static final int EXTERNAL_DEVICE_CONNECTED_HRM 		= 0;
	public static final int EXTERNAL_DEVICE_CONNECTED_CADENCE 	= 1;
	// Special value to indicate that a session has been imported and not recorded
	public static final int IMPORTED_FILE = -1;
	public static final int IMPORTED_NO = 0;
	// Special reference values. Used when no ref have to be saved in the database.
	public static final long _NO_RID = 0L;
	/**
	 * _NO_ID has the same value, -1, as _FORCE_RESYNC below, so a stored -1 cannot tell those two
	 * meanings apart by value alone; _NO_RID is 0, while _DELETED_REF (-2) and _UNSYNC_REF (-3)
	 * are each unique among these markers.
	 */
	public static final long _NO_ID = -1L;
	// Used to mark for forcing resync
	public static final long _FORCE_RESYNC = -1L;
	// Used to mark for deleted objects
	public static final long _DELETED_REF = -2L;
	// Used to mark objects not synced
	public static final long _UNSYNC_REF = -3L;
	// Used to mark one objects as private
	public static int PRIVACY_PUBLIC=0;
	public static int PRIVACY_PRIVATE=1;
	// Used to mark negative boolean db values
	public static final int _NO = 0;
	/**
	 * Booleans kept as integers use 0 for no and 1 for yes, the same numbers PRIVACY_PUBLIC and
	 * PRIVACY_PRIVATE use above.
	 */
	public static final int _YES = 1;
	// Undefined values
	public static final int _UNDEF_NUMBER = 0;
	/**
	 * _UNDEF_NUMBER is 0, so a genuine 0 reads the same as an undefined number.
	 */
	public static final String _UNDEF_STRING = "";
	// Time units
	public static final int ONE_SECOND 	 = 1000;
	/**
	 * ONE_MINUTE, ONE_HOUR and ONE_DAY are milliseconds built from ONE_SECOND = 1000: 60 × 1000 =
	 * 60000, 60 × 60000 = 3600000 and 24 × 3600000 = 86400000. They are int, so int arithmetic
	 * past 2147483647 overflows; ONE_DAY × 25 = 2160000000 already does, so widen to long first.
	 */
	public static final int ONE_MINUTE   = 60000;
	public static final int ONE_HOUR     = 3600000;
	public static final int ONE_DAY      = 86400000;
	/**
	 * The _IN_SEC values count seconds instead, e.g. ONE_HOUR_IN_SEC = 3600 against ONE_HOUR =
	 * 3600000, so mixing the two families is off by a factor of 1000.
	 */
	public static final int ONE_MINUTE_IN_SEC = 60;
	public static final int ONE_HOUR_IN_SEC = 3600;
	public static final int ONE_DAY_IN_SEC = 86400;
	/**
	 * Two hours in seconds: 2 × 3600 = 7200.
	 */
	public static final int MAX_AUTORESUME_SESSION_DELAY = 2*Constants.ONE_HOUR_IN_SEC;
	// Debug file format
	public static final String DEBUG_FILE_CRASH = "SPH_Crash_%s.txt";
	/**
	 * DEBUG_FILE_CRASH above and DEBUG_FILE_RECORDING below carry a %s format placeholder that has
	 * to be filled, for example with String.format, giving one file per value; this name has no
	 * placeholder and always names the same file.
	 */
	public static final String DEBUG_FILE_AUTORESUME = "SPH_Autoresume.txt";
	public static final String DEBUG_FILE_RECORDING = "SPH_Recording_%s.txt";
	// Initialize all units constants.
	public static final int MEASURE_UNIT_METRIC   = 0;
	public static final int MEASURE_UNIT_IMPERIAL = 1;
	// Weather
	public static final int DISTANCE_BETWEEN_WEATHER_REQUESTS = 15000;
	// Charts
	public static final int MAX_DISPLAYED_TRACK_POINTS = 10000;
	/**
	 * The target is half the display cap, 5000 against 10000, so a target-sized set always fits
	 * under the cap.
	 */
	public static final int TARGET_DISPLAYED_TRACK_POINTS = 5000;
	/**
	 * Twice the display cap: 2 × 10000 = 20000 samples.
	 */
	public static final int MAX_LOADED_SESSION_SAMPLES = 2*MAX_DISPLAYED_TRACK_POINTS;
	// Loader IDs for the different SimpleCursorAdapter present in the app.
	// Main List Adapters
	public static final int FRAGMENT_TRAINING_LIST_LOADER = 0;
	/**
	 * Loader ids 0 to 4 must stay distinct among the loaders run by one LoaderManager, because
	 * initLoader with an id already in use hands back the existing loader instead of starting a
	 * new one.
	 */
	public static final int FRAGMENT_TRAINING_RECORD_LOADER = 1;
	public static final int FRAGMENT_TEST_LIST_LOADER = 2;
	// Samples List and Charts
	public static final int FRAGMENT_SAMPLE_LIST_LOADER = 3;
	public static final int FRAGMENT_SAMPLE_CHART_LOADER = 4;
	// GPS update
	public static final int GPS_LISTENER_INTERVAL = 0;
	public static final int GPS_LISTENER_DISTANCE = 0;
	// Layout
	public static final float ALPHA_LOWPASS_FILTER_STD = 0.75F;
	public static final float ALPHA_LOWPASS_FILTER_LIGHT = 0.6F; 
	public static final float ALPHA_LOWPASS_FILTER_HEAVY = 0.9F;
	public static final float MAX_USER_HEIGHT_METRIC   = 240;
	/**
	 * The imperial height limits are the metric ones divided by 30.48: 240 / 30.48 ≈ 7.874016 and
	 * 130 / 30.48 ≈ 4.265092, so a metric limit and its imperial twin must change together.
	 */
	public static final float MAX_USER_HEIGHT_IMPERIAL = 7.874016F;
	public static final float MIN_USER_HEIGHT_METRIC   = 130;
	public static final float MIN_USER_HEIGHT_IMPERIAL = 4.265092F;
	public static final float MAX_USER_WEIGHT_METRIC   = 200;
	/**
	 * The imperial weight limits are the metric ones times about 2.2046: 200 × 2.2046226 ≈
	 * 440.92453 and 40 × 2.2046226 ≈ 88.184906.
	 */
	public static final float MAX_USER_WEIGHT_IMPERIAL = 440.92453F;
	public static final float MIN_USER_WEIGHT_METRIC   = 40;
	public static final float MIN_USER_WEIGHT_IMPERIAL = 88.184906F;	
	public static final int MIN_USER_HEARTRATE = 30;
	public static final int MAX_USER_HEARTRATE = 220;
	public static final float MAX_USER_LACTICACID = 25F;
	public static final float MIN_USER_LACTICACID = 1.0F;
	// Connectivity configurations
	public final static long MAX_NETWORK_AGE_MS = 10*Constants.ONE_MINUTE;
	public final static long MAX_LOCATION_AGE_MS = Constants.ONE_MINUTE;
	// Graphs
	// Smoothing factors for graph points.
	public final static int NO_SMOOTHING_FACTOR = 1;
	public final static int SHORT_SMOOTHING_FACTOR = 3;
	public final static int MEDIUM_SMOOTHING_FACTOR = 5;
	public final static int LONG_SMOOTHING_FACTOR = 7;
	public final static int VERY_LONG_SMOOTHING_FACTOR = 20;
	// Number of checkpoints
	public final static int CALORIES_CHECKPOINTS_NUMBER = 5;
	public final static int DISTANCE_CHECKPOINTS_NUMBER = 5;
	public final static int TIME_CHECKPOINTS_NUMBER = 5;	
	// Effort
	public final static int EFFORT_VERY_LOW = 1;
	public final static int EFFORT_LOW = 2;
	public final static int EFFORT_MEDIUM = 3;
	public final static int EFFORT_HIGH = 4;
	public final static int EFFORT_VERY_HIGH = 5;	
	// Battery level
	public final static int LEVEL_BATTERY_LOW = 15;
	// ALARMS
	public final static int COUNTDOWN_LENGHT_STANDARD = 10;
	public final static int COUNTDOWN_LENGHT_LONG = 60;
	// Training recording sampling rate
	public final static int RECORDING_RATE = 3;
	// Minimum distance from a previous measured point
	public final static int MIN_RECORDING_DISTANCE = 1;
	public final static int MAX_RECORDING_DISTANCE = 75;
	// Speech
	public final static float TEXT_TO_SPEECH_RATE = 1.20F;
	// Max number of equipments
	public final static int EQUIPMENTS_MAX_QUANTITY = 5;
	// FREE storage space - Minimum free space required
	public final static int MIN_FREE_SPACE_REQUIRED = 5;
	// Timing of the history updates, in milliseconds
	public static final long FAST_HISTORY_UPDATE_PERIOD 		= Constants.ONE_SECOND/5;
	// Normal responsiveness
	public static final long NORMAL_HISTORY_UPDATE_PERIOD 		= Constants.ONE_SECOND;
	/**
	 * In milliseconds the history periods are FAST = 1000 / 5 = 200, NORMAL = 1000 and VERY_FAST =
	 * 100, so VERY_FAST runs twice as often as FAST and ten times as often as NORMAL.
	 */
	public static final long VERY_FAST_HISTORY_UPDATE_PERIOD 	= 100;
	// Neutral time difference to consider you are going in the right way.
	public static final int NEUTRAL_TIME_DIFFERENCE_CHALLENGE = 15;
	// Special unknown value for challenge evaluation
	public static final int YOU_UNKNOWN_CHALLENGE = 999;	
	// Values used for challenges evaluations
	public static final int YOU_LOSE_CHALLENGE = 1;
	/**
	 * Results rise from lose 1 to draw 2 to win 3; YOU_UNKNOWN_CHALLENGE (999) lies far outside
	 * that range, so it cannot be mistaken for a result.
	 */
	public static final int YOU_DRAW_CHALLENGE = 2;
	public static final int YOU_WIN_CHALLENGE  = 3;
	public static final String CHANNEL_OPENED_MSG = "channel_opened_msg3";
	// Communication protocols
	public static final int PROTOCOL_UNUSED = 0;
	public static final int PROTOCOL_BLUETOOTH = 1;
	public static final int PROTOCOL_BLUETOOTH_LE = 2;
	public static final int PROTOCOL_ANT_PLUS = 3;
	// ANT+ sensor types
	public static final int ANT_PLUS_NONE_SENSOR = 0;
	public static final int ANT_PLUS_CADENCE_SENSOR = 1;
	public static final int ANT_PLUS_POWER_SENSOR = 2;
	public static final int ANT_PLUS_HEARTRATE_SENSOR = 3;
	// Intent extra name for resuming a session
    public final static String RESUME_SESSION_EXTRA_NAME = "ch.bribedex.sphmtb.RESUME_TRACK";
    // Gravity acceleration (m/s^2)
	public static final float g = 9.8F;
    // URL
    public static final String WEBSITE_PAGE_HOME = "http://www.fitnesstracker.example/";
    public static final String WEBSITE_PAGE_ESHOP = "http://www.fitnesstracker.example/sport/shop/";
    /**
     * Both share page constants end with a slash, so anything appended becomes a new path segment;
     * WEBSITE_PAGE_PREMIUM has no trailing slash.
     */
    public static final String WEBSITE_PAGE_SHARE_PATH =   "http://www.fitnesstracker.example/sport/component/sph/path/";
    public static final String WEBSITE_PAGE_SHARE_SESSION = "http://www.fitnesstracker.example/sport/component/sph/training/";
    public static final String WEBSITE_PAGE_PREMIUM = "http://www.fitnesstracker.example/sport/premium";
    // User avatar files
    public static final String USER_AVATAR_FILENAME = "avatar.png";
    public static final String USER_TEMP_AVATAR_FILENAME = "temp_avatar.png";    
	// Settings and preferences
	public static final String SETTINGS_NAME = "SettingsActivity";
	// Maximum speed (m/s) still considered as no movement
	public final static double MAX_NO_MOVEMENT_SPEED = 0.224;
	// Sport ids
	public final static int SPORT_ID_CYCLING = 1;
	/**
	 * SPORT_ID_MTB is 3, the same number that ConstantsBySport.REST_SPORT_ID holds as a separate
	 * literal.
	 */
	public final static int SPORT_ID_RUNNING = 2;
	public final static int SPORT_ID_MTB = 3;
	/* Help */
	public static final int HELP_MAIN = 0;
	/**
	 * Help topic ids run from 0 to 38 with no gaps or repeats; a new topic takes the next free
	 * number, 39, to stay unique.
	 */
	public static final int HELP_HISTORY = 1;
	public static final int HELP_MAIN_HISTORY = 2;
	public static final int HELP_PATH = 3;
	public static final int HELP_TEST = 4;
	public static final int HELP_SESSION_MODEL = 5;
	public static final int HELP_SUBSESSION_MODEL = 6;
	public static final int HELP_CALENDAR = 7;
	public static final int HELP_SESSION_SUMMARY_WEATHER = 8;
	public static final int HELP_SESSION_SUMMARY_GROUND = 9;
	public static final int HELP_SESSION_SUMMARY_EFFORT = 10;
	public static final int HELP_EQUIPMENT = 11;
	public static final int HELP_TEST_TYPOLOGY = 12;
	public static final int HELP_TEST_TYPE = 13;
	public static final int HELP_TEST_EQUIPMENT = 14;
	public static final int HELP_TEST_DATA = 15;
	public static final int HELP_TEST_PAUSE = 16;
	public static final int HELP_TEST_EXECUTE = 17;
	public static final int HELP_TEST_READONLY = 18;
	public static final int HELP_PATH_SHARE = 19;
	public static final int HELP_SUB_MODEL_NAME = 20;
	public static final int HELP_SUB_MODEL_DESCRIPTION = 21;
	public static final int HELP_SUB_MODEL_TYPE = 22;
	public static final int HELP_SUB_MODEL_DETAILS = 23;
	public static final int HELP_SESS_MODEL_NAME = 24;
	public static final int HELP_SESS_MODEL_SUBSLIST = 25;
	public static final int HELP_EQUIPMENT_NAME = 26;
	public static final int HELP_EQUIPMENT_TESTINDOOR = 27;
	public static final int HELP_EQUIPMENT_CLOTHES = 28;
	public static final int HELP_EQUIPMENT_TOOLTYPE = 29;
	public static final int HELP_EQUIPMENT_TOOLWEIGHT = 30;
	public static final int HELP_EQUIPMENT_WHEELDIAMETER = 31;
	public static final int HELP_EQUIPMENT_ACTIVATION = 32;
	public static final int HELP_EQUIPMENT_DEFAULT = 33;
	public static final int HELP_SCHEDULER_DATE = 34;
	public static final int HELP_SCHEDULER_PATH = 35;
	public static final int HELP_NEARBY_USERS = 36;
	public static final int HELP_SESSION_SUMMARY_SHARE = 37;
	public static final int HELP_SIMULATOR_ELITE = 38;
	// User manual File
	public static final String FILE_USER_MANUAL = "SPH_UserManual.pdf";
    // KML export
	public static final String FILE_KML_EXPORT = "SPH_Session.kml";
	/**
	 * EXTERNAL_FOLDER starts and ends with a slash, so it joins a root directory and a file name
	 * without any extra separators.
	 */
	public static final String EXTERNAL_FOLDER = "/FitnessTracker/";
	// Transfer progress
	public static final int SYNC_PROGRESS_TOTAL = 25;
	/**
	 * The upload and download parts add up to the total: 9 + 16 = 25.
	 */
	public static final int SYNC_PROGRESS_UPL = 9;
	public static final int SYNC_PROGRESS_DWL = 16;
	// Path previews
	public static final String PREVIEW_FILEPATH = "/data/ch.bribedex.sphmtb/files";
	public static final String PREVIEW_FILENAME_SESSION_SMALL = "sessionPreviewSmall_";
	public static final String PREVIEW_FILENAME_SESSION_BIG = "sessionPreviewBig_";
	public static final String PREVIEW_FILENAME_PATH_SMALL = "pathPreviewSmall_";
	public static final String PREVIEW_FILENAME_PATH_BIG = "pathPreviewBig_";
	/**
	 * For example, this evaluates to /data/ch.bribedex.sphmtb/files/sessionPreviewSmall_.
	 */
	public static final String PREVIEW_FILEPATH_SESSION_SMALL = PREVIEW_FILEPATH+"/"+PREVIEW_FILENAME_SESSION_SMALL;
	public static final String PREVIEW_FILEPATH_SESSION_BIG = PREVIEW_FILEPATH+"/"+PREVIEW_FILENAME_SESSION_BIG;
	public static final String PREVIEW_FILEPATH_PATH_SMALL = PREVIEW_FILEPATH+"/"+PREVIEW_FILENAME_PATH_SMALL;
	public static final String PREVIEW_FILEPATH_PATH_BIG = PREVIEW_FILEPATH+"/"+PREVIEW_FILENAME_PATH_BIG;
	
	// Utils - Color modifiers
	public static final int[] colorArray21 = { 
		R.color.arr_Timer1, 
		R.color.arr_Timer2,
		R.color.arr_Timer3,
		R.color.arr_Timer4,
		R.color.arr_Timer5,
		R.color.arr_Timer6,
		R.color.arr_Timer7,
		R.color.arr_Timer8,
		R.color.arr_Timer9,
		R.color.arr_Timer10,
		R.color.arr_Timer11,
		R.color.arr_Timer12,
		R.color.arr_Timer13,
		R.color.arr_Timer14,
		R.color.arr_Timer15,
		R.color.arr_Timer16,
		R.color.arr_Timer17,
		R.color.arr_Timer18,
		R.color.arr_Timer19,
		R.color.arr_Timer20,
		R.color.arr_Timer21 
	};
	/**
	 * colorArray11 is every other entry of colorArray21, Timer1, Timer3 and so on up to Timer21,
	 * giving 11 colours with the same first and last colour.
	 */
	public static final int[] colorArray11 = { 
		R.color.arr_Timer1, 	
		R.color.arr_Timer3,
		R.color.arr_Timer5,
		R.color.arr_Timer7,
		R.color.arr_Timer9,
		R.color.arr_Timer11,
		R.color.arr_Timer13,
		R.color.arr_Timer15,
		R.color.arr_Timer17,
		R.color.arr_Timer19,
		R.color.arr_Timer21 
	};
	public static final int[] colorArray4 = { 
		R.color.arr_Timer1,
		R.color.arr_Timer5,
		R.color.arr_Timer13,
		R.color.arr_Timer21 
	};
	// Green
	public static final int[] colorGreenArray = { 
		R.color.arr_Green1,
		R.color.arr_Green2,
		R.color.arr_Green3,
		R.color.arr_Green4,
		R.color.arr_Green5,
		R.color.arr_Green6,
		R.color.arr_Green7,
		R.color.arr_Green8,
		R.color.arr_Green9,
		R.color.arr_Green10,
		R.color.arr_Green11,
		R.color.arr_Green12,
		R.color.arr_Green13,
		R.color.arr_Green14,
		R.color.arr_Green15,
		R.color.arr_Green16,
		R.color.arr_Green17,
		R.color.arr_Green18,
		R.color.arr_Green19
	};
	// PinkArrays
	public static final int[] colorPinkArray = { 
		R.color.arr_Pink1,
		R.color.arr_Pink2,
		R.color.arr_Pink3,
		R.color.arr_Pink4,
		R.color.arr_Pink5,
		R.color.arr_Pink6,
		R.color.arr_Pink7,
		R.color.arr_Pink8,
		R.color.arr_Pink9,
		R.color.arr_Pink10,
		R.color.arr_Pink11,
		R.color.arr_Pink12,
		R.color.arr_Pink13,
		R.color.arr_Pink14,
		R.color.arr_Pink15,
		R.color.arr_Pink16,
		R.color.arr_Pink17,
		R.color.arr_Pink18,
		R.color.arr_Pink19
	};
	// BlueArray
	public static final int[] colorBlueArray = {
		R.color.arr_Blue1,
		R.color.arr_Blue2,
		R.color.arr_Blue3,
		R.color.arr_Blue4,
		R.color.arr_Blue5,
		R.color.arr_Blue6,
		R.color.arr_Blue7,
		R.color.arr_Blue8,
		R.color.arr_Blue9,
		R.color.arr_Blue10,
		R.color.arr_Blue11,
		R.color.arr_Blue12,
		R.color.arr_Blue13,
		R.color.arr_Blue14,
		R.color.arr_Blue15,
		R.color.arr_Blue16,
		R.color.arr_Blue17,
		R.color.arr_Blue18,
		R.color.arr_Blue19
	};
	// OrangeArray
	public static final int[] colorOrangeArray = {
		R.color.arr_Orange1,
		R.color.arr_Orange2,
		R.color.arr_Orange3,
		R.color.arr_Orange4,
		R.color.arr_Orange5,
		R.color.arr_Orange6,
		R.color.arr_Orange7,
		R.color.arr_Orange8,
		R.color.arr_Orange9,
		R.color.arr_Orange10,
		R.color.arr_Orange11,
		R.color.arr_Orange12,
		R.color.arr_Orange13,
		R.color.arr_Orange14,
		R.color.arr_Orange15,
		R.color.arr_Orange16,
		R.color.arr_Orange17,
		R.color.arr_Orange18,
		R.color.arr_Orange19
	};
	// OrangeArrayInverse
	public static final int[] colorOrangeArrayInverse = {
		R.color.arr_Orange10,
		R.color.arr_Orange9,
		R.color.arr_Orange8,
		R.color.arr_Orange7,
		R.color.arr_Orange6,
		R.color.arr_Orange5,
		R.color.arr_Orange4,
		R.color.arr_Orange3,
		R.color.arr_Orange2,
		R.color.arr_Orange1
	};
	// RedArrays
	public static final int[] colorRedArray = {
		R.color.arr_Red1,
		R.color.arr_Red2,
		R.color.arr_Red3,
		R.color.arr_Red4,
		R.color.arr_Red5,
		R.color.arr_Red6,
		R.color.arr_Red7,
		R.color.arr_Red8,
		R.color.arr_Red9,
		R.color.arr_Red10,
		R.color.arr_Red11,
		R.color.arr_Red12,
		R.color.arr_Red13,
		R.color.arr_Red14,
		R.color.arr_Red15,
		R.color.arr_Red16,
		R.color.arr_Red17,
		R.color.arr_Red18,
		R.color.arr_Red19
	};
	// User account - define different levels of account
	public final static int ACCOUNT_LEVEL_UNKNOWN = -1;
	/**
	 * Known levels rise from BASIC 0 to TRAINER 3; ACCOUNT_LEVEL_UNKNOWN (-1) sorts below all of
	 * them in any numeric comparison.
	 */
	public final static int ACCOUNT_LEVEL_BASIC = 0;
	public final static int ACCOUNT_LEVEL_ADVANCE = 1;
	public final static int ACCOUNT_LEVEL_PRO = 2;
	public final static int ACCOUNT_LEVEL_TRAINER = 3;
	// User account - level changes
	public final static int ACCOUNT_LEVEL_CHANGED_DOWN = -1;
	/**
	 * The change codes follow the sign of the change (down -1, none 0, up 1), while EXPIRED (999)
	 * is set far outside that range.
	 */
	public final static int ACCOUNT_LEVEL_CHANGED_NO = 0;
	public final static int ACCOUNT_LEVEL_CHANGED_UP = 1;
	public final static int ACCOUNT_LEVEL_CHANGED_EXPIRED = 999;

	/**
	 * Because the class is abstract, this protected constructor means only a subclass could ever
	 * create an instance.
	 */
	protected Constants() {}
}
