/*
 * Names the sessionsubsessions table, whose rows are the subsessions of a session: the content URI
 * and MIME types, the column names, a type per column and the CREATE TABLE statement. The 17
 * columns appear in the same order in COLUMNS, COLUMN_TYPES and CREATE_TABLE. Unlike the model
 * tables it has no synctime or to_be_deleted column, and TDTrainerProviderUtils removes
 * subsessions only together with their session, selecting on session_id.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SubsessionsColumns extends BaseColumns {
	static final String TABLE_NAME = "sessionsubsessions";
	static final String TABLE_NAME_BACKUP = "sessionsubsessions_bu";
	
	/**
	 * Used as is for queries and deletes; updates append the row id.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.sessionsubsession";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.sessionsubsession";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, SubsessionsColumns.RID, SubsessionsColumns.USERID,
		SubsessionsColumns.SESSIONID, SubsessionsColumns.SUBSESSIONMODELID, SubsessionsColumns.NAME,
		SubsessionsColumns.DESCRIPTION, SubsessionsColumns.SUBSESSIONTYPE, SubsessionsColumns.SUBSESSIONVALUEMIN,
		SubsessionsColumns.SUBSESSIONVALUEMAX, SubsessionsColumns.SUBSESSIONVALUEBISMIN, SubsessionsColumns.SUBSESSIONVALUEBISMAX,
		SubsessionsColumns.DURATIONEXPECTED, SubsessionsColumns.DURATIONREAL, SubsessionsColumns.POSITION,
		SubsessionsColumns.FIRSTID, SubsessionsColumns.LASTID
	};
	
	/**
	 * The five id columns come first as longs, then name and description as strings and
	 * subsession_type as int. The four value bounds follow as floats, then duration_expected,
	 * duration_real and position as ints, and first_id and last_id as longs.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String USERID = "user_id";
	/**
	 * Local _id of the owning session; getSubsessionsBySessionID, getSubsessionIDsBySessionID and
	 * deleteSubsessionsBySessionId all select on it.
	 */
	public static final String SESSIONID = "session_id";
	public static final String SUBSESSIONMODELID = "subsession_model_id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String SUBSESSIONTYPE = "subsession_type";
	public static final String SUBSESSIONVALUEMIN = "subsession_value_min";
	public static final String SUBSESSIONVALUEMAX = "subsession_value_max";
	public static final String SUBSESSIONVALUEBISMIN = "subsession_value_bis_min";
	public static final String SUBSESSIONVALUEBISMAX = "subsession_value_bis_max";
	public static final String DURATIONEXPECTED = "duration_expected";
	public static final String DURATIONREAL = "duration_real";
	/**
	 * Run order within a session. Readers sort by position and then by _id, so subsessions with
	 * equal positions keep their insertion order.
	 */
	public static final String POSITION = "position";
	public static final String FIRSTID = "first_id";
	public static final String LASTID = "last_id";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, user_id INTEGER, session_id INTEGER, " +
		"subsession_model_id INTEGER, name STRING, description STRING, subsession_type INTEGER, " +
		"subsession_value_min FLOAT, subsession_value_max FLOAT, subsession_value_bis_min FLOAT, " +
		"subsession_value_bis_max FLOAT, duration_expected INTEGER, duration_real INTEGER, " +
		"position INTEGER, first_id INTEGER, last_id INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
