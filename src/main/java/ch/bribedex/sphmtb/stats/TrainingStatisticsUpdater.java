package ch.bribedex.sphmtb.stats;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.ConstantsBySport;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Equipment;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.SystemUtils;

/**
 * Builds the statistics of one session from its accepted fixes and the sensor readings. Speed,
 * altitude and power are smoothed over the last few values. Time between two fixes counts as
 * moving when the stretch was covered faster than Constants.MAX_NO_MOVEMENT_SPEED; pause time
 * since the previous fix is left out of it. Power is computed from speed, slope, rider plus
 * equipment weight and the equipment's rolling (cr) and air (ka) coefficients; with a power meter
 * its measured power goes into energy and calories instead. Sensor values of 0 mean "no new
 * reading" and leave heart rate and its extremes untouched. All methods may be called from
 * different threads.
 */
public class TrainingStatisticsUpdater {
	private static final int BUFFER_SIZE = 5;
	private static final int ACCELEROMETER_BUFFER_SIZE = 10;
	/**
	 * Share of the food energy a rider turns into work: 1 kcal is 4184 J, so 1 kJ of work costs
	 * about 1 kcal.
	 */
	private static final double EFFICIENCY = 0.24;

	private final TrainingStatistics stats = new TrainingStatistics();
	private final float userWeight;
	private final DoubleBuffer speedBuffer = new DoubleBuffer(BUFFER_SIZE);
	private final DoubleBuffer altitudeBuffer = new DoubleBuffer(BUFFER_SIZE);
	private final DoubleBuffer powerBuffer = new DoubleBuffer(BUFFER_SIZE);
	private final DoubleBuffer speedCadBuffer = new DoubleBuffer(BUFFER_SIZE);
	private final DoubleBuffer barometerBuffer = new DoubleBuffer(BUFFER_SIZE);
	private final DoubleBuffer[] accelerometerBuffers = {
			new DoubleBuffer(ACCELEROMETER_BUFFER_SIZE), new DoubleBuffer(ACCELEROMETER_BUFFER_SIZE), new DoubleBuffer(ACCELEROMETER_BUFFER_SIZE) };

	private boolean hasLocation = false;
	private double movingSeconds = 0;
	private double movingEnergy = 0; // [J]
	/**
	 * Slope is taken over at least ConstantsBySport.MIN_DISTANCE_FOR_SLOPE metres, from this
	 * altitude and the distance covered since.
	 */
	private double slopeAltitude;
	private double slopeDistance = 0;
	private long heartrateSum = 0;
	private int heartrateCount = 0;
	private long cadenceSum = 0;
	private int cadenceCount = 0;

	/**
	 * @param startTime epoch seconds of the session's start
	 */
	public TrainingStatisticsUpdater(long startTime, Context context) {
		stats.setStartTime(startTime);
		stats.setStopTime(startTime);
		userWeight = PrefUtils.getFloat(context, R.string.settings_profile_user_weight_kg_key, 0);
	}

	/**
	 * A copy, which later updates leave unchanged.
	 */
	public synchronized TrainingStatistics getTrainingStatistics() {
		return stats.clone();
	}

	/**
	 * Adds a fix; previous is null for the session's first one. Of the pause totals only the pause
	 * since the previous fix (pausePostGps) is used.
	 */
	public synchronized void addLocationToBuffers(Location current, Location previous, Location first,
			int pauseAll, int pausePreGps, int pausePostGps, Equipment equipment, long sessionId, boolean powerMeterAvailable) {
		speedBuffer.setNext(current.getSpeed());
		altitudeBuffer.setNext(current.getAltitude());
		double speed = speedBuffer.getAdvancedAverage();
		double altitude = altitudeBuffer.getAdvancedAverage();

		if (!hasLocation) {
			hasLocation = true;
			slopeAltitude = altitude;
			stats.setMinAltitude(altitude);
			stats.setMaxAltitude(altitude);
			stats.setTopDegrees(current.getLatitude());
			stats.setBottomDegrees(current.getLatitude());
			stats.setLeftDegrees(current.getLongitude());
			stats.setRightDegrees(current.getLongitude());
		} else {
			stats.setTotalElevationGain(stats.getTotalElevationGain() + Math.max(0, altitude - stats.getAltitude()));
			stats.setMinAltitude(Math.min(stats.getMinAltitude(), altitude));
			stats.setMaxAltitude(Math.max(stats.getMaxAltitude(), altitude));
			stats.setTopDegrees(Math.max(stats.getTopDegrees(), current.getLatitude()));
			stats.setBottomDegrees(Math.min(stats.getBottomDegrees(), current.getLatitude()));
			stats.setLeftDegrees(Math.min(stats.getLeftDegrees(), current.getLongitude()));
			stats.setRightDegrees(Math.max(stats.getRightDegrees(), current.getLongitude()));
		}
		stats.setSpeed(speed);
		stats.setMaxSpeed(Math.max(stats.getMaxSpeed(), speed));
		stats.setAltitude(altitude);

		double meters = 0;
		double seconds = 0;
		if (previous != null) {
			meters = current.distanceTo(previous);
			seconds = Math.max(0, (SystemUtils.convertTimestampIfNeeded(current.getTime())
					- SystemUtils.convertTimestampIfNeeded(previous.getTime())) / 1000.0 - pausePostGps);
			stats.setTotalDistance(stats.getTotalDistance() + meters);
			stats.setDistance(stats.getDistance() + meters);
			slopeDistance += meters;
			if (slopeDistance >= ConstantsBySport.MIN_DISTANCE_FOR_SLOPE) {
				updateSlope((altitude - slopeAltitude) / slopeDistance);
				slopeAltitude = altitude;
				slopeDistance = 0;
			}
		}

		float mass = userWeight + equipment.getToolWeight();
		double power = Math.max(0, speed * (mass * Constants.g * (equipment.getCr() + stats.getSlope()) + equipment.getKa() * speed * speed));
		stats.setPower(power);
		double usedPower = powerMeterAvailable ? stats.getPowerSram() : power;
		powerBuffer.setNext(usedPower);
		if (usedPower > 0) {
			stats.setMinPower(stats.getMinPower() == 0 ? usedPower : Math.min(stats.getMinPower(), usedPower));
			stats.setMaxPower(Math.max(stats.getMaxPower(), usedPower));
		}
		double joules = usedPower * seconds;
		stats.setTotalEnergy(stats.getTotalEnergy() + joules / 1000);
		stats.setTotalCalories(stats.getTotalCalories() + joules / 4184 / EFFICIENCY);

		if (seconds > 0 && meters / seconds >= Constants.MAX_NO_MOVEMENT_SPEED) {
			movingSeconds += seconds;
			movingEnergy += joules;
		}
		stats.setMovingTime(Math.round(movingSeconds));
		if (movingSeconds > 0) {
			stats.setAverageMovingSpeed(stats.getTotalDistance() / movingSeconds);
			stats.setAverageMovingPower(movingEnergy / movingSeconds);
		}
	}

	/**
	 * Slopes steeper than the sport's limits are cut to them, and gentler ones than the
	 * micro-filter count as flat.
	 */
	private void updateSlope(double slope) {
		slope = Math.max(ConstantsBySport.MAX_DOWNHILL_SLOPE_PERC, Math.min(ConstantsBySport.MAX_UPHILL_SLOPE_PERC, slope));
		if (Math.abs(slope) < ConstantsBySport.SLOPE_MICROFILTER_VALUE) {
			slope = 0;
		}
		stats.setSlope(slope);
		stats.setMinSlope(Math.min(stats.getMinSlope(), slope));
		stats.setMaxSlope(Math.max(stats.getMaxSlope(), slope));
	}

	/**
	 * Called once a sample is stored: the distance since the last sample starts again from 0.
	 */
	public synchronized void resetPartialValues() {
		stats.setDistance(0);
	}

	public synchronized void updateTime(long now, int pauseAll) {
		stats.setStopTime(now);
		stats.setTotalTime(Math.max(0, now - stats.getStartTime() - pauseAll));
	}

	/**
	 * Only a heart rate being sent with a value other than 255 (the sensor's "invalid") counts.
	 */
	public void updateHRMSensor(TDSensor.SensorDataSet sensorDataSet) {
		if (sensorDataSet.hasHeartRate() && sensorDataSet.getHeartRate().hasValue()
				&& sensorDataSet.getHeartRate().getState() == TDSensor.SensorState.SENDING
				&& sensorDataSet.getHeartRate().getValue() != 255) {
			updateHeartrate(sensorDataSet.getHeartRate().getValue());
		}
	}

	public void updateHRMSensorLE(String heartrate) {
		updateHeartrate(Integer.parseInt(heartrate));
	}

	public void updateHRMSensorANTPLUS(int heartrate) {
		updateHeartrate(heartrate);
	}

	private synchronized void updateHeartrate(int heartrate) {
		if (heartrate <= 0) {
			return;
		}
		stats.setHeartrate(heartrate);
		stats.setMinHeartrate(stats.getMinHeartrate() == 0 ? heartrate : Math.min(stats.getMinHeartrate(), heartrate));
		stats.setMaxHeartrate(Math.max(stats.getMaxHeartrate(), heartrate));
		heartrateSum += heartrate;
		heartrateCount++;
		stats.setAverageHeartrate((float) heartrateSum / heartrateCount);
	}

	/**
	 * A cadence of 0 is the current value but is left out of the average.
	 */
	public synchronized void updateCadence(long cadence) {
		stats.setCadence(cadence);
		if (cadence > 0) {
			cadenceSum += cadence;
			cadenceCount++;
			stats.setAverageCadence((float) cadenceSum / cadenceCount);
		}
	}

	public void updateSpeedCad(double speed) {
		speedCadBuffer.setNext(speed);
	}

	public double getSmoothedSpeedCad() {
		return speedCadBuffer.getAdvancedAverage();
	}

	public synchronized void updatePowerSram(double power) {
		stats.setPowerSram(power);
	}

	public double getSmoothedPower() {
		return powerBuffer.getAdvancedAverage();
	}

	public void updatePressureSensorMeasures(float altitude) {
		barometerBuffer.setNext(altitude);
	}

	public double getSmoothedAltitudeBarometer() {
		return barometerBuffer.getAdvancedAverage();
	}

	public void updateAccelerometerSensorMeasures(float x, float y, float z) {
		accelerometerBuffers[0].setNext(x);
		accelerometerBuffers[1].setNext(y);
		accelerometerBuffers[2].setNext(z);
	}

	/**
	 * Standard deviation of the recent linear acceleration on each axis.
	 */
	public double[] getAccelerometerDevStds() {
		return new double[] { accelerometerBuffers[0].getStandardDeviation(),
				accelerometerBuffers[1].getStandardDeviation(), accelerometerBuffers[2].getStandardDeviation() };
	}

	/**
	 * Continues the averages from the sums and counts of the stored samples.
	 */
	public synchronized void autoresumeStatistics(long heartrateSum, int heartrateCount, long cadenceSum, int cadenceCount) {
		this.heartrateSum = heartrateSum;
		this.heartrateCount = heartrateCount;
		this.cadenceSum = cadenceSum;
		this.cadenceCount = cadenceCount;
		if (heartrateCount > 0) {
			stats.setAverageHeartrate((float) heartrateSum / heartrateCount);
		}
		if (cadenceCount > 0) {
			stats.setAverageCadence((float) cadenceSum / cadenceCount);
		}
	}
}
