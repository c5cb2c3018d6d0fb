package ch.bribedex.sphmtb.service.data;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * Single entry point for the requests to the server: they are queued to SyncService and their
 * results come back to the listeners on the main thread.
 */
public final class SyncManager extends RequestManager {

	private static SyncManager sInstance;

	private SyncManager(Context context) {
		super(context, SyncService.class);
	}

	/** One manager for the whole process, on the application context. */
	public static synchronized SyncManager from(Context context) {
		if (sInstance == null) {
			sInstance = new SyncManager(context);
		}
		return sInstance;
	}
}
