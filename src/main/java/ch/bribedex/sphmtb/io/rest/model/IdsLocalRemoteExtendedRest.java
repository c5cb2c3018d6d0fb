package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Id pair of a session with the id pairs of its subsessions.
 */
public class IdsLocalRemoteExtendedRest extends IdsLocalRemoteRest {

	private List<IdsLocalRemoteRest> subsessionIds;

	public List<IdsLocalRemoteRest> getSubsessionIds() {
		return subsessionIds;
	}
	public void setSubsessionIds(List<IdsLocalRemoteRest> subsessionIds) {
		this.subsessionIds = subsessionIds;
	}
}
