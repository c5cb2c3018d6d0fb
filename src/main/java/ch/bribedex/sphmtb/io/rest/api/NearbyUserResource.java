package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.NearbyUserResponse;

import org.restlet.resource.Get;

/**
 * Users near a position. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface NearbyUserResource {

	@Get("json")
	NearbyUserResponse download();
}
