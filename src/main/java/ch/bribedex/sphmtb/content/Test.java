/*
 * Holds one row of the tests table in memory as plain fields with getters and setters, plus a list
 * of TestSample objects for that test. Its fields follow the order of TestsColumns.COLUMNS one for
 * one, with testType standing for the test_type_id_fk column. Code that copies between a row and
 * this object can therefore walk both in the same order.
 */
package ch.bribedex.sphmtb.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the tests table; firstId and lastId are testsamples ids. testSamples is not a column.
 */
public class Test {
	/**
	 * Starts at -1, like synctime, equipmentId, firstId and lastId, while the other numeric fields
	 * start at 0; both constructors leave it at -1.
	 */
	private long id = -1;
	private long rid = 0;
	private long synctime = -1;
	private int samplesCount = 0;
	private int samplesDuration = 0;
	private float samplesIncrement = 0;
	/**
	 * testType, testMode and testLocation are bytes, so they hold -128 to 127, while their columns
	 * are typed INT_TYPE_ID in TestsColumns.COLUMN_TYPES.
	 */
	private byte testType = 0;
	private byte testMode = 0;
	private long startTimestamp = 0;
	private long stopTimestamp = 0;
	private float samplesOffset = 0;
	private long createTimestamp = 0;
	private int pauseDuration = 0;
	private byte testLocation = 0;
	private long equipmentId = -1;
	/**
	 * readonly and toBeDeleted are ints rather than booleans, matching their INTEGER columns.
	 */
	private int readonly = 0;
	private int toBeDeleted = 0;
	private long firstId = -1;
	private long lastId = -1;
	/**
	 * Each object starts with its own empty ArrayList, so a Test built by either constructor can
	 * take samples through getTestSamples().add without first calling the setter.
	 */
	private List<TestSample> testSamples = new ArrayList<TestSample>();
	
	public Test() { }
	
	/**
	 * Sets only the ten values given. id, rid, synctime, the start and stop timestamps, readonly,
	 * toBeDeleted, firstId and lastId keep their start values.
	 */
	public Test(byte testType, byte testMode, int samplesCount, int samplesDuration,
			float samplesOffset, float samplesIncrement, long createTimestamp, int pauseDuration,
			byte testLocation, long equipmentId) {
		this.testType = testType;
		this.testMode = testMode;
		this.samplesCount = samplesCount;
		this.samplesDuration = samplesDuration;
		this.samplesOffset = samplesOffset;
		this.samplesIncrement = samplesIncrement;
		this.createTimestamp = createTimestamp;
		this.pauseDuration = pauseDuration;
		this.testLocation = testLocation;
		this.equipmentId = equipmentId;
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
	public void setRid(long rid) {
		this.rid = rid;
	}
	public long getSynctime() {
		return synctime;
	}
	public void setSynctime(long synctime) {
		this.synctime = synctime;
	}
	public int getSamplesCount() {
		return samplesCount;
	}
	public void setSamplesCount(int samplesCount) {
		this.samplesCount = samplesCount;
	}
	public int getSamplesDuration() {
		return samplesDuration;
	}
	public void setSamplesDuration(int samplesDuration) {
		this.samplesDuration = samplesDuration;
	}
	public float getSamplesIncrement() {
		return samplesIncrement;
	}
	public void setSamplesIncrement(float samplesIncrement) {
		this.samplesIncrement = samplesIncrement;
	}
	public byte getTestType() {
		return testType;
	}
	public void setTestType(byte testType) {
		this.testType = testType;
	}
	public byte getTestMode() {
		return testMode;
	}
	public void setTestMode(byte testMode) {
		this.testMode = testMode;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	public long getStopTimestamp() {
		return stopTimestamp;
	}
	public void setStopTimestamp(long stopTimestamp) {
		this.stopTimestamp = stopTimestamp;
	}
	public float getSamplesOffset() {
		return samplesOffset;
	}
	public void setSamplesOffset(float samplesOffset) {
		this.samplesOffset = samplesOffset;
	}
	public long getCreateTimestamp() {
		return createTimestamp;
	}
	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
	public int getPauseDuration() {
		return pauseDuration;
	}
	public void setPauseDuration(int pauseDuration) {
		this.pauseDuration = pauseDuration;
	}
	public byte getTestLocation() {
		return testLocation;
	}
	public void setTestLocation(byte testLocation) {
		this.testLocation = testLocation;
	}
	public long getEquipmentId() {
		return equipmentId;
	}
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}
	public int getReadonly() {
		return readonly;
	}
	public void setReadonly(int readonly) {
		this.readonly = readonly;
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
	public void setFirstId(long firstId) {
		this.firstId = firstId;
	}
	public long getLastId() {
		return lastId;
	}
	public void setLastId(long lastId) {
		this.lastId = lastId;
	}
	/**
	 * Returns the held list itself, so changes the caller makes to it show up in this Test.
	 */
	public List<TestSample> getTestSamples() {
		return testSamples;
	}
	/**
	 * Stores the given reference as is; after a null argument, getTestSamples returns null.
	 */
	public void setTestSamples(List<TestSample> testSamples) {
		this.testSamples = testSamples;
	}
}
