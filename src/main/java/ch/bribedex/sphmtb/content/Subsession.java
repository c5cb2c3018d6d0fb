/*
 * Plain mutable holder for one sessionsubsessions row, whose accessors only read or assign. It
 * shares subsessionModelId, name, description, subsessionType, the four float bounds and position
 * with SessionModelSubsession, using the same names and types, so those values can be copied
 * across one to one. It splits the single duration into an expected and a real one, and adds
 * userId, sessionId and a firstId/lastId pair.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the sessionsubsessions table; firstId and lastId are session sample ids, -1 while unset.
 */
public class Subsession {
	private long id = -1;
	private long rid = 0;
	private long userId = 0;
	/**
	 * sessionId and subsessionModelId default to -1, so a new instance points at no session and no
	 * subsession model until they are set. userId and rid start at 0.
	 */
	private long sessionId = -1;
	private long subsessionModelId = -1;
	private String name = "";
	private String description = "";
	private int subsessionType = 0;
	private float subsessionValueMin = 0;
	private float subsessionValueMax = 0;
	private float subsessionValueBisMin = 0;
	private float subsessionValueBisMax = 0;
	/**
	 * durationExpected and durationReal are separate ints, and nothing here derives one from the
	 * other or from the sample id range.
	 */
	private int durationExpected = 0;
	private int durationReal = 0;
	private int position = 0;
	/**
	 * Nothing ties firstId to lastId. A caller may set lastId alone and leave firstId at -1, so
	 * readers must handle either value being unset.
	 */
	private long firstId = -1;
	private long lastId = -1;
	
	public Subsession() { }
	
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
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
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
	public int getDurationExpected() {
		return durationExpected;
	}
	public void setDurationExpected(int durationExpected) {
		this.durationExpected = durationExpected;
	}
	public int getDurationReal() {
		return durationReal;
	}
	public void setDurationReal(int durationReal) {
		this.durationReal = durationReal;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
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
