/*
 * Schema contract for the sessionsamples table: table names, content URI, MIME types, 26 column
 * names, their type codes and the CREATE TABLE text. Unlike the other tables here, it has no rid
 * or synctime column. Each row links to a session through session_id_fk and, optionally, to a
 * subsession through subsession_id_fk.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionSamplesColumns extends BaseColumns {
	static final String TABLE_NAME = "sessionsamples";
	static final String TABLE_NAME_BACKUP = "sessionsamples_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.sessionsample";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.sessionsample";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, SessionSamplesColumns.ALTITUDE, SessionSamplesColumns.CALORIES,
		SessionSamplesColumns.HEARTRATE, SessionSamplesColumns.LATITUDE, SessionSamplesColumns.LONGITUDE,
		SessionSamplesColumns.SLOPE, SessionSamplesColumns.SPEED, SessionSamplesColumns.CADENCE,
		SessionSamplesColumns.TEMPERATURE, SessionSamplesColumns.TIMESTAMP, SessionSamplesColumns.TIMESTAMPRELATIVE,
		SessionSamplesColumns.SESSIONIDFK, SessionSamplesColumns.ACCURACY, SessionSamplesColumns.BEARING,
		SessionSamplesColumns.ENERGYTOTAL, SessionSamplesColumns.POWER, SessionSamplesColumns.WINDPOWER,
		SessionSamplesColumns.WINDDIRECTION, SessionSamplesColumns.LAP, SessionSamplesColumns.SUBSESSIONIDFK,
		SessionSamplesColumns.DISTANCE, SessionSamplesColumns.PARTIALPAUSETOT, SessionSamplesColumns.PARTIALPAUSEPRE,
		SessionSamplesColumns.PARTIALPAUSEPOST, SessionSamplesColumns.SENSOR
	};
	
	/**
	 * Example: index 1 (ALTITUDE) and indexes 4 and 5 (LATITUDE and LONGITUDE) use DOUBLE_TYPE_ID,
	 * while the other measurements use FLOAT or INT. Index 25, SENSOR, is the only BLOB.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.BLOB_TYPE_ID
	};
	
	public static final String ALTITUDE = "altitude";
	public static final String CALORIES = "calories";
	public static final String HEARTRATE = "heart_rate";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String SLOPE = "slope";
	public static final String SPEED = "speed";
	public static final String CADENCE = "cadence";
	public static final String TEMPERATURE = "temperature";
	/**
	 * timestamp and timestamp_relative are LONG codes in INTEGER columns, so 64-bit values survive
	 * storage.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String TIMESTAMPRELATIVE = "timestamp_relative";
	/**
	 * Declared NOT NULL in CREATE_TABLE, so SQLite rejects any insert that omits it.
	 * subsession_id_fk has no such constraint and may stay null.
	 */
	public static final String SESSIONIDFK = "session_id_fk";
	public static final String ACCURACY = "accuracy";
	public static final String BEARING = "bearing";
	public static final String ENERGYTOTAL = "energy_total";
	public static final String POWER = "power";
	public static final String WINDPOWER = "wind_power";
	public static final String WINDDIRECTION = "wind_direction";
	public static final String LAP = "lap";
	public static final String SUBSESSIONIDFK = "subsession_id_fk";
	public static final String DISTANCE = "distance";
	public static final String PARTIALPAUSETOT = "partial_pause_tot";
	public static final String PARTIALPAUSEPRE = "partial_pause_pre";
	public static final String PARTIALPAUSEPOST = "partial_pause_post";
	/**
	 * Declared BLOB, so SQLite stores its bytes as given, with no type conversion.
	 */
	public static final String SENSOR = "sensor";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, altitude FLOAT, calories FLOAT, " +
		"heart_rate INTEGER, latitude FLOAT, longitude FLOAT, slope FLOAT, speed FLOAT, " +
		"cadence INTEGER, temperature FLOAT, timestamp INTEGER, timestamp_relative INTEGER, " +
		"session_id_fk INTEGER NOT NULL, accuracy INTEGER, bearing FLOAT, energy_total FLOAT, " +
		"power FLOAT, wind_power FLOAT, wind_direction FLOAT, lap INTEGER, " +
		"subsession_id_fk INTEGER, distance FLOAT, partial_pause_tot INTEGER, " +
		"partial_pause_pre INTEGER, partial_pause_post INTEGER, sensor BLOB);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
