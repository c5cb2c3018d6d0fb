/*
 * Schema contract for the sessions table, the widest here at 61 columns: table and backup names,
 * content URI, MIME types, column names, parallel type codes and the CREATE TABLE text. The
 * columns run from identity and planning values (start and stop times, weights, effort, training
 * and model references), through summary columns named as min, max, average or total measurements,
 * to bookkeeping flags. They end with two first/last id pairs. Any new column must go into
 * COLUMNS, COLUMN_TYPES and CREATE_TABLE at the same position, or every later index shifts out of
 * step.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionsColumns extends BaseColumns {
	static final String TABLE_NAME = "sessions";
	/**
	 * Interface fields are implicitly public, so TABLE_NAME and TABLE_NAME_BACKUP ("sessions_bu")
	 * can be reached from any package despite the missing modifier.
	 */
	static final String TABLE_NAME_BACKUP = "sessions_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	/**
	 * The first type is for a cursor over many session rows, the second for one row.
	 */
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.session";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.session";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, SessionsColumns.RID, SessionsColumns.SYNCTIME,
		SessionsColumns.STARTREAL, SessionsColumns.STARTSCHEDULED, SessionsColumns.STOPREAL,
		SessionsColumns.EXECUTED, SessionsColumns.WEIGHTAFTER, SessionsColumns.WEIGHTBEFORE,
		SessionsColumns.EFFORTESTIMATION, SessionsColumns.EFFORTREAL, SessionsColumns.TRAININGLOAD,
		SessionsColumns.TRAININGID, SessionsColumns.TRAININGCLONETIME, SessionsColumns.TRAININGRELATIVEDISTANCE,
		SessionsColumns.SESSIONNAME, SessionsColumns.SESSIONTYPE, SessionsColumns.SESSIONTARGET,
		SessionsColumns.SESSIONMODELID, SessionsColumns.AUTOMATIC, SessionsColumns.EQUIPMENTID,
		SessionsColumns.TIMEMOVING, SessionsColumns.TIMETOTAL, SessionsColumns.DISTANCETOTAL,
		SessionsColumns.LATITUDEMIN, SessionsColumns.LATITUDEMAX, SessionsColumns.LONGITUDEMIN,
		SessionsColumns.LONGITUDEMAX, SessionsColumns.SPEEDAVERAGE, SessionsColumns.SPEEDMAX,
		SessionsColumns.CADENCEAVERAGE, SessionsColumns.CALORIESTOTAL, SessionsColumns.HEARTRATEMIN,
		SessionsColumns.HEARTRATEMAX, SessionsColumns.HEARTRATEAVERAGE, SessionsColumns.POWERMIN,
		SessionsColumns.POWERMAX, SessionsColumns.POWERAVERAGE, SessionsColumns.ENERGYTOTAL,
		SessionsColumns.ELEVATIONMIN, SessionsColumns.ELEVATIONMAX, SessionsColumns.ELEVATIONTOTAL,
		SessionsColumns.SLOPEMIN, SessionsColumns.SLOPEMAX, SessionsColumns.TEMPERATUREAVG,
		SessionsColumns.WINDPOWERAVG, SessionsColumns.WINDDIRECTIONAVG, SessionsColumns.SAMPLESCOUNT,
		SessionsColumns.PATHID, SessionsColumns.GHOSTID, SessionsColumns.GHOSTRESULT,
		SessionsColumns.GROUNDTYPE, SessionsColumns.WEATHERTYPE, SessionsColumns.TOBEDELETED,
		SessionsColumns.SYNCPOSTEXEC, SessionsColumns.PRIVACY, SessionsColumns.IMPORTED,
		SessionsColumns.FIRSTIDSAM, SessionsColumns.LASTIDSAM, SessionsColumns.FIRSTIDSUB,
		SessionsColumns.LASTIDSUB
	};
	
	/**
	 * 61 codes, three per line plus a final one. Worked check: index 15 is SESSIONNAME and the
	 * sixth line opens with STRING_TYPE_ID. Index 18 is SESSIONMODELID, a LONG.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
		ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String SYNCTIME = "synctime";
	public static final String STARTREAL = "start_real";
	public static final String STARTSCHEDULED = "start_scheduled";
	public static final String STOPREAL = "stop_real";
	/**
	 * executed is an INT code in an INTEGER column, and nothing in this schema limits it to 0 or
	 * 1.
	 */
	public static final String EXECUTED = "executed";
	public static final String WEIGHTAFTER = "weight_after";
	public static final String WEIGHTBEFORE = "weight_before";
	public static final String EFFORTESTIMATION = "effort_estimation";
	public static final String EFFORTREAL = "effort_real";
	public static final String TRAININGLOAD = "training_load";
	public static final String TRAININGID = "training_id";
	/**
	 * training_clone_time is LONG, while training_id and training_relative_distance are INT, as
	 * the fifth line of COLUMN_TYPES shows.
	 */
	public static final String TRAININGCLONETIME = "training_clone_time";
	public static final String TRAININGRELATIVEDISTANCE = "training_relative_distance";
	/**
	 * session_name is the table's only STRING column.
	 */
	public static final String SESSIONNAME = "session_name";
	public static final String SESSIONTYPE = "session_type";
	public static final String SESSIONTARGET = "session_target";
	/**
	 * session_model_id is a LONG code, as are equipment_id, path_id and ghost_id further down.
	 */
	public static final String SESSIONMODELID = "session_model_id";
	public static final String AUTOMATIC = "automatic";
	public static final String EQUIPMENTID = "equipment_id";
	public static final String TIMEMOVING = "time_moving";
	/**
	 * time_moving and time_total are LONG codes in INTEGER columns, while distance_total is FLOAT.
	 */
	public static final String TIMETOTAL = "time_total";
	public static final String DISTANCETOTAL = "distance_total";
	/**
	 * The four latitude and longitude bounds are the only DOUBLE codes. SQLite stores their FLOAT
	 * columns as 8-byte REAL, so storage loses no precision.
	 */
	public static final String LATITUDEMIN = "latitude_min";
	public static final String LATITUDEMAX = "latitude_max";
	public static final String LONGITUDEMIN = "longitude_min";
	public static final String LONGITUDEMAX = "longitude_max";
	public static final String SPEEDAVERAGE = "speed_average";
	public static final String SPEEDMAX = "speed_max";
	public static final String CADENCEAVERAGE = "cadence_average";
	public static final String CALORIESTOTAL = "calories_total";
	/**
	 * Heart-rate min and max are INT codes in INTEGER columns, while heartrate_average is FLOAT,
	 * so an average keeps its fraction.
	 */
	public static final String HEARTRATEMIN = "heartrate_min";
	public static final String HEARTRATEMAX = "heartrate_max";
	public static final String HEARTRATEAVERAGE = "heartrate_average";
	public static final String POWERMIN = "power_min";
	public static final String POWERMAX = "power_max";
	public static final String POWERAVERAGE = "power_average";
	public static final String ENERGYTOTAL = "energy_total";
	/**
	 * Elevation min, max and total are INTEGER columns with INT codes, unlike slope and the other
	 * measurements, which are FLOAT.
	 */
	public static final String ELEVATIONMIN = "elevation_min";
	public static final String ELEVATIONMAX = "elevation_max";
	public static final String ELEVATIONTOTAL = "elevation_total";
	public static final String SLOPEMIN = "slope_min";
	public static final String SLOPEMAX = "slope_max";
	public static final String TEMPERATUREAVG = "temperature_avg";
	public static final String WINDPOWERAVG = "wind_power_avg";
	public static final String WINDDIRECTIONAVG = "wind_direction_avg";
	public static final String SAMPLESCOUNT = "samples_count";
	public static final String PATHID = "path_id";
	public static final String GHOSTID = "ghost_id";
	/**
	 * ghost_result is INT, while path_id and ghost_id above it are LONG.
	 */
	public static final String GHOSTRESULT = "ghost_result";
	public static final String GROUNDTYPE = "ground_type";
	public static final String WEATHERTYPE = "weather_type";
	/**
	 * to_be_deleted, sync_post_exec, privacy and imported are all INT codes in INTEGER columns, so
	 * flags are stored as ints, not booleans.
	 */
	public static final String TOBEDELETED = "to_be_deleted";
	public static final String SYNCPOSTEXEC = "sync_post_exec";
	public static final String PRIVACY = "privacy";
	public static final String IMPORTED = "imported";
	/**
	 * The last four columns form two first/last pairs, one with the _sam suffix and one with _sub,
	 * all LONG codes in INTEGER columns.
	 */
	public static final String FIRSTIDSAM = "first_id_sam";
	public static final String LASTIDSAM = "last_id_sam";
	public static final String FIRSTIDSUB = "first_id_sub";
	public static final String LASTIDSUB = "last_id_sub";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, " +
		"start_real INTEGER, start_scheduled INTEGER, stop_real INTEGER, executed INTEGER, " +
		"weight_after FLOAT, weight_before FLOAT, effort_estimation INTEGER, effort_real INTEGER, " +
		"training_load FLOAT, training_id INTEGER, training_clone_time INTEGER, " +
		"training_relative_distance INTEGER, session_name STRING, session_type INTEGER, " +
		"session_target FLOAT, session_model_id INTEGER, automatic INTEGER, equipment_id INTEGER, " +
		"time_moving INTEGER, time_total INTEGER, distance_total FLOAT, latitude_min FLOAT, " +
		"latitude_max FLOAT, longitude_min FLOAT, longitude_max FLOAT, speed_average FLOAT, " +
		"speed_max FLOAT, cadence_average FLOAT, calories_total FLOAT, heartrate_min INTEGER, " +
		"heartrate_max INTEGER, heartrate_average FLOAT, power_min FLOAT, power_max FLOAT, " +
		"power_average FLOAT, energy_total FLOAT, elevation_min INTEGER, elevation_max INTEGER, " +
		"elevation_total INTEGER, slope_min FLOAT, slope_max FLOAT, temperature_avg FLOAT, " +
		"wind_power_avg FLOAT, wind_direction_avg FLOAT, samples_count INTEGER, path_id INTEGER, " +
		"ghost_id INTEGER, ghost_result INTEGER, ground_type INTEGER, weather_type INTEGER, " +
		"to_be_deleted INTEGER, sync_post_exec INTEGER, privacy INTEGER, imported INTEGER, " +
		"first_id_sam INTEGER, last_id_sam INTEGER, first_id_sub INTEGER, last_id_sub INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
