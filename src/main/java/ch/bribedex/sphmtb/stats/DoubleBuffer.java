package ch.bribedex.sphmtb.stats;

/**
 * Ring of the last values set, the newest overwriting the oldest once it is full. Safe to write
 * and read from different threads; every result is 0 while it is empty.
 */
public class DoubleBuffer {
	private final double[] buffer;
	private int next = 0;
	private int count = 0;

	public DoubleBuffer(int size) {
		buffer = new double[size];
	}

	public synchronized void setNext(double value) {
		buffer[next] = value;
		next = (next + 1) % buffer.length;
		if (count < buffer.length) {
			count++;
		}
	}

	public synchronized double getLast() {
		return count == 0 ? 0 : buffer[(next + buffer.length - 1) % buffer.length];
	}

	public synchronized double getAverage() {
		return count == 0 ? 0 : sum() / count;
	}

	/**
	 * The mean without the lowest and the highest value, so one outlier does not move it; with
	 * fewer than three values the plain mean.
	 */
	public synchronized double getAdvancedAverage() {
		if (count < 3) {
			return getAverage();
		}
		double min = buffer[0];
		double max = buffer[0];
		for (int i = 1; i < count; i++) {
			min = Math.min(min, buffer[i]);
			max = Math.max(max, buffer[i]);
		}
		return (sum() - min - max) / (count - 2);
	}

	public synchronized double getStandardDeviation() {
		if (count == 0) {
			return 0;
		}
		double mean = sum() / count;
		double squares = 0;
		for (int i = 0; i < count; i++) {
			squares += (buffer[i] - mean) * (buffer[i] - mean);
		}
		return Math.sqrt(squares / count);
	}

	private double sum() {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += buffer[i];
		}
		return sum;
	}
}
