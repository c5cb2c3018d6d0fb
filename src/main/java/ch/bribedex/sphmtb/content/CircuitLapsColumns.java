/*
 * Gathers the schema of the lap table in one place: table names, the content URI and MIME types
 * built from the table name, column names, a type code per column, and the SQL that creates the
 * table.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface CircuitLapsColumns extends BaseColumns {
	static final String TABLE_NAME = "circuitlaps";
	static final String TABLE_NAME_BACKUP = "circuitlaps_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda." + TABLE_NAME;
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda." + TABLE_NAME;
	
	public static final String[] COLUMNS = {_ID, CircuitLapsColumns.LAPCOUNTER,
		CircuitLapsColumns.LAPTIME, CircuitLapsColumns.SESSIONIDFK};
	
	/**
	 * One entry per column of COLUMNS at the same index, using ContentTypeIds codes: _id and
	 * session_id_fk are LONG, lap_counter and lap_time are INT.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID, 
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String LAPCOUNTER = "lap_counter";
	public static final String LAPTIME = "lap_time";
	public static final String SESSIONIDFK = "session_id_fk";
	
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, lap_counter INTEGER, lap_time INTEGER, session_id_fk INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
