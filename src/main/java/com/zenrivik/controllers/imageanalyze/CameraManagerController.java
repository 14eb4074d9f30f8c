/*
 * Keeps the capture settings in static fields that outlive any screen; for example,
 * CameraController reads useCameraAPI2 to choose the Camera2 path. getOcrAnalyzeSession hands out
 * one shared OcrAnalyzeSession. Its captureMode, FRONT unless changed, goes with each still
 * request.
 */
package com.zenrivik.controllers.imageanalyze;

import android.content.Context;

import com.zenrivik.Common;
import com.zenrivik.intent.CaptureIntent;
import com.zenrivik.util.FileUtils;

/**
 * The settings of the capture session, set by the caller before the capture screen starts.
 */
public final class CameraManagerController {

	public static boolean isDebug = false;
	public static boolean isDynamicCapture = false;
	public static boolean isStillMode = false;
	public static boolean enableSoftCaptureAndImageAligment = false;
	public static float softCaptureThreshold = 0;
	public static CaptureIntent.SessionType sessionType;
	public static CaptureIntent.TISDocumentType imageType;
	public static Common.OCRType ocrType = Common.OCRType.OFF;
	public static boolean isBlurEnabled = false;
	public static boolean useCameraAPI2 = false;
	/**
	 * Computed once, when the class is first loaded.
	 */
	public static String deviceName = FileUtils.getDeviceName();

	private static final OcrAnalyzeSession ocrAnalyzeSession = new OcrAnalyzeSession();

	public static OcrAnalyzeSession getOcrAnalyzeSession(Context context) {
		return ocrAnalyzeSession;
	}

	public static class OcrAnalyzeSession {
		public CameraTypes.CaptureMode captureMode = CameraTypes.CaptureMode.FRONT;
	}
}
