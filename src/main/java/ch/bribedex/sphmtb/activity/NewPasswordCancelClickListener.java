/*
 * Dialog button handler that only dismisses the dialog, keeping the stored account password
 * unchanged.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class NewPasswordCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.NewPasswordDialog owner;

	NewPasswordCancelClickListener(SettingsActivity.NewPasswordDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
