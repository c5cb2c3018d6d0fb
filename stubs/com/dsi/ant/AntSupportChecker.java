// Stand-in for the ANT Android SDK's AntSupportChecker: the device in this process has an ANT radio.
package com.dsi.ant;

import android.content.Context;

public final class AntSupportChecker {

	private AntSupportChecker() {
	}

	public static boolean hasAntFeature(Context context) {
		return true;
	}

	public static boolean hasAntAddOn(Context context) {
		return false;
	}
}
