/*
 * Holds one Equipment item as plain properties read and written through getter and setter pairs,
 * with no checks and no derived values. Every number is a primitive, so a value the sender leaves
 * out reads as 0, and for the two test ids that is the same as none.
 */
package ch.bribedex.sphmtb.io.rest.model;

/**
 * Equipment item; test ids are remote ids (0 = none).
 */
public class EquipmentRest {

	/**
	 * Stays 0 when no value is set, because a primitive long cannot be null.
	 */
	private long remoteId;
	/**
	 * The client's own id; per the id-pair reply, the server returns it next to the remote id it
	 * gives the item, which is how the two are matched.
	 */
	private long localId;
	private String name;
	private long dataIns;
	private long dataCalc;
	/**
	 * Both test ids hold remote ids; 0 for either means no test is linked, so look one up only
	 * when it is nonzero.
	 */
	private long testIndoorId;
	private long testOutdoorId;
	private int clothingId;
	private int toolCategoryId;
	private float toolWeight;
	private float ka;
	private float cr;
	private int available;
	private int defaultChoice;
	/**
	 * Free text carried as it is; nothing here parses it.
	 */
	private String additionalParams;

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
	public long getDataIns() {
		return dataIns;
	}
	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}
	public long getDataCalc() {
		return dataCalc;
	}
	public void setDataCalc(long dataCalc) {
		this.dataCalc = dataCalc;
	}
	public long getTestIndoorId() {
		return testIndoorId;
	}
	public void setTestIndoorId(long testIndoorId) {
		this.testIndoorId = testIndoorId;
	}
	public long getTestOutdoorId() {
		return testOutdoorId;
	}
	public void setTestOutdoorId(long testOutdoorId) {
		this.testOutdoorId = testOutdoorId;
	}
	public int getClothingId() {
		return clothingId;
	}
	public void setClothingId(int clothingId) {
		this.clothingId = clothingId;
	}
	public int getToolCategoryId() {
		return toolCategoryId;
	}
	public void setToolCategoryId(int toolCategoryId) {
		this.toolCategoryId = toolCategoryId;
	}
	public float getToolWeight() {
		return toolWeight;
	}
	public void setToolWeight(float toolWeight) {
		this.toolWeight = toolWeight;
	}
	public float getKa() {
		return ka;
	}
	public void setKa(float ka) {
		this.ka = ka;
	}
	public float getCr() {
		return cr;
	}
	public void setCr(float cr) {
		this.cr = cr;
	}
	public int getAvailable() {
		return available;
	}
	public void setAvailable(int available) {
		this.available = available;
	}
	public int getDefaultChoice() {
		return defaultChoice;
	}
	public void setDefaultChoice(int defaultChoice) {
		this.defaultChoice = defaultChoice;
	}
	public String getAdditionalParams() {
		return additionalParams;
	}
	public void setAdditionalParams(String additionalParams) {
		this.additionalParams = additionalParams;
	}
}
