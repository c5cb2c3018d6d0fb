package ch.bribedex.sphmtb.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ch.bribedex.sphmtb.Log;

/**
 * System helpers: clock, screen density, network and battery state, package data and files.
 */
public final class SystemUtils {

	private static final String TAG = "SPH." + SystemUtils.class.getSimpleName();

	private SystemUtils() {
	}

	/** Epoch time in seconds. */
	public static long getCurrentTimeSecs() {
		return System.currentTimeMillis() / 1000L;
	}

	/** Epoch time in milliseconds. */
	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** Milliseconds to seconds. */
	public static long GetEpocDateTime(long millis) {
		return millis / 1000L;
	}

	/** Fix times in seconds are brought to milliseconds, so that every fix time compares in one unit. */
	public static long convertTimestampIfNeeded(long timestamp) {
		return timestamp < 100000000000L ? timestamp * 1000L : timestamp;
	}

	/** Time of a fix in epoch seconds. */
	public static long getFixedTime(long fixMillis) {
		return GetEpocDateTime(convertTimestampIfNeeded(fixMillis));
	}

	/** Converts density-independent pixels to pixels. */
	public static int getDpFromPixels(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Battery level in percent, -1 when unknown. */
	public static int getCurrentBatteryLevel(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? info : null;
	}

	public static boolean isGenericNetworkConnected(Context context) {
		return getActiveNetwork(context) != null;
	}

	public static boolean isWifiNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Wi-Fi, or a mobile network faster than 2G. */
	public static boolean isFastNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
		case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
		case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
		case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
		case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found: " + e.getMessage());
			return null;
		}
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
