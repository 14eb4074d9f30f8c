/*
 * Drops errors that arrive before setHandler. After that, each error is posted as the given
 * message with "Camera error " plus its code, which CameraController shows on CAMERA_ERROR.
 */
package com.zenrivik.controllers.imageanalyze;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Sends camera errors to the screen's handler as the given message, with the error text.
 */
final class ErrorCallback implements Camera.ErrorCallback {

	private Handler handler;
	private int message;

	void setHandler(Handler handler, int message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public void onError(int error, Camera camera) {
		if (handler != null) {
			handler.obtainMessage(message, "Camera error " + error).sendToTarget();
		}
	}
}
