/*
 * Request body that holds the SubsessionModelRest items sent for upload; the list starts null and
 * is stored and returned by reference, with no check.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the SubsessionModel items to store.
 */
public class SubsessionModelListRest {

	private List<SubsessionModelRest> subsessionModelRests;

	public List<SubsessionModelRest> getSubsessionModelRests() {
		return subsessionModelRests;
	}
	public void setSubsessionModelRests(List<SubsessionModelRest> subsessionModelRests) {
		this.subsessionModelRests = subsessionModelRests;
	}
}
