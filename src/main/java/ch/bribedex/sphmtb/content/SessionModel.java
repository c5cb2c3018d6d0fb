/*
 * Plain mutable holder for one sessionmodels row, with one field per column of
 * SessionModelsColumns.COLUMNS. Each field's Java type follows COLUMN_TYPES: LONG codes become
 * long fields, INT codes become int, and the STRING code becomes String. The getters and setters
 * only read or assign, with no checks.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the sessionmodels table; firstId and lastId are sessionmodelsubsessions ids.
 */
public class SessionModel {
	/**
	 * Marks the absence of a model. SessionModelSubsession uses it as the default for
	 * sessionModelId, so changing it also changes that default.
	 */
	public static final long NO_SESSION_MODEL = -1;
	
	private long id = -1;
	private long rid = 0;
	private long synctime = -1;
	private long dataIns = 0;
	private String name = "";
	private int duration = 0;
	private int effortEstimation = 0;
	/**
	 * Stored in the INTEGER to_be_deleted column, so this flag is an int rather than a boolean.
	 * Nothing here limits it to 0 or 1.
	 */
	private int toBeDeleted = 0;
	private int subsessionsCount = 0;
	private long firstId = -1;
	private long lastId = -1;
	
	public SessionModel() { }
	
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
	public long getSynctime() {
		return synctime;
	}
	public void setSynctime(long synctime) {
		this.synctime = synctime;
	}
	public long getDataIns() {
		return dataIns;
	}
	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getEffortEstimation() {
		return effortEstimation;
	}
	public void setEffortEstimation(int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}
	public int getToBeDeleted() {
		return toBeDeleted;
	}
	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}
	public int getSubsessionsCount() {
		return subsessionsCount;
	}
	public void setSubsessionsCount(int subsessionsCount) {
		this.subsessionsCount = subsessionsCount;
	}
	public long getFirstId() {
		return firstId;
	}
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
