package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.TestListRest;
import ch.bribedex.sphmtb.io.rest.model.TestResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Tests of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface TestResource {

	@Get("json")
	TestResponse download();

	@Post("json")
	UploadAllResponse upload(TestListRest tests);

	@Delete("json")
	UploadAllResponse delete();
}
