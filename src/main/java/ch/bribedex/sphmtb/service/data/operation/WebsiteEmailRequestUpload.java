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
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Request-service operation that posts a website e-mail request for the stored account and reports
 * success in the returned bundle.
 */
public class WebsiteEmailRequestUpload implements RequestService.Operation {
    public static final String TAG = "SPH." + WebsiteEmailRequestUpload.class.getSimpleName();

    private Bundle bundle;

    /**
     * This is where we handle the request
     *
     * @param context The context
     * @param request The request to handle
     * @return The request result represented as a bundle
     * @throws ConnectionException If there is a problem with the connection
     * @throws DataException       If there is a problem with the received data
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        bundle = new Bundle();
        // The flag starts false so early returns report failure.
        bundle.putBoolean("ch.bribedex.sphmtb.extra.websiteMailResult", false);

        if (!SystemUtils.isGenericNetworkConnected(context)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        Log.d(TAG, "---> Sending website email request to server...");

        if (!websiteMailRequest(context))
            return bundle;

        bundle.putBoolean("ch.bribedex.sphmtb.extra.websiteMailResult", true);
        return bundle;
    }

    /**
     * Send a website e-mail request to the server on behalf of the current account
     *
     * @param context context
     * @return TRUE if there were no errors in the entire process, otherwise FALSE
     */
    public boolean websiteMailRequest(Context context) {

        boolean syncResult = true;
        String response;

        try {
            // Get the current website account credentials
            final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
            final String userpass = username + ":" + password;
            // Flag 2: encode without line wraps
            final String basicAuthentication = Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                final String endpoint = EndPoints.generateWebsiteEmailRequestEndpoint(context);

                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(endpoint, 443),
                        new UsernamePasswordCredentials(username, password)
                );

                HttpPost httppost = new HttpPost(endpoint);
                // The header goes out with the first request, so authentication does not depend on
                // a server challenge.
                httppost.setHeader("Authorization", "Basic " + basicAuthentication);
                httppost.setHeader("enctype", "text/plain");

                HttpResponse httpResponse = httpclient.execute(httppost);

                if (httpResponse != null) {
                    response = httpResponse.getStatusLine().toString();

                    Log.d(TAG, "Response received: " + httpResponse.getStatusLine());
                    // Success requires the status line to contain "200 OK", as in "HTTP/1.1 200
                    // OK". Any other status fails, including other 2xx codes.
                    syncResult = response.contains("200 OK");
                }

            } catch (Exception e) {
                syncResult = false;
                e.printStackTrace();
            } finally {
                // Runs on every path and releases this call's connections. A new client is created
                // for each call.
                httpclient.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            // Covers failures before the inner try starts, such as reading preferences or encoding
            // the credentials.
            e.printStackTrace();
            syncResult = false;
        }

        return syncResult;
    }
}
