package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.SubsessionModelListRest;
import ch.bribedex.sphmtb.io.rest.model.SubsessionModelResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Subsession models of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface SubsessionModelResource {

	@Get("json")
	SubsessionModelResponse download();

	@Post("json")
	UploadAllResponse upload(SubsessionModelListRest subsessionModels);

	@Delete("json")
	UploadAllResponse delete();
}
