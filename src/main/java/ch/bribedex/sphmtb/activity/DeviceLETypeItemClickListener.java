package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

// --------------------------DEVICE LE ITEMCLICK DIALOG-------------------------
class DeviceLETypeItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Gives access to the dialog's list, address array, chosen sensor type and dialog, all read by
	 * item position.
	 */
	private final SettingsActivity.DeviceLETypeDialog owner;

	DeviceLETypeItemClickListener(SettingsActivity.DeviceLETypeDialog pOwner) {
		this.owner = pOwner;
	}

	/**
	 * Position indexes both adressesBLTLE and the list items, so both must have the same order and
	 * length. A chosenSensorType other than 1, 2 or 3 changes nothing but bluetoothSensorValue,
	 * which is set even when the pick is rejected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Remember the address of the chosen sensor
		owner.bluetoothSensorValue = owner.adressesBLTLE[position];

		// Depending on the chosen Sensor we need to select from a different
		// array.
		switch (owner.chosenSensorType) {
		// HRM Case
		case 1:
			// Before applying anything to the settings make sure not to use
			// the address that corresponds to another sensor type. Every
			// combination should be different.
			if ((!((String) owner.list.getItemAtPosition(position))
					.equals(PrefUtils.getString(owner.getActivity(),
							R.string.bluetooth_le_cadence_sensor_name_key,
							owner.getResources().getString(
									R.string.various_not_available_long))))
					&& (!((String) owner.list.getItemAtPosition(position))
							.equals(PrefUtils
									.getString(
											owner.getActivity(),
											R.string.bluetooth_le_power_sensor_name_key,
											owner.getResources()
													.getString(
															R.string.various_not_available_long))))) {
				((SettingsActivity) owner.getActivity()).lblChosenBltLEHRM
						.setText((String) owner.list.getItemAtPosition(position));
				((SettingsActivity) owner.getActivity()).lblChosenDeviceModelHRM
						.setText(R.string.various_not_available_long);
				// These are the same HRM keys DeviceTypeItemClickListener writes, so this pick
				// replaces a choice made there. For that reason the device model label above is
				// cleared.
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_hrm_sensor_address_key,
						owner.bluetoothSensorValue);
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_hrm_sensor_name_key,
						(String) owner.list.getItemAtPosition(position));

				// Store the connection protocol used for sensors chosen here.
				PrefUtils.setInt(owner.getActivity(),
						R.string.protocol_hrm_connection_key, 2);
				// The dialog is dismissed only when the pick is accepted. On a clash nothing is
				// stored and the dialog stays open.
				owner.dialog.dismiss();
			}
			// The check compares displayed names, not addresses. A name matching the other two
			// stored names is refused.
			break;
		// Cadence case
		case 2:
			// Before applying anything to the settings make sure not to use
			// the address that corresponds to another sensor type. Every
			// combination should be different.
			if ((!((String) owner.list.getItemAtPosition(position))
					.equals(PrefUtils.getString(owner.getActivity(),
							R.string.bluetooth_hrm_sensor_name_key,
							owner.getResources().getString(
									R.string.various_not_available_long))))
					&& (!((String) owner.list.getItemAtPosition(position))
							.equals(PrefUtils
									.getString(
											owner.getActivity(),
											R.string.bluetooth_le_power_sensor_name_key,
											owner.getResources()
													.getString(
															R.string.various_not_available_long))))) {
				((SettingsActivity) owner.getActivity()).lblChosenBltLECadence
						.setText((String) owner.list.getItemAtPosition(position));
				// Written only when the name differs from the stored HRM and power names.
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_le_cadence_sensor_address_key,
						owner.bluetoothSensorValue);
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_le_cadence_sensor_name_key,
						(String) owner.list.getItemAtPosition(position));

				// Store the connection protocol used for sensors chosen here.
				PrefUtils.setInt(owner.getActivity(),
						R.string.protocol_cadence_connection_key, 2);
				// A rejected pick keeps the dialog open for another choice.
				owner.dialog.dismiss();
			}
			break;
		// Power case
		case 3:
			// Before applying anything to the settings make sure not to use
			// the address that corresponds to another sensor type. Every
			// combination should be different.
			if ((!((String) owner.list.getItemAtPosition(position))
					.equals(PrefUtils.getString(owner.getActivity(),
							R.string.bluetooth_hrm_sensor_name_key,
							owner.getResources().getString(
									R.string.various_not_available_long))))
					&& (!((String) owner.list.getItemAtPosition(position))
							.equals(PrefUtils
									.getString(
											owner.getActivity(),
											R.string.bluetooth_le_cadence_sensor_name_key,
											owner.getResources()
													.getString(
															R.string.various_not_available_long))))) {
				((SettingsActivity) owner.getActivity()).lblChosenBltLEPower
						.setText((String) owner.list.getItemAtPosition(position));
				// Written only when the name differs from the stored HRM and cadence names.
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_le_power_sensor_address_key,
						owner.bluetoothSensorValue);
				PrefUtils.setString(owner.getActivity(),
						R.string.bluetooth_le_power_sensor_name_key,
						(String) owner.list.getItemAtPosition(position));

				// Store the connection protocol used for sensors chosen here.
				PrefUtils.setInt(owner.getActivity(),
						R.string.protocol_power_connection_key, 2);
				// A rejected pick keeps the dialog open for another choice.
				owner.dialog.dismiss();
			}
			break;
		}
	}
}
