/*
 * Holds the running totals and extremes of a session as plain primitive fields with getters and
 * setters and does no computation itself. TrainingStatisticsUpdater writes them under its own lock
 * and hands out clones, so a reader gets a snapshot that later updates leave unchanged. Setters
 * store the value as given, with no check on range or order.
 */
package ch.bribedex.sphmtb.stats;

/**
 * Statistics of a training session, held by Session beside its stored columns. Units: times in
 * seconds, distances and altitudes in metres, speeds in m/s, slopes as rise over run.
 */
public class TrainingStatistics implements Cloneable {
	/**
	 * The updater sets startTime and stopTime to the same value at first, so totalTime starts at
	 * 0; for example, start 1000, now 1600 and 120 s of pauses give totalTime 480, floored at 0.
	 */
	private long startTime; // epoch s, the session's real start
	private long stopTime; // epoch s of the last time update
	private long totalTime; // s, stop minus start minus pauses
	private long movingTime; // s
	private double totalDistance; // m
	/**
	 * Cleared once a sample is stored while totalDistance keeps growing: fixes of 12 m and 8 m
	 * followed by a reset leave distance 0 and totalDistance 20.
	 */
	private double distance; // m since the last stored sample
	private double speed; // m/s, smoothed
	/**
	 * The updater divides totalDistance by moving seconds rather than totalTime, so stopped time
	 * does not lower it: 6000 m over 1200 moving seconds gives 5 m/s, or 18 km/h.
	 */
	private double averageMovingSpeed; // m/s
	private double maxSpeed; // m/s
	private double altitude; // m, smoothed
	private double minAltitude; // m
	private double maxAltitude; // m
	/**
	 * Only rises between consecutive smoothed altitudes are added; drops add nothing.
	 */
	private double totalElevationGain; // m
	/**
	 * Changed only after enough distance for a slope is covered and then clamped. minSlope and
	 * maxSlope start at 0, so min stays at or below 0 and max at or above 0.
	 */
	private double slope; // rise over run
	private double minSlope;
	private double maxSlope;
	private float heartrate; // bpm
	/**
	 * 0 means no reading yet: the updater takes the first positive reading as the minimum instead
	 * of comparing it with 0, and minPower is handled the same way.
	 */
	private float minHeartrate; // bpm
	private float maxHeartrate; // bpm
	private float averageHeartrate; // bpm, 0 without heart-rate data
	private double cadence; // rpm
	private float averageCadence; // rpm
	private double power; // W, computed from speed, slope and equipment
	/**
	 * With a power meter this value, not the computed one, feeds energy, calories and the power
	 * extremes.
	 */
	private double powerSram; // W, measured by a power meter
	private double minPower; // W
	private double maxPower; // W
	private double averageMovingPower; // W
	private double totalCalories; // kcal
	/**
	 * Sum of used power times seconds; calories are the joules divided by 4184 and by 0.24, so 100
	 * kJ gives about 99.6 kcal.
	 */
	private double totalEnergy; // kJ
	/**
	 * The first fix sets all four bounds, and each later fix only widens the box.
	 */
	private double topDegrees; // highest latitude
	private double bottomDegrees; // lowest latitude
	private double leftDegrees; // lowest longitude
	private double rightDegrees; // highest longitude

	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getStopTime() { return stopTime; }
	public void setStopTime(long stopTime) { this.stopTime = stopTime; }
	public long getTotalTime() { return totalTime; }
	public void setTotalTime(long totalTime) { this.totalTime = totalTime; }
	public long getMovingTime() { return movingTime; }
	public void setMovingTime(long movingTime) { this.movingTime = movingTime; }
	public double getTotalDistance() { return totalDistance; }
	public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }
	public double getDistance() { return distance; }
	public void setDistance(double distance) { this.distance = distance; }
	public double getSpeed() { return speed; }
	public void setSpeed(double speed) { this.speed = speed; }
	public double getAverageMovingSpeed() { return averageMovingSpeed; }
	public void setAverageMovingSpeed(double averageMovingSpeed) { this.averageMovingSpeed = averageMovingSpeed; }
	public double getMaxSpeed() { return maxSpeed; }
	public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }
	public double getAltitude() { return altitude; }
	public void setAltitude(double altitude) { this.altitude = altitude; }
	public double getMinAltitude() { return minAltitude; }
	public void setMinAltitude(double minAltitude) { this.minAltitude = minAltitude; }
	public double getMaxAltitude() { return maxAltitude; }
	public void setMaxAltitude(double maxAltitude) { this.maxAltitude = maxAltitude; }
	public double getTotalElevationGain() { return totalElevationGain; }
	public void setTotalElevationGain(double totalElevationGain) { this.totalElevationGain = totalElevationGain; }
	public double getSlope() { return slope; }
	public void setSlope(double slope) { this.slope = slope; }
	public double getMinSlope() { return minSlope; }
	public void setMinSlope(double minSlope) { this.minSlope = minSlope; }
	public double getMaxSlope() { return maxSlope; }
	public void setMaxSlope(double maxSlope) { this.maxSlope = maxSlope; }
	public float getHeartrate() { return heartrate; }
	public void setHeartrate(float heartrate) { this.heartrate = heartrate; }
	public float getMinHeartrate() { return minHeartrate; }
	public void setMinHeartrate(float minHeartrate) { this.minHeartrate = minHeartrate; }
	public float getMaxHeartrate() { return maxHeartrate; }
	public void setMaxHeartrate(float maxHeartrate) { this.maxHeartrate = maxHeartrate; }
	public float getAverageHeartrate() { return averageHeartrate; }
	public void setAverageHeartrate(float averageHeartrate) { this.averageHeartrate = averageHeartrate; }
	public double getCadence() { return cadence; }
	public void setCadence(double cadence) { this.cadence = cadence; }
	public float getAverageCadence() { return averageCadence; }
	public void setAverageCadence(float averageCadence) { this.averageCadence = averageCadence; }
	public double getPower() { return power; }
	public void setPower(double power) { this.power = power; }
	public double getPowerSram() { return powerSram; }
	public void setPowerSram(double powerSram) { this.powerSram = powerSram; }
	public double getMinPower() { return minPower; }
	public void setMinPower(double minPower) { this.minPower = minPower; }
	public double getMaxPower() { return maxPower; }
	public void setMaxPower(double maxPower) { this.maxPower = maxPower; }
	public double getAverageMovingPower() { return averageMovingPower; }
	public void setAverageMovingPower(double averageMovingPower) { this.averageMovingPower = averageMovingPower; }
	public double getTotalCalories() { return totalCalories; }
	public void setTotalCalories(double totalCalories) { this.totalCalories = totalCalories; }
	public double getTotalEnergy() { return totalEnergy; }
	public void setTotalEnergy(double totalEnergy) { this.totalEnergy = totalEnergy; }
	public double getTopDegrees() { return topDegrees; }
	public void setTopDegrees(double topDegrees) { this.topDegrees = topDegrees; }
	public double getBottomDegrees() { return bottomDegrees; }
	public void setBottomDegrees(double bottomDegrees) { this.bottomDegrees = bottomDegrees; }
	public double getLeftDegrees() { return leftDegrees; }
	public void setLeftDegrees(double leftDegrees) { this.leftDegrees = leftDegrees; }
	public double getRightDegrees() { return rightDegrees; }
	public void setRightDegrees(double rightDegrees) { this.rightDegrees = rightDegrees; }

	@Override
	public TrainingStatistics clone() {
		try {
			// Every field is primitive, so the shallow copy is complete. The class implements
			// Cloneable, so the catch cannot run, and the AssertionError marks it as unreachable.
			return (TrainingStatistics) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
