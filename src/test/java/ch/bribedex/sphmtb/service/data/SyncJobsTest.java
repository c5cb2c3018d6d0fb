/*
 * Each test starts from an application that the AccountSyncTest helpers have set up, with a newly
 * registered account that is logged in. A sync is started from the main screen's menu, and its
 * outcome is the text of the toast that follows. The second test writes two linked tests with
 * their samples into the local provider, then syncs. It then reads the bike's fitted coefficients
 * back and opens the free-training picker to find the bike there.
 */
package ch.bribedex.sphmtb.service.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Spinner;


import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.MainActivity;
import ch.bribedex.sphmtb.activity.TrainingTypeSelectActivity;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.util.PrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Syncs started from the main screen's menu, read as it reports them, against the in-process
 * server; the equipment the server completes is then offered for a free ride.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	private Application app;
	private TDTrainerProviderUtils db;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once, before any test in this class.
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		app = (Application) AccountSyncTest.application();
		db = TDTrainerProviderUtils.Factory.get(app);
		// Gives the device a fixed secure id, the same for every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// commit() writes at once, so both flags are stored before any activity in the test
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted_key", true)
				.putBoolean("eshop_advertisement_accepted_key", true).commit();
		// The nanoTime suffix makes each setUp register a new address instead of one already used
		// in this run.
		String email = "rider" + System.nanoTime() + "@example.org";
		AccountSyncTest.register(app, email, "Anna");
		AccountSyncTest.logIn(app, email, "secret");
	}

	@org.junit.Test
	public void twoSyncsInARowBothReportCompleted() {
		// The first sends the edited profile; the second has nothing new either way.
		PrefUtils.setBoolean(app, R.string.settings_profile_user_changed_key, true);
		assertEquals(app.getString(R.string.sync_result_completed), syncFromMainScreen());
		assertEquals(app.getString(R.string.sync_result_completed), syncFromMainScreen());
	}

	@org.junit.Test
	public void bikeWithBothTestsComesBackFittedAndIsOfferedForAFreeRide() {
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);
		PrefUtils.setBoolean(app, R.string.settings_profile_user_changed_key, true);
		// id() turns each content URI returned by an insert into the row id that the samples and
		// the bike refer to.
		long indoor = id(db.insertTest(new Test((byte) 1, (byte) 0, 4, 60, 50, 30, 1700000000L, 0, (byte) 1, -1)));
		long outdoor = id(db.insertTest(new Test((byte) 1, (byte) 0, 4, 60, 5, 1, 1700000000L, 0, (byte) 2, -1)));
		// The rider's steps follow P = v * (m * g * cr + ka * v^2) with m = 70 + 10 kg, cr 0.02, ka 0.25;
		// the outdoor warm-up below the indoor test's heart rates has no power to pair with.
		for (int i = 0; i < 4; i++) {
			double v = 5 + i;
			// The indoor power uses the formula from the comment above. For i = 0, v = 5 at heart
			// rate 130, which gives 5 * (80 * 9.8 * 0.02 + 0.25 * 25) = 5 * 21.93 = 109.65; the
			// outdoor sample at the same heart rate holds 5.
			sample(indoor, 130 + 10 * i, (float) (v * (80 * 9.8 * 0.02 + 0.25 * v * v)));
			sample(outdoor, 130 + 10 * i, (float) v);
		}
		sample(outdoor, 100, 2);
		Equipment bike = new Equipment();
		bike.setName("Road bike");
		bike.setToolWeight(10);
		bike.setAvailable(Equipment.INITIALIZED);
		bike.setTestIndoorId(indoor);
		bike.setTestOutdoorId(outdoor);
		long bikeId = id(db.insertEquipment(bike));

		assertEquals(app.getString(R.string.sync_result_completed), syncFromMainScreen());
		// The bike is read again from the provider, because the sync writes its coefficients there
		// and not into the local object.
		bike = db.getEquipment(bikeId);
		// The coefficients must come back as the 0.02 and 0.25 used to build the samples, within
		// 1e-5 and 1e-4.
		assertEquals(0.02, bike.getCr(), 1e-5);
		assertEquals(0.25, bike.getKa(), 1e-4);

		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
		Activity types = Robolectric.buildActivity(TrainingTypeSelectActivity.class).setup().visible().get();
		types.findViewById(R.id.aTrainingType_layFreeTraining).performClick();
		// Runs the work that the click posted to the main looper, so the dialog exists before
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner equipments = (Spinner) picker.findViewById(R.id.dEquipment_spnrEquip);
		// The spinner holds two entries, with the bike second.
		assertEquals(2, equipments.getCount());
		assertEquals("Road bike", equipments.getItemAtPosition(1).toString());
	}

	/** The main screen's sync menu item; its answer is the toast it shows when both phases end. */
	private String syncFromMainScreen() {
		// The activity is created, started and made visible before the menu click.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity")).setup().visible();
		// Clears earlier toasts, so the loop below waits only for the toast from this sync.
		ShadowToast.reset();
		shadowOf(main.get()).clickMenuItem(R.id.menu_sync);
		// The deadline is 20 seconds of wall-clock time. Each pass runs the pending main-looper
		// tasks until a toast appears or the deadline passes.
		long end = System.currentTimeMillis() + 20000;
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The activity is torn down after each sync, so a second call builds a new one.
		main.pause().stop().destroy();
		return ShadowToast.getTextOfLatestToast();
	}

	private void sample(long testId, int heartrate, float value) {
		TestSample sample = new TestSample();
		sample.setTestId(testId);
		sample.setHeartrate(heartrate);
		sample.setSampleValue(value);
		db.insertTestSample(sample);
	}

	/**
	 * For example, a URI ending in "/42" gives 42. A last segment that is not numeric throws
	 * NumberFormatException.
	 */
	private static long id(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}
}
