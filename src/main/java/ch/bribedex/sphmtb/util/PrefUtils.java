/*
 * Typed getters and setters over one private SharedPreferences file. Each call turns its
 * string-resource id into the key text, then reads or writes that single entry. Every setter uses
 * commit(), so the write finishes before it returns.
 */
package ch.bribedex.sphmtb.util;

import android.content.Context;
import android.content.SharedPreferences;

import ch.bribedex.sphmtb.Constants;

/**
 * Reads and writes the app settings. Every key is a string resource id; all values live in the
 * preference file Constants.SETTINGS_NAME, where the change listeners of the screens and services
 * are registered.
 */
public final class PrefUtils {

	private PrefUtils() {
	}

	/**
	 * Fetched on each call; the platform hands back one shared instance per file name, so all
	 * helpers see the same values.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored key is the resource's text, not its numeric id, so the id must name a string
	 * resource.
	 */
	public static String getKey(Context context, int keyId) {
		return context.getString(keyId);
	}

	/**
	 * Reading a key stored with another type throws ClassCastException, so each key must be read
	 * with the type it was written with.
	 */
	public static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
		return getPrefs(context).getBoolean(getKey(context, keyId), defaultValue);
	}

	public static void setBoolean(Context context, int keyId, boolean value) {
		getPrefs(context).edit().putBoolean(getKey(context, keyId), value).commit();
	}

	public static int getInt(Context context, int keyId, int defaultValue) {
		return getPrefs(context).getInt(getKey(context, keyId), defaultValue);
	}

	public static void setInt(Context context, int keyId, int value) {
		getPrefs(context).edit().putInt(getKey(context, keyId), value).commit();
	}

	/** Returns -1 when the value is not set. */
	public static long getLong(Context context, int keyId) {
		// A stored -1 reads the same as a key that was never set.
		return getLong(context, keyId, -1L);
	}

	public static long getLong(Context context, int keyId, long defaultValue) {
		return getPrefs(context).getLong(getKey(context, keyId), defaultValue);
	}

	public static void setLong(Context context, int keyId, long value) {
		getPrefs(context).edit().putLong(getKey(context, keyId), value).commit();
	}

	public static float getFloat(Context context, int keyId, float defaultValue) {
		return getPrefs(context).getFloat(getKey(context, keyId), defaultValue);
	}

	public static void setFloat(Context context, int keyId, float value) {
		getPrefs(context).edit().putFloat(getKey(context, keyId), value).commit();
	}

	public static String getString(Context context, int keyId, String defaultValue) {
		return getPrefs(context).getString(getKey(context, keyId), defaultValue);
	}

	public static void setString(Context context, int keyId, String value) {
		getPrefs(context).edit().putString(getKey(context, keyId), value).commit();
	}
}
