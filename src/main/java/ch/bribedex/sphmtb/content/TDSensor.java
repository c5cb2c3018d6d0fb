package ch.bribedex.sphmtb.content;

import java.nio.ByteBuffer;

/**
 * Sensor readings as kept with each session sample (the sessionsamples "sensor" BLOB) and handed
 * out by the sensor manager. The byte form of a data set is one presence byte for the heart rate,
 * followed, when present, by the state number (one byte) and the value (4 bytes, big endian).
 */
public final class TDSensor {

	private TDSensor() {
	}

	public enum SensorState {
		NONE(1), CONNECTING(2), CONNECTED(3), DISCONNECTED(4), SENDING(5);

		private final int number;

		SensorState(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		/**
		 * An unknown number gives NONE.
		 */
		public static SensorState valueOf(int number) {
			for (SensorState state : values()) {
				if (state.number == number) return state;
			}
			return NONE;
		}
	}

	public static final class SensorData {
		private final SensorState state;
		private final int value;

		/**
		 * A negative value means none.
		 */
		public SensorData(SensorState state, int value) {
			this.state = state;
			this.value = value;
		}

		public SensorState getState() {
			return state;
		}

		public boolean hasValue() {
			return value >= 0;
		}

		public int getValue() {
			return value;
		}
	}

	public static final class SensorDataSet {
		private final SensorData heartRate;

		public SensorDataSet(SensorData heartRate) {
			this.heartRate = heartRate;
		}

		public boolean hasHeartRate() {
			return heartRate != null;
		}

		public SensorData getHeartRate() {
			return heartRate;
		}

		public byte[] toByteArray() {
			if (heartRate == null) return new byte[] { 0 };
			return ByteBuffer.allocate(6).put((byte) 1).put((byte) heartRate.state.getNumber()).putInt(heartRate.value).array();
		}

		public static SensorDataSet parseFrom(byte[] bytes) {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			if (buffer.get() == 0) return new SensorDataSet(null);
			SensorState state = SensorState.valueOf(buffer.get());
			return new SensorDataSet(new SensorData(state, buffer.getInt()));
		}
	}
}
