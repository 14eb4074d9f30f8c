/*
 * Judges preview frames one at a time. onPreviewFrame wraps the NV21 gray plane in a Mat and asks
 * MobiCHECKOCR for the largest outline. It compares that outline's width with the guide width to
 * pick SMALLER, MATCH or BIGGER, then posts CameraSessionManager's verdict to CameraController as
 * FRAME_RESULT. setActivity must run before any frame is judged, and release stops judging again.
 */
package com.zenrivik.controllers.imageanalyze;

import android.hardware.Camera;

import com.zenrivik.data.SessionResultParams;
import com.zenrivik.micr.MobiCHECKOCR;
import com.zenrivik.util.FileUtils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Judges each NV21 preview frame: the reader finds the cheque, the session says whether it is in
 * place, and the result goes to the screen's handler.
 */
public final class PreviewCallback implements Camera.PreviewCallback {

	/**
	 * True while a frame is being judged; Camera2Api skips incoming frames meanwhile.
	 */
	public static boolean processingVideo = false;

	private CameraController cameraController;
	private MobiCHECKOCR mobiReaderCHECK;

	public PreviewCallback(CameraConfigurationManager configManager) {
	}

	public void setActivity(CameraController cameraController, MobiCHECKOCR mobiReaderCHECK, Object unused, int bufferSize) {
		this.cameraController = cameraController;
		this.mobiReaderCHECK = mobiReaderCHECK;
	}

	public void release() {
		cameraController = null;
		mobiReaderCHECK = null;
	}

	/**
	 * Stores that side's image from SessionResultParams in the temp folder and returns its path.
	 */
	public static String getImagePath(boolean isFront) {
		// Returns null when the file could not be written.
		return FileUtils.storeByteArrayImageInTempFolder(CameraController.getInstance(),
				isFront ? SessionResultParams.originalFront : SessionResultParams.originalBack,
				isFront ? "originalFront" : "originalBack", CameraManagerController.isDebug);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive before setActivity or after release are ignored.
		if (cameraController == null || data == null) {
			return;
		}
		processingVideo = true;
		int width = CameraConfigurationManager.videoResolutionWidth;
		int height = CameraConfigurationManager.videoResolutionHeight;
		// The first width * height bytes of an NV21 frame are its gray plane.
		Mat grayFrame = new Mat(height, width, CvType.CV_8UC1);
		grayFrame.put(0, 0, data);
		Rect checkRect = mobiReaderCHECK.findCheck(grayFrame);

		CameraSessionManager sessionManager = CameraSessionManager.getInstance();
		Rect validationRect = sessionManager.getCheckBoundariesRect().getValidationRect();
		float zoomTolerance = CameraSessionManager.TISStaticCaptureSettings.ZOOM_IN_AND_OUT;
		CameraSessionManager.SizeIndicator sizeIndicator = CameraSessionManager.SizeIndicator.MATCH;
		// For example, with a guide 512 wide and a tolerance of 0.1, a width under 460.8 is
		// SMALLER, over 563.2 is BIGGER, and anything between is MATCH.
		if (checkRect.width < validationRect.width * (1 - zoomTolerance)) {
			sizeIndicator = CameraSessionManager.SizeIndicator.SMALLER;
		} else if (checkRect.width > validationRect.width * (1 + zoomTolerance)) {
			sizeIndicator = CameraSessionManager.SizeIndicator.BIGGER;
		}
		CameraSessionManager.CheckInPLaceResult result = sessionManager.isCheckInPlace(checkRect, sizeIndicator.id, width, height);
		// The result is posted rather than handled here, so the hint and any still request run on
		// the main looper.
		cameraController.getHandler().obtainMessage(CameraController.FRAME_RESULT, result).sendToTarget();
		processingVideo = false;
	}
}
