/*
 * Drives one capture from start to end on the host and only prints its outcome; it asserts
 * nothing. capture calls the helpers in order: it registers a Camera2 device when asked, starts
 * the screen and fires its surface callbacks, turns the image into an NV21 preview frame, feeds
 * that frame, and completes the focus or still step. Between steps it idles the main looper so
 * posted work runs.
 */
package com.zenrivik.controllers.imageanalyze;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part of a capture: Robolectric stands for the device and its camera. It starts the
 * capture screen, raises its surface, hands the camera one frame made from the image file named by
 * -Dimage, finishes the focus and prints the hint and the result; -Dcamera2=true takes the Camera2
 * path.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	@Test
	public void capture() {
		String image = System.getProperty("image");
		// Boolean.getBoolean reads the system property and is false when it is absent or not
		// "true".
		CameraManagerController.useCameraAPI2 = Boolean.getBoolean("camera2");
		if (CameraManagerController.useCameraAPI2) {
			// Done before startScreen, so the camera is already listed whenever the screen asks
			// the CameraManager.
			addCamera2();
		}
		CameraController screen = startScreen();
		shadowOf(Looper.getMainLooper()).idle();
		// Read as grayscale because toNv21 fills only the luma plane from the image.
		byte[] frame = toNv21(Imgcodecs.imread(image, Imgcodecs.IMREAD_GRAYSCALE));
		if (CameraManagerController.useCameraAPI2) {
			// The host cannot fill the YUV reader, so the frame goes where Camera2Api hands it.
			CameraSessionManager.getInstance().previewCallback.onPreviewFrame(frame, null);
		} else {
			shadowOf(CameraSessionManager.getInstance().getCamera()).invokePreviewCallback(frame);
		}
		// Lets posted analysis of the frame update the hint view before it is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("hint: " + hintView(screen).getText());
		if (!CameraManagerController.useCameraAPI2) {
			// On Camera1 a successful focus callback finishes the capture; Camera2 reaches the
			// still flow only if the frame started a still capture.
			shadowOf(CameraSessionManager.getInstance().getCamera()).invokeAutoFocusCallback(true, null);
		} else if (CameraController.captureStillStarted) {
			// The still the Camera2 session would deliver after takePicture.
			Mat still = Imgcodecs.imread(image);
			// imread returns BGR, and the still is converted to RGB before it enters the stills
			// flow.
			Imgproc.cvtColor(still, still, Imgproc.COLOR_BGR2RGB);
			CameraSessionManager.getInstance().startStillsFlow(still);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadowScreen = shadowOf(screen);
		// A finishing screen means a result was set, so its code, URI and file are printed;
		// otherwise the frame was not accepted.
		System.out.println(screen.isFinishing()
				? "result: " + shadowScreen.getResultCode() + " " + shadowScreen.getResultIntent().getData()
						+ " exists: " + new File(shadowScreen.getResultIntent().getData().getPath()).exists()
				: "not in place: the next frame is requested");
	}

	static void addCamera2() {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
	}

	static CameraController startScreen() {
		CameraController screen = Robolectric.buildActivity(CameraController.class).setup().get();
		SurfaceView surfaceView = (SurfaceView) content(screen).getChildAt(0);
		// Robolectric creates no real surface, so every registered callback is sent surfaceCreated
		// by hand with the view's holder.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surfaceView.getHolder());
		}
		return screen;
	}

	static TextView hintView(CameraController screen) {
		// The hint text is the second child of the same layout root whose first child is the
		// surface view.
		return (TextView) content(screen).getChildAt(1);
	}

	private static ViewGroup content(CameraController screen) {
		return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * An NV21 frame of the video resolution whose gray plane is the given image.
	 */
	static byte[] toNv21(Mat gray) {
		int width = CameraConfigurationManager.videoResolutionWidth;
		int height = CameraConfigurationManager.videoResolutionHeight;
		Mat frame = new Mat();
		Imgproc.resize(gray, frame, new Size(width, height));
		// NV21 holds width×height luma bytes followed by width×height/2 interleaved chroma; at
		// 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// The resized single-channel Mat holds exactly width×height bytes, so only the luma plane
		// is copied.
		frame.get(0, 0, nv21);
		// 128 is neutral chroma, so the frame decodes as the gray image.
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		return nv21;
	}
}
