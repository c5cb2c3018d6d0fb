// Stand-in for Restlet's org.restlet.data.ChallengeResponse (credentials sent with a request).
package org.restlet.data;

/**
 * Holds credentials; getSecret builds a new char array on each call.
 */
public final class ChallengeResponse {

	private final ChallengeScheme scheme;
	private final String identifier;
	private final String secret;

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret) {
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	public ChallengeScheme getScheme() {
		return scheme;
	}

	public String getIdentifier() {
		return identifier;
	}

	public char[] getSecret() {
		return secret.toCharArray();
	}
}
