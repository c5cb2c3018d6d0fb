/*
 * Dialog button handler that opens the system Bluetooth settings screen through the owner; unlike
 * the LE variant it sets no flag on SettingsActivity.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;
import android.content.Intent;

class DeviceTypeSettingsClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.DeviceTypeDialog owner;

	DeviceTypeSettingsClickListener(SettingsActivity.DeviceTypeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		owner.startActivity(intent);
	}
}
