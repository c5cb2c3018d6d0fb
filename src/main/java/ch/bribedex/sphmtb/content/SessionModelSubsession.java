/*
 * Plain mutable holder for one sessionmodelsubsessions row, with fields in the same order as
 * SessionModelSubsessionsColumns.COLUMNS. Java types follow COLUMN_TYPES: long for LONG, int for
 * INT, float for FLOAT and String for STRING. Accessors perform no validation, so rules such as a
 * minimum not exceeding its maximum are left to callers.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the sessionmodelsubsessions table. sessionModelId is stored in the session_id column.
 */
public class SessionModelSubsession {
	private long id = -1;
	private long rid = 0;
	private long synctime = -1;
	/**
	 * Defaults to SessionModel.NO_SESSION_MODEL, so a new instance refers to no model until
	 * setSessionModelId runs.
	 */
	private long sessionModelId = SessionModel.NO_SESSION_MODEL;
	private long subsessionModelId = -1;
	private String name = "";
	private String description = "";
	private int subsessionType = 0;
	/**
	 * The two min/max pairs are floats kept in FLOAT columns. All four default to 0, so an unset
	 * range reads as 0 to 0.
	 */
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	private int duration = 0;
	/**
	 * Position is a plain int with no uniqueness check. The table's DEFAULT_SORT_ORDER sorts by
	 * _id, not by position, so callers wanting position order must sort on this column themselves.
	 */
	private int position = 0;
	/**
	 * adding and removing are ints in INTEGER columns and default to 0. Nothing here restricts
	 * their values.
	 */
	private int adding = 0;
	private int removing = 0;
	
	public SessionModelSubsession() { }
	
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
	public long getSessionModelId() {
		return sessionModelId;
	}
	public void setSessionModelId(long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}
	public long getSubsessionModelId() {
		return subsessionModelId;
	}
	public void setSubsessionModelId(long subsessionModelId) {
		this.subsessionModelId = subsessionModelId;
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
	public int getSubsessionType() {
		return subsessionType;
	}
	public void setSubsessionType(int subsessionType) {
		this.subsessionType = subsessionType;
	}
	public float getSubsessionValueMin() {
		return subsessionValueMin;
	}
	public void setSubsessionValueMin(float subsessionValueMin) {
		this.subsessionValueMin = subsessionValueMin;
	}
	public float getSubsessionValueMax() {
		return subsessionValueMax;
	}
	public void setSubsessionValueMax(float subsessionValueMax) {
		this.subsessionValueMax = subsessionValueMax;
	}
	public float getSubsessionValueBisMin() {
		return subsessionValueBisMin;
	}
	public void setSubsessionValueBisMin(float subsessionValueBisMin) {
		this.subsessionValueBisMin = subsessionValueBisMin;
	}
	public float getSubsessionValueBisMax() {
		return subsessionValueBisMax;
	}
	public void setSubsessionValueBisMax(float subsessionValueBisMax) {
		this.subsessionValueBisMax = subsessionValueBisMax;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getAdding() {
		return adding;
	}
	public void setAdding(int adding) {
		this.adding = adding;
	}
	public int getRemoving() {
		return removing;
	}
	public void setRemoving(int removing) {
		this.removing = removing;
	}
}
