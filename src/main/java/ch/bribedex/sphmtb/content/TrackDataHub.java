package ch.bribedex.sphmtb.content;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.TrackDataListener.LocationState;
import ch.bribedex.sphmtb.util.PrefUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the data of the selected session, GPS and settings to the registered TrackDataListeners,
 * each only for the TrackDataType kinds it registered with. Between start and stop a
 * DataSourceManager on the hub's own Looper thread keeps the sources registered for the union of
 * those kinds, and its events arrive here on that thread.
 */
public class TrackDataHub implements DataSourceListener {
	private static final String TAG = "SPH." + TrackDataHub.class.getSimpleName();

	private final Context context;
	private final TDTrainerProviderUtils tdtProviderUtils;
	private final Map<TrackDataListener, EnumSet<TrackDataType>> listeners = new HashMap<TrackDataListener, EnumSet<TrackDataType>>();
	private HandlerThread handlerThread;
	private Handler handler;
	private DataSourceManager dataSourceManager;
	private HandlerThread stoppedThread;
	private volatile long selectedSessionId = -1;

	private TrackDataHub(Context context) {
		this.context = context;
		tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
	}

	public static TrackDataHub newInstance(Context context) {
		return new TrackDataHub(context);
	}

	/**
	 * Starts the hub thread once; later calls until stop do nothing.
	 */
	public synchronized void start() {
		if (handlerThread != null) {
			return;
		}
		final HandlerThread previousThread = stoppedThread;
		stoppedThread = null;
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Waits until the previous hub thread has finished its cleanup.
				if (previousThread != null) {
					try {
						previousThread.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				// DataSourceManager takes the Looper of the thread that builds it.
				dataSourceManager = new DataSourceManager(new DataSource(context), TrackDataHub.this);
				updateDataSourceManager();
			}
		});
	}

	/**
	 * Unregisters every source on the hub thread and ends it; does nothing when not started.
	 */
	public synchronized void stop() {
		if (handlerThread == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				dataSourceManager.unregisterAllListeners();
				dataSourceManager = null;
			}
		});
		handlerThread.quitSafely();
		stoppedThread = handlerThread;
		handlerThread = null;
		handler = null;
	}

	/**
	 * Selects the session whose updates are delivered and tells the SELECTED_SESSION listeners.
	 */
	public void loadSession(long sessionId) {
		selectedSessionId = sessionId;
		Session session = tdtProviderUtils.getSession(sessionId);
		for (TrackDataListener listener : getListeners(TrackDataType.SELECTED_SESSION)) {
			listener.onSelectedSessionChanged(session);
		}
	}

	/**
	 * A listener registered again replaces its earlier kinds.
	 */
	public synchronized void registerTrackDataListener(TrackDataListener listener, EnumSet<TrackDataType> trackDataTypes) {
		listeners.put(listener, EnumSet.copyOf(trackDataTypes));
		postUpdateDataSourceManager();
	}

	public synchronized void unregisterTrackDataListener(TrackDataListener listener) {
		listeners.remove(listener);
		postUpdateDataSourceManager();
	}

	private void postUpdateDataSourceManager() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateDataSourceManager();
				}
			});
		}
	}

	/**
	 * Runs on the hub thread.
	 */
	private void updateDataSourceManager() {
		EnumSet<TrackDataType> neededTypes = EnumSet.noneOf(TrackDataType.class);
		synchronized (this) {
			for (EnumSet<TrackDataType> types : listeners.values()) {
				neededTypes.addAll(types);
			}
		}
		if (dataSourceManager != null) {
			dataSourceManager.updateListeners(neededTypes);
		}
	}

	private synchronized List<TrackDataListener> getListeners(TrackDataType trackDataType) {
		List<TrackDataListener> result = new ArrayList<TrackDataListener>();
		for (Map.Entry<TrackDataListener, EnumSet<TrackDataType>> entry : listeners.entrySet()) {
			if (entry.getValue().contains(trackDataType)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	@Override
	public void notifyLocationChanged(Location location) {
		for (TrackDataListener listener : getListeners(TrackDataType.LOCATION)) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void notifyLocationProviderEnabled(boolean enabled) {
		notifyLocationState(enabled ? LocationState.ENABLED : LocationState.DISABLED);
	}

	@Override
	public void notifyLocationProviderAvailable(boolean available) {
		notifyLocationState(available ? LocationState.AVAILABLE : LocationState.UNAVAILABLE);
	}

	private void notifyLocationState(LocationState locationState) {
		for (TrackDataListener listener : getListeners(TrackDataType.LOCATION)) {
			listener.onLocationStateChanged(locationState);
		}
	}

	@Override
	public void notifyGpsFixChanged(boolean isFixed) {
		for (TrackDataListener listener : getListeners(TrackDataType.GPSFIX)) {
			listener.onGpsFixChanged(isFixed);
		}
	}

	@Override
	public void notifyPreferenceChanged(String key) {
		for (TrackDataListener listener : getListeners(TrackDataType.PREFERENCE)) {
			if (PrefUtils.getKey(context, R.string.settings_profile_user_measure_units_key).equals(key)) {
				listener.onMeasureUnitsChanged(PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0));
			} else if (PrefUtils.getKey(context, R.string.report_speed_key).equals(key)) {
				listener.onReportSpeedChanged(PrefUtils.getBoolean(context, R.string.report_speed_key, true));
			}
		}
	}

	@Override
	public void notifyHeadingChanged(float heading) {
		for (TrackDataListener listener : getListeners(TrackDataType.HEADING)) {
			listener.onHeadingChanged(heading);
		}
	}

	@Override
	public void notifySessionsTableUpdated() {
		Session session = tdtProviderUtils.getSession(selectedSessionId);
		for (TrackDataListener listener : getListeners(TrackDataType.SESSIONS_TABLE)) {
			listener.onSessionUpdated(session);
		}
	}

	@Override
	public void notifySubsessionsTableUpdated() {
		for (TrackDataListener listener : getListeners(TrackDataType.SUBSESSIONS_TABLE)) {
			listener.onSubsessionUpdated();
		}
	}

	/**
	 * No screen registers the sample kinds; the screens read the samples themselves.
	 */
	@Override
	public void notifySessionSamplesTableUpdated() {
		Log.d(TAG, "Session samples updated.");
	}
}
