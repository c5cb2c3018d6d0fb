package ch.bribedex.sphmtb.activity;

import android.content.DialogInterface;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.NumericUtils;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

// ---------------------------WHEELSIZEOK CLICKLISTENER----------------------------------
class WheelSizeOkClickListener implements DialogInterface.OnClickListener {

	private final SettingsActivity.WheelSizeDialog owner;

	WheelSizeOkClickListener(SettingsActivity.WheelSizeDialog pOwner) {
		this.owner = pOwner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Only an exactly empty string is skipped; the dialog then stays open and nothing is
		// stored. The value is rounded to an int, so a converted 26.6 becomes 27. Both the label
		// and the stored circumference come from that rounded number, so they agree.
		String szWheelSizeValue = owner.txtWheelSize.getText().toString();

		// We will associate the cicrumference of the wheel with the insertedDiameter
		if (!("".equals(szWheelSizeValue))) {


			// Round the number.
			owner.insertedWheelSize = (int) Math.round(owner.convertSizeIfNeeded(szWheelSizeValue));

			// Assign the chosen value to the corresponding label in the settings page.
			((SettingsActivity) owner.getActivity()).lblWheelSize.setText(StringUtils
					.formatWheelSize(owner.getActivity(), owner.insertedWheelSize, owner.measureUnits));

			// Convert the diameter size to wheel circumference
			float circumference = NumericUtils.getCircumferenceFromDiameter(owner.insertedWheelSize);

			// Save the inserted value
			PrefUtils.setFloat(owner.getActivity(), R.string.wheel_size_key, circumference);

			// Dismiss the dialog.
			dialog.dismiss();
		}
	}
}
