package ch.bribedex.sphmtb.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.service.TDTrainerLocationManager;

/**
 * The sources DataSourceManager registers on: the provider's tables, GPS, the orientation sensor
 * and the settings file. Location listeners are called on the Looper of the registering thread.
 */
public class DataSource {
	private final ContentResolver contentResolver;
	private final TDTrainerLocationManager locationManager;
	private final SensorManager sensorManager;
	private final SharedPreferences sharedPreferences;

	public DataSource(Context context) {
		contentResolver = context.getContentResolver();
		locationManager = new TDTrainerLocationManager(context);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sharedPreferences = context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The provider reports a change of one row under the row's own URI, so descendants count too.
	 */
	public void registerContentObserver(Uri uri, ContentObserver observer) {
		contentResolver.registerContentObserver(uri, true, observer);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		contentResolver.unregisterContentObserver(observer);
	}

	public void registerLocationListener(LocationListener listener) {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
	}

	public void unregisterLocationListener(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}

	@SuppressWarnings("deprecation")
	public void registerHeadingListener(SensorEventListener listener) {
		sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterHeadingListener(SensorEventListener listener) {
		sensorManager.unregisterListener(listener);
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Same rule as the recording: the app holds the location permission.
	 */
	public boolean isAllowed() {
		return locationManager.isAllowed();
	}
}
