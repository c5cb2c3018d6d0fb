// Stand-in for Restlet's org.restlet.data.Status (an HTTP status, equal by code).
package org.restlet.data;

public final class Status {

	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401);

	private final int code;

	public Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Status && ((Status) o).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		// Gives only the code, unlike Restlet, which also returns the reason phrase.
		return "HTTP " + code;
	}
}
