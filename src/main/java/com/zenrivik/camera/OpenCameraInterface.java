/*
 * Opens an old-API camera and wraps it with its sensor orientation.
 */
package com.zenrivik.camera;

import android.hardware.Camera;

public final class OpenCameraInterface {

	/**
	 * Opens camera cameraId, or the first back-facing one for -1; null when there is none.
	 */
	public static OpenCamera open(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int index = cameraId;
		if (index < 0) {
			for (index = 0; index < Camera.getNumberOfCameras(); index++) {
				Camera.getCameraInfo(index, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					break;
				}
			}
		}
		// When the search finds no back camera it leaves index equal to the camera count, so this
		// one check covers that case and ids out of range.
		if (index >= Camera.getNumberOfCameras()) {
			return null;
		}
		Camera.getCameraInfo(index, info);
		return new OpenCamera(Camera.open(index), info.orientation);
	}
}
