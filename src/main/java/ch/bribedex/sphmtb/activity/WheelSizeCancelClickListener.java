/*
 * Dialog button handler that only dismisses the dialog, so no wheel size is saved.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class WheelSizeCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.WheelSizeDialog owner;

	WheelSizeCancelClickListener(SettingsActivity.WheelSizeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
