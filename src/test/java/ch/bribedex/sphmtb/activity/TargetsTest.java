package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.bribedex.sphmtb.activity.RecordingScreenTest.rideNorth;
import static ch.bribedex.sphmtb.activity.RecordingScreenTest.until;
import static ch.bribedex.sphmtb.activity.HistoryScreensTest.dialog;
import static ch.bribedex.sphmtb.activity.HistoryScreensTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.data.AccountSyncTest;
import ch.bribedex.sphmtb.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Target trainings chosen on the main screen's training types and ridden to their end, and the
 * live position a ride publishes, as RecordingScreenTest records a free training.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
public class TargetsTest {

	private Application app;
	private ActivityController<MainActivity> main;
	private ServiceController<TrainingRecordingService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1700000000000L));
		app = (Application) AccountSyncTest.application();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		RecordingScreenTest.readyToRecord(app);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		if (main != null) main.destroy();
	}

	@Test
	public void distanceTargetIsAnnouncedAtItsDistance() throws Exception {
		ActivityController<MultiListActivity> paths = follow(chooseTraining(R.id.aTrainingType_layDistanceTraining), MultiListActivity.class);
		paths.get().findViewById(R.id.aListPathSession_StartWithoutPath).performClick();
		// the screen turns while the distance is asked
		paths.recreate();
		AlertDialog target = dialog();
		((TextView) target.findViewById(R.id.dDistance_txtDistanceSmall)).setText("100");
		ok(target);
		record(paths);

		// 75 m, then 105 m of the 100
		rideNorth(app, 0, 11);
		until(announced(R.string.screenmsg_distance_checkpoint_75), 5000);
		assertFalse(announced(R.string.screenmsg_distance_checkpoint_100).call());
		rideNorth(app, 11, 13);
		until(announced(R.string.screenmsg_distance_checkpoint_100), 5000);
	}

	@Test
	public void timeTargetIsAnnouncedAtItsTime() throws Exception {
		ActivityController<MultiListActivity> paths = follow(chooseTraining(R.id.aTrainingType_layTimeTraining), MultiListActivity.class);
		paths.get().findViewById(R.id.aListPathSession_StartWithoutPath).performClick();
		// the screen turns while the time is asked
		paths.recreate();
		AlertDialog target = dialog();
		((TextView) target.findViewById(R.id.dTime_txtMinutes)).setText("1");
		ok(target);
		record(paths);

		// a fix every 3 s: 48 s, then 66 s of the 60
		rideNorth(app, 0, 16);
		until(announced(R.string.screenmsg_time_checkpoint_75), 5000);
		assertFalse(announced(R.string.screenmsg_time_checkpoint_100).call());
		rideNorth(app, 16, 22);
		until(announced(R.string.screenmsg_time_checkpoint_100), 5000);
	}

	@Test
	public void caloriesTargetIsAnnouncedAtItsCalories() throws Exception {
		ActivityController<TrainingTypeSelectActivity> types = chooseTraining(R.id.aTrainingType_layCaloriesTraining);
		AlertDialog target = dialog();
		((TextView) target.findViewById(R.id.dCalories_txtCalories)).setText("2");
		ok(target);
		record(types);

		// about 0.3 kcal a fix at 5 m/s: 1.5, then 2.2 of the 2
		rideNorth(app, 0, 11);
		until(announced(R.string.screenmsg_calories_checkpoint_75), 5000);
		assertFalse(announced(R.string.screenmsg_calories_checkpoint_100).call());
		rideNorth(app, 11, 13);
		until(announced(R.string.screenmsg_calories_checkpoint_100), 5000);
	}

	@Test
	public void circuitStopsByItselfAfterItsLaps() throws Exception {
		// a loop whose finish line is the start
		TDTrainerProviderUtils provider = TDTrainerProviderUtils.Factory.get(app);
		Path loop = new Path();
		loop.setName("Loop");
		loop.setId(Long.parseLong(provider.insertPath(loop).getLastPathSegment()));
		PathPoint start = new PathPoint();
		start.setPathId(loop.getId());
		start.setLatitude(46);
		start.setLongitude(8);
		loop.setFirstId(Long.parseLong(provider.insertPathPoint(start).getLastPathSegment()));
		loop.setLastId(loop.getFirstId());
		provider.updatePath(loop);

		ActivityController<MultiListActivity> paths = follow(chooseTraining(R.id.aTrainingType_layCircuitTraining), MultiListActivity.class);
		shadowOf((ListView) paths.get().findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		ActivityController<MapDetailActivity> detail = follow(paths, MapDetailActivity.class);
		detail.get().findViewById(R.id.activity_map_detail_btnConfirm).performClick();
		AlertDialog laps = dialog();
		((TextView) laps.findViewById(R.id.dCircuit_etxtLapNumber)).setText("2");
		ok(laps);
		long sessionId = record(detail);

		// out of the finish line's 15 m and back, twice
		for (double metersNorth : new double[] { 0, 0, 0, 0, 0, 0, 15, 30, 15, 0 }) {
			RecordingScreenTest.sendFix(app, metersNorth);
		}
		until(announced(R.string.screenmsg_circuit_lap_done), 5000);
		assertFalse(main.get().isFinishing());
		for (double metersNorth : new double[] { 15, 30, 45, 30, 15, 0 }) {
			RecordingScreenTest.sendFix(app, metersNorth);
		}
		until(new Callable<Boolean>() {
			public Boolean call() {
				return main.get().isFinishing();
			}
		}, 5000);
		assertEquals(app.getString(R.string.screenmsg_circuit_completed), ShadowToast.getTextOfLatestToast());
		Intent report = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(sessionId, report.getLongExtra("ID", -1));
		// fixes 3 s apart: each lap is timed from the line, 4 and 6 intervals
		List<CircuitLap> stored = TDTrainerProviderUtils.Factory.get(app).getCircuitLapsBySessionID(sessionId);
		assertEquals(12, stored.get(0).getLapTime());
		assertEquals(18, stored.get(1).getLapTime());
	}

	@Test
	public void livePositionOfARideIsFoundByAnotherAccountNearby() throws Exception {
		String rider = "livia" + System.nanoTime() + "@example.org";
		String other = "marco" + System.nanoTime() + "@example.org";
		AccountSyncTest.register(app, other, "Marco");
		AccountSyncTest.register(app, rider, "Livia");
		AccountSyncTest.logIn(app, rider, "secret");
		// only paid levels publish their position; the server keeps every account at level 0
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 1);
		PrefUtils.setBoolean(app, R.string.settings_last_position_enabled_key, true);
		// the fresh profile has no weight, which recording needs
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);
		final long sessionId = record(chooseTraining(R.id.aTrainingType_layFreeTraining));
		rideNorth(app, 0, 10);
		// the service publishes each sample as it stores it, on its own thread
		until(() -> TDTrainerProviderUtils.Factory.get(app).getSession(sessionId).getSamplesCount() == 5, 5000);
		service.destroy();
		service = null;
		// requests run one by one: the ride's uploads are all sent, as the rider, before this login ends
		AccountSyncTest.logIn(app, rider, "secret");

		// the other account asks around the last recorded position, the ride's
		AccountSyncTest.logIn(app, other, "secret");
		final ActivityController<UsersListActivity> users = Robolectric.buildActivity(UsersListActivity.class).setup().visible();
		final ListView list = (ListView) users.get().findViewById(R.id.aUsersList_List);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		}, 10000);
		boolean found = false;
		for (int i = 0; i < list.getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rUsersList_txtName);
			found |= name.getText().toString().equals("Livia");
		}
		users.destroy();
		assertTrue(found);
	}

	/** The main screen's training types, and a tap on one of them. */
	private ActivityController<TrainingTypeSelectActivity> chooseTraining(int type) {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity")).setup().visible();
		home.get().findViewById(R.id.aTraining_btnTrainingList).performClick();
		ActivityController<TrainingTypeSelectActivity> types = follow(home, TrainingTypeSelectActivity.class);
		types.get().findViewById(type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return types;
	}

	/** The main screen the given one opened, bound to the service; record, then its countdown. */
	private long record(ActivityController<? extends Activity> from) throws Exception {
		main = follow(from, MainActivity.class);
		service = RecordingScreenTest.startService(app);
		RecordingScreenTest.startCountdown(app, main.get());
		return PrefUtils.getLong(app, R.string.recording_session_id_key, -1);
	}

	/** The screen the given one opened; the given one is destroyed when it finished. */
	private <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> type) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		if (from.get().isFinishing()) from.destroy();
		ActivityController<T> next = Robolectric.buildActivity(type, intent).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	private Callable<Boolean> announced(final int message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(app.getString(message));
			}
		};
	}
}
