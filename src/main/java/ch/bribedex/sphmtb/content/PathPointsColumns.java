/*
 * Declares the pathpoints table: table name, content URI, MIME types, column names, a value-type
 * id per column and the CREATE TABLE statement, with COLUMNS, COLUMN_TYPES and CREATE_TABLE
 * holding the same six columns in one order.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PathPointsColumns extends BaseColumns {
	static final String TABLE_NAME = "pathpoints";
	static final String TABLE_NAME_BACKUP = "pathpoints_bu";
	
	/**
	 * Built from TABLE_NAME, so renaming the table changes this URI too.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.pathpoint";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.pathpoint";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, PathPointsColumns.PATHID, PathPointsColumns.LATITUDE,
		PathPointsColumns.LONGITUDE, PathPointsColumns.ALTITUDE, PathPointsColumns.POSITION
	};
	
	/**
	 * Latitude and longitude use DOUBLE_TYPE_ID while CREATE_TABLE declares them FLOAT; SQLite
	 * stores FLOAT columns as 8-byte reals, so double precision is kept.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
		ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID
	};
	
	public static final String PATHID = "path_id";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ALTITUDE = "altitude";
	public static final String POSITION = "position";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, path_id INTEGER, latitude FLOAT, longitude FLOAT, " +
		"altitude INTEGER, position INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
