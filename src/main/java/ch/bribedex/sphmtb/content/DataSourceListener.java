package ch.bribedex.sphmtb.content;

import android.location.Location;

/**
 * Callbacks forwarded by DataSourceManager, each only for the TrackDataType kinds registered
 * through updateListeners. Location, provider-enabled, provider-status and fix callbacks are
 * dropped while the data source is not allowed; provider-disabled is always delivered. Provider
 * events concern GPS only.
 */
public interface DataSourceListener {
	/**
     * Invoked when the location has changed.
     *
     * @param location the changed location
     */
    void notifyLocationChanged(Location location);
    
    /**
     * Invoked when the GPS is enabled or disabled
     *
     * @param enabled true if the provider enabled, false otherwise
     */
    void notifyLocationProviderEnabled(boolean enabled);
    
    /**
     * Invoked when the GPS is available or unavailable
     *
     * @param available true if the provider is available, false otherwise
     */
    void notifyLocationProviderAvailable(boolean available);
    
    /**
     * Invoked when the GPS fix state changes
     *
     * @param isFixed true if the provider has fix, false otherwise
     */
    void notifyGpsFixChanged(boolean isFixed);
    
	/**
	 * Invoked when a value of a registered preference has changed.
	 * 
	 * @param key the changed preference value's key in 
	 * the shared preferences file
	 */
	void notifyPreferenceChanged(String key);
	
	/**
	 * Invoked when the sensor reading has changed.
	 *
	 * @param heading the first component of the sensor reading
	 */
	void notifyHeadingChanged(float heading);
	
	/**
	 * Invoked when the data of the sessions table has been updated
	 * (content has been changed).
	 */
	void notifySessionsTableUpdated();
	
	/**
	 * Invoked when the data of the subsessions table has been updated
	 * (content has been changed).
	 */
	void notifySubsessionsTableUpdated();
	
	/**
	 * Invoked when the data of the sessionsamples table has been 
	 * updated (content has been changed).
	 */
	void notifySessionSamplesTableUpdated();
}
