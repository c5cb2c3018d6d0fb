/*
 * Holds one nearby user's summary as plain properties, with no checks.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Another user near the given position; last_training in epoch seconds.
 */
public class NearbyUserRest {

	private long rid;
	private String name;
	private String surname;
	/**
	 * The getter returns the stored array itself, so writes to it change this object; it is null
	 * if never set.
	 */
	private int[] sports;
	private int levelMax;
	/**
	 * Subtract it from the reply's server timestamp, which is also in epoch seconds, to get the
	 * gap: 1000000 minus 996400 gives 3600 s, one hour.
	 */
	private long lastTraining;

	public long getRid() {
		return rid;
	}
	public void setRid(long rid) {
		this.rid = rid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public int[] getSports() {
		return sports;
	}
	public void setSports(int[] sports) {
		this.sports = sports;
	}
	public int getLevelMax() {
		return levelMax;
	}
	public void setLevelMax(int levelMax) {
		this.levelMax = levelMax;
	}
	public long getLastTraining() {
		return lastTraining;
	}
	public void setLastTraining(long lastTraining) {
		this.lastTraining = lastTraining;
	}
}
