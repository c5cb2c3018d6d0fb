package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.Register;
import ch.bribedex.sphmtb.io.rest.model.RegisterResponse;

import org.restlet.resource.Post;

/**
 * Creation of a new account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface RegisterResource {

	@Post("json")
	RegisterResponse register(Register registration);
}
