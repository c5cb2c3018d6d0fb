/*
 * Shares a path or a session on the server with an email address by sending one authenticated HTTP
 * POST, and reports the outcome in a result bundle. execute first checks for a network connection,
 * then passes the request to uploadShareObject, and only when that returns true does the bundle's
 * flag change from false to true. uploadShareObject reads the shared type, record id and email
 * from the request, picks the matching endpoint and judges success from the response status line.
 */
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

/**
 * Share Object upload REST API client.
 * 
 * 
 */
public class ShareObjectUpload implements RequestService.Operation {
  public final static String TAG = "SPH." + ShareObjectUpload.class.getSimpleName();

  /** Bundle per il processo di Share Object upload */
  private Bundle bundle;

  /**
   * Entry Point di foxy
   */
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    // The flag starts false, so both early returns below report failure without further steps.
    bundle = new Bundle();
    // Valore Default
    bundle.putBoolean("ch.bribedex.sphmtb.extra.shareObjectResult", false);

    // Se non c'e' il network abortisco
    if (!SystemUtils.isGenericNetworkConnected(context)) {
      Log.e(TAG, "Synchronization procedure aborted!");
      return bundle;
    }

    Log.d(TAG, "---> Uploading ShareObject data...");
    if (!uploadShareObject(context, request)) {
      return bundle;
    }

    bundle.putBoolean("ch.bribedex.sphmtb.extra.shareObjectResult", true);

    return bundle;
  }

  /**
   * Condivide un path (tipo 0) o una session (tipo 1) con l'email indicata
   * nella request.
   * 
   * @param aContext
   */
  public boolean uploadShareObject(Context aContext, Request aRequest) {
    boolean result = true;

    try {
      // Get user login data
      String username = PrefUtils.getString(aContext, R.string.settings_profile_account_username_key, "");
      String password = PrefUtils.getString(aContext, R.string.settings_profile_account_password_key, "");
      String st = username + ":" + password;
      // NO_WRAP keeps the encoded credentials on one line, so the header value carries no trailing
      // newline; for example "a" and "b" join as "a:b" and encode to "YTpi".
      String basicAuth = Base64.encodeToString(st.getBytes(), Base64.NO_WRAP);

      // Generate the path respect to the share object type
      DefaultHttpClient httpclient = new DefaultHttpClient();
      try {
        String path;
        // Type 0 selects the path endpoint and type 1 the session endpoint; any other value
        // returns false before a request is built, and the finally block still shuts the client
        // down.
        int typeTransferred = aRequest.getInt("ch.bribedex.sphmtb.extra.sharedType");
        if (typeTransferred == 0) {
          path = EndPoints.generateSharePathEndpoint(aContext, aRequest.getLong("ch.bribedex.sphmtb.extra.sharedRid"), aRequest.getString("ch.bribedex.sphmtb.extra.sharedEmail"));
        } else if (typeTransferred == 1) {
          path = EndPoints.generateShareSessionEndpoint(aContext, aRequest.getLong("ch.bribedex.sphmtb.extra.sharedRid"), aRequest.getString("ch.bribedex.sphmtb.extra.sharedEmail"));
        } else {
          return false;
        }

        httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        // Credentials are scoped to the endpoint string on port 443, while the Authorization
        // header set below sends them on the first request as well.
        httpclient.getCredentialsProvider().setCredentials(new AuthScope(path, 443), new UsernamePasswordCredentials(username, password));

        HttpPost httppost = new HttpPost(path);

        // Set Basic Authentication
        httppost.setHeader("Authorization", "Basic " + basicAuth);
        
        // Set enctype header
        httppost.setHeader("enctype", "text/plain");

        HttpResponse response = httpclient.execute(httppost);
        if (response != null) {
          String responseString = response.getStatusLine().toString();
          Log.d(TAG, "Response received: " + response.getStatusLine());
          // Success is a text match on the status line, so "HTTP/1.1 200 OK" gives true and
          // "HTTP/1.1 401 Unauthorized" gives false.
          result = responseString.contains("200 OK");
        }
      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      } finally {
        // Runs on every exit from the inner try, including the unknown-type return, so the
        // client's connections are released.
        httpclient.getConnectionManager().shutdown();
      }
    } catch (Exception e) {
      // Reached when reading preferences or encoding the credentials fails, before any client
      // exists.
      e.printStackTrace();
      result = false;
    }
    return result;
  }
}
