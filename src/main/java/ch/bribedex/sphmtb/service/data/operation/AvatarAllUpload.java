package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Operation to upload the user's Avatar to the server
 * 
 * The upload is successful when the json reply contains "error_code":0
 */
public class AvatarAllUpload implements RequestService.Operation {

  /*
   * Static Fields
   */
  public static final String TAG = "SPH." + AvatarAllUpload.class.getSimpleName();


  /*
   * Instance Fields
   */
  private Bundle bundle;


  /**
   * The result starts as true: with no network it returns true without uploading and leaves the
   * changed flag set. Only a failed upload sets it to false.
   */
  @Override
  public Bundle execute(final Context context, final Request request) throws ConnectionException,
      DataException {

    bundle = new Bundle();
    bundle.putBoolean("ch.bribedex.sphmtb.extra.avatarResult", true);

    if (!SystemUtils.isGenericNetworkConnected(context)) {
      return bundle;
    }

    Log.d(TAG, "---> Uploading Avatar data...");

    if (!uploadAvatar(context)) {
      bundle.putBoolean("ch.bribedex.sphmtb.extra.avatarResult", false);
    }
    else {
      // Reset the changed flag
      PrefUtils.setBoolean(context, R.string.settings_profile_avatar_changed_key, false);
    }

    return bundle;
  }


  /**
   * Upload the Avatar to  server
   *  
   * @param context context
   * @return  true = if transaction OK
   */
  private boolean uploadAvatar(final Context context) {

    // Starts true; each failed check below sets it to false.
    boolean success = true;

    try {
      // Sanity check avatar.png file
      final File avatarFilePNG = context.getFileStreamPath("avatar.png");

      // avatar.png is the full-size source written by AvatarAllDownload. Without it nothing is
      // sent.
      if (!avatarFilePNG.isFile()) {  // PNG Avatar file (original)
        success = false;
      }

      else {
        // Load PNG into bitmap
        final Bitmap bitmap = BitmapFactory.decodeFile(avatarFilePNG.getPath());

        if (bitmap == null) {
          success = false;
        }
        else {
          // Get output stream
          FileOutputStream out = null;
          try {
            // openFileOutput writes to the app's files directory, where avatarFileJPG below
            // is checked and uploaded from.
            out = context.openFileOutput("avatar.jpg", Context.MODE_PRIVATE);
          }
          catch (FileNotFoundException e) {
            e.printStackTrace();
          }
          // Write to jpg on local storage
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.close();


          // Sanity check avatar.jpg file
          final File avatarFileJPG = context.getFileStreamPath("avatar.jpg");

          if (!avatarFileJPG.isFile()) { // JPG Avatar file (compressed)
            success = false;
          }

          else {
            // Retrieve from sharedPrefs username and password
            final String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            final String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

            // Encode credentials to base64
            final String credentials = username + ":" + password;
            final String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);


            // HTTP Client
            final DefaultHttpClient httpclient = new DefaultHttpClient();  

            // The client is created for this call only. The finally block shuts down its
            // connection manager on every outcome, including errors.
            try {
              // Set protocol
              httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

              // Set credentials provider
              httpclient.getCredentialsProvider().setCredentials(
                  new AuthScope(EndPoints.getUserEndPoint(context, EndPoints.REST_API_AVATAR), 443), 
                  new UsernamePasswordCredentials(username, password)); 

              // Create request
              final HttpPost httppost = new HttpPost(EndPoints.getUserEndPoint(context, EndPoints.REST_API_AVATAR));      

              // Set the authentication header for the request        
              httppost.setHeader("Authorization", "Basic " + base64EncodedCredentials);
              httppost.setHeader("enctype", "multipart/form-data");

              // Create multipart body
              final MultipartEntityBuilder multipartEntity =  MultipartEntityBuilder.create();
              // Browser-compatible multipart mode, with the JPEG sent as the "photo" part.
              multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

              // Send JPG (compressed) 
              multipartEntity.addPart("photo", new FileBody(avatarFileJPG));

              // Build entity and set to request      
              httppost.setEntity(multipartEntity.build());

              // Execute post
              System.out.println("executing request" + httppost.getRequestLine());

              // Process response
              final HttpEntity resEntity = httpclient.execute(httppost).getEntity();

              String serverResp;
              if (resEntity != null) {
                serverResp = EntityUtils.toString(resEntity);
                
                // Plain substring test on the raw reply. For example, "error_code":0 matches, but
                // "error_code": 0 with a space does not and counts as failure.
                success = serverResp.contains("\"error_code\":0");
              }
              else {
                success = false;
              }
            }
            catch (Exception e) {
              e.printStackTrace();
              success = false;
            }
            catch (Throwable e) {
              e.printStackTrace();
              success = false;
            }
            finally {
              // Release the connection in any case
              httpclient.getConnectionManager().shutdown();
            }
          }
        }
      }
    }   
    catch (Exception e) {
      e.printStackTrace();
      // Any error while preparing the files or the request reports failure.
      success = false;
    }

    return success;
  }
}
