package ch.bribedex.sphmtb.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.ConstantsBySport;
import ch.bribedex.sphmtb.Log;
import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.LevelChangesActivity;
import ch.bribedex.sphmtb.content.Path;
import ch.bribedex.sphmtb.content.PathPoint;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.content.TDTrainerProviderUtils;

/**
 * System helpers: clock, screen density, network and battery state, package data and files, the
 * sync progress and result, the e-shop page and the cleanup after a failed autoresume.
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
	public static int getPixelsFromDp(Context context, int dp) {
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

	/** Horizontal bar of the sync steps (Constants.SYNC_PROGRESS_TOTAL), already shown; it cannot be cancelled. */
	public static ProgressDialog showSyncProgressBarDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(R.string.activity_main_dialog_synchro_title);
		dialog.setMessage(activity.getString(R.string.activity_main_dialog_synchro_body));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(Constants.SYNC_PROGRESS_TOTAL);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/** Spinner for the sync of a single session, already shown; it cannot be cancelled. */
	public static ProgressDialog showSyncProgressCircleDialog(Activity activity) {
		return ProgressDialog.show(activity, activity.getString(R.string.activity_main_dialog_synchro_title),
				activity.getString(R.string.activity_main_dialog_synchro_body), true, false);
	}

	/**
	 * The download is complete when its last step, the statistics, set flag_dwl_stats_finish_key;
	 * the flag is cleared for the next sync.
	 */
	public static void showSyncResultToast(Activity activity) {
		boolean completed = PrefUtils.getBoolean(activity, R.string.flag_dwl_stats_finish_key, false);
		PrefUtils.setBoolean(activity, R.string.flag_dwl_stats_finish_key, false);
		Toast.makeText(activity, completed ? R.string.sync_result_completed : R.string.sync_result_incomplete,
				Toast.LENGTH_LONG).show();
	}

	/** Opens LevelChangesActivity once for a level change (-1 or 1) found by the last sync. */
	public static void moveToAccountLevelChangedIfNeeded(Activity activity) {
		int direction = PrefUtils.getInt(activity, R.string.synchro_account_level_changed_key, Constants.ACCOUNT_LEVEL_CHANGED_NO);
		if (direction != Constants.ACCOUNT_LEVEL_CHANGED_NO) {
			PrefUtils.setInt(activity, R.string.synchro_account_level_changed_key, Constants.ACCOUNT_LEVEL_CHANGED_NO);
			Intent intent = new Intent(activity, LevelChangesActivity.class);
			intent.putExtra("ChangesDirection", direction);
			activity.startActivity(intent);
		}
	}

	public static void openEshopInBrowser(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WEBSITE_PAGE_ESHOP)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.application_no_web_browser_available, Toast.LENGTH_SHORT).show();
		}
	}

	/** Clears the recording state as the recording service does when a session ends. */
	public static void resetDirtyRecordingState(Context context) {
		PrefUtils.setLong(context, R.string.recording_subsession_id_key, -1);
		PrefUtils.setLong(context, R.string.recording_ghost_id_key, -1);
		PrefUtils.setBoolean(context, R.string.recording_paused_key, false);
		PrefUtils.setLong(context, R.string.pause_start_timestamp_key, 0);
		PrefUtils.setFloat(context, R.string.recording_secondary_target_key, 0);
		PrefUtils.setLong(context, R.string.recording_current_subsession_start_time_key, 0);
		// Last, because the screens react to this key.
		PrefUtils.setLong(context, R.string.recording_session_id_key, -1);
	}

	/** Kills every other process of this app. */
	public static void killAppSecondaryProcesses(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
			if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
				Log.w(TAG, "Killing process " + info.processName);
				Process.killProcess(info.pid);
			}
		}
	}

	/**
	 * Stores a path built from the samples of a recorded session: its totals, then one point per
	 * sample in order, and links the session to it. Returns false when the session has no samples or a step fails.
	 */
	public static boolean createPathFromSession(Context context, Session session, String name, boolean isPublic) {
		try {
			TDTrainerProviderUtils providerUtils = TDTrainerProviderUtils.Factory.get(context);
			List<Location> samples = providerUtils.getSessionSamplesBySessionId(session.getId(), false);
			if (samples.isEmpty()) {
				return false;
			}
			Path path = new Path();
			path.setSessionId(session.getId());
			path.setDataIns(getCurrentTimeSecs());
			path.setDataUpd(getCurrentTimeSecs());
			path.setName(name);
			path.setElevationGain(session.getElevationTot());
			path.setExecutionsCount(1);
			path.setTimeMin((int) session.getTimeTot());
			path.setTimeAvg((int) session.getTimeTot());
			path.setTimeMax((int) session.getTimeTot());
			path.setDistanceTot(session.getDistanceTot());
			path.setSpeedAvg(session.getSpeedAvg());
			path.setPowerAvg(session.getPowerAvg());
			path.setSportSourceId(ConstantsBySport.REST_SPORT_ID);
			path.setPrivacy(isPublic ? Constants.PRIVACY_PUBLIC : Constants.PRIVACY_PRIVATE);
			long pathId = Long.parseLong(providerUtils.insertPath(path).getLastPathSegment());
			long firstId = -1;
			long lastId = -1;
			for (int i = 0; i < samples.size(); i++) {
				Location sample = samples.get(i);
				PathPoint point = new PathPoint();
				point.setPathId(pathId);
				point.setLatitude(sample.getLatitude());
				point.setLongitude(sample.getLongitude());
				point.setAltitude((int) Math.round(sample.getAltitude()));
				point.setPosition(i);
				lastId = Long.parseLong(providerUtils.insertPathPoint(point).getLastPathSegment());
				if (firstId == -1) {
					firstId = lastId;
				}
			}
			path.setId(pathId);
			path.setFirstId(firstId);
			path.setLastId(lastId);
			providerUtils.updatePath(path);
			// The session now has its path and leaves the list of sessions to make one from.
			session.setPathId(pathId);
			providerUtils.updateSession(session);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "Path not created: " + e.getMessage());
			return false;
		}
	}
}
