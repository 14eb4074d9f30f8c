/*
 * Holds the OCR mode enum; OFF is the default of CameraManagerController.ocrType.
 */
package com.zenrivik;

public final class Common {

	public enum OCRType {
		OFF, MICR
	}
}
