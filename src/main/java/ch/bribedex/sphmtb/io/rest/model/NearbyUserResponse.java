/*
 * Adds the users near a position to the shared reply envelope; the list is held by reference and
 * is null if absent.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the NearbyUser items.
 */
public class NearbyUserResponse extends BaseResponse {

	private List<NearbyUserRest> nearbyUsers;

	public List<NearbyUserRest> getNearbyUsers() {
		return nearbyUsers;
	}
	public void setNearbyUsers(List<NearbyUserRest> nearbyUsers) {
		this.nearbyUsers = nearbyUsers;
	}
}
