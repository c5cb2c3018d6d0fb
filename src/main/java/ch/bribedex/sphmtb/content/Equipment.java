/*
 * Holds one equipment record as plain fields with getters and setters, and can be passed between
 * Android components as a Parcelable. The private Parcel constructor and writeToParcel must keep
 * the same sixteen fields in the same order and types. isInSync derives a sync flag from rid and
 * syncTime.
 */
package ch.bribedex.sphmtb.content;

import android.os.Parcel;
import android.os.Parcelable;

public final class Equipment implements Parcelable {
	public static final int DEACTIVATED = -1;
	public static final int REMOVED = -2;
	
	public static final int EMPTY = 0;
	public static final int INITIALIZED = 1;
	public static final int COMPLETE = 2;
	
	/**
	 * UNDEF_ID has the same value, -1, that a new instance holds in id.
	 */
	public static final int UNDEF_ID = -1;
	public static final int DEFAULT_ID = -2;
	
	public static final int DEFAULT_RID = -1;
	
	public static final int EQUIPMENTS_SPECIAL_QUANTITY = 1;	
	
	/**
	 * A new instance starts with id -1, rid 0 and syncTime -1, so isInSync starts false.
	 */
	private long id = -1;
	private long rid = 0;
	private long syncTime = -1;
	private long testIndoorId = -1;
	private long testOutdoorId = -1;
	private long dataIns = 0;
	private long dataCalc = 0;
	private String name = "";
	private int clothingId = -1;
	private int toolCategoryId = -1;
	private float toolWeight = 0;
	private float ka = 0;
	private float cr = 0;
	private int available = 0;
	private int defaultChoice = 0;
	private float wheelCirc = 0;
	
	public Equipment() { }
	
	public static final Parcelable.Creator<Equipment> CREATOR =
		new Parcelable.Creator<Equipment>() {
			public Equipment createFromParcel(Parcel source) {
				return new Equipment(source);
			}

			public Equipment[] newArray(int size) {
				return new Equipment[size];
			}
		};
	
	/**
	 * Reads seven longs, then the name string, two ints, three floats, two ints and a float,
	 * exactly the sequence writeToParcel writes. A field added to one side only misaligns every
	 * field after it.
	 */
	private Equipment(Parcel source) {
		id = source.readLong();
		rid = source.readLong();
		syncTime = source.readLong();
		testIndoorId = source.readLong();
		testOutdoorId = source.readLong();
		dataIns = source.readLong();
		dataCalc = source.readLong();
		// Parcel.readString returns null when null was written, so a name set to null survives a
		// round trip as null rather than as the empty default.
		name = source.readString();
		clothingId = source.readInt();
		toolCategoryId = source.readInt();
		toolWeight = source.readFloat();
		ka = source.readFloat();
		cr = source.readFloat();
		available = source.readInt();
		defaultChoice = source.readInt();
		wheelCirc = source.readFloat();
	}	
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(rid);
		dest.writeLong(syncTime);
		dest.writeLong(testIndoorId);
		dest.writeLong(testOutdoorId);
		dest.writeLong(dataIns);
		dest.writeLong(dataCalc);
		dest.writeString(name);
		dest.writeInt(clothingId);
		dest.writeInt(toolCategoryId);
		dest.writeFloat(toolWeight);
		dest.writeFloat(ka);
		dest.writeFloat(cr);
		dest.writeInt(available);
		dest.writeInt(defaultChoice);
		dest.writeFloat(wheelCirc);
	}
	
	/**
	 * True only when rid is positive and syncTime is anything but -1. Example: a new instance has
	 * rid 0, so false. After setRid(5) it stays false until setSyncTime gets a value other than
	 * -1, such as 0.
	 */
	public boolean isInSync() {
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
	public void setRid(long rid) {
		this.rid = rid;
	}
	public long getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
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

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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

	public float getWheelCirc() {
		return wheelCirc;
	}

	public void setWheelCirc(float wheelCirc) {
		this.wheelCirc = wheelCirc;
	}
}
