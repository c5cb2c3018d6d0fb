/*
 * Dialog button handler that opens the system Bluetooth settings screen through the owner and then
 * sets a static flag on SettingsActivity.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;
import android.content.Intent;

// SETTINGSCLICKLISTENER
class DeviceLETypeSettingsClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.DeviceLETypeDialog owner;

	DeviceLETypeSettingsClickListener(SettingsActivity.DeviceLETypeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		owner.startActivity(intent);
		// The flag is set as soon as startActivity returns, not when the user comes back.
		SettingsActivity.isGoneToBt4Settings = true;
	}
}
