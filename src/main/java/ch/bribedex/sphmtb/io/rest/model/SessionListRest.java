package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the Session items to store.
 */
public class SessionListRest {

	private List<SessionRest> sessionRests;

	public List<SessionRest> getSessionRests() {
		return sessionRests;
	}
	public void setSessionRests(List<SessionRest> sessionRests) {
		this.sessionRests = sessionRests;
	}
}
