// Stand-in for Restlet's org.restlet.data.ChallengeScheme (only HTTP Basic).
package org.restlet.data;

public final class ChallengeScheme {

	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme();

	private ChallengeScheme() {
	}
}
