/*
 * Drives TDTrainerProvider through a ContentResolver with raw column names, without the model
 * classes. Each test first calls provider() to register the provider under its authority. The
 * tests cover four things: a session with subsessions and samples read back by id and by
 * selection; insert, update, query and delete on every table in TABLES; the rejection of inserts
 * that lack a required key and of inserts or deletes on an item URI; and an upgrade from the
 * previous database version, which must keep existing rows and ids.
 */
package ch.bribedex.sphmtb.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class TDTrainerProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Registers the provider with Robolectric under the authority "ch.bribedex.sphmtb" and returns
	 * the shared resolver. It must run before any resolver call, or the content URIs have no
	 * provider to reach.
	 */
	private ContentResolver provider() {
		Robolectric.setupContentProvider(TDTrainerProvider.class, "ch.bribedex.sphmtb");
		return resolver;
	}

	/**
	 * Takes alternating key and value arguments and stores every value as a String through
	 * String.valueOf. For example, values("latitude", 46.5) puts "46.5", and the column types then
	 * convert it on read. An odd number of arguments throws ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return values;
	}

	/**
	 * An insert returns the item URI with the new row id as its last segment, so a URI ending in
	 * /3 gives 3.
	 */
	private static long id(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Test
	public void sessionWithSubsessionsAndSamplesIsStoredAndReadBack() {
		ContentResolver cr = provider();
		// first_id_sam starts at -1 because no sample exists yet; the real id is filled in by the
		// update below.
		long sessionId = id(cr.insert(SessionsColumns.CONTENT_URI,
				values("training_id", -1, "start_real", 1000, "session_name", "Hill", "first_id_sam", -1)));
		long[] subIds = new long[2];
		// The two subsessions get positions 1 and 0 and minimum values 100 and 101. Ordering by
		// position therefore puts subIds[1] first, with a minimum of 101.
		for (int i = 0; i < 2; i++)
			subIds[i] = id(cr.insert(SubsessionsColumns.CONTENT_URI, values("session_id", sessionId,
					"position", 1 - i, "subsession_type", 2, "subsession_value_min", 100 + i,
					"subsession_value_max", 200, "duration_expected", 60)));
		long firstSample = id(cr.insert(SessionSamplesColumns.CONTENT_URI, values("latitude", 46.5,
				"longitude", 8.25, "timestamp", 1000000, "session_id_fk", sessionId, "subsession_id_fk", subIds[1])));
		cr.insert(SessionSamplesColumns.CONTENT_URI, values("latitude", 46.6, "longitude", 8.3,
				"timestamp", 1003000, "session_id_fk", sessionId, "subsession_id_fk", subIds[0]));
		// The session can only point at its first sample after that sample's insert has returned
		// an id.
		cr.update(ContentUris.withAppendedId(SessionsColumns.CONTENT_URI, sessionId),
				values("first_id_sam", firstSample), null, null);

		Cursor session = cr.query(ContentUris.withAppendedId(SessionsColumns.CONTENT_URI, sessionId),
				null, null, null, null);
		assertTrue(session.moveToFirst());
		assertEquals("Hill", session.getString(session.getColumnIndexOrThrow("session_name")));
		assertEquals(1000, session.getLong(session.getColumnIndexOrThrow("start_real")));
		assertEquals(firstSample, session.getLong(session.getColumnIndexOrThrow("first_id_sam")));
		session.close();

		Cursor subs = cr.query(SubsessionsColumns.CONTENT_URI, null, "session_id=?",
				new String[] { String.valueOf(sessionId) }, "position");
		assertEquals(2, subs.getCount());
		subs.moveToFirst();
		assertEquals(subIds[1], subs.getLong(subs.getColumnIndexOrThrow("_id")));
		assertEquals(101f, subs.getFloat(subs.getColumnIndexOrThrow("subsession_value_min")), 0);
		subs.close();

		Cursor samples = cr.query(SessionSamplesColumns.CONTENT_URI, null, "session_id_fk=?",
				new String[] { String.valueOf(sessionId) }, null);
		assertEquals(2, samples.getCount());
		samples.moveToFirst();
		assertEquals(firstSample, samples.getLong(samples.getColumnIndexOrThrow("_id")));
		assertEquals(46.5, samples.getDouble(samples.getColumnIndexOrThrow("latitude")), 1e-9);
		assertEquals(subIds[1], samples.getLong(samples.getColumnIndexOrThrow("subsession_id_fk")));
		samples.close();
	}

	// Each table's CONTENT_URI with the keys its insert requires (sessionsamples also needs its
	// NOT NULL session_id_fk).
	private static final Object[][] TABLES = {
		{ EquipmentsColumns.CONTENT_URI, "id_test_indoor", "id_test_outdoor", "name", "power_ka", "power_cr" },
		{ TestsColumns.CONTENT_URI, "test_mode", "test_type_id_fk", "samples_count", "samples_duration", "samples_increment" },
		{ TestSamplesColumns.CONTENT_URI, "test_id_fk", "sample_step", "heart_rate", "lactic_acid" },
		{ PathsColumns.CONTENT_URI, "session_id", "data_ins", "name", "description" },
		{ PathPointsColumns.CONTENT_URI, "path_id", "latitude", "longitude", "altitude" },
		{ SessionsColumns.CONTENT_URI, "training_id", "start_real" },
		{ SubsessionsColumns.CONTENT_URI, "subsession_type", "subsession_value_min", "subsession_value_max", "duration_expected" },
		{ SessionSamplesColumns.CONTENT_URI, "latitude", "longitude", "timestamp", "session_id_fk" },
		{ SessionModelsColumns.CONTENT_URI, "name" },
		{ SessionModelSubsessionsColumns.CONTENT_URI, "subsession_model_id", "name", "subsession_type", "subsession_value_min", "subsession_value_max", "duration" },
		{ SubsessionModelsColumns.CONTENT_URI, "name", "subsession_type", "subsession_value_min", "subsession_value_max", "duration" },
		{ StatisticsColumns.CONTENT_URI, "type", "session_count", "time_total", "distance_total", "calories_total", "energy_total", "time_max", "distance_max" },
		{ WeatherForecastColumns.CONTENT_URI, "timestamp", "summary", "temperature", "wind_speed", "wind_bearing", "session_id_fk" },
		{ CircuitLapsColumns.CONTENT_URI, "lap_counter", "lap_time", "session_id_fk" },
		{ NearbyUsersColumns.CONTENT_URI, "name", "surname", "sport_ids", "user_level", "last_usage" },
	};

	/**
	 * Builds values with every key of the TABLES row except index skip, each set to "7". Keys
	 * start at index 1, so a skip of 0 leaves none out and gives the full required set.
	 */
	private static ContentValues required(Object[] table, int skip) {
		ContentValues values = new ContentValues();
		for (int i = 1; i < table.length; i++)
			if (i != skip)
				values.put((String) table[i], "7");
		return values;
	}

	/**
	 * Each table must start empty here, because the second insert is expected to get id 2. The row
	 * with id 1 must remain after id 2 is deleted through a selection on the table URI.
	 */
	@Test
	public void everyTableIsCreatedAndServedUnderItsContentUri() {
		ContentResolver cr = provider();
		for (Object[] table : TABLES) {
			Uri uri = (Uri) table[0];
			cr.insert(uri, required(table, 0));
			Uri second = cr.insert(uri, required(table, 0));
			assertEquals(ContentUris.withAppendedId(uri, 2), second);

			assertEquals(uri.toString(), 1, cr.update(second, required(table, 0), null, null));
			Cursor item = cr.query(second, null, null, null, null);
			assertEquals(uri.toString(), 1, item.getCount());
			item.close();

			// The delete goes through the table URI with an _id selection, because deletes on an
			// item URI are rejected (see the next test).
			assertEquals(1, cr.delete(uri, "_id=?", new String[] { "2" }));
			Cursor rest = cr.query(uri, null, null, null, null);
			assertTrue(rest.moveToFirst());
			assertEquals(1, rest.getLong(rest.getColumnIndexOrThrow("_id")));
			assertEquals(1, rest.getCount());
			rest.close();
		}
	}

	/**
	 * Each table's last listed key is left out, so its insert must fail and the table must stay
	 * empty. The expected failure is an IllegalArgumentException, or an SQLiteException only for
	 * sessionsamples, whose last key is its NOT NULL session_id_fk.
	 */
	@Test
	public void insertAndDeleteRejectMissingKeysAndItemUris() {
		ContentResolver cr = provider();
		for (Object[] table : TABLES) {
			Uri uri = (Uri) table[0];
			int last = table.length - 1;
			try {
				cr.insert(uri, required(table, last));
				fail(uri + " stored a row without " + table[last]);
			} catch (IllegalArgumentException expected) {
				// the required-key check, or sessionsamples' NOT NULL below
			} catch (SQLiteException expected) {
				assertEquals(SessionSamplesColumns.CONTENT_URI, uri);
			}
			Cursor none = cr.query(uri, null, null, null, null);
			assertEquals(0, none.getCount());
			none.close();
		}
		// TABLES[5] is the sessions row. Its full required values are used so that only the item
		// URI can cause the rejection.
		Uri item = ContentUris.withAppendedId(SessionsColumns.CONTENT_URI, 1);
		try {
			cr.insert(item, required(TABLES[5], 0));
			fail("insert on an item URI");
		} catch (IllegalArgumentException expected) {
		}
		try {
			cr.delete(item, null, null);
			fail("delete on an item URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void upgradeKeepsRowsAndIdsAndFlagsTheNewDatabase() {
		// The helper opens the database at the current version, so the rows below go into the
		// current schema before the version is lowered.
		TDTrainerProvider.DatabaseHelper helper = new TDTrainerProvider.DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO sessions (_id, training_id, start_real, session_name) VALUES (?, ?, ?, ?)",
				new Object[] { 42, -1, 1000, "Old" });
		db.execSQL("INSERT INTO sessionsamples (latitude, longitude, timestamp, session_id_fk) VALUES (?, ?, ?, ?)",
				new Object[] { 46.5, 8.25, 1000000, 42 });
		// Lowering the stored version makes the next open, by the provider, run the upgrade from
		// DATABASE_VERSION - 1.
		db.setVersion(TDTrainerProvider.DATABASE_VERSION - 1);
		helper.close();

		ContentResolver cr = provider();
		Cursor session = cr.query(ContentUris.withAppendedId(SessionsColumns.CONTENT_URI, 42), null, null, null, null);
		assertTrue(session.moveToFirst());
		assertEquals("Old", session.getString(session.getColumnIndexOrThrow("session_name")));
		session.close();
		Cursor samples = cr.query(SessionSamplesColumns.CONTENT_URI, null, "session_id_fk=42", null, null);
		assertEquals(1, samples.getCount());
		samples.close();
		// Besides keeping session 42 and its sample, the upgrade is expected to set the
		// just-created flag in the preferences.
		assertTrue(PrefUtils.getBoolean(context, R.string.flag_app_is_db_just_created_key, false));
	}
}
