/*
 * Item click handler for the GPS accuracy list: it saves the numeric value at the clicked position
 * as the minimum required accuracy, then shows the matching label in the settings view and closes
 * the dialog.
 */
package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

// ------------------------GPSACCURACY DIALOG--------------------
class GpsAccuracyItemClickListener implements AdapterView.OnItemClickListener {

	private final SettingsActivity.GpsAccuracyDialog owner;

	GpsAccuracyItemClickListener(SettingsActivity.GpsAccuracyDialog pOwner) {
		this.owner = pOwner;
	}

	/**
	 * position indexes both R.array.min_required_accuracy_values and the StringUtils options, so
	 * both must list the same entries in the same order; a non-integer entry makes Integer.valueOf
	 * throw.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Save to preferences
		PrefUtils.setInt(owner.getActivity(), R.string.min_required_accuracy_key,
				Integer.valueOf(owner.getResources().getStringArray(R.array.min_required_accuracy_values)[position]));

		// Select the required accuracy from the StringUtils class
		String chosenAccuracy;
		// The labels depend on owner.dialog.measureUnits, while the stored number does not.
		String[] arrayAccuracy = StringUtils.getMinRequiredAccuracyOptions(owner.getActivity(),
				owner.dialog.measureUnits);

		//Bring the chosen value to the settings view
		chosenAccuracy = arrayAccuracy[position];
		((SettingsActivity) owner.getActivity()).lblChosenGpsAccuracy.setText(chosenAccuracy);

		owner.dialog.dismiss();
	}
}
