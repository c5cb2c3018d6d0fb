/*
 * Schema contract for the sessionmodelsubsessions table, used through an Android content provider.
 * It holds the table and backup names, the content URI, the MIME types, the column names, a
 * per-column type code array and the CREATE TABLE statement. COLUMNS, COLUMN_TYPES and
 * CREATE_TABLE have to be edited together, because the type codes are matched to the column names
 * purely by index.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SessionModelSubsessionsColumns extends BaseColumns {
	/**
	 * Interface fields are implicitly public static final, so TABLE_NAME and TABLE_NAME_BACKUP are
	 * as visible as the fields marked public. The backup name is the table name plus _bu.
	 */
	static final String TABLE_NAME = "sessionmodelsubsessions";
	static final String TABLE_NAME_BACKUP = "sessionmodelsubsessions_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	/**
	 * The dir type describes a cursor over many rows and the item type a single row, following the
	 * Android cursor.dir / cursor.item split.
	 */
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.sessionmodelsubsession";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.sessionmodelsubsession";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, SessionModelSubsessionsColumns.RID, SessionModelSubsessionsColumns.SYNCTIME,
		SessionModelSubsessionsColumns.SESSIONID, SessionModelSubsessionsColumns.SUBSESSIONMODELID, SessionModelSubsessionsColumns.NAME,
		SessionModelSubsessionsColumns.DESCRIPTION, SessionModelSubsessionsColumns.SUBSESSIONTYPE, SessionModelSubsessionsColumns.SUBSESSIONVALUEMIN,
		SessionModelSubsessionsColumns.SUBSESSIONVALUEMAX, SessionModelSubsessionsColumns.SUBSESSIONVALUEBISMIN, SessionModelSubsessionsColumns.SUBSESSIONVALUEBISMAX,
		SessionModelSubsessionsColumns.DURATION, SessionModelSubsessionsColumns.POSITION, SessionModelSubsessionsColumns.ADDING,
		SessionModelSubsessionsColumns.REMOVING
	};
	
	/**
	 * Example of the index pairing: index 5 is NAME in COLUMNS and STRING_TYPE_ID here. Index 3 is
	 * SESSIONID, a LONG, which holds SessionModelSubsession.sessionModelId. Both arrays have 16
	 * entries.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String SYNCTIME = "synctime";
	public static final String SESSIONID = "session_id";
	public static final String SUBSESSIONMODELID = "subsession_model_id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String SUBSESSIONTYPE = "subsession_type";
	public static final String SUBSESSIONVALUEMIN = "subsession_value_min";
	public static final String SUBSESSIONVALUEMAX = "subsession_value_max";
	public static final String SUBSESSIONVALUEBISMIN = "subsession_value_bis_min";
	public static final String SUBSESSIONVALUEBISMAX = "subsession_value_bis_max";
	public static final String DURATION = "duration";
	public static final String POSITION = "position";
	public static final String ADDING = "adding";
	public static final String REMOVING = "removing";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, " +
		"session_id INTEGER, subsession_model_id INTEGER, name STRING, description STRING, " +
		"subsession_type INTEGER, subsession_value_min FLOAT, subsession_value_max FLOAT, " +
		"subsession_value_bis_min FLOAT, subsession_value_bis_max FLOAT, duration INTEGER, " +
		"position INTEGER, adding INTEGER, removing INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
