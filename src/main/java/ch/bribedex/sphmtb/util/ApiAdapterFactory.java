package ch.bribedex.sphmtb.util;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hands out the ApiAdapter for this platform. The screens are Sherlock activities, whose menu is
 * rebuilt through the support call on every platform level.
 */
public final class ApiAdapterFactory {

	private static final ApiAdapter API_ADAPTER = new ApiAdapter() {
		@Override
		public void invalidMenu(Activity activity) {
			((SherlockFragmentActivity) activity).supportInvalidateOptionsMenu();
		}
	};

	private ApiAdapterFactory() {
	}

	public static ApiAdapter getApiAdapter() {
		return API_ADAPTER;
	}
}
