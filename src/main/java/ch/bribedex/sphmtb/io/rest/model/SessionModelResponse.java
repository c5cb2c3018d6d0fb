/*
 * Adds the downloaded SessionModel items to the shared reply envelope; the list is held by
 * reference and is null when absent.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the SessionModel items.
 */
public class SessionModelResponse extends BaseResponse {

	private List<SessionModelRest> sessionModels;

	public List<SessionModelRest> getSessionModels() {
		return sessionModels;
	}
	public void setSessionModels(List<SessionModelRest> sessionModels) {
		this.sessionModels = sessionModels;
	}
}
