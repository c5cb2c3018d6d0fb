package ch.bribedex.sphmtb.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import ch.bribedex.sphmtb.Constants;
import ch.bribedex.sphmtb.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug files in Constants.EXTERNAL_FOLDER on the external storage. Nothing is written, and
 * nothing thrown, when the storage is not writable.
 */
public final class DevelopmentTools {

	private static final String TAG = "SPH." + DevelopmentTools.class.getSimpleName();
	/** Name of the app database, as the content provider opens it. */
	private static final String DATABASE_NAME = "tdtrainer.db";

	private DevelopmentTools() {
	}

	/** Appends a line to the file; with withDateId the line starts with the time in seconds. */
	public static void writeLogToMicroSd(Context context, String fileName, long timeSecs, String line, boolean withDateId) {
		File folder = getFolder();
		if (folder == null) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(new File(folder, fileName), true);
			try {
				writer.write((withDateId ? timeSecs + ";" : "") + line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Log not written: " + e.getMessage());
		}
	}

	public static void copyDbToMicroSd(Activity activity) {
		File folder = getFolder();
		if (folder == null) {
			return;
		}
		try {
			InputStream in = new FileInputStream(activity.getDatabasePath(DATABASE_NAME));
			OutputStream out = null;
			try {
				out = new FileOutputStream(new File(folder, DATABASE_NAME));
				SystemUtils.copyFile(in, out);
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Database not copied: " + e.getMessage());
		}
	}

	private static File getFolder() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_FOLDER);
		return (folder.isDirectory() || folder.mkdirs()) ? folder : null;
	}
}
