/*
 * Pairs a downloaded list of SubsessionModelRest items with the BaseResponse fields; the list is
 * kept as given and stays null until set.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the SubsessionModel items.
 */
public class SubsessionModelResponse extends BaseResponse {

	private List<SubsessionModelRest> subsessionModels;

	public List<SubsessionModelRest> getSubsessionModels() {
		return subsessionModels;
	}
	public void setSubsessionModels(List<SubsessionModelRest> subsessionModels) {
		this.subsessionModels = subsessionModels;
	}
}
