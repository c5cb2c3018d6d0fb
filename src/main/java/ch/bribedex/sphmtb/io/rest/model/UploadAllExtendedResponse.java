package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Reply to a session upload: id pairs with the subsession id pairs of each session.
 */
public class UploadAllExtendedResponse extends BaseResponse {

	private List<IdsLocalRemoteExtendedRest> ids;

	public List<IdsLocalRemoteExtendedRest> getIds() {
		return ids;
	}
	public void setIds(List<IdsLocalRemoteExtendedRest> ids) {
		this.ids = ids;
	}
}
