/*
 * Pairs an opened Camera with its sensor orientation in degrees, which
 * CameraConfigurationManagerNew reads to rotate the preview.
 */
package com.zenrivik.camera;

import android.hardware.Camera;

/**
 * An opened camera with the orientation of its sensor.
 */
public final class OpenCamera {

	private final Camera camera;
	private final int orientation;

	public OpenCamera(Camera camera, int orientation) {
		this.camera = camera;
		this.orientation = orientation;
	}

	public Camera getCamera() {
		return camera;
	}

	public int getOrientation() {
		return orientation;
	}
}
