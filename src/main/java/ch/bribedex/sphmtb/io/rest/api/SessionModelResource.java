package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.SessionModelListRest;
import ch.bribedex.sphmtb.io.rest.model.SessionModelResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Session models of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface SessionModelResource {

	@Get("json")
	SessionModelResponse download();

	@Post("json")
	UploadAllResponse upload(SessionModelListRest sessionModels);

	@Delete("json")
	UploadAllResponse delete();
}
