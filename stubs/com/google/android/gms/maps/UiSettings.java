// Stands in for Google Maps' UiSettings (a renderer on the phone): the gesture and control switches kept as plain state.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean rotateGestures = true;
	boolean scrollGestures = true;
	boolean zoomGestures = true;
	boolean zoomControls = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
		scrollGestures = enabled;
		zoomGestures = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
