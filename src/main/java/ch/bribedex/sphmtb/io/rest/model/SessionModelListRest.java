/*
 * Wraps the SessionModel items for upload; the list is held by reference and stays null until set.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the SessionModel items to store.
 */
public class SessionModelListRest {

	private List<SessionModelRest> sessionModelRests;

	public List<SessionModelRest> getSessionModelRests() {
		return sessionModelRests;
	}
	public void setSessionModelRests(List<SessionModelRest> sessionModelRests) {
		this.sessionModelRests = sessionModelRests;
	}
}
