package ch.bribedex.sphmtb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.LoginActivity;

/**
 * Shown instead of a feature the account level does not allow. Mode 1: the feature needs a paid
 * level, offered on the website's premium page. Mode 0: sync needs an account, so it offers the
 * login. The level itself only ever comes from the server.
 */
public class PayDialog extends AlertDialog.Builder {

	public PayDialog(final Activity activity, int mode) {
		super(activity);
		if (mode == 1) {
			setMessage(R.string.pay_dialog_upgrade_text);
			setPositiveButton(R.string.pay_dialog_upgrade, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WEBSITE_PAGE_PREMIUM)));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, R.string.application_no_web_browser_available, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			setMessage(R.string.pay_dialog_login_text);
			setPositiveButton(R.string.various_login, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(activity, LoginActivity.class));
				}
			});
		}
		setNegativeButton(R.string.various_close, null);
	}
}
