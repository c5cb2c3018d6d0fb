/*
 * Plain holder for one paths row: one private field per column with a getter and setter, no
 * validation, and isInSync, which derives the sync state from rid and syncTime. Field types follow
 * PathsColumns.COLUMN_TYPES, with long for the id and time columns, int for the other INTEGER
 * columns such as counts, vote and privacy, and float for distance, speed and power.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the paths table; firstId and lastId are path point ids, -1 while unset.
 */
public class Path {
	/**
	 * -1 until the object carries a local row id.
	 */
	private long id = -1;
	/**
	 * 0, not -1, means no remote id, which is why isInSync tests rid > 0; a negative rid also
	 * counts as unsynced.
	 */
	private long rid = 0;
	/**
	 * Only the exact value -1 means unsynced; any other value, 0 included, passes isInSync's
	 * check.
	 */
	private long syncTime = -1;
	private long sessionId = -1;
	private long dataIns = 0;
	private long dataUpd = 0;
	private String name = "";
	private String description = "";
	private int elevationGain = 0;
	private int executionsCount = 0;
	private int timeMin = 0;
	private int timeAvg = 0;
	private int timeMax = 0;
	private float distanceTot = 0;
	private float speedAvg = 0;
	private float powerAvg = 0;
	private int vote = 0;
	private int sportSourceId = 0;
	private int privacy = 0;
	/**
	 * imported and toBeDeleted are ints to match their INTEGER columns.
	 */
	private int imported = 0;
	private int toBeDeleted = 0;
	private long firstId = -1;
	private long lastId = -1;
	
	public Path() { }
	
	/**
	 * Same rule as Equipment.isInSync: a remote id and a sync time are both needed.
	 */
	public boolean isInSync() {
		// A new Path has rid 0, so this is false; after setRid(42) it stays false until
		// setSyncTime gives any value other than -1.
		return rid > 0 && syncTime != -1;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getRid() {
		return rid;
	}
	/**
	 * A positive rid alone doesn't make isInSync true; syncTime must also be moved off -1.
	 */
	public void setRid(long rid) {
		this.rid = rid;
	}
	public long getSyncTime() {
		return syncTime;
	}
	/**
	 * Setting -1 returns the path to unsynced even when rid is positive.
	 */
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public long getDataIns() {
		return dataIns;
	}
	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}
	public long getDataUpd() {
		return dataUpd;
	}
	public void setDataUpd(long dataUpd) {
		this.dataUpd = dataUpd;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getElevationGain() {
		return elevationGain;
	}
	public void setElevationGain(int elevationGain) {
		this.elevationGain = elevationGain;
	}
	public int getExecutionsCount() {
		return executionsCount;
	}
	public void setExecutionsCount(int executionsCount) {
		this.executionsCount = executionsCount;
	}
	public int getTimeMin() {
		return timeMin;
	}
	public void setTimeMin(int timeMin) {
		this.timeMin = timeMin;
	}
	public int getTimeAvg() {
		return timeAvg;
	}
	public void setTimeAvg(int timeAvg) {
		this.timeAvg = timeAvg;
	}
	public int getTimeMax() {
		return timeMax;
	}
	public void setTimeMax(int timeMax) {
		this.timeMax = timeMax;
	}
	public float getDistanceTot() {
		return distanceTot;
	}
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}
	public float getSpeedAvg() {
		return speedAvg;
	}
	public void setSpeedAvg(float speedAvg) {
		this.speedAvg = speedAvg;
	}
	public float getPowerAvg() {
		return powerAvg;
	}
	public void setPowerAvg(float powerAvg) {
		this.powerAvg = powerAvg;
	}
	public int getVote() {
		return vote;
	}
	public void setVote(int vote) {
		this.vote = vote;
	}
	public int getSportSourceId() {
		return sportSourceId;
	}
	public void setSportSourceId(int sportSourceId) {
		this.sportSourceId = sportSourceId;
	}
	public int getPrivacy() {
		return privacy;
	}
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}
	public int getImported() {
		return imported;
	}
	public void setImported(int imported) {
		this.imported = imported;
	}
	public int getToBeDeleted() {
		return toBeDeleted;
	}
	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}
	public long getFirstId() {
		return firstId;
	}
	/**
	 * Neither this nor setLastId checks the id against the other or against the pathpoints table.
	 */
	public void setFirstId(long firstId) {
		this.firstId = firstId;
	}
	public long getLastId() {
		return lastId;
	}
	public void setLastId(long lastId) {
		this.lastId = lastId;
	}
}
