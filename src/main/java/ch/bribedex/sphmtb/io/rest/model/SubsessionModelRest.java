/*
 * Carries one subsession model: a remote id and a local id side by side, a name and description,
 * an int type code, two float min/max pairs, a duration and a status. Every member is a plain
 * accessor pair.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Subsession model item.
 */
public class SubsessionModelRest {

	/**
	 * Both ids are primitive longs, so an id that is never set reads as 0, not null.
	 */
	private long remoteId;
	private long localId;
	private String name;
	private String description;
	private int subsessionType;
	/**
	 * The min and max values are stored as given; nothing here checks that a min does not exceed
	 * its max, for either the plain pair or the Bis pair.
	 */
	private float subsessionValueMin;
	private float subsessionValueMax;
	private float subsessionValueBisMin;
	private float subsessionValueBisMax;
	/**
	 * The duration and status are raw ints with no range check and no meaning attached in this
	 * class.
	 */
	private int duration;
	private int status;

	public long getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}
	public long getLocalId() {
		return localId;
	}
	public void setLocalId(long localId) {
		this.localId = localId;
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
}
