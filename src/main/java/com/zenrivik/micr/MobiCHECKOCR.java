/*
 * Locates the cheque by its edges. Canny marks edges in the gray frame, findContours traces their
 * outer outlines, and findCheck keeps the bounding rect with the largest area.
 */
package com.zenrivik.micr;

import com.zenrivik.controllers.imageanalyze.CameraConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the cheque in a gray preview frame.
 */
public class MobiCHECKOCR {

	/**
	 * In Canny's hysteresis, gradients above 150 start edges and those above 50 only extend them.
	 */
	private static final double EDGE_LOW_THRESHOLD = 50;
	private static final double EDGE_HIGH_THRESHOLD = 150;

	/**
	 * The bounding rect of the largest outline in the frame; an empty Rect when there is none.
	 */
	public Rect findCheck(Mat grayFrame) {
		Mat edges = new Mat();
		Imgproc.Canny(grayFrame, edges, EDGE_LOW_THRESHOLD, EDGE_HIGH_THRESHOLD);
		List<MatOfPoint> contours = new ArrayList<>();
		// RETR_EXTERNAL keeps only the outermost outlines, so marks inside the cheque do not
		// compete with its edge.
		Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		// An empty Rect has area 0, so with no contours the result is 0 by 0 at the origin.
		Rect largest = new Rect();
		for (MatOfPoint contour : contours) {
			Rect rect = Imgproc.boundingRect(contour);
			if (rect.area() > largest.area()) {
				largest = rect;
			}
		}
		return largest;
	}

	/**
	 * Maps a rect found in the video frame onto the screen, times scale.
	 */
	public static Rect convertRectToCorrectAspectRatio(Rect rect, int scale) {
		Rect screen = CameraConfigurationManager.getScreenRect();
		// For example, a 1080 by 1920 screen over 640 by 480 video at scale 1 gives ratios 1.6875
		// and 4, so x 64 maps to 108; the casts truncate.
		double xRatio = (double) screen.width * scale / CameraConfigurationManager.videoResolutionWidth;
		double yRatio = (double) screen.height * scale / CameraConfigurationManager.videoResolutionHeight;
		return new Rect((int) (rect.x * xRatio), (int) (rect.y * yRatio), (int) (rect.width * xRatio), (int) (rect.height * yRatio));
	}
}
