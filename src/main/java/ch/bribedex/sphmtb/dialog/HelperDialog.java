package ch.bribedex.sphmtb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ch.bribedex.sphmtb.R;

/**
 * Help text of one topic, Constants.HELP_*. The topic may be passed before or after show(), since
 * the dialog is built only when the fragment transaction runs.
 */
public class HelperDialog extends DialogFragment {

	private static final String HELP_ID = "HelpId";
	private int helpId;

	public void passData(Context context, int helpId) {
		this.helpId = helpId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			helpId = savedInstanceState.getInt(HELP_ID);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_title_help)
				.setMessage(getResources().getStringArray(R.array.help_texts)[helpId])
				.setPositiveButton(R.string.various_close, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(HELP_ID, helpId);
	}
}
