/*
 * Plain holder for one sessions row together with an optional TrainingStatistics object: a private
 * field per value with a getter and setter, no validation, and isInSync, which derives the sync
 * state from rid and syncTime. A Session built by the constructor has no local id (id -1), is
 * unsynced (rid 0, syncTime -1) and has every total, average, extreme and bound at zero. Each
 * setter changes only its own field, so keeping related values consistent, such as a minimum below
 * its maximum, is left to whoever fills the object.
 */
package ch.bribedex.sphmtb.content;

import ch.bribedex.sphmtb.stats.TrainingStatistics;

/**
 * Row of the sessions table. The -1 defaults mean "none" (no path, ghost, session model or
 * training) and "not yet known" (first/last sample and subsession ids). trainingStatistics is
 * not a column.
 */
public class Session {
	/**
	 * -1 until the object carries a local row id.
	 */
	private long id = -1;
	/**
	 * 0, not -1, marks no remote id; isInSync tests rid > 0, so a negative rid also counts as
	 * unsynced.
	 */
	private long rid = 0;
	/**
	 * Only the exact value -1 means unsynced; 0 and any other value pass isInSync's check.
	 */
	private long syncTime = -1;
	/**
	 * The start and stop fields default to 0, not -1, so an unset value reads as 0.
	 */
	private long startReal = 0;
	private long startScheduled = 0;
	private long stopReal = 0;
	private int executed = 0;
	private float weightAfter = 0;
	private float weightBefore = 0;
	private int effortEstimation = 0;
	private int effortReal = 0;
	private float trainingLoad = 0;
	/**
	 * trainingId is an int, while the other foreign ids here, sessionModelId, equipmentId, pathId
	 * and ghostId, are longs.
	 */
	private int trainingId = -1;
	private long trainingCloneTime = 0;
	private int trainingRelativeDist = 0;
	private String sessionName = "";
	private int sessionType = 0;
	private float sessionTarget = 0;
	/**
	 * The default comes from SessionModel.NO_SESSION_MODEL rather than a literal, so a test for no
	 * model should compare with that constant.
	 */
	private long sessionModelId = SessionModel.NO_SESSION_MODEL;
	private int automatic = 0;
	/**
	 * Starts at -1 like pathId and ghostId.
	 */
	private long equipmentId = -1;
	private long timeMoving = 0;
	private long timeTot = 0;
	private float distanceTot = 0;
	/**
	 * The four coordinate bounds are doubles like PathPoint's coordinates and all start at 0, so
	 * an unfilled Session reports the single point 0, 0 rather than an empty range.
	 */
	private double latitudeMin = 0;
	private double latitudeMax = 0;
	private double longitudeMin = 0;
	private double longitudeMax = 0;
	private float speedAvg = 0;
	private float speedMax = 0;
	private float cadenceAvg = 0;
	private float caloriesTot = 0;
	/**
	 * Heart rate extremes are ints while heartrateAvg is a float, so an average of whole readings
	 * keeps its fraction.
	 */
	private int heartrateMin = 0;
	private int heartrateMax = 0;
	private float heartrateAvg = 0;
	/**
	 * Power min, max and average are all floats, unlike the int heart rate and elevation extremes.
	 */
	private float powerMin = 0;
	private float powerMax = 0;
	private float powerAvg = 0;
	private float energyTot = 0;
	private int elevationMin = 0;
	private int elevationMax = 0;
	private int elevationTot = 0;
	private float slopeMin = 0;
	private float slopeMax = 0;
	private float temperatureAvg = 0;
	private float windPowerAvg = 0;
	private float windDirectionAvg = 0;
	private int samplesCount = 0;
	private long pathId = -1;
	private long ghostId = -1;
	private int ghostResult = 0;
	private int groundType = 0;
	private int weatherType = 0;
	private int toBeDeleted = 0;
	private int syncPostExec = 0;
	private int privacy = 0;
	private int imported = 0;
	/**
	 * firstIdSam, lastIdSam, firstIdSub and lastIdSub stay -1 until set; no setter checks first
	 * against last.
	 */
	private long firstIdSam = -1;
	private long lastIdSam = -1;
	private long firstIdSub = -1;
	private long lastIdSub = -1;
	/**
	 * Null until setTrainingStatistics is called, so a freshly built Session returns null from
	 * getTrainingStatistics.
	 */
	private TrainingStatistics trainingStatistics = null;
	
	/**
	 * Leaves every field at its declared default; values are filled in through the setters.
	 */
	public Session() { }
	
	/**
	 * Same rule as Equipment.isInSync: a remote id and a sync time are both needed.
	 */
	public boolean isInSync() {
		// Trace: a new Session has rid 0, so false; after setRid(7) still false because syncTime
		// is -1; after setSyncTime(0) both checks hold and it returns true.
		return rid > 0 && syncTime != -1;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getRid() {
		return rid;
	}
	/**
	 * A positive rid alone doesn't make isInSync true; syncTime must also be moved off -1.
	 */
	public void setRid(long rid) {
		this.rid = rid;
	}
	public long getSyncTime() {
		return syncTime;
	}
	/**
	 * Passing -1 makes isInSync false again even when rid is positive.
	 */
	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
	public long getStartReal() {
		return startReal;
	}
	public void setStartReal(long startReal) {
		this.startReal = startReal;
	}
	public long getStartScheduled() {
		return startScheduled;
	}
	public void setStartScheduled(long startScheduled) {
		this.startScheduled = startScheduled;
	}
	public long getStopReal() {
		return stopReal;
	}
	public void setStopReal(long stopReal) {
		this.stopReal = stopReal;
	}
	public int getExecuted() {
		return executed;
	}
	public void setExecuted(int executed) {
		this.executed = executed;
	}
	public float getWeightAfter() {
		return weightAfter;
	}
	public void setWeightAfter(float weightAfter) {
		this.weightAfter = weightAfter;
	}
	public float getWeightBefore() {
		return weightBefore;
	}
	public void setWeightBefore(float weightBefore) {
		this.weightBefore = weightBefore;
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
	public int getTrainingId() {
		return trainingId;
	}
	/**
	 * Takes an int, so a long id has to be narrowed before it is passed in.
	 */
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
	public long getSessionModelId() {
		return sessionModelId;
	}
	/**
	 * Pass SessionModel.NO_SESSION_MODEL to clear the link.
	 */
	public void setSessionModelId(long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}
	public int getAutomatic() {
		return automatic;
	}
	public void setAutomatic(int automatic) {
		this.automatic = automatic;
	}
	public long getEquipmentId() {
		return equipmentId;
	}
	/**
	 * Pass -1 to restore the default.
	 */
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}
	public long getTimeMoving() {
		return timeMoving;
	}
	public void setTimeMoving(long timeMoving) {
		this.timeMoving = timeMoving;
	}
	public long getTimeTot() {
		return timeTot;
	}
	public void setTimeTot(long timeTot) {
		this.timeTot = timeTot;
	}
	public float getDistanceTot() {
		return distanceTot;
	}
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}
	public double getLatitudeMin() {
		return latitudeMin;
	}
	/**
	 * None of the bound setters compares min with max, so swapped values are kept as given.
	 */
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
	public float getCaloriesTot() {
		return caloriesTot;
	}
	public void setCaloriesTot(float caloriesTot) {
		this.caloriesTot = caloriesTot;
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
	public int getSamplesCount() {
		return samplesCount;
	}
	/**
	 * No check ties samplesCount to the firstIdSam to lastIdSam range.
	 */
	public void setSamplesCount(int samplesCount) {
		this.samplesCount = samplesCount;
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
	public int getGhostResult() {
		return ghostResult;
	}
	public void setGhostResult(int ghostResult) {
		this.ghostResult = ghostResult;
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
	public int getToBeDeleted() {
		return toBeDeleted;
	}
	/**
	 * Any int is stored; no check limits the value.
	 */
	public void setToBeDeleted(int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}
	public int getSyncPostExec() {
		return syncPostExec;
	}
	public void setSyncPostExec(int syncPostExec) {
		this.syncPostExec = syncPostExec;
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
	public long getFirstIdSam() {
		return firstIdSam;
	}
	/**
	 * Neither this nor setLastIdSam checks the id against the other.
	 */
	public void setFirstIdSam(long firstIdSam) {
		this.firstIdSam = firstIdSam;
	}
	public long getLastIdSam() {
		return lastIdSam;
	}
	public void setLastIdSam(long lastIdSam) {
		this.lastIdSam = lastIdSam;
	}
	public long getFirstIdSub() {
		return firstIdSub;
	}
	/**
	 * The same holds for the subsession pair: no ordering check between first and last.
	 */
	public void setFirstIdSub(long firstIdSub) {
		this.firstIdSub = firstIdSub;
	}
	public long getLastIdSub() {
		return lastIdSub;
	}
	public void setLastIdSub(long lastIdSub) {
		this.lastIdSub = lastIdSub;
	}
	/**
	 * Returns the stored reference itself, not a copy.
	 */
	public TrainingStatistics getTrainingStatistics() {
		return trainingStatistics;
	}
	/**
	 * Keeps the reference given, null included, so later changes to that object show through this
	 * Session.
	 */
	public void setTrainingStatistics(TrainingStatistics trainingStatistics) {
		this.trainingStatistics = trainingStatistics;
	}
}
