/*
 * Holds one session model and its subsession templates as plain properties, with the template type
 * nested in the same class. The outer item has both a remote and a local id, while each template
 * carries only remote ids, so templates are matched by those alone. Nothing here validates or
 * derives values.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Session model item with its subsessions.
 */
public class SessionModelRest {

	private long remoteId;
	/**
	 * The client's own id; the server's id-pair reply maps it to the remote id.
	 */
	private long localId;
	private long dataIns;
	private String name;
	private int effortEstimation;
	/**
	 * Held and returned by reference; null until set, so check it before iterating.
	 */
	private List<SessionModelRest.SessionModelSubsessionRest> sessionModelSubsessionRests;

	public long getRemoteId() {
		return remoteId;
	}
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}
	public long getLocalId() {
		return localId;
	}
	public void setLocalId(long localId) {
		this.localId = localId;
	}
	public long getDataIns() {
		return dataIns;
	}
	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getEffortEstimation() {
		return effortEstimation;
	}
	public void setEffortEstimation(int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}
	public List<SessionModelRest.SessionModelSubsessionRest> getSessionModelSubsessionRests() {
		return sessionModelSubsessionRests;
	}
	public void setSessionModelSubsessionRests(List<SessionModelRest.SessionModelSubsessionRest> sessionModelSubsessionRests) {
		this.sessionModelSubsessionRests = sessionModelSubsessionRests;
	}

	/**
	 * One subsession of a session model; ids are remote ids.
	 */
	public static class SessionModelSubsessionRest {

		/**
		 * This type has no local id, unlike the session's subsessions, so only this remote id
		 * identifies a template; it is 0 when not set.
		 */
		private long remoteId;
		/**
		 * Remote id of the owning model; nothing here ties it to the outer item's remoteId, so the
		 * two can differ.
		 */
		private long sessionModelId;
		/**
		 * A remote id like the others; 0 when not set.
		 */
		private long subsessionModelId;
		private String name;
		private String description;
		private int subsessionType;
		/**
		 * Each min and max is stored separately; for both the plain and the Bis pair, no code here
		 * keeps min at most max.
		 */
		private float subsessionValueMin;
		private float subsessionValueMax;
		private float subsessionValueBisMin;
		private float subsessionValueBisMax;
		/**
		 * An int with no unit fixed here; SessionRest.SubsessionRest has durationExpected and
		 * durationReal where this type has one duration.
		 */
		private int duration;
		/**
		 * The template's place in the model; the list order and these values are kept apart, and
		 * nothing here sorts by them.
		 */
		private int position;

		public long getRemoteId() {
			return remoteId;
		}
		public void setRemoteId(long remoteId) {
			this.remoteId = remoteId;
		}
		public long getSessionModelId() {
			return sessionModelId;
		}
		public void setSessionModelId(long sessionModelId) {
			this.sessionModelId = sessionModelId;
		}
		public long getSubsessionModelId() {
			return subsessionModelId;
		}
		public void setSubsessionModelId(long subsessionModelId) {
			this.subsessionModelId = subsessionModelId;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public int getSubsessionType() {
			return subsessionType;
		}
		public void setSubsessionType(int subsessionType) {
			this.subsessionType = subsessionType;
		}
		public float getSubsessionValueMin() {
			return subsessionValueMin;
		}
		public void setSubsessionValueMin(float subsessionValueMin) {
			this.subsessionValueMin = subsessionValueMin;
		}
		public float getSubsessionValueMax() {
			return subsessionValueMax;
		}
		public void setSubsessionValueMax(float subsessionValueMax) {
			this.subsessionValueMax = subsessionValueMax;
		}
		public float getSubsessionValueBisMin() {
			return subsessionValueBisMin;
		}
		public void setSubsessionValueBisMin(float subsessionValueBisMin) {
			this.subsessionValueBisMin = subsessionValueBisMin;
		}
		public float getSubsessionValueBisMax() {
			return subsessionValueBisMax;
		}
		public void setSubsessionValueBisMax(float subsessionValueBisMax) {
			this.subsessionValueBisMax = subsessionValueBisMax;
		}
		public int getDuration() {
			return duration;
		}
		public void setDuration(int duration) {
			this.duration = duration;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
	}
}
