/*
 * Subscribes one DataSourceListener to table content observers, location and GPS status, a heading
 * sensor and shared preferences, and turns each callback into the matching notify call.
 * updateListeners diffs the wanted set of TrackDataType values against what is registered and
 * changes only the difference through DataSource, so it can be called repeatedly. Each listener
 * object is created once and reused, so unregistering passes the same instance that was
 * registered. Location callbacks other than a GPS disable are forwarded only while
 * dataSource.isAllowed() is true.
 */
package ch.bribedex.sphmtb.content;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import java.util.EnumSet;
import java.util.Set;

public class DataSourceManager {
	private final DataSource dataSource;
	private final DataSourceListener dataSourceListener;
	private final Handler handler;
	private final SessionsTableObserver sessionsTableObserver;
	private final SubsessionsTableObserver subsessionsTableObserver;
	private final SessionSamplesTableObserver sessionSamplesTableObserver;
	private final CurrentLocationListener currentLocationListener;
	private final HeadingListener headingListener;
	private final PreferenceListener preferenceListener;
	private final GpsFixListener gpsFixListener;
	/**
	 * Mirrors what updateListeners last registered. SAMPLED_OUT_SESSION_SAMPLES_TABLE never
	 * appears here because it is stored as SAMPLED_IN_SESSION_SAMPLES_TABLE.
	 */
	private final Set<TrackDataType> registeredListeners = EnumSet.noneOf(TrackDataType.class);
	
	public DataSourceManager(DataSource dataSource, DataSourceListener dataSourceListener) {
		this.dataSource = dataSource;
		this.dataSourceListener = dataSourceListener;
		
		// Handler() binds to the Looper of the constructing thread, so that thread needs a Looper.
		// It must be assigned before the three table observers are built, because their
		// constructors pass this field to ContentObserver.
		handler = new Handler();
		sessionsTableObserver = new SessionsTableObserver();
		subsessionsTableObserver = new SubsessionsTableObserver();
		sessionSamplesTableObserver = new SessionSamplesTableObserver();
		currentLocationListener = new CurrentLocationListener();
		headingListener = new HeadingListener();
		preferenceListener = new PreferenceListener();
		gpsFixListener = new GpsFixListener();
	}

	// update TrackDataType listeners
	public void updateListeners(EnumSet<TrackDataType> listeners) {			
		// SAMPLED_OUT and SAMPLED_IN share one sessionsamples observer,
		// so it is registered only once as SAMPLED_IN_SESSION_SAMPLES_TABLE.
		EnumSet<TrackDataType> neededListeners = EnumSet.copyOf(listeners);
		if (neededListeners.contains(TrackDataType.SAMPLED_OUT_SESSION_SAMPLES_TABLE)) {
			neededListeners.remove(TrackDataType.SAMPLED_OUT_SESSION_SAMPLES_TABLE);
			neededListeners.add(TrackDataType.SAMPLED_IN_SESSION_SAMPLES_TABLE);
		}

		// Example: registered {LOCATION, HEADING} and requested {HEADING,
		// SAMPLED_OUT_SESSION_SAMPLES_TABLE} give needed {HEADING,
		// SAMPLED_IN_SESSION_SAMPLES_TABLE}. LOCATION is unregistered, SAMPLED_IN is registered
		// and HEADING is left alone. An empty request unregisters everything.
		Set<TrackDataType> unnecessaryListeners = EnumSet.copyOf(registeredListeners);
		unnecessaryListeners.removeAll(neededListeners);
		Set<TrackDataType> missingListeners = EnumSet.copyOf(neededListeners);
		missingListeners.removeAll(registeredListeners);
			
		for (TrackDataType trackDataType : unnecessaryListeners)
			unregisterListener(trackDataType);
		for (TrackDataType trackDataType : missingListeners) 
			registerListener(trackDataType);
		// Replaced only after both loops, so the set matches what was just requested. A null
		// argument fails at EnumSet.copyOf before anything changes.
		registeredListeners.clear();
		registeredListeners.addAll(neededListeners);
	}
	
	/**
	 * Each handled type maps to exactly one listener object. A type without a case here, such as
	 * SAMPLED_OUT_SESSION_SAMPLES_TABLE, registers nothing.
	 */
	private void registerListener(TrackDataType trackDataType) {
		switch (trackDataType) {
		case SESSIONS_TABLE:
			dataSource.registerContentObserver(SessionsColumns.CONTENT_URI, sessionsTableObserver);
			break ;
		case SUBSESSIONS_TABLE: 
			dataSource.registerContentObserver(SubsessionsColumns.CONTENT_URI, subsessionsTableObserver);
			break ;
		case SAMPLED_IN_SESSION_SAMPLES_TABLE: 
			dataSource.registerContentObserver(SessionSamplesColumns.CONTENT_URI, sessionSamplesTableObserver);
			break ; 
		case LOCATION:
			dataSource.registerLocationListener(currentLocationListener); 
			break ; 
		case HEADING:
			dataSource.registerHeadingListener(headingListener); 
			break ; 
		case PREFERENCE:
			dataSource.registerOnSharedPreferenceChangeListener(preferenceListener); 
			break ;
		case GPSFIX:
			// GPS fix state uses its own LocationListener instance, so LOCATION and GPSFIX are
			// registered as separate objects and can be switched independently.
			dataSource.registerLocationListener(gpsFixListener);
			break ; 
		}
	}
	
	private void unregisterListener(TrackDataType trackDataType) {
		switch (trackDataType) {
		case SESSIONS_TABLE:
			dataSource.unregisterContentObserver(sessionsTableObserver);
			break ; 
		case SUBSESSIONS_TABLE: 
			dataSource.unregisterContentObserver(subsessionsTableObserver);
			break ; 
		case SAMPLED_IN_SESSION_SAMPLES_TABLE: 
			dataSource.unregisterContentObserver(sessionSamplesTableObserver); 
			break ;
		case LOCATION:
			dataSource.unregisterLocationListener(currentLocationListener);
			break ; 
		case HEADING:
			dataSource.unregisterHeadingListener(headingListener); 
			break ; 
		case PREFERENCE:
			dataSource.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			break ;
		case GPSFIX:
			dataSource.unregisterLocationListener(gpsFixListener);
			break ; 
		}
	}
	
	/**
	 * Calls unregister for every TrackDataType value whether or not it was registered, then clears
	 * the record. A later updateListeners call therefore registers everything it is given afresh.
	 */
	public void unregisterAllListeners() {
		for (TrackDataType trackDataType: TrackDataType.values())
			unregisterListener(trackDataType);
		registeredListeners.clear();
	}
	
	@SuppressWarnings("deprecation")
	class CurrentLocationListener implements LocationListener {
		 public void onLocationChanged(Location location) {
			 if (dataSource.isAllowed())
				 dataSourceListener.notifyLocationChanged(location);
		}

		/**
		 * Reports a GPS disable without checking isAllowed, unlike the enabled and status
		 * callbacks. Other providers are ignored.
		 */
		public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider))
				dataSourceListener.notifyLocationProviderEnabled(false);
		}

		public void onProviderEnabled(String provider) {
			if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider))
				dataSourceListener.notifyLocationProviderEnabled(true);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only AVAILABLE counts as available, and any other status reports false.
			if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider))
				dataSourceListener.notifyLocationProviderAvailable(status == LocationProvider.AVAILABLE);
		}
	}
	
	class HeadingListener implements SensorEventListener {
		public void onAccuracyChanged(Sensor sensor, int accuracy) { 
			/* 
			 * No action is taken. This callback is required by the interface.
			 */
		}
		
		public void onSensorChanged(SensorEvent event) {
			// Forwards only the first value of the event, and the other components are dropped.
			dataSourceListener.notifyHeadingChanged(event.values[0]);
		}
	}
	
	@SuppressWarnings("deprecation")
	class GpsFixListener implements LocationListener{
		public void onLocationChanged(Location location) { 
			/* 
			 * No action is taken. This method is implemented 
			 * only for notifying the status changing. 
			 */
		}
		
		public void onProviderDisabled(String provider) {
			/* 
			 * No action is taken. This method is implemented 
			 * only for notifying the status changing.
			 */
		}

		public void onProviderEnabled(String provider) {
			/* 
			 * No action is taken. This method is implemented 
			 * only for notifying the status changing.
			 */
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Fix state follows the GPS provider status: AVAILABLE gives true, and any other
			// status gives false.
			if (dataSource.isAllowed() && LocationManager.GPS_PROVIDER.equals(provider))
				if (status == LocationProvider.AVAILABLE) 
					dataSourceListener.notifyGpsFixChanged(true);
				else
					dataSourceListener.notifyGpsFixChanged(false);
		}
	}
	
	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
				String key) {
			dataSourceListener.notifyPreferenceChanged(key);
		}
	}

	/**
	 * The selfChange flag is ignored, so each change notification on the registered URI leads to
	 * one notifySessionsTableUpdated call on the handler's thread.
	 */
	private class SessionsTableObserver extends ContentObserver {
		public SessionsTableObserver() { super(handler); }
		
		@Override
		public void onChange(boolean selfChange) {
			dataSourceListener.notifySessionsTableUpdated();
		}
	}
	
	private class SubsessionsTableObserver extends ContentObserver {
		public SubsessionsTableObserver() { super(handler); }
		
		@Override
		public void onChange(boolean selfChange) {
			dataSourceListener.notifySubsessionsTableUpdated();
		}
	}
	
	private class SessionSamplesTableObserver extends ContentObserver {
		public SessionSamplesTableObserver() { super(handler); }
		
		@Override
		public void onChange(boolean selfChange) {
			dataSourceListener.notifySessionSamplesTableUpdated();
		}
	}
}
