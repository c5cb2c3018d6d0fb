package ch.bribedex.sphmtb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import ch.bribedex.sphmtb.R;

/**
 * Licence agreement. Only accepting it stores "eula_accepted_key" in the default preferences;
 * refusing closes the activity, and the dialog cannot be cancelled otherwise.
 */
public class Eula extends AlertDialog.Builder {

	public Eula(final Activity activity) {
		super(activity);
		setTitle(R.string.eula_title);
		setMessage(R.string.eula_text);
		setCancelable(false);
		setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putBoolean("eula_accepted_key", true).commit();
			}
		});
		setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
	}
}
