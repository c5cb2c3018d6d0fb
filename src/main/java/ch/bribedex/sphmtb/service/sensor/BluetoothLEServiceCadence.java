package ch.bribedex.sphmtb.service.sensor;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bluetooth LE speed and cadence sensor: turns the Cycling Speed and Cadence Measurement (0x2A5B)
 * into wheel speed (m/s) and cadence (rpm). The sensor sends running totals, so each value comes
 * from the difference to the previous notification; counters and event times (1/1024 s) roll over
 * at 16 bits, wheel revolutions at 32. A value is sent only when its event time has moved.
 */
public class BluetoothLEServiceCadence extends BluetoothLEService {

	static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		BluetoothLEServiceCadence getService() {
			return BluetoothLEServiceCadence.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Millimetres.
	 */
	private float wheelCircumference;

	private boolean hasWheel;
	private long lastWheelRevolutions;
	private int lastWheelTime;
	private boolean hasCrank;
	private int lastCrankRevolutions;
	private int lastCrankTime;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setWheelCircumference(float wheelCircumference) {
		this.wheelCircumference = wheelCircumference;
	}

	@Override
	boolean putValues(Intent intent, UUID uuid, byte[] value) {
		if (!CSC_MEASUREMENT.equals(uuid)) return false;
		boolean changed = false;
		int offset = 1;
		if ((value[0] & 0x01) != 0) {
			long revolutions = uint16(value, 1) | (long) uint16(value, 3) << 16;
			int time = uint16(value, 5);
			int deltaTime = (time - lastWheelTime) & 0xFFFF;
			if (hasWheel && deltaTime > 0) {
				long deltaRevolutions = (revolutions - lastWheelRevolutions) & 0xFFFFFFFFL;
				double speed = deltaRevolutions * wheelCircumference / 1000.0 * 1024 / deltaTime;
				intent.putExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_SPEED3", String.valueOf(speed));
				changed = true;
			}
			hasWheel = true;
			lastWheelRevolutions = revolutions;
			lastWheelTime = time;
			offset = 7;
		}
		if ((value[0] & 0x02) != 0) {
			int revolutions = uint16(value, offset);
			int time = uint16(value, offset + 2);
			int deltaTime = (time - lastCrankTime) & 0xFFFF;
			if (hasCrank && deltaTime > 0) {
				int deltaRevolutions = (revolutions - lastCrankRevolutions) & 0xFFFF;
				intent.putExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_CADENCE3", String.valueOf(Math.round(deltaRevolutions * 60 * 1024f / deltaTime)));
				changed = true;
			}
			hasCrank = true;
			lastCrankRevolutions = revolutions;
			lastCrankTime = time;
		}
		return changed;
	}
}
