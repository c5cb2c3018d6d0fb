package ch.bribedex.sphmtb.service.sensor;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bluetooth LE heart-rate monitor: decodes the Heart Rate Measurement (0x2A37) into an integer
 * bpm string.
 */
public class BluetoothLEServiceHRM extends BluetoothLEService {

	static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		BluetoothLEServiceHRM getService() {
			return BluetoothLEServiceHRM.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	boolean putValues(Intent intent, UUID uuid, byte[] value) {
		if (!HEART_RATE_MEASUREMENT.equals(uuid)) return false;
		intent.putExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_HR3", String.valueOf(heartRate(value)));
		return true;
	}

	/**
	 * Flags bit 0 set: the value is a uint16, otherwise a uint8.
	 */
	static int heartRate(byte[] value) {
		return (value[0] & 0x01) != 0 ? uint16(value, 1) : value[1] & 0xFF;
	}
}
