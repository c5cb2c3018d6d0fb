// Stands in for Google Maps' Projection (a renderer on the phone): screen points to coordinates on a plain Web Mercator grid around the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = worldSize(camera.zoom);
		double x = toX(camera.target.longitude) + (point.x - width / 2.0) / scale;
		double y = toY(camera.target.latitude) + (point.y - height / 2.0) / scale;
		return new LatLng(toLatitude(y), x * 360 - 180);
	}

	/** Pixels across the whole world at a zoom level. */
	static double worldSize(double zoom) {
		return 256 * Math.pow(2, zoom);
	}

	static double toX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double toY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double toLatitude(double y) {
		return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}
}
