package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.PathListRest;
import ch.bribedex.sphmtb.io.rest.model.PathResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Paths of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface PathResource {

	@Get("json")
	PathResponse download();

	@Post("json")
	UploadAllResponse upload(PathListRest paths);

	@Delete("json")
	UploadAllResponse delete();
}
