package ch.bribedex.sphmtb.service.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Heart rate from the classic-Bluetooth monitor paired in Settings, read over RFCOMM (serial port
 * profile) on a thread of its own. The frames follow the published Polar WearLink+ Bluetooth
 * serial format:
 * <pre>
 *   byte 0   header 0xFE
 *   byte 1   frame length n, header included (at least 6)
 *   byte 2   check byte 0xFF - n
 *   byte 3   sequence number 0..15
 *   byte 4   status
 *   byte 5   heart rate, bpm
 *   byte 6.. RR intervals, two bytes each (not used)
 * </pre>
 * A byte that does not start a valid frame is skipped, so the reader falls in step with the next
 * header. The manager stays CONNECTED while frames arrive; each frame gives a data set whose heart
 * rate is SENDING.
 */
public class TDSensorManager {

	private static final String TAG = "SPH." + TDSensorManager.class.getSimpleName();

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * A data set older than this (ms) is no longer valid: 10 s, two ticks of the recording task.
	 */
	private static final long MAX_DATA_SET_AGE = 10 * 1000;

	private final Context context;
	private final BluetoothAdapter adapter;

	private volatile boolean running;
	private volatile BluetoothSocket socket;
	private volatile TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
	private volatile TDSensor.SensorDataSet sensorDataSet;
	private volatile long sensorDataSetTime;

	TDSensorManager(Context context) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Without Bluetooth or a paired monitor ("NONE") the state stays NONE.
	 */
	void start() {
		String address = PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_address_key, "NONE");
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return;
		}
		running = true;
		sensorState = TDSensor.SensorState.CONNECTING;
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(device);
			}
		}, TAG).start();
	}

	void shutdown() {
		running = false;
		closeSocket();
		sensorState = TDSensor.SensorState.NONE;
	}

	private void read(BluetoothDevice device) {
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			adapter.cancelDiscovery();
			socket.connect();
			sensorState = TDSensor.SensorState.CONNECTED;
			Log.d(TAG, "Connesso al cardio " + device.getAddress());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (running) {
				int heartRate = readHeartRate(in);
				sensorDataSet = new TDSensor.SensorDataSet(new TDSensor.SensorData(TDSensor.SensorState.SENDING, heartRate));
				sensorDataSetTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			Log.w(TAG, "Connessione al cardio persa: " + e.getMessage());
			if (running) sensorState = TDSensor.SensorState.DISCONNECTED;
		}
		closeSocket();
	}

	/**
	 * Reads up to the next valid frame and returns its heart rate.
	 */
	static int readHeartRate(DataInputStream in) throws IOException {
		while (true) {
			if (in.readUnsignedByte() != 0xFE) continue;
			int length = in.readUnsignedByte();
			if (in.readUnsignedByte() != 0xFF - length || length < 6) continue;
			byte[] rest = new byte[length - 3];
			in.readFully(rest);
			if ((rest[0] & 0xFF) < 16) return rest[2] & 0xFF;
		}
	}

	private void closeSocket() {
		BluetoothSocket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.w(TAG, "Chiusura socket: " + e.getMessage());
			}
		}
	}

	public boolean isEnabled() {
		return running && adapter.isEnabled();
	}

	public boolean isSensorDataSetValid() {
		return sensorDataSet != null && System.currentTimeMillis() - sensorDataSetTime < MAX_DATA_SET_AGE;
	}

	public TDSensor.SensorDataSet getSensorDataSet() {
		return sensorDataSet;
	}

	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}
}
