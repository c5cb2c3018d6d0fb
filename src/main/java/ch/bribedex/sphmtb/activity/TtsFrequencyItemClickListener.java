package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

// -------------------------TextToSpeech FREQUENCY DIALOG-----------------------
class TtsFrequencyItemClickListener implements AdapterView.OnItemClickListener {

	private final SettingsActivity.TTSFrequencyDialog owner;

	TtsFrequencyItemClickListener(SettingsActivity.TTSFrequencyDialog pOwner) {
		this.owner = pOwner;
	}

	/**
	 * Unlike the GPS accuracy dialog, this marks the profile as user-changed before storing the
	 * value.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Mark the profile as changed by the user.
		PrefUtils.setBoolean(owner.getActivity(), R.string.settings_profile_user_changed_key, true);

		// Set the new frequency in the PrefUtils class.
		PrefUtils.setInt(owner.getActivity(), R.string.voice_frequency_key,
				Integer.valueOf(owner.getResources().getStringArray(R.array.frequency_values)[position]));

		// Get the label of the chosen frequency.
		String frequency;
		// The labels depend on measureUnits, while the stored value does not. frequency_values and
		// these labels must match by index, and a non-numeric value throws before the label is
		// set.
		String[] frequencies = StringUtils.getFrequencyOptions(owner.getActivity(),
				owner.dialog.measureUnits);
		frequency = frequencies[position];

		//Bring the chosen value to the settings view
		((SettingsActivity) owner.getActivity()).lblTTSFrequency.setText(frequency);

		owner.dialog.dismiss();
	}
}
