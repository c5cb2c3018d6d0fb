package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.StatisticResponse;

import org.restlet.resource.Get;

/**
 * Statistics of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface StatisticResource {

	@Get("json")
	StatisticResponse download();
}
