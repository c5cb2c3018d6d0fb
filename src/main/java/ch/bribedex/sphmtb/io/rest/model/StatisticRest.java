/*
 * Holds the aggregate values for one statistic type: a session count, a total and a maximum for
 * time, float totals for distance, calories and energy, and a distance maximum. Each field is read
 * and written only through its accessor pair, and no value is derived or checked here.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Totals of one statistic type.
 */
public class StatisticRest {

	/**
	 * The type is a free String key; nothing here restricts its values or stops two items from
	 * sharing one.
	 */
	private String type;
	private int sessionCount;
	private long timeTotal;
	private long timeMax;
	private float distanceTot;
	private float caloriesTot;
	private float energyTot;
	private float distanceMax;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getSessionCount() {
		return sessionCount;
	}
	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}
	public long getTimeTotal() {
		return timeTotal;
	}
	public void setTimeTotal(long timeTotal) {
		this.timeTotal = timeTotal;
	}
	public long getTimeMax() {
		return timeMax;
	}
	public void setTimeMax(long timeMax) {
		this.timeMax = timeMax;
	}
	public float getDistanceTot() {
		return distanceTot;
	}
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}
	public float getCaloriesTot() {
		return caloriesTot;
	}
	public void setCaloriesTot(float caloriesTot) {
		this.caloriesTot = caloriesTot;
	}
	public float getEnergyTot() {
		return energyTot;
	}
	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}
	public float getDistanceMax() {
		return distanceMax;
	}
	public void setDistanceMax(float distanceMax) {
		this.distanceMax = distanceMax;
	}
}
