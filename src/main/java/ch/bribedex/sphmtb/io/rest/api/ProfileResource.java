package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.ProfileDownloadResponse;
import ch.bribedex.sphmtb.io.rest.model.ProfileReduced;
import ch.bribedex.sphmtb.io.rest.model.ProfileUploadResponse;

import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Profile of the account. The whole address, ids and filters included, is given to the ClientResource.
 */
public interface ProfileResource {

	@Get("json")
	ProfileDownloadResponse download();

	@Post("json")
	ProfileUploadResponse upload(ProfileReduced profile);
}
