// Stands in for Google Maps' Polyline (a renderer on the phone): an entry of the map's plain polyline list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<Polyline> owner;
	final PolylineOptions options;

	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public void remove() {
		owner.remove(this);
	}
}
