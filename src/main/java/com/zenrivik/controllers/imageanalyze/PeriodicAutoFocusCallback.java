/*
 * Turns one focus result into a message delayed by 1500 ms, which the screen uses to ask for focus
 * again.
 */
package com.zenrivik.controllers.imageanalyze;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Keeps CameraSessionManager.hasFocus and, once per request, sends the message after
 * AUTO_FOCUS_INTERVAL_MS so the screen asks for focus again.
 */
final class PeriodicAutoFocusCallback implements Camera.AutoFocusCallback {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private Handler handler;
	private int message;

	void setHandler(Handler handler, int message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		CameraSessionManager.hasFocus = success;
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
			// Cleared so that one setHandler yields one message; later results only update
			// hasFocus until the handler is set again.
			handler = null;
		}
	}
}
