/*
 * Declares the nearbyusers table: table name, content URI, MIME types, column names, a value-type
 * id per column and the CREATE TABLE statement, with COLUMNS, COLUMN_TYPES and CREATE_TABLE
 * listing the same seven columns in one order.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface NearbyUsersColumns extends BaseColumns {
	/**
	 * Implicitly public, like every interface field.
	 */
	static final String TABLE_NAME = "nearbyusers";
	static final String TABLE_NAME_BACKUP = "nearbyusers_bu";
	
	/**
	 * Built from TABLE_NAME, so the URI follows any rename of the table.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.nearbyuser";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.nearbyuser";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, NearbyUsersColumns.RID, NearbyUsersColumns.NAME,
		NearbyUsersColumns.SURNAME, NearbyUsersColumns.SPORTIDS, NearbyUsersColumns.USERLEVEL,
		NearbyUsersColumns.LASTUSAGE
	};
	
	/**
	 * Index by index with COLUMNS: NAME, SURNAME and SPORTIDS at 2 to 4 are strings, USERLEVEL at
	 * 5 is an int and LASTUSAGE at 6 is a string.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
		ContentTypeIds.STRING_TYPE_ID
	};
	
	public static final String RID = "rid";
	public static final String NAME = "name";
	public static final String SURNAME = "surname";
	public static final String SPORTIDS = "sport_ids";
	public static final String USERLEVEL = "user_level";
	public static final String LASTUSAGE = "last_usage";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, rid INTEGER, name STRING, surname STRING, " +
		"sport_ids STRING, user_level INTEGER, last_usage STRING);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
