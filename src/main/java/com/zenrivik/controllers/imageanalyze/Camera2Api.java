/*
 * Runs the Camera2 capture path in callbacks that all arrive on the main looper. startCamera opens
 * the first back camera. onOpened builds a YUV reader at the preview size and a JPEG reader at the
 * capture size, then opens a session over both readers and the preview surface. onConfigured
 * starts a repeating request that feeds only the screen and the YUV reader. Each frame is turned
 * into NV21 for the session manager's preview callback. takePicture sends one capture to the JPEG
 * reader, and the decoded still goes to startStillsFlow.
 */
package com.zenrivik.controllers.imageanalyze;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.zenrivik.util.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The Camera2 path: a session on the preview surface and a YUV reader whose frames go to the
 * session manager's preview callback, and a JPEG reader for the still.
 */
public final class Camera2Api {

	private static final String TAG = Logger.makeLogTag("Camera2Api");

	private final Context context;
	private final SurfaceHolder holder;
	/**
	 * A main-looper handler, so device, session and reader callbacks run on the UI thread one
	 * after another.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private ImageReader frameReader;
	private ImageReader stillReader;

	public Camera2Api(Context context, SurfaceHolder holder) {
		this.context = context;
		this.holder = holder;
	}

	/**
	 * Opens the first back camera and starts the preview session once it is open.
	 */
	public void startCamera() {
		CameraManager cameraManager = context.getSystemService(CameraManager.class);
		try {
			for (String cameraId : cameraManager.getCameraIdList()) {
				if (Objects.equals(cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING), CameraCharacteristics.LENS_FACING_BACK)) {
					cameraManager.openCamera(cameraId, deviceCallback, handler);
					return;
				}
			}
			Logger.e(TAG, "No back camera");
		} catch (CameraAccessException | SecurityException e) {
			Logger.e(TAG, "startCamera failed", e);
		}
	}

	private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
			int width = CameraConfigurationManager.videoResolutionWidth;
			int height = CameraConfigurationManager.videoResolutionHeight;
			// Holds at most two images. acquireLatestImage drops older ones, and every image must
			// be closed, as onFrame does, or the reader stops delivering.
			frameReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
			frameReader.setOnImageAvailableListener(reader -> onFrame(reader.acquireLatestImage()), handler);
			// The capture size is read when the camera opens. It starts at 640 by 480 and changes
			// only if CameraConfigurationManager.initFromCameraParameters ran earlier with an
			// old-API camera.
			stillReader = ImageReader.newInstance(CameraConfigurationManager.getCameraCaptureResolution().x,
					CameraConfigurationManager.getCameraCaptureResolution().y, ImageFormat.JPEG, 1);
			stillReader.setOnImageAvailableListener(reader -> onStill(reader.acquireLatestImage()), handler);
			try {
				// Every surface a later request targets must be listed here, including the JPEG
				// reader, even though the repeating request never uses it.
				camera.createCaptureSession(Arrays.asList(holder.getSurface(), frameReader.getSurface(), stillReader.getSurface()), sessionCallback, handler);
			} catch (CameraAccessException e) {
				Logger.e(TAG, "createCaptureSession failed", e);
			}
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			closeSession();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Logger.e(TAG, "Camera error " + error);
			closeSession();
		}
	};

	private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			captureSession = session;
			try {
				CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				request.addTarget(holder.getSurface());
				request.addTarget(frameReader.getSurface());
				session.setRepeatingRequest(request.build(), null, handler);
			} catch (CameraAccessException e) {
				Logger.e(TAG, "setRepeatingRequest failed", e);
			}
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			Logger.e(TAG, "Capture session configuration failed");
		}
	};

	private void onFrame(Image image) {
		if (image == null) {
			return;
		}
		// While PreviewCallback is still judging a frame, new frames are dropped, but they are
		// still closed below.
		if (!PreviewCallback.processingVideo) {
			CameraSessionManager.getInstance().previewCallback.onPreviewFrame(toNv21(image), null);
		}
		image.close();
	}

	private static byte[] toNv21(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image.Plane[] planes = image.getPlanes();
		// For example, 640 by 480 gives 307200 gray bytes plus 240 * 320 * 2 = 153600 chroma
		// bytes, which is 460800 = 640 * 480 * 3 / 2.
		byte[] nv21 = new byte[width * height * 3 / 2];
		int position = 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				nv21[position++] = sample(planes[0], row, col);
			}
		}
		// NV21 interleaves V before U, at half resolution.
		for (int row = 0; row < height / 2; row++) {
			for (int col = 0; col < width / 2; col++) {
				nv21[position++] = sample(planes[2], row, col);
				nv21[position++] = sample(planes[1], row, col);
			}
		}
		return nv21;
	}

	private static byte sample(Image.Plane plane, int row, int col) {
		// Reads by absolute index, so the buffer position never moves. The row and pixel strides
		// let the same code read padded rows and both planar and interleaved chroma layouts.
		return plane.getBuffer().get(row * plane.getRowStride() + col * plane.getPixelStride());
	}

	/**
	 * Captures a still; its JPEG reaches startStillsFlow as an RGB Mat.
	 */
	public void takePicture() {
		try {
			CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			request.addTarget(stillReader.getSurface());
			captureSession.capture(request.build(), null, handler);
		} catch (CameraAccessException e) {
			Logger.e(TAG, "takePicture failed", e);
		}
	}

	private void onStill(Image image) {
		if (image == null) {
			return;
		}
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] jpeg = new byte[buffer.remaining()];
		buffer.get(jpeg);
		image.close();
		Mat still = Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR);
		// imdecode gives BGR channel order, so the Mat is converted in place to RGB before it is
		// passed on.
		Imgproc.cvtColor(still, still, Imgproc.COLOR_BGR2RGB);
		CameraSessionManager.getInstance().startStillsFlow(still);
	}

	/**
	 * Closes the session before the device, and the readers after both. Each field is nulled, so a
	 * second call does nothing. stillReader is closed together with frameReader because onOpened
	 * creates them together.
	 */
	public void closeSession() {
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (frameReader != null) {
			frameReader.close();
			stillReader.close();
			frameReader = null;
		}
	}
}
