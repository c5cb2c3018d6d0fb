/*
 * Names the tests table, its backup table, its content URI and MIME types, and its nineteen
 * columns with their type ids and CREATE TABLE statement, for code that reads and writes Test
 * rows. TestSamplesColumns uses the same layout, and the column order here matches the field order
 * of Test.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Extends BaseColumns to get _ID, which is the first entry of COLUMNS and the whole of
 * DEFAULT_SORT_ORDER.
 */
public interface TestsColumns extends BaseColumns {
	static final String TABLE_NAME = "tests";
	static final String TABLE_NAME_BACKUP = "tests_bu";
	
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	/**
	 * The dir type describes a cursor over many tests and the item type a single test row,
	 * following the Android vnd.*.cursor.dir and vnd.*.cursor.item pattern.
	 */
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.test";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.test";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, TestsColumns.RID, TestsColumns.SYNCTIME,
		TestsColumns.SAMPLESCOUNT, TestsColumns.SAMPLESDURATION, TestsColumns.SAMPLESINCREMENT,
		TestsColumns.TESTTYPEIDFK, TestsColumns.TESTMODE, TestsColumns.STARTTIMESTAMP,
		TestsColumns.STOPTIMESTAMP, TestsColumns.SAMPLESOFFSET, TestsColumns.CREATETIMESTAMP,
		TestsColumns.PAUSEDURATION, TestsColumns.TESTLOCATION, TestsColumns.EQUIPMENTID,
		TestsColumns.READONLY, TestsColumns.TOBEDELETED, TestsColumns.FIRSTID,
		TestsColumns.LASTID
	};
	
	/**
	 * Nineteen entries, one per column. _id, rid and synctime are LONG_TYPE_ID; samples_increment
	 * at index 5 and samples_offset at index 10 are FLOAT_TYPE_ID; test_type_id_fk at index 6 is
	 * INT_TYPE_ID, though the Test field is a byte. Adding a column means adding it to COLUMNS,
	 * COLUMN_TYPES and CREATE_TABLE at the same position.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String SYNCTIME = "synctime";
	public static final String SAMPLESCOUNT = "samples_count";
	public static final String SAMPLESDURATION = "samples_duration";
	public static final String SAMPLESINCREMENT = "samples_increment";
	/**
	 * The Test field for this column is testType, not a name built from test_type_id_fk.
	 */
	public static final String TESTTYPEIDFK = "test_type_id_fk";
	public static final String TESTMODE = "test_mode";
	public static final String STARTTIMESTAMP = "start_timestamp";
	public static final String STOPTIMESTAMP = "stop_timestamp";
	public static final String SAMPLESOFFSET = "samples_offset";
	public static final String CREATETIMESTAMP = "create_timestamp";
	public static final String PAUSEDURATION = "pause_duration";
	public static final String TESTLOCATION = "test_location";
	public static final String EQUIPMENTID = "equipment_id";
	public static final String READONLY = "readonly";
	public static final String TOBEDELETED = "to_be_deleted";
	public static final String FIRSTID = "first_id";
	public static final String LASTID = "last_id";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, " +
		"samples_count INTEGER, samples_duration INTEGER, samples_increment FLOAT, " +
		"test_type_id_fk INTEGER, test_mode INTEGER, start_timestamp INTEGER, " +
		"stop_timestamp INTEGER, samples_offset FLOAT, create_timestamp INTEGER, " +
		"pause_duration INTEGER, test_location INTEGER, equipment_id INTEGER, readonly INTEGER, " +
		"to_be_deleted INTEGER, first_id INTEGER, last_id INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
