package ch.bribedex.sphmtb.io.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Reply to the update check: per data type, the remote ids changed and deleted since the given time.
 */
public class CheckUpdatesResponse extends BaseResponse {

	private List<CheckUpdatesResponse.ServerUpdates> serverUpdates;

	public List<CheckUpdatesResponse.ServerUpdates> getServerUpdates() {
		return serverUpdates;
	}
	public void setServerUpdates(List<CheckUpdatesResponse.ServerUpdates> serverUpdates) {
		this.serverUpdates = serverUpdates;
	}

	/**
	 * Changes of one data type.
	 */
	public static class ServerUpdates {

		private String dataType;
		private List<Long> updateIds;
		private List<Long> deleteIds;

		public String getDataType() {
			return dataType;
		}
		public void setDataType(String dataType) {
			this.dataType = dataType;
		}
		@JsonProperty("update_ids")
		public List<Long> getUpdateIDs() {
			return updateIds;
		}
		public void setUpdateIDs(List<Long> updateIds) {
			this.updateIds = updateIds;
		}
		@JsonProperty("delete_ids")
		public List<Long> getDeleteIDs() {
			return deleteIds;
		}
		public void setDeleteIDs(List<Long> deleteIds) {
			this.deleteIds = deleteIds;
		}
	}
}
