/*
 * Holds one row of the testsamples table as plain fields with getters and setters; the fields
 * follow TestSamplesColumns.COLUMNS in order, from id to sampleStep.
 */
package ch.bribedex.sphmtb.content;

/**
 * Row of the testsamples table; testId is stored in test_id_fk.
 */
public class TestSample {
	/**
	 * id and testId start at -1 and the value fields at 0, so a new sample carries testId -1 until
	 * setTestId sets it.
	 */
	private long id = -1;
	private int heartrate = 0;
	private float lacticAcid = 0;
	/**
	 * sampleIndex is an int, stored in the INTEGER sample_index column, while the interval, value
	 * and step fields are floats.
	 */
	private int sampleIndex = 0;
	private float sampleInterval = 0;
	private float sampleValue = 0;
	private long testId = -1;
	private float sampleStep = 0;
	
	public TestSample() { }
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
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
	public float getSampleInterval() {
		return sampleInterval;
	}
	public void setSampleInterval(float sampleInterval) {
		this.sampleInterval = sampleInterval;
	}
	public float getSampleValue() {
		return sampleValue;
	}
	public void setSampleValue(float sampleValue) {
		this.sampleValue = sampleValue;
	}
	public long getTestId() {
		return testId;
	}
	public void setTestId(long testId) {
		this.testId = testId;
	}
	public float getSampleStep() {
		return sampleStep;
	}
	public void setSampleStep(float sampleStep) {
		this.sampleStep = sampleStep;
	}
}
