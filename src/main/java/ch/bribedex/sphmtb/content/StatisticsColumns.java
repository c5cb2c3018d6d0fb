/*
 * Schema contract for the statistics table: names, content URI, MIME types, ten column names with
 * their parallel type codes, and the CREATE TABLE text. These line up field by field with
 * Statistic.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface StatisticsColumns extends BaseColumns {
	static final String TABLE_NAME = "statistics";
	static final String TABLE_NAME_BACKUP = "statistics_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.statistic";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.statistic";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, StatisticsColumns.SYNCTIME, StatisticsColumns.TYPE,
		StatisticsColumns.SESSIONCOUNT, StatisticsColumns.TIMETOTAL, StatisticsColumns.DISTANCETOTAL,
		StatisticsColumns.CALORIESTOTAL, StatisticsColumns.ENERGYTOTAL, StatisticsColumns.TIMEMAX,
		StatisticsColumns.DISTANCEMAX
	};
	
	/**
	 * Example: index 2 is TYPE with STRING_TYPE_ID. Indexes 4 and 8, time_total and time_max, are
	 * LONG, matching the long fields of Statistic.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID
	};
	
	/**
	 * Unlike the session tables, there is no RID constant, and the first column after _id is
	 * synctime.
	 */
	public static final String SYNCTIME = "synctime";
	public static final String TYPE = "type";
	public static final String SESSIONCOUNT = "session_count";
	public static final String TIMETOTAL = "time_total";
	public static final String DISTANCETOTAL = "distance_total";
	public static final String CALORIESTOTAL = "calories_total";
	public static final String ENERGYTOTAL = "energy_total";
	public static final String TIMEMAX = "time_max";
	public static final String DISTANCEMAX = "distance_max";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, synctime INTEGER, type STRING, " +
		"session_count INTEGER, time_total INTEGER, distance_total FLOAT, calories_total FLOAT, " +
		"energy_total FLOAT, time_max INTEGER, distance_max FLOAT);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
