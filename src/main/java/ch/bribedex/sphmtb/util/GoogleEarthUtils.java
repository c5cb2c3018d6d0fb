/*
 * Checks whether the Google Earth package is installed and builds a view intent that sends a KML
 * file to it.
 */
package ch.bribedex.sphmtb.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Opens an exported KML file in Google Earth.
 */
public final class GoogleEarthUtils {

	private static final String EARTH_PACKAGE = "com.google.earth";
	private static final String KML_MIME_TYPE = "application/vnd.google-earth.kml+xml";

	private GoogleEarthUtils() {
	}

	public static boolean isEarthInstalled(Context context) {
		try {
			// Flag 0 asks for no extra data; the lookup throws when the package is missing.
			context.getPackageManager().getPackageInfo(EARTH_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Intent getPlayInGoogleEarthIntent(Context context, File kml) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(kml), KML_MIME_TYPE);
		// Naming the package limits the intent to Google Earth, so no other KML viewer is offered.
		intent.setPackage(EARTH_PACKAGE);
		return intent;
	}
}
