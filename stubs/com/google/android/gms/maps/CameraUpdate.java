// Stands in for Google Maps' CameraUpdate (a renderer on the phone): a camera position, or bounds to fit into a box of pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	/** The position itself, or the bounds' centre at the largest zoom (up to 21) that shows them whole. */
	CameraPosition apply() {
		if (position != null) {
			return position;
		}
		double west = Projection.toX(bounds.southwest.longitude);
		double east = Projection.toX(bounds.northeast.longitude);
		double north = Projection.toY(bounds.northeast.latitude);
		double south = Projection.toY(bounds.southwest.latitude);
		double zoom = Math.min(21, Math.min(log2((width - 2 * padding) / (256 * (east - west))),
				log2((height - 2 * padding) / (256 * (south - north)))));
		LatLng centre = new LatLng(Projection.toLatitude((north + south) / 2), (west + east) / 2 * 360 - 180);
		return new CameraPosition(centre, (float) zoom, 0f, 0f);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
