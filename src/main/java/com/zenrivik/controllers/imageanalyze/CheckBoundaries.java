/*
 * Holds the guide rect in video frame coordinates. Each getter gives one edge, either as is or
 * mapped to the screen by convertRectToCorrectAspectRatio at scale 1. For example, x 64 and width
 * 512 give a minimum of 64 and a maximum of 576.
 */
package com.zenrivik.controllers.imageanalyze;

import com.zenrivik.micr.MobiCHECKOCR;

import org.opencv.core.Rect;

/**
 * The rect, in video frame coordinates, that a cheque must fill to be in place.
 */
public class CheckBoundaries {

	private Rect validationRect = new Rect();

	public Rect getValidationRect() {
		return validationRect;
	}

	public void setValidationRect(Rect validationRect) {
		this.validationRect = validationRect;
	}

	public int getMinBoundaryX(boolean onScreen) {
		return boundaries(onScreen).x;
	}

	public int getMaxBoundaryX(boolean onScreen) {
		Rect rect = boundaries(onScreen);
		return rect.x + rect.width;
	}

	public int getMinBoundaryY(boolean onScreen) {
		return boundaries(onScreen).y;
	}

	public int getMaxBoundaryY(boolean onScreen) {
		Rect rect = boundaries(onScreen);
		return rect.y + rect.height;
	}

	private Rect boundaries(boolean onScreen) {
		return onScreen ? MobiCHECKOCR.convertRectToCorrectAspectRatio(validationRect, 1) : validationRect;
	}
}
