/*
 * Dialog button handler that only dismisses the dialog, leaving the stored voice frequency
 * unchanged.
 */
package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

class TtsFrequencyCancelClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.TTSFrequencyDialog owner;

	TtsFrequencyCancelClickListener(SettingsActivity.TTSFrequencyDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
