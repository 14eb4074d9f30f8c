/*
 * Turns the flash off on CameraSessionManager's current camera, writing parameters only when the
 * camera lists flash modes; an opened camera is needed.
 */
package com.zenrivik.controllers.imageanalyze;

import android.hardware.Camera;

final class FlashlightManager {

	/**
	 * Turns the flash of the session's current camera off.
	 */
	static void disableFlashlight() {
		Camera camera = CameraSessionManager.getInstance().getCamera();
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFlashModes() != null) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}
}
