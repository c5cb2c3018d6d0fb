package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.io.rest.EndPoints;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Si occupa di effettuare l'upload degli ultimi parametri di allenamento.
 */
public class LastPositionUpload implements RequestService.Operation {
	public static final String TAG = "SPH." + LastPositionUpload.class.getSimpleName();
	
	/* Definiamo tutti i parametri che ci aspettiamo siano contenuti
	 * all'interno dell'oggetto Request di input.
	 */
	public static final String RECORDINGSTATE_PARAM = "state";
	
	/**
	 * Keys must match those the caller writes into the Request. They are read with typed getters:
	 * boolean for state, double for lat/lon, int for hr, cadence, time_tot and altitude, float for
	 * the speeds, power and distance.
	 */
	public static final String LATITUDE_PARAM = "lat";
	public static final String LONGITUDE_PARAM = "lon";
	
	public static final String HEARTRATE_PARAM = "hr";
	
	public static final String SPEED_PARAM = "speed"; 			// Current Speed
	public static final String SPEEDAVG_PARAM = "speed_avg";	// Average Speed
	
	public static final String POWER_PARAM = "power";
	
	public static final String CADENCE_PARAM = "cadence";
	
	public static final String DISTANCE_PARAM = "distance";
	public static final String TIMETOT_PARAM = "time_tot";
	public static final String ALTITUDE_PARAM = "altitude";
	
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		this.bundle = new Bundle();
		bundle.putBoolean("ch.bribedex.sphmtb.extra.lastPositionResult", false);

        if (!SystemUtils.isGenericNetworkConnected(context)) {
            Log.e(TAG, "Synchronization procedure aborted!");

            return bundle;
        }

        Log.d(TAG, "---> Uploading LastPosition data...");

		if(uploadLastPosition(context, request)) {
			/* Restituiamo operazione correttamente terminata */
			bundle.putBoolean("ch.bribedex.sphmtb.extra.lastPositionResult", true);
			
			return bundle;
		}
		
		return bundle;
	}

	@SuppressWarnings("deprecation")
	public boolean uploadLastPosition(Context context, Request request) {
		// A status line without "200 OK" or any exception makes the result false.
		boolean error = false;
		
		Log.d(TAG, "Sending location (" + 
				request.getDoubleAsString(LATITUDE_PARAM) + "; " + 
				request.getDoubleAsString(LONGITUDE_PARAM) + ")");

		try {
			/* Definiamo l'autenticazione a partire da username e password che
			 * sono state inserite dall'utente nelle pagine di Settings/Profilo.
			 */
			String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
			String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
			
		    String userpass = userName + ":" + password;
		    // Basic credential is the Base64 of "user:password" with NO_WRAP, so no line break
		    // ends up in the header. For example, "u:p" becomes "dTpw".
		    String userpassEncoded = Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
		    
			// Create a new HttpClient and Post Header
		    DefaultHttpClient httpclient = new DefaultHttpClient();	
			try {				
				// All measurements travel in the URL. The POST itself has no body.
				String url = EndPoints.generateUploadLastPositionEndpoint(context, 
						request.getBoolean(RECORDINGSTATE_PARAM), 
						request.getDouble(LATITUDE_PARAM), 
						request.getDouble(LONGITUDE_PARAM), 
						request.getInt(HEARTRATE_PARAM),
						request.getFloat(SPEED_PARAM),
						request.getFloat(POWER_PARAM),
						request.getInt(CADENCE_PARAM),
						request.getFloat(DISTANCE_PARAM),
						request.getInt(TIMETOT_PARAM),
						request.getInt(ALTITUDE_PARAM),
						request.getFloat(SPEEDAVG_PARAM)
			        );
			    
				// Definiamo la posizione del server sul quale effettuare l'upload
				// e le sue necessarie credenziali.
			    HttpParams params = httpclient.getParams();
			    params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			    
			    AuthScope scope = new AuthScope(url, 443);
				// Credentials are also registered with the client. The explicit Authorization
				// header below sends them on the first request without waiting for a challenge.
				Credentials creds = new UsernamePasswordCredentials(userName, password);
				httpclient.getCredentialsProvider().setCredentials(scope, creds);
				    
			    // Prepariamo la richiesta http impostando gli headers necessari
			    HttpPost httppost = new HttpPost(url);
			    
			    /* Settiamo l'header relativo alla POST request inserendovi la Basic Authorization */
		        httppost.setHeader("Authorization", "Basic " + userpassEncoded);
		        
		        /* Settiamo l'header enctype della richiesta. */
		        httppost.setHeader("enctype", "text/plain");

			    HttpResponse response = httpclient.execute(httppost);
			    if (response != null) {
			        String status = response.getStatusLine().toString();
			        		
					Log.d(TAG, "Response received: " + response.getStatusLine());
					
					// This is a text match on the whole status line, such as "HTTP/1.1 200 OK".
					// Any other code, including other 2xx codes, counts as an error.
					if(status.contains("200 OK"))
			            error = false;
					else
						error = true;
			    }		    
			} 
			catch (Exception ex) {
				error = true;
				ex.printStackTrace();
			}
			finally {
			    // When HttpClient instance is no longer needed,
			    // shut down the connection manager to ensure
			    // immediate deallocation of all system resources
			    httpclient.getConnectionManager().shutdown();
			}
        }
		catch (Exception ex) {
			error = true;
			
			ex.printStackTrace();
		}
		
		return !error ? true : false;
	}
}
