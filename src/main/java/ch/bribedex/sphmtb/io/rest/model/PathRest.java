/*
 * Holds one Path item and its points as plain properties, with the nested point type kept in the
 * same class. Nothing here computes or checks any value: totals, averages and counts arrive as
 * given. Primitive fields read as 0 when not set, and for sessionId that means no session.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Path item with its points; session_id is a remote id (0 = none).
 */
public class PathRest {

	private long remoteId;
	/**
	 * The client's own id, sent so the server's id-pair reply can be matched back to this item.
	 */
	private long localId;
	/**
	 * Remote id of the linked session; compare it with 0 before using it as a key.
	 */
	private long sessionId;
	private long dataIns;
	private long dataUpd;
	private String name;
	private String description;
	private int elevationGain;
	private int executionsCount;
	/**
	 * The three times are stored separately; no code here keeps timeMin at most timeAvg or timeAvg
	 * at most timeMax.
	 */
	private int timeMin;
	private int timeAvg;
	private int timeMax;
	/**
	 * distanceTot, speedAvg and powerAvg arrive as given; speedAvg is not derived here from
	 * distanceTot and the times.
	 */
	private float distanceTot;
	private float speedAvg;
	private float powerAvg;
	private int vote;
	private int sportSourceId;
	private int privacy;
	private int imported;
	/**
	 * Returned and stored by reference, so changes made through the getter's list alter this path;
	 * null until set.
	 */
	private List<PathRest.PathPointRest> pathPointRests;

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
	public long getSessionId() {
		return sessionId;
	}
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	public long getDataIns() {
		return dataIns;
	}
	public void setDataIns(long dataIns) {
		this.dataIns = dataIns;
	}
	public long getDataUpd() {
		return dataUpd;
	}
	public void setDataUpd(long dataUpd) {
		this.dataUpd = dataUpd;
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
	public int getElevationGain() {
		return elevationGain;
	}
	public void setElevationGain(int elevationGain) {
		this.elevationGain = elevationGain;
	}
	public int getExecutionsCount() {
		return executionsCount;
	}
	public void setExecutionsCount(int executionsCount) {
		this.executionsCount = executionsCount;
	}
	public int getTimeMin() {
		return timeMin;
	}
	public void setTimeMin(int timeMin) {
		this.timeMin = timeMin;
	}
	public int getTimeAvg() {
		return timeAvg;
	}
	public void setTimeAvg(int timeAvg) {
		this.timeAvg = timeAvg;
	}
	public int getTimeMax() {
		return timeMax;
	}
	public void setTimeMax(int timeMax) {
		this.timeMax = timeMax;
	}
	public float getDistanceTot() {
		return distanceTot;
	}
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}
	public float getSpeedAvg() {
		return speedAvg;
	}
	public void setSpeedAvg(float speedAvg) {
		this.speedAvg = speedAvg;
	}
	public float getPowerAvg() {
		return powerAvg;
	}
	public void setPowerAvg(float powerAvg) {
		this.powerAvg = powerAvg;
	}
	public int getVote() {
		return vote;
	}
	public void setVote(int vote) {
		this.vote = vote;
	}
	public int getSportSourceId() {
		return sportSourceId;
	}
	public void setSportSourceId(int sportSourceId) {
		this.sportSourceId = sportSourceId;
	}
	public int getPrivacy() {
		return privacy;
	}
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}
	public int getImported() {
		return imported;
	}
	public void setImported(int imported) {
		this.imported = imported;
	}
	public List<PathRest.PathPointRest> getPathPointRests() {
		return pathPointRests;
	}
	public void setPathPointRests(List<PathRest.PathPointRest> pathPointRests) {
		this.pathPointRests = pathPointRests;
	}

	/**
	 * One path point.
	 */
	public static class PathPointRest {

		/**
		 * Latitude and longitude are doubles, unlike the float coordinates of session samples, so
		 * no precision is lost when copying sample values into them.
		 */
		private double latitude;
		private double longitude;
		/**
		 * An int, so it holds whole units only.
		 */
		private int altitude;
		/**
		 * The point's place in the path; the list order and these values are kept apart, and
		 * nothing here sorts by them.
		 */
		private int position;

		public double getLatitude() {
			return latitude;
		}
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		public double getLongitude() {
			return longitude;
		}
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
		public int getAltitude() {
			return altitude;
		}
		public void setAltitude(int altitude) {
			this.altitude = altitude;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
	}
}
