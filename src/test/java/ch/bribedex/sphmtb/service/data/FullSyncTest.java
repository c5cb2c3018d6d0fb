/*
 * Checks the server sync between installs of one account. A test fills one provider database,
 * syncs, swaps in a second provider with its own database file and cleared preferences, logs in,
 * syncs again and then swaps back. sync starts serverSync and polls the upload and download
 * progress counters in preferences until both reach their end values, then runs a version check
 * request so the queued steps finish. setUp registers and logs in a new account for each test
 * through AccountSyncTest's helpers; install and restore recreate the second and first installs.
 */
package ch.bribedex.sphmtb.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProvider;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.WeatherForecast;
import ch.bribedex.sphmtb.util.PrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The full sync as the splash and main screens start it, between two installs of one account,
 * against the in-process server.
 */
@RunWith(RobolectricTestRunner.class)
public class FullSyncTest {

	/**
	 * Both providers are registered under this authority, which is how the test switches
	 * databases.
	 */
	private static final String AUTHORITY = "ch.bribedex.sphmtb";

	private Context context;
	/**
	 * Kept so the first install's provider can be registered again after the second install
	 * replaced it.
	 */
	private TDTrainerProvider firstInstall;
	private TDTrainerProviderUtils utils;
	private String email;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		context = AccountSyncTest.application();
		firstInstall = Robolectric.setupContentProvider(TDTrainerProvider.class, AUTHORITY);
		utils = TDTrainerProviderUtils.Factory.get(context);
		// The version check sends the device id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		email = "rider" + System.nanoTime() + "@example.org";
		AccountSyncTest.register(context, email, "Anna");
		AccountSyncTest.logIn(context, email, "secret");
	}

	@Test
	public void secondInstallDownloadsEverythingAndItsDeletesReachTheFirst() {
		long sessionA = id(utils.insertSession(session("Morning ride")));
		for (int i = 0; i < 3; i++) {
			// Three samples 1 s apart, 0.001 degrees of latitude apart.
			utils.insertSessionSample(sample(46 + i / 1000.0, 1700000000000L + i * 1000), sessionA);
		}
		Path path = new Path();
		path.setName("Lake loop");
		path.setSessionId(sessionA);
		long pathA = id(utils.insertPath(path));
		for (int i = 0; i < 2; i++) {
			PathPoint point = new PathPoint();
			point.setPathId(pathA);
			point.setLatitude(46 + i / 1000.0);
			point.setPosition(i);
			utils.insertPathPoint(point);
		}
		Equipment equipment = new Equipment();
		equipment.setName("Road bike");
		equipment.setAvailable(Equipment.COMPLETE);
		utils.insertEquipment(equipment);
		SessionModel model = new SessionModel();
		model.setName("Intervals");
		utils.insertSessionModel(model);

		// After the first sync the local rows have remote ids (rids); these are looked up across
		// installs, since local ids differ in each database.
		sync(context);
		long sessionRid = utils.getSessionRid(sessionA);
		long pathRid = utils.getPathRid(pathA);
		assertTrue(sessionRid > 0 && pathRid > 0);
		// Copy of the first install's preferences, taken before they are cleared, for restore to
		// bring back.
		Map<String, ?> firstPrefs = new HashMap<String, Object>(prefs().getAll());

		// A second install of the account: its own database, no preferences, a new login.
		install("second.db");
		prefs().edit().clear().commit();
		AccountSyncTest.logIn(context, email, "secret");
		sync(context);
		long sessionB = utils.getSessionIdByRid(sessionRid);
		assertEquals("Morning ride", utils.getSession(sessionB).getSessionName());
		assertEquals(2, utils.getAllPathPoints(utils.getPathIdByRid(pathRid)).size());
		Equipment equipmentB = utils.getAllEquipments(5).get(0);
		assertEquals("Road bike", equipmentB.getName());
		assertEquals("Intervals", utils.getAllSessionModels(5).get(0).getName());
		// Its samples come when the session is opened.
		PrefUtils.setLong(context, R.string.flag_app_is_synchronizing_fast_key, sessionB);
		utils.completeSessionHeadSync(context);
		AccountSyncTest.run(context, RequestFactory.checkAppVersion());
		assertEquals(3, utils.getSessionSamplesBySessionId(sessionB, false).size());

		// Deleted as the lists delete synced rows: marked here, deleted on the server by the sync.
		utils.removeEquipment(equipmentB.getId());
		utils.markForDeletePath(utils.getPathIdByRid(pathRid));
		sync(context);
		assertTrue(utils.getAllEquipments(0).isEmpty());
		// -1 means there is no local path with that rid.
		assertEquals(-1, utils.getPathIdByRid(pathRid));

		// Back on the first install, with its own database and preferences.
		ShadowContentResolver.registerProviderInternal(AUTHORITY, firstInstall);
		restore(firstPrefs);
		// The path is still there before syncing and gone after it, so the second install's delete
		// reached the first through the server.
		assertEquals(pathA, utils.getPathIdByRid(pathRid));
		sync(context);
		assertEquals(-1, utils.getPathIdByRid(pathRid));
		assertTrue(utils.getAllEquipments(5).isEmpty());
		// The session was not deleted and keeps its local id.
		assertEquals(sessionA, utils.getSessionIdByRid(sessionRid));
	}

	@Test
	public void phoneInArabicDownloadsTheAccountsRides() {
		long sessionA = id(utils.insertSession(session("Morning ride")));
		sync(context);
		long sessionRid = utils.getSessionRid(sessionA);

		// A second install on a phone set to Arabic.
		install("arabic.db");
		prefs().edit().clear().commit();
		AccountSyncTest.logIn(context, email, "secret");
		Locale locale = Locale.getDefault();
		// Arabic is the default locale only around the sync and is restored in finally, so later
		// tests keep the old default.
		Locale.setDefault(new Locale("ar"));
		try {
			sync(context);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("Morning ride", utils.getSession(utils.getSessionIdByRid(sessionRid)).getSessionName());
	}

	@Test
	public void forecastAtTheRecordingPositionIsStored() {
		long session = id(utils.insertSession(session("Evening ride")));
		utils.insertSessionSample(sample(46.5, 1700000000000L), session);
		// Marked as the session being recorded, with one sample at latitude 46.5, longitude 7.4.
		PrefUtils.setLong(context, R.string.recording_session_id_key, session);

		utils.weatherForecastSync(context);
		// The version check is queued after the forecast request, so it returns only once the
		// forecast is stored.
		AccountSyncTest.run(context, RequestFactory.checkAppVersion());

		List<WeatherForecast> forecasts = utils.getAllWeatherForecastsBySessionId(session);
		assertEquals(1, forecasts.size());
		// The stored forecast's temperature must also be written to the recording temperature
		// preference.
		assertEquals(forecasts.get(0).getTemperature(), PrefUtils.getFloat(context, R.string.recording_temperature_key, -99), 0);
	}

	/** As the screens: serverSync, then the dialog closes when both counters reach their end. */
	public static void sync(Context context) {
		TDTrainerProviderUtils.Factory.get(context).serverSync(context);
		// 20 s deadline; each pass idles the main looper and parks for 1 ms.
		long end = System.currentTimeMillis() + 20000;
		while ((progress(context, R.string.counter_synchro_upl_progress_key) < Constants.SYNC_PROGRESS_UPL
				|| progress(context, R.string.counter_synchro_dwl_progress_key) < Constants.SYNC_PROGRESS_DWL)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(1000000L);
		}
		// Queued behind every step the sync queued, so it ends after them.
		AccountSyncTest.run(context, RequestFactory.checkAppVersion());
		assertEquals(Constants.SYNC_PROGRESS_UPL, progress(context, R.string.counter_synchro_upl_progress_key));
		assertEquals(Constants.SYNC_PROGRESS_DWL, progress(context, R.string.counter_synchro_dwl_progress_key));
	}

	/** Another install on this device: the same app with its own database file. */
	private void install(final String database) {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		TDTrainerProvider provider = new TDTrainerProvider();
		// Any database name the provider asks for resolves to the given file, while preferences
		// and other files stay shared with context.
		provider.attachInfo(new ContextWrapper(context) {
			@Override
			public File getDatabasePath(String name) {
				return super.getDatabasePath(database);
			}
		}, info);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
	}

	private void restore(Map<String, ?> saved) {
		// The editor is cleared first, so keys written by the second install do not survive, and
		// each saved value is put back by its type.
		SharedPreferences.Editor editor = prefs().edit().clear();
		for (Map.Entry<String, ?> entry : saved.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(entry.getKey(), (Float) value);
			} else {
				editor.putString(entry.getKey(), (String) value);
			}
		}
		editor.commit();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	private static int progress(Context context, int counterKey) {
		// A counter that was never written reads as 0.
		return PrefUtils.getInt(context, counterKey, 0);
	}

	private static Session session(String name) {
		Session session = new Session();
		session.setSessionName(name);
		session.setTrainingId(1);
		session.setExecuted(1);
		// Start and stop are in seconds, one hour (3600) apart, while sample times are in
		// milliseconds.
		session.setStartReal(1700000000L);
		session.setStopReal(1700003600L);
		return session;
	}

	private static TDTrainerLocation sample(double latitude, long time) {
		TDTrainerLocation sample = new TDTrainerLocation("");
		sample.setLatitude(latitude);
		sample.setLongitude(7.4);
		sample.setTime(time);
		return sample;
	}

	private static long id(Uri uri) {
		// The last path segment of an insert URI is the new row id.
		return Long.parseLong(uri.getLastPathSegment());
	}
}
