/*
 * Dialog button handler that only dismisses the dialog, leaving the stored accuracy and its label
 * unchanged.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class GpsAccuracyCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.GpsAccuracyDialog owner;

	GpsAccuracyCancelClickListener(SettingsActivity.GpsAccuracyDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
