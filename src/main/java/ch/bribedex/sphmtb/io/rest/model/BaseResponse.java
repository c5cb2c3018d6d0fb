package ch.bribedex.sphmtb.io.rest.model;

/**
 * Envelope shared by the server replies: outcome, error code (see ErrorCodes), message, item count and server time (epoch seconds).
 */
public class BaseResponse {

	private boolean success;
	private int errorCode;
	private String message;
	private int dataCount;
	private long timestamp;

	public boolean getSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getDataCount() {
		return dataCount;
	}
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
