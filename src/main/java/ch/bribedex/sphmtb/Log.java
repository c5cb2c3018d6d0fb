package ch.bribedex.sphmtb;

/**
 * Logging front used by the whole app: forwards to android.util.Log while the build is a debug one.
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.w(tag, String.valueOf(msg));
	}
}
