package ch.bribedex.sphmtb.content;

import android.location.Location;

/**
 * Receives the data TrackDataHub delivers for the TrackDataType kinds the listener registered
 * with. Calls come from the hub's own thread or, for loadSession, from the caller's thread.
 */
public interface TrackDataListener {

	/**
	 * GPS provider state, one constant per provider event.
	 */
	enum LocationState {
		DISABLED, ENABLED, UNAVAILABLE, AVAILABLE
	}

	void onSelectedSessionChanged(Session selectedSession);

	/**
	 * The selected session as reloaded after a change of the sessions table; null when it no
	 * longer exists.
	 */
	void onSessionUpdated(Session selectedSession);

	/**
	 * One call per change of the subsessions table.
	 */
	void onSubsessionUpdated();

	void onLocationChanged(Location location);

	void onLocationStateChanged(LocationState locationState);

	void onHeadingChanged(double heading);

	void onSegmentSplit(Location lastDiffLocation);

	void onSampledInSessionSample(Location loggableLocation);

	void onSampledOutSessionSample(Location loggableLocation);

	void onNewSessionSamplesDone();

	void clearSessionSamples();

	void onGpsFixChanged(boolean fix);

	/**
	 * The return values of the three preference callbacks tell whether the listener wants its data
	 * reloaded.
	 */
	boolean onMeasureUnitsChanged(int units);

	boolean onReportSpeedChanged(boolean useGPSSpeed);

	boolean onMinRecordingDistanceChanged(int sampleInterval);
}
