// Stands in for Google Play services' GooglePlayServicesUtil (a host program on the phone): the services are always reported present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Always 0, the code of success: the stand-in services are present and current. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new Dialog(activity);
	}
}
