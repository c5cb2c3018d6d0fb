/*
 * Lets a Google Maps support fragment take part in ActionBarSherlock menus. Each final platform
 * callback wraps the native Menu or MenuItem and forwards to the Sherlock-typed overload that
 * subclasses override. By default nothing is added and no item is handled.
 */
package ch.bribedex.sphmtb.util;

import android.support.v4.app.Watson.OnCreateOptionsMenuListener;
import android.support.v4.app.Watson.OnOptionsItemSelectedListener;
import android.support.v4.app.Watson.OnPrepareOptionsMenuListener;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that takes part in the ActionBarSherlock menu, as SherlockFragment does: the
 * platform menu callbacks are wrapped and handed to the Sherlock ones.
 */
public class SherlockMapFragment extends SupportMapFragment implements OnCreateOptionsMenuListener,
		OnPrepareOptionsMenuListener, OnOptionsItemSelectedListener {

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		// The cast requires the host to be a SherlockFragmentActivity, otherwise it throws
		// ClassCastException; its support inflater replaces the platform one passed in.
		onCreateOptionsMenu(new MenuWrapper(menu), ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The wrapper's result goes back to the platform; the default false leaves the item to the
		// activity or other fragments.
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
