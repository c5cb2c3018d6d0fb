package ch.bribedex.sphmtb.util;

import android.app.Activity;

/**
 * Calls whose form depends on the platform level.
 */
public interface ApiAdapter {

	/** Has the options menu built again. */
	void invalidMenu(Activity activity);
}
