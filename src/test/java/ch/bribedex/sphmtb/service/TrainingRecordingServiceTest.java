/*
 * Runs TrainingRecordingService under Robolectric the way the app binds it, feeds it simulated GPS
 * fixes on a faked clock, and reads back what it stored through TDTrainerProviderUtils.
 * startTraining comes first in every recording test: it creates the service, routes bindService to
 * it, binds through the connection and starts the session whose id the wait helpers poll. Each fix
 * first advances the main looper three seconds, so sample times and totals follow from the number
 * of fixes. Samples are stored by an executor rather than on the main thread, hence the polling
 * loops that sleep between reads.
 */
package ch.bribedex.sphmtb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.stats.TrainingStatisticsUpdater;
import ch.bribedex.sphmtb.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;

/**
 * The service runs as bound through TrainingRecordingServiceConnection; fixes come in through the
 * platform LocationManager, 3 s apart. SystemUtils reads the clock through
 * System.currentTimeMillis, which Robolectric fakes (as the uptime) only in instrumented classes,
 * hence the instrumented util package and a clock moved to a present-day epoch: the fake clock
 * then drives sample times, pauses and totals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
public class TrainingRecordingServiceTest {

	/**
	 * Serves both as the preference value the service reads and as the address of the shadow
	 * device whose socket gets a frame, so the two must stay equal.
	 */
	private static final String HRM_ADDRESS = "00:11:22:33:44:55";
	/**
	 * Fixes are placed north of the start by dividing metres by this value: 15 m becomes 15 /
	 * 111150 degrees of latitude.
	 */
	private static final double METERS_PER_DEGREE_LATITUDE = 111150;

	private Application app;
	private TDTrainerProviderUtils providerUtils;
	private ServiceController<TrainingRecordingService> controller;
	private TrainingRecordingServiceConnection connection;
	/**
	 * Id returned by startNewTraining; waitForSamples reads this session, and the automatic-pause
	 * test reassigns it for its second training.
	 */
	private long sessionId;

	@Before
	public void setUp() {
		// Runs before any fix or training is made, since sample times and durations are read from
		// this clock.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1700000000000L));
		app = RuntimeEnvironment.getApplication();
		// Granted before the service is created, so its permission check already sees the grant.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The 70 kg weight feeds the calorie value checked in
		// newTrainingRecordsSamplesAndStoresTotals.
		PrefUtils.setInt(app, R.string.voice_frequency_key, 0);
		PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 70);
		providerUtils = TDTrainerProviderUtils.Factory.get(app);
	}

	@After
	public void tearDown() {
		// Only tests that called startTraining have a controller; destroying it stops the service
		// before the next test.
		if (controller != null) controller.destroy();
	}

	/** A free training (type 1) with the default equipment. */
	private TrainingRecordingService startTraining() {
		controller = Robolectric.buildService(TrainingRecordingService.class).create();
		// bindService for the service's component now delivers the binder returned by the created
		// service's onBind, so the connection binds to controller.get().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrainingRecordingService.class),
				controller.get().onBind(null));
		// The connection's callback does nothing; the test reads the service through
		// getServiceIfBound after idling.
		connection = new TrainingRecordingServiceConnection(app, new Runnable() {
			@Override
			public void run() {
			}
		});
		connection.startAndBind();
		// The bind result arrives on the main looper, which must be idled before getServiceIfBound
		// returns the service.
		idle();
		TrainingRecordingService service = connection.getServiceIfBound();
		assertSame(controller.get(), service);
		// Type 1 is the free training; the returned id is kept for waitForSamples.
		sessionId = service.startNewTraining(1, -1, -1, 0, 0, -1, -2);
		return service;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Three seconds later, a fix at 5 m/s the given metres north of the start. */
	public static void sendFix(Context app, double metersNorth, float accuracy) {
		// Idling the looper for 3 s also moves the fake clock, so consecutive fixes are 3 s apart
		// in both wall time and elapsed realtime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46 + metersNorth / METERS_PER_DEGREE_LATITUDE);
		fix.setLongitude(8);
		fix.setAltitude(400);
		fix.setSpeed(5);
		fix.setAccuracy(accuracy);
		// Both timestamps are read after the advance, so the service sees each fix as current.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** Waits for the executor to store the session's count-th sample. */
	private Session waitForSamples(int count) throws InterruptedException {
		// Up to 500 reads 10 ms apart, about 5 s, before giving up.
		for (int i = 0; i < 500; i++) {
			Session session = providerUtils.getSession(sessionId);
			if (session.getSamplesCount() >= count) return session;
			Thread.sleep(10);
		}
		// fail throws, so the null return is only there for the compiler.
		fail("sample " + count + " not stored");
		return null;
	}

	/** The first five fixes are dropped, the sixth is the first sample. */
	private void firstSample() throws InterruptedException {
		// Six fixes at the start with 5 m accuracy take 18 s of fake time before the first sample
		// exists.
		for (int i = 0; i < 6; i++) sendFix(app, 0, 5);
		waitForSamples(1);
	}

	@Test
	public void newTrainingRecordsSamplesAndStoresTotals() throws Exception {
		startTraining();
		firstSample();
		// Each further fix is 15 m further north, 3 s later: after four of them there are 5
		// samples over 60 m.
		for (int i = 1; i <= 4; i++) {
			sendFix(app, 15 * i, 5);
			waitForSamples(1 + i);
		}
		// Ending the session must reset recording_session_id_key to -1 and write the totals
		// checked below.
		connection.getServiceIfBound().endCurrentSession();

		Session session = providerUtils.getSession(sessionId);
		assertEquals(-1, PrefUtils.getLong(app, R.string.recording_session_id_key));
		assertEquals(5, session.getSamplesCount());
		// 60 m over four 3 s steps gives 12 s moving at 60 / 12 = 5 m/s; the total of 30 s is the
		// ten fixes at 3 s each, from start to the last fix.
		assertEquals(60, session.getDistanceTot(), 0.5);
		assertEquals(12, session.getTimeMoving());
		assertEquals(30, session.getTimeTot());
		assertEquals(5, session.getSpeedAvg(), 0.05);
		assertEquals(5, session.getSpeedMax(), 0.05);
		// 4 x 3 s at 5 m/s: (70 + 10 kg) x g x cr + ka x v^2 = 20.76 N, 103.8 W, 1245 J
		assertEquals(1245.5 / 4184 / 0.24, session.getCaloriesTot(), 0.01);
	}

	@Test
	public void pauseAndResumeKeepMovingTimeRight() throws Exception {
		startTraining();
		firstSample();
		sendFix(app, 15, 5);
		waitForSamples(2);
		// The pause goes through the preference, and 60 s then pass with no fixes sent.
		PrefUtils.setBoolean(app, R.string.recording_paused_key, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		PrefUtils.setBoolean(app, R.string.recording_paused_key, false);
		sendFix(app, 30, 5);
		sendFix(app, 45, 5);

		Session session = waitForSamples(4);
		// 9 s is three 3 s steps: none of the 60 s of pause counts as moving.
		assertEquals(9, session.getTimeMoving());
		// 6 + 1 fixes, 60 s of pause, 2 fixes: 87 s, of which 27 s recording
		assertEquals(27, session.getTimeTot());
	}

	@Test
	public void inaccurateFixIsDropped() throws Exception {
		startTraining();
		firstSample();
		// A 50 m accuracy fix 1000 m away must be dropped, so the next 15 m fix is measured from
		// the first sample and the total stays near 15 m rather than over a kilometre.
		sendFix(app, 1000, 50);
		sendFix(app, 15, 5);

		Session session = waitForSamples(2);
		assertEquals(15, session.getDistanceTot(), 0.5);
	}

	@Test
	public void heartRateFromSensorManagerLandsInSamples() throws Exception {
		// The Bluetooth grants and an enabled default adapter are set up before the service starts
		// its sensor code.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		PrefUtils.setString(app, R.string.bluetooth_hrm_sensor_address_key, HRM_ADDRESS);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The frame is queued on the input stream of a socket made for the same device address
		// before the service starts.
		BluetoothSocket socket = adapter.getRemoteDevice(HRM_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// one monitor frame: header, length 6, check, sequence, status, 140 bpm
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { (byte) 0xFE, 0x06, (byte) 0xF9, 0x01, (byte) 0xF1, (byte) 0x8C });
		TrainingRecordingService service = startTraining();
		// the sensor task reads the manager every 5 s
		for (int i = 0; i < 700 && service.getTrainingStatistics().getHeartrate() == 0; i++) {
			idle();
			Thread.sleep(10);
		}
		firstSample();

		// The last valid sample is the only one, stored after the heart rate arrived.
		TDTrainerLocation sample = (TDTrainerLocation) providerUtils.getLastValidSessionSample(sessionId);
		assertEquals(140, sample.getHeartrate());
	}

	@Test
	public void nextTrainingDoesNotStartOnAutomaticPause() throws Exception {
		// Auto pause is enabled before the service starts.
		PrefUtils.setBoolean(app, R.string.settings_auto_pause_enabled_key, true);
		// One-element array, so the anonymous receiver can write a flag that the test's loop
		// reads.
		final boolean[] paused = { false };
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The flag follows the broadcast's "state" extra, so a later broadcast with false
				// clears it again.
				paused[0] = intent.getBooleanExtra("state", false);
			}
		}, new IntentFilter("automatic_pause_manager3"));
		TrainingRecordingService service = startTraining();
		firstSample();
		// four fixes standing still: automatic pause
		for (int i = 0; i < 4; i++) sendFix(app, 0, 5);
		for (int i = 0; i < 500 && !paused[0]; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(paused[0]);
		service.endCurrentSession();

		// Second training on the same bound service; reassigning sessionId points waitForSamples
		// at it, and the two samples show it records although the first training ended while
		// paused.
		sessionId = service.startNewTraining(1, -1, -1, 0, 0, -1, -2);
		firstSample();
		sendFix(app, 15, 5);
		waitForSamples(2);
	}

	@Test
	public void nextPlannedSessionRunsItsSecondSubsession() throws Exception {
		TrainingRecordingService service = startTraining();
		// The free training begun by startTraining is ended at once; only the bound service is
		// needed.
		service.endCurrentSession();
		long[] first = plannedSession();
		// Type 10 with the planned session's id as the second argument.
		service.startNewTraining(10, first[0], -1, 0, 0, -1, -2);
		// After ten seconds the first ten-second subsession is over, so the second one, ids index
		// 2, should be recording.
		assertEquals(first[2], subsessionAfterTenSeconds());
		service.endCurrentSession();

		// A new planned session checks that the move to the next subsession also works for a later
		// planned training on the same service.
		long[] second = plannedSession();
		service.startNewTraining(10, second[0], -1, 0, 0, -1, -2);
		assertEquals(second[2], subsessionAfterTenSeconds());
	}

	/** A calendar session (type 10) of two ten-second subsessions: session id, then subsession ids. */
	private long[] plannedSession() {
		Session planned = new Session();
		planned.setSessionType(10);
		// The insert returns a content URI whose last segment is the new row id; index 0 gets the
		// session, and the loop fills 1 and 2.
		long[] ids = { Long.parseLong(providerUtils.insertSession(planned).getLastPathSegment()), 0, 0 };
		for (int i = 1; i <= 2; i++) {
			Subsession subsession = new Subsession();
			subsession.setSessionId(ids[0]);
			subsession.setSubsessionType(1);
			subsession.setDurationExpected(10);
			subsession.setPosition(i);
			ids[i] = Long.parseLong(providerUtils.insertSubsession(subsession).getLastPathSegment());
		}
		// Re-read and updated so that the session's first and last subsession ids point at the two
		// rows just inserted, positions 1 and 2.
		planned = providerUtils.getSession(ids[0]);
		planned.setFirstIdSub(ids[1]);
		planned.setLastIdSub(ids[2]);
		providerUtils.updateSession(planned);
		return ids;
	}

	/** The subsession being recorded once the one-second task has seen ten seconds pass (or the stop it asked for). */
	private long subsessionAfterTenSeconds() throws InterruptedException {
		// The subsession before the clock jump; the loop waits until this id changes.
		long current = PrefUtils.getLong(app, R.string.recording_subsession_id_key, -1);
		// The fake clock jumps 10 s at once, so the service's one-second task sees the whole
		// expected duration pass.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// Up to 300 rounds of 10 ms; the loop also stops once the service sets
		// propagate_stop_recording_key, and the id is then read as the service left it.
		for (int i = 0; i < 300 && current == PrefUtils.getLong(app, R.string.recording_subsession_id_key, -1)
				&& !PrefUtils.getBoolean(app, R.string.propagate_stop_recording_key, false); i++) {
			Thread.sleep(10);
			idle();
		}
		return PrefUtils.getLong(app, R.string.recording_subsession_id_key, -1);
	}

	@Test
	public void statisticsRules() {
		// The updater is exercised directly, without a service.
		TrainingStatisticsUpdater updater = new TrainingStatisticsUpdater(1000, app);
		// heart rate: 0 is "no new reading", 255 or a value not being sent is invalid
		updater.updateHRMSensorANTPLUS(150);
		updater.updateHRMSensorLE("0");
		updater.updateHRMSensor(new TDSensor.SensorDataSet(new TDSensor.SensorData(TDSensor.SensorState.SENDING, 255)));
		updater.updateHRMSensor(new TDSensor.SensorDataSet(new TDSensor.SensorData(TDSensor.SensorState.CONNECTED, 90)));
		updater.updateHRMSensorLE("130");
		// a 20 m climb over 20 m is cut to the sport's steepest slope
		Equipment equipment = new Equipment();
		Location start = new Location("gps");
		start.setLatitude(46);
		start.setLongitude(8);
		start.setTime(1700000000000L);
		Location end = new Location(start);
		end.setLatitude(46 + 20 / METERS_PER_DEGREE_LATITUDE);
		end.setAltitude(40);
		end.setTime(1700000004000L);
		updater.addLocationToBuffers(start, null, start, 0, 0, 0, equipment, 1, false);
		// The end fix comes 4 s after the start, which is the moving time expected below.
		updater.addLocationToBuffers(end, start, start, 0, 0, 0, equipment, 1, false);
		// The expected total of 70 s equals 1100 - 1000 - 30, with 1000 being the value the
		// updater was built with.
		updater.updateTime(1100, 30);

		TrainingStatistics stats = updater.getTrainingStatistics();
		assertEquals(130, stats.getHeartrate(), 0);
		assertEquals(130, stats.getMinHeartrate(), 0);
		assertEquals(150, stats.getMaxHeartrate(), 0);
		assertEquals(140, stats.getAverageHeartrate(), 0);
		assertEquals(0.30, stats.getSlope(), 1e-9);
		assertEquals(20, stats.getTotalElevationGain(), 1e-9);
		assertEquals(4, stats.getMovingTime());
		assertEquals(70, stats.getTotalTime());
	}
}
