/*
 * Plain mutable holder for one statistics row, with one field per StatisticsColumns column and
 * matching types. LONG codes become long, session_count becomes int, the distance, calorie and
 * energy values become float, and type is a String.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the statistics table, one per type.
 */
public class Statistic {
	/**
	 * There is no rid field, matching the statistics table, which has no rid column either.
	 */
	private long id = -1;
	private long syncTime = -1;
	/**
	 * The one-row-per-type rule refers to this value. The SQL declares no UNIQUE constraint on it,
	 * so whoever writes rows must keep that rule.
	 */
	private String type = "";
	private int sessionCount = 0;
	private long timeTotal = 0;
	private float distanceTot = 0;
	private float caloriesTot = 0;
	private float energyTot = 0;
	private long timeMax = 0;
	private float distanceMax = 0;
	
	public Statistic() { }
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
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
	public long getTimeMax() {
		return timeMax;
	}
	public void setTimeMax(long timeMax) {
		this.timeMax = timeMax;
	}
	public float getDistanceMax() {
		return distanceMax;
	}
	public void setDistanceMax(float distanceMax) {
		this.distanceMax = distanceMax;
	}
}
