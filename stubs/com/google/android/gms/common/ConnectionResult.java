// Stands in for Google Play services' ConnectionResult (a host program on the phone): the status codes the app switches on.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private ConnectionResult() {
	}
}
