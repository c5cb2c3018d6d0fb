/*
 * Names the testsamples table, its backup table, its content URI and MIME types, and its columns
 * with their type ids and CREATE TABLE statement, for code that reads and writes TestSample rows.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TestSamplesColumns extends BaseColumns {
	/**
	 * Interface fields are public static final even without those modifiers, so TABLE_NAME and
	 * TABLE_NAME_BACKUP are as visible as the other constants.
	 */
	static final String TABLE_NAME = "testsamples";
	static final String TABLE_NAME_BACKUP = "testsamples_bu";
	
	/**
	 * Built from TABLE_NAME, so it ends in /testsamples under the ch.bribedex.sphmtb authority.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.testsample";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.testsample";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, TestSamplesColumns.HEARTRATE, TestSamplesColumns.LACTICACID,
		TestSamplesColumns.SAMPLEINDEX, TestSamplesColumns.SAMPLEINTERVAL, TestSamplesColumns.SAMPLEVALUE,
		TestSamplesColumns.TESTIDFK, TestSamplesColumns.SAMPLESTEP
	};
	
	/**
	 * Eight entries, one for each entry of COLUMNS; for example, index 6 is test_id_fk with
	 * LONG_TYPE_ID, matching the long testId field.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID
	};
	
	public static final String HEARTRATE = "heart_rate";
	public static final String LACTICACID = "lactic_acid";
	public static final String SAMPLEINDEX = "sample_index";
	public static final String SAMPLEINTERVAL = "sample_interval";
	public static final String SAMPLEVALUE = "sample_value";
	public static final String TESTIDFK = "test_id_fk";
	public static final String SAMPLESTEP = "sample_step";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, heart_rate INTEGER, lactic_acid FLOAT, " +
		"sample_index INTEGER, sample_interval FLOAT, sample_value FLOAT, test_id_fk INTEGER, " +
		"sample_step FLOAT);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
