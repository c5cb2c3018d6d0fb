// Stand-in for DataDroid 2.x com.foxykeep.datadroid.exception.ConnectionException.
package com.foxykeep.datadroid.exception;

/**
 * Keeps a status code beside its message.
 */
public final class ConnectionException extends Exception {

	private final int mStatusCode;

	public ConnectionException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
