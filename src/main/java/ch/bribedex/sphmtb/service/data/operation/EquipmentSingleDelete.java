package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.EquipmentResource;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * OperationClass che si occupa della cancellazione di un equipment dal repository remoto.
 */
public class EquipmentSingleDelete implements RequestService.Operation {
	public static final String TAG = "SPH." + EquipmentSingleDelete.class.getSimpleName();

	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		this.bundle = new Bundle();
		// Stays false unless the server confirms the deletion.
		bundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDeleteResult", false);

		// Unlike the upload operations, this requires sync to be active and valid, not just a
		// network connection.
		if (!SyncUtils.isSyncActiveAndValid(context, true)) {
			Log.e(TAG, "Synchronization procedure aborted!");

			return bundle;
		}

		long localId = request.getLong("ch.bribedex.sphmtb.extra.equipmentId");

		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

		Log.d(TAG, "Deleting equipment: " + localId + "...");
		Equipment equipment = tdtProviderUtils.getEquipment(localId);
		// The local row is read for its remote ID and deleted once the server confirms.
		long remoteId = equipment.getRid();

		if (!deleteEquipment(context, remoteId)) {
			return bundle;
		}
		tdtProviderUtils.executeDeleteEquipment(localId);

		/* Restituiamo operazione correttamente terminata */
		bundle.putBoolean("ch.bribedex.sphmtb.extra.equipmentDeleteResult", true);

		return bundle;
	}

	/**
	 * Invia un comando di cancellazione sul repository remoto
	 * 
	 * @param remoteID Remote ID dell'equipment da cancellare
	 * @return true se la cancellazione è andata a buon fine, false altrimenti
	 */
	private boolean deleteEquipment(Context context, long remoteID) {
		boolean success = false;

		/*
		 * Inizializza una istanza di un client REST passandogli l'URL Page del servizio online
		 */
		final ClientResource clientResource = new ClientResource(
				EndPoints.generateDeleteSingleEquipmentEndpoint(context, remoteID));

		/* Definiamo l'autenticazione a partire da username e password che
		 * sono state inserite dall'utente nelle pagine di Settings/Profilo.
		 */
		final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""); 
		final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""); 
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC; 
		ChallengeResponse authentication = new ChallengeResponse(scheme, username, password); 
		clientResource.setChallengeResponse(authentication);

		/* Invochiamo il metodo di cancellazione definito nell'interfaccia REST */
		try {
			final EquipmentResource testResource = clientResource.wrap(EquipmentResource.class);
			// The delete reply reuses UploadAllResponse. Only getSuccess decides the result.
			final UploadAllResponse testResponse = testResource.delete();

			if (testResponse != null) {
				Log.d(TAG, "Success: " + testResponse.getSuccess() + ", "
						+ "Code: " + testResponse.getErrorCode() + ", "
						+ "Message: " + testResponse.getMessage());
			}

			if(testResponse!=null && testResponse.getSuccess() == true) {
				success = true;			
				Log.i(TAG, "Equipment deletion SUCCESS");	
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

		// False for an unsuccessful reply or any exception. Only the exception path clears both
		// sync flags.
		return success;
	}
}
