package ch.bribedex.sphmtb.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;

/**
 * Shares the website link of a synced, public session (type 0) or path (type 1) through the apps
 * that send text. The link holds the remote id of the local object.
 */
public class SocialSharingDialog extends AlertDialog.Builder {

	public SocialSharingDialog(final Activity activity, int type, long localId) {
		super(activity);
		TDTrainerProviderUtils providerUtils = TDTrainerProviderUtils.Factory.get(activity);
		final String link = type == 0 ? Constants.WEBSITE_PAGE_SHARE_SESSION + providerUtils.getSessionRid(localId)
				: Constants.WEBSITE_PAGE_SHARE_PATH + providerUtils.getPathRid(localId);
		setTitle(R.string.various_share);
		setMessage(link);
		setPositiveButton(R.string.various_share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, link);
				activity.startActivity(Intent.createChooser(send, activity.getString(R.string.various_share)));
			}
		});
		setNegativeButton(R.string.various_close, null);
	}
}
