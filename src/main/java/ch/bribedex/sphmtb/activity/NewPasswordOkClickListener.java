/*
 * Dialog OK handler that saves the trimmed password text in preferences and then closes the
 * dialog.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

// ---------------------------NEWPASSWORDOK CLICKLISTENER----------------------------------
class NewPasswordOkClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.NewPasswordDialog owner;

	NewPasswordOkClickListener(SettingsActivity.NewPasswordDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		String szPassword = owner.txtPassword.getText().toString().trim();

		// An empty or whitespace-only entry saves nothing, so the earlier password stays; the
		// dialog closes either way.
		if (!szPassword.isEmpty())
			// Save the account password in the preferences
			PrefUtils.setString(owner.context, R.string.settings_profile_account_password_key, szPassword);

		dialog.dismiss();
	}
}
