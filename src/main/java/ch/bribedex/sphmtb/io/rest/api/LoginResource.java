package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.LoginResponse;

import org.restlet.resource.Get;

/**
 * Login of the account given by the Basic credentials. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface LoginResource {

	@Get("json")
	LoginResponse login();
}
