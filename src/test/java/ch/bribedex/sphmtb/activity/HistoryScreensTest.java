/*
 * Exercises the history, report, path, lap, settings, account, tour and nearby-users screens with
 * data written straight through TDTrainerProviderUtils. Each screen is built from the intent its
 * caller would send, and follow() takes the next started intent, checks its target class and
 * starts that screen in turn, so a test can walk a chain of screens. Several tests recreate an
 * activity while a dialog is open and then answer the latest dialog, checking the question
 * survives the configuration change. Work that runs off the main thread is awaited in bounded
 * loops that sleep 10 ms and idle the main looper.
 */
package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.CircuitLap;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.fragment.StaticChartFragment;
import ch.bribedex.sphmtb.service.data.AccountSyncTest;
import ch.bribedex.sphmtb.service.data.FullSyncTest;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The history, report, path, lap, settings, account, tour and nearby-users screens, started as
 * their callers start them and driven through their views, menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryScreensTest {

	/**
	 * Base start time in seconds; the samples store it times 1000 as milliseconds and offset it by
	 * 3 s per sample.
	 */
	private static final long START = 1700000000L;

	private Context app;
	private TDTrainerProviderUtils utils;

	@BeforeClass
	public static void startServer() throws Exception {
		AccountSyncTest.startServer();
	}

	@Before
	public void setUp() throws Exception {
		// The application and its provider helper are taken fresh before every test, together with
		// the server replacement started for the class.
		app = AccountSyncTest.application();
		utils = TDTrainerProviderUtils.Factory.get(app);
		// Each test starts from a voice frequency of 0; the settings test later changes it and
		// checks the stored value.
		PrefUtils.setInt(app, R.string.voice_frequency_key, 0);
	}

	/** As recorded: 11 samples 3 s and 15 m apart at 5 m/s, stopped 10 s after the last one. */
	private long session(String name, int type, long pathId, long start) {
		// The totals are written by hand to agree with the samples below: 10 gaps of 15 m make 150
		// m, 10 gaps of 3 s make 30 s, and the stop lies 40 s after the start, 10 s past the last
		// sample.
		Session session = new Session();
		session.setSessionName(name);
		session.setSessionType(type);
		session.setPathId(pathId);
		session.setExecuted(1);
		session.setStartReal(start);
		session.setStopReal(start + 40);
		session.setTimeTot(30);
		session.setDistanceTot(150);
		session.setSpeedAvg(5);
		session.setHeartrateAvg(145);
		session.setCaloriesTot(12);
		// insertSession returns the row's URI, whose last segment is the new id.
		long id = Long.parseLong(utils.insertSession(session).getLastPathSegment());
		// The session is read back so that the object handed to updateSession carries its id.
		session = utils.getSession(id);
		for (int i = 0; i <= 10; i++) {
			TDTrainerLocation sample = new TDTrainerLocation("gps");
			// A step of 0.000135° of latitude is about 15 m, matching the distance stored for each
			// sample.
			sample.setLatitude(46 + i * 0.000135);
			sample.setLongitude(8);
			sample.setAltitude(400 + i);
			sample.setSpeed(5);
			sample.setHeartrate(140 + i);
			// Distance holds the step from the previous sample, so the first sample has none and
			// the others add up to 150 m.
			sample.setDistance(i == 0 ? 0 : 15);
			sample.setTime((start + 3 * i) * 1000);
			sample.setTimeRelative(start + 3 * i);
			long sampleId = Long.parseLong(utils.insertSessionSample(sample, id).getLastPathSegment());
			// The first and last sample ids bound the session's samples, and with the count of 11
			// they are written by the update below.
			if (i == 0) session.setFirstIdSam(sampleId);
			session.setLastIdSam(sampleId);
		}
		session.setSamplesCount(11);
		utils.updateSession(session);
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** The screen the activity opened, started in turn. */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * Idling first lets a dialog posted to the main looper be shown before the latest one is
	 * fetched.
	 */
	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Waits up to 200 × 10 ms for the activity to start another one and returns silently on
	 * timeout, leaving the following follow() to fail.
	 */
	private static void waitFor(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private MultiListActivity list(String destination) {
		return listScreen(destination).get();
	}

	/** The list as its screen's controller, to turn it. */
	private ActivityController<MultiListActivity> listScreen(String destination) {
		// The controller is returned instead of the activity so a test can recreate the screen
		// later.
		ActivityController<MultiListActivity> screen = Robolectric.buildActivity(MultiListActivity.class,
				new Intent(app, MultiListActivity.class).putExtra("DestinationActivity", destination)).setup().visible();
		idle();
		return screen;
	}

	@Test
	public void recordedSessionIsListedAndReplayedToItsStop() throws Exception {
		// An older session is added so the list has to put the newer one first, in row 0.
		session("Old ride", 1, -1, START - 86400);
		long id = session("Morning ride", 1, -1, START);

		MultiListActivity history = list("History");
		ListView rows = (ListView) history.findViewById(R.id.aListPathSession_ListTrack);
		assertEquals("Morning ride", rowText(rows, 0, R.id.rHistoryList_txtName));
		assertEquals("00:00:30", rowText(rows, 0, R.id.rHistoryList_txtTime));
		assertEquals("150 m", rowText(rows, 0, R.id.rHistoryList_txtDistance));
		// Tapping the first row opens the replay with that session's id, checked against the id
		// returned by session().
		shadowOf(rows).performItemClick(0);
		MainHistoryActivity replay = follow(history, MainHistoryActivity.class);
		assertEquals(id, replay.getIntent().getLongExtra("ID", -1));

		// After onClick_layFast, play runs until the speed label gets text and is then paused, so
		// the label holds a replayed value.
		replay.onClick_layFast(null);
		replay.onClick_btnPlayPause(null);
		for (int i = 0; i < 200 && text(replay, R.id.aMainHistory_lblSpeedNow).isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
		replay.onClick_btnPlayPause(null);
		// Every sample moves at 5 m/s, which is 5 × 3.6 = 18 km/h.
		assertEquals("18", text(replay, R.id.aMainHistory_lblSpeedNow));

		// dragged to the end: the closing row at the stop, with the whole distance
		SeekBar bar = (SeekBar) replay.findViewById(R.id.aMainHistory_sbProgress);
		// Moving to the bar's maximum jumps to the closing row, which carries the stop time of 40
		// s rather than the last sample's 30 s.
		replay.onProgressChanged(bar, bar.getMax(), true);
		assertEquals("00:00:40", text(replay, R.id.aMainHistory_Timer));
		// The next voice field switches the timer line to distance, which shows the whole 150 m at
		// the end.
		replay.onClick_imgNextVoice(null);
		replay.onProgressChanged(bar, bar.getMax(), true);
		assertEquals("150 m", text(replay, R.id.aMainHistory_Timer));

		replay.onClick_btnGraph(null);
		ReportActivity graph = follow(replay, ReportActivity.class);
		// The graph button opens the report directly on its chart fragment.
		assertTrue(graph.getSupportFragmentManager().findFragmentById(R.id.activity_report_pager) instanceof StaticChartFragment);
	}

	@Test
	public void replayOfTimeTrainingOnPathShowsItsTargetAndPathName() {
		Path hill = new Path();
		hill.setName("Hill");
		long id = session("Tempo", 3, Long.parseLong(utils.insertPath(hill).getLastPathSegment()), START);
		Session session = utils.getSession(id);
		// A target of 1800 s is shown as 00:30:00 beside the elapsed time.
		session.setSessionTarget(1800);
		utils.updateSession(session);
		MainHistoryActivity replay = start(MainHistoryActivity.class,
				new Intent(app, MainHistoryActivity.class).putExtra("ID", id).putExtra("FROM", "List"));

		// back from the time past the last two fields: the target, then the path
		replay.onClick_imgPrevVoice(null);
		replay.onClick_imgPrevVoice(null);
		replay.onClick_imgPrevVoice(null);
		assertEquals("00:00:00 of 00:30:00", text(replay, R.id.aMainHistory_Timer));
		replay.onClick_imgPrevVoice(null);
		assertEquals("Hill", text(replay, R.id.aMainHistory_Timer));
	}

	@Test
	public void reportShowsTotalsAndBackSavesTheEdits() {
		session("Old ride", 1, -1, START - 86400);
		long id = session("Morning ride", 1, -1, START);
		MainHistoryActivity replay = start(MainHistoryActivity.class,
				new Intent(app, MainHistoryActivity.class).putExtra("ID", id).putExtra("FROM", "List"));
		replay.onClick_btnSummary(null);
		ReportActivity report = follow(replay, ReportActivity.class);

		// The average speed of 5 m/s is shown as 18.0 km/h.
		assertEquals("18.0 km/h", text(report, R.id.frgStaticSummary_lblSpeed));
		assertEquals("00:00:30", text(report, R.id.frgStaticSummary_lblTime));
		assertEquals("150 m", text(report, R.id.frgStaticSummary_lblDistance));
		assertEquals("145 bpm", text(report, R.id.frgStaticSummary_lblHeartRate));
		assertEquals("12 kcal", text(report, R.id.frgStaticSummary_lblCalories));
		assertEquals("Morning ride", text(report, R.id.frgStaticSummary_eTxtSessionName));

		TextView name = (TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionName);
		TextView weight = (TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore);
		// Renaming to the other session's name is refused as a duplicate, and the weights "." and
		// "30" are refused as wrong entries; while any field is rejected, back starts no screen
		// and the stored name stays unchanged.
		name.setText("Old ride");
		report.onBackPressed();
		assertEquals(app.getString(R.string.various_duplicated_entry), ShadowToast.getTextOfLatestToast());
		name.setText("Evening ride");
		weight.setText(".");
		report.onBackPressed();
		assertEquals(app.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
		weight.setText("30");
		report.onBackPressed();
		assertEquals(app.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(report).getNextStartedActivity());
		assertEquals("Morning ride", utils.getSession(id).getSessionName());

		weight.setText("70");
		// The high-effort choice is stored as 4, and saving resets the sync time to −1.
		report.findViewById(R.id.frgStaticSummary_effortHigh).performClick();
		report.onBackPressed();
		Session saved = utils.getSession(id);
		assertEquals("Evening ride", saved.getSessionName());
		assertEquals(70, saved.getWeightBefore(), 0);
		assertEquals(4, saved.getEffortReal());
		assertEquals(-1, saved.getSyncTime());
		MainHistoryActivity back = follow(report, MainHistoryActivity.class);
		// Back from the report returns to the replay with FROM set to CHART.
		assertEquals("CHART", back.getIntent().getStringExtra("FROM"));
	}

	@Test
	public void reportOfAChallengeWhoseGhostWasErasedShowsNoGhostName() {
		long ghost = session("Old ride", 1, -1, START - 86400);
		long id = session("Challenge", 6, -1, START);
		Session challenge = utils.getSession(id);
		challenge.setGhostId(ghost);
		challenge.setGhostResult(3);
		utils.updateSession(challenge);
		// The ghost session is erased after being linked, so the report finds no session behind
		// the ghost id and shows the not-available text.
		utils.deleteSessionById(ghost, true);
		ReportActivity report = start(ReportActivity.class, new Intent(app, ReportActivity.class)
				.putExtra("WHERE", "SUMMARY").putExtra("ID", id).putExtra("SourceActivity", "History"));
		assertEquals(app.getString(R.string.various_not_available_long), text(report, R.id.frgStaticSummary_lblChallengeGhost));
	}

	@Test
	public void reportAfterRecordingDiscardsTheSession() {
		// A session with an empty name opened from Main offers a discard button; confirming
		// deletes the row and returns to the main screen.
		long id = session("", 1, -1, START);
		ReportActivity report = start(ReportActivity.class, new Intent(app, ReportActivity.class)
				.putExtra("WHERE", "SUMMARY").putExtra("ID", id).putExtra("SourceActivity", "Main"));
		report.findViewById(R.id.frgStaticSummary_btnDiscarding).performClick();
		ok(dialog());
		assertNull(utils.getSession(id));
		assertEquals(MainActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportOfAScheduledSessionOffersNoDiscardAfterTheScreenTurns() {
		// Type 10 is passed both in the session and as TYPE in the intent; back asks to save or
		// discard, and after the screen turns the question comes back without its negative button.
		long id = session("Planned ride", 10, -1, START);
		ActivityController<ReportActivity> screen = Robolectric.buildActivity(ReportActivity.class, new Intent(app, ReportActivity.class)
				.putExtra("SourceActivity", "Main").putExtra("WHERE", "SUMMARY").putExtra("ID", id)
				.putExtra("TYPE", 10).putExtra("RESULT", 0)).setup().visible();
		idle();
		screen.get().onBackPressed();
		idle();
		// the screen turns while save or discard is asked
		screen.recreate();
		AlertDialog question = dialog();
		assertEquals(View.GONE, question.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Confirming keeps the session under its name and returns to the main screen.
		ok(question);
		assertEquals("Planned ride", utils.getSession(id).getSessionName());
		assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void circuitLapsOfSessionAreListed() {
		Path loop = new Path();
		loop.setName("Loop");
		loop.setDistanceTot(1000);
		long id = session("Circuit", 5, Long.parseLong(utils.insertPath(loop).getLastPathSegment()), START);
		for (int lap = 1; lap <= 3; lap++) {
			CircuitLap circuitLap = new CircuitLap(lap, id);
			// Laps of 110 s and 120 s give best 1:50, worst 2:00 and average 1:55, so the third
			// lap with time 0 counts in none of them and shows the not-available text.
			circuitLap.setLapTime(lap == 3 ? 0 : 100 + lap * 10);
			utils.insertCircuitLap(circuitLap);
		}
		ReportActivity report = start(ReportActivity.class, new Intent(app, ReportActivity.class)
				.putExtra("WHERE", "SUMMARY").putExtra("ID", id).putExtra("SourceActivity", "History"));
		report.findViewById(R.id.frgStaticSummary_LayoutCircuitLaps).performClick();
		CircuitLapsActivity laps = follow(report, CircuitLapsActivity.class);

		assertEquals("00:01:50", text(laps, R.id.aCircuitLaps_lblBestLap));
		assertEquals("00:02:00", text(laps, R.id.aCircuitLaps_lblWorstLap));
		assertEquals("00:01:55", text(laps, R.id.aCircuitLaps_lblAvgLap));
		ListView rows = (ListView) laps.findViewById(R.id.aCircuitLaps_List);
		assertEquals(3, rows.getCount());
		// 1000 m in 110 s is 9.09 m/s, times 3.6 gives 32.7 km/h.
		assertEquals("32.7 km/h", rowText(rows, 0, R.id.rCircuitLap_txtLapSpeed));
		assertEquals(app.getString(R.string.various_not_available_data), rowText(rows, 2, R.id.rCircuitLap_txtLapTime));
		laps.onBackPressed();
		// Back from the laps returns to the report on its summary page.
		assertEquals("SUMMARY", follow(laps, ReportActivity.class).getIntent().getStringExtra("WHERE"));
	}

	@Test
	public void pathIsCreatedFromSessionAndListedAmongPaths() throws Exception {
		long id = session("Morning ride", 1, -1, START);
		MultiListActivity paths = list("Paths");
		// The add menu lists sessions, and picking one opens the path creator for it.
		shadowOf(paths).clickMenuItem(R.id.menu_add_path);
		MultiListActivity sessions = follow(paths, MultiListActivity.class);
		shadowOf((ListView) sessions.findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		PathCreateActivity create = follow(sessions, PathCreateActivity.class);
		((TextView) create.findViewById(R.id.aPathCreator_txtName)).setText("Hill");
		create.findViewById(R.id.aPathCreator_btnSaving).performClick();
		// Saving runs in the background, so the test waits until the creator starts the paths
		// list.
		waitFor(create);

		paths = follow(create, MultiListActivity.class);
		ListView rows = (ListView) paths.findViewById(R.id.aListPathSession_ListTrack);
		assertEquals("Hill", rowText(rows, 0, R.id.rPathList_txtName));
		assertEquals("150 m", rowText(rows, 0, R.id.rPathList_txtDistance));
		Path path = utils.getPathBySessionId(id);
		// The path gets one point per sample, 11 in all.
		assertEquals(11, utils.getAllPathPoints(path.getId()).size());
		// With its flag set, getExecutedSessionIDs no longer lists the session the path was made
		// from.
		assertFalse(utils.getExecutedSessionIDs("start_real DESC", true).contains(id));

		// the replay's own menu: a second path of the same name is refused
		long other = session("Evening ride", 1, -1, START + 3600);
		MainHistoryActivity replay = start(MainHistoryActivity.class,
				new Intent(app, MainHistoryActivity.class).putExtra("ID", other).putExtra("FROM", "List"));
		shadowOf(replay).clickMenuItem(R.id.menu_history_create_path);
		AlertDialog save = dialog();
		((TextView) save.findViewById(R.id.dialogSavePath_pathName)).setText("Hill");
		ok(save);
		assertEquals(app.getString(R.string.various_duplicated_entry), ShadowToast.getTextOfLatestToast());
		// A second path named like an existing one is refused with the duplicate toast, and no
		// path is made from the other session.
		assertNull(utils.getPathBySessionId(other));
	}

	@Test
	public void pathDetailRenamesPathAndStartsCircuitTrainingOnIt() {
		long session = session("Morning ride", 1, -1, START);
		// The path is made directly from the session so the test starts at the paths list.
		assertTrue(SystemUtils.createPathFromSession(app, utils.getSession(session), "Hill", true));
		long pathId = utils.getPathBySessionId(session).getId();

		MultiListActivity paths = list("Paths");
		shadowOf((ListView) paths.findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		MapDetailActivity detail = follow(paths, MapDetailActivity.class);
		assertEquals("150 m", text(detail, R.id.activity_map_detail_txtDistance));
		((TextView) detail.findViewById(R.id.activity_map_detail_txtName)).setText("Big hill");
		detail.findViewById(R.id.activity_map_detail_btnConfirm).performClick();
		// Confirming on the detail screen writes the new name to the stored path.
		assertEquals("Big hill", utils.getPath(pathId).getName());
		follow(detail, MultiListActivity.class);

		MultiListActivity pick = start(MultiListActivity.class, new Intent(app, MultiListActivity.class)
				.putExtra("DestinationActivity", "SetPath").putExtra("SourceActivity", "Circuit"));
		shadowOf((ListView) pick.findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		ActivityController<MapDetailActivity> screen = Robolectric.buildActivity(MapDetailActivity.class,
				shadowOf(pick).getNextStartedActivity()).setup().visible();
		screen.get().findViewById(R.id.activity_map_detail_btnConfirm).performClick();
		idle();
		// the screen turns while the lap count is asked
		screen.recreate();
		detail = screen.get();
		AlertDialog laps = dialog();
		((TextView) laps.findViewById(R.id.dCircuit_etxtLapNumber)).setText("3");
		ok(laps);
		Intent training = shadowOf(detail).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), training.getComponent().getClassName());
		// The training intent carries the circuit type 5, the path id and the lap count as the
		// string typed.
		assertEquals(5, training.getIntExtra("PathType", 0));
		assertEquals(pathId, training.getLongExtra("PathId", -1));
		assertEquals("3", training.getStringExtra("PathTarget"));
	}

	@Test
	public void challengeOnAPaidAccountKeepsTheEquipmentChosenAfterTheScreenTurns() {
		// a paid level, set here in test code
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
		long id = session("Morning ride", 1, -1, START);
		Equipment bike = new Equipment();
		bike.setName("Road bike");
		// The bike is stored as fully available so the equipment dialog offers it.
		bike.setAvailable(Equipment.COMPLETE);
		long bikeId = Long.parseLong(utils.insertEquipment(bike).getLastPathSegment());
		ActivityController<MultiListActivity> screen = Robolectric.buildActivity(MultiListActivity.class, new Intent(app, MultiListActivity.class)
				.putExtra("DestinationActivity", "SetHistory").putExtra("SourceActivity", "Challenge")).setup().visible();
		shadowOf((ListView) screen.get().findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		idle();
		// the screen turns while the equipment is asked
		screen.recreate();
		AlertDialog pick = dialog();
		((Spinner) pick.findViewById(R.id.dEquipment_spnrEquip)).setSelection(1);
		idle();
		ok(pick);

		assertEquals(bikeId, utils.getSession(id).getEquipmentId());
		// The challenge continues with the chosen session's id.
		assertEquals(id, shadowOf(screen.get()).getNextStartedActivity().getLongExtra("ID", -1));
	}

	@Test
	public void pathAndSessionSharedByEmailAndByLinkReachTheServer() throws Exception {
		// A fixed device id is written to secure settings before the account is registered and
		// logged in.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		String email = "cleo" + System.nanoTime() + "@example.org";
		AccountSyncTest.register(app, email, "Cleo");
		AccountSyncTest.logIn(app, email, "secret");
		long id = session("Morning ride", 1, -1, START);
		assertTrue(SystemUtils.createPathFromSession(app, utils.getSession(id), "Hill", true));
		// The full sync uploads the session and the path, so both receive server ids read below.
		FullSyncTest.sync(app);
		long sessionRid = utils.getSessionRid(id);
		long pathRid = utils.getPathRid(utils.getPathBySessionId(id).getId());

		// by e-mail: the lists' share action; the server answers 200 only for an object it holds
		shareByEmail("History", "dan@example.org");
		shareByEmail("Paths", "dan@example.org");
		// An equal request is built for each share so its result can be read from the sync
		// manager; the first argument is 1 for a session and 0 for a path.
		assertTrue(shared(RequestFactory.uploadObjectSharingRequest(1, sessionRid, "dan@example.org")));
		assertTrue(shared(RequestFactory.uploadObjectSharingRequest(0, pathRid, "dan@example.org")));

		// by link: the page of the server's id, handed to the apps that send text
		MainHistoryActivity replay = start(MainHistoryActivity.class,
				new Intent(app, MainHistoryActivity.class).putExtra("ID", id).putExtra("FROM", "List"));
		shadowOf(replay).clickMenuItem(R.id.menu_item_share);
		ok(dialog());
		// The shared text is the share page followed by the server id.
		assertEquals(Constants.WEBSITE_PAGE_SHARE_SESSION + sessionRid, sentText(replay));
		MultiListActivity paths = list("Paths");
		shadowOf((ListView) paths.findViewById(R.id.aListPathSession_ListTrack)).performItemClick(0);
		MapDetailActivity detail = follow(paths, MapDetailActivity.class);
		shadowOf(detail).clickMenuItem(R.id.menu_item_share);
		ok(dialog());
		assertEquals(Constants.WEBSITE_PAGE_SHARE_PATH + pathRid, sentText(detail));
	}

	/** The list's share action; the screen turns while the address is asked. */
	private void shareByEmail(String destination, String to) {
		ActivityController<MultiListActivity> screen = listScreen(destination);
		MultiListActivity list = screen.get();
		ListView rows = (ListView) list.findViewById(R.id.aListPathSession_ListTrack);
		// The long click opens the list's action mode on the first row, whose share action asks
		// for an address.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		list.mActionForDelete.onActionItemClicked(list.mActionMode, list.itemShare);
		idle();
		screen.recreate();
		AlertDialog send = dialog();
		((TextView) send.findViewById(R.id.dTime_txtEmail)).setText(to);
		ok(send);
	}

	/** The result the share request left in the sync manager, once it has ended. */
	private boolean shared(Request request) throws InterruptedException {
		SyncManager manager = SyncManager.from(app);
		// Waits up to 300 × 10 ms for the request to end before reading its result.
		for (int i = 0; i < 300 && manager.isRequestInProgress(request); i++) {
			Thread.sleep(10);
			idle();
		}
		// A one-element array carries the result out of the anonymous listener, which can write to
		// it but cannot assign a local variable.
		final boolean[] result = new boolean[1];
		// The cached result is handed to the listener; when none was cached or the request ended
		// in an error, the result stays false.
		manager.callListenerWithCachedData(new RequestManager.RequestListener() {
			public void onRequestFinished(Request request, Bundle resultData) {
				result[0] = resultData.getBoolean("ch.bribedex.sphmtb.extra.shareObjectResult");
			}
			public void onRequestConnectionError(Request request, int statusCode) {
			}
			public void onRequestDataError(Request request) {
			}
			public void onRequestCustomError(Request request, Bundle resultData) {
			}
		}, request);
		return result[0];
	}

	private static String sentText(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		// The chooser carries the real send intent in EXTRA_INTENT, which holds the text.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sessionIsDeletedFromHistoryList() {
		long kept = session("Morning ride", 1, -1, START);
		long deleted = session("Old ride", 1, -1, START - 86400);
		ActivityController<MultiListActivity> screen = listScreen("History");
		MultiListActivity history = screen.get();
		ListView rows = (ListView) history.findViewById(R.id.aListPathSession_ListTrack);
		// Rows run newest first, so row 1 is the older session, the one deleted.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		history.mActionForDelete.onActionItemClicked(history.mActionMode, history.itemDelete);
		idle();
		// the screen turns while the question is shown
		screen.recreate();
		ok(dialog());

		assertNull(utils.getSession(deleted));
		// Only the kept session remains among the executed sessions.
		assertEquals(Arrays.asList(kept), utils.getExecutedSessionIDs("start_real DESC", false));
	}

	@Test
	public void settingsStoreChangedSettings() {
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.aSettings_rbtPace).performClick();
		SeekBar autoPause = (SeekBar) settings.findViewById(R.id.aSettings_seekAutoPause);
		// An auto-pause value of 10 turns auto-pause on, checked below.
		settings.onProgressChanged(autoPause, 10, true);
		settings.onClick_layTTSFrequency(null);
		// The fourth offered frequency is stored as 120 s and shown as every 2 min.
		shadowOf((ListView) dialog().findViewById(R.id.dialogBluetooth_list)).performItemClick(3);
		settings.findViewById(R.id.aSettings_cbSpeedChoice).performClick();
		settings.onClick_layWheelSizeInsert(null);
		// Confirming the wheel dialog without a size stores 0.
		ok(dialog());
		assertEquals(0, PrefUtils.getFloat(app, R.string.wheel_size_key, 0), 0);
		settings.onClick_layWheelSizeInsert(null);
		AlertDialog wheel = dialog();
		((TextView) wheel.findViewById(R.id.dWheelSize_txtWeelSize)).setText("700");
		// A size of 700 mm is stored as the wheel's circumference, 700 × π ≈ 2199.1, while the
		// label shows the millimetres typed.
		ok(wheel);

		assertFalse(PrefUtils.getBoolean(app, R.string.report_speed_key, true));
		assertTrue(PrefUtils.getBoolean(app, R.string.settings_auto_pause_enabled_key, false));
		assertEquals(120, PrefUtils.getInt(app, R.string.voice_frequency_key, 0));
		assertEquals("Every 2 min", text(settings, R.id.aSettings_lblChosenTTSFrequency));
		assertEquals(700 * Math.PI, PrefUtils.getFloat(app, R.string.wheel_size_key, 0), 0.01);
		assertEquals("700 mm", text(settings, R.id.aSettings_lblWheelSizeInserted));

		// a frequency the list does not offer falls back to 10 minutes
		PrefUtils.setInt(app, R.string.voice_frequency_key, 45);
		settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertEquals("Every 10 min", text(settings, R.id.aSettings_lblChosenTTSFrequency));
		assertEquals(600, PrefUtils.getInt(app, R.string.voice_frequency_key, 0));
		assertTrue(((RadioButton) settings.findViewById(R.id.aSettings_rbtPace)).isChecked());
	}

	@Test
	public void accountInformationShowsLevelAndFeatures() {
		// Level 1 shows as ADVANCED, with one detail row per entry of its feature list.
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 1);
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		settings.onClick_layAccountInfo(null);
		LevelChangesActivity info = follow(settings, LevelChangesActivity.class);
		assertEquals("ADVANCED", text(info, R.id.actLevelChanges_lblNewLevelDetails));
		assertEquals(app.getResources().getStringArray(R.array.actLevelChanges_arrFeaturesAvailabilityAdvanced).length,
				((ViewGroup) info.findViewById(R.id.actLevelChanges_layInfoDetails)).getChildCount());
		info.onClick_btnClose(null);
		follow(info, SettingsActivity.class);

		LevelChangesActivity decreased = start(LevelChangesActivity.class,
				new Intent(app, LevelChangesActivity.class).putExtra("ChangesDirection", 999));
		assertEquals(app.getString(R.string.actLevelChanges_levelDecreased), text(decreased, R.id.actLevelChanges_lblTitle));
		decreased.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(decreased).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tourPagesThroughAndReturnsToSplash() {
		TourActivity tour = start(TourActivity.class, new Intent(app, TourActivity.class));
		ViewPager pager = (ViewPager) tour.findViewById(R.id.activity_tour_pager);
		String[] titles = app.getResources().getStringArray(R.array.tour_titles);
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int page = 0; page < titles.length; page++) {
			pager.setCurrentItem(page);
			idle();
			// A FragmentPagerAdapter tags each page's fragment "android:switcher:" plus the pager
			// id and position, which finds the page just shown.
			View shown = tour.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.activity_tour_pager + ":" + page).getView();
			assertEquals(titles[page], ((TextView) shown.findViewById(R.id.fTour_title)).getText().toString());
		}
		shadowOf(tour).clickMenuItem(R.id.tour_menu_close);
		assertEquals(SplashActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void usersListFromTheMainMenuShowsRidersNearTheLastRecordedPosition() throws Exception {
		String bea = "bea" + System.nanoTime() + "@example.org";
		String name = "Bea" + System.nanoTime();
		AccountSyncTest.register(app, bea, name);
		utils.lastPositionSync(app, false, 46.01, 8.01, 120, 5, 0, 0, 100, 60, 400, 5);
		// one request at a time: the log-in returns after the position is stored
		AccountSyncTest.logIn(app, bea, "secret");
		AccountSyncTest.register(app, "ann" + System.nanoTime() + "@example.org", "Ann");
		session("Morning ride", 1, -1, START);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.menu_users);
		// The main screen is taken through pause, stop and destroy before the users screen is
		// started from its intent.
		main.pause().stop().destroy();
		UsersListActivity users = follow(main.get(), UsersListActivity.class);
		ListView rows = (ListView) users.findViewById(R.id.aUsersList_List);
		// The list fills only after the server answers; the loop waits up to 300 × 10 ms.
		for (int i = 0; i < 300 && rows.getChildCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		int row = 0;
		while (row < rows.getChildCount() - 1 && !name.equals(rowText(rows, row, R.id.rUsersList_txtName))) row++;
		assertEquals(name, rowText(rows, row, R.id.rUsersList_txtName));
		assertEquals(app.getString(R.string.sport_mtb), rowText(rows, row, R.id.rUsersList_txtSportsList));
	}
}
