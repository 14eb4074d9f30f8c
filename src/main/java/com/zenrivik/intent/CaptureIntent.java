/*
 * Enum types for CameraManagerController's sessionType and imageType settings.
 */
package com.zenrivik.intent;

public final class CaptureIntent {

	// A null setting is the ordinary cheque session.
	public enum SessionType {
		PORTRAIT, TEST
	}

	public enum TISDocumentType {
		FULL_PAGE, CUSTOM
	}
}
