package ch.bribedex.sphmtb.service.sensor;

import android.content.Context;

/**
 * Hands out the sensor manager of the recording (system) and the one the screens use while not
 * recording (temp). Each is created and started on the first get and shut down on release.
 */
public final class SensorManagerFactory {

	private static TDSensorManager systemSensorManager;
	private static TDSensorManager tempSensorManager;

	private SensorManagerFactory() {
	}

	public static synchronized TDSensorManager getSystemSensorManager(Context context) {
		if (systemSensorManager == null) systemSensorManager = startNew(context);
		return systemSensorManager;
	}

	public static synchronized void releaseSystemSensorManager() {
		if (systemSensorManager != null) systemSensorManager.shutdown();
		systemSensorManager = null;
	}

	public static synchronized TDSensorManager getTempSensorManager(Context context) {
		if (tempSensorManager == null) tempSensorManager = startNew(context);
		return tempSensorManager;
	}

	public static synchronized void releaseTempSensorManager() {
		if (tempSensorManager != null) tempSensorManager.shutdown();
		tempSensorManager = null;
	}

	private static TDSensorManager startNew(Context context) {
		TDSensorManager manager = new TDSensorManager(context.getApplicationContext());
		manager.start();
		return manager;
	}
}
