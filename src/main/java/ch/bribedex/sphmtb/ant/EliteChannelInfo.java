/*
 * Holds one channel's device number and master flag, an 8-byte buffer for its latest broadcast
 * payload, and an error flag with a message that die sets.
 */
package ch.bribedex.sphmtb.ant;

/**
 * What the trainer channel last received, or why it failed.
 */
public class EliteChannelInfo {

	public final int deviceNumber;
	public final boolean isMaster;
	public byte[] broadcastData = new byte[8];
	public boolean error;
	private String errorString;

	public EliteChannelInfo(int deviceNumber, boolean isMaster) {
		this.deviceNumber = deviceNumber;
		this.isMaster = isMaster;
	}

	public void die(String errorString) {
		error = true;
		this.errorString = errorString;
	}

	public String getErrorString() {
		return errorString;
	}
}
