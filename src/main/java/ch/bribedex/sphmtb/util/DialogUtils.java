/*
 * Builds two alerts with AlertDialog.Builder on the given activity and shows each at once; both
 * methods return nothing, so a caller never learns which button was pressed.
 */
package ch.bribedex.sphmtb.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import ch.bribedex.sphmtb.R;

/**
 * Alerts shown before a recording starts.
 */
public final class DialogUtils {

	private DialogUtils() {
	}

	/** GPS is off: offers the location settings. */
	public static void showGpsSettingsAlert(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_gps_disabled_title)
				.setMessage(R.string.dialog_gps_disabled_text)
				.setPositiveButton(R.string.dialog_gps_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener reaches the activity through the final parameter and opens
						// the system location settings from it.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.various_cancel, null)
				.show();
	}

	/** The battery is under Constants.LEVEL_BATTERY_LOW: the recording does not start. */
	public static void showLowBatteryAlert(Activity activity) {
		// The single close button has a null listener, so it only dismisses the alert; this method
		// does not itself stop any recording.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.screenmsg_low_battery)
				.setMessage(R.string.dialog_low_battery_text)
				.setPositiveButton(R.string.various_close, null)
				.show();
	}
}
