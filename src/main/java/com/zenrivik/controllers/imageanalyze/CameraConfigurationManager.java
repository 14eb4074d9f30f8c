/*
 * Holds the frame and capture sizes in static fields that PreviewCallback, Camera2Api and
 * MobiCHECKOCR read. initFromCameraParameters records the screen size and, given an old-API
 * camera, picks the largest sizes. setDesiredCameraParameters then writes those sizes to the
 * camera, so the first call must come before the second and before the preview starts.
 */
package com.zenrivik.controllers.imageanalyze;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

import org.opencv.core.Rect;

/**
 * Reads the screen and the camera's sizes, and applies the chosen ones to the camera.
 */
public final class CameraConfigurationManager {

	// Pause between focus and the still, in milliseconds.
	public static final long TAKE_PICTURE_INTERVAL = 300;

	// Frame size of the preview; the Camera2 path, which reads no Camera parameters, keeps these.
	public static int videoResolutionWidth = 640;
	public static int videoResolutionHeight = 480;

	private static final Rect screenRect = new Rect();
	/**
	 * Static initializers run in order, so this reads the 640 by 480 set just above; later updates
	 * change this shared Point in place.
	 */
	private static final Point cameraCaptureResolution = new Point(videoResolutionWidth, videoResolutionHeight);

	private final Context context;
	private Point screenResolution;

	public CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads the screen size and, unless camera is null, picks the largest supported preview and
	 * picture sizes.
	 */
	public void initFromCameraParameters(Camera camera) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		// Only width and height are set, so x and y of the shared screenRect stay 0.
		screenRect.width = screenResolution.x;
		screenRect.height = screenResolution.y;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size previewSize = largest(parameters.getSupportedPreviewSizes());
			videoResolutionWidth = previewSize.width;
			videoResolutionHeight = previewSize.height;
			Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes());
			cameraCaptureResolution.set(pictureSize.width, pictureSize.height);
		}
	}

	public void setDesiredCameraParameters(Camera camera, boolean isTorchOn) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(videoResolutionWidth, videoResolutionHeight);
		parameters.setPictureSize(cameraCaptureResolution.x, cameraCaptureResolution.y);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		if (parameters.getSupportedFlashModes() != null) {
			parameters.setFlashMode(isTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		}
		// Camera.setParameters throws a RuntimeException when the camera rejects a value.
		camera.setParameters(parameters);
	}

	private static Camera.Size largest(List<Camera.Size> sizes) {
		// Picks the largest size by area, and ties keep the earlier size. For example, 1280 by 720
		// (921600) wins over 1024 by 768 (786432). An empty list fails at get(0).
		Camera.Size largest = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		return largest;
	}

	public Point getScreenResolution() {
		return screenResolution;
	}

	public static Rect getScreenRect() {
		return screenRect;
	}

	public static Point getCameraCaptureResolution() {
		return cameraCaptureResolution;
	}
}
