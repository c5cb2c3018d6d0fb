/*
 * Declares the equipments table for the content provider: table name, content URI, MIME types,
 * column names, a value-type id per column and the CREATE TABLE statement. COLUMNS, COLUMN_TYPES
 * and CREATE_TABLE each list the same sixteen columns in the same order, so adding, removing or
 * moving a column means editing all three together.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface EquipmentsColumns extends BaseColumns {
	/**
	 * Interface fields are implicitly public static final, so TABLE_NAME is as visible as
	 * CONTENT_URI even without the public modifier.
	 */
	static final String TABLE_NAME = "equipments";
	static final String TABLE_NAME_BACKUP = "equipments_bu";
	
	/**
	 * Built from TABLE_NAME, so renaming the table also changes the URI that content observers
	 * register on.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.equipment";
	/**
	 * CONTENT_TYPE names a set of rows and CONTENT_ITEMTYPE a single row, following the dir and
	 * item split of Android cursor MIME types.
	 */
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.equipment";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, EquipmentsColumns.RID, EquipmentsColumns.SYNCTIME,
		EquipmentsColumns.IDTESTINDOOR, EquipmentsColumns.IDTESTOUTDOOR, EquipmentsColumns.DATAINS,
		EquipmentsColumns.DATACALC, EquipmentsColumns.NAME, EquipmentsColumns.IDCLOTHING,
		EquipmentsColumns.IDTOOLCATEGORY, EquipmentsColumns.TOOLWEIGHT, EquipmentsColumns.POWERKA,
		EquipmentsColumns.POWERCR, EquipmentsColumns.AVAILABLE, EquipmentsColumns.DEFAULTCHOICE,
		EquipmentsColumns.WHEELCIRC
	};
	
	/**
	 * Sixteen entries, one per COLUMNS index: for example index 7 is NAME and holds
	 * STRING_TYPE_ID, and index 10 is TOOLWEIGHT and holds FLOAT_TYPE_ID.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID
	};
	
	/**
	 * Each value is the SQL column name used in CREATE_TABLE, so a rename must change both.
	 */
	public static final String RID = "rid";
	public static final String SYNCTIME = "synctime";
	public static final String IDTESTINDOOR = "id_test_indoor";
	public static final String IDTESTOUTDOOR = "id_test_outdoor";
	public static final String DATAINS = "data_ins";
	public static final String DATACALC = "data_calc";
	public static final String NAME = "name";
	public static final String IDCLOTHING = "id_clothing";
	public static final String IDTOOLCATEGORY = "id_tool_category";
	public static final String TOOLWEIGHT = "tool_weight";
	public static final String POWERKA = "power_ka";
	public static final String POWERCR = "power_cr";
	public static final String AVAILABLE = "available";
	public static final String DEFAULTCHOICE = "default_choice";
	public static final String WHEELCIRC = "wheel_circ";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, synctime INTEGER, " +
		"id_test_indoor INTEGER, id_test_outdoor INTEGER, data_ins INTEGER, data_calc INTEGER, " +
		"name STRING, id_clothing INTEGER, id_tool_category INTEGER, tool_weight FLOAT, " +
		"power_ka FLOAT, power_cr FLOAT, available INTEGER, default_choice INTEGER, " +
		"wheel_circ FLOAT);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
