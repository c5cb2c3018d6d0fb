/*
 * Maps each local table of TDTrainerProvider to model objects and back, and queues the server sync
 * requests that read and write those rows. Queries that return objects or ids go through list,
 * which binds its arguments as strings, walks the cursor through a Mapper and closes it; first,
 * exists, idByRid and ridById reduce that list to one value. The values(...) builders never
 * include _id, so inserts get a new id and updates address the row by appending its id to the
 * table URI. Deleting takes two steps: markForDelete flags a row and sets synctime -1,
 * executeDelete* removes it with its dependants, and serverSync asks the server to delete flagged
 * rows that have a rid before it queues the uploads.
 */
package ch.bribedex.sphmtb.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.ConstantsBySport;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.service.data.operation.LastPositionUpload;
import ch.bribedex.sphmtb.service.data.operation.ProfileAllDownload;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Local data access over TDTrainerProvider. It holds only the application's ContentResolver, so an
 * instance may be kept anywhere and used from any thread.
 * 
 * Conventions: get<X>(id) gives null when no row exists; get<X>IdByRid gives -1 and get<X>Rid 0
 * when no row matches; filter codes of getAll<X>: 0 all rows, 2 pending upload (synctime -1),
 * 5 shown in lists (to_be_deleted != 1, for equipment available != -2). Id lists use the same
 * selection and sort as the cursor of the screen, so list position and row match.
 */
public class TDTrainerProviderUtils {

	/**
	 * Log tag, used when a query gets no cursor.
	 */
	private static final String TAG = "SPH." + TDTrainerProviderUtils.class.getSimpleName();

	/**
	 * Table URIs. update appends a row id to them, while query and delete use them as they are.
	 */
	private static final Uri SESSIONS = SessionsColumns.CONTENT_URI;
	private static final Uri SUBSESSIONS = SubsessionsColumns.CONTENT_URI;
	private static final Uri SAMPLES = SessionSamplesColumns.CONTENT_URI;
	private static final Uri PATHS = PathsColumns.CONTENT_URI;
	private static final Uri PATHPOINTS = PathPointsColumns.CONTENT_URI;
	private static final Uri EQUIPMENTS = EquipmentsColumns.CONTENT_URI;
	private static final Uri TESTS = TestsColumns.CONTENT_URI;
	private static final Uri TESTSAMPLES = TestSamplesColumns.CONTENT_URI;
	private static final Uri SESSIONMODELS = SessionModelsColumns.CONTENT_URI;
	private static final Uri MODELSUBSESSIONS = SessionModelSubsessionsColumns.CONTENT_URI;
	private static final Uri SUBSESSIONMODELS = SubsessionModelsColumns.CONTENT_URI;

	/**
	 * Each call builds a new instance around the application's resolver; nothing is cached here.
	 */
	public static class Factory {
		public static TDTrainerProviderUtils get(Context context) {
			return new TDTrainerProviderUtils(context);
		}
	}

	/**
	 * Turns the cursor's current row into one result. list moves the cursor itself, so a mapper
	 * only reads columns and must not move or close it.
	 */
	private interface Mapper<T> {
		T create(Cursor cursor);
	}

	private final ContentResolver contentResolver;

	private TDTrainerProviderUtils(Context context) {
		// The resolver comes from the application context, so holding an instance does not keep
		// the caller's Activity or Service alive.
		contentResolver = context.getApplicationContext().getContentResolver();
	}

	/* ************************************ Sessions ************************************ */

	public Session getSession(long id) {
		// Gives null when no row has this _id, because first returns null on an empty list.
		return first(SESSIONS, "_id=?", null, this::createSession, id);
	}

	public Uri insertSession(Session session) {
		// values(session) carries no _id, so the provider assigns a new one. The returned URI
		// carries that id; the Session object itself is not changed.
		return contentResolver.insert(SESSIONS, values(session));
	}

	public void updateSession(Session session) {
		// Addresses the row by session.getId() appended to the table URI. Every column except _id
		// is rewritten from the object, so fields left at their defaults overwrite the stored
		// values.
		update(SESSIONS, session.getId(), values(session));
	}

	public void updateSessionEquipmentId(long sessionId, int equipmentId) {
		Session session = getSession(sessionId);
		session.setEquipmentId(equipmentId);
		// synctime -1 puts the session in filter 2 as a pending upload. The whole row read just
		// above is then written back with the new equipment.
		session.setSyncTime(-1);
		updateSession(session);
	}

	public Cursor getSessionCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
		// Unlike the list helpers, this hands the cursor to the caller, who must close it. A null
		// projection returns all columns.
		return contentResolver.query(SESSIONS, projection, selection, selectionArgs, sort);
	}

	public Cursor getSessionCursor(String selection, String[] selectionArgs, String sort) {
		return getSessionCursor(null, selection, selectionArgs, sort);
	}

	public List<Session> getAllSessions(int filter) {
		// filter follows the class codes: 2 pending upload, 5 not deleted, and any other value
		// every row.
		return filtered(SESSIONS, filter, null, this::createSession);
	}

	/**
	 * Rows of the history list: started and not deleted, optionally only those without a path.
	 */
	public List<Long> getExecutedSessionIDs(String sort, boolean onlyWithoutPath) {
		// Arguments bind in order to start_real!=0 (the session has started) and to_be_deleted!=1.
		// When only sessions without a path are wanted, path_id=-1 is added.
		return onlyWithoutPath
				? list(SESSIONS, "start_real!=? and to_be_deleted!=? and path_id=?", sort, TDTrainerProviderUtils::createId, 0, 1, -1)
				: list(SESSIONS, "start_real!=? and to_be_deleted!=?", sort, TDTrainerProviderUtils::createId, 0, 1);
	}

	/**
	 * Planned sessions not executed nor deleted, by start_scheduled. kind 0: manual ones scheduled
	 * less than 3 days before nowSecs and all automatic ones; 1: those manual ones only; 2: the
	 * automatic ones only.
	 */
	public List<Long> getAllScheduledSessionIDs(int kind, long nowSecs) {
		// Shared prefix with three placeholders: start_scheduled!=0, executed=0 and
		// to_be_deleted!=1. Each case appends its own conditions, and its arguments follow these
		// three.
		String planned = "start_scheduled!=? AND executed=? AND to_be_deleted!=? AND ";
		// 259200 s is 3 × 86400, three days. With nowSecs 1000000 the cutoff is 740800, so a
		// manual session scheduled at 740801 is kept and one at 740800 is not.
		long recent = nowSecs - 259200;
		switch (kind) {
			case 1:
				// Manual sessions only (automatic=0) scheduled after the cutoff.
				return list(SESSIONS, planned + "start_scheduled>? AND automatic=?", "start_scheduled", TDTrainerProviderUtils::createId, 0, 0, 1, recent, 0);
			case 2:
				// Automatic sessions only (automatic=1), whatever their date.
				return list(SESSIONS, planned + "automatic=?", "start_scheduled", TDTrainerProviderUtils::createId, 0, 0, 1, 1);
			default:
				// Any kind other than 1 or 2 lands here: the union of the two cases above, all
				// sorted by start_scheduled.
				return list(SESSIONS, planned + "((start_scheduled>? AND automatic=?) OR automatic=?)", "start_scheduled", TDTrainerProviderUtils::createId, 0, 0, 1, recent, 0, 1);
		}
	}

	public List<Session> getSessionsByTrainingId(long trainingId, String sort, boolean onlyPlanned) {
		// onlyPlanned keeps rows that are not executed and not deleted; otherwise every row of the
		// training is returned, deleted ones included.
		return onlyPlanned
				? list(SESSIONS, "training_id=? AND executed=? AND to_be_deleted!=?", sort, this::createSession, trainingId, 0, 1)
				: list(SESSIONS, "training_id=?", sort, this::createSession, trainingId);
	}

	public Session getLastSessionExecutedByTrainingId(long trainingId) {
		// Sorted by start_real, newest first, so first gives the latest run. Rows marked deleted
		// are not excluded. Gives null when the training has no executed session.
		return first(SESSIONS, "training_id=? AND executed=?", "start_real DESC", this::createSession, trainingId, 1);
	}

	public List<Session> getOrphanedSessions() {
		// Sessions the server knows (rid>0) that carry a pending change (synctime -1).
		return list(SESSIONS, "rid>? AND synctime=?", null, this::createSession, 0, -1);
	}

	public long getSessionIdByRid(long rid) {
		// Gives -1 when no row has this rid.
		return idByRid(SESSIONS, rid);
	}

	public long getSessionRid(long id) {
		// Gives 0 both when the row is missing and when its rid is 0.
		return ridById(SESSIONS, id);
	}

	public boolean checkSessionNameForDuplicates(String name) {
		// True when a session not marked deleted already has this name, so a deleted session does
		// not block the reuse of its name.
		return exists(SESSIONS, "session_name=? AND to_be_deleted!=?", name, 1);
	}

	/**
	 * A session that is the ghost of another session or the source of a path stays.
	 */
	public boolean checkSessionDeletionConstraints(long id) {
		// Both checks ignore rows marked deleted. A true result means nothing blocks the delete.
		return !exists(SESSIONS, "ghost_id=? AND to_be_deleted!=?", id, 1)
				&& !exists(PATHS, "session_id=? AND to_be_deleted!=?", id, 1);
	}

	public void markForDeleteSession(long id) {
		markForDelete(SESSIONS, id);
	}

	public void executeDeleteSession(long id) {
		// Dependent rows are removed first, keyed by the session's local id, then the session row
		// itself. Samples, laps and forecasts refer to it through session_id_fk, subsessions
		// through session_id.
		deleteSubsessionsBySessionId(id);
		deleteSessionSamplesBySessionId(id);
		deleteCircuitLapsBySessionId(id);
		delete(WeatherForecastColumns.CONTENT_URI, "session_id_fk=?", id);
		delete(SESSIONS, "_id=?", id);
	}

	public void deleteSessionById(long id, boolean eraseForever) {
		// Marking alone keeps the row so that serverSync can first ask the server to delete it
		// when it has a rid. eraseForever also removes the row and its dependants at once.
		markForDeleteSession(id);
		if (eraseForever) {
			executeDeleteSession(id);
		}
	}

	/* ************************************ Subsessions ************************************ */

	public Subsession getSubsession(long id) {
		// Gives null when no row has this _id.
		return first(SUBSESSIONS, "_id=?", null, this::createSubsession, id);
	}

	/**
	 * In run order.
	 */
	public List<Subsession> getSubsessionsBySessionID(long sessionId) {
		// Sorted by position, with _id breaking ties.
		return list(SUBSESSIONS, "session_id=?", "position, _id", this::createSubsession, sessionId);
	}

	public ArrayList<Long> getSubsessionIDsBySessionID(long sessionId) {
		// Same selection and sort as getSubsessionsBySessionID, so index i of both lists is the
		// same subsession.
		return list(SUBSESSIONS, "session_id=?", "position, _id", TDTrainerProviderUtils::createId, sessionId);
	}

	public long getSubsessionIdByRid(long rid) {
		return idByRid(SUBSESSIONS, rid);
	}

	public Uri insertSubsession(Subsession subsession) {
		return contentResolver.insert(SUBSESSIONS, values(subsession));
	}

	public void updateSubsession(Subsession subsession) {
		update(SUBSESSIONS, subsession.getId(), values(subsession));
	}

	public void deleteSubsessionsBySessionId(long sessionId) {
		delete(SUBSESSIONS, "session_id=?", sessionId);
	}

	/* ************************************ Session samples ************************************ */

	public Uri insertSessionSample(Location sample, long sessionId) {
		// The cast throws ClassCastException for a plain Location. The session id comes from the
		// argument, not from the sample's own sessionId field.
		return contentResolver.insert(SAMPLES, values((TDTrainerLocation) sample, sessionId));
	}

	public void updateSessionSample(Location sample, long sessionId) {
		// The row is addressed by the sample's own id, so the sample must have been read back from
		// the table; a fresh one still has id -1.
		TDTrainerLocation location = (TDTrainerLocation) sample;
		update(SAMPLES, location.getId(), values(location, sessionId));
	}

	public Location getSessionSample(long id) {
		// Gives null when the row is missing. The sample read back carries its time in the
		// timestamp column's seconds.
		return first(SAMPLES, "_id=?", null, this::createSessionSample, id);
	}

	/**
	 * Samples of the session from startId on (-1: from the first), at most maxCount of them.
	 */
	public Cursor getSessionSampleCursor(long sessionId, long startId, int maxCount, boolean descending) {
		// Three arguments bind in order: session_id_fk, the lowest _id, and maxCount for the LIMIT
		// placeholder appended to the sort. startId -1 matches every row, since AUTOINCREMENT ids
		// start at 1. With descending true the newest rows come first, so maxCount keeps the
		// newest ones at or above startId.
		return contentResolver.query(SAMPLES, null, "session_id_fk=? AND _id>=?", args(sessionId, startId, maxCount),
				(descending ? "_id DESC" : "_id") + " LIMIT ?");
	}

	public List<Location> getSessionSamplesBySessionId(long sessionId, boolean descending) {
		// Loads every sample of the session into memory, in insertion order or reversed.
		return list(SAMPLES, "session_id_fk=?", descending ? "_id DESC" : "_id", this::createSessionSample, sessionId);
	}

	public List<Location> getSessionSamplesBySessionIdAndLap(long sessionId, int lap) {
		// Samples of one lap, in insertion order.
		return list(SAMPLES, "session_id_fk=? AND lap=?", "_id", this::createSessionSample, sessionId, lap);
	}

	public long getFirstSessionSampleId(long sessionId) {
		// LIMIT 1 in the sort reads a single row. Gives -1 when the session has no samples.
		return idOrNone(first(SAMPLES, "session_id_fk=?", "_id LIMIT 1", TDTrainerProviderUtils::createId, sessionId));
	}

	public long getLastSessionSampleId(long sessionId) {
		// Same query with the order reversed, so the highest _id comes back, or -1 when there are
		// no samples.
		return idOrNone(first(SAMPLES, "session_id_fk=?", "_id DESC LIMIT 1", TDTrainerProviderUtils::createId, sessionId));
	}

	/**
	 * The latest sample of the session that has a position.
	 */
	public Location getLastValidSessionSample(long sessionId) {
		// (0, 0) counts as "no position": a sample is skipped only when both coordinates are
		// exactly 0. A sample with latitude 0 and a nonzero longitude still counts.
		return first(SAMPLES, "session_id_fk=? AND NOT (latitude=? AND longitude=?)", "_id DESC LIMIT 1", this::createSessionSample, sessionId, 0, 0);
	}

	/**
	 * The latest sample of any session that has a position.
	 */
	public Location getLastValidSessionSample() {
		// Same test over every session, so the row with the highest _id overall wins.
		return first(SAMPLES, "NOT (latitude=? AND longitude=?)", "_id DESC LIMIT 1", this::createSessionSample, 0, 0);
	}

	/**
	 * The latest sample with this timestamp, that is one of the session just stored.
	 */
	public long getSessionSampleIdByTimestamp(long timestamp) {
		// The timestamp must be in the column's unit, epoch seconds. Of several matches the
		// highest _id wins, and the result is -1 when none match.
		return idOrNone(first(SAMPLES, "timestamp=?", "_id DESC LIMIT 1", TDTrainerProviderUtils::createId, timestamp));
	}

	public void deleteSessionSample(long id) {
		delete(SAMPLES, "_id=?", id);
	}

	public void deleteSessionSamplesBySessionId(long sessionId) {
		delete(SAMPLES, "session_id_fk=?", sessionId);
	}

	public Location createSessionSample(Cursor cursor) {
		// Only the fields set below are restored from the row; the provider name stays empty.
		TDTrainerLocation sample = new TDTrainerLocation("");
		sample.setId(longOf(cursor, "_id"));
		sample.setAltitude(doubleOf(cursor, "altitude"));
		sample.setCalories(floatOf(cursor, "calories"));
		sample.setHeartrate(intOf(cursor, "heart_rate"));
		sample.setLatitude(doubleOf(cursor, "latitude"));
		sample.setLongitude(doubleOf(cursor, "longitude"));
		sample.setSlope(floatOf(cursor, "slope"));
		sample.setSpeed(floatOf(cursor, "speed"));
		sample.setCadence(intOf(cursor, "cadence"));
		sample.setTemperature(floatOf(cursor, "temperature"));
		// The timestamp column holds seconds, so getTime of a sample read back returns seconds,
		// not milliseconds.
		sample.setTime(longOf(cursor, "timestamp"));
		sample.setTimeRelative(longOf(cursor, "timestamp_relative"));
		sample.setSessionId(longOf(cursor, "session_id_fk"));
		sample.setAccuracy(floatOf(cursor, "accuracy"));
		sample.setBearing(floatOf(cursor, "bearing"));
		sample.setEnergyTot(floatOf(cursor, "energy_total"));
		sample.setPower(floatOf(cursor, "power"));
		sample.setWindPower(floatOf(cursor, "wind_power"));
		sample.setWindDirection(floatOf(cursor, "wind_direction"));
		sample.setLap(intOf(cursor, "lap"));
		sample.setSubsessionId(longOf(cursor, "subsession_id_fk"));
		sample.setDistance(floatOf(cursor, "distance"));
		sample.setPartialPauseTot(intOf(cursor, "partial_pause_tot"));
		sample.setPartialPausePre(intOf(cursor, "partial_pause_pre"));
		sample.setPartialPausePost(intOf(cursor, "partial_pause_post"));
		// A NULL BLOB gives null, and the sample keeps no sensor data. Otherwise the bytes are
		// those TDSensor.SensorDataSet.toByteArray wrote. For example, heart rate 140 in state
		// CONNECTED is stored as the six bytes 1, 3, 0, 0, 0, 140.
		byte[] sensor = cursor.getBlob(cursor.getColumnIndexOrThrow("sensor"));
		if (sensor != null) {
			sample.setSensorDataSet(TDSensor.SensorDataSet.parseFrom(sensor));
		}
		return sample;
	}

	/* ************************************ Paths ************************************ */

	public Path getPath(long id) {
		// Gives null when no row has this _id.
		return first(PATHS, "_id=?", null, this::createPath, id);
	}

	public Path getPathBySessionId(long sessionId) {
		// First path made from this session that is not marked deleted; null when there is none.
		return first(PATHS, "session_id=? AND to_be_deleted!=?", null, this::createPath, sessionId, 1);
	}

	public Cursor getPathCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(PATHS, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllPathIDs(int filter, String sort) {
		// The sort comes from the caller, so the ids line up with a list screen that uses the same
		// sort.
		return filtered(PATHS, filter, sort, TDTrainerProviderUtils::createId);
	}

	public List<Path> getAllPaths(int filter) {
		return filtered(PATHS, filter, null, this::createPath);
	}

	public List<Path> getOrphanedPaths() {
		// Paths the server knows (rid>0) that carry a pending change (synctime -1).
		return list(PATHS, "rid>? AND synctime=?", null, this::createPath, 0, -1);
	}

	public Uri insertPath(Path path) {
		// The provider assigns _id; the returned URI carries it.
		return contentResolver.insert(PATHS, values(path));
	}

	public void updatePath(Path path) {
		// Every column except _id is rewritten from the object.
		update(PATHS, path.getId(), values(path));
	}

	public long getPathIdByRid(long rid) {
		return idByRid(PATHS, rid);
	}

	public long getPathRid(long id) {
		return ridById(PATHS, id);
	}

	public boolean checkPathNameForDuplicates(String name) {
		// True when a path not marked deleted already has this name.
		return exists(PATHS, "name=? AND to_be_deleted!=?", name, 1);
	}

	/**
	 * A path that a planned session will follow stays.
	 */
	public boolean checkPathDeletionConstraints(long id) {
		// Arguments bind to path_id, executed=0 and to_be_deleted!=1. Executed sessions that
		// followed the path do not block its deletion.
		return !exists(SESSIONS, "path_id=? AND executed=? AND to_be_deleted!=?", id, 0, 1);
	}

	public void markForDeletePath(long id) {
		markForDelete(PATHS, id);
	}

	public void executeDeletePath(long id) {
		// The points are removed first, then the path row.
		deletePathPointsByPathId(id);
		delete(PATHS, "_id=?", id);
	}

	public void deletePathById(long id, boolean eraseForever) {
		// Marking alone leaves the row for serverSync to delete on the server; eraseForever
		// removes it and its points at once.
		markForDeletePath(id);
		if (eraseForever) {
			executeDeletePath(id);
		}
	}

	/* ************************************ Path points ************************************ */

	public List<PathPoint> getAllPathPoints(long pathId) {
		// Sorted by position, with _id breaking ties.
		return list(PATHPOINTS, "path_id=?", "position, _id", this::createPathPoint, pathId);
	}

	public PathPoint getPathPoint(long id) {
		return first(PATHPOINTS, "_id=?", null, this::createPathPoint, id);
	}

	public Uri insertPathPoint(PathPoint point) {
		// Only these five columns are written; the provider assigns _id.
		ContentValues values = new ContentValues();
		values.put("path_id", point.getPathId());
		values.put("latitude", point.getLatitude());
		values.put("longitude", point.getLongitude());
		values.put("altitude", point.getAltitude());
		values.put("position", point.getPosition());
		return contentResolver.insert(PATHPOINTS, values);
	}

	public void deletePathPointsByPathId(long pathId) {
		// Removes every point of the path in one call.
		delete(PATHPOINTS, "path_id=?", pathId);
	}

	/* ************************************ Equipment ************************************ */

	public Equipment getEquipment(long id) {
		// Gives null when no row has this _id.
		return first(EQUIPMENTS, "_id=?", null, this::createEquipment, id);
	}

	public Cursor getEquipmentCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(EQUIPMENTS, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllEquipmentIDs(int filter, String sort) {
		// For equipment, filter 5 tests available instead of to_be_deleted (see filtered).
		return filtered(EQUIPMENTS, filter, sort, TDTrainerProviderUtils::createId);
	}

	public List<Equipment> getAllEquipments(int filter) {
		// Same filter codes as getAllEquipmentIDs, returning full objects.
		return filtered(EQUIPMENTS, filter, null, this::createEquipment);
	}

	/**
	 * type 1: active equipment; 2: equipment a test can use (temporary or active); 3: the default
	 * choice.
	 */
	public List<Equipment> getAllEquipmentsByType(int type) {
		// Any type other than 1 or 2, not just 3, selects the default-choice rows.
		switch (type) {
			case 1:
				// available must equal Equipment.COMPLETE.
				return list(EQUIPMENTS, "available=?", null, this::createEquipment, Equipment.COMPLETE);
			case 2:
				// available greater than Equipment.EMPTY, compared as numbers because the column
				// is numeric.
				return list(EQUIPMENTS, "available>?", null, this::createEquipment, Equipment.EMPTY);
			default:
				return list(EQUIPMENTS, "default_choice=?", null, this::createEquipment, 1);
		}
	}

	public Equipment getEquipmentDefaultChoice() {
		// The first default row in provider order; null when none is marked. Nothing here checks
		// whether several rows are marked.
		List<Equipment> defaults = getAllEquipmentsByType(3);
		return defaults.isEmpty() ? null : defaults.get(0);
	}

	/**
	 * Not stored: the equipment "Default" (id -2) with the standard values and the wheel set in the
	 * settings.
	 */
	public Equipment getTemporaryDefaultEquipment(Context context) {
		Equipment equipment = new Equipment();
		// Never inserted here. Each call returns a fresh object that has no row behind it.
		equipment.setId(Equipment.DEFAULT_ID);
		equipment.setKa(ConstantsBySport.DEFAULT_KA_VALUE);
		equipment.setCr(ConstantsBySport.DEFAULT_CR_VALUE);
		equipment.setToolWeight(ConstantsBySport.DEFAULT_TOOL_WEIGHT_VALUE);
		// The wheel circumference comes from the saved setting, and falls back to the sport's
		// default when the setting is absent.
		equipment.setWheelCirc(PrefUtils.getFloat(context, R.string.wheel_size_key, ConstantsBySport.DEFAULT_TOOL_WHEELCIRC_VALUE));
		return equipment;
	}

	public Uri insertEquipment(Equipment equipment) {
		return contentResolver.insert(EQUIPMENTS, values(equipment));
	}

	public void updateEquipment(Equipment equipment) {
		update(EQUIPMENTS, equipment.getId(), values(equipment));
	}

	/**
	 * Equipment is never deleted here: it is marked removed, which hides it from the lists.
	 */
	public void removeEquipment(long id) {
		ContentValues values = new ContentValues();
		// Setting available to REMOVED drops the row from filter 5 and from
		// getAllEquipmentsByType(1). default_choice 0 keeps it out of getEquipmentDefaultChoice,
		// and synctime -1 marks it pending so that deleteOnServer picks it up when rid>0.
		values.put("available", Equipment.REMOVED);
		values.put("default_choice", 0);
		values.put("synctime", -1);
		update(EQUIPMENTS, id, values);
	}

	/**
	 * Only once the server has deleted it too (EquipmentSingleDelete).
	 */
	public void executeDeleteEquipment(long id) {
		// Removes the row at once; there is no marking step.
		delete(EQUIPMENTS, "_id=?", id);
	}

	public void deleteAnEmptyEquipment() {
		// Deletes every row whose available equals Equipment.EMPTY, not only one.
		delete(EQUIPMENTS, "available=?", Equipment.EMPTY);
	}

	public List<Equipment> getOrphanedEquipments() {
		// Equipment the server knows (rid>0) that carries a pending change (synctime -1).
		return list(EQUIPMENTS, "rid>? AND synctime=?", null, this::createEquipment, 0, -1);
	}

	public long getEquipmentIdByRid(long rid) {
		// Gives -1 when no row has this rid.
		return idByRid(EQUIPMENTS, rid);
	}

	public long getEquipmentRid(long id) {
		// Gives 0 when the row is missing.
		return ridById(EQUIPMENTS, id);
	}

	/**
	 * Clothing and tool-category ids are positions in their spinner arrays, the same numbers the
	 * server uses.
	 */
	public long getClothingIdByRid(long rid) {
		// Identity in both directions: rid 3 gives id 3, and id 3 gives rid 3.
		return rid;
	}

	public long getClothingRid(long id) {
		return id;
	}

	public long getToolCategoryIdByRid(long rid) {
		return rid;
	}

	public long getToolCategoryRid(long id) {
		return id;
	}

	/* ************************************ Tests ************************************ */

	/**
	 * With its samples.
	 */
	public Test getTest(long id) {
		// The test row is read first. Its samples, ordered by _id, are loaded only when the row
		// exists, so a missing test gives null without a second query.
		Test test = first(TESTS, "_id=?", null, this::createTest, id);
		if (test != null) {
			test.setTestSamples(getAllTestSamples(id));
		}
		return test;
	}

	public Cursor getTestCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(TESTS, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllTestIDs(int filter, String sort) {
		// filter follows the class codes; the sort comes from the caller.
		return filtered(TESTS, filter, sort, TDTrainerProviderUtils::createId);
	}

	public List<Test> getAllTests(int filter) {
		// Same filter codes, returning full objects sorted by _id.
		return filtered(TESTS, filter, null, this::createTest);
	}

	/**
	 * Tests not deleted, type 0 indoor (test_location 1), 1 outdoor (2); onlyClosed keeps the
	 * read-only ones, whose values are complete.
	 */
	public List<Test> getAllTestsByType(int type, boolean onlyClosed) {
		// Sorted by start_timestamp.
		return testsByType(type, "start_timestamp", onlyClosed, this::createTest);
	}

	public List<Long> getAllTestIDsByType(int type, String sort, boolean onlyClosed) {
		return testsByType(type, sort, onlyClosed, TDTrainerProviderUtils::createId);
	}

	private <T> List<T> testsByType(int type, String sort, boolean onlyClosed, Mapper<T> mapper) {
		// type + 1 maps 0 to test_location 1 and 1 to 2. onlyClosed adds readonly=1.
		return onlyClosed
				? list(TESTS, "test_location=? AND to_be_deleted!=? AND readonly=?", sort, mapper, type + 1, 1, 1)
				: list(TESTS, "test_location=? AND to_be_deleted!=?", sort, mapper, type + 1, 1);
	}

	public Uri insertTest(Test test) {
		// The provider assigns _id; the samples are stored separately through insertTestSample.
		return contentResolver.insert(TESTS, values(test));
	}

	public void updateTest(Test test) {
		// Writes only the test row; its samples are unchanged.
		update(TESTS, test.getId(), values(test));
	}

	/**
	 * Back to a test not yet run: no samples, no times.
	 */
	public void resetTest(long testId) {
		// The samples go first. Then these four columns are reset in a single update, and the
		// test's setup columns stay as they were.
		deleteTestSamplesByTestId(testId);
		ContentValues values = new ContentValues();
		values.put("start_timestamp", 0);
		values.put("stop_timestamp", 0);
		values.put("first_id", -1);
		values.put("last_id", -1);
		update(TESTS, testId, values);
	}

	public long getTestIdByRid(long rid) {
		// Gives -1 when no row has this rid.
		return idByRid(TESTS, rid);
	}

	public long getTestRid(long id) {
		// Gives 0 when the row is missing.
		return ridById(TESTS, id);
	}

	/**
	 * A test that an equipment relies on stays.
	 */
	public boolean checkTestDeletionConstraints(long id) {
		// id is bound twice, once for each test column. Equipment marked removed does not block
		// the delete.
		return !exists(EQUIPMENTS, "(id_test_indoor=? OR id_test_outdoor=?) AND available!=?", id, id, Equipment.REMOVED);
	}

	public void markForDeleteTest(long id) {
		// Sets to_be_deleted 1 and synctime -1; the samples stay until executeDeleteTest.
		markForDelete(TESTS, id);
	}

	public void executeDeleteTest(long id) {
		// The samples first, then the test row.
		deleteTestSamplesByTestId(id);
		delete(TESTS, "_id=?", id);
	}

	public void deleteTestById(long id, boolean eraseForever) {
		// Marking alone leaves the row for serverSync; eraseForever removes it and its samples at
		// once.
		markForDeleteTest(id);
		if (eraseForever) {
			executeDeleteTest(id);
		}
	}

	/* ************************************ Test samples ************************************ */

	public TestSample getTestSample(long id) {
		// Gives null when no row has this _id.
		return first(TESTSAMPLES, "_id=?", null, this::createTestSample, id);
	}

	public Cursor getTestSampleCursor(String selection, String[] selectionArgs, String sort) {
		return contentResolver.query(TESTSAMPLES, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllTestSamplesIDs(long testId, String sort) {
		// Ids of one test's samples, in the caller's sort.
		return list(TESTSAMPLES, "test_id_fk=?", sort, TDTrainerProviderUtils::createId, testId);
	}

	public List<TestSample> getAllTestSamples(long testId) {
		// Ordered by _id, the order of insertion.
		return list(TESTSAMPLES, "test_id_fk=?", "_id", this::createTestSample, testId);
	}

	public Uri insertTestSample(TestSample sample) {
		return contentResolver.insert(TESTSAMPLES, values(sample));
	}

	public void updateTestSample(TestSample sample) {
		update(TESTSAMPLES, sample.getId(), values(sample));
	}

	public void deleteTestSamplesByTestId(long testId) {
		// Removes every sample of the test in one call.
		delete(TESTSAMPLES, "test_id_fk=?", testId);
	}

	/* ************************************ Session models ************************************ */

	public SessionModel getSessionModel(long id) {
		// Gives null when no row has this _id.
		return first(SESSIONMODELS, "_id=?", null, this::createSessionModel, id);
	}

	public Cursor getSessionModelCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(SESSIONMODELS, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllSessionModelIDs(int filter, String sort) {
		// filter follows the class codes; the sort comes from the caller.
		return filtered(SESSIONMODELS, filter, sort, TDTrainerProviderUtils::createId);
	}

	public List<SessionModel> getAllSessionModels(int filter) {
		return filtered(SESSIONMODELS, filter, null, this::createSessionModel);
	}

	public Uri insertSessionModel(SessionModel model) {
		// The provider assigns _id. The links to subsession models are separate rows, inserted
		// through insertSessionModelSubsession.
		return contentResolver.insert(SESSIONMODELS, values(model));
	}

	public void updateSessionModel(SessionModel model) {
		update(SESSIONMODELS, model.getId(), values(model));
	}

	public boolean checkSessionModelNameForDuplicates(String name) {
		// True when a session model not marked deleted already has this name.
		return exists(SESSIONMODELS, "name=? AND to_be_deleted!=?", name, 1);
	}

	public long getSessionModelIdByRid(long rid) {
		// Gives -1 when no row has this rid.
		return idByRid(SESSIONMODELS, rid);
	}

	public long getSessionModelRID(long id) {
		// Gives 0 when the row is missing.
		return ridById(SESSIONMODELS, id);
	}

	public void markForDeleteSessionModel(long id) {
		markForDelete(SESSIONMODELS, id);
	}

	public void executeDeleteSessionModel(long id) {
		// The links of the model go first, then the model row.
		deleteSessionModelSubsessionsBySessionModelId(id);
		delete(SESSIONMODELS, "_id=?", id);
	}

	public void deleteSessionModelById(long id, boolean eraseForever) {
		// Marking alone leaves the row for serverSync; eraseForever removes it and its links at
		// once.
		markForDeleteSessionModel(id);
		if (eraseForever) {
			executeDeleteSessionModel(id);
		}
	}

	/* ************************************ Session model subsessions ************************************ */

	public SessionModelSubsession getSessionModelSubsession(long id) {
		// Gives null when no row has this _id.
		return first(MODELSUBSESSIONS, "_id=?", null, this::createSessionModelSubsession, id);
	}

	/**
	 * Also those being removed; in the order of getAllSessionModelSubsessionsIDs(id, "_id").
	 */
	public List<SessionModelSubsession> getSessionModelSubsessions(long sessionModelId) {
		// This table's session_id column holds the session model's id;
		// createSessionModelSubsession reads it into setSessionModelId.
		return list(MODELSUBSESSIONS, "session_id=?", "_id", this::createSessionModelSubsession, sessionModelId);
	}

	public List<Long> getAllSessionModelSubsessionsIDs(long sessionModelId, String sort) {
		// Same selection as getSessionModelSubsessions, with the caller's sort.
		return list(MODELSUBSESSIONS, "session_id=?", sort, TDTrainerProviderUtils::createId, sessionModelId);
	}

	public List<SessionModelSubsession> getSessionModelSubsessionsJustAdded(long sessionModelId) {
		// Links of the model with adding=1, in _id order.
		return list(MODELSUBSESSIONS, "session_id=? AND adding=?", "_id", this::createSessionModelSubsession, sessionModelId, 1);
	}

	public List<SessionModelSubsession> getSessionModelSubsessionsJustRemoved(long sessionModelId) {
		// Links of the model with removing=1, in _id order.
		return list(MODELSUBSESSIONS, "session_id=? AND removing=?", "_id", this::createSessionModelSubsession, sessionModelId, 1);
	}

	public Uri insertSessionModelSubsession(SessionModelSubsession subsession) {
		// The provider assigns _id.
		return contentResolver.insert(MODELSUBSESSIONS, values(subsession));
	}

	public void updateSessionModelSubsession(SessionModelSubsession subsession) {
		// Every column except _id is rewritten, adding and removing included.
		update(MODELSUBSESSIONS, subsession.getId(), values(subsession));
	}

	public void deleteSessionModelSubsession(long id) {
		// Removes a single link by its _id.
		delete(MODELSUBSESSIONS, "_id=?", id);
	}

	public void deleteSessionModelSubsessionsBySessionModelId(long sessionModelId) {
		// Removes every link of the model in one call.
		delete(MODELSUBSESSIONS, "session_id=?", sessionModelId);
	}

	/**
	 * Links made for a session model that was never saved.
	 */
	public void deleteUnlinkedSessionModelSubsessions() {
		// Deletes the links whose session_id equals SessionModel.NO_SESSION_MODEL.
		deleteSessionModelSubsessionsBySessionModelId(SessionModel.NO_SESSION_MODEL);
	}

	/* ************************************ Subsession models ************************************ */

	public SubsessionModel getSubsessionModel(long id) {
		// Gives null when no row has this _id.
		return first(SUBSESSIONMODELS, "_id=?", null, this::createSubsessionModel, id);
	}

	public Cursor getSubsessionModelCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(SUBSESSIONMODELS, null, selection, selectionArgs, sort);
	}

	public List<Long> getAllSubsessionModelIDs(int filter, String sort) {
		// filter follows the class codes; the sort comes from the caller.
		return filtered(SUBSESSIONMODELS, filter, sort, TDTrainerProviderUtils::createId);
	}

	public List<SubsessionModel> getAllSubsessionModels(int filter) {
		return filtered(SUBSESSIONMODELS, filter, null, this::createSubsessionModel);
	}

	public Uri insertSubsessionModel(SubsessionModel model) {
		return contentResolver.insert(SUBSESSIONMODELS, values(model));
	}

	public void updateSubsessionModel(SubsessionModel model) {
		update(SUBSESSIONMODELS, model.getId(), values(model));
	}

	public boolean checkSubsessionModelNameForDuplicates(String name) {
		// True when a subsession model not marked deleted already has this name.
		return exists(SUBSESSIONMODELS, "name=? AND to_be_deleted!=?", name, 1);
	}

	public long getSubsessionModelIdByRid(long rid) {
		// Gives -1 when no row has this rid.
		return idByRid(SUBSESSIONMODELS, rid);
	}

	public long getSubsessionModelRID(long id) {
		// Gives 0 when the row is missing.
		return ridById(SUBSESSIONMODELS, id);
	}

	public void markForDeleteSubsessionModel(long id) {
		// Sets to_be_deleted 1 and synctime -1, so the row drops out of filter 5 and joins filter
		// 2.
		markForDelete(SUBSESSIONMODELS, id);
	}

	/**
	 * The session models that use it keep their own copy of its values.
	 */
	public void executeDeleteSubsessionModel(long id) {
		// Only this row is removed; no link row is touched.
		delete(SUBSESSIONMODELS, "_id=?", id);
	}

	public void deleteSubsessionModelById(long id, boolean eraseForever) {
		// Marking alone leaves the row for serverSync; eraseForever removes it at once.
		markForDeleteSubsessionModel(id);
		if (eraseForever) {
			executeDeleteSubsessionModel(id);
		}
	}

	/* ************************************ Statistics, weather, laps, nearby users ************************************ */

	public Uri insertStatistic(Statistic statistic) {
		// Built inline without _id, so each call adds a new row rather than replacing one.
		ContentValues values = new ContentValues();
		values.put("synctime", statistic.getSyncTime());
		values.put("type", statistic.getType());
		values.put("session_count", statistic.getSessionCount());
		values.put("time_total", statistic.getTimeTotal());
		values.put("distance_total", statistic.getDistanceTot());
		values.put("calories_total", statistic.getCaloriesTot());
		values.put("energy_total", statistic.getEnergyTot());
		values.put("time_max", statistic.getTimeMax());
		values.put("distance_max", statistic.getDistanceMax());
		return contentResolver.insert(StatisticsColumns.CONTENT_URI, values);
	}

	public void deleteAllStatistics() {
		// With a null selection and no arguments, args() gives null and every row of the table is
		// deleted.
		delete(StatisticsColumns.CONTENT_URI, null);
	}

	public Uri insertWeatherForecast(WeatherForecast forecast) {
		// Built inline without _id; session_id_fk links the forecast to its session, which
		// executeDeleteSession relies on.
		ContentValues values = new ContentValues();
		values.put("timestamp", forecast.getTimestamp());
		values.put("summary", forecast.getSummary());
		values.put("temperature", forecast.getTemperature());
		values.put("wind_speed", forecast.getWindSpeed());
		values.put("wind_bearing", forecast.getWindBearing());
		values.put("session_id_fk", forecast.getSessionId());
		return contentResolver.insert(WeatherForecastColumns.CONTENT_URI, values);
	}

	public List<WeatherForecast> getAllWeatherForecastsBySessionId(long sessionId) {
		// One session's forecasts, sorted by timestamp.
		return list(WeatherForecastColumns.CONTENT_URI, "session_id_fk=?", "timestamp", this::createWeatherForecast, sessionId);
	}

	public void deleteAllWeatherForecasts() {
		// With a null selection, every forecast of every session is deleted.
		delete(WeatherForecastColumns.CONTENT_URI, null);
	}

	public Uri insertCircuitLap(CircuitLap lap) {
		// Built inline without _id; session_id_fk ties the lap to its session for
		// getCircuitLapsBySessionID and deleteCircuitLapsBySessionId.
		ContentValues values = new ContentValues();
		values.put("lap_counter", lap.getLapCounter());
		values.put("lap_time", lap.getLapTime());
		values.put("session_id_fk", lap.getSessionId());
		return contentResolver.insert(CircuitLapsColumns.CONTENT_URI, values);
	}

	public List<CircuitLap> getCircuitLapsBySessionID(long sessionId) {
		// One session's laps, sorted by lap_counter.
		return list(CircuitLapsColumns.CONTENT_URI, "session_id_fk=?", "lap_counter", this::createCircuitLap, sessionId);
	}

	public Cursor getCircuitLapCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(CircuitLapsColumns.CONTENT_URI, null, selection, selectionArgs, sort);
	}

	public void deleteCircuitLapsBySessionId(long sessionId) {
		// Removes every lap of the session in one call.
		delete(CircuitLapsColumns.CONTENT_URI, "session_id_fk=?", sessionId);
	}

	public Uri insertNearbyUser(NearbyUser user) {
		// Built inline without _id, so adding a user who is already stored creates a second row.
		ContentValues values = new ContentValues();
		values.put("rid", user.getRid());
		values.put("name", user.getName());
		values.put("surname", user.getSurname());
		values.put("sport_ids", user.getSportIds());
		values.put("user_level", user.getUserLevel());
		values.put("last_usage", user.getLastUsage());
		return contentResolver.insert(NearbyUsersColumns.CONTENT_URI, values);
	}

	public void deleteAllNearbyUsers() {
		// With a null selection, every stored nearby user is deleted.
		delete(NearbyUsersColumns.CONTENT_URI, null);
	}

	public Cursor getNearbyUserCursor(String selection, String[] selectionArgs, String sort) {
		// The caller owns and must close this cursor.
		return contentResolver.query(NearbyUsersColumns.CONTENT_URI, null, selection, selectionArgs, sort);
	}

	/* ************************************ Sync with the server ************************************ */

	/**
	 * A full two-way sync, queued on SyncService's single worker in this order: version check,
	 * profile, avatar, the server deletes of rows deleted here, the uploads (tests and sessions queue
	 * the orphans steps) and the update check, which queues the downloads. The screens close their
	 * dialog when the counters reach Constants.SYNC_PROGRESS_UPL and SYNC_PROGRESS_DWL.
	 */
	public void serverSync(Context context) {
		// The progress counters and flags are reset before anything is queued, so a request that
		// finishes early never reads values left over from an earlier sync.
		PrefUtils.setInt(context, R.string.counter_synchro_upl_progress_key, 0);
		PrefUtils.setInt(context, R.string.counter_synchro_dwl_progress_key, 0);
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);
		PrefUtils.setBoolean(context, R.string.flag_dwl_stats_finish_key, false);
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, true);
		PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, true);
		SyncManager syncManager = SyncManager.from(context);
		// Queued first, so the version check runs before any data moves.
		syncManager.execute(RequestFactory.checkAppVersion(), null);
		// A locally changed profile is uploaded. Otherwise the profile is downloaded with
		// PART_OF_FLOW_PARAM set to true.
		syncManager.execute(PrefUtils.getBoolean(context, R.string.settings_profile_user_changed_key, false)
				? RequestFactory.profileUpload()
				: RequestFactory.profileDownload().put(ProfileAllDownload.PART_OF_FLOW_PARAM, true), null);
		// The avatar is uploaded only when its changed flag is set.
		if (PrefUtils.getBoolean(context, R.string.settings_profile_avatar_changed_key, false)) {
			syncManager.execute(RequestFactory.avatarUpload(), null);
		}
		// The server deletes are queued before any upload. Equipment is selected by
		// available=REMOVED instead of to_be_deleted.
		deleteOnServer(syncManager, SESSIONS, "to_be_deleted", 1, RequestFactory::deleteSingleSession);
		deleteOnServer(syncManager, SESSIONMODELS, "to_be_deleted", 1, RequestFactory::deleteSingleSessionModel);
		deleteOnServer(syncManager, SUBSESSIONMODELS, "to_be_deleted", 1, RequestFactory::deleteSingleSubsessionModel);
		deleteOnServer(syncManager, PATHS, "to_be_deleted", 1, RequestFactory::deleteSinglePath);
		deleteOnServer(syncManager, TESTS, "to_be_deleted", 1, RequestFactory::deleteSingleTest);
		deleteOnServer(syncManager, EQUIPMENTS, "available", Equipment.REMOVED, RequestFactory::deleteSingleEquipment);
		// Queued in this order: equipment, tests, subsession models, session models, paths,
		// sessions. Equipment and paths, which sessions refer to through equipment_id and path_id,
		// and subsession models, which session models link to, therefore go before the rows that
		// refer to them.
		syncManager.execute(RequestFactory.uploadAllEquipment(), null);
		syncManager.execute(RequestFactory.uploadAllTest(), null);
		syncManager.execute(RequestFactory.uploadAllSubsessionModel(), null);
		syncManager.execute(RequestFactory.uploadAllSessionModel(), null);
		syncManager.execute(RequestFactory.uploadAllPath(), null);
		syncManager.execute(RequestFactory.uploadAllSession(), null);
		// Last on the queue; per the method comment it queues the downloads, so they come after
		// every upload.
		syncManager.execute(RequestFactory.checkServerUpdates(), null);
	}

	/**
	 * Rows deleted here that the server knows (rid > 0): the *SingleDelete operation deletes them
	 * there and then here, so the uploads that follow no longer send them.
	 */
	private void deleteOnServer(SyncManager syncManager, Uri uri, String column, int deleted, LongFunction<Request> request) {
		// Selects column=deleted AND rid>0 and queues one request per row id. A flagged row with
		// rid 0 is not sent to the server here.
		for (long id : list(uri, column + "=? AND rid>?", null, TDTrainerProviderUtils::createId, deleted, 0)) {
			syncManager.execute(request.apply(id), null);
		}
	}

	/**
	 * Samples, laps and subsessions of the session whose local id the caller put in
	 * flag_app_is_synchronizing_fast_key; the operation sets it back to -1.
	 */
	public void completeSessionHeadSync(Context context) {
		// Reads nothing itself; the request finds the session through the preference the caller
		// set.
		SyncManager.from(context).execute(RequestFactory.downloadSingleSession(), null);
	}

	/**
	 * The caller listens to the returned request.
	 */
	public Request checkAppVersionSync(Context context) {
		// The same request object that is queued is returned, so the caller can match it.
		Request request = RequestFactory.checkAppVersion();
		SyncManager.from(context).execute(request, null);
		return request;
	}

	/**
	 * type 0 path, 1 session.
	 */
	public void shareObjectSync(Context context, int type, long rid, String email) {
		SyncManager.from(context).execute(RequestFactory.uploadObjectSharingRequest(type, rid, email), null);
	}

	public void lastPositionSync(Context context, boolean recording, double latitude, double longitude, int heartrate,
			float speed, float power, int cadence, float distance, int timeTot, int altitude, float speedAvg) {
		// Each value is attached to the one request as a named parameter.
		SyncManager.from(context).execute(RequestFactory.lastPostitionUpload()
				.put(LastPositionUpload.RECORDINGSTATE_PARAM, recording)
				.put(LastPositionUpload.LATITUDE_PARAM, latitude)
				.put(LastPositionUpload.LONGITUDE_PARAM, longitude)
				.put(LastPositionUpload.HEARTRATE_PARAM, heartrate)
				.put(LastPositionUpload.SPEED_PARAM, speed)
				.put(LastPositionUpload.POWER_PARAM, power)
				.put(LastPositionUpload.CADENCE_PARAM, cadence)
				.put(LastPositionUpload.DISTANCE_PARAM, distance)
				.put(LastPositionUpload.TIMETOT_PARAM, timeTot)
				.put(LastPositionUpload.ALTITUDE_PARAM, altitude)
				.put(LastPositionUpload.SPEEDAVG_PARAM, speedAvg), null);
	}

	/**
	 * At the last valid sample of the session being recorded.
	 */
	public void weatherForecastSync(Context context) {
		SyncManager.from(context).execute(RequestFactory.downloadWeatherForecast(), null);
	}

	public void pathPreviewSync(Context context, long pathId) {
		// Delegates to SyncUtils, which decides whether a download is needed.
		SyncUtils.downloadPathPreviewIfNeeded(context, pathId);
	}

	/**
	 * The share dialog's call: nothing is inserted, only the id and the e-mail count. As
	 * SharingDialogConfirmListener: a path the server knows is shared, and a private one made public.
	 */
	public void insertPath(Context context, long pathId, String name, String description, int type, String email, long backup) {
		Path path = getPath(pathId);
		// Only a path the server knows can be shared: a missing path or rid 0 makes the call do
		// nothing.
		if (path != null && path.getRid() != 0) {
			shareObjectSync(context, 0, path.getRid(), email);
			if (path.getPrivacy() == Constants.PRIVACY_PRIVATE) {
				path.setPrivacy(Constants.PRIVACY_PUBLIC);
				// synctime -1 makes the new privacy go up with the next upload.
				path.setSyncTime(-1);
				updatePath(path);
			}
		}
	}

	/**
	 * As insertPath(Context, ...), for a session.
	 */
	public void insertSession(Context context, long sessionId, String name, String description, int type, String email, long backup) {
		Session session = getSession(sessionId);
		// Same rule as for paths: no session or rid 0 makes the call do nothing.
		if (session != null && session.getRid() != 0) {
			shareObjectSync(context, 1, session.getRid(), email);
			if (session.getPrivacy() == Constants.PRIVACY_PRIVATE) {
				session.setPrivacy(Constants.PRIVACY_PUBLIC);
				// synctime -1 makes the new privacy go up with the next upload.
				session.setSyncTime(-1);
				updateSession(session);
			}
		}
	}

	/* ************************************ Shared queries ************************************ */

	/**
	 * Rows of a filter code (see the class comment); the sort null is the _id order.
	 */
	private <T> ArrayList<T> filtered(Uri uri, int filter, String sort, Mapper<T> mapper) {
		// filter codes as in the class comment.
		switch (filter) {
			case 2:
				// Rows with a pending change.
				return list(uri, "synctime=?", sort, mapper, -1);
			case 5:
				// Equipment is filtered on available instead of to_be_deleted.
				return EQUIPMENTS.equals(uri)
						? list(uri, "available!=?", sort, mapper, Equipment.REMOVED)
						: list(uri, "to_be_deleted!=?", sort, mapper, 1);
			default:
				// Every other filter code, 0 included, gives all rows: null selection and no
				// arguments.
				return list(uri, null, sort, mapper);
		}
	}

	/**
	 * Compare only columns with the arguments: they are bound as text, which SQLite turns into
	 * numbers for numeric columns only.
	 */
	private <T> ArrayList<T> list(Uri uri, String selection, String sort, Mapper<T> mapper, Object... args) {
		ArrayList<T> list = new ArrayList<T>();
		// args(args) turns the values into strings, or null when none are given. For example, (42,
		// -1) binds '42' and '-1'.
		Cursor cursor = contentResolver.query(uri, null, selection, args(args), sort);
		// A null cursor, as when the provider cannot be reached, gives an empty list and a log
		// line instead of an exception, so callers see it as "no rows".
		if (cursor == null) {
			Log.e(TAG, "No access to " + uri);
			return list;
		}
		// finally closes the cursor even when a mapper throws, for example on a missing column.
		try {
			while (cursor.moveToNext()) {
				list.add(mapper.create(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private <T> T first(Uri uri, String selection, String sort, Mapper<T> mapper, Object... args) {
		// Reads every matching row and keeps the first; callers that need a single row pass LIMIT
		// 1 in the sort.
		List<T> list = list(uri, selection, sort, mapper, args);
		return list.isEmpty() ? null : list.get(0);
	}

	private boolean exists(Uri uri, String selection, Object... args) {
		// "_id LIMIT 1" is appended after ORDER BY, so at most one row is read.
		return first(uri, selection, "_id LIMIT 1", TDTrainerProviderUtils::createId, args) != null;
	}

	private long idByRid(Uri uri, long rid) {
		// No sort is given: when several rows share a rid, the provider's order decides which id
		// comes back.
		return idOrNone(first(uri, "rid=?", null, TDTrainerProviderUtils::createId, rid));
	}

	private long ridById(Uri uri, long id) {
		Long rid = first(uri, "_id=?", null, TDTrainerProviderUtils::createRid, id);
		// Gives 0 when no row has this id, the same as a row whose rid is 0.
		return rid == null ? 0 : rid;
	}

	private static long idOrNone(Long id) {
		// -1 stands for "no row".
		return id == null ? -1 : id;
	}

	private void update(Uri uri, long id, ContentValues values) {
		// Item URI with no selection; the provider's item path picks the row.
		contentResolver.update(ContentUris.withAppendedId(uri, id), values, null, null);
	}

	private void markForDelete(Uri uri, long id) {
		ContentValues values = new ContentValues();
		// to_be_deleted 1 hides the row from filter 5 and from the duplicate-name checks. synctime
		// -1 puts it in filter 2 and, when rid>0, in the deleteOnServer selection.
		values.put("to_be_deleted", 1);
		values.put("synctime", -1);
		update(uri, id, values);
	}

	/**
	 * The provider deletes only through the table URI.
	 */
	private void delete(Uri uri, String selection, Object... args) {
		// The selection and its arguments go to the table URI, so one call can remove many rows,
		// or all of them with a null selection.
		contentResolver.delete(uri, selection, args(args));
	}

	private static String[] args(Object... values) {
		// No values gives null rather than an empty array, for selections without placeholders.
		if (values.length == 0) {
			return null;
		}
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns a null value into the text "null".
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	/* ************************************ Rows and objects ************************************ */

	private static Long createId(Cursor cursor) {
		// Boxed, so first can return null when nothing matches.
		return longOf(cursor, "_id");
	}

	private static Long createRid(Cursor cursor) {
		return longOf(cursor, "rid");
	}

	private static long longOf(Cursor cursor, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from
		// the cursor, so every create* method needs a full-projection cursor.
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}

	private static int intOf(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	private static float floatOf(Cursor cursor, String column) {
		return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
	}

	private static double doubleOf(Cursor cursor, String column) {
		return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
	}

	private static String stringOf(Cursor cursor, String column) {
		// A NULL column comes back as null and is passed on as is.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private Session createSession(Cursor cursor) {
		Session session = new Session();
		session.setId(longOf(cursor, "_id"));
		session.setRid(longOf(cursor, "rid"));
		session.setSyncTime(longOf(cursor, "synctime"));
		session.setStartReal(longOf(cursor, "start_real"));
		session.setStartScheduled(longOf(cursor, "start_scheduled"));
		session.setStopReal(longOf(cursor, "stop_real"));
		session.setExecuted(intOf(cursor, "executed"));
		session.setWeightAfter(floatOf(cursor, "weight_after"));
		session.setWeightBefore(floatOf(cursor, "weight_before"));
		session.setEffortEstimation(intOf(cursor, "effort_estimation"));
		session.setEffortReal(intOf(cursor, "effort_real"));
		session.setTrainingLoad(floatOf(cursor, "training_load"));
		session.setTrainingId(intOf(cursor, "training_id"));
		session.setTrainingCloneTime(longOf(cursor, "training_clone_time"));
		session.setTrainingRelativeDist(intOf(cursor, "training_relative_distance"));
		session.setSessionName(stringOf(cursor, "session_name"));
		session.setSessionType(intOf(cursor, "session_type"));
		session.setSessionTarget(floatOf(cursor, "session_target"));
		session.setSessionModelId(longOf(cursor, "session_model_id"));
		session.setAutomatic(intOf(cursor, "automatic"));
		session.setEquipmentId(longOf(cursor, "equipment_id"));
		session.setTimeMoving(longOf(cursor, "time_moving"));
		session.setTimeTot(longOf(cursor, "time_total"));
		session.setDistanceTot(floatOf(cursor, "distance_total"));
		session.setLatitudeMin(doubleOf(cursor, "latitude_min"));
		session.setLatitudeMax(doubleOf(cursor, "latitude_max"));
		session.setLongitudeMin(doubleOf(cursor, "longitude_min"));
		session.setLongitudeMax(doubleOf(cursor, "longitude_max"));
		session.setSpeedAvg(floatOf(cursor, "speed_average"));
		session.setSpeedMax(floatOf(cursor, "speed_max"));
		session.setCadenceAvg(floatOf(cursor, "cadence_average"));
		session.setCaloriesTot(floatOf(cursor, "calories_total"));
		session.setHeartrateMin(intOf(cursor, "heartrate_min"));
		session.setHeartrateMax(intOf(cursor, "heartrate_max"));
		session.setHeartrateAvg(floatOf(cursor, "heartrate_average"));
		session.setPowerMin(floatOf(cursor, "power_min"));
		session.setPowerMax(floatOf(cursor, "power_max"));
		session.setPowerAvg(floatOf(cursor, "power_average"));
		session.setEnergyTot(floatOf(cursor, "energy_total"));
		session.setElevationMin(intOf(cursor, "elevation_min"));
		session.setElevationMax(intOf(cursor, "elevation_max"));
		session.setElevationTot(intOf(cursor, "elevation_total"));
		session.setSlopeMin(floatOf(cursor, "slope_min"));
		session.setSlopeMax(floatOf(cursor, "slope_max"));
		session.setTemperatureAvg(floatOf(cursor, "temperature_avg"));
		session.setWindPowerAvg(floatOf(cursor, "wind_power_avg"));
		session.setWindDirectionAvg(floatOf(cursor, "wind_direction_avg"));
		session.setSamplesCount(intOf(cursor, "samples_count"));
		session.setPathId(longOf(cursor, "path_id"));
		session.setGhostId(longOf(cursor, "ghost_id"));
		session.setGhostResult(intOf(cursor, "ghost_result"));
		session.setGroundType(intOf(cursor, "ground_type"));
		session.setWeatherType(intOf(cursor, "weather_type"));
		session.setToBeDeleted(intOf(cursor, "to_be_deleted"));
		session.setSyncPostExec(intOf(cursor, "sync_post_exec"));
		session.setPrivacy(intOf(cursor, "privacy"));
		session.setImported(intOf(cursor, "imported"));
		session.setFirstIdSam(longOf(cursor, "first_id_sam"));
		session.setLastIdSam(longOf(cursor, "last_id_sam"));
		session.setFirstIdSub(longOf(cursor, "first_id_sub"));
		session.setLastIdSub(longOf(cursor, "last_id_sub"));
		// The statistics are copied from the fields set above, so this call must stay after them.
		session.setTrainingStatistics(createTrainingStatistics(session));
		return session;
	}

	/** The statistics a stored session holds, as the recording service and the screens read them. */
	private static TrainingStatistics createTrainingStatistics(Session session) {
		// Maps the stored bounding box: latitude min and max to bottom and top, longitude min and
		// max to left and right.
		TrainingStatistics stats = new TrainingStatistics();
		stats.setStartTime(session.getStartReal());
		stats.setStopTime(session.getStopReal());
		stats.setTotalTime(session.getTimeTot());
		stats.setMovingTime(session.getTimeMoving());
		stats.setTotalDistance(session.getDistanceTot());
		stats.setAverageMovingSpeed(session.getSpeedAvg());
		stats.setMaxSpeed(session.getSpeedMax());
		stats.setTotalCalories(session.getCaloriesTot());
		stats.setTotalEnergy(session.getEnergyTot());
		stats.setMinHeartrate(session.getHeartrateMin());
		stats.setMaxHeartrate(session.getHeartrateMax());
		stats.setAverageHeartrate(session.getHeartrateAvg());
		stats.setAverageCadence(session.getCadenceAvg());
		stats.setMinPower(session.getPowerMin());
		stats.setMaxPower(session.getPowerMax());
		stats.setAverageMovingPower(session.getPowerAvg());
		stats.setMinAltitude(session.getElevationMin());
		stats.setMaxAltitude(session.getElevationMax());
		stats.setTotalElevationGain(session.getElevationTot());
		stats.setMinSlope(session.getSlopeMin());
		stats.setMaxSlope(session.getSlopeMax());
		stats.setBottomDegrees(session.getLatitudeMin());
		stats.setTopDegrees(session.getLatitudeMax());
		stats.setLeftDegrees(session.getLongitudeMin());
		stats.setRightDegrees(session.getLongitudeMax());
		return stats;
	}

	private static ContentValues values(Session session) {
		// Every column except _id; insertSession and updateSession share it, so a field added to
		// Session must be added both here and in createSession.
		ContentValues values = new ContentValues();
		values.put("rid", session.getRid());
		values.put("synctime", session.getSyncTime());
		values.put("start_real", session.getStartReal());
		values.put("start_scheduled", session.getStartScheduled());
		values.put("stop_real", session.getStopReal());
		values.put("executed", session.getExecuted());
		values.put("weight_after", session.getWeightAfter());
		values.put("weight_before", session.getWeightBefore());
		values.put("effort_estimation", session.getEffortEstimation());
		values.put("effort_real", session.getEffortReal());
		values.put("training_load", session.getTrainingLoad());
		values.put("training_id", session.getTrainingId());
		values.put("training_clone_time", session.getTrainingCloneTime());
		values.put("training_relative_distance", session.getTrainingRelativeDist());
		values.put("session_name", session.getSessionName());
		values.put("session_type", session.getSessionType());
		values.put("session_target", session.getSessionTarget());
		values.put("session_model_id", session.getSessionModelId());
		values.put("automatic", session.getAutomatic());
		values.put("equipment_id", session.getEquipmentId());
		values.put("time_moving", session.getTimeMoving());
		values.put("time_total", session.getTimeTot());
		values.put("distance_total", session.getDistanceTot());
		values.put("latitude_min", session.getLatitudeMin());
		values.put("latitude_max", session.getLatitudeMax());
		values.put("longitude_min", session.getLongitudeMin());
		values.put("longitude_max", session.getLongitudeMax());
		values.put("speed_average", session.getSpeedAvg());
		values.put("speed_max", session.getSpeedMax());
		values.put("cadence_average", session.getCadenceAvg());
		values.put("calories_total", session.getCaloriesTot());
		values.put("heartrate_min", session.getHeartrateMin());
		values.put("heartrate_max", session.getHeartrateMax());
		values.put("heartrate_average", session.getHeartrateAvg());
		values.put("power_min", session.getPowerMin());
		values.put("power_max", session.getPowerMax());
		values.put("power_average", session.getPowerAvg());
		values.put("energy_total", session.getEnergyTot());
		values.put("elevation_min", session.getElevationMin());
		values.put("elevation_max", session.getElevationMax());
		values.put("elevation_total", session.getElevationTot());
		values.put("slope_min", session.getSlopeMin());
		values.put("slope_max", session.getSlopeMax());
		values.put("temperature_avg", session.getTemperatureAvg());
		values.put("wind_power_avg", session.getWindPowerAvg());
		values.put("wind_direction_avg", session.getWindDirectionAvg());
		values.put("samples_count", session.getSamplesCount());
		values.put("path_id", session.getPathId());
		values.put("ghost_id", session.getGhostId());
		values.put("ghost_result", session.getGhostResult());
		values.put("ground_type", session.getGroundType());
		values.put("weather_type", session.getWeatherType());
		values.put("to_be_deleted", session.getToBeDeleted());
		values.put("sync_post_exec", session.getSyncPostExec());
		values.put("privacy", session.getPrivacy());
		values.put("imported", session.getImported());
		values.put("first_id_sam", session.getFirstIdSam());
		values.put("last_id_sam", session.getLastIdSam());
		values.put("first_id_sub", session.getFirstIdSub());
		values.put("last_id_sub", session.getLastIdSub());
		return values;
	}

	private Subsession createSubsession(Cursor cursor) {
		Subsession subsession = new Subsession();
		subsession.setId(longOf(cursor, "_id"));
		subsession.setRid(longOf(cursor, "rid"));
		subsession.setUserId(longOf(cursor, "user_id"));
		subsession.setSessionId(longOf(cursor, "session_id"));
		subsession.setSubsessionModelId(longOf(cursor, "subsession_model_id"));
		subsession.setName(stringOf(cursor, "name"));
		subsession.setDescription(stringOf(cursor, "description"));
		subsession.setSubsessionType(intOf(cursor, "subsession_type"));
		subsession.setSubsessionValueMin(floatOf(cursor, "subsession_value_min"));
		subsession.setSubsessionValueMax(floatOf(cursor, "subsession_value_max"));
		subsession.setSubsessionValueBisMin(floatOf(cursor, "subsession_value_bis_min"));
		subsession.setSubsessionValueBisMax(floatOf(cursor, "subsession_value_bis_max"));
		subsession.setDurationExpected(intOf(cursor, "duration_expected"));
		subsession.setDurationReal(intOf(cursor, "duration_real"));
		subsession.setPosition(intOf(cursor, "position"));
		subsession.setFirstId(longOf(cursor, "first_id"));
		subsession.setLastId(longOf(cursor, "last_id"));
		return subsession;
	}

	private static ContentValues values(Subsession subsession) {
		// The subsession table has no synctime or to_be_deleted column, so none is written.
		ContentValues values = new ContentValues();
		values.put("rid", subsession.getRid());
		values.put("user_id", subsession.getUserId());
		values.put("session_id", subsession.getSessionId());
		values.put("subsession_model_id", subsession.getSubsessionModelId());
		values.put("name", subsession.getName());
		values.put("description", subsession.getDescription());
		values.put("subsession_type", subsession.getSubsessionType());
		values.put("subsession_value_min", subsession.getSubsessionValueMin());
		values.put("subsession_value_max", subsession.getSubsessionValueMax());
		values.put("subsession_value_bis_min", subsession.getSubsessionValueBisMin());
		values.put("subsession_value_bis_max", subsession.getSubsessionValueBisMax());
		values.put("duration_expected", subsession.getDurationExpected());
		values.put("duration_real", subsession.getDurationReal());
		values.put("position", subsession.getPosition());
		values.put("first_id", subsession.getFirstId());
		values.put("last_id", subsession.getLastId());
		return values;
	}

	private static ContentValues values(TDTrainerLocation sample, long sessionId) {
		// No _id is written. session_id_fk comes from the argument, not from the sample's own
		// sessionId field.
		ContentValues values = new ContentValues();
		values.put("altitude", sample.getAltitude());
		values.put("calories", sample.getCalories());
		values.put("heart_rate", sample.getHeartrate());
		values.put("latitude", sample.getLatitude());
		values.put("longitude", sample.getLongitude());
		values.put("slope", sample.getSlope());
		values.put("speed", sample.getSpeed());
		values.put("cadence", sample.getCadence());
		values.put("temperature", sample.getTemperature());
		// The Location time passes through SystemUtils.getFixedTime before it is stored.
		values.put("timestamp", SystemUtils.getFixedTime(sample.getTime()));
		values.put("timestamp_relative", sample.getTimeRelative());
		values.put("session_id_fk", sessionId);
		values.put("accuracy", sample.getAccuracy());
		values.put("bearing", sample.getBearing());
		values.put("energy_total", sample.getEnergyTot());
		values.put("power", sample.getPower());
		values.put("wind_power", sample.getWindPower());
		values.put("wind_direction", sample.getWindDirection());
		values.put("lap", sample.getLap());
		values.put("subsession_id_fk", sample.getSubsessionId());
		values.put("distance", sample.getDistance());
		values.put("partial_pause_tot", sample.getPartialPauseTot());
		values.put("partial_pause_pre", sample.getPartialPausePre());
		values.put("partial_pause_post", sample.getPartialPausePost());
		// A null sensor set is stored as NULL, which createSessionSample reads back as "no sensor
		// data".
		values.put("sensor", sample.getSensorDataSet() == null ? null : sample.getSensorDataSet().toByteArray());
		return values;
	}

	private Path createPath(Cursor cursor) {
		Path path = new Path();
		path.setId(longOf(cursor, "_id"));
		path.setRid(longOf(cursor, "rid"));
		path.setSyncTime(longOf(cursor, "synctime"));
		path.setSessionId(longOf(cursor, "session_id"));
		path.setDataIns(longOf(cursor, "data_ins"));
		path.setDataUpd(longOf(cursor, "data_upd"));
		path.setName(stringOf(cursor, "name"));
		path.setDescription(stringOf(cursor, "description"));
		path.setElevationGain(intOf(cursor, "elevation_gain"));
		path.setExecutionsCount(intOf(cursor, "executions_count"));
		path.setTimeMin(intOf(cursor, "time_min"));
		path.setTimeAvg(intOf(cursor, "time_average"));
		path.setTimeMax(intOf(cursor, "time_max"));
		path.setDistanceTot(floatOf(cursor, "distance_total"));
		path.setSpeedAvg(floatOf(cursor, "speed_average"));
		path.setPowerAvg(floatOf(cursor, "power_average"));
		path.setVote(intOf(cursor, "vote"));
		path.setSportSourceId(intOf(cursor, "sport_id_source"));
		path.setPrivacy(intOf(cursor, "privacy"));
		path.setImported(intOf(cursor, "imported"));
		path.setToBeDeleted(intOf(cursor, "to_be_deleted"));
		path.setFirstId(longOf(cursor, "first_id"));
		path.setLastId(longOf(cursor, "last_id"));
		return path;
	}

	private static ContentValues values(Path path) {
		// Every column except _id; insertPath and updatePath share it.
		ContentValues values = new ContentValues();
		values.put("rid", path.getRid());
		values.put("synctime", path.getSyncTime());
		values.put("session_id", path.getSessionId());
		values.put("data_ins", path.getDataIns());
		values.put("data_upd", path.getDataUpd());
		values.put("name", path.getName());
		values.put("description", path.getDescription());
		values.put("elevation_gain", path.getElevationGain());
		values.put("executions_count", path.getExecutionsCount());
		values.put("time_min", path.getTimeMin());
		values.put("time_average", path.getTimeAvg());
		values.put("time_max", path.getTimeMax());
		values.put("distance_total", path.getDistanceTot());
		values.put("speed_average", path.getSpeedAvg());
		values.put("power_average", path.getPowerAvg());
		values.put("vote", path.getVote());
		values.put("sport_id_source", path.getSportSourceId());
		values.put("privacy", path.getPrivacy());
		values.put("imported", path.getImported());
		values.put("to_be_deleted", path.getToBeDeleted());
		values.put("first_id", path.getFirstId());
		values.put("last_id", path.getLastId());
		return values;
	}

	private PathPoint createPathPoint(Cursor cursor) {
		// altitude is read as an int here, while insertPathPoint writes it straight from the
		// PathPoint.
		PathPoint point = new PathPoint();
		point.setId(longOf(cursor, "_id"));
		point.setPathId(longOf(cursor, "path_id"));
		point.setLatitude(doubleOf(cursor, "latitude"));
		point.setLongitude(doubleOf(cursor, "longitude"));
		point.setAltitude(intOf(cursor, "altitude"));
		point.setPosition(intOf(cursor, "position"));
		return point;
	}

	private Equipment createEquipment(Cursor cursor) {
		Equipment equipment = new Equipment();
		equipment.setId(longOf(cursor, "_id"));
		equipment.setRid(longOf(cursor, "rid"));
		equipment.setSyncTime(longOf(cursor, "synctime"));
		equipment.setTestIndoorId(longOf(cursor, "id_test_indoor"));
		equipment.setTestOutdoorId(longOf(cursor, "id_test_outdoor"));
		equipment.setDataIns(longOf(cursor, "data_ins"));
		equipment.setDataCalc(longOf(cursor, "data_calc"));
		equipment.setName(stringOf(cursor, "name"));
		equipment.setClothingId(intOf(cursor, "id_clothing"));
		equipment.setToolCategoryId(intOf(cursor, "id_tool_category"));
		equipment.setToolWeight(floatOf(cursor, "tool_weight"));
		equipment.setKa(floatOf(cursor, "power_ka"));
		equipment.setCr(floatOf(cursor, "power_cr"));
		equipment.setAvailable(intOf(cursor, "available"));
		equipment.setDefaultChoice(intOf(cursor, "default_choice"));
		equipment.setWheelCirc(floatOf(cursor, "wheel_circ"));
		return equipment;
	}

	private static ContentValues values(Equipment equipment) {
		// Every column except _id; insertEquipment and updateEquipment share it.
		ContentValues values = new ContentValues();
		values.put("rid", equipment.getRid());
		values.put("synctime", equipment.getSyncTime());
		values.put("id_test_indoor", equipment.getTestIndoorId());
		values.put("id_test_outdoor", equipment.getTestOutdoorId());
		values.put("data_ins", equipment.getDataIns());
		values.put("data_calc", equipment.getDataCalc());
		values.put("name", equipment.getName());
		values.put("id_clothing", equipment.getClothingId());
		values.put("id_tool_category", equipment.getToolCategoryId());
		values.put("tool_weight", equipment.getToolWeight());
		values.put("power_ka", equipment.getKa());
		values.put("power_cr", equipment.getCr());
		values.put("available", equipment.getAvailable());
		values.put("default_choice", equipment.getDefaultChoice());
		values.put("wheel_circ", equipment.getWheelCirc());
		return values;
	}

	private Test createTest(Cursor cursor) {
		Test test = new Test();
		test.setId(longOf(cursor, "_id"));
		test.setRid(longOf(cursor, "rid"));
		test.setSynctime(longOf(cursor, "synctime"));
		test.setSamplesCount(intOf(cursor, "samples_count"));
		test.setSamplesDuration(intOf(cursor, "samples_duration"));
		test.setSamplesIncrement(floatOf(cursor, "samples_increment"));
		// Type, mode and location are stored as int and narrowed with a byte cast; values outside
		// -128..127 wrap.
		test.setTestType((byte) intOf(cursor, "test_type_id_fk"));
		test.setTestMode((byte) intOf(cursor, "test_mode"));
		test.setStartTimestamp(longOf(cursor, "start_timestamp"));
		test.setStopTimestamp(longOf(cursor, "stop_timestamp"));
		test.setSamplesOffset(floatOf(cursor, "samples_offset"));
		test.setCreateTimestamp(longOf(cursor, "create_timestamp"));
		test.setPauseDuration(intOf(cursor, "pause_duration"));
		test.setTestLocation((byte) intOf(cursor, "test_location"));
		test.setEquipmentId(longOf(cursor, "equipment_id"));
		test.setReadonly(intOf(cursor, "readonly"));
		test.setToBeDeleted(intOf(cursor, "to_be_deleted"));
		test.setFirstId(longOf(cursor, "first_id"));
		test.setLastId(longOf(cursor, "last_id"));
		return test;
	}

	private static ContentValues values(Test test) {
		// Every column except _id; the samples are not part of this row.
		ContentValues values = new ContentValues();
		values.put("rid", test.getRid());
		values.put("synctime", test.getSynctime());
		values.put("samples_count", test.getSamplesCount());
		values.put("samples_duration", test.getSamplesDuration());
		values.put("samples_increment", test.getSamplesIncrement());
		values.put("test_type_id_fk", test.getTestType());
		values.put("test_mode", test.getTestMode());
		values.put("start_timestamp", test.getStartTimestamp());
		values.put("stop_timestamp", test.getStopTimestamp());
		values.put("samples_offset", test.getSamplesOffset());
		values.put("create_timestamp", test.getCreateTimestamp());
		values.put("pause_duration", test.getPauseDuration());
		values.put("test_location", test.getTestLocation());
		values.put("equipment_id", test.getEquipmentId());
		values.put("readonly", test.getReadonly());
		values.put("to_be_deleted", test.getToBeDeleted());
		values.put("first_id", test.getFirstId());
		values.put("last_id", test.getLastId());
		return values;
	}

	private TestSample createTestSample(Cursor cursor) {
		TestSample sample = new TestSample();
		sample.setId(longOf(cursor, "_id"));
		sample.setHeartrate(intOf(cursor, "heart_rate"));
		sample.setLacticAcid(floatOf(cursor, "lactic_acid"));
		sample.setSampleIndex(intOf(cursor, "sample_index"));
		sample.setSampleInterval(floatOf(cursor, "sample_interval"));
		sample.setSampleValue(floatOf(cursor, "sample_value"));
		sample.setTestId(longOf(cursor, "test_id_fk"));
		sample.setSampleStep(floatOf(cursor, "sample_step"));
		return sample;
	}

	private static ContentValues values(TestSample sample) {
		// Every column except _id; test_id_fk ties the sample to its test for the reads and
		// deletes above.
		ContentValues values = new ContentValues();
		values.put("heart_rate", sample.getHeartrate());
		values.put("lactic_acid", sample.getLacticAcid());
		values.put("sample_index", sample.getSampleIndex());
		values.put("sample_interval", sample.getSampleInterval());
		values.put("sample_value", sample.getSampleValue());
		values.put("test_id_fk", sample.getTestId());
		values.put("sample_step", sample.getSampleStep());
		return values;
	}

	private SessionModel createSessionModel(Cursor cursor) {
		SessionModel model = new SessionModel();
		model.setId(longOf(cursor, "_id"));
		model.setRid(longOf(cursor, "rid"));
		model.setSynctime(longOf(cursor, "synctime"));
		model.setDataIns(longOf(cursor, "data_ins"));
		model.setName(stringOf(cursor, "name"));
		model.setDuration(intOf(cursor, "duration"));
		model.setEffortEstimation(intOf(cursor, "effort_estimation"));
		model.setToBeDeleted(intOf(cursor, "to_be_deleted"));
		model.setSubsessionsCount(intOf(cursor, "subsessions_count"));
		model.setFirstId(longOf(cursor, "first_id"));
		model.setLastId(longOf(cursor, "last_id"));
		return model;
	}

	private static ContentValues values(SessionModel model) {
		// Every column except _id; the links to subsession models are not part of this row.
		ContentValues values = new ContentValues();
		values.put("rid", model.getRid());
		values.put("synctime", model.getSynctime());
		values.put("data_ins", model.getDataIns());
		values.put("name", model.getName());
		values.put("duration", model.getDuration());
		values.put("effort_estimation", model.getEffortEstimation());
		values.put("to_be_deleted", model.getToBeDeleted());
		values.put("subsessions_count", model.getSubsessionsCount());
		values.put("first_id", model.getFirstId());
		values.put("last_id", model.getLastId());
		return values;
	}

	private SessionModelSubsession createSessionModelSubsession(Cursor cursor) {
		SessionModelSubsession subsession = new SessionModelSubsession();
		subsession.setId(longOf(cursor, "_id"));
		subsession.setRid(longOf(cursor, "rid"));
		subsession.setSynctime(longOf(cursor, "synctime"));
		// This table's session_id column holds the session model id.
		subsession.setSessionModelId(longOf(cursor, "session_id"));
		subsession.setSubsessionModelId(longOf(cursor, "subsession_model_id"));
		subsession.setName(stringOf(cursor, "name"));
		subsession.setDescription(stringOf(cursor, "description"));
		subsession.setSubsessionType(intOf(cursor, "subsession_type"));
		subsession.setSubsessionValueMin(floatOf(cursor, "subsession_value_min"));
		subsession.setSubsessionValueMax(floatOf(cursor, "subsession_value_max"));
		subsession.setSubsessionValueBisMin(floatOf(cursor, "subsession_value_bis_min"));
		subsession.setSubsessionValueBisMax(floatOf(cursor, "subsession_value_bis_max"));
		subsession.setDuration(intOf(cursor, "duration"));
		subsession.setPosition(intOf(cursor, "position"));
		subsession.setAdding(intOf(cursor, "adding"));
		subsession.setRemoving(intOf(cursor, "removing"));
		return subsession;
	}

	private static ContentValues values(SessionModelSubsession subsession) {
		// session_id receives the session model id, matching createSessionModelSubsession.
		ContentValues values = new ContentValues();
		values.put("rid", subsession.getRid());
		values.put("synctime", subsession.getSynctime());
		values.put("session_id", subsession.getSessionModelId());
		values.put("subsession_model_id", subsession.getSubsessionModelId());
		values.put("name", subsession.getName());
		values.put("description", subsession.getDescription());
		values.put("subsession_type", subsession.getSubsessionType());
		values.put("subsession_value_min", subsession.getSubsessionValueMin());
		values.put("subsession_value_max", subsession.getSubsessionValueMax());
		values.put("subsession_value_bis_min", subsession.getSubsessionValueBisMin());
		values.put("subsession_value_bis_max", subsession.getSubsessionValueBisMax());
		values.put("duration", subsession.getDuration());
		values.put("position", subsession.getPosition());
		values.put("adding", subsession.getAdding());
		values.put("removing", subsession.getRemoving());
		return values;
	}

	private SubsessionModel createSubsessionModel(Cursor cursor) {
		SubsessionModel model = new SubsessionModel();
		model.setId(longOf(cursor, "_id"));
		model.setRid(longOf(cursor, "rid"));
		model.setSynctime(longOf(cursor, "synctime"));
		model.setName(stringOf(cursor, "name"));
		model.setDescription(stringOf(cursor, "description"));
		model.setSubsessionType(intOf(cursor, "subsession_type"));
		model.setSubsessionValueMin(floatOf(cursor, "subsession_value_min"));
		model.setSubsessionValueMax(floatOf(cursor, "subsession_value_max"));
		model.setSubsessionValueBisMin(floatOf(cursor, "subsession_value_bis_min"));
		model.setSubsessionValueBisMax(floatOf(cursor, "subsession_value_bis_max"));
		model.setDuration(intOf(cursor, "duration"));
		model.setStatus(intOf(cursor, "status"));
		model.setToBeDeleted(intOf(cursor, "to_be_deleted"));
		return model;
	}

	private static ContentValues values(SubsessionModel model) {
		// Every column except _id, in the order of SubsessionModelsColumns.COLUMNS.
		ContentValues values = new ContentValues();
		values.put("rid", model.getRid());
		values.put("synctime", model.getSynctime());
		values.put("name", model.getName());
		values.put("description", model.getDescription());
		values.put("subsession_type", model.getSubsessionType());
		values.put("subsession_value_min", model.getSubsessionValueMin());
		values.put("subsession_value_max", model.getSubsessionValueMax());
		values.put("subsession_value_bis_min", model.getSubsessionValueBisMin());
		values.put("subsession_value_bis_max", model.getSubsessionValueBisMax());
		values.put("duration", model.getDuration());
		values.put("status", model.getStatus());
		values.put("to_be_deleted", model.getToBeDeleted());
		return values;
	}

	private WeatherForecast createWeatherForecast(Cursor cursor) {
		WeatherForecast forecast = new WeatherForecast();
		forecast.setId(longOf(cursor, "_id"));
		forecast.setTimestamp(longOf(cursor, "timestamp"));
		forecast.setSummary(stringOf(cursor, "summary"));
		forecast.setTemperature(floatOf(cursor, "temperature"));
		forecast.setWindSpeed(floatOf(cursor, "wind_speed"));
		forecast.setWindBearing(floatOf(cursor, "wind_bearing"));
		forecast.setSessionId(longOf(cursor, "session_id_fk"));
		return forecast;
	}

	private CircuitLap createCircuitLap(Cursor cursor) {
		// The constructor takes the lap counter and the session id; the id and the lap time are
		// set afterwards.
		CircuitLap lap = new CircuitLap(intOf(cursor, "lap_counter"), longOf(cursor, "session_id_fk"));
		lap.setId(longOf(cursor, "_id"));
		lap.setLapTime(intOf(cursor, "lap_time"));
		return lap;
	}
}
