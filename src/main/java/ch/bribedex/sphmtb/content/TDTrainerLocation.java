/*
 * Extends android.location.Location with the training values recorded for one session sample, so
 * code that handles Locations can carry them along. TDTrainerProviderUtils.createSessionSample
 * builds one from a sessionsamples row, and values(TDTrainerLocation, long) writes it back.
 * insertSessionSample and updateSessionSample cast their Location argument to this class. The
 * sensor readings travel as a TDSensor.SensorDataSet, stored in a BLOB column.
 */
package ch.bribedex.sphmtb.content;

import android.location.Location;

/**
 * Row of the sessionsamples table. Position, altitude, speed, accuracy, bearing and time are the
 * inherited Location values; the timestamp column keeps the time in epoch seconds, so a sample read
 * back carries seconds while one just recorded still carries its fix's milliseconds. timeRelative
 * is the pause-compensated time in seconds. windPower holds the weather wind speed.
 */
public class TDTrainerLocation extends Location {
	/**
	 * Stays -1 until read from a row's _id; updateSessionSample addresses the row by it.
	 */
	private long id = -1;
	private long timeRelative = 0;
	private float calories = 0;
	private int heartrate = 0;
	private float slope = 0;
	private int cadence = 0;
	private float temperature = 0;
	/**
	 * -1 until set. On write, the session id passed to insertSessionSample or updateSessionSample
	 * is stored instead of this field.
	 */
	private long sessionId = -1;
	private float power = 0;
	private float energyTot = 0;
	private float windPower = 0;
	private float windDirection = 0;
	private int lap = 0;
	/**
	 * -1 until set; stored in subsession_id_fk.
	 */
	private long subsessionId = -1;
	private float distance = 0;
	private int partialPauseTot = 0;
	private int partialPausePre = 0;
	private int partialPausePost = 0;
	/**
	 * null means no sensor data and is stored as a NULL BLOB.
	 */
	private TDSensor.SensorDataSet sensorDataSet = null;
	
	/**
	 * createSessionSample passes an empty provider name. Every training value starts at the field
	 * defaults above until its setter runs.
	 */
	public TDTrainerLocation(String provider) {
		super(provider);
	}
	
	/**
	 * Copies the fix's position, time and other Location values through super(location), then sets
	 * the training values. Cadence is not a parameter, so it stays 0, and id stays -1 until their
	 * setters run.
	 */
	public TDTrainerLocation(Location location, long timeRelative, float calories, int heartrate,
			float slope, float temperature, long sessionId, float power, float energyTot,
			float windPower, float windDirection, int lap, long subsessionId, float distance,
			int partialPauseTot, int partialPausePre, int partialPausePost,
			TDSensor.SensorDataSet sensorDataSet) {
		super(location);
		this.timeRelative = timeRelative;
		this.calories = calories;
		this.heartrate = heartrate;
		this.slope = slope;
		this.temperature = temperature;
		this.sessionId = sessionId;
		this.power = power;
		this.energyTot = energyTot;
		this.windPower = windPower;
		this.windDirection = windDirection;
		this.lap = lap;
		this.subsessionId = subsessionId;
		this.distance = distance;
		this.partialPauseTot = partialPauseTot;
		this.partialPausePre = partialPausePre;
		this.partialPausePost = partialPausePost;
		this.sensorDataSet = sensorDataSet;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getTimeRelative() {
		return timeRelative;
	}
	public void setTimeRelative(long timeRelative) {
		this.timeRelative = timeRelative;
	}
	public float getCalories() {
		return calories;
	}
	public void setCalories(float calories) {
		this.calories = calories;
	}
	public int getHeartrate() {
		return heartrate;
	}
	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}
	public float getSlope() {
		return slope;
	}
	public void setSlope(float slope) {
		this.slope = slope;
	}
	public int getCadence() {
		return cadence;
	}
	public void setCadence(int cadence) {
		this.cadence = cadence;
	}
	public float getTemperature() {
		return temperature;
	}
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public float getPower() {
		return power;
	}
	public void setPower(float power) {
		this.power = power;
	}
	public float getEnergyTot() {
		return energyTot;
	}
	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}
	public float getWindPower() {
		return windPower;
	}
	public void setWindPower(float windPower) {
		this.windPower = windPower;
	}
	public float getWindDirection() {
		return windDirection;
	}
	public void setWindDirection(float windDirection) {
		this.windDirection = windDirection;
	}
	public int getLap() {
		return lap;
	}
	public void setLap(int lap) {
		this.lap = lap;
	}
	public long getSubsessionId() {
		return subsessionId;
	}
	public void setSubsessionId(long subsessionId) {
		this.subsessionId = subsessionId;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public int getPartialPauseTot() {
		return partialPauseTot;
	}
	public void setPartialPauseTot(int partialPauseTot) {
		this.partialPauseTot = partialPauseTot;
	}
	public int getPartialPausePre() {
		return partialPausePre;
	}
	public void setPartialPausePre(int partialPausePre) {
		this.partialPausePre = partialPausePre;
	}
	public int getPartialPausePost() {
		return partialPausePost;
	}
	public void setPartialPausePost(int partialPausePost) {
		this.partialPausePost = partialPausePost;
	}
	public TDSensor.SensorDataSet getSensorDataSet() {
		return sensorDataSet;
	}
	public void setSensorDataSet(TDSensor.SensorDataSet sensorDataSet) {
		this.sensorDataSet = sensorDataSet;
	}
}
