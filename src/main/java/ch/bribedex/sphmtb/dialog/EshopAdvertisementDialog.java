/*
 * Alert dialog builder that links to the e-shop in the browser. Its show override records in the
 * default preferences that the dialog was shown, before it appears and whichever button the user
 * then presses.
 */
package ch.bribedex.sphmtb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.SystemUtils;

/**
 * Points to the e-shop once: showing it stores "eshop_advertisement_accepted_key" in the default
 * preferences.
 */
public class EshopAdvertisementDialog extends AlertDialog.Builder {

	/**
	 * Kept because show() needs a context to reach the preferences.
	 */
	private final Activity activity;

	public EshopAdvertisementDialog(final Activity activity) {
		super(activity);
		this.activity = activity;
		setTitle(R.string.menu_title_eshop);
		setMessage(R.string.eshop_advertisement_text);
		setPositiveButton(R.string.various_go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SystemUtils.openEshopInBrowser(activity);
			}
		});
		setNegativeButton(R.string.various_close, null);
	}

	@Override
	public AlertDialog show() {
		// commit writes synchronously, so the flag is stored before super.show() puts the dialog
		// on screen.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("eshop_advertisement_accepted_key", true).commit();
		return super.show();
	}
}
