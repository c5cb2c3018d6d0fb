package ch.bribedex.sphmtb.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.bribedex.sphmtb.R;

/**
 * Shown when an ANT+ sensor cannot connect because the ANT+ Plugins Service is missing: offers it
 * in the store.
 */
public class AntSupportDialog extends AlertDialog.Builder {

	private static final String ANT_PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";

	public AntSupportDialog(final Activity activity) {
		super(activity);
		setTitle(R.string.ant_support_title);
		setMessage(R.string.ant_support_text);
		setPositiveButton(R.string.ant_support_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + ANT_PLUGINS_PACKAGE)));
				} catch (ActivityNotFoundException e) {
					// no store app available to open the link
				}
			}
		});
		setNegativeButton(R.string.various_cancel, null);
	}
}
