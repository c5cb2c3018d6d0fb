package ch.bribedex.sphmtb.io.rest.api;

import ch.bribedex.sphmtb.io.rest.model.EquipmentListRest;
import ch.bribedex.sphmtb.io.rest.model.EquipmentResponse;
import ch.bribedex.sphmtb.io.rest.model.UploadAllResponse;

import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * Equipment of the account (list, single item, upload, delete). The whole address, ids and filters included, is given to the ClientResource.
 */
public interface EquipmentResource {

	@Get("json")
	EquipmentResponse download();

	@Post("json")
	UploadAllResponse upload(EquipmentListRest equipments);

	@Delete("json")
	UploadAllResponse delete();
}
