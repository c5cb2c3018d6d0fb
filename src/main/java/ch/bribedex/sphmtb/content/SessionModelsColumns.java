/*
 * Schema contract for the sessionmodels table: names, content URI, MIME types, the column list
 * with its parallel type codes, and the CREATE TABLE text. Its 11 columns line up one for one with
 * the fields of SessionModel.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionModelsColumns extends BaseColumns {
	static final String TABLE_NAME = "sessionmodels";
	static final String TABLE_NAME_BACKUP = "sessionmodels_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	/**
	 * cursor.dir types a result of many model rows; cursor.item types a single row fetched by id.
	 */
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.sessionmodel";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.sessionmodel";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, SessionModelsColumns.RID, SessionModelsColumns.SYNCTIME,
		SessionModelsColumns.DATAINS, SessionModelsColumns.NAME, SessionModelsColumns.DURATION,
		SessionModelsColumns.EFFORTESTIMATION, SessionModelsColumns.TOBEDELETED, SessionModelsColumns.SUBSESSIONSCOUNT,
		SessionModelsColumns.FIRSTID, SessionModelsColumns.LASTID
	};
	
	/**
	 * Example: index 3 is DATAINS with LONG_TYPE_ID, matching the long SessionModel.dataIns.
	 * Indexes 9 and 10, FIRSTID and LASTID, are LONG as well.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String SYNCTIME = "synctime";
	public static final String DATAINS = "data_ins";
	public static final String NAME = "name";
	public static final String DURATION = "duration";
	public static final String EFFORTESTIMATION = "effort_estimation";
	public static final String TOBEDELETED = "to_be_deleted";
	public static final String SUBSESSIONSCOUNT = "subsessions_count";
	public static final String FIRSTID = "first_id";
	public static final String LASTID = "last_id";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, data_ins INTEGER, " +
		"name STRING, duration INTEGER, effort_estimation INTEGER, to_be_deleted INTEGER, " +
		"subsessions_count INTEGER, first_id INTEGER, last_id INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
