package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.concurrent.Callable;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A free training recorded from the main screen as a guest: record, countdown, fixes, unlock
 * slider, stop and its confirming second tap. The clock is moved as in TrainingRecordingServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
public class RecordingScreenTest {

	private static final double METERS_PER_DEGREE_LATITUDE = 111150;

	private Application app;
	private ServiceController<TrainingRecordingService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1700000000000L));
		app = (Application) AccountSyncTest.application();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted_key", true)
				.putBoolean("eshop_advertisement_accepted_key", true).commit();
		PrefUtils.setInt(app, R.string.voice_frequency_key, 0);
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	@Test
	public void freeTrainingIsRecordedAndStoppedFromTheMainScreen() throws Exception {
		final Activity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity")).setup().visible().get();
		// startService creates the service before the binding reaches the screen
		service = Robolectric.buildService(TrainingRecordingService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TrainingRecordingService.class), service.get().onBind(null));
		service.create();

		main.findViewById(R.id.activity_main_btnRecStop).performClick();
		final TDTrainerProviderUtils provider = TDTrainerProviderUtils.Factory.get(app);
		// about 11 s of countdown on the screen's timer, then the service starts the session
		until(new Callable<Boolean>() {
			public Boolean call() {
				return PrefUtils.getLong(app, R.string.recording_session_id_key, -1) != -1;
			}
		}, 20000);
		final long sessionId = PrefUtils.getLong(app, R.string.recording_session_id_key, -1);

		// the first five fixes are dropped; then four steps of 15 m
		for (int i = 0; i < 10; i++) {
			sendFix(i < 6 ? 0 : 15 * (i - 5));
		}
		until(new Callable<Boolean>() {
			public Boolean call() {
				return provider.getSession(sessionId).getSamplesCount() >= 5;
			}
		}, 5000);

		// the slider unlocks (the screen locked itself during the countdown), stop, then the
		// second tap on the flashing button confirms
		SeekBar slider = (SeekBar) main.findViewById(R.id.activity_main_sbUnlock);
		SeekBar.OnSeekBarChangeListener user = (SeekBar.OnSeekBarChangeListener) main;
		for (int progress : new int[] { 55, 65, 75, 85 }) {
			slider.setProgress(progress);
			user.onProgressChanged(slider, progress, true);
		}
		user.onStopTrackingTouch(slider);
		main.findViewById(R.id.activity_main_btnStopLeft).performClick();
		main.findViewById(R.id.activity_main_btnRecStop).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		}, 5000);

		Intent report = shadowOf(main).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(sessionId, report.getLongExtra("ID", -1));
		Session session = provider.getSession(sessionId);
		assertEquals(-1, PrefUtils.getLong(app, R.string.recording_session_id_key, 0));
		assertEquals(5, session.getSamplesCount());
		assertEquals(60, session.getDistanceTot(), 0.5);
		// the screen's own total: 10 fixes 3 s apart on the moved clock, no pause
		assertEquals(30, session.getTimeTot());
	}

	/** Three seconds later, a fix at 5 m/s the given metres north of the start. */
	private void sendFix(double metersNorth) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46 + metersNorth / METERS_PER_DEGREE_LATITUDE);
		fix.setLongitude(8);
		fix.setAltitude(400);
		fix.setSpeed(5);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(Callable<Boolean> done, long millis) throws Exception {
		long end = System.nanoTime() + millis * 1000000L;
		while (!done.call()) {
			if (System.nanoTime() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
