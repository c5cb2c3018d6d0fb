/*
 * Carries one test: remote and local ids, byte codes for type, mode and location, the sample
 * layout values, three timestamps, the equipment reference, a readonly flag and the nested list of
 * TestSampleRest samples. Each TestSampleRest holds one sample's heart rate, lactic acid, index,
 * value and step. Every member is a plain accessor pair, and nothing is derived or validated, so
 * samplesCount is not tied to the size of the sample list.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Test item with its samples; equipment_id is a remote id.
 */
public class TestRest {

	private long remoteId;
	private long localId;
	/**
	 * The testType, testMode and testLocation fields are signed bytes, so each code must lie
	 * between -128 and 127.
	 */
	private byte testType;
	private byte testMode;
	private byte testLocation;
	/**
	 * The sample count, duration, increment and offset are stored independently; nothing
	 * recomputes one of them from another or from testSampleRests.
	 */
	private int samplesCount;
	private int samplesDuration;
	private float samplesIncrement;
	private float samplesOffset;
	/**
	 * The three timestamps are kept as given; no order, such as start before stop, is enforced.
	 */
	private long startTimestamp;
	private long stopTimestamp;
	private long createTimestamp;
	private long equipmentId;
	/**
	 * The readonly flag is an int rather than a boolean, so any int is accepted, not just 0 or 1.
	 */
	private int readonly;
	/**
	 * The sample list starts null and is held and returned by reference, so a caller that changes
	 * the returned list changes this object.
	 */
	private List<TestRest.TestSampleRest> testSampleRests;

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
	public byte getTestLocation() {
		return testLocation;
	}
	public void setTestLocation(byte testLocation) {
		this.testLocation = testLocation;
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
	public float getSamplesOffset() {
		return samplesOffset;
	}
	public void setSamplesOffset(float samplesOffset) {
		this.samplesOffset = samplesOffset;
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
	public long getCreateTimestamp() {
		return createTimestamp;
	}
	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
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
	public List<TestRest.TestSampleRest> getTestSampleRests() {
		return testSampleRests;
	}
	public void setTestSampleRests(List<TestRest.TestSampleRest> testSampleRests) {
		this.testSampleRests = testSampleRests;
	}

	/**
	 * One test sample.
	 */
	public static class TestSampleRest {

		/**
		 * The sample fields are primitives, so a value that is never set reads as 0 rather than
		 * null.
		 */
		private int heartrate;
		private float lacticAcid;
		/**
		 * The sampleIndex is stored for each sample; the order of the list is never checked
		 * against it.
		 */
		private int sampleIndex;
		private float sampleValue;
		private float sampleStep;

		public int getHeartrate() {
			return heartrate;
		}
		public void setHeartrate(int heartrate) {
			this.heartrate = heartrate;
		}
		public float getLacticAcid() {
			return lacticAcid;
		}
		public void setLacticAcid(float lacticAcid) {
			this.lacticAcid = lacticAcid;
		}
		public int getSampleIndex() {
			return sampleIndex;
		}
		public void setSampleIndex(int sampleIndex) {
			this.sampleIndex = sampleIndex;
		}
		public float getSampleValue() {
			return sampleValue;
		}
		public void setSampleValue(float sampleValue) {
			this.sampleValue = sampleValue;
		}
		public float getSampleStep() {
			return sampleStep;
		}
		public void setSampleStep(float sampleStep) {
			this.sampleStep = sampleStep;
		}
	}
}
