/*
 * Dialog button handler that only dismisses the dialog it is attached to, leaving preferences and
 * the settings labels unchanged.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

//	CANCELCLICKLISTENER
class DeviceLETypeCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.DeviceLETypeDialog owner;

	DeviceLETypeCancelClickListener(SettingsActivity.DeviceLETypeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
