/*
 * Enums for the capture screen: HintIndicator names pick hint texts, and CaptureMode goes with
 * still requests.
 */
package com.zenrivik.controllers.imageanalyze;

public final class CameraTypes {

	public enum HintIndicator {
		None, Hold, Align, ZoomIn, ZoomOut, CheckToTop, CheckToBottom, CheckToLeft, CheckToRight, RotateLeft, RotateRight
	}

	public enum CaptureMode {
		FRONT, BACK
	}
}
