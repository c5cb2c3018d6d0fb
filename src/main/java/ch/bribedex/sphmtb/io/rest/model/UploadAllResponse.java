package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Reply to an upload or a delete: one id pair per item sent.
 */
public class UploadAllResponse extends BaseResponse {

	private List<IdsLocalRemoteRest> ids;

	public List<IdsLocalRemoteRest> getIds() {
		return ids;
	}
	public void setIds(List<IdsLocalRemoteRest> ids) {
		this.ids = ids;
	}
}
