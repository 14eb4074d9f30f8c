/*
 * Sets up an old-API camera in two calls that must come in order. initFromCameraParameters turns
 * the sensor orientation and the display rotation into displayOrientation.
 * setDesiredCameraParameters then configures the camera, either with just the preview size or
 * through the given CameraConfigurationManager, and applies that rotation.
 */
package com.zenrivik.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

import com.zenrivik.controllers.imageanalyze.CameraConfigurationManager;

/**
 * Configures a camera opened through OpenCameraInterface; the sizes are chosen by the given
 * CameraConfigurationManager.
 */
public final class CameraConfigurationManagerNew {

	private final Context context;
	private int displayOrientation;

	public CameraConfigurationManagerNew(Context context) {
		this.context = context;
	}

	/**
	 * Works out the rotation that shows the sensor's picture upright on the current display.
	 */
	public void initFromCameraParameters(OpenCamera camera) {
		int displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
		// getRotation counts quarter turns, hence the factor 90, and adding 360 keeps the
		// difference non-negative. For example, sensor 90 and display 270 give (90 - 270 + 360) %
		// 360 = 180.
		displayOrientation = (camera.getOrientation() - displayRotation + 360) % 360;
	}

	/**
	 * Safe mode sets only the preview size, which every camera needs.
	 */
	public void setDesiredCameraParameters(OpenCamera openCamera, boolean safeMode, CameraConfigurationManager configManager) {
		Camera camera = openCamera.getCamera();
		if (safeMode) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(CameraConfigurationManager.videoResolutionWidth, CameraConfigurationManager.videoResolutionHeight);
			camera.setParameters(parameters);
		} else {
			configManager.initFromCameraParameters(camera);
			configManager.setDesiredCameraParameters(camera, false);
		}
		camera.setDisplayOrientation(displayOrientation);
	}
}
