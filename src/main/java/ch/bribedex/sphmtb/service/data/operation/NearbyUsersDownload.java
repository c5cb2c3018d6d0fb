package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.NearbyUser;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.io.rest.api.NearbyUserResource;
import ch.bribedex.sphmtb.io.rest.model.NearbyUserResponse;
import ch.bribedex.sphmtb.io.rest.model.NearbyUserRest;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Replaces the entire local nearby-user table with the server's list for the given position.
 */
public class NearbyUsersDownload implements RequestService.Operation {
	public static final String TAG = "SPH." + NearbyUsersDownload.class.getSimpleName();

	/* Definiamo i parametri che ci aspettiamo siano contenuti
	 * all'interno dell'oggetto Request di input.
	 */
	public static final String LATITUDE_PARAM = "latitude";
	/**
	 * Both values are read from the Request as doubles.
	 */
	public static final String LONGITUDE_PARAM = "longitude";
	
	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		this.bundle = new Bundle();
		bundle.putBoolean("ch.bribedex.sphmtb.extra.nearbyUserResult", false);
		
        // Without a network the result stays false and nothing is logged.
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            return bundle;
        }

		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

		// Otteniamo tutti i nearby user registrati sul repository remoto e aggiorniamo quello locale 
		Log.d(TAG, "Downloading all new nearby users...");

		if(downloadAllNearbyUser(context, 
				request.getDouble(LATITUDE_PARAM),
				request.getDouble(LONGITUDE_PARAM))) {
			/* Restituiamo operazione correttamente terminata */
			bundle.putBoolean("ch.bribedex.sphmtb.extra.nearbyUserResult", true);

			return bundle;
		}

		return bundle;
	}

	/**
	 * Ottiene tutti i nearby user dal repository remoto la cui posizione 
	 * corrisponde a quella passata come parametro e li cataloga sull'applicazione
	 * locale cercando nel frattempo di evitare duplicati.
	 * 
	 * @return Un valore di true in caso di operazione correttamente terminata, false altrimenti.
	 */
	public boolean downloadAllNearbyUser(Context context, double latitude, double longitude) {
		// Starts true, and only an exception makes it false. The server's reply is not checked for
		// a success flag.
		boolean success = true;

		/*
		 * Inizializza una istanza di un client REST passandogli l'URL Page del servizio online
		 */
		final ClientResource clientResource = new ClientResource(
				EndPoints.generateDownloadAllNearbyUserEndpoint(context, latitude, longitude));

		/* Definiamo l'autenticazione a partire da username e password che
		 * sono state inserite dall'utente nelle pagine di Settings/Profilo.
		 */
		final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""); 
		final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, ""); 
		ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC; 
		ChallengeResponse authentication = new ChallengeResponse(scheme, username, password); 
		clientResource.setChallengeResponse(authentication);

		/* Invochiamo il metodo di download per ottenere la lista dei records indicati
		 * rappresentati da oggetti di tipo NearbyUserRest
		 */
		try {	
			final NearbyUserResource nearbyUserResource = clientResource.wrap(NearbyUserResource.class);
			final NearbyUserResponse nearbyUserResponse = nearbyUserResource.download();

			Log.d(TAG, "New nearbyuser data downloaded");
			// The local table is cleared before the loop. If this list is null or an insert
			// throws, the table ends up empty or partially filled and false is returned.
			List<NearbyUserRest> receivedNearbyUsers = nearbyUserResponse.getNearbyUsers();

			/* Per verificare che non esistano Nearby User duplicati
			 * cancelliamo tutti i record locali esistenti e scarichiamo
			 * nuovamente quelli remoti.
			 */
			tdtProviderUtils.deleteAllNearbyUsers();
			
			/* Cataloghiamo ogni singolo record ottenuto */
			for(NearbyUserRest receivedNearbyUser : receivedNearbyUsers) {
				/* Inseriamo il record nel nostro database mantenendo il Remote ID. */
				Log.d(TAG, "Inserisco il nearbyuser remoto: "+receivedNearbyUser.getRid());
					
				/* I formati in cui la lista degli sportId e la data di ultimo uso ci arrivano
				 * dall'applicazione remota non sono compatibili con quelli richiesti 
				 * dall'applicazione locale. Effettuiamo quindi una opportuna post-modifica 
				 * del formato per ottenerne uno che sia correttamente interpretabile da 
				 * quest'ultima
				 */
				long originalLastUsage = receivedNearbyUser.getLastTraining();
				// lastTraining arrives in seconds and is multiplied by 1000 into the milliseconds
				// that formatDateDMY receives. For example, 1500 becomes 1500000.
				String fixedLastUsage = StringUtils.formatDateDMY(originalLastUsage*1000);
				
				int[] originalSportIds = receivedNearbyUser.getSports();
				// Sport IDs are joined with commas. For example, [3, 7] becomes "3,7", and an
				// empty array gives "".
				String fixedSportIds = "";
				for(int originalSportId : originalSportIds) {
					fixedSportIds += originalSportId + ",";
				}
				// Rimuoviamo la virgola finale, se presente
				if(fixedSportIds.length() > 0)
					fixedSportIds = fixedSportIds.substring(0, fixedSportIds.length()-1);
								
				NearbyUser newNearbyUser = new NearbyUser();

				// The server's remote ID is kept so local rows correspond to remote users.
				newNearbyUser.setRid(receivedNearbyUser.getRid());
				newNearbyUser.setName(receivedNearbyUser.getName());
				newNearbyUser.setSurname(receivedNearbyUser.getSurname());
				newNearbyUser.setSportIds(fixedSportIds);
				newNearbyUser.setUserLevel(receivedNearbyUser.getLevelMax());
				newNearbyUser.setLastUsage(fixedLastUsage);

				tdtProviderUtils.insertNearbyUser(newNearbyUser);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();

			success = false;
		}
		finally {
			clientResource.release();
		}

		return success;
	}
}
