/*
 * Holds one Session item as sent or received, with three nested types for its subsessions, laps
 * and samples kept in the same class. Every summary value, from totals and averages to the
 * coordinate bounds, is carried as given: nothing here computes it from the samples or checks it
 * against them. Ids of other items are remote ids where 0 means none, and because every number is
 * a primitive, a value left out of the message also reads as 0. The three lists are held by
 * reference and stay null until set.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Session item with subsessions, laps and samples; the referenced ids are remote ids (0 = none).
 */
public class SessionRest {

	/**
	 * Assigned by the server; as a primitive long it reads 0 when not set, and this class does not
	 * tell that apart from a real id of 0.
	 */
	private long remoteId;
	/**
	 * The client's own id. The session's id-pair reply carries it next to the new remote id,
	 * together with pairs for its subsessions that are matched through the subsessions' own local
	 * ids.
	 */
	private long localId;
	/**
	 * An int, unlike the long ids around it, so it holds at most 2,147,483,647; nothing here says
	 * whether it is remote.
	 */
	private int trainingId;
	private long trainingCloneTime;
	private int trainingRelativeDist;
	/**
	 * The model, path, ghost and equipment ids are remote ids per the class comment; test each
	 * against 0 before resolving it, because 0 means none and is also what an omitted value reads
	 * as.
	 */
	private long sessionModelId;
	private long pathId;
	private long ghostId;
	private long equipmentId;
	/**
	 * An int whose codes this class does not define; it is kept apart from ghostId and not checked
	 * against it.
	 */
	private int ghostResult;
	/**
	 * Null when not set, so callers that compare or show it need a null check.
	 */
	private String sessionName;
	private int sessionType;
	/**
	 * A float stored as given; this class ties it to no unit and does not read sessionType to
	 * decide one.
	 */
	private float sessionTarget;
	/**
	 * automatic and executed are ints rather than booleans, so values other than 0 and 1 are
	 * stored unchanged.
	 */
	private int automatic;
	private int executed;
	/**
	 * The three times are longs of one kind, so differences are direct: with startReal 1000 and
	 * stopReal 4600 the span is 3600 in the sender's unit. Nothing here keeps stopReal at or after
	 * startReal.
	 */
	private long startScheduled;
	private long startReal;
	private long stopReal;
	/**
	 * Two separate floats; their difference, for example 70.5 minus 69.8 giving 0.7, is left for
	 * callers to work out.
	 */
	private float weightBefore;
	private float weightAfter;
	/**
	 * effortEstimation shares its name with the session model field; effortReal is stored apart,
	 * and neither is checked against the other.
	 */
	private int effortEstimation;
	private int effortReal;
	private float trainingLoad;
	/**
	 * Kept apart from sessionSampleRests; no code here checks that it equals the list's size, so a
	 * body can carry a count with no samples.
	 */
	private int samplesCount;
	private float caloriesTot;
	private float distanceTot;
	/**
	 * timeTot and timeMoving are longs stored as given; nothing here keeps timeMoving at most
	 * timeTot.
	 */
	private long timeTot;
	private long timeMoving;
	/**
	 * Not derived here: with distanceTot 12000 and timeMoving 3600 one might expect 12000 / 3600 =
	 * 3.33, but this field holds whatever the sender set.
	 */
	private float speedAvg;
	private float speedMax;
	private float cadenceAvg;
	/**
	 * Heart-rate bounds are ints while the average is a float, so the average keeps fractions such
	 * as 142.6 that the bounds cannot.
	 */
	private int heartrateMin;
	private int heartrateMax;
	private float heartrateAvg;
	/**
	 * Power bounds and average are floats; as with every min and max pair here, nothing keeps min
	 * at most max.
	 */
	private float powerMin;
	private float powerMax;
	private float powerAvg;
	/**
	 * A float stored as given; samples carry their own energyTot, and nothing here ties this value
	 * to the last sample's.
	 */
	private float energyTot;
	/**
	 * Elevation values are ints, so only whole units fit; elevationTot is separate from the min
	 * and max and is not derived from them.
	 */
	private int elevationMin;
	private int elevationMax;
	private int elevationTot;
	private float slopeMin;
	private float slopeMax;
	/**
	 * The four coordinate bounds are doubles while sample coordinates are floats, so copying a
	 * sample value in widens it without loss; nothing here computes them from the samples.
	 */
	private double latitudeMin;
	private double latitudeMax;
	private double longitudeMin;
	private double longitudeMax;
	/**
	 * Temperature and wind averages are floats stored as given; samples carry their own values,
	 * which this class does not average.
	 */
	private float temperatureAvg;
	private float windPowerAvg;
	private float windDirectionAvg;
	private int groundType;
	private int weatherType;
	/**
	 * privacy and imported are ints with no meaning given here; path items carry fields of the
	 * same names and types.
	 */
	private int privacy;
	private int imported;
	/**
	 * Held and returned by reference, so edits through the getter's list change this session; null
	 * until set, so check it before iterating.
	 */
	private List<SessionRest.SubsessionRest> subsessionRests;
	/**
	 * Follows the same reference rule as the subsession list; laps have no ids of their own.
	 */
	private List<SessionRest.LapRest> lapRests;
	/**
	 * Follows the same reference rule; the whole sample list lives in memory with the session, so
	 * a long recording makes a large object.
	 */
	private List<SessionRest.SessionSampleRest> sessionSampleRests;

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
	public int getTrainingId() {
		return trainingId;
	}
	public void setTrainingId(int trainingId) {
		this.trainingId = trainingId;
	}
	public long getTrainingCloneTime() {
		return trainingCloneTime;
	}
	public void setTrainingCloneTime(long trainingCloneTime) {
		this.trainingCloneTime = trainingCloneTime;
	}
	public int getTrainingRelativeDist() {
		return trainingRelativeDist;
	}
	public void setTrainingRelativeDist(int trainingRelativeDist) {
		this.trainingRelativeDist = trainingRelativeDist;
	}
	public long getSessionModelId() {
		return sessionModelId;
	}
	public void setSessionModelId(long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}
	public long getPathId() {
		return pathId;
	}
	public void setPathId(long pathId) {
		this.pathId = pathId;
	}
	public long getGhostId() {
		return ghostId;
	}
	public void setGhostId(long ghostId) {
		this.ghostId = ghostId;
	}
	public long getEquipmentId() {
		return equipmentId;
	}
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}
	public int getGhostResult() {
		return ghostResult;
	}
	public void setGhostResult(int ghostResult) {
		this.ghostResult = ghostResult;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public int getSessionType() {
		return sessionType;
	}
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}
	public float getSessionTarget() {
		return sessionTarget;
	}
	public void setSessionTarget(float sessionTarget) {
		this.sessionTarget = sessionTarget;
	}
	public int getAutomatic() {
		return automatic;
	}
	public void setAutomatic(int automatic) {
		this.automatic = automatic;
	}
	public int getExecuted() {
		return executed;
	}
	public void setExecuted(int executed) {
		this.executed = executed;
	}
	public long getStartScheduled() {
		return startScheduled;
	}
	public void setStartScheduled(long startScheduled) {
		this.startScheduled = startScheduled;
	}
	public long getStartReal() {
		return startReal;
	}
	public void setStartReal(long startReal) {
		this.startReal = startReal;
	}
	public long getStopReal() {
		return stopReal;
	}
	public void setStopReal(long stopReal) {
		this.stopReal = stopReal;
	}
	public float getWeightBefore() {
		return weightBefore;
	}
	public void setWeightBefore(float weightBefore) {
		this.weightBefore = weightBefore;
	}
	public float getWeightAfter() {
		return weightAfter;
	}
	public void setWeightAfter(float weightAfter) {
		this.weightAfter = weightAfter;
	}
	public int getEffortEstimation() {
		return effortEstimation;
	}
	public void setEffortEstimation(int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}
	public int getEffortReal() {
		return effortReal;
	}
	public void setEffortReal(int effortReal) {
		this.effortReal = effortReal;
	}
	public float getTrainingLoad() {
		return trainingLoad;
	}
	public void setTrainingLoad(float trainingLoad) {
		this.trainingLoad = trainingLoad;
	}
	public int getSamplesCount() {
		return samplesCount;
	}
	public void setSamplesCount(int samplesCount) {
		this.samplesCount = samplesCount;
	}
	public float getCaloriesTot() {
		return caloriesTot;
	}
	public void setCaloriesTot(float caloriesTot) {
		this.caloriesTot = caloriesTot;
	}
	public float getDistanceTot() {
		return distanceTot;
	}
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}
	public long getTimeTot() {
		return timeTot;
	}
	public void setTimeTot(long timeTot) {
		this.timeTot = timeTot;
	}
	public long getTimeMoving() {
		return timeMoving;
	}
	public void setTimeMoving(long timeMoving) {
		this.timeMoving = timeMoving;
	}
	public float getSpeedAvg() {
		return speedAvg;
	}
	public void setSpeedAvg(float speedAvg) {
		this.speedAvg = speedAvg;
	}
	public float getSpeedMax() {
		return speedMax;
	}
	public void setSpeedMax(float speedMax) {
		this.speedMax = speedMax;
	}
	public float getCadenceAvg() {
		return cadenceAvg;
	}
	public void setCadenceAvg(float cadenceAvg) {
		this.cadenceAvg = cadenceAvg;
	}
	public int getHeartrateMin() {
		return heartrateMin;
	}
	public void setHeartrateMin(int heartrateMin) {
		this.heartrateMin = heartrateMin;
	}
	public int getHeartrateMax() {
		return heartrateMax;
	}
	public void setHeartrateMax(int heartrateMax) {
		this.heartrateMax = heartrateMax;
	}
	public float getHeartrateAvg() {
		return heartrateAvg;
	}
	public void setHeartrateAvg(float heartrateAvg) {
		this.heartrateAvg = heartrateAvg;
	}
	public float getPowerMin() {
		return powerMin;
	}
	public void setPowerMin(float powerMin) {
		this.powerMin = powerMin;
	}
	public float getPowerMax() {
		return powerMax;
	}
	public void setPowerMax(float powerMax) {
		this.powerMax = powerMax;
	}
	public float getPowerAvg() {
		return powerAvg;
	}
	public void setPowerAvg(float powerAvg) {
		this.powerAvg = powerAvg;
	}
	public float getEnergyTot() {
		return energyTot;
	}
	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}
	public int getElevationMin() {
		return elevationMin;
	}
	public void setElevationMin(int elevationMin) {
		this.elevationMin = elevationMin;
	}
	public int getElevationMax() {
		return elevationMax;
	}
	public void setElevationMax(int elevationMax) {
		this.elevationMax = elevationMax;
	}
	public int getElevationTot() {
		return elevationTot;
	}
	public void setElevationTot(int elevationTot) {
		this.elevationTot = elevationTot;
	}
	public float getSlopeMin() {
		return slopeMin;
	}
	public void setSlopeMin(float slopeMin) {
		this.slopeMin = slopeMin;
	}
	public float getSlopeMax() {
		return slopeMax;
	}
	public void setSlopeMax(float slopeMax) {
		this.slopeMax = slopeMax;
	}
	public double getLatitudeMin() {
		return latitudeMin;
	}
	public void setLatitudeMin(double latitudeMin) {
		this.latitudeMin = latitudeMin;
	}
	public double getLatitudeMax() {
		return latitudeMax;
	}
	public void setLatitudeMax(double latitudeMax) {
		this.latitudeMax = latitudeMax;
	}
	public double getLongitudeMin() {
		return longitudeMin;
	}
	public void setLongitudeMin(double longitudeMin) {
		this.longitudeMin = longitudeMin;
	}
	public double getLongitudeMax() {
		return longitudeMax;
	}
	public void setLongitudeMax(double longitudeMax) {
		this.longitudeMax = longitudeMax;
	}
	public float getTemperatureAvg() {
		return temperatureAvg;
	}
	public void setTemperatureAvg(float temperatureAvg) {
		this.temperatureAvg = temperatureAvg;
	}
	public float getWindPowerAvg() {
		return windPowerAvg;
	}
	public void setWindPowerAvg(float windPowerAvg) {
		this.windPowerAvg = windPowerAvg;
	}
	public float getWindDirectionAvg() {
		return windDirectionAvg;
	}
	public void setWindDirectionAvg(float windDirectionAvg) {
		this.windDirectionAvg = windDirectionAvg;
	}
	public int getGroundType() {
		return groundType;
	}
	public void setGroundType(int groundType) {
		this.groundType = groundType;
	}
	public int getWeatherType() {
		return weatherType;
	}
	public void setWeatherType(int weatherType) {
		this.weatherType = weatherType;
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
	public List<SessionRest.SubsessionRest> getSubsessionRests() {
		return subsessionRests;
	}
	public void setSubsessionRests(List<SessionRest.SubsessionRest> subsessionRests) {
		this.subsessionRests = subsessionRests;
	}
	public List<SessionRest.LapRest> getLapRests() {
		return lapRests;
	}
	public void setLapRests(List<SessionRest.LapRest> lapRests) {
		this.lapRests = lapRests;
	}
	public List<SessionRest.SessionSampleRest> getSessionSampleRests() {
		return sessionSampleRests;
	}
	public void setSessionSampleRests(List<SessionRest.SessionSampleRest> sessionSampleRests) {
		this.sessionSampleRests = sessionSampleRests;
	}

	/**
	 * One subsession; time_start/time_end are the times of its first and last sample (0 = none).
	 */
	public static class SubsessionRest {

		/**
		 * Remote id of the subsession; 0 when not set.
		 */
		private long remoteId;
		/**
		 * The local id that the session's id-pair reply pairs with the subsession's new remote id.
		 */
		private long localId;
		private String name;
		private String description;
		/**
		 * A remote id that reads 0 when not set.
		 */
		private long subsessionModelId;
		private int subsessionType;
		/**
		 * subsessionValueMin, subsessionValueMax, subsessionValueBisMin and subsessionValueBisMax
		 * are four separate floats; nothing here keeps either min at most its max.
		 */
		private float subsessionValueMin;
		private float subsessionValueMax;
		private float subsessionValueBisMin;
		private float subsessionValueBisMax;
		/**
		 * Expected and real durations are separate ints; their difference, for example 600 minus
		 * 540 giving 60, is not computed here.
		 */
		private int durationExpected;
		private int durationReal;
		private int position;
		/**
		 * Per the class comment 0 means no sample, so check both ends before subtracting:
		 * timeStart 0 with timeEnd 5000 yields 5000, a span with no meaning.
		 */
		private long timeStart;
		private long timeEnd;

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
		public long getSubsessionModelId() {
			return subsessionModelId;
		}
		public void setSubsessionModelId(long subsessionModelId) {
			this.subsessionModelId = subsessionModelId;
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
		public int getDurationExpected() {
			return durationExpected;
		}
		public void setDurationExpected(int durationExpected) {
			this.durationExpected = durationExpected;
		}
		public int getDurationReal() {
			return durationReal;
		}
		public void setDurationReal(int durationReal) {
			this.durationReal = durationReal;
		}
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}
		public long getTimeStart() {
			return timeStart;
		}
		public void setTimeStart(long timeStart) {
			this.timeStart = timeStart;
		}
		public long getTimeEnd() {
			return timeEnd;
		}
		public void setTimeEnd(long timeEnd) {
			this.timeEnd = timeEnd;
		}
	}

	/**
	 * One circuit lap.
	 */
	public static class LapRest {

		/**
		 * Both are ints stored as given; this class sets no unit for lapTime.
		 */
		private int lapCounter;
		private int lapTime;

		public int getLapCounter() {
			return lapCounter;
		}
		public void setLapCounter(int lapCounter) {
			this.lapCounter = lapCounter;
		}
		public int getLapTime() {
			return lapTime;
		}
		public void setLapTime(int lapTime) {
			this.lapTime = lapTime;
		}
	}

	/**
	 * One recorded sample.
	 */
	public static class SessionSampleRest {

		private long localId;
		/**
		 * An int, so it tops out at 2,147,483,647, while the timestamp beside it is a long.
		 */
		private int timestampRelative;
		private long timestamp;
		private int altitude;
		/**
		 * Sample coordinates are floats with about 7 significant digits: near 46 degrees the gap
		 * between neighbouring values is about 0.0000038 degrees, roughly 0.4 m of latitude.
		 */
		private float latitude;
		private float longitude;
		private float calories;
		private int heartrate;
		private float slope;
		private float speed;
		private int cadence;
		private float temperature;
		private int accuracy;
		private float bearing;
		private float energyTot;
		private float power;
		private float windPower;
		private float windDirection;
		private float distance;
		/**
		 * An int stored as given; nothing here links it to the session's lap list.
		 */
		private int lap;

		public long getLocalId() {
			return localId;
		}
		public void setLocalId(long localId) {
			this.localId = localId;
		}
		public int getTimestampRelative() {
			return timestampRelative;
		}
		public void setTimestampRelative(int timestampRelative) {
			this.timestampRelative = timestampRelative;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public int getAltitude() {
			return altitude;
		}
		public void setAltitude(int altitude) {
			this.altitude = altitude;
		}
		public float getLatitude() {
			return latitude;
		}
		public void setLatitude(float latitude) {
			this.latitude = latitude;
		}
		public float getLongitude() {
			return longitude;
		}
		public void setLongitude(float longitude) {
			this.longitude = longitude;
		}
		public float getCalories() {
			return calories;
		}
		public void setCalories(float calories) {
			this.calories = calories;
		}
		public int getHeartrate() {
			return heartrate;
		}
		public void setHeartrate(int heartrate) {
			this.heartrate = heartrate;
		}
		public float getSlope() {
			return slope;
		}
		public void setSlope(float slope) {
			this.slope = slope;
		}
		public float getSpeed() {
			return speed;
		}
		public void setSpeed(float speed) {
			this.speed = speed;
		}
		public int getCadence() {
			return cadence;
		}
		public void setCadence(int cadence) {
			this.cadence = cadence;
		}
		public float getTemperature() {
			return temperature;
		}
		public void setTemperature(float temperature) {
			this.temperature = temperature;
		}
		public int getAccuracy() {
			return accuracy;
		}
		public void setAccuracy(int accuracy) {
			this.accuracy = accuracy;
		}
		public float getBearing() {
			return bearing;
		}
		public void setBearing(float bearing) {
			this.bearing = bearing;
		}
		public float getEnergyTot() {
			return energyTot;
		}
		public void setEnergyTot(float energyTot) {
			this.energyTot = energyTot;
		}
		public float getPower() {
			return power;
		}
		public void setPower(float power) {
			this.power = power;
		}
		public float getWindPower() {
			return windPower;
		}
		public void setWindPower(float windPower) {
			this.windPower = windPower;
		}
		public float getWindDirection() {
			return windDirection;
		}
		public void setWindDirection(float windDirection) {
			this.windDirection = windDirection;
		}
		public float getDistance() {
			return distance;
		}
		public void setDistance(float distance) {
			this.distance = distance;
		}
		public int getLap() {
			return lap;
		}
		public void setLap(int lap) {
			this.lap = lap;
		}
	}
}
