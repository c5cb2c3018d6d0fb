/*
 * Declares the paths table: table name, content URI, MIME types, column names, a value-type id per
 * column and the CREATE TABLE statement. COLUMNS, COLUMN_TYPES and CREATE_TABLE list the same 23
 * columns in one order, and Path keeps one field per column with a matching Java type, so a column
 * change means editing all three lists and Path together.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PathsColumns extends BaseColumns {
	/**
	 * Implicitly public like every interface field, as is TABLE_NAME_BACKUP.
	 */
	static final String TABLE_NAME = "paths";
	static final String TABLE_NAME_BACKUP = "paths_bu";
	
	/**
	 * Built from TABLE_NAME, so observers of this URI follow any rename of the table.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.path";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.path";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, PathsColumns.RID, PathsColumns.SYNCTIME,
		PathsColumns.SESSIONID, PathsColumns.DATAINS, PathsColumns.DATAUPD,
		PathsColumns.NAME, PathsColumns.DESCRIPTION, PathsColumns.ELEVATIONGAIN,
		PathsColumns.EXECUTIONSCOUNT, PathsColumns.TIMEMIN, PathsColumns.TIMEAVERAGE,
		PathsColumns.TIMEMAX, PathsColumns.DISTANCETOTAL, PathsColumns.SPEEDAVERAGE,
		PathsColumns.POWERAVERAGE, PathsColumns.VOTE, PathsColumns.SPORTIDSOURCE,
		PathsColumns.PRIVACY, PathsColumns.IMPORTED, PathsColumns.TOBEDELETED,
		PathsColumns.FIRSTID, PathsColumns.LASTID
	};
	
	/**
	 * Twenty-three entries by COLUMNS index: for example 6 NAME and 7 DESCRIPTION are strings, 13
	 * to 15 (distance, speed and power) are floats, and 21 FIRSTID and 22 LASTID are longs.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String RID = "rid";
	/**
	 * SYNCTIME and RID back the two fields that Path.isInSync reads.
	 */
	public static final String SYNCTIME = "synctime";
	public static final String SESSIONID = "session_id";
	public static final String DATAINS = "data_ins";
	public static final String DATAUPD = "data_upd";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ELEVATIONGAIN = "elevation_gain";
	public static final String EXECUTIONSCOUNT = "executions_count";
	public static final String TIMEMIN = "time_min";
	/**
	 * Constant names and Path's field names don't always agree, for example TIMEAVERAGE and
	 * timeAvg, SPORTIDSOURCE and sportSourceId.
	 */
	public static final String TIMEAVERAGE = "time_average";
	public static final String TIMEMAX = "time_max";
	public static final String DISTANCETOTAL = "distance_total";
	public static final String SPEEDAVERAGE = "speed_average";
	public static final String POWERAVERAGE = "power_average";
	public static final String VOTE = "vote";
	public static final String SPORTIDSOURCE = "sport_id_source";
	public static final String PRIVACY = "privacy";
	public static final String IMPORTED = "imported";
	public static final String TOBEDELETED = "to_be_deleted";
	/**
	 * Path holds FIRSTID and LASTID as path point ids, with -1 while unset.
	 */
	public static final String FIRSTID = "first_id";
	public static final String LASTID = "last_id";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, " +
		"session_id INTEGER, data_ins INTEGER, data_upd INTEGER, name STRING, description STRING, " +
		"elevation_gain INTEGER, executions_count INTEGER, time_min INTEGER, time_average INTEGER, " +
		"time_max INTEGER, distance_total FLOAT, speed_average FLOAT, power_average FLOAT, " +
		"vote INTEGER, sport_id_source INTEGER, privacy INTEGER, imported INTEGER, " +
		"to_be_deleted INTEGER, first_id INTEGER, last_id INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
