/*
 * Adds the downloaded Session items to the shared reply envelope; the list is null when the reply
 * omits it.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the Session items.
 */
public class SessionResponse extends BaseResponse {

	private List<SessionRest> sessions;

	public List<SessionRest> getSessions() {
		return sessions;
	}
	public void setSessions(List<SessionRest> sessions) {
		this.sessions = sessions;
	}
}
