/*
 * Robolectric tests for the singleton camera session manager, run against the Camera1 shadow. They
 * cover opening and configuring the camera, torch and preview control, still capture and periodic
 * autofocus, and the geometry checks that decide whether a detected document rectangle sits inside
 * the guide. Every test starts in setUp, which clears the static state shared by the manager and
 * the controller, builds the capture activity and installs the guide rectangle, so no test relies
 * on the order tests run in. Results come back through a main-looper Handler that stores a copy of
 * each Message. Tests idle the paused looper so posted work runs before they assert.
 */
package com.zenrivik.controllers.imageanalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrivik.Common;
import com.zenrivik.data.SessionResultParams;
import com.zenrivik.intent.CaptureIntent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CameraSessionManagerTest {

	/**
	 * Guide rectangle (x, y, width, height) that setUp installs as the check boundaries; in the
	 * static, dynamic and custom tests a detection equal to it is the in-place case.
	 */
	private static final Rect GUIDE = new Rect(64, 125, 512, 230);

	/**
	 * Holds copies rather than the dispatched messages, because the Looper recycles a Message
	 * after dispatch and clears its what and obj fields.
	 */
	private final List<Message> messages = new ArrayList<>();
	/**
	 * The lambda returns the list's add result, which is true, so every message counts as handled
	 * and nothing falls through to handleMessage.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));
	private CameraController screen;
	private CameraSessionManager manager;

	@Before
	public void setUp() {
		// Runs before the activity is built, so the screen starts from cleared statics and not
		// from values an earlier test left in the same JVM.
		resetSession();
		screen = Robolectric.buildActivity(CameraController.class).setup().get();
		manager = CameraSessionManager.getInstance();
		// Passes a new Rect instead of GUIDE itself, so nothing the manager does to its copy can
		// change the constant the assertions compare against.
		manager.setCheckBoundariesRect(new Rect(GUIDE.x, GUIDE.y, GUIDE.width, GUIDE.height));
	}

	/**
	 * Package-private and static so other tests can clear the same session state; these fields
	 * live on classes, not on instances, and so outlast a single test.
	 */
	static void resetSession() {
		CameraSessionManager.clearCameraSessionManager();
		CameraManagerController.isDynamicCapture = false;
		CameraManagerController.isStillMode = false;
		CameraManagerController.enableSoftCaptureAndImageAligment = false;
		CameraManagerController.sessionType = null;
		CameraManagerController.imageType = null;
		CameraManagerController.ocrType = Common.OCRType.OFF;
		CameraManagerController.useCameraAPI2 = false;
		// Reaches the analyze session without a screen and restores FRONT, which the still-capture
		// tests override where they need another side.
		CameraManagerController.getOcrAnalyzeSession(null).captureMode = CameraTypes.CaptureMode.FRONT;
		SessionResultParams.originalFront = null;
		SessionResultParams.originalBack = null;
		PreviewCallback.processingVideo = false;
	}

	/**
	 * Valid only while a camera is open, because closeCamera leaves getCamera returning null.
	 */
	private ShadowCamera camera() {
		return shadowOf(manager.getCamera());
	}

	/**
	 * Runs only the tasks already due on the paused main looper; delayed posts need idleFor, as in
	 * the focus test.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openCameraAppliesTheLargestSupportedSizes() throws IOException {
		manager.openCamera(null, false);
		Camera.Parameters parameters = manager.getCamera().getParameters();
		// 640 and 800 are the largest preview and picture widths among the default sizes the
		// Robolectric camera shadow offers, and the capture resolution records the picture width.
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(800, CameraConfigurationManager.getCameraCaptureResolution().x);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
	}

	/** A camera that rejects any picture size but its own. */
	@Implements(Camera.class)
	public static class RejectingCamera extends ShadowCamera {
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Any picture width other than 1280 throws, so only parameters carrying that width
			// reach the normal shadow.
			if (parameters.getPictureSize().width != 1280) {
				throw new RuntimeException("rejected");
			}
			super.setParameters(parameters);
		}
	}

	@Test
	@Config(shadows = RejectingCamera.class)
	public void openDriverFallsBackToSafeModeWhenTheCameraRejectsParameters() throws IOException {
		// No CameraInfo is registered yet, so the shadow has no camera and openDriver has to throw
		// IOException.
		try {
			manager.openDriver(null);
			fail("no camera to open");
		} catch (IOException expected) {
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers camera 0 as back-facing with orientation 90; the second openDriver then finds
		// it, and the test expects 90 back as the display orientation.
		ShadowCamera.addCameraInfo(0, info);
		manager.openDriver(null);
		// The saved parameters are restored and safe mode completes, setting the orientation.
		assertEquals(1280, manager.getCamera().getParameters().getPictureSize().width);
		assertEquals(90, camera().getDisplayOrientation());
	}

	@Test
	public void startPreviewTurnsTheTorchOnAndOff() throws IOException {
		manager.openCamera(null, false);
		manager.startPreview(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, manager.getCamera().getParameters().getFlashMode());
		assertTrue(camera().isPreviewing());
		manager.stopPreview();
		assertFalse(camera().isPreviewing());
		manager.startPreview(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, manager.getCamera().getParameters().getFlashMode());
	}

	@Test
	public void aPreviewStartedOnCamera1IsStoppedThereWhenCamera2HasNoInstance() throws IOException {
		// The Camera2 flag is on but no Camera2 instance exists, so both start and stop must still
		// go through the Camera1 camera.
		CameraManagerController.useCameraAPI2 = true;
		manager.openCamera(null, false);
		manager.startPreview(false);
		assertTrue(camera().isPreviewing());
		manager.stopPreview();
		assertFalse(camera().isPreviewing());
	}

	@Test
	public void closeCameraTurnsTheFlashOffAndReleasesTheCamera() throws IOException {
		manager.openCamera(null, false);
		manager.startPreview(true);
		Camera camera = manager.getCamera();
		// The Camera is kept in a local first, because closeCamera clears the manager's reference
		// and the test still has to inspect the released object.
		manager.stopPreviewOnly();
		assertFalse(shadowOf(camera).isPreviewing());
		manager.closeCamera();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(manager.getCamera());
	}

	/**
	 * Requests the capture with message code 8 before invoking the focus callback, because the
	 * shadow only holds a callback after autoFocus has been called; idle then delivers the posted
	 * result to the handler.
	 */
	private void captureStill(CameraTypes.CaptureMode captureMode) throws IOException {
		manager.openCamera(null, false);
		manager.startPreview(false);
		manager.requestCaptureStillImage(handler, 8, captureMode);
		camera().invokeAutoFocusCallback(true, manager.getCamera());
		idle();
	}

	@Test
	public void stillCaptureStoresTheSessionsSideAndSendsItsPath() throws IOException {
		// BACK is set on the session as well as passed to the request; the test expects only
		// originalBack filled and a single message of code 8 whose obj is the path of an existing
		// file.
		CameraManagerController.getOcrAnalyzeSession(screen).captureMode = CameraTypes.CaptureMode.BACK;
		captureStill(CameraTypes.CaptureMode.BACK);
		assertNotNull(SessionResultParams.originalBack);
		assertNull(SessionResultParams.originalFront);
		assertEquals(1, messages.size());
		assertEquals(8, messages.get(0).what);
		assertTrue(new File((String) messages.get(0).obj).exists());
	}

	@Test
	public void testSessionStoresTheStillInTheTempFolder() throws IOException {
		CameraManagerController.sessionType = CaptureIntent.SessionType.TEST;
		// Makes AsyncTask background work run inline, so the image is written synchronously and
		// only its completion is left for idle to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		captureStill(CameraTypes.CaptureMode.FRONT);
		// A test session is expected to leave originalFront unset and save under a name ending in
		// capturedImage_FRONT.jpg.
		assertNull(SessionResultParams.originalFront);
		String path = (String) messages.get(0).obj;
		assertTrue(path.endsWith("capturedImage_FRONT.jpg"));
		assertTrue(new File(path).exists());
	}

	@Test
	public void periodicFocusSendsItsMessageUntilStopped() throws IOException {
		manager.openCamera(null, false);
		manager.startPreview(false);
		manager.requestAutoFocus(handler, 5);
		camera().invokeAutoFocusCallback(true, manager.getCamera());
		// Advances the looper clock by two seconds, so delayed posts from the focus cycle run and
		// not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(CameraSessionManager.hasFocus);
		assertEquals(5, messages.get(0).what);

		// Second round: with MICR OCR and a failed focus, hasFocus is expected to be false and the
		// next message to carry code 0 rather than the requested 5.
		CameraManagerController.ocrType = Common.OCRType.MICR;
		manager.requestAutoFocus(handler, 5);
		camera().invokeAutoFocusCallback(false, manager.getCamera());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(CameraSessionManager.hasFocus);
		assertEquals(0, messages.get(1).what);

		// Third round: once back is pressed, the request must not reach the camera and no further
		// message may arrive, leaving the count at 2.
		CameraController.backPressed = true;
		manager.requestAutoFocus(handler, 5);
		assertFalse(camera().hasRequestedAutoFocus());
		assertEquals(2, messages.size());
	}

	private static void assertResult(CameraSessionManager.CheckInPLaceResult result, CameraTypes.HintIndicator hint, boolean inPlace) {
		assertEquals(hint, result.hintIndicator);
		assertEquals(inPlace, result.isInPlace);
	}

	@Test
	public void staticCaptureJudgesSizePositionAndAspect() {
		// Frame is 640x480. A detection equal to the guide is in place with no hint, while an
		// empty rect with -1 gets Align and a centred 320x100 rect gets ZoomIn.
		assertResult(manager.isCheckInPlace(new Rect(64, 125, 512, 230), 0, 640, 480), CameraTypes.HintIndicator.None, true);
		assertResult(manager.isCheckInPlace(new Rect(), -1, 640, 480), CameraTypes.HintIndicator.Align, false);
		assertResult(manager.isCheckInPlace(new Rect(160, 190, 320, 100), -1, 640, 480), CameraTypes.HintIndicator.ZoomIn, false);
		// Shifting x by 100 puts the right edge at 164 + 512 = 676, past the 640 px frame, and
		// gives CheckToRight. Shifting y to 200 keeps the bottom at 430 inside 480 but off-centre,
		// and gives CheckToBottom.
		assertResult(manager.isCheckInPlace(new Rect(164, 125, 512, 230), 0, 640, 480), CameraTypes.HintIndicator.CheckToRight, false);
		assertResult(manager.isCheckInPlace(new Rect(64, 200, 512, 230), 0, 640, 480), CameraTypes.HintIndicator.CheckToBottom, false);
		// Centred and wide enough, but too tall for a cheque.
		assertResult(manager.isCheckInPlace(new Rect(64, 65, 512, 350), 0, 640, 480), CameraTypes.HintIndicator.None, false);
	}

	@Test
	public void softCaptureWidensTheStaticTolerancesUntilTheNextInit() {
		// Centre x is 114 + 256 = 370, 50 px right of the guide's centre at 320.
		Rect offCentre = new Rect(114, 125, 512, 230);
		assertResult(manager.isCheckInPlace(offCentre, 0, 640, 480), CameraTypes.HintIndicator.CheckToRight, false);
		CameraManagerController.enableSoftCaptureAndImageAligment = true;
		CameraManagerController.softCaptureThreshold = 0.5F;
		// init recomputes the static tolerances from the soft-capture flag and threshold; they
		// stay in static fields, which is why the test calls init again after clearing the flag.
		CameraSessionManager.init(screen, null, 0, 0);
		assertEquals(0.2125F, CameraSessionManager.TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN, 1e-5);
		assertResult(manager.isCheckInPlace(offCentre, 0, 640, 480), CameraTypes.HintIndicator.None, true);
		CameraManagerController.enableSoftCaptureAndImageAligment = false;
		CameraSessionManager.init(screen, null, 0, 0);
		assertResult(manager.isCheckInPlace(offCentre, 0, 640, 480), CameraTypes.HintIndicator.CheckToRight, false);
	}

	@Test
	public void dynamicCaptureNeedsConsecutiveMatchingFrames() {
		CameraManagerController.isDynamicCapture = true;
		manager.openCamera2Api(false);
		// A matching frame is in place only on the fourth consecutive match; the first gives None
		// and the next two give Hold.
		assertResult(manager.isCheckInPlace(GUIDE, 0, 640, 480), CameraTypes.HintIndicator.None, false);
		assertResult(manager.isCheckInPlace(GUIDE, 0, 640, 480), CameraTypes.HintIndicator.Hold, false);
		assertResult(manager.isCheckInPlace(GUIDE, 0, 640, 480), CameraTypes.HintIndicator.Hold, false);
		assertResult(manager.isCheckInPlace(GUIDE, 0, 640, 480), CameraTypes.HintIndicator.Hold, true);
		// A mismatch gives ZoomIn and resets the match counter to 0.
		assertResult(manager.isCheckInPlace(new Rect(100, 100, 100, 50), 0, 640, 480), CameraTypes.HintIndicator.ZoomIn, false);
		assertEquals(0, manager.getMatchRectsCounter());
		CameraManagerController.isStillMode = true;
		// In still mode a single matching frame is enough, even right after the reset.
		assertResult(manager.isCheckInPlace(GUIDE, 0, 640, 480), CameraTypes.HintIndicator.Hold, true);
	}

	@Test
	public void customAndFullPageDocumentsFollowThePortraitCustomRules() {
		CameraManagerController.imageType = CaptureIntent.TISDocumentType.CUSTOM;
		// For CUSTOM the guide-sized rect is in place but hinted Align; for FULL_PAGE an empty
		// rect gets Align and is not in place.
		assertResult(manager.isCheckInPlace(new Rect(64, 125, 512, 230), 0, 640, 480), CameraTypes.HintIndicator.Align, true);
		CameraManagerController.imageType = CaptureIntent.TISDocumentType.FULL_PAGE;
		assertResult(manager.isCheckInPlace(new Rect(), 0, 640, 480), CameraTypes.HintIndicator.Align, false);
		// Each case moves one side away from the guide: y 35 up gives CheckToTop, y 45 down gives
		// CheckToBottom, width 400 gives ZoomIn, width 660 gives ZoomOut, x 36 right gives
		// CheckToRight and x 24 left gives CheckToLeft.
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(64, 90, 512, 230)), CameraTypes.HintIndicator.CheckToTop, false);
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(64, 170, 512, 230)), CameraTypes.HintIndicator.CheckToBottom, false);
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(64, 125, 400, 230)), CameraTypes.HintIndicator.ZoomIn, false);
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(64, 125, 660, 230)), CameraTypes.HintIndicator.ZoomOut, false);
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(100, 125, 512, 230)), CameraTypes.HintIndicator.CheckToRight, false);
		assertResult(manager.portraitCustomViewInstructions(GUIDE, new Rect(40, 125, 512, 230)), CameraTypes.HintIndicator.CheckToLeft, false);
	}

	@Test
	public void portraitAndCustomViewInstructionsJudgeHeightAndPosition() {
		Rect boundaries = new Rect(0, 100, 200, 150);
		// Against boundaries 150 tall, heights of 200 and 400 give ZoomIn and ZoomOut, while 300
		// is accepted with Align by default.
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 100, 200, 200)), CameraTypes.HintIndicator.ZoomIn, false);
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 100, 200, 400)), CameraTypes.HintIndicator.ZoomOut, false);
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 100, 200, 300)), CameraTypes.HintIndicator.Align, true);
		// FULL_PAGE moves the same 300-tall rect to a position check: at y 100 it is CheckToTop
		// and at y 300 CheckToBottom; a PORTRAIT session at y 120 gives ZoomOut.
		CameraManagerController.imageType = CaptureIntent.TISDocumentType.FULL_PAGE;
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 100, 200, 300)), CameraTypes.HintIndicator.CheckToTop, false);
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 300, 200, 300)), CameraTypes.HintIndicator.CheckToBottom, false);
		CameraManagerController.sessionType = CaptureIntent.SessionType.PORTRAIT;
		assertResult(manager.portraitViewInstructions(boundaries, new Rect(0, 120, 200, 300)), CameraTypes.HintIndicator.ZoomOut, false);

		Rect comparedTo = new Rect(0, 100, 200, 100);
		// With all three tolerances at 0.2, half the reference height gives ZoomIn, 50 px lower
		// gives Align, and 10 px lower gives Hold and is in place.
		assertResult(manager.customViewInstructions(comparedTo, new Rect(0, 100, 200, 50), 0.2, 0.2, 0.2), CameraTypes.HintIndicator.ZoomIn, false);
		assertResult(manager.customViewInstructions(comparedTo, new Rect(0, 150, 200, 100), 0.2, 0.2, 0.2), CameraTypes.HintIndicator.Align, false);
		assertResult(manager.customViewInstructions(comparedTo, new Rect(0, 110, 200, 100), 0.2, 0.2, 0.2), CameraTypes.HintIndicator.Hold, true);
	}

	@Test
	public void orientationFollowsTheAnglesOfTheTopAndBottomEdges() {
		// atan(10 / 100) ≈ 5.71 degrees.
		assertEquals(5.71, CameraSessionManager.calAngleBetweenPoints(new float[]{0, 0}, new float[]{100, 10}), 0.01);
		float[] bottomLeft = {0, 100};
		float[] bottomRight = {100, 100};
		// The bottom edge is flat in all three calls. A top edge rising 2 over 100 (≈1.15°) gives
		// Hold, −20 (≈−11.3°) gives RotateLeft and +20 (≈11.3°) gives RotateRight, with 5 passed
		// as the last argument.
		assertEquals(CameraTypes.HintIndicator.Hold, CameraSessionManager.validateImageOreintation(new float[]{0, 0}, bottomLeft, new float[]{100, 2}, bottomRight, 5));
		assertEquals(CameraTypes.HintIndicator.RotateLeft, CameraSessionManager.validateImageOreintation(new float[]{0, 0}, bottomLeft, new float[]{100, -20}, bottomRight, 5));
		assertEquals(CameraTypes.HintIndicator.RotateRight, CameraSessionManager.validateImageOreintation(new float[]{0, 0}, bottomLeft, new float[]{100, 20}, bottomRight, 5));
	}
}
