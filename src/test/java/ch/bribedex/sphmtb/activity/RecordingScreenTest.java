package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.service.TrainingRecordingServiceTest;
import ch.bribedex.sphmtb.service.data.AccountSyncTest;
import ch.bribedex.sphmtb.service.data.FullSyncTest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Trainings recorded from the main screen as a guest: record, countdown, fixes, unlock slider,
 * stop and its confirming second tap. The clock is moved as in TrainingRecordingServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
public class RecordingScreenTest {

	private static final double METERS_PER_DEGREE_LATITUDE = 111150;

	private Application app;
	private ServiceController<TrainingRecordingService> service;
	private ActivityController<MainActivity> screen;
	private TDTrainerProviderUtils provider;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1700000000000L));
		app = (Application) AccountSyncTest.application();
		provider = TDTrainerProviderUtils.Factory.get(app);
		readyToRecord(app);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	@Test
	public void freeTrainingIsRecordedAndStoppedFromTheMainScreen() throws Exception {
		Activity main = record(new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity"));
		long sessionId = rideAndStop(main);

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

	@Test
	public void challengeStoppedByHandIsScoredByTheTimesAtTheSamePlace() throws Exception {
		// the past session passed 60 m 50 s after its start and went on to 300 m (times in epoch seconds, as stored)
		long start = SystemUtils.getCurrentTimeSecs() - 86400;
		Session ghost = new Session();
		ghost.setSessionName("Ghost");
		ghost.setSessionType(1);
		ghost.setExecuted(1);
		ghost.setStartReal(start);
		ghost.setStopReal(start + 250);
		ghost.setDistanceTot(300);
		long ghostId = Long.parseLong(provider.insertSession(ghost).getLastPathSegment());
		ghost = provider.getSession(ghostId);
		int[] meters = { 0, 30, 60, 300 };
		for (int i = 0; i < 4; i++) {
			TDTrainerLocation sample = new TDTrainerLocation("gps");
			sample.setLatitude(46 + meters[i] / METERS_PER_DEGREE_LATITUDE);
			sample.setLongitude(8);
			sample.setDistance(i == 0 ? 0 : meters[i] - meters[i - 1]);
			sample.setTime(start + meters[i] * 5 / 6);
			long id = Long.parseLong(provider.insertSessionSample(sample, ghostId).getLastPathSegment());
			if (i == 0) ghost.setFirstIdSam(id);
			ghost.setLastIdSam(id);
		}
		ghost.setSamplesCount(4);
		provider.updateSession(ghost);

		Activity list = Robolectric.buildActivity(MultiListActivity.class, new Intent(app, MultiListActivity.class)
				.putExtra("DestinationActivity", "SetHistory").putExtra("SourceActivity", "Challenge")).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((ListView) list.findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		Activity main = record(shadowOf(list).getNextStartedActivity());
		long sessionId = rideAndStop(main);

		// 60 m after 30 s, where the ghost took 50 s: more than 15 s ahead wins
		assertEquals(3, provider.getSession(sessionId).getGhostResult());
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("RESULT", 0));
	}

	@Test
	public void rideExportedToGoogleEarthKeepsTheRidesTimes() throws Exception {
		Activity main = record(new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity"));
		long sessionId = rideAndStop(main);
		long last = SystemUtils.getCurrentTimeMillis() / 1000 * 1000;
		shadowOf(main).getNextStartedActivity();

		PackageInfo earth = new PackageInfo();
		earth.packageName = "com.google.earth";
		shadowOf(app.getPackageManager()).installPackage(earth);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		MainHistoryActivity history = Robolectric.buildActivity(MainHistoryActivity.class,
				new Intent(app, MainHistoryActivity.class).putExtra("ID", sessionId).putExtra("FROM", "List")).setup().visible().get();
		history.onClick_btnGoogleEarth(null);
		until(() -> shadowOf(history).peekNextStartedActivity() != null, 5000);

		// departure, the five samples 3 s apart, arrival: the fixes' own times
		String kml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SportPlusHealth/SPH_Session.kml").toPath()), "UTF-8");
		List<String> whens = new ArrayList<String>();
		for (Matcher m = Pattern.compile("<when>(.*?)</when>").matcher(kml); m.find();) whens.add(m.group(1));
		List<String> ride = new ArrayList<String>();
		for (long t : new long[] { -12, -12, -9, -6, -3, 0, 0 }) ride.add(StringUtils.formatDateTimeIso8601(last + t * 1000));
		assertEquals(ride, whens);
	}

	@Test
	public void timeTargetIsAnnouncedAfterTheSystemRestartedTheRecording() throws Exception {
		// a two-minute time training, as the time dialog opens it
		record(new Intent(app, MainActivity.class).putExtra("PathType", 3).putExtra("PathId", -1L)
				.putExtra("PathTarget", "0/2").putExtra("PathSubTarget", 0f).putExtra("Equipment", -2));
		long sessionId = PrefUtils.getLong(app, R.string.recording_session_id_key, -1);
		for (int i = 0; i < 8; i++) sendFix(app, 15 * i);
		until(() -> provider.getSession(sessionId).getSamplesCount() == 3, 5000);
		// Android ends the app, then restarts the sticky service by itself while no screen is open
		screen.pause().stop().destroy();
		service.destroy();
		reportServiceRunning();
		service = startService(app);

		// the user opens the app again and rides on past the two minutes
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity")).setup().visible();
		for (int i = 8; i < 50; i++) {
			sendFix(app, 15 * i);
			int stored = i - 4;
			until(() -> provider.getSession(sessionId).getSamplesCount() == stored, 5000);
		}
		assertTrue(ShadowToast.showedToast(app.getString(R.string.screenmsg_time_checkpoint_100)));
	}

	@Test
	public void rideOverThreeHoursGoesOnWhenTheRiderComesBackToTheScreen() throws Exception {
		record(new Intent(app, MainActivity.class).putExtra("FromActivity", "SplashActivity"));
		long sessionId = PrefUtils.getLong(app, R.string.recording_session_id_key, -1);
		rideNorth(app, 0, 8);
		until(() -> provider.getSession(sessionId).getSamplesCount() == 3, 5000);
		// the service records on while the rider looks at another app, past the third hour
		reportServiceRunning();
		screen.pause().stop();
		ShadowSystemClock.advanceBy(Duration.ofHours(4));
		screen.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(sessionId, PrefUtils.getLong(app, R.string.recording_session_id_key, -1));
		assertFalse(provider.getSession(sessionId).getSessionName().contains(app.getString(R.string.various_corrupted).toUpperCase()));
	}

	@Test
	public void scheduledSessionResetAfterAnEarlyStopSyncsAsTheSameSession() throws Exception {
		String email = "rider" + System.nanoTime() + "@example.org";
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		AccountSyncTest.register(app, email, "Anna");
		AccountSyncTest.logIn(app, email, "secret");
		// a calendar session of one ten-minute subsession, planned in five minutes and synced
		Session planned = new Session();
		planned.setSessionName("Tempo");
		planned.setSessionType(10);
		planned.setStartScheduled(SystemUtils.getCurrentTimeSecs() + 300);
		long sessionId = Long.parseLong(provider.insertSession(planned).getLastPathSegment());
		Subsession subsession = new Subsession();
		subsession.setSessionId(sessionId);
		subsession.setSubsessionType(1);
		subsession.setSubsessionValueMax(150);
		subsession.setDurationExpected(600);
		subsession.setPosition(1);
		long subsessionId = Long.parseLong(provider.insertSubsession(subsession).getLastPathSegment());
		planned = provider.getSession(sessionId);
		planned.setFirstIdSub(subsessionId);
		planned.setLastIdSub(subsessionId);
		provider.updateSession(planned);
		FullSyncTest.sync(app);
		long rid = provider.getSessionRid(sessionId);
		assertTrue(rid > 0);
		// the synced profile has no weight, which recording needs
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);

		// started from the calendar, stopped by hand after a few fixes, then Reset
		Activity main = record(new Intent(app, MainActivity.class).putExtra("PathType", 10)
				.putExtra("SessionId", sessionId).putExtra("Equipment", -2));
		rideNorth(app, 0, 8);
		until(() -> provider.getSession(sessionId).getSamplesCount() == 3, 5000);
		stopByHand(main);
		// the stop's timer thread posts the scheduled session's own dialog
		String stopTitle = app.getString(R.string.activity_main_premature_stop_title);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& stopTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> provider.getSessionSamplesBySessionId(sessionId, false).isEmpty(), 5000);

		FullSyncTest.sync(app);
		assertEquals(Arrays.asList(sessionId), provider.getAllScheduledSessionIDs(1, SystemUtils.getCurrentTimeSecs()));
		assertEquals(rid, provider.getSessionRid(sessionId));
		assertEquals(1, provider.getSubsessionsBySessionID(sessionId).get(0).getPosition());
	}

	/** The recording service as the system lists it among the running services. */
	private void reportServiceRunning() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, TrainingRecordingService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
	}

	/** The screen as the intent opens it, recording after its countdown: record pressed, service bound. */
	private Activity record(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
		service = startService(app);
		return startCountdown(app, screen.get());
	}

	/** Ten fixes, 60 m in 30 s, then stopped by hand; returns the session. */
	private long rideAndStop(Activity main) throws Exception {
		long sessionId = PrefUtils.getLong(app, R.string.recording_session_id_key, -1);
		// the first five fixes are dropped; then four steps of 15 m
		rideNorth(app, 0, 10);
		until(() -> provider.getSession(sessionId).getSamplesCount() >= 5, 5000);
		stopByHand(main);
		until(() -> main.isFinishing(), 5000);
		return sessionId;
	}

	/** Stopped by hand, as a rider stops. */
	private void stopByHand(Activity main) {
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
	}

	/** What a phone has before recording: location permission and GPS on, storage, a weight, the EULA accepted. */
	static void readyToRecord(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted_key", true)
				.putBoolean("eshop_advertisement_accepted_key", true).commit();
		PrefUtils.setInt(app, R.string.voice_frequency_key, 0);
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The recording service as startService creates it, before the binding reaches the screen. */
	static ServiceController<TrainingRecordingService> startService(Application app) {
		ServiceController<TrainingRecordingService> service = Robolectric.buildService(TrainingRecordingService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TrainingRecordingService.class), service.get().onBind(null));
		return service.create();
	}

	/** Record pressed: about 11 s of countdown on the screen's timer, then the service starts the session. */
	static Activity startCountdown(Application app, Activity main) throws Exception {
		main.findViewById(R.id.activity_main_btnRecStop).performClick();
		until(() -> PrefUtils.getLong(app, R.string.recording_session_id_key, -1) != -1, 20000);
		return main;
	}

	/** Three seconds later, a fix at 5 m/s the given metres north of the start. */
	static void sendFix(Application app, double metersNorth) {
		TrainingRecordingServiceTest.sendFix(app, metersNorth, 5);
	}

	/** Fixes from..to-1 of a straight ride: the first six at the start (five are dropped), then 15 m apart. */
	static void rideNorth(Application app, int from, int to) {
		for (int i = from; i < to; i++) {
			sendFix(app, i < 6 ? 0 : 15 * (i - 5));
		}
	}

	static void until(Callable<Boolean> done, long millis) throws Exception {
		long end = System.nanoTime() + millis * 1000000L;
		while (!done.call()) {
			if (System.nanoTime() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// what the service posted before it got there reaches the screen now
		shadowOf(Looper.getMainLooper()).idle();
	}
}
