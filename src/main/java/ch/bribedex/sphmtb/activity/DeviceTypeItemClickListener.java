/*
 * Item click handler for the device list: the clicked row becomes the heart rate sensor, shown in
 * the device model label and saved as address, name and protocol 1 before the dialog closes.
 */
package ch.bribedex.sphmtb.activity;

import android.view.View;
import android.widget.AdapterView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.util.PrefUtils;

// ---------------DEVICETYPE ITEMCLICKLISTENER----------------
class DeviceTypeItemClickListener implements AdapterView.OnItemClickListener {

	private final SettingsActivity.DeviceTypeDialog owner;

	DeviceTypeItemClickListener(SettingsActivity.DeviceTypeDialog pOwner) {
		this.owner = pOwner;
	}

	/**
	 * The LE heart rate label is reset because this choice overwrites the same hrm address and
	 * name keys that the LE list writes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		((SettingsActivity) owner.getActivity()).lblChosenDeviceModelHRM
				.setText((String) owner.list.getItemAtPosition(position));
		((SettingsActivity) owner.getActivity()).lblChosenBltLEHRM
				.setText(R.string.various_not_available_long);
		// owner.values must be index-aligned with the list rows.
		owner.bluetoothSensorValue = owner.values[position];

		PrefUtils.setString(owner.getActivity(),
				R.string.bluetooth_hrm_sensor_address_key,
				owner.bluetoothSensorValue);
		PrefUtils.setString(owner.getActivity(),
				R.string.bluetooth_hrm_sensor_name_key,
				(String) owner.list.getItemAtPosition(position));
		// The LE list stores 2 under this same key.
		PrefUtils.setInt(owner.getActivity(),
				R.string.protocol_hrm_connection_key, 1);
		owner.dialog.dismiss();
	}
}
