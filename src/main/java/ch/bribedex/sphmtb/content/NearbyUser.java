/*
 * Plain holder for one nearbyusers row, with a getter and setter per column and no checks on the
 * values passed in. Strings start empty, so an object not yet filled returns empty strings rather
 * than null.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the nearbyusers table.
 */
public class NearbyUser {
	/**
	 * -1 marks an object with no local row id yet; rid uses 0 for its unset value instead.
	 */
	private long id = -1;
	private long rid = 0;
	private String name = "";
	private String surname = "";
	private String sportIds = "";
	private int userLevel = 0;
	private String lastUsage = "";
	
	public NearbyUser() { }
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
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
	public String getSportIds() {
		return sportIds;
	}
	public void setSportIds(String sportIds) {
		this.sportIds = sportIds;
	}
	public int getUserLevel() {
		return userLevel;
	}
	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}
	public String getLastUsage() {
		return lastUsage;
	}
	public void setLastUsage(String lastUsage) {
		this.lastUsage = lastUsage;
	}
}
