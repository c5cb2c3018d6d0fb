package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.CheckUpdatesResponse;

import org.restlet.resource.Get;

/**
 * Changes on the server since a time. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface CheckUpdatesResource {

	@Get("json")
	CheckUpdatesResponse download();
}
