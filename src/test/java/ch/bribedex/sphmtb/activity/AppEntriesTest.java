/*
 * Checks the intents fired by the splash screen's manual, website and e-shop entries, read from
 * the application's shadow, which records every activity started. The database test inserts a path
 * through the provider, triggers the menu's copy and opens the copy read-only to find that row.
 * The server replacement is started once per class and the application comes from AccountSyncTest.
 */
package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.service.data.AccountSyncTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The splash screen's manual tile and website link, and the main menu's e-shop and database copy. */
@RunWith(RobolectricTestRunner.class)
public class AppEntriesTest {

	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		// Cast to Application so that shadowOf(app) yields the shadow that records started
		// activities.
		app = (Application) AccountSyncTest.application();
	}

	@Test
	public void manualTileHandsTheCopiedManualToAViewerAndTheLinksOpenTheirPages() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.aSplash_layoutUserManual).performClick();
		// The viewer intent's data points at a file on disk; a length above zero shows the manual
		// was actually copied there before being handed over.
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertTrue(new File(viewer.getData().getPath()).length() > 0);

		splash.findViewById(R.id.aSplash_WebSite).performClick();
		// The website tile starts a view of a fixed address, compared here as a whole string.
		assertEquals("http://www.vendor-site.example/", shadowOf(app).getNextStartedActivity().getDataString());
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_eshop);
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals(Constants.WEBSITE_PAGE_ESHOP, shop.getDataString());
	}

	@Test
	public void developerMenuCopiesTheDatabaseWithTheAppsRows() {
		// a device's storage, as a phone has it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Path path = new Path();
		path.setName("Lake loop");
		TDTrainerProviderUtils.Factory.get(app).insertPath(path);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuDwlDb);

		File copy = new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_FOLDER + "tdtrainer.db");
		// Opening the file read-only and querying the paths table shows the copy is a readable
		// SQLite database holding the inserted row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("Lake loop", DatabaseUtils.stringForQuery(db, "SELECT name FROM paths", null));
		db.close();
	}
}
