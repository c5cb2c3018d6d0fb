/*
 * Exercises TDTrainerProviderUtils over a freshly registered provider, through model objects
 * rather than raw columns. The helpers path, session, equipment and sample each fill a model,
 * insert it through utils and return the new id. The tests cover filter codes for list queries, id
 * lists that must match cursors built from explicit selections, deletion constraints, marking for
 * deletion before executing it, stored session totals and sample ranges, and where equipment
 * defaults come from.
 */
package ch.bribedex.sphmtb.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.bribedex.sphmtb.ConstantsBySport;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class TDTrainerProviderUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private TDTrainerProviderUtils utils;

	@Before
	public void setUp() {
		// The provider must be registered before the factory hands out utils, since every utils
		// call goes through it.
		Robolectric.setupContentProvider(TDTrainerProvider.class, "ch.bribedex.sphmtb");
		utils = TDTrainerProviderUtils.Factory.get(context);
	}

	private static long id(Uri uri) {
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Reads the _id of each remaining row in order, then closes the cursor, so the cursor cannot
	 * be reused afterwards.
	 */
	private static List<Long> ids(Cursor cursor) {
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext())
			ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		cursor.close();
		return ids;
	}

	private long path(String name, long rid, long syncTime) {
		Path path = new Path();
		path.setName(name);
		path.setRid(rid);
		path.setSyncTime(syncTime);
		return id(utils.insertPath(path));
	}

	private long session(long startReal, long startScheduled, int automatic, long pathId) {
		Session session = new Session();
		session.setStartReal(startReal);
		session.setStartScheduled(startScheduled);
		session.setAutomatic(automatic);
		session.setPathId(pathId);
		// A nonzero real start marks the session as executed; a real start of 0 gives a planned
		// session that only has a scheduled start.
		session.setExecuted(startReal != 0 ? 1 : 0);
		return id(utils.insertSession(session));
	}

	private long equipment(String name, int available, int defaultChoice, long testIndoorId) {
		Equipment equipment = new Equipment();
		equipment.setName(name);
		equipment.setAvailable(available);
		equipment.setDefaultChoice(defaultChoice);
		equipment.setTestIndoorId(testIndoorId);
		return id(utils.insertEquipment(equipment));
	}

	private long sample(long sessionId, double latitude, double longitude, long time) {
		TDTrainerLocation sample = new TDTrainerLocation("");
		sample.setLatitude(latitude);
		sample.setLongitude(longitude);
		sample.setTime(time);
		sample.setHeartrate(150);
		sample.setPartialPausePre(12);
		// Heart rate 150, pause 12 and sensor heart rate 151 are all distinct, so reading them
		// back shows that each field comes from its own column.
		sample.setSensorDataSet(new TDSensor.SensorDataSet(new TDSensor.SensorData(TDSensor.SensorState.SENDING, 151)));
		return id(utils.insertSessionSample(sample, sessionId));
	}

	@Test
	public void filterCodesGiveAllRowsPendingUploadsAndListedRows() {
		long b = path("B", 7, 100);
		long a = path("A", 0, -1);
		long c = path("C", 9, 100);
		utils.markForDeletePath(c);

		// Filter 0 returns all three paths, including C, which is marked for deletion. Filter 2
		// returns A, which has rid 0 and sync time -1, and the marked C, but not B, which is
		// synced.
		assertEquals(3, utils.getAllPaths(0).size());
		List<Long> pending = new ArrayList<Long>();
		for (Path path : utils.getAllPaths(2))
			pending.add(path.getId());
		assertEquals(Arrays.asList(a, c), pending);
		// Filter 5 leaves out the marked C. Ordering by name gives A before B.
		assertEquals(Arrays.asList(a, b), utils.getAllPathIDs(5, "name"));

		long kept = equipment("Road", 2, 0, -1);
		long removed = equipment("Old", 2, 1, -1);
		utils.removeEquipment(removed);
		assertEquals(Arrays.asList(kept), utils.getAllEquipmentIDs(5, "name ASC"));
	}

	@Test
	public void idListsHaveTheRowsAndOrderOfTheirScreensCursors() {
		long now = 10000000;
		long withoutPath = session(100, 0, 0, -1);
		long withPath = session(300, 0, 0, 5);
		utils.markForDeleteSession(session(200, 0, 0, -1));
		long manualRecent = session(0, now - 1000, 0, -1);
		session(0, now - 300000, 0, -1);
		long automatic = session(0, now - 400000, 1, -1);

		String history = "start_real!=0 and to_be_deleted!=1";
		// Of the real starts 300, 200 and 100, the session at 200 is marked for deletion and left
		// out, so descending order gives withPath, then withoutPath.
		assertEquals(Arrays.asList(withPath, withoutPath), utils.getExecutedSessionIDs("start_real DESC", false));
		assertEquals(ids(utils.getSessionCursor(null, history, null, "start_real DESC")),
				utils.getExecutedSessionIDs("start_real DESC", false));
		assertEquals(ids(utils.getSessionCursor(null, history + " and path_id=-1", null, "start_real DESC")),
				utils.getExecutedSessionIDs("start_real DESC", true));

		String planned = "start_scheduled!=0 AND executed=0 AND to_be_deleted!=1 AND ";
		// With now = 10000000, the manual plans lie 1000 and 300000 before now. Only the first of
		// these is within 259200, and the automatic plan counts at any age. Ordering by
		// start_scheduled puts the automatic plan (now - 400000) before manualRecent (now - 1000).
		assertEquals(Arrays.asList(automatic, manualRecent), utils.getAllScheduledSessionIDs(0, now));
		assertEquals(ids(utils.getSessionCursor(planned + "(((" + now + " - start_scheduled)<259200 AND automatic=0) OR automatic=1)",
				null, "start_scheduled")), utils.getAllScheduledSessionIDs(0, now));
		assertEquals(ids(utils.getSessionCursor(planned + "(" + now + " - start_scheduled)<259200 AND automatic=0", null,
				"start_scheduled")), utils.getAllScheduledSessionIDs(1, now));
		assertEquals(ids(utils.getSessionCursor(planned + "automatic=1", null, "start_scheduled")),
				utils.getAllScheduledSessionIDs(2, now));
	}

	@Test
	public void objectsInUseRefuseDeletion() {
		long path = path("Climb", 0, -1);
		Session planned = utils.getSession(session(0, 500, 0, path));
		// A path used by a session that is not executed cannot be deleted; once that session is
		// marked executed, it can.
		assertFalse(utils.checkPathDeletionConstraints(path));
		planned.setExecuted(1);
		utils.updateSession(planned);
		assertTrue(utils.checkPathDeletionConstraints(path));

		Session ghost = new Session();
		ghost.setGhostId(planned.getId());
		utils.insertSession(ghost);
		// A session referenced by another session's ghost id cannot be deleted.
		assertFalse(utils.checkSessionDeletionConstraints(planned.getId()));

		ch.bribedex.sphmtb.content.Test test = new ch.bribedex.sphmtb.content.Test();
		long testId = id(utils.insertTest(test));
		long equipment = equipment("Indoor", 2, 0, testId);
		// A test referenced as an equipment's indoor test cannot be deleted until that equipment
		// is removed.
		assertFalse(utils.checkTestDeletionConstraints(testId));
		utils.removeEquipment(equipment);
		assertTrue(utils.checkTestDeletionConstraints(testId));
	}

	@Test
	public void markedRowsStayUntilTheDeleteIsExecutedWithTheirChildren() {
		long other = session(50, 0, 0, -1);
		sample(other, 1, 1, 1);
		long sessionId = session(100, 0, 0, -1);
		Subsession subsession = new Subsession();
		subsession.setSessionId(sessionId);
		utils.insertSubsession(subsession);
		sample(sessionId, 46.5, 8.2, 1000);
		utils.insertCircuitLap(new CircuitLap(1, sessionId));
		WeatherForecast forecast = new WeatherForecast();
		forecast.setSessionId(sessionId);
		utils.insertWeatherForecast(forecast);

		// With false, the session is only marked for deletion, with sync time -1, and its children
		// stay. executeDeleteSession then removes the session with its subsessions, samples, laps
		// and forecasts, but leaves the samples of other sessions.
		utils.deleteSessionById(sessionId, false);
		Session marked = utils.getSession(sessionId);
		assertEquals(1, marked.getToBeDeleted());
		assertEquals(-1, marked.getSyncTime());
		assertEquals(1, utils.getSubsessionsBySessionID(sessionId).size());

		utils.executeDeleteSession(sessionId);
		assertNull(utils.getSession(sessionId));
		assertEquals(0, utils.getSubsessionsBySessionID(sessionId).size());
		assertEquals(0, utils.getSessionSamplesBySessionId(sessionId, false).size());
		assertEquals(0, utils.getCircuitLapsBySessionID(sessionId).size());
		assertEquals(0, utils.getAllWeatherForecastsBySessionId(sessionId).size());
		assertEquals(1, utils.getSessionSamplesBySessionId(other, false).size());

		long testId = id(utils.insertTest(new ch.bribedex.sphmtb.content.Test()));
		TestSample testSample = new TestSample();
		testSample.setTestId(testId);
		utils.insertTestSample(testSample);
		assertEquals(1, utils.getTest(testId).getTestSamples().size());
		// With true, the test and its samples are gone at once, without a separate execute step.
		utils.deleteTestById(testId, true);
		assertNull(utils.getTest(testId));
		assertEquals(0, utils.getAllTestSamples(testId).size());
	}

	@Test
	public void sessionTotalsAreOverwrittenAndSampleRangesAreInclusive() {
		Session session = new Session();
		session.setStartReal(1000);
		session.setTimeTot(3600);
		session.setDistanceTot(25000.5f);
		session.setHeartrateAvg(140.5f);
		session.setLatitudeMax(46.51);
		long sessionId = id(utils.insertSession(session));
		Session stored = utils.getSession(sessionId);
		assertEquals(3600, stored.getTimeTot());
		assertEquals(25000.5f, stored.getDistanceTot(), 0);
		assertEquals(140.5f, stored.getHeartrateAvg(), 0);
		assertEquals(46.51, stored.getLatitudeMax(), 1e-9);
		// A stored session brings its statistics, as the autoresume and the main screen read them.
		assertEquals(1000, stored.getTrainingStatistics().getStartTime());
		assertEquals(25000.5, stored.getTrainingStatistics().getTotalDistance(), 1e-3);

		long first = sample(sessionId, 46.5, 8.2, 1000);
		sample(sessionId, 0, 0, 2000);
		sample(session(50, 0, 0, -1), 1, 1, 2500);
		long last = sample(sessionId, 46.6, 8.3, 3000);
		assertEquals(first, utils.getFirstSessionSampleId(sessionId));
		assertEquals(last, utils.getLastSessionSampleId(sessionId));
		// The id span from first to last has four rows, one of them belonging to the other
		// session. The session filter therefore yields 3 rows, and the range counts both ends.
		Cursor range = utils.getSessionSampleCursor(sessionId, first, (int) (last - first + 1), false);
		assertEquals(3, range.getCount());
		range.close();
		// A start id of -1 with a count of 2 returns the session's first two samples.
		Cursor limited = utils.getSessionSampleCursor(sessionId, -1, 2, false);
		assertEquals(2, limited.getCount());
		limited.close();
		assertEquals(last, utils.getSessionSampleIdByTimestamp(3000));

		TDTrainerLocation read = (TDTrainerLocation) utils.getSessionSample(first);
		assertEquals(150, read.getHeartrate());
		assertEquals(12, read.getPartialPausePre());
		assertEquals(151, read.getSensorDataSet().getHeartRate().getValue());
		assertEquals(last, ((TDTrainerLocation) utils.getLastValidSessionSample(sessionId)).getId());
		utils.deleteSessionSample(last);
		// After last is deleted, the sample at 2000 has latitude and longitude 0 and is expected
		// to be skipped, so first becomes the last valid sample.
		assertEquals(first, ((TDTrainerLocation) utils.getLastValidSessionSample(sessionId)).getId());

		Session planned = new Session();
		planned.setId(sessionId);
		planned.setStartScheduled(5000);
		// The update writes every field of the new object, so totals it never set, such as
		// timeTot, are overwritten with 0.
		utils.updateSession(planned);
		assertEquals(0, utils.getSession(sessionId).getTimeTot());
		// A session without samples gives -1 for its first sample id.
		assertEquals(-1, utils.getFirstSessionSampleId(session(60, 0, 0, -1)));
	}

	@Test
	public void equipmentDefaultsComeFromTheDefaultChoiceOrTheSettings() {
		// With no equipment stored, there is no default choice. The temporary default then takes
		// its id and ka from the Equipment and ConstantsBySport constants, and its wheel
		// circumference from the wheel size setting (2200 here).
		assertNull(utils.getEquipmentDefaultChoice());
		PrefUtils.setFloat(context, R.string.wheel_size_key, 2200);
		Equipment temporary = utils.getTemporaryDefaultEquipment(context);
		assertEquals(Equipment.DEFAULT_ID, temporary.getId());
		assertEquals(ConstantsBySport.DEFAULT_KA_VALUE, temporary.getKa(), 0);
		assertEquals(2200, temporary.getWheelCirc(), 0);

		long active = equipment("Road", 2, 1, -1);
		long testing = equipment("New", 1, 0, -1);
		equipment("Spare", -1, 0, -1);
		// The equipment saved with default choice 1 is returned as the default.
		assertEquals(active, utils.getEquipmentDefaultChoice().getId());
		assertEquals(1, utils.getAllEquipmentsByType(1).size());
		assertEquals(testing, utils.getAllEquipmentsByType(2).get(1).getId());
		// No equipment has rid 42, so the lookup gives -1; the temporary default's id maps to rid
		// 0.
		assertEquals(-1, utils.getEquipmentIdByRid(42));
		assertEquals(0, utils.getEquipmentRid(Equipment.DEFAULT_ID));
	}
}
