/*
 * Downloads every session header the server holds for the account, merges each one into the local
 * content provider, saves the server timestamp, and then queues follow-up downloads for orphaned
 * sessions and orphaned paths. execute is the entry point run by the request service. It checks
 * that synchronization is active, stores the provider helper in a field, and delegates to
 * downloadAllSessionJustHeads, whose boolean becomes the result flag in the returned Bundle. For
 * each received session the merge branches on three things: the remote executed flag, whether a
 * local row with the same remote id exists, and whether that local row is already executed. It
 * then inserts, fully rewrites with fresh subsessions, updates only header fields, or skips.
 * Remote ids for session model, equipment, path, ghost and subsession model are translated to
 * local row ids through the helper before they are stored.
 */
package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.Subsession;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.SessionResource;
import ch.bribedex.sphmtb.io.rest.model.SessionResponse;
import ch.bribedex.sphmtb.io.rest.model.SessionRest;
import ch.bribedex.sphmtb.service.data.RequestFactory;
import ch.bribedex.sphmtb.service.data.SyncManager;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Operation run by the datadroid RequestService. It keeps per-run state in two fields that execute
 * sets before downloadAllSessionJustHeads reads them, so the two methods must be called in that
 * order.
 */
public class SessionAllJustHeadsDownload implements RequestService.Operation {

	/**
	 * Log tag built from the prefix SPH. and the simple class name, giving
	 * SPH.SessionAllJustHeadsDownload.
	 */
	public static final String TAG = "SPH." + SessionAllJustHeadsDownload.class.getSimpleName();

	/**
	 * Helper assigned in execute. downloadAllSessionJustHeads uses it for every lookup, insert,
	 * update and delete, so calling that method without running execute first leaves this field
	 * unset when the merge loop reaches it.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;
	/**
	 * Result bundle, recreated on every execute call so a result flag from an earlier run never
	 * carries over into the next one.
	 */
	private Bundle bundle;

	/**
	 * Returns a Bundle whose sessionDownloadResult flag is true only when the download and the
	 * full merge finished without an exception. The abort path and the failure path both return it
	 * with the flag still false.
	 */
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

		// A new bundle is created each run, and the result flag is written as false right away so
		// that each early return can hand it back unchanged.
		bundle = new Bundle();

		bundle.putBoolean(
				"ch.bribedex.sphmtb.extra.sessionDownloadResult",
				false);

		// When synchronization is not active and valid, the method returns at once. Nothing is
		// downloaded, the helper is not fetched, and no completion is signalled to SyncUtils.
		if (!SyncUtils.isSyncActiveAndValid(context, false)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return bundle;
		}

		// The helper must be in place before downloadAllSessionJustHeads runs, because the merge
		// loop calls it for every session and subsession.
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		Log.d(TAG, "Downloading all new sessions (just heads)...");

		// Both outcomes report this operation's completion to SyncUtils with the same count of 1,
		// so the sync bookkeeping moves forward even when the download failed. Only the result
		// flag in the bundle tells the two outcomes apart.
		if (!downloadAllSessionJustHeads(context)) {

			SyncUtils.signalSyncDwlOperationCompleted(context, SessionAllJustHeadsDownload.class.getSimpleName(), 1);
			return bundle;

		} else {

			SyncUtils.signalSyncDwlOperationCompleted(context, SessionAllJustHeadsDownload.class.getSimpleName(), 1);

			// This is the only place the flag is rewritten to true, and it happens after
			// completion has already been signalled.
			bundle.putBoolean(
					"ch.bribedex.sphmtb.extra.sessionDownloadResult",
					true);

			return bundle;

		}

	}

	/**
	 * Fetches the whole session list in one request, merges it session by session, stores the
	 * response timestamp and queues the orphan requests, then returns true. If any exception is
	 * thrown along the way, it clears both synchronizing flags and returns false. It depends on
	 * execute having set tdtProviderUtils first.
	 */
	public boolean downloadAllSessionJustHeads(Context context) {

		// The URL comes from EndPoints for the download-all-heads call. No request goes out here;
		// the HTTP call happens only when download() is invoked on the wrapped proxy.
		ClientResource cr0 = new ClientResource(
				EndPoints.generateDownloadAllSessionJustHeadsEndpoint(context));

		// Credentials are read from preferences on every call, so a changed account is picked up
		// on the next run without any cached state.
		String username = PrefUtils.getString(context,
				R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context,
				R.string.settings_profile_account_password_key, "");
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
		// HTTP Basic authentication: the username and password travel with the request through the
		// challenge response attached to the client resource.
		ChallengeResponse authentication = new ChallengeResponse(scheme,
				username, password);
		cr0.setChallengeResponse(authentication);

		// The network call, the whole merge, the timestamp write and the orphan requests all sit
		// inside one try. Any failure, including a non-numeric provider URI segment, therefore
		// ends in the catch below instead of propagating out of execute.
		try {

			// Restlet builds a proxy that implements SessionResource, so download() performs the
			// HTTP request and deserializes the reply into a SessionResponse.
			SessionResource sr0 = cr0.wrap(SessionResource.class);

			SessionResponse sessionResponse = sr0.download();

			Log.d(TAG, "New session data downloaded (just heads)");

			// Each element is one session header together with its subsessions. The single
			// response timestamp is used as the sync time of every session written and is later
			// stored as the latest session update mark.
			List<SessionRest> receivedSessions = sessionResponse.getSessions();

			// Scratch variables reused across loop iterations. Each is reassigned before it is
			// read in the branch that needs it, so no value carries over from a previous session.
			int sessionType;
			long sessionModelId;
			long equipmentId;
			long sessionId;

			long pathId;
			long ghostId;

			// Sessions are handled one at a time with no transaction. Rows written for earlier
			// sessions stay in the provider if a later one throws, although the timestamp below is
			// then not saved.
			for (SessionRest receivedSession : receivedSessions) {

				// Il tipo 0 viene decodificato in 10 o 11 in base al flag automatic
				sessionType = receivedSession.getSessionType();
				// Example: a header with sessionType 0 and automatic 1 is stored as type 11, and
				// the same header with automatic 0 as type 10. Any automatic value other than 0
				// gives 11, and every non-zero type is stored unchanged.
				if (sessionType == 0) {
					if (receivedSession.getAutomatic() == 0) {
						sessionType = 10;
					} else {
						sessionType = 11;
					}
				}

				// Per il tipo 6 si risolve la sessione ghost locale (-3 se assente)
				ghostId = -1;
				// ghostId stays -1 for every type except 6. For type 6 the remote ghost id is
				// looked up, and a lookup result of -1 is stored as -3, so the two cases end up as
				// different stored values. The header-only update branch below never writes this
				// value.
				if(sessionType == 6)
				{
					ghostId = tdtProviderUtils.getSessionIdByRid(receivedSession.getGhostId());
					if(ghostId == -1)
						ghostId = -3;
				}

				// Top-level split on the remote executed flag. A value of 1 comes here; any other
				// value goes to the not-executed branch further down.
				if (receivedSession.getExecuted() == 1) {

					// A return of -1 from the lookup is treated as meaning no local session
					// carries this remote id.
					sessionId = tdtProviderUtils.getSessionIdByRid(receivedSession
							.getRemoteId());
					if (sessionId == -1) {
						// Session eseguita in remoto e assente in locale: inserimento

						Log.d(TAG, "Inserisco la session remota (eseguita): "
								+ receivedSession.getRemoteId());

						// A fresh Session has no local id yet. It is inserted first to obtain one,
						// and then updated at the end with that id and the range of subsession ids
						// it owns.
						Session session = new Session();
						session.setRid(receivedSession.getRemoteId());
						session.setSyncTime(sessionResponse.getTimestamp());

						session.setStartReal(receivedSession.getStartReal());
						session.setStartScheduled(receivedSession
								.getStartScheduled());
						session.setStopReal(receivedSession.getStopReal());

						// Executed is forced to 1 rather than copied, which matches the condition
						// of this branch.
						session.setExecuted(1);

						session.setWeightBefore(receivedSession.getWeightBefore());
						session.setWeightAfter(receivedSession.getWeightAfter());
						session.setEffortEstimation(receivedSession.getEffortEstimation());
						session.setEffortReal(receivedSession.getEffortReal());

						session.setTrainingLoad(receivedSession.getTrainingLoad());
						session.setTrainingId(receivedSession.getTrainingId());
						session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
						session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

						session.setSessionName(receivedSession.getSessionName());
						session.setSessionType(sessionType);
						session.setSessionTarget(receivedSession.getSessionTarget());

						// Remote session model, equipment and path ids are stored only after being
						// translated into local row ids by the helper; whatever the helper returns
						// for an unknown id is stored as is.
						sessionModelId = tdtProviderUtils
								.getSessionModelIdByRid(receivedSession
										.getSessionModelId());
						session.setSessionModelId(sessionModelId);

						session.setAutomatic(receivedSession.getAutomatic());

						equipmentId = tdtProviderUtils
								.getEquipmentIdByRid(receivedSession
										.getEquipmentId());
						session.setEquipmentId(equipmentId);

						session.setTimeMoving(receivedSession.getTimeMoving());
						session.setTimeTot(receivedSession.getTimeTot());
						session.setDistanceTot(receivedSession.getDistanceTot());
						session.setLatitudeMin(receivedSession.getLatitudeMin());
						session.setLatitudeMax(receivedSession.getLatitudeMax());
						session.setLongitudeMin(receivedSession.getLongitudeMin());
						session.setLongitudeMax(receivedSession.getLongitudeMax());
						session.setSpeedAvg(receivedSession.getSpeedAvg());
						session.setSpeedMax(receivedSession.getSpeedMax());
						session.setCadenceAvg(receivedSession.getCadenceAvg());

						session.setCaloriesTot(receivedSession.getCaloriesTot());
						session.setHeartrateMin(receivedSession.getHeartrateMin());
						session.setHeartrateMax(receivedSession.getHeartrateMax());
						session.setHeartrateAvg(receivedSession.getHeartrateAvg());
						session.setPowerMin(receivedSession.getPowerMin());
						session.setPowerMax(receivedSession.getPowerMax());
						session.setPowerAvg(receivedSession.getPowerAvg());
						session.setEnergyTot(receivedSession.getEnergyTot());

						session.setElevationMin(receivedSession.getElevationMin());
						session.setElevationMax(receivedSession.getElevationMax());
						session.setElevationTot(receivedSession.getElevationTot());
						session.setSlopeMin(receivedSession.getSlopeMin());
						session.setSlopeMax(receivedSession.getSlopeMax());

						session.setTemperatureAvg(receivedSession.getTemperatureAvg());
						session.setWindPowerAvg(receivedSession.getWindPowerAvg());
						session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

						session.setSamplesCount(receivedSession.getSamplesCount());

						pathId = tdtProviderUtils.getPathIdByRid(receivedSession.getPathId());
						session.setPathId(pathId);
						session.setGhostId(ghostId);

						session.setGhostResult(receivedSession.getGhostResult());

						session.setGroundType(receivedSession.getGroundType());
						session.setWeatherType(receivedSession.getWeatherType());

						// New executed rows start with ToBeDeleted 0 and SyncPostExec 1. Every
						// executed branch writes SyncPostExec 1, and both not-executed write
						// branches write 0.
						session.setToBeDeleted(0);
						session.setSyncPostExec(1);
						session.setPrivacy(receivedSession.getPrivacy());
						session.setImported(receivedSession.getImported());

						// The new row id is parsed from the last path segment of the returned URI.
						// A non-numeric segment throws NumberFormatException, which the outer
						// catch turns into a false result.
						Uri uri = tdtProviderUtils.insertSession(session);
						sessionId = Long.valueOf(uri.getLastPathSegment());

						// firstSubId and lastSubId record the local ids of the first and last
						// subsession inserted. With an empty subsession list both stay -1.
						// Example: inserts returning ids 41, 42 and 43 give first 41 and last 43.
						long firstSubId = -1;
						long lastSubId = -1;
						for (SessionRest.SubsessionRest raw : receivedSession.getSubsessionRests()) {
							Subsession subsession = new Subsession();
							subsession.setRid(raw.getRemoteId());
							// The subsession user id is always written as 0 in every branch of
							// this method.
							subsession.setUserId(0L);
							// Each subsession points to the local session id, which is why the
							// session insert has to happen before this loop.
							subsession.setSessionId(sessionId);
							
							// The subsession model's remote id is translated to a local id, just
							// as the session-level references are.
							long sbstModelId = tdtProviderUtils.getSubsessionModelIdByRid(raw.getSubsessionModelId());
							
							subsession.setSubsessionModelId(sbstModelId);
							subsession.setName(raw.getName());
							subsession.setDescription(raw.getDescription());
							subsession.setSubsessionType(raw.getSubsessionType());
							subsession.setSubsessionValueMin(raw.getSubsessionValueMin());
							subsession.setSubsessionValueMax(raw.getSubsessionValueMax());
							subsession.setSubsessionValueBisMin(raw.getSubsessionValueBisMin());
							subsession.setSubsessionValueBisMax(raw.getSubsessionValueBisMax());
							subsession.setDurationExpected(raw.getDurationExpected());
							subsession.setDurationReal(raw.getDurationReal());
							subsession.setPosition(raw.getPosition());
							
							Uri uriSubsession = tdtProviderUtils.insertSubsession(subsession);
							long subsessionId = Long.valueOf(uriSubsession.getLastPathSegment());

							// Only the first iteration sets firstSubId, because it starts at -1.
							// After that, only lastSubId moves, so the pair spans the ids in
							// insertion order.
							if (firstSubId == -1) {
								firstSubId = subsessionId;
							}
							lastSubId = subsessionId;
						}
						
						// This operation downloads no samples, so both ends of the sample range
						// are written as -1.
						long firstSamId = -1;
						long lastSamId = -1;

						// The id has to be set on the in-memory object before updateSession,
						// because the Session built above was created without one.
						session.setId(sessionId);
						session.setFirstIdSam(firstSamId);
						session.setLastIdSam(lastSamId);
						session.setFirstIdSub(firstSubId);
						session.setLastIdSub(lastSubId);

						// This is the second write of the same row, and it now carries the
						// subsession range collected above.
						tdtProviderUtils.updateSession(session);

					} else {
						// A local row exists. The next choice depends on whether that row is
						// already executed locally.
						Session session = tdtProviderUtils.getSession(sessionId);

						if (session.getExecuted() != 1) {
							// Session eseguita in remoto ma non in locale:
							// viene riscritta con i dati remoti

							Log.d(TAG, "Aggiorno la session remota (eseguita): "
									+ receivedSession.getRemoteId());

							// Old subsessions and samples are deleted before the rewrite, so the
							// downloaded subsessions replace them instead of being added alongside
							// them. The sample range is reset to -1 further down.
							tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
							tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

							// The remote id is written back with the same value it was looked up
							// by, so it stays unchanged.
							session.setRid(receivedSession.getRemoteId());
							session.setSyncTime(sessionResponse.getTimestamp());

							session.setStartReal(receivedSession.getStartReal());
							session.setStartScheduled(receivedSession.getStartScheduled());
							session.setStopReal(receivedSession.getStopReal());

							session.setExecuted(1);

							session.setWeightBefore(receivedSession.getWeightBefore());
							session.setWeightAfter(receivedSession.getWeightAfter());
							session.setEffortEstimation(receivedSession.getEffortEstimation());
							session.setEffortReal(receivedSession.getEffortReal());

							session.setTrainingLoad(receivedSession.getTrainingLoad());
							session.setTrainingId(receivedSession.getTrainingId());
							session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
							session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

							session.setSessionName(receivedSession.getSessionName());
							session.setSessionType(sessionType);
							session.setSessionTarget(receivedSession.getSessionTarget());

							sessionModelId = tdtProviderUtils.getSessionModelIdByRid(receivedSession.getSessionModelId());
							session.setSessionModelId(sessionModelId);

							session.setAutomatic(receivedSession.getAutomatic());

							equipmentId = tdtProviderUtils.getEquipmentIdByRid(receivedSession.getEquipmentId());
							session.setEquipmentId(equipmentId);

							session.setTimeMoving(receivedSession.getTimeMoving());
							session.setTimeTot(receivedSession.getTimeTot());
							session.setDistanceTot(receivedSession.getDistanceTot());
							session.setLatitudeMin(receivedSession.getLatitudeMin());
							session.setLatitudeMax(receivedSession.getLatitudeMax());
							session.setLongitudeMin(receivedSession.getLongitudeMin());
							session.setLongitudeMax(receivedSession.getLongitudeMax());
							session.setSpeedAvg(receivedSession.getSpeedAvg());
							session.setSpeedMax(receivedSession.getSpeedMax());
							session.setCadenceAvg(receivedSession.getCadenceAvg());

							session.setCaloriesTot(receivedSession.getCaloriesTot());
							session.setHeartrateMin(receivedSession.getHeartrateMin());
							session.setHeartrateMax(receivedSession.getHeartrateMax());
							session.setHeartrateAvg(receivedSession.getHeartrateAvg());
							session.setPowerMin(receivedSession.getPowerMin());
							session.setPowerMax(receivedSession.getPowerMax());
							session.setPowerAvg(receivedSession.getPowerAvg());
							session.setEnergyTot(receivedSession.getEnergyTot());

							session.setElevationMin(receivedSession.getElevationMin());
							session.setElevationMax(receivedSession.getElevationMax());
							session.setElevationTot(receivedSession.getElevationTot());
							session.setSlopeMin(receivedSession.getSlopeMin());
							session.setSlopeMax(receivedSession.getSlopeMax());

							session.setTemperatureAvg(receivedSession.getTemperatureAvg());
							session.setWindPowerAvg(receivedSession.getWindPowerAvg());
							session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

							session.setSamplesCount(receivedSession.getSamplesCount());

							pathId = tdtProviderUtils.getPathIdByRid(receivedSession.getPathId());
							session.setPathId(pathId);
							session.setGhostId(ghostId);

							session.setGhostResult(receivedSession.getGhostResult());

							session.setGroundType(receivedSession.getGroundType());
							session.setWeatherType(receivedSession.getWeatherType());

							session.setToBeDeleted(0);
							session.setSyncPostExec(1);
							session.setPrivacy(receivedSession.getPrivacy());
							session.setImported(receivedSession.getImported());

							// Same first/last tracking as in the insert branch. The ids come only
							// from the new inserts, because the old children were deleted above.
							long firstSubId = -1;
							long lastSubId = -1;
							for (SessionRest.SubsessionRest raw : receivedSession.getSubsessionRests()) {
								Subsession subsession = new Subsession();
								subsession.setRid(raw.getRemoteId());
								subsession.setUserId(0L);
								subsession.setSessionId(sessionId);
								
								long sbstModelId = tdtProviderUtils.getSubsessionModelIdByRid(raw.getSubsessionModelId());
								
								subsession.setSubsessionModelId(sbstModelId);
								subsession.setName(raw.getName());
								subsession.setDescription(raw.getDescription());
								subsession.setSubsessionType(raw.getSubsessionType());
								subsession.setSubsessionValueMin(raw.getSubsessionValueMin());
								subsession.setSubsessionValueMax(raw.getSubsessionValueMax());
								subsession.setSubsessionValueBisMin(raw.getSubsessionValueBisMin());
								subsession.setSubsessionValueBisMax(raw.getSubsessionValueBisMax());
								subsession.setDurationExpected(raw.getDurationExpected());
								subsession.setDurationReal(raw.getDurationReal());
								subsession.setPosition(raw.getPosition());
									
								Uri uriSubsession = tdtProviderUtils.insertSubsession(subsession);
								long subsessionId = Long.valueOf(uriSubsession.getLastPathSegment());

								if (firstSubId == -1) {
									firstSubId = subsessionId;
								}
								lastSubId = subsessionId;
							}
							
							long firstSamId = -1;
							long lastSamId = -1;

							// No setId call is needed here, because the session came from
							// getSession and already holds its local id.
							session.setFirstIdSam(firstSamId);
							session.setLastIdSam(lastSamId);
							session.setFirstIdSub(firstSubId);
							session.setLastIdSub(lastSubId);

							tdtProviderUtils.updateSession(session);

						} else {
							// The replace path runs only when both startReal and stopReal differ
							// from the local values. If only one of them differs, the header-only
							// update below runs instead. Example: local start 1000 and stop 2000
							// against remote start 1000 and stop 2500 goes to the header-only
							// branch.
							if (receivedSession.getStartReal() != session
									.getStartReal()
									&& receivedSession.getStopReal() != session
											.getStopReal()) {
								// Session eseguita sia in locale sia in remoto
								// con orari diversi: viene sostituita

								Log.d(TAG, "Sostituisco la session locale (eseguita in remoto): "
										+ receivedSession.getRemoteId());

								// Same delete-and-reinsert sequence as the rewrite of a local
								// non-executed session above.
								tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
								tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

								session.setRid(receivedSession.getRemoteId());
								session.setSyncTime(sessionResponse.getTimestamp());

								session.setStartReal(receivedSession.getStartReal());
								session.setStartScheduled(receivedSession.getStartScheduled());
								session.setStopReal(receivedSession.getStopReal());

								session.setExecuted(1);

								session.setWeightBefore(receivedSession.getWeightBefore());
								session.setWeightAfter(receivedSession.getWeightAfter());
								session.setEffortEstimation(receivedSession.getEffortEstimation());
								session.setEffortReal(receivedSession.getEffortReal());

								session.setTrainingLoad(receivedSession.getTrainingLoad());
								session.setTrainingId(receivedSession.getTrainingId());
								session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
								session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

								session.setSessionName(receivedSession.getSessionName());
								session.setSessionType(sessionType);
								session.setSessionTarget(receivedSession.getSessionTarget());

								sessionModelId = tdtProviderUtils.getSessionModelIdByRid(
										receivedSession.getSessionModelId());
								session.setSessionModelId(sessionModelId);

								session.setAutomatic(receivedSession.getAutomatic());

								equipmentId = tdtProviderUtils.getEquipmentIdByRid(receivedSession.getEquipmentId());
								session.setEquipmentId(equipmentId);

								session.setTimeMoving(receivedSession.getTimeMoving());
								session.setTimeTot(receivedSession.getTimeTot());
								session.setDistanceTot(receivedSession.getDistanceTot());
								session.setLatitudeMin(receivedSession.getLatitudeMin());
								session.setLatitudeMax(receivedSession.getLatitudeMax());
								session.setLongitudeMin(receivedSession.getLongitudeMin());
								session.setLongitudeMax(receivedSession.getLongitudeMax());
								session.setSpeedAvg(receivedSession.getSpeedAvg());
								session.setSpeedMax(receivedSession.getSpeedMax());
								session.setCadenceAvg(receivedSession.getCadenceAvg());

								session.setCaloriesTot(receivedSession.getCaloriesTot());
								session.setHeartrateMin(receivedSession.getHeartrateMin());
								session.setHeartrateMax(receivedSession.getHeartrateMax());
								session.setHeartrateAvg(receivedSession.getHeartrateAvg());
								session.setPowerMin(receivedSession.getPowerMin());
								session.setPowerMax(receivedSession.getPowerMax());
								session.setPowerAvg(receivedSession.getPowerAvg());
								session.setEnergyTot(receivedSession.getEnergyTot());

								session.setElevationMin(receivedSession.getElevationMin());
								session.setElevationMax(receivedSession.getElevationMax());
								session.setElevationTot(receivedSession.getElevationTot());
								session.setSlopeMin(receivedSession.getSlopeMin());
								session.setSlopeMax(receivedSession.getSlopeMax());

								session.setTemperatureAvg(receivedSession.getTemperatureAvg());
								session.setWindPowerAvg(receivedSession.getWindPowerAvg());
								session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

								session.setSamplesCount(receivedSession.getSamplesCount());

								pathId = tdtProviderUtils.getPathIdByRid(receivedSession.getPathId());
								session.setPathId(pathId);
								session.setGhostId(ghostId);

								session.setGhostResult(receivedSession.getGhostResult());

								session.setGroundType(receivedSession.getGroundType());
								session.setWeatherType(receivedSession.getWeatherType());

								session.setToBeDeleted(0);
								session.setSyncPostExec(1);
								session.setPrivacy(receivedSession.getPrivacy());
								session.setImported(receivedSession.getImported());

								// The subsession range here covers only the freshly inserted
								// children, since the previous ones were just deleted.
								long firstSubId = -1;
								long lastSubId = -1;
								for (SessionRest.SubsessionRest raw : receivedSession.getSubsessionRests()) {
									Subsession subsession = new Subsession();
									subsession.setRid(raw.getRemoteId());
									subsession.setUserId(0L);
									subsession.setSessionId(sessionId);
									
									long sbstModelId = tdtProviderUtils.getSubsessionModelIdByRid(raw.getSubsessionModelId());
									
									subsession.setSubsessionModelId(sbstModelId);
									subsession.setName(raw.getName());
									subsession.setDescription(raw.getDescription());
									subsession.setSubsessionType(raw.getSubsessionType());
									subsession.setSubsessionValueMin(raw.getSubsessionValueMin());
									subsession.setSubsessionValueMax(raw.getSubsessionValueMax());
									subsession.setSubsessionValueBisMin(raw.getSubsessionValueBisMin());
									subsession.setSubsessionValueBisMax(raw.getSubsessionValueBisMax());
									subsession.setDurationExpected(raw.getDurationExpected());
									subsession.setDurationReal(raw.getDurationReal());
									subsession.setPosition(raw.getPosition());
									
									Uri uriSubsession = tdtProviderUtils.insertSubsession(subsession);
									long subsessionId = Long.valueOf(uriSubsession.getLastPathSegment());

									if (firstSubId == -1) {
										firstSubId = subsessionId;
									}
									lastSubId = subsessionId;
								}
								
								long firstSamId = -1;
								long lastSamId = -1;

								session.setFirstIdSam(firstSamId);
								session.setLastIdSam(lastSamId);
								session.setFirstIdSub(firstSubId);
								session.setLastIdSub(lastSubId);

								// One update writes both the replaced header fields and the new
								// subsession range.
								tdtProviderUtils.updateSession(session);

							} else {
								// Session eseguita sia in locale sia in remoto:
								// si aggiornano solo i dati di testata
								Log.d(TAG, "Aggiorno la session locale (eseguita in remoto): "
										+ receivedSession.getRemoteId());

								// Unlike the other write branches, this one keeps the local remote
								// id, training id, session model, equipment, path, ghost id,
								// samples count, and all subsessions and samples. It copies only
								// the scalar header fields and the status flags.
								session.setSyncTime(sessionResponse.getTimestamp());

								session.setStartReal(receivedSession.getStartReal());
								session.setStartScheduled(receivedSession.getStartScheduled());
								session.setStopReal(receivedSession.getStopReal());

								session.setExecuted(1);

								session.setWeightBefore(receivedSession.getWeightBefore());
								session.setWeightAfter(receivedSession.getWeightAfter());
								session.setEffortEstimation(receivedSession.getEffortEstimation());
								session.setEffortReal(receivedSession.getEffortReal());

								session.setTrainingLoad(receivedSession.getTrainingLoad());
								session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
								session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

								session.setSessionName(receivedSession.getSessionName());
								session.setSessionType(sessionType);
								session.setSessionTarget(receivedSession.getSessionTarget());

								session.setAutomatic(receivedSession.getAutomatic());

								session.setTimeMoving(receivedSession.getTimeMoving());
								session.setTimeTot(receivedSession.getTimeTot());
								session.setDistanceTot(receivedSession.getDistanceTot());
								session.setLatitudeMin(receivedSession.getLatitudeMin());
								session.setLatitudeMax(receivedSession.getLatitudeMax());
								session.setLongitudeMin(receivedSession.getLongitudeMin());
								session.setLongitudeMax(receivedSession.getLongitudeMax());
								session.setSpeedAvg(receivedSession.getSpeedAvg());
								session.setSpeedMax(receivedSession.getSpeedMax());
								session.setCadenceAvg(receivedSession.getCadenceAvg());

								session.setCaloriesTot(receivedSession.getCaloriesTot());
								session.setHeartrateMin(receivedSession.getHeartrateMin());
								session.setHeartrateMax(receivedSession.getHeartrateMax());
								session.setHeartrateAvg(receivedSession.getHeartrateAvg());
								session.setPowerMin(receivedSession.getPowerMin());
								session.setPowerMax(receivedSession.getPowerMax());
								session.setPowerAvg(receivedSession.getPowerAvg());
								session.setEnergyTot(receivedSession.getEnergyTot());

								session.setElevationMin(receivedSession.getElevationMin());
								session.setElevationMax(receivedSession.getElevationMax());
								session.setElevationTot(receivedSession.getElevationTot());
								session.setSlopeMin(receivedSession.getSlopeMin());
								session.setSlopeMax(receivedSession.getSlopeMax());

								session.setTemperatureAvg(receivedSession.getTemperatureAvg());
								session.setWindPowerAvg(receivedSession.getWindPowerAvg());
								session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

								session.setGhostResult(receivedSession.getGhostResult());
								session.setGroundType(receivedSession.getGroundType());
								session.setWeatherType(receivedSession.getWeatherType());
								session.setToBeDeleted(0);
								session.setSyncPostExec(1);
								session.setPrivacy(receivedSession.getPrivacy());
								session.setImported(receivedSession.getImported());

								// A single update with no child rows touched, so the stored first
								// and last subsession and sample ids stay as they were.
								tdtProviderUtils.updateSession(session);

							}
						}

					}
				} else {

					// Not-executed branch: the local row is found by remote id in the same way,
					// with -1 meaning absent.
					sessionId = tdtProviderUtils.getSessionIdByRid(receivedSession
							.getRemoteId());
					if (sessionId == -1) {
						// Session non eseguita e assente in locale: inserimento

						Log.d(TAG, "Inserisco la session remota (non eseguita): "
								+ receivedSession.getRemoteId());

						Session session = new Session();
						session.setRid(receivedSession.getRemoteId());
						session.setSyncTime(sessionResponse.getTimestamp());

						session.setStartReal(receivedSession.getStartReal());
						session.setStartScheduled(receivedSession
								.getStartScheduled());
						session.setStopReal(receivedSession.getStopReal());

						// Executed is forced to 0 here, even though the remote flag only had to be
						// something other than 1 to reach this branch.
						session.setExecuted(0);

						session.setWeightBefore(receivedSession.getWeightBefore());
						session.setWeightAfter(receivedSession.getWeightAfter());
						session.setEffortEstimation(receivedSession.getEffortEstimation());
						session.setEffortReal(receivedSession.getEffortReal());

						session.setTrainingLoad(receivedSession.getTrainingLoad());
						session.setTrainingId(receivedSession.getTrainingId());
						session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
						session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

						session.setSessionName(receivedSession.getSessionName());
						session.setSessionType(sessionType);
						session.setSessionTarget(receivedSession.getSessionTarget());

						sessionModelId = tdtProviderUtils
								.getSessionModelIdByRid(receivedSession
										.getSessionModelId());
						session.setSessionModelId(sessionModelId);

						session.setAutomatic(receivedSession.getAutomatic());

						equipmentId = tdtProviderUtils
								.getEquipmentIdByRid(receivedSession
										.getEquipmentId());
						session.setEquipmentId(equipmentId);

						session.setTimeMoving(receivedSession.getTimeMoving());
						session.setTimeTot(receivedSession.getTimeTot());
						session.setDistanceTot(receivedSession.getDistanceTot());
						session.setLatitudeMin(receivedSession.getLatitudeMin());
						session.setLatitudeMax(receivedSession.getLatitudeMax());
						session.setLongitudeMin(receivedSession.getLongitudeMin());
						session.setLongitudeMax(receivedSession.getLongitudeMax());
						session.setSpeedAvg(receivedSession.getSpeedAvg());
						session.setSpeedMax(receivedSession.getSpeedMax());
						session.setCadenceAvg(receivedSession.getCadenceAvg());

						session.setCaloriesTot(receivedSession.getCaloriesTot());
						session.setHeartrateMin(receivedSession.getHeartrateMin());
						session.setHeartrateMax(receivedSession.getHeartrateMax());
						session.setHeartrateAvg(receivedSession.getHeartrateAvg());
						session.setPowerMin(receivedSession.getPowerMin());
						session.setPowerMax(receivedSession.getPowerMax());
						session.setPowerAvg(receivedSession.getPowerAvg());
						session.setEnergyTot(receivedSession.getEnergyTot());

						session.setElevationMin(receivedSession.getElevationMin());
						session.setElevationMax(receivedSession.getElevationMax());
						session.setElevationTot(receivedSession.getElevationTot());
						session.setSlopeMin(receivedSession.getSlopeMin());
						session.setSlopeMax(receivedSession.getSlopeMax());

						session.setTemperatureAvg(receivedSession.getTemperatureAvg());
						session.setWindPowerAvg(receivedSession.getWindPowerAvg());
						session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

						session.setSamplesCount(receivedSession.getSamplesCount());

						pathId = tdtProviderUtils.getPathIdByRid(receivedSession.getPathId());
						session.setPathId(pathId);
						session.setGhostId(ghostId);

						session.setGhostResult(receivedSession.getGhostResult());

						session.setGroundType(receivedSession.getGroundType());
						session.setWeatherType(receivedSession.getWeatherType());

						session.setToBeDeleted(0);
						// SyncPostExec is 0 for sessions that are not executed remotely.
						session.setSyncPostExec(0);
						session.setPrivacy(receivedSession.getPrivacy());
						session.setImported(receivedSession.getImported());


						Uri uri = tdtProviderUtils.insertSession(session);
						sessionId = Long.valueOf(uri.getLastPathSegment());

						long firstSubId = -1;
						long lastSubId = -1;
						for (SessionRest.SubsessionRest raw : receivedSession.getSubsessionRests()) {
							Subsession subsession = new Subsession();
							subsession.setRid(raw.getRemoteId());
							subsession.setUserId(0L);
							subsession.setSessionId(sessionId);
							
							long sbstModelId = tdtProviderUtils.getSubsessionModelIdByRid(raw.getSubsessionModelId());
							
							subsession.setSubsessionModelId(sbstModelId);
							subsession.setName(raw.getName());
							subsession.setDescription(raw.getDescription());
							subsession.setSubsessionType(raw.getSubsessionType());
							subsession.setSubsessionValueMin(raw.getSubsessionValueMin());
							subsession.setSubsessionValueMax(raw.getSubsessionValueMax());
							subsession.setSubsessionValueBisMin(raw.getSubsessionValueBisMin());
							subsession.setSubsessionValueBisMax(raw.getSubsessionValueBisMax());
							subsession.setDurationExpected(raw.getDurationExpected());
							subsession.setDurationReal(raw.getDurationReal());
							subsession.setPosition(raw.getPosition());
							// In the not-executed branches, each subsession's first and last ids
							// are set to -1 explicitly before insert. The executed branches leave
							// these fields as the new Subsession had them.
							subsession.setFirstId(-1L);
							subsession.setLastId(-1L);
							
							Uri uriSubsession = tdtProviderUtils.insertSubsession(subsession);
							long subsessionId = Long.valueOf(uriSubsession.getLastPathSegment());

							if (firstSubId == -1) {
								firstSubId = subsessionId;
							}
							lastSubId = subsessionId;
						}

						// Same insert-then-update pattern as the executed insert, with the sample
						// range written as -1 directly.
						session.setId(sessionId);
						session.setFirstIdSam(-1L);
						session.setLastIdSam(-1L);
						session.setFirstIdSub(firstSubId);
						session.setLastIdSub(lastSubId);
						tdtProviderUtils.updateSession(session);

					} else {
						// The existing local row is loaded so its executed flag can decide between
						// a rewrite and a skip.
						Session session = tdtProviderUtils.getSession(sessionId);

						// Because the remote session is not executed, a local non-executed copy is
						// overwritten completely, including a fresh set of subsessions and an
						// empty sample range.
						if (session.getExecuted() != 1) {
							// Session non eseguita né in locale né in remoto:
							// viene riscritta con i dati remoti

							Log.d(TAG, "Aggiorno la session remota (non eseguita): "
									+ receivedSession.getRemoteId());

							// The children are cleared first so that the reinserted subsessions
							// are the only ones linked to this session id.
							tdtProviderUtils.deleteSubsessionsBySessionId(sessionId);
							tdtProviderUtils.deleteSessionSamplesBySessionId(sessionId);

							session.setRid(receivedSession.getRemoteId());
							session.setSyncTime(sessionResponse.getTimestamp());

							session.setStartReal(receivedSession.getStartReal());
							session.setStartScheduled(receivedSession.getStartScheduled());
							session.setStopReal(receivedSession.getStopReal());

							session.setExecuted(0);

							session.setWeightBefore(receivedSession.getWeightBefore());
							session.setWeightAfter(receivedSession.getWeightAfter());
							session.setEffortEstimation(receivedSession.getEffortEstimation());
							session.setEffortReal(receivedSession.getEffortReal());

							session.setTrainingLoad(receivedSession.getTrainingLoad());
							session.setTrainingId(receivedSession.getTrainingId());
							session.setTrainingCloneTime(receivedSession.getTrainingCloneTime());
							session.setTrainingRelativeDist(receivedSession.getTrainingRelativeDist());

							session.setSessionName(receivedSession.getSessionName());
							session.setSessionType(sessionType);
							session.setSessionTarget(receivedSession.getSessionTarget());

							sessionModelId = tdtProviderUtils
									.getSessionModelIdByRid(receivedSession.getSessionModelId());
							session.setSessionModelId(sessionModelId);

							session.setAutomatic(receivedSession.getAutomatic());

							equipmentId = tdtProviderUtils
									.getEquipmentIdByRid(receivedSession.getEquipmentId());
							session.setEquipmentId(equipmentId);

							session.setTimeMoving(receivedSession.getTimeMoving());
							session.setTimeTot(receivedSession.getTimeTot());
							session.setDistanceTot(receivedSession.getDistanceTot());
							session.setLatitudeMin(receivedSession.getLatitudeMin());
							session.setLatitudeMax(receivedSession.getLatitudeMax());
							session.setLongitudeMin(receivedSession.getLongitudeMin());
							session.setLongitudeMax(receivedSession.getLongitudeMax());
							session.setSpeedAvg(receivedSession.getSpeedAvg());
							session.setSpeedMax(receivedSession.getSpeedMax());
							session.setCadenceAvg(receivedSession.getCadenceAvg());

							session.setCaloriesTot(receivedSession.getCaloriesTot());
							session.setHeartrateMin(receivedSession.getHeartrateMin());
							session.setHeartrateMax(receivedSession.getHeartrateMax());
							session.setHeartrateAvg(receivedSession.getHeartrateAvg());
							session.setPowerMin(receivedSession.getPowerMin());
							session.setPowerMax(receivedSession.getPowerMax());
							session.setPowerAvg(receivedSession.getPowerAvg());
							session.setEnergyTot(receivedSession.getEnergyTot());

							session.setElevationMin(receivedSession.getElevationMin());
							session.setElevationMax(receivedSession.getElevationMax());
							session.setElevationTot(receivedSession.getElevationTot());
							session.setSlopeMin(receivedSession.getSlopeMin());
							session.setSlopeMax(receivedSession.getSlopeMax());

							session.setTemperatureAvg(receivedSession.getTemperatureAvg());
							session.setWindPowerAvg(receivedSession.getWindPowerAvg());
							session.setWindDirectionAvg(receivedSession.getWindDirectionAvg());

							session.setSamplesCount(receivedSession.getSamplesCount());

							pathId = tdtProviderUtils.getPathIdByRid(receivedSession.getPathId());
							session.setPathId(pathId);
							session.setGhostId(ghostId);

							session.setGhostResult(receivedSession.getGhostResult());

							session.setGroundType(receivedSession.getGroundType());
							session.setWeatherType(receivedSession.getWeatherType());

							session.setToBeDeleted(0);
							session.setSyncPostExec(0);
							session.setPrivacy(receivedSession.getPrivacy());
							session.setImported(receivedSession.getImported());


							// Same first/last subsession tracking as in every other branch that
							// rebuilds children.
							long firstSubId = -1;
							long lastSubId = -1;
							for (SessionRest.SubsessionRest raw : receivedSession.getSubsessionRests()) {
								Subsession subsession = new Subsession();
								subsession.setRid(raw.getRemoteId());
								subsession.setUserId(0L);
								subsession.setSessionId(sessionId);
								
								long sbstModelId = tdtProviderUtils.getSubsessionModelIdByRid(raw.getSubsessionModelId());
								
								subsession.setSubsessionModelId(sbstModelId);
								subsession.setName(raw.getName());
								subsession.setDescription(raw.getDescription());
								subsession.setSubsessionType(raw.getSubsessionType());
								subsession.setSubsessionValueMin(raw.getSubsessionValueMin());
								subsession.setSubsessionValueMax(raw.getSubsessionValueMax());
								subsession.setSubsessionValueBisMin(raw.getSubsessionValueBisMin());
								subsession.setSubsessionValueBisMax(raw.getSubsessionValueBisMax());
								subsession.setDurationExpected(raw.getDurationExpected());
								subsession.setDurationReal(raw.getDurationReal());
								subsession.setPosition(raw.getPosition());
								subsession.setFirstId(-1L);
								subsession.setLastId(-1L);
								
								Uri uriSubsession = tdtProviderUtils.insertSubsession(subsession);
								long subsessionId = Long.valueOf(uriSubsession.getLastPathSegment());

								if (firstSubId == -1) {
									firstSubId = subsessionId;
								}
								lastSubId = subsessionId;
							}

							// The sample range is reset to -1 because the samples for this session
							// were deleted above.
							session.setFirstIdSam(-1L);
							session.setLastIdSam(-1L);
							session.setFirstIdSub(firstSubId);
							session.setLastIdSub(lastSubId);

							tdtProviderUtils.updateSession(session);

						} else {
							// Session già eseguita in locale: quella remota
							// non eseguita viene ignorata

							Log.d(TAG, "Ignoro la session remota (eseguita in locale): "
							+ receivedSession.getRemoteId());

						}

					}

				}

			}

			// Reached only after every received session has been merged without an exception.
			Log.i(TAG, "Aggiorno il timestamp di sincronizzazione delle Session con: " + sessionResponse.getTimestamp());
			
			// The server timestamp is stored as the latest session update mark only after the
			// whole loop. A failure partway through leaves the previous mark in place.
			PrefUtils.setLong(
					context,
					R.string.latest_remote_update_session,
					sessionResponse.getTimestamp());

			// Sessioni orfane
			Log.e(TAG, "---> h) Synchronizing orphaned sessions...");
			// Orphaned sessions and then orphaned paths are requested through the SyncManager with
			// a null listener. The value returned here does not depend on how those requests end,
			// unless execute itself throws.
			SyncManager syncManager = SyncManager.from(context);
			Request requestS = RequestFactory.downloadOrphanedSession();
			syncManager.execute(requestS,null);
			
			// Percorsi orfani
			Log.e(TAG, "---> i) Synchronizing orphaned paths...");
			// Second request, built by RequestFactory and submitted through the same SyncManager
			// instance as the session request.
			Request requestP = RequestFactory.downloadOrphanedPath();
			syncManager.execute(requestP,null);
						
			// true tells execute to flip the result flag, even though the two orphan requests were
			// only submitted.
			return true;

		} catch (Exception ex) {
			// On any failure, both the download and the upload synchronizing flags are cleared,
			// not just the download one. Rows already written for earlier sessions are kept, and
			// the stored timestamp is not advanced.
			PrefUtils.setBoolean(
					context,
					R.string.flag_app_is_synchronizing_dwl_key,
					false);
			PrefUtils.setBoolean(
					context,
					R.string.flag_app_is_synchronizing_upl_key,
					false);
			// The stack trace goes to standard error instead of through the Log wrapper used
			// elsewhere, and false lets execute return its bundle with the flag still false.
			ex.printStackTrace();
			return false;
		} finally {
			cr0.release();
		}
	}

}
