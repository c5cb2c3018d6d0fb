/*
 * Dialog button handler that only dismisses the dialog it belongs to, so no sensor choice is saved
 * or shown.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

//	CANCELCLICKLISTENER
class DeviceTypeCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.DeviceTypeDialog owner;

	DeviceTypeCancelClickListener(SettingsActivity.DeviceTypeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
