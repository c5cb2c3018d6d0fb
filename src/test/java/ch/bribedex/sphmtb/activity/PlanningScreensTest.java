/*
 * Robolectric tests that drive the planning screens through their views, following each started
 * intent with open and next, typing into fields, clicking, and then checking the rows written
 * through TDTrainerProviderUtils and the list rows the screens show. setUp fixes the shared
 * application, database helper and preferences before each test, and a test that needs another
 * account level or trainer model overrides them afterwards. Screens whose timers run in real time
 * are stepped by loops that move ShadowSystemClock and run the main looper one task at a time,
 * with a real-time deadline on each loop. The Elite tests register a service's binder before the
 * screen binds, create the service after the start click, and poll the channel's last sent bytes
 * with answerUntil. The rotation tests keep an ActivityController so recreate can rebuild the
 * screen while a dialog or question is open.
 */
package ch.bribedex.sphmtb.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.bribedex.sphmtb.activity.HistoryScreensTest.dialog;
import static ch.bribedex.sphmtb.activity.HistoryScreensTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.ant.util.EliteRealTourUtilsImpl;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.SessionModel;
import ch.bribedex.sphmtb.content.SessionModelSubsession;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.SubsessionModel;
import ch.bribedex.sphmtb.content.TDTrainerLocation;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.content.Test;
import ch.bribedex.sphmtb.content.TestSample;
import ch.bribedex.sphmtb.service.EliteSimulatorService;
import ch.bribedex.sphmtb.service.EliteTestService;
import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.dsi.ant.channel.AntChannel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The planning screens (models, calendar, equipment, tests, Elite trainer) driven as a user does,
 * each started as its callers start it. The paid account level is set here in test code; the Elite
 * services are bound as the screens bind them, and the trainer answers through the ANT stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningScreensTest {

	/**
	 * Seconds in one day, added to times from SystemUtils.getCurrentTimeSecs, which are also in
	 * seconds.
	 */
	private static final long DAY = 86400;

	private Application app;
	private TDTrainerProviderUtils db;

	/**
	 * Runs before each test: level 1 is the account level these screens accept (the free-account
	 * test drops it to 0), and the voice frequency is set to 0.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = TDTrainerProviderUtils.Factory.get(app);
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 1);
		PrefUtils.setInt(app, R.string.voice_frequency_key, 0);
	}

	@org.junit.Test
	public void sessionModelWithSubsessionIsCreatedAndListed() {
		Activity models = open(new Intent(app, AllModelsActivity.class));
		shadowOf(models).clickMenuItem(R.id.action_add_session);
		Activity create = next(models);
		type(create, R.id.aAddSession_etxtSessionName, "Intervals");
		click(create, R.id.aAddSession_btnAddSub);
		// a new subsession from the subsession list: heart rate 120-150 for 5:30
		Activity list = next(create);
		shadowOf(list).clickMenuItem(R.id.action_add_subsession);
		Activity sub = next(list);
		click(sub, R.id.aEditSubSession_rbtStandard);
		type(sub, R.id.aEditSubSession_etxtSubsName, "Threshold");
		type(sub, R.id.aEditSubSession_etxtMainThresholdMin, "120");
		type(sub, R.id.aEditSubSession_etxtMainThresholdMax, "150");
		click(sub, R.id.aEditSubSession_etxtTime);
		// 5 minutes and 30 seconds are stored as 5 * 60 + 30 = 330 seconds, which becomes the
		// model's duration checked below.
		pickDuration("5", "30");
		click(sub, R.id.aEditSubSession_btnConfirm);
		// Confirming the subsession returns to the session-creation screen, which is a new
		// activity started by intent.
		create = next(sub);
		// the name typed before leaving comes back with the new subsession
		assertEquals("Intervals", ((EditText) create.findViewById(R.id.aAddSession_etxtSessionName)).getText().toString());
		click(create, R.id.aAddSession_btnSave);
		models = next(create);

		// Asks for up to five models, but the model just saved is the only one, so index 0 is it.
		SessionModel model = db.getAllSessionModels(5).get(0);
		assertEquals("Intervals", model.getName());
		assertEquals(1, model.getSubsessionsCount());
		assertEquals(330, model.getDuration());
		SessionModelSubsession link = db.getSessionModelSubsessions(model.getId()).get(0);
		// Type 1 is the subsession type set by the standard radio button; 150 is the maximum typed
		// above.
		assertEquals(1, link.getSubsessionType());
		assertEquals(150f, link.getSubsessionValueMax(), 0f);
		assertEquals("Threshold", db.getSubsessionModel(link.getSubsessionModelId()).getName());
		View row = row(models, R.id.frgModelSession_List, 0);
		assertEquals("Intervals", text(row, R.id.rSessionModelList_txtName));
		assertEquals("1", text(row, R.id.rSessionModelList_txtSubsNumber));
	}

	@org.junit.Test
	public void subsessionModelOverAnHourKeepsItsDurationWhenEdited() {
		SubsessionModel model = new SubsessionModel();
		model.setName("Long climb");
		model.setDescription("-");
		model.setSubsessionType(1);
		model.setSubsessionValueMin(120);
		model.setSubsessionValueMax(150);
		model.setDuration(4500);
		// The insert returns a content Uri whose last path segment is the new row's id.
		long id = Long.parseLong(db.insertSubsessionModel(model).getLastPathSegment());
		Activity edit = open(new Intent(app, SubsessionModelActivity.class).putExtra("SourceActivity", "AllModels")
				.putExtra("DestinationActivity", "Modify").putExtra("SubId", id));
		// 4500 seconds are 75 minutes, shown as "75:00" rather than rolling over into hours.
		assertEquals("75:00", text(edit.getWindow().getDecorView(), R.id.aEditSubSession_etxtTime));
		type(edit, R.id.aEditSubSession_etxtSubsDescription, "Seated");
		click(edit, R.id.aEditSubSession_btnConfirm);
		assertEquals("Seated", db.getSubsessionModel(id).getDescription());
		// Saving the edited description keeps the 4500-second duration unchanged instead of
		// re-reading it from the "75:00" text.
		assertEquals(4500, db.getSubsessionModel(id).getDuration());
	}

	/** SystemUtils' clock follows the moved clock, set to now: the subsession's ten minutes pass at once. */
	@org.junit.Test
	@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
	public void sessionScheduledFromModelIsTrainedFromCalendar() throws Exception {
		// The shadow clock starts near zero, so advancing it by the current wall time puts it at
		// the present.
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
		// A one-subsession model of 600 seconds, the ten minutes the recording part lets pass.
		long modelId = insertModel("Tempo", 600);
		Activity calendar = open(new Intent(app, CalendarSchedulerActivity.class).putExtra("SourceActivity", "SchedulazioneSessione"));
		shadowOf(calendar).clickMenuItem(R.id.action_schedule_session);
		Activity models = next(calendar);
		clickRow(models, R.id.aListPathSession_ListTrack, 0);
		Activity schedule = next(models);
		assertEquals("Tempo", text(schedule.getWindow().getDecorView(), R.id.aSessionFromModel_txtSessionModelName));
		// planned in five minutes, picked on the date and time pickers
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		click(schedule, R.id.aSessionFromModel_etxtSelectDate);
		DatePickerDialog date = (DatePickerDialog) dialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		ok(date);
		click(schedule, R.id.aSessionFromModel_etxtSelectTime);
		TimePickerDialog midnight = (TimePickerDialog) dialog();
		// Picking midnight first checks that hour 0 and minute 0 are shown zero-padded as "00:00"
		// before the real time is picked.
		midnight.updateTime(0, 0);
		ok(midnight);
		assertEquals("00:00", text(schedule.getWindow().getDecorView(), R.id.aSessionFromModel_etxtSelectTime));
		click(schedule, R.id.aSessionFromModel_etxtSelectTime);
		TimePickerDialog time = (TimePickerDialog) dialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		ok(time);
		click(schedule, R.id.aSessionFromModel_btnSave);
		calendar = next(schedule);
		assertEquals("Tempo", text(row(calendar, R.id.frgCalendarAllSession_List, 0), R.id.rCalendar_txtName));

		Session session = db.getAllSessions(5).get(0);
		// Both sides are in minutes: the Calendar is in milliseconds (divided by 60000) and the
		// stored start is in seconds (divided by 60), so seconds below a minute do not matter,
		// since the pickers only set hour and minute.
		assertEquals(at.getTimeInMillis() / 60000, session.getStartScheduled() / 60);
		// The session type stored for a session scheduled from a model is 10; the same value
		// appears as the PathType extra below.
		assertEquals(10, session.getSessionType());
		assertEquals(modelId, session.getSessionModelId());
		List<Subsession> subs = db.getSubsessionsBySessionID(session.getId());
		assertEquals(1, subs.size());
		assertEquals(600, subs.get(0).getDurationExpected());
		// The session points at its first subsession, here its only one.
		assertEquals(subs.get(0).getId(), session.getFirstIdSub());

		// a paid manual training offers it and starts it
		Activity types = open(new Intent(app, TrainingTypeSelectActivity.class));
		click(types, R.id.aTrainingType_layManualTraining);
		Activity manual = next(types);
		clickRow(manual, R.id.frgCalendarManualSession_List, 0);
		// Clicking the manual-session row starts the training screen, and its intent carries the
		// type and session id.
		Intent training = shadowOf(manual).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), training.getComponent().getClassName());
		assertEquals(10, training.getIntExtra("PathType", 0));
		assertEquals(session.getId(), training.getLongExtra("SessionId", 0));

		// recorded until the service closes its only subsession and stops the session by itself
		RecordingScreenTest.readyToRecord(app);
		Activity main = open(training);
		ServiceController<TrainingRecordingService> service = RecordingScreenTest.startService(app);
		RecordingScreenTest.startCountdown(app, main);
		RecordingScreenTest.rideNorth(app, 0, 8);
		// Waits up to 5000 for three samples to be stored for this session before moving the
		// clock.
		RecordingScreenTest.until(() -> db.getSession(session.getId()).getSamplesCount() == 3, 5000);
		// Moves the main looper forward by the subsession's 600 seconds so that its end is reached
		// without waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		RecordingScreenTest.until(() -> main.isFinishing(), 5000);
		// Ending the session starts a screen whose TYPE extra is the session type 10.
		assertEquals(10, shadowOf(main).getNextStartedActivity().getIntExtra("TYPE", 0));
		service.destroy();
	}

	@org.junit.Test
	public void scheduledSessionsAreDeletedWhenTheScreenTurnsDuringTheQuestion() {
		// Two scheduled sessions, one and two days ahead: the first is deleted from the
		// all-sessions list and the second, then the only one left, from the manual list.
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Session session = new Session();
			session.setSessionName("Planned " + i);
			session.setSessionType(10);
			session.setStartScheduled(SystemUtils.getCurrentTimeSecs() + (i + 1) * DAY);
			ids[i] = Long.parseLong(db.insertSession(session).getLastPathSegment());
		}
		// Each call builds a fresh controller, because deleteAfterTurning recreates the screen it
		// is given.
		deleteAfterTurning(Robolectric.buildActivity(CalendarSchedulerActivity.class, new Intent(app, CalendarSchedulerActivity.class)
				.putExtra("SourceActivity", "SchedulazioneSessione")), R.id.frgCalendarAllSession_List);
		assertNull(db.getSession(ids[0]));
		deleteAfterTurning(Robolectric.buildActivity(CalendarSchedulerActivity.class, new Intent(app, CalendarSchedulerActivity.class)
				.putExtra("SourceActivity", "SchedulazioneSessione")), R.id.frgCalendarManualSession_List);
		assertNull(db.getSession(ids[1]));
	}

	@org.junit.Test
	public void modelsAreDeletedWhenTheScreenTurnsDuringTheQuestion() {
		// One session model and one subsession model, so each model list holds a single row to
		// delete.
		long sessionModel = insertModel("Tempo", 600);
		SubsessionModel model = new SubsessionModel();
		model.setName("Climb");
		model.setDescription("-");
		model.setDuration(600);
		long subsessionModel = Long.parseLong(db.insertSubsessionModel(model).getLastPathSegment());
		deleteAfterTurning(Robolectric.buildActivity(AllModelsActivity.class, new Intent(app, AllModelsActivity.class)), R.id.frgModelSession_List);
		assertNull(db.getSessionModel(sessionModel));
		deleteAfterTurning(Robolectric.buildActivity(AllModelsActivity.class, new Intent(app, AllModelsActivity.class)), R.id.frgModelSubsession_List);
		assertNull(db.getSubsessionModel(subsessionModel));
	}

	@org.junit.Test
	public void automaticTrainingStartedLateShiftsItsSessions() {
		// a training plan of three automatic sessions two days apart, the first due five days ago
		long due = SystemUtils.getCurrentTimeSecs() - 5 * DAY;
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			Session session = new Session();
			session.setSessionName("Plan " + i);
			session.setSessionType(11);
			session.setAutomatic(1);
			session.setTrainingId(7);
			session.setStartScheduled(due + i * 2 * DAY);
			ids[i] = Long.parseLong(db.insertSession(session).getLastPathSegment());
		}
		Activity types = open(new Intent(app, TrainingTypeSelectActivity.class));
		click(types, R.id.aTrainingType_layAutomaticTraining);
		Activity automatic = next(types);
		clickRow(automatic, R.id.frgCalendarAutomaticSession_List, 0);
		// Confirms the question shown when the automatic session is started.
		ok(dialog());

		for (int i = 0; i < 3; i++) {
			// Each session is moved five days later, by the gap between its due time and now: for
			// i = 2 it goes from due + 4 days to due + 9 days, so spacing stays two days.
			assertEquals(due + (5 + i * 2) * DAY, db.getSession(ids[i]).getStartScheduled());
		}
		Intent training = shadowOf(automatic).getNextStartedActivity();
		assertEquals(11, training.getIntExtra("PathType", 0));
		// The training starts on the first session, the one that was due five days ago.
		assertEquals(ids[0], training.getLongExtra("SessionId", 0));
	}

	@org.junit.Test
	public void freeAccountGetsPayDialogInsteadOfCalendar() {
		// Level 0 overrides setUp's level 1 for this test only.
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 0);
		Activity types = open(new Intent(app, TrainingTypeSelectActivity.class));
		click(types, R.id.aTrainingType_layAutomaticTraining);
		// No screen is started; the shown dialog takes its place.
		assertNull(shadowOf(types).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@org.junit.Test
	public void equipmentIsCreatedWithItsWheelAndBecomesDefault() {
		Activity equipments = open(new Intent(app, EquipmentsListActivity.class));
		shadowOf(equipments).clickMenuItem(R.id.action_add_equipment);
		Activity detail = next(equipments);
		type(detail, R.id.aEquipment_etxtEquipName, "Road bike");
		// Position 1 in each spinner, so neither is left at its first entry.
		select(detail, R.id.aEquipment_spnrClothes, 1);
		select(detail, R.id.aEquipment_spnrToolType, 1);
		type(detail, R.id.aEquipment_txtWheelDiameter, "622");
		// a weight of a lone decimal point is refused, not saved
		type(detail, R.id.aEquipment_txtToolWeight, ".");
		click(detail, R.id.aEquipment_btnSave);
		// No screen started means the save was refused and the detail screen stays open.
		assertNull(shadowOf(detail).getNextStartedActivity());
		type(detail, R.id.aEquipment_txtToolWeight, "8");
		click(detail, R.id.aEquipment_btnSave);
		equipments = next(detail);
		assertEquals("Road bike", text(row(equipments, R.id.aSettingList_list, 0), R.id.rEquipmentList_txtName));

		Equipment equipment = db.getAllEquipments(5).get(0);
		// The stored circumference matches NumericUtils' conversion of the typed 622, within
		// 0.001.
		assertEquals(NumericUtils.getCircumferenceFromDiameter(622), equipment.getWheelCirc(), 1e-3f);
		// A newly saved equipment is stored as INITIALIZED.
		assertEquals(Equipment.INITIALIZED, equipment.getAvailable());
		// the server completes it once its tests are done
		equipment.setAvailable(Equipment.COMPLETE);
		// Writes the COMPLETE state straight to the database before the list is opened again.
		db.updateEquipment(equipment);

		equipments = open(new Intent(app, EquipmentsListActivity.class));
		clickRow(equipments, R.id.aSettingList_list, 0);
		detail = next(equipments);
		// Checks the default box on the completed equipment before saving.
		click(detail, R.id.aEquipment_cbDefault);
		click(detail, R.id.aEquipment_btnSave);
		next(detail);
		// The database now returns this equipment as the default choice.
		assertEquals(equipment.getId(), db.getEquipmentDefaultChoice().getId());
	}

	/** The test screen's timers run in real time; SystemUtils' clock moves a step (one sample) before each task. */
	@org.junit.Test
	@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
	public void conconiTestIsExecutedStepByStep() throws Exception {
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		// Start 100, step 20, five samples of one minute each, so the sample values are 100, 120,
		// 140, 160 and 180.
		setUpTest(setup, "100", "20", "5");
		Activity running = next(setup);
		// The setup screen passes the new test's id to the running screen as an intent extra.
		long testId = running.getIntent().getLongExtra("ch.bribedex.sphmtb.extra.testId", -1);
		click(running, R.id.aMainTest_btnRecStop);
		// the ten-second countdown, then a heart rate told after each one-minute step
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Dialog answered = null;
		int heartrate = 130;
		// Thirty seconds of real time bound the loop in case the test never ends.
		long end = System.currentTimeMillis() + 30000;
		// Runs until the screen starts another activity, which happens when the test ends.
		while (shadowOf(running).getNextStartedActivity() == null && System.currentTimeMillis() < end) {
			// With no task queued, a short real sleep lets the screen's real-time timers post
			// their next task.
			if (looper.isIdle()) {
				Thread.sleep(5);
				continue;
			}
			// Each task sees the clock a minute later, one sample's length.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
			looper.runOneTask();
			Dialog shown = ShadowDialog.getLatestDialog();
			// Only a newly shown dialog is answered, so each sample gets one heart rate: 130, 138,
			// 146, 154, 162.
			if (shown != answered && shown != null && shown.isShowing()) {
				answered = shown;
				((EditText) shown.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate)).setText(String.valueOf(heartrate));
				heartrate += 8;
				((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		Test test = db.getTest(testId);
		assertEquals(5, test.getSamplesCount());
		List<TestSample> samples = test.getTestSamples();
		// The test's first id points at its first sample.
		assertEquals(test.getFirstId(), samples.get(0).getId());
		for (int i = 0; i < 5; i++) {
			assertEquals(100 + 20 * i, samples.get(i).getSampleValue(), 0f);
			assertEquals(130 + 8 * i, samples.get(i).getHeartrate());
		}
	}

	/** Back during the countdown deletes the test; the countdown (about 11.4 s, real time) must not go on to record it. */
	@org.junit.Test
	public void conconiTestLeftDuringCountdownIsNotRecorded() throws Exception {
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		setUpTest(setup, "100", "20", "5");
		Activity running = next(setup);
		long testId = running.getIntent().getLongExtra("ch.bribedex.sphmtb.extra.testId", -1);
		click(running, R.id.aMainTest_btnRecStop);
		running.onBackPressed();
		// Leaving during the countdown removes the test row at once.
		assertNull(db.getTest(testId));
		// Sleeps past the countdown, about 11.4 seconds, and then runs whatever it posted to the
		// main looper.
		Thread.sleep(12000);
		idle();
		assertTrue(running.isFinishing());
	}

	/**
	 * Each screen turns while its first sample's dialog asks for the values; a heart rate out of range typed into
	 * the rebuilt dialog is clamped with a warning. The manual pause holds each screen at that dialog, so the two
	 * countdowns (about 11.4 s, real time) run side by side.
	 */
	@org.junit.Test
	@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
	public void testSampleDialogsWarnOfAWrongHeartRateWhenTheScreenTurns() throws Exception {
		// Level 2 is set for these tests, which also open the Mader variant.
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
		ActivityController<MainTestActivity> conconi = testScreen(false);
		ActivityController<MainTestActivity> mader = testScreen(true);
		click(conconi.get(), R.id.aMainTest_btnRecStop);
		click(mader.get(), R.id.aMainTest_btnRecStop);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// Steps both screens together until each shows its sample dialog, within 30 seconds of
		// real time.
		while ((!asking(conconi.get()) || !asking(mader.get())) && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(5);
				continue;
			}
			// Each task sees the clock a minute later, the length of one sample set in setUpTest.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
			looper.runOneTask();
		}
		answerAfterTurning(conconi, R.id.dialogTestSampleValuesConconi_txtHeartrate);
		answerAfterTurning(mader, R.id.dialogTestSampleValuesMader_txtHeartrate);
	}

	@org.junit.Test
	public void maderTestIsEnteredChartedAndClosed() {
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		// Chooses entering samples by hand instead of running the test live.
		click(setup, R.id.aTestSetup_rbtInsert);
		click(setup, R.id.aTestSetup_rbtMader);
		setUpTest(setup, "100", "20", "5");
		Activity insert = next(setup);
		long testId = insert.getIntent().getLongExtra("ch.bribedex.sphmtb.extra.testId", -1);
		// Five rows, one per sample: lactic acid 1.5 + i and heart rate 130 + 8i, so the last
		// sample has 5.5 and 162.
		for (int i = 0; i < 5; i++) {
			clickRow(insert, R.id.aTestInsertSamples_List, i);
			AlertDialog values = dialog();
			((EditText) values.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid)).setText(String.valueOf(1.5f + i));
			((EditText) values.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate)).setText(String.valueOf(130 + 8 * i));
			ok(values);
		}
		click(insert, R.id.aTestInsertSamples_btnSave);
		// Saving opens another screen once every sample has values.
		assertNotNull(shadowOf(insert).getNextStartedActivity());

		Test test = db.getTest(testId);
		assertEquals(2, test.getTestMode());
		assertEquals(2, test.getTestType());
		// Five samples of one minute each put the stop 300 seconds after the start.
		assertEquals(test.getStartTimestamp() + 5 * 60, test.getStopTimestamp());
		TestSample last = test.getTestSamples().get(4);
		// The fifth sample's value is 100 + 4 * 20 = 180.
		assertEquals(180f, last.getSampleValue(), 0f);
		assertEquals(5.5f, last.getLacticAcid(), 0f);
		assertEquals(162, last.getHeartrate());

		// the stored test: its chart, then closed for good
		Activity stored = open(new Intent(app, TestSamplesListActivity.class).putExtra("SourceActivity", "MainList").putExtra("TestId", testId));
		shadowOf(stored).clickMenuItem(R.id.action_show_chart);
		// The chart menu item shows the pager.
		assertEquals(View.VISIBLE, stored.findViewById(R.id.aTestSamples_pager).getVisibility());
		click(stored, R.id.aTestSamples_btnMakeReadonly);
		ok(dialog());
		// Confirming the question stores the test as read-only (1), and the read-only section is
		// then hidden.
		assertEquals(1, db.getTest(testId).getReadonly());
		assertEquals(View.GONE, stored.findViewById(R.id.aTestSamples_layReadonly).getVisibility());
		// a closed test's samples open no editor any more
		clickRow(stored, R.id.aTestSamples_List, 0);
		// The dialog found after the row click is not showing, so no sample editor opened.
		assertFalse(dialog().isShowing());
	}

	@org.junit.Test
	public void testWithAStartValueThatIsNoNumberIsRefused() {
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		// A start value of a lone decimal point is not a number; the toast shows the wrong-entry
		// text and no screen starts.
		setUpTest(setup, ".", "20", "5");
		assertEquals(app.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	@org.junit.Test
	public void eliteTestServiceSetsTrainerResistanceForTheLoad() throws Exception {
		// Trainer model 4 is stored before setup so the Elite service reads it.
		PrefUtils.setInt(app, R.string.simulating_elite_trainer_model_key, 4);
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		click(setup, R.id.aTestSetup_rbtElite);
		type(setup, R.id.aTestSetup_txtEliteSpeedRef, "30");
		setUpTest(setup, "200", "20", "5");
		Activity elite = next(setup);

		// The binder is registered before the start click, so the screen's bind receives it; the
		// service is created after the click.
		ServiceController<EliteTestService> service = bindable(EliteTestService.class);
		click(elite, R.id.aEliteTest_btnRecStop);
		service.create();
		idle();
		// The expected resistance is computed from the typed speed 30 divided by 3.6 and the start
		// load of 200, then packed the same way the test expects the channel to send it.
		byte[] expected = resistancePage(new EliteRealTourUtilsImpl().compute(30 / 3.6f, 200));
		assertArrayEquals(expected, answerUntil(expected));

		service.destroy();
		// Real-time pause after the service stops, before the next test runs.
		Thread.sleep(1500);
	}

	/** The Elite test screen turns while the first sample's dialog is shown, for a Conconi and a Mader test. */
	@org.junit.Test
	@Config(instrumentedPackages = "ch.bribedex.sphmtb.util")
	public void eliteTestSampleDialogsWarnOfAWrongHeartRateWhenTheScreenTurns() throws Exception {
		PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
		PrefUtils.setInt(app, R.string.simulating_elite_trainer_model_key, 4);
		// The Mader run starts at 250 instead of 200, so its first page differs from the Conconi
		// run's.
		eliteSampleDialogAfterTurning(false, "200", R.id.dialogTestSampleValuesConconi_txtHeartrate);
		eliteSampleDialogAfterTurning(true, "250", R.id.dialogTestSampleValuesMader_txtHeartrate);
	}

	@org.junit.Test
	public void recordedSessionRidesOnSimulator() throws Exception {
		// An executed ride whose samples all have speed 25 / 3.6 and power 180.
		long sessionId = insertRide(25 / 3.6f, 180);
		Activity simulator = open(new Intent(app, MainSimulatorEliteActivity.class).putExtra("ID", sessionId));
		shadowOf(simulator).clickMenuItem(R.id.elite_menu_settings);
		Activity settings = next(simulator);
		// the trainer model and its ANT device number, each a row opening a dialog
		((View) settings.findViewById(R.id.aSettingsElite_lblChosenTrainerModel).getParent()).performClick();
		ListView trainers = (ListView) dialog().findViewById(R.id.dialogBluetooth_list);
		// Picks the trainer at position 4, which the preference assertion below reads back as 4.
		shadowOf(trainers).performItemClick(4);
		idle();
		((View) settings.findViewById(R.id.aSettingsElite_lblDeviceNumberInserted).getParent()).performClick();
		AlertDialog number = dialog();
		((EditText) number.findViewById(R.id.dDeviceNumber_txtDeviceNumber)).setText("7");
		ok(number);
		assertEquals(4, PrefUtils.getInt(app, R.string.simulating_elite_trainer_model_key, 0));
		assertEquals(7, PrefUtils.getInt(app, R.string.simulating_elite_device_number_key, 0));
		// Leaves settings by its plain button, which starts the simulator screen again.
		pressButton(settings);
		simulator = next(settings);

		ServiceController<EliteSimulatorService> service = bindable(EliteSimulatorService.class);
		click(simulator, R.id.aSimulatorElite_btnStartStop);
		service.create();
		idle();
		// The resistance the simulator should send for the ride's speed and power.
		int expected = new EliteRealTourUtilsImpl().compute(25 / 3.6f, 180);
		assertArrayEquals(resistancePage(expected), answerUntil(resistancePage(expected)));
		// the service's worker broadcasts the values it sent; the screen shows them
		String shown = app.getString(R.string.aSimulatorElite_resistance, expected);
		// Waits up to 50 tries of 100 ms, 5 seconds in all, for the label to show the expected
		// resistance.
		for (int i = 0; i < 50 && !shown.equals(text(simulator.getWindow().getDecorView(), R.id.aSimulatorElite_lblResistance)); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(shown, text(simulator.getWindow().getDecorView(), R.id.aSimulatorElite_lblResistance));

		service.destroy();
		Thread.sleep(1500);
	}

	// ------------------------------------------------------------------------------------------

	private void setUpTest(Activity setup, String start, String step, String count) {
		// Fills start value, step and sample count, then picks one minute and zero seconds per
		// sample and presses the screen's plain button to confirm.
		type(setup, R.id.aTestSetup_txtStartOffsetValue, start);
		type(setup, R.id.aTestSetup_txtStepValue, step);
		type(setup, R.id.aTestSetup_txtSamplesCount, count);
		click(setup, R.id.aTestSetup_txtSamplesDuration);
		pickDuration("1", "0");
		pressButton(setup);
	}

	/** A Conconi or Mader test to execute, with a manual pause after each sample, set up and its screen opened. */
	private ActivityController<MainTestActivity> testScreen(boolean mader) {
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		if (mader) click(setup, R.id.aTestSetup_rbtMader);
		// Position 4 of the pause spinner, the manual pause the test's comment relies on.
		select(setup, R.id.aTestSetup_spnrPause, 4);
		setUpTest(setup, "100", "20", "5");
		// Builds the next screen from the intent the setup screen started and keeps its controller
		// so it can be recreated.
		return Robolectric.buildActivity(MainTestActivity.class, shadowOf(setup).getNextStartedActivity()).setup().visible();
	}

	/** An Elite test starting at the given load runs to the end of its first sample (a minute on the moved clock); the screen turns while the sample's dialog is shown. */
	private void eliteSampleDialogAfterTurning(boolean mader, String start, int heartrateId) throws Exception {
		Activity setup = open(new Intent(app, TestSetupActivity.class));
		click(setup, R.id.aTestSetup_rbtElite);
		if (mader) click(setup, R.id.aTestSetup_rbtMader);
		type(setup, R.id.aTestSetup_txtEliteSpeedRef, "30");
		setUpTest(setup, start, "20", "5");
		ActivityController<MainEliteTestActivity> screen = Robolectric.buildActivity(MainEliteTestActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup().visible();

		// Same binding order as the other Elite tests: binder registered, start click, then
		// create.
		ServiceController<EliteTestService> service = bindable(EliteTestService.class);
		click(screen.get(), R.id.aEliteTest_btnRecStop);
		service.create();
		idle();
		// The first page uses the start value parsed as a float: 200 for the Conconi run, 250 for
		// the Mader run.
		byte[] first = resistancePage(new EliteRealTourUtilsImpl().compute(30 / 3.6f, Float.parseFloat(start)));
		assertArrayEquals(first, answerUntil(first));
		// Moves the clock by one sample's minute, then waits up to 5 seconds of real time for the
		// sample dialog.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		for (int i = 0; i < 50 && !asking(screen.get()); i++) {
			Thread.sleep(100);
			idle();
		}
		answerAfterTurning(screen, heartrateId);

		service.destroy();
		Thread.sleep(1500);
		idle();
		// the stopped test closed the screen; Android destroys it, so it stops listening
		screen.pause().stop().destroy();
	}

	/**
	 * The screen is asking while a fragment tagged "dialog" is attached to it.
	 */
	private static boolean asking(FragmentActivity screen) {
		return screen.getSupportFragmentManager().findFragmentByTag("dialog") != null;
	}

	/** The screen turns while its sample dialog is shown; 250 typed as heart rate into the rebuilt dialog is clamped with a warning. */
	private static void answerAfterTurning(ActivityController<? extends Activity> screen, int heartrateId) {
		// recreate rebuilds the activity, so the dialog must be found again instead of reusing a
		// view from before.
		screen.recreate();
		AlertDialog values = dialog();
		((EditText) values.findViewById(heartrateId)).setText("250");
		// Clears earlier toasts so the toast checked is the one caused by this OK.
		ShadowToast.reset();
		ok(values);
		assertEquals(screen.get().getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
		// After the warning the dialog is closed, so the clamped value was accepted.
		assertFalse(values.isShowing());
	}

	/** Types minutes and seconds key by key into the duration picker. */
	private static void pickDuration(String minutes, String seconds) {
		AlertDialog picker = dialog();
		// Each append is a separate text change, so listeners on the fields see one digit at a
		// time.
		for (char c : minutes.toCharArray()) ((EditText) picker.findViewById(R.id.dialogMinSecPicker_txtMinutes)).append(String.valueOf(c));
		for (char c : seconds.toCharArray()) ((EditText) picker.findViewById(R.id.dialogMinSecPicker_txtSeconds)).append(String.valueOf(c));
		ok(picker);
	}

	/** Clicks the screen's one plain button, which has no id. */
	private static void pressButton(Activity activity) {
		// Each touchable Button that is not a check box or radio button is clicked, so the check
		// relies on a screen having only one such button.
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && !(v instanceof CompoundButton)) v.performClick();
		}
		idle();
	}

	/**
	 * A session model with one linked subsession of the same duration at position 1, heart-rate
	 * type 1 from 130 to 150; returns the model's id.
	 */
	private long insertModel(String name, int duration) {
		SessionModel model = new SessionModel();
		model.setName(name);
		model.setDuration(duration);
		model.setSubsessionsCount(1);
		long id = Long.parseLong(db.insertSessionModel(model).getLastPathSegment());
		SessionModelSubsession link = new SessionModelSubsession();
		link.setSessionModelId(id);
		link.setName("Steady");
		link.setDescription("-");
		link.setSubsessionType(1);
		link.setSubsessionValueMin(130);
		link.setSubsessionValueMax(150);
		link.setDuration(duration);
		link.setPosition(1);
		db.insertSessionModelSubsession(link);
		return id;
	}

	/**
	 * An executed session of type 1 with three samples at relative times 1000, 1001 and 1002, all
	 * with the same speed and power, so one computed resistance fits them all.
	 */
	private long insertRide(float speed, float power) {
		Session session = new Session();
		session.setSessionName("Ride");
		session.setSessionType(1);
		session.setExecuted(1);
		session.setStartReal(1000);
		long id = Long.parseLong(db.insertSession(session).getLastPathSegment());
		for (int i = 0; i < 3; i++) {
			TDTrainerLocation sample = new TDTrainerLocation("gps");
			sample.setSpeed(speed);
			sample.setPower(power);
			sample.setTimeRelative(1000 + i);
			db.insertSessionSample(sample, id);
		}
		return id;
	}

	/**
	 * Builds the service without creating it and registers the binder from its onBind for
	 * bindService on the application, so a screen binding by component name receives this
	 * instance's binder.
	 */
	private <S extends Service> ServiceController<S> bindable(Class<S> cls) {
		ServiceController<S> controller = Robolectric.buildService(cls);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), controller.get().onBind(null));
		return controller;
	}

	/** The trainer answers until the channel sends it the expected page (or 10 s have passed). */
	private static byte[] answerUntil(byte[] expected) throws InterruptedException {
		// The assertion makes sure an earlier identical page cannot make the loop pass without a
		// new send.
		byte[] sent = AntChannel.getLastSent();
		assertFalse("page already sent before", Arrays.equals(expected, sent));
		// Up to 100 rounds of 100 ms, 10 seconds in all; each round the device broadcasts an
		// eight-byte message, the main looper runs, and the last sent page is read again.
		for (int i = 0; i < 100 && !Arrays.equals(expected, sent); i++) {
			Thread.sleep(100);
			AntChannel.broadcastFromDevice(new byte[8]);
			idle();
			sent = AntChannel.getLastSent();
		}
		return sent;
	}

	private static byte[] resistancePage(int resistance) {
		// The resistance is scaled by 200 / 255 and rounded before the byte cast; for 255 this
		// gives 200, which the cast stores as -56.
		return new byte[] { 0x30, -1, -1, -1, -1, -1, -1, (byte) Math.round(resistance * 200 / 255f) };
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity open(Intent intent) {
		try {
			// The class comes from the intent's component by name, so any started intent can be
			// opened; a missing class fails the test.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start and resume, and visible attaches its
			// window so views can be clicked.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Activity next(Activity from) {
		// The shadow hands out each started intent once, so repeated calls follow the screens in
		// order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		return open(intent);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Setting the selection posts the item-selected callback, which idle then runs.
	 */
	private static void select(Activity activity, int id, int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		idle();
	}

	/** Long-presses the list's first row and picks Delete; the screen turns while the question is shown, then OK. */
	private static void deleteAfterTurning(ActivityController<? extends Activity> screen, int listId) {
		// The controller is set up here, not by open, because it is needed later for recreate.
		Activity activity = screen.setup().visible().get();
		idle();
		ListView list = (ListView) activity.findViewById(listId);
		int rows = list.getAdapter().getCount();
		// The long-click listener is called directly with a fresh row for position 0 and its
		// adapter id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, listId, 0), 0, list.getAdapter().getItemId(0));
		idle();
		ArrayList<View> delete = new ArrayList<View>();
		// The Delete entry is found by its text or content description, whichever view the screen
		// uses.
		activity.getWindow().getDecorView().findViewsWithText(delete, activity.getString(R.string.various_delete), View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		delete.get(0).performClick();
		idle();
		screen.recreate();
		ok(dialog());
		// The rebuilt screen's list has one row fewer than before the long-press.
		assertEquals(rows - 1, ((ListView) screen.get().findViewById(listId)).getAdapter().getCount());
	}

	private static View row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// The adapter builds a new row view with no view to recycle, so it reflects the adapter's
		// data, not what is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// Clicks the row through the list so its item-click listener gets the position and adapter
		// id.
		list.performItemClick(row(activity, listId, position), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
