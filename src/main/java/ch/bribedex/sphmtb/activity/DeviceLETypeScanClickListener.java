/*
 * Dialog button handler that asks the hosting activity to start scanning; the cast requires the
 * owner's activity to be a SettingsActivity, otherwise it throws ClassCastException.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class DeviceLETypeScanClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.DeviceLETypeDialog owner;

	DeviceLETypeScanClickListener(SettingsActivity.DeviceLETypeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((SettingsActivity) owner.getActivity()).startScanning();
	}
}
