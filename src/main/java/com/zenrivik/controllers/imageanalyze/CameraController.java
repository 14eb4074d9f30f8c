/*
 * Runs the capture screen as a loop over its main-looper handler. surfaceCreated opens the camera,
 * sets the centred guide rect, starts the preview and asks for a frame. Each judged frame returns
 * as FRAME_RESULT, which shows its hint and then either asks for the next frame or starts the
 * still request. STILL_CAPTURED ends the screen with the file's Uri, and CAMERA_ERROR ends it
 * cancelled. The static instance and flags let other classes reach the screen, and onDestroy
 * releases the camera and clears the session manager.
 */
package com.zenrivik.controllers.imageanalyze;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrivik.micr.MobiCHECKOCR;
import com.zenrivik.util.Logger;
import com.zenrivik.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.opencv.core.Rect;

/**
 * The capture screen: shows the preview with a hint, and ends with the captured image's Uri
 * (RESULT_OK) or cancelled after a camera error.
 */
public class CameraController extends Activity implements SurfaceHolder.Callback, Handler.Callback {

	private static final String TAG = Logger.makeLogTag("CameraController");

	private static final int AUTO_FOCUS = 1;
	/**
	 * Package-visible message codes that other classes post to this screen's handler, as
	 * PreviewCallback does with FRAME_RESULT.
	 */
	static final int FRAME_RESULT = 2;
	static final int STILL_CAPTURED = 8;
	static final int CAMERA_ERROR = 18;

	// A cheque is about twice as wide as it is high.
	private static final float MIN_RATIO_HEIGHT_WIDTH = 0.35F;
	/**
	 * The guide's height is 9/20 = 0.45 of its width, which lies inside this range.
	 */
	private static final float MAX_RATIO_HEIGHT_WIDTH = 0.6F;

	public static boolean backPressed;
	public static boolean captureStillStarted;
	public static boolean processStart;

	private static CameraController instance;

	public Camera2Api camera2Instance;
	private Handler handler;
	private TextView hintView;
	private final MobiCHECKOCR mobiReaderCHECK = new MobiCHECKOCR();

	public static CameraController getInstance() {
		return instance;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// OpenCV's native library must be loaded before the frame and still code creates any Mat.
		nu.pattern.OpenCV.loadLocally();
		// Statics outlive the activity, so each new screen resets them.
		backPressed = false;
		captureStillStarted = false;
		processStart = false;
		instance = this;
		// Messages posted from camera callbacks are handled here on the UI thread, where hintView
		// may be changed.
		handler = new Handler(Looper.getMainLooper(), this);

		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		hintView = new TextView(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(surfaceView);
		layout.addView(hintView);
		setContentView(layout);

		// Set up here because surfaceCreated, which runs later, uses getInstance.
		CameraSessionManager.init(this, new CheckBoundaries(), MIN_RATIO_HEIGHT_WIDTH, MAX_RATIO_HEIGHT_WIDTH);
		if (CameraManagerController.useCameraAPI2) {
			camera2Instance = new Camera2Api(this, surfaceView.getHolder());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		CameraSessionManager sessionManager = CameraSessionManager.getInstance();
		if (CameraManagerController.useCameraAPI2) {
			sessionManager.openCamera2Api(false);
			// Camera2 frames reach the preview callback without a frame request.
			sessionManager.previewCallback.setActivity(this, mobiReaderCHECK, null, 0);
		} else {
			try {
				sessionManager.openCamera(holder, false);
			} catch (IOException e) {
				Logger.e(TAG, "openCamera failed", e);
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		// The guide: four fifths of the frame's width, with a cheque's proportions, centred.
		Rect videoRect = sessionManager.getVideoRect();
		// For a 640 by 480 video rect, the guide is 640 * 4 / 5 = 512 wide and 512 * 9 / 20 = 230
		// high (230.4 truncated). It is placed at ((640 - 512) / 2, (480 - 230) / 2) = (64, 125).
		int guideWidth = videoRect.width * 4 / 5;
		int guideHeight = guideWidth * 9 / 20;
		sessionManager.setCheckBoundariesRect(new Rect((videoRect.width - guideWidth) / 2, (videoRect.height - guideHeight) / 2, guideWidth, guideHeight));
		sessionManager.startPreview(false);
		sessionManager.requestPreviewFrame(this, mobiReaderCHECK);
		if (!CameraManagerController.useCameraAPI2) {
			// AUTO_FOCUS comes back to handleMessage, which asks again, so focus repeats while the
			// screen runs; the Camera2 path skips this.
			sessionManager.requestAutoFocus(handler, AUTO_FOCUS);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean handleMessage(Message message) {
		CameraSessionManager sessionManager = CameraSessionManager.getInstance();
		switch (message.what) {
			case AUTO_FOCUS:
				sessionManager.requestAutoFocus(handler, AUTO_FOCUS);
				break;
			case FRAME_RESULT:
				CameraSessionManager.CheckInPLaceResult result = (CameraSessionManager.CheckInPLaceResult) message.obj;
				hintView.setText(StringUtils.dynamicString(this, result.hintIndicator.name()));
				if (result.isInPlace) {
					captureStillStarted = true;
					sessionManager.requestCaptureStillImage(handler, STILL_CAPTURED, CameraManagerController.getOcrAnalyzeSession(this).captureMode);
				} else {
					sessionManager.requestPreviewFrame(this, mobiReaderCHECK);
				}
				break;
			case STILL_CAPTURED:
				// message.obj carries the stored image's path as a String.
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File((String) message.obj))));
				finish();
				break;
			case CAMERA_ERROR:
				hintView.setText((String) message.obj);
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		CameraSessionManager.getInstance().stopPreview();
		// The preview stops before the camera closes, and both go through getInstance, so the
		// manager is cleared last.
		CameraSessionManager.getInstance().closeCamera();
		CameraSessionManager.clearCameraSessionManager();
		super.onDestroy();
	}
}
