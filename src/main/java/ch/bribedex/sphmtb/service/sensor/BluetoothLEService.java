/*
 * Wraps one GATT connection to a Bluetooth LE sensor inside an Android Service and reports its
 * progress as broadcasts. A caller runs initialize, then connect. The callback announces the link,
 * starts service discovery and announces when it ends; after that the caller can read the services
 * and turn on notifications for a characteristic. Each notification goes through the subclass's
 * putValues and is broadcast only when that returns true.
 */
package ch.bribedex.sphmtb.service.sensor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import ch.bribedex.sphmtb.Log;

import java.util.List;
import java.util.UUID;

/**
 * GATT client of one Bluetooth LE sensor, bound by its controller. It broadcasts the connection
 * state, the end of service discovery and each notified value under the action names the
 * controllers listen to; a subclass turns a notified characteristic into extras.
 */
@SuppressLint("NewApi")
public abstract class BluetoothLEService extends Service {

	private static final String TAG = "SPH." + BluetoothLEService.class.getSimpleName();

	static final String ACTION_GATT_CONNECTED = "ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_CONNECTED3";
	static final String ACTION_GATT_DISCONNECTED = "ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_DISCONNECTED3";
	static final String ACTION_GATT_SERVICES_DISCOVERED = "ch.bribedex.sphmtb.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED3";
	static final String ACTION_DATA_AVAILABLE = "ch.bribedex.sphmtb.bluetooth.le.ACTION_DATA_AVAILABLE3";

	/**
	 * The standard Client Characteristic Configuration descriptor; writing it is what tells the
	 * sensor to start or stop sending notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Address of the current GATT, compared in connect to decide whether it can be reused.
	 */
	private String bluetoothDeviceAddress;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts only once the link is up; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			} else {
				Log.w(TAG, "Discovery fallita: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// Limits delivery of the data intent to receivers inside this app's package.
			intent.setPackage(getPackageName());
			// A false result sends nothing, for example for another characteristic or a cadence
			// reading with no previous one to compare with.
			if (putValues(intent, characteristic.getUuid(), characteristic.getValue())) {
				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Puts the values of a notified characteristic into the intent; false when there is nothing
	 * new to send.
	 */
	abstract boolean putValues(Intent intent, UUID uuid, byte[] value);

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		// False when the device has no Bluetooth; connect refuses while the adapter is null, so
		// this must run first.
		return bluetoothAdapter != null;
	}

	/**
	 * An address that is not one ("NONE" when no sensor is saved) gives false. The GATT of the
	 * same address is reused.
	 */
	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		if (bluetoothGatt != null && address.equals(bluetoothDeviceAddress)) {
			// Reconnects the existing GATT object instead of opening a second one, and returns
			// whether that request was accepted.
			return bluetoothGatt.connect();
		}
		// Drops the old link and frees its GATT before opening one to a new address.
		disconnect();
		close();
		// autoConnect false asks for a direct connection; true here means only that the request
		// started, and the outcome arrives in onConnectionStateChange.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		bluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (bluetoothGatt != null) bluetoothGatt.disconnect();
	}

	public void close() {
		if (bluetoothGatt != null) bluetoothGatt.close();
		// Cleared so the next connect builds a fresh GATT even for the same address.
		bluetoothGatt = null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before connect or after close; the list is filled only after
		// ACTION_GATT_SERVICES_DISCOVERED.
		return bluetoothGatt == null ? null : bluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothGatt == null) return;
		// This only enables local delivery; the sensor starts sending after the descriptor write
		// below.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	static int uint16(byte[] value, int offset) {
		// Little-endian unsigned 16-bit value: bytes {0x34, 0x12} give 0x1234 = 4660; offset + 1
		// must lie inside the array.
		return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
	}
}
