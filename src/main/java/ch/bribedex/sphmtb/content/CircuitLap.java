/*
 * Holds one lap of a circuit session (its counter, time and owning session id) and can travel
 * between Android components as a Parcelable, read back field by field in the order it was
 * written.
 */
package ch.bribedex.sphmtb.content;

import android.os.Parcel;
import android.os.Parcelable;

public class CircuitLap implements Parcelable {
	/**
	 * Stays -1 until setId assigns a value, and a parcel carries that -1 unchanged.
	 */
	private long id = -1;
	private int lapCounter = 0;
	private int lapTime = 0;
	private long sessionId = 0;
	
	public CircuitLap() { }
	
	public CircuitLap(int lapCounter, long sessionId) {
		this.lapCounter = lapCounter;
		this.sessionId = sessionId;
	}
	
	public static final Creator<CircuitLap> CREATOR = new Creator<CircuitLap>() {
		public CircuitLap createFromParcel(Parcel source) {
			return new CircuitLap(source);
		}

		public CircuitLap[] newArray(int size) {
			return new CircuitLap[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes: long, int, int, long. Changing one side
	 * without the other shifts every later field.
	 */
	private CircuitLap(Parcel source) {
		id = source.readLong();
		lapCounter = source.readInt();
		lapTime = source.readInt();
		sessionId = source.readLong();
	}	
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(lapCounter);
		dest.writeInt(lapTime);
		dest.writeLong(sessionId);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getLapCounter() {
		return lapCounter;
	}
	public void setLapCounter(int lapCounter) {
		this.lapCounter = lapCounter;
	}
	public int getLapTime() {
		return lapTime;
	}
	public void setLapTime(int lapTime) {
		this.lapTime = lapTime;
	}
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}
