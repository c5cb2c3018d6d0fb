package ch.bribedex.sphmtb.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Lists the paired Bluetooth devices.
 */
public final class BluetoothDeviceUtils {

	private BluetoothDeviceUtils() {
	}

	/** Fills the two lists, position by position, with the names and addresses of the paired devices. */
	public static void populateDeviceLists(BluetoothAdapter adapter, List<String> names, List<String> addresses) {
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			names.add(device.getName());
			addresses.add(device.getAddress());
		}
	}
}
