/*
 * Drives CameraController under Robolectric through its frame loop. Each test starts the screen,
 * feeds synthetic NV21 frames through the shadow camera's preview callback, and runs the main
 * looper so handleMessage reacts. It then checks hints, frame requests and the result the screen
 * ends with. One test covers each ending: a captured still, a camera error, a camera that cannot
 * be configured, and the Camera2 path.
 */
package com.zenrivik.controllers.imageanalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.zenrivik.data.SessionResultParams;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

	@Before
	public void setUp() {
		// The code under test keeps its state in statics such as useCameraAPI2, which the Camera2
		// test sets, so each test starts from a reset session.
		CameraSessionManagerTest.resetSession();
	}

	private static byte[] frame(Rect cheque) {
		Mat gray = new Mat(480, 640, CvType.CV_8UC1, new Scalar(30));
		if (cheque != null) {
			// The corners are inclusive, hence the -1, so the filled bright rectangle on the dark
			// frame covers exactly width by height pixels.
			Imgproc.rectangle(gray, new Point(cheque.x, cheque.y), new Point(cheque.x + cheque.width - 1, cheque.y + cheque.height - 1), new Scalar(235), -1);
		}
		return CaptureExample.toNv21(gray);
	}

	private static ShadowCamera camera() {
		return shadowOf(CameraSessionManager.getInstance().getCamera());
	}

	private static boolean frameRequested() {
		// A pending frame request shows as a preview callback set on the shadow camera.
		return ReflectionHelpers.getField(camera(), "previewCallback") != null;
	}

	private static void showFrame(CameraController screen, Rect cheque) {
		camera().invokePreviewCallback(frame(cheque));
		// Running the looper handles the posted FRAME_RESULT before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScreenOpensTheCameraAndAsksForAFrameAndFocus() {
		CaptureExample.startScreen();
		assertTrue(camera().isPreviewing());
		assertTrue(camera().hasRequestedAutoFocus());
		assertTrue(frameRequested());
	}

	@Test
	public void aFrameNotInPlaceShowsItsHintAndAsksForTheNextFrame() {
		CameraController screen = CaptureExample.startScreen();
		showFrame(screen, null);
		assertEquals("Align the cheque with the frame", CaptureExample.hintView(screen).getText().toString());
		assertTrue(frameRequested());
		// Same proportions as the guide (300 * 9 / 20 = 135) and centred, but well under the
		// guide's width of 512.
		showFrame(screen, new Rect(170, 173, 300, 135));
		assertEquals("Move closer", CaptureExample.hintView(screen).getText().toString());
		assertTrue(frameRequested() && !screen.isFinishing());
	}

	@Test
	public void aChequeInPlaceIsCapturedAndEndsTheScreenWithItsFile() {
		CameraController screen = CaptureExample.startScreen();
		// Exactly the guide that surfaceCreated builds for a 640 by 480 frame, so it should be
		// judged in place.
		showFrame(screen, new Rect(64, 125, 512, 230));
		assertTrue(CameraController.captureStillStarted);
		// The still request goes on once focus is reported, which the test does here.
		camera().invokeAutoFocusCallback(true, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(new File(shadowOf(screen).getResultIntent().getData().getPath()).exists());
	}

	@Test
	public void aCameraErrorEndsTheScreenCancelled() {
		CameraController screen = CaptureExample.startScreen();
		// Reaches the error callback registered on the camera and reports that the camera server
		// died.
		Camera.ErrorCallback errorCallback = ReflectionHelpers.getField(CameraSessionManager.getInstance().getCamera(), "mErrorCallback");
		errorCallback.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(shadows = CameraSessionManagerTest.RejectingCamera.class)
	public void aCameraThatCannotBeConfiguredEndsTheScreenCancelled() {
		CameraController screen = CaptureExample.startScreen();
		assertFalse(camera().isPreviewing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theCamera2PathRunsASessionAndEndsWithTheStill() {
		// Set before startScreen, since onCreate and surfaceCreated read it.
		CameraManagerController.useCameraAPI2 = true;
		CaptureExample.addCamera2();
		CameraController screen = CaptureExample.startScreen();
		// Runs the open and session callbacks, which Camera2Api posts on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Camera2Api camera2 = screen.camera2Instance;
		assertNotNull(ReflectionHelpers.getField(camera2, "captureSession"));

		Mat rgb = new Mat(480, 640, CvType.CV_8UC3, new Scalar(200, 100, 50));
		// Calls startStillsFlow directly with an RGB Mat, as onStill would after decoding a JPEG.
		CameraSessionManager.getInstance().startStillsFlow(rgb);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((byte) 0xFF, SessionResultParams.originalFront[0]);
		assertEquals((byte) 0xD8, SessionResultParams.originalFront[1]);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(new File(shadowOf(screen).getResultIntent().getData().getPath()).exists());

		CameraSessionManager.getInstance().stopPreview();
		assertNull(ReflectionHelpers.getField(camera2, "captureSession"));
	}
}
