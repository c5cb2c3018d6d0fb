/*
 * Names, content URI, MIME types and creation SQL of the weatherforecasts table, held as constants
 * for code that reads or writes it through the provider. BaseColumns adds the _id column that
 * COLUMNS starts with.
 */
package ch.bribedex.sphmtb.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface WeatherForecastColumns extends BaseColumns {
	static final String TABLE_NAME = "weatherforecasts";
	/**
	 * Only the name of this second table is given here; no SQL in this interface creates it.
	 */
	static final String TABLE_NAME_BACKUP = "weatherforecasts_bu";
	
	/**
	 * Built from TABLE_NAME, so renaming the table also changes the URI path.
	 */
	public static final Uri CONTENT_URI = 
		Uri.parse("content://ch.bribedex.sphmtb/" + TABLE_NAME);
	public static final String CONTENT_TYPE =
		"vnd.tda.cursor.dir/vnd.tda.weatherforecasts";
	public static final String CONTENT_ITEMTYPE =
		"vnd.tda.cursor.item/vnd.tda.weatherforecasts";
	
	// COLUMNS and COLUMN_TYPES are parallel by index, in CREATE_TABLE order.
	public static final String[] COLUMNS = {
		_ID, WeatherForecastColumns.TIMESTAMP, WeatherForecastColumns.SUMMARY,
		WeatherForecastColumns.TEMPERATURE, WeatherForecastColumns.WINDSPEED, WeatherForecastColumns.WINDBEARING,
		WeatherForecastColumns.SESSIONIDFK
	};
	
	/**
	 * _id and timestamp are long, summary is a string, the three weather values are float, and
	 * session_id_fk is long. A new column needs an entry at the same index in both arrays.
	 */
	public static final byte[] COLUMN_TYPES = {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID
	};
	
	public static final String TIMESTAMP = "timestamp";
	public static final String SUMMARY = "summary";
	public static final String TEMPERATURE = "temperature";
	/**
	 * The database names use underscores where the Java fields are camel case, as with windSpeed
	 * and wind_speed.
	 */
	public static final String WINDSPEED = "wind_speed";
	public static final String WINDBEARING = "wind_bearing";
	public static final String SESSIONIDFK = "session_id_fk";
	
	// Same SQL as TDTrainerProvider.DatabaseHelper.onCreate; keep both equal by hand.
	public static final String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME +
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, summary STRING, " +
		"temperature FLOAT, wind_speed FLOAT, wind_bearing FLOAT, session_id_fk INTEGER);";

	// DEFAULT_SORT_ORDER: Order by ID (insertion order)
	public static final String DEFAULT_SORT_ORDER = _ID;
}
