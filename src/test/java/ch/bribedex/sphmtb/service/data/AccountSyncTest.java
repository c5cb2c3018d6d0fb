/*
 * Registers and logs in new accounts, uploads the profile and downloads the avatar, each time
 * handing a Request to SyncManager and waiting in run, which idles the main looper until the
 * listener has a result. startServer must run before any request, because it sets the system
 * properties that the endpoint addresses are read from. application resets the SyncManager
 * singleton, so each test's manager uses that test's application. register and logIn fill the
 * account preferences that the requests then read; FullSyncTest reuses these static helpers.
 */
package ch.bribedex.sphmtb.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Account jobs as the login and account screens run them, through SyncManager, against the
 * in-process server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

	private Context context;
	/**
	 * Built from System.nanoTime in setUp, so each test registers an account the shared server has
	 * not seen.
	 */
	private String email;

	/** One server for the whole run: the addresses are read once, when EndPoints is first loaded. */
	@BeforeClass
	public static void startServer() throws IOException {
		// The property check means a second call, as from FullSyncTest, starts no second server.
		if (System.getProperty("sphmtb.rest.base") == null) {
			LocalServer server = new LocalServer(0, "1.0");
			// The REST base is the server's base URI; the map and forecast bases are paths under
			// its root.
			System.setProperty("sphmtb.rest.base", server.getBaseUri());
			System.setProperty("sphmtb.maps.base", server.getRoot() + LocalServer.MAPS_PATH);
			System.setProperty("sphmtb.forecast.base", server.getRoot() + LocalServer.FORECAST_PATH);
		}
	}

	/** Each test has a new application: the manager bound to the last one goes. */
	public static Context application() throws ReflectiveOperationException {
		// Reflection clears the private static instance; without this, SyncManager.from would
		// return the manager tied to a previous test's application.
		Field manager = SyncManager.class.getDeclaredField("sInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() throws Exception {
		context = application();
		email = "rider" + System.nanoTime() + "@example.org";
	}

	@Test
	public void registeredAccountLogsInAndStoresProfile() {
		register(context, email, "Anna");
		Bundle login = logIn(context, email, "secret");

		// A successful login has a true result and error code 0.
		assertTrue(login.getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT));
		assertEquals(0, login.getInt(RequestFactory.BUNDLE_EXTRA_ERRORCODE_RESULT));
		assertEquals("Anna", PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, ""));
		assertEquals(0, PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1));
		// New accounts are metric (server 1) and male (server 1).
		assertEquals(0, PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, -1));
		assertTrue(PrefUtils.getBoolean(context, R.string.settings_profile_user_gender_key, false));
	}

	@Test
	public void wrongPasswordReturnsLoginFailed() {
		register(context, email, "Anna");
		Bundle login = logIn(context, email, "wrong");

		assertFalse(login.getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT));
		assertEquals(101, login.getInt(RequestFactory.BUNDLE_EXTRA_ERRORCODE_RESULT));
	}

	@Test
	public void editedProfileUploadsAndComesBackOnFreshInstall() {
		register(context, email, "Anna");
		logIn(context, email, "secret");
		PrefUtils.setString(context, R.string.settings_profile_user_lastname_key, "Rossi");
		PrefUtils.setString(context, R.string.settings_profile_user_birthdate_key, "24/12/1980");
		PrefUtils.setFloat(context, R.string.settings_profile_user_weight_kg_key, 61.5f);
		PrefUtils.setInt(context, R.string.settings_profile_user_measure_units_key, 1);
		PrefUtils.setBoolean(context, R.string.settings_profile_user_gender_key, false);
		// The changed flag marks the profile for upload and is set together with the upload
		// synchronizing flag; a successful upload must clear the changed flag.
		PrefUtils.setBoolean(context, R.string.settings_profile_user_changed_key, true);
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, true);

		assertTrue(run(context, RequestFactory.profileUpload()).getBoolean(RequestFactory.BUNDLE_EXTRA_PROFILE_RESULT));
		assertFalse(PrefUtils.getBoolean(context, R.string.settings_profile_user_changed_key, true));

		// Clearing the settings file acts as a new install, so every profile value checked after
		// the next login has to come from the server.
		context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		assertTrue(logIn(context, email, "secret").getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT));
		assertEquals("Rossi", PrefUtils.getString(context, R.string.settings_profile_user_lastname_key, ""));
		assertEquals("24/12/1980", PrefUtils.getString(context, R.string.settings_profile_user_birthdate_key, ""));
		// The delta is 0 because 61.5 is exact as a float.
		assertEquals(61.5f, PrefUtils.getFloat(context, R.string.settings_profile_user_weight_kg_key, 0), 0);
		assertEquals(1, PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, -1));
		assertFalse(PrefUtils.getBoolean(context, R.string.settings_profile_user_gender_key, true));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarStaysWhenTheAvatarAddressAnswersNoImage() throws IOException {
		register(context, email, "Anna");
		logIn(context, email, "secret");
		// A valid 8x8 PNG is written first, with native graphics so that compress writes real
		// bytes; its length is compared after the download.
		try (FileOutputStream out = context.openFileOutput("avatar.png", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		long stored = context.getFileStreamPath("avatar.png").length();
		// A page that answers 200 with JSON in place of a picture.
		PrefUtils.setString(context, R.string.settings_profile_user_avatar_url_key,
				System.getProperty("sphmtb.forecast.base") + "/key/46.5,7.4");

		// The download reports false and the file keeps its length, so the existing picture is not
		// replaced.
		assertFalse(run(context, RequestFactory.avatarDownload()).getBoolean(RequestFactory.BUNDLE_EXTRA_AVATAR_RESULT));
		assertEquals(stored, context.getFileStreamPath("avatar.png").length());
	}

	/** As the account screen: e-mail as username, then the registration request. */
	public static void register(Context context, String email, String firstName) {
		// The e-mail serves as both username and e-mail address.
		PrefUtils.setString(context, R.string.settings_profile_account_username_key, email);
		PrefUtils.setString(context, R.string.settings_profile_account_email_key, email);
		// Every account gets the password "secret", which logIn calls in the tests use.
		PrefUtils.setString(context, R.string.settings_profile_account_password_key, "secret");
		PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, firstName);
		PrefUtils.setString(context, R.string.settings_profile_user_lastname_key, "Muster");
		Bundle result = run(context, RequestFactory.registrationRequest());
		assertTrue(result.getBoolean(RequestFactory.BUNDLE_EXTRA_REGISTRATION_RESULT));
	}

	/** As the login screen: e-mail and password stored, then the authentication request. */
	public static Bundle logIn(Context context, String email, String password) {
		PrefUtils.setString(context, R.string.settings_profile_account_username_key, email);
		PrefUtils.setString(context, R.string.settings_profile_account_password_key, password);
		return run(context, RequestFactory.authenticationRequest(true));
	}

	/** As the screens: SyncManager runs the request on SyncService and answers on the main thread. */
	static Bundle run(Context context, Request request) {
		// One-element array, so the listener can hand the result bundle back.
		final Bundle[] result = new Bundle[1];
		RequestManager.RequestListener listener = new RequestManager.RequestListener() {
			@Override
			public void onRequestFinished(Request request, Bundle resultData) {
				result[0] = resultData;
			}

			@Override
			public void onRequestConnectionError(Request request, int statusCode) {
				// The error callbacks run during idle on the test thread, so throwing there fails
				// the test at once rather than at the deadline.
				throw new AssertionError("connection error " + statusCode);
			}

			@Override
			public void onRequestDataError(Request request) {
				throw new AssertionError("data error");
			}

			@Override
			public void onRequestCustomError(Request request, Bundle resultData) {
				throw new AssertionError("custom error");
			}
		};
		SyncManager manager = SyncManager.from(context);
		manager.execute(request, listener);
		// 10 s deadline; each pass idles the main looper to deliver an answer, then parks for 1 ms
		// so other threads can run.
		long end = System.currentTimeMillis() + 10000;
		while (result[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(1000000L);
		}
		// Removed before returning, so the listener is not left on the shared manager.
		manager.removeRequestListener(listener);
		// A null here means the deadline passed without any callback.
		assertNotNull("no result for request " + request.getRequestType(), result[0]);
		return result[0];
	}
}
