package ch.bribedex.sphmtb.io.rest.model;

/**
 * Local id sent with an item and the remote id the server gave it; success is the text "true" or "false".
 */
public class IdsLocalRemoteRest {

	private long localId;
	private long remoteId;
	private String success;

	public long getLocalId() {
		return localId;
	}
	public void setLocalId(long localId) {
		this.localId = localId;
	}
	public long getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}
	public String getSuccess() {
		return success;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
}
