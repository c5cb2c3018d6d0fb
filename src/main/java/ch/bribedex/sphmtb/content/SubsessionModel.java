/*
 * Holds one sessionsubsessionmodels row in memory. TDTrainerProviderUtils.createSubsessionModel
 * fills it from a cursor, and values(SubsessionModel) turns it back into column values, so each
 * field here matches a column of SubsessionModelsColumns. The field defaults describe an object
 * that is not yet stored or synced.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the sessionsubsessionmodels table.
 */
public class SubsessionModel {
	/**
	 * Stays -1 until set from a stored row's _id. values(SubsessionModel) never writes it;
	 * updateSubsessionModel uses it to address the row.
	 */
	private long id = -1;
	/**
	 * Server id. 0 means the server does not know the row, which is also what
	 * getSubsessionModelRID returns when no row matches.
	 */
	private long rid = 0;
	/**
	 * -1 marks a pending change: filter 2 selects synctime=-1, and markForDelete sets it to -1.
	 */
	private long synctime = -1;
	private String name = "";
	private String description = "";
	private int subsessionType = 0;
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	private int duration = 0;
	private int status = 0;
	/**
	 * 1 marks the row as deleted locally. Filter 5 and checkSubsessionModelNameForDuplicates skip
	 * such rows, and serverSync asks the server to delete them when rid>0.
	 */
	private int toBeDeleted = 0;
	
	public SubsessionModel() { }
	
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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getToBeDeleted() {
		return toBeDeleted;
	}
	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}
}
