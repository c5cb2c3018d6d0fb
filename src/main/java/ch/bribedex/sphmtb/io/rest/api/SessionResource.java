package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.SessionListRest;
import ch.bribedex.sphmtb.io.rest.model.SessionResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllExtendedResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Sessions of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface SessionResource {

	@Get("json")
	SessionResponse download();

	@Post("json")
	UploadAllExtendedResponse upload(SessionListRest sessions);

	@Delete("json")
	UploadAllResponse delete();
}
