package ch.bribedex.sphmtb.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *  Operation to download the user's Avatar from the server
 */
public class AvatarAllDownload implements RequestService.Operation {

  /*
   * Static Fields
   */
  public  static final String TAG = "SPH." + AvatarAllDownload.class.getSimpleName();

  
  /*
   * Instance Fields
   */
  private Bundle bundle;
 
  
  /**
   * The result stays false unless the avatar is fetched and written. No network or an empty avatar
   * URL both give false.
   */
  @Override
  public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException {

    bundle = new Bundle();
    bundle.putBoolean("ch.bribedex.sphmtb.extra.avatarResult", false);
    
    if (!SystemUtils.isGenericNetworkConnected(context)) {
      return bundle;
    }

    Log.d(TAG, "---> Downloading Avatar data...");

    if (!downloadAvatar(context)) {
      return bundle;
    }
    else {
      bundle.putBoolean("ch.bribedex.sphmtb.extra.avatarResult", true);
    }

    return bundle;
  }


  /**
   * Download the Avatar from server
   *  
   * @param context context
   * @return  true = if transaction OK
   */
  private boolean downloadAvatar(final Context context) {

    boolean success = false;

    // The URL is the profile avatar preference stored at login; "" means there is nothing to
    // fetch.
    final String sourceURL = PrefUtils.getString(context, R.string.settings_profile_user_avatar_url_key, "");
    if (!sourceURL.isEmpty()) {
      try {
        final URL url = new URL(sourceURL);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
          conn.setDoInput(true);
          conn.connect();
          final InputStream input = conn.getInputStream();

          final Bitmap myBitmap;
          try {
            myBitmap = BitmapFactory.decodeStream(input);
          }
          finally {
            input.close();
          }

          // If the reply was not a decodable image, myBitmap is null and the method returns false
          // without touching the stored avatar.
          if (myBitmap == null) {
            return false;
          }

          // avatar.png in the app's files directory, where AvatarAllUpload and the photo screen read it.
          final File avatarFilePNG = context.getFileStreamPath("avatar.png");
          final FileOutputStream out = new FileOutputStream(avatarFilePNG);
          try {
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          }
          finally {
            out.close();
          }

          success = true;
        }
        finally {
          conn.disconnect();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return success;
  }
}
