package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.EquipmentResource;
import ch.bribedex.sphmtb.io.rest.model.EquipmentListRest;
import ch.bribedex.sphmtb.io.rest.model.EquipmentRest;
import ch.bribedex.sphmtb.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Uploads in one batch every equipment returned by getAllEquipments(2). Equipment whose indoor or
 * outdoor test has no remote ID is still sent. Locally it then stores its new remote ID with
 * syncTime -1 instead of the server timestamp.
 */
public class EquipmentOrphansUpload implements RequestService.Operation {
	public static final String TAG = "SPH." + EquipmentOrphansUpload.class.getSimpleName();

	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;
	private List<IdsLocalRemoteRest> idsReturned;
	private long timestampReturned;
	/**
	 * Filled only by uploadAllEquipment and read by execute after that call returns. It is never
	 * cleared, so IDs added in earlier executions of the same instance remain.
	 */
	private List<Long> orphanEquipmentIDs = new ArrayList<Long>();
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		this.bundle = new Bundle();
		// The result stays false unless the upload succeeds and the returned IDs have been applied
		// locally.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentUploadResult", false);

		if (!SystemUtils.isGenericNetworkConnected(context)) {
			Log.e(TAG, "Synchronization procedure aborted!");

			return bundle;
		}

		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

		// Otteniamo tutti gli equipment in attesa di upload
		Log.d(TAG, "Uploading all pending equipments...");
		// An empty list ends the operation here with the result still false and nothing sent.
		List<Equipment> equipments = tdtProviderUtils.getAllEquipments(2);
		if (equipments.size()<=0) {
			Log.e(TAG, "Nessun equipment da sincronizzare.");

			return bundle;
		}
		
		// idsReturned and timestampReturned are assigned only when this call returns true, so the
		// loop below never runs before they are set.
		if (uploadAllEquipment(context, equipments)) {
			Equipment equipment;
			
			// Entries whose success text is not "true" after trimming leave the local record
			// unchanged.
			for(IdsLocalRemoteRest idReturned : idsReturned) {
				// Se il record e' stato inserito correttamente nel repository remoto
				if(idReturned.getSuccess().trim().equals("true")) {
					
					/* Per gli equipment orfani salviamo il RID remoto ma
					 * assegniamo -1 al syncTime.
					 */
					if(orphanEquipmentIDs.contains(idReturned.getLocalId())) {
						Log.d(TAG, "Managing orphaned equipment: " + idReturned.getLocalId());
						
						// An orphan keeps the remote ID, but syncTime -1 marks it apart from
						// records stamped with the upload timestamp.
						equipment = tdtProviderUtils.getEquipment(idReturned.getLocalId());
						equipment.setRid(idReturned.getRemoteId());
						equipment.setSyncTime(-1L);
						
						tdtProviderUtils.updateEquipment(equipment);
						
						continue;
					}
					else {
						equipment = tdtProviderUtils.getEquipment(idReturned.getLocalId());
						equipment.setRid(idReturned.getRemoteId());
						// Non-orphans take the server timestamp of this upload as their sync time.
						equipment.setSyncTime(timestampReturned);
						
						tdtProviderUtils.updateEquipment(equipment);
					}
				}
			}

			bundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentUploadResult", true);

			return bundle;
		}

		return bundle;
	}

	/**
	 * Invia al servizio di upload definito sul repository remoto tutti i 
	 * records passati in input.
	 */
	public boolean uploadAllEquipment(Context context, List<Equipment> equipments) {
		boolean success = false;

		/* Carichiamo tutti i records della lista passata in un unico
		 * oggetto di tipo EquipmentListRest che verrà inviato al server.
		 */
		EquipmentRest newEquipmentRest;
		EquipmentListRest list;
		long motherTestIndoorRid, motherTestOutdoorRid;
		
		List<EquipmentRest> equipmentRests = new ArrayList<EquipmentRest>();
		for (Equipment equipment : equipments) {
			/* Otteniamo il Remote ID di entrambi i test associati all'equipment
			 * per passarlo nella chiamata al web-service. Se uno dei due test
			 * (o entrambi) non ha un Remote ID l'equipment è un orfano e quindi
			 * lo andiamo a segnalare in modo da trattarlo in modo particolare
			 * all'interno della procedura di ricezione.
			 */
			motherTestIndoorRid = tdtProviderUtils.getTestRid(equipment.getTestIndoorId());
			motherTestOutdoorRid = tdtProviderUtils.getTestRid(equipment.getTestOutdoorId());
			
			// A test remote ID of 0 means that test has no remote counterpart. The equipment is
			// still sent, with 0 in that test field.
			if(motherTestIndoorRid==0 || motherTestOutdoorRid==0) {
				Log.d(TAG, "Found orphaned equipment: " + equipment.getId() +
						" from mother Tests: " +
						equipment.getTestIndoorId() +
						" and " +
						equipment.getTestOutdoorId()
						);
				
				orphanEquipmentIDs.add(equipment.getId());
			}
			
			/* Serializziamo i parametri specifici per lo sport specifico */
			float wheelDiameter = equipment.getWheelCirc();
			String additionalParams = SyncUtils.serializeAdditionalParamsForEquipment(wheelDiameter);

			newEquipmentRest = new EquipmentRest();

			newEquipmentRest.setRemoteId(equipment.getRid());
			newEquipmentRest.setLocalId(equipment.getId());
			newEquipmentRest.setName(equipment.getName());
			newEquipmentRest.setDataIns(equipment.getDataIns());
			newEquipmentRest.setDataCalc(equipment.getDataCalc());
			newEquipmentRest.setTestIndoorId(motherTestIndoorRid);
			newEquipmentRest.setTestOutdoorId(motherTestOutdoorRid);
			// The cast narrows the remote ID to int. IDs beyond the int range lose their high
			// bits.
			newEquipmentRest.setClothingId((int) tdtProviderUtils.getClothingRid(equipment.getClothingId()));
			newEquipmentRest.setToolCategoryId((int) tdtProviderUtils.getToolCategoryRid(equipment.getToolCategoryId()));
			newEquipmentRest.setToolWeight(equipment.getToolWeight());
			newEquipmentRest.setKa(equipment.getKa());
			newEquipmentRest.setCr(equipment.getCr());
			newEquipmentRest.setAvailable(equipment.getAvailable());
			newEquipmentRest.setDefaultChoice(equipment.getDefaultChoice());
			newEquipmentRest.setAdditionalParams(additionalParams);

			equipmentRests.add(newEquipmentRest);
		}
		list = new EquipmentListRest();
		list.setEquipmentRests(equipmentRests);

		/*
		 * Inizializza una istanza di un client REST passandogli l'URL Page del servizio online
		 */
		final ClientResource clientResource = new ClientResource(
				EndPoints.generateUploadAllEquipmentEndpoint(context));

		/* Definiamo l'autenticazione a partire da username e password che
		 * sono state inserite dall'utente nelle pagine di Settings/Profilo.
		 */
		final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""); 
		final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""); 
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC; 
		// HTTP Basic credentials come from the profile settings. They are empty strings when the
		// user has not set them.
		ChallengeResponse authentication = new ChallengeResponse(scheme, username, password); 
		clientResource.setChallengeResponse(authentication);

		/* Invochiamo il metodo di upload definito nell'interfaccia REST e riceviamo
		 * un oggetto di tipo UploadAllResponse che contiene 
		 * le associazioni tra Local ID e Remote ID per tutti i records inseriti.
		 */
		try {
			final EquipmentResource equipmentResource = clientResource.wrap(EquipmentResource.class);
			UploadAllResponse equipmentResponse = equipmentResource.upload(list);

			if (equipmentResponse != null) {
				Log.d(TAG, "Success: " + equipmentResponse.getSuccess() + ", "
						+ "Code: " + equipmentResponse.getErrorCode() + ", "
						+ "Message: " + equipmentResponse.getMessage() + ", "
						+ "DataCount: " + equipmentResponse.getDataCount());
			}

			if(equipmentResponse!=null && equipmentResponse.getSuccess() == true) {
				success = true;			
				Log.i(TAG, "Equipment upload SUCCESS");

				idsReturned = equipmentResponse.getIds();

				timestampReturned = equipmentResponse.getTimestamp();
			}
			else {	
				if(clientResource!=null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))
					Log.e(TAG, "Access not authorized by server, check your credentials");
				else
					Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
			}
		}
		catch (Exception ex) {
			//  Resettiamo i flags di sincronizzazione
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

			ex.printStackTrace();
		}
		finally {
			clientResource.release();
		}

		return success;
	}
}
