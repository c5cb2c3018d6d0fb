// Stands in for Google Maps' SupportMapFragment (a renderer on the phone): a blank view and one GoogleMap of plain state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		if (map == null) {
			map = new GoogleMap();
		}
		map.view = view;
		return view;
	}

	/** Null until the view is created, as with the real map. */
	public final GoogleMap getMap() {
		return map;
	}
}
