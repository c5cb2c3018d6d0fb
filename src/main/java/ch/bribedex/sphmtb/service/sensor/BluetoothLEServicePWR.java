package ch.bribedex.sphmtb.service.sensor;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bluetooth LE power meter: decodes the instantaneous power of the Cycling Power Measurement
 * (0x2A63), a sint16 after the uint16 flags, into a watts string.
 */
public class BluetoothLEServicePWR extends BluetoothLEService {

	static final UUID CYCLING_POWER_MEASUREMENT = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		BluetoothLEServicePWR getService() {
			return BluetoothLEServicePWR.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	boolean putValues(Intent intent, UUID uuid, byte[] value) {
		if (!CYCLING_POWER_MEASUREMENT.equals(uuid)) return false;
		intent.putExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_POWER3", String.valueOf((short) uint16(value, 2)));
		return true;
	}
}
