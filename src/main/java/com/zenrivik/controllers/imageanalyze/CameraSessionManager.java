/*
 * Drives a single legacy camera through open, configure, preview, autofocus and still capture, and
 * judges whether a detected document rectangle sits well enough inside the on-screen guide to
 * capture. A process-wide instance is built by init and fetched with getInstance; init also
 * rebuilds the two settings holders, whose static tolerance fields every placement check reads.
 * The camera must be opened (openCamera or openDriver) before startPreview, and
 * requestPreviewFrame or requestAutoFocus only act while a preview is running. Still captures run
 * autofocus, then takePicture, then PictureCallbackImpl, and end as a Handler message carrying an
 * image path and a resolution; startStillsFlow posts the same kind of message for an OpenCV Mat.
 * Between frames the instance keeps the previous scaled rectangle and a match counter, so
 * isCheckInPlace in dynamic mode depends on the frames that came before it.
 */
package com.zenrivik.controllers.imageanalyze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zenrivik.Common;
import com.zenrivik.camera.CameraConfigurationManagerNew;
import com.zenrivik.camera.OpenCamera;
import com.zenrivik.camera.OpenCameraInterface;
import com.zenrivik.data.SessionResultParams;
import com.zenrivik.intent.CaptureIntent;
import com.zenrivik.micr.MobiCHECKOCR;
import com.zenrivik.util.FileUtils;
import com.zenrivik.util.Logger;
import com.zenrivik.util.StringUtils;

import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * This object wraps the Camera service object and expects to be the only one talking to it. The
 * implementation encapsulates the steps needed to take preview-sized images, which are used for
 * both preview and decoding.
 */
public final class CameraSessionManager {

	private static final String TAG = Logger.makeLogTag("CameraSessionManager");
	/**
	 * Static and shared by all instances; it is cleared before every still capture, whether or not
	 * autofocus succeeded.
	 */
	public static boolean hasFocus = false;
	/**
	 * Counts consecutive dynamic-capture frames whose rectangle matched the previous frame's; it
	 * returns to zero on any mismatch or screen-size failure, or through resetRectComapreCounter.
	 */
	private int matchRectsCounter = 0;

	/**
	 * Passed unchanged to OpenCameraInterface.open in openDriver.
	 */
	private int requestedCameraId = -1;
	private OpenCamera cameraInstance;

	float DEFAULT_WIDTH_AR = 1.15F;
	float DEFAULT_HEIGHT_AR = 1.15F;

	/**
	 * Scaled rectangle from the previous dynamic-capture frame; isCheckInPlace replaces it on
	 * every frame, and compareRects may swap its width and height in place.
	 */
	public Rect rectTocompare;
	public Mat currCroppedVideoMat;
	/**
	 * Set when startPreview turns the torch on, and read later to decide whether the flash must be
	 * switched off.
	 */
	boolean isFlashOn = false;


	/**
	 * Created only by the first init call; clearCameraSessionManager drops it so the next init
	 * builds a new one.
	 */
	private static CameraSessionManager instance;

	/**
	 * A second init keeps the existing instance and ignores the new arguments, yet it still
	 * rebuilds both settings objects. Their constructors rewrite static thresholds from the
	 * CameraManagerController flags current at the time of the call.
	 */
	public static void init(Activity context, CheckBoundaries checkBoundaries, float minimumRatioHeightWidth, float maxRatioHeightWidth) {
		if (instance == null) {
			instance = new CameraSessionManager(context, checkBoundaries, minimumRatioHeightWidth, maxRatioHeightWidth);
		}
		dynamicCaptureSettings = new TISDynamicCaptureSettings();
		staticCaptureSettings = new TISStaticCaptureSettings();
	}

	/**
	 * NONE is the start value; startPreview and requestPreviewFrame set PREVIEW, and takePicture
	 * sets CAPTURING_IMAGE. The other values arrive only through setState.
	 */
	public enum State {
		NONE, PREVIEW, CAPTURING_IMAGE, SUCCESS, DONE
	}

	/**
	 * Ids -1, 1 and 0 tell whether the detected rectangle is smaller than, bigger than or matching
	 * the guide; isCheckInPlace turns them into zoom hints.
	 */
	public enum SizeIndicator {
		SMALLER(-1), BIGGER(1), MATCH(0);

		public int id;

		SizeIndicator(int id) {
			this.id = id;
		}

		// unknown ids fall back to SMALLER
		public static SizeIndicator instanceOf(int id) {
			if (SMALLER.id == id) {
				return SMALLER;
			}
			if (BIGGER.id == id) {
				return BIGGER;
			}
			if (MATCH.id == id) {
				return MATCH;
			}
			return SMALLER;
		}
	}

	/**
	 * Read back by getState.
	 */
	private State state = State.NONE;

	/**
	 * Replaced on every init; because the fields inside both classes are static, the objects
	 * themselves are only used for their constructor side effects.
	 */
	private static TISDynamicCaptureSettings dynamicCaptureSettings;
	private static TISStaticCaptureSettings staticCaptureSettings;

	/**
	 * Tolerances expressed as fractions of the guide rectangle's center coordinates and width,
	 * read by the static placement check in isCheckInPlace.
	 */
	public static class TISStaticCaptureSettings {

        /**
         * The fields are static, so a reset is needed before scaling; without it, every init with
         * soft capture on would multiply the previous already-scaled values by 2.5 again.
         */
        void initDefaultValues() {
            DISTANCE_FROM_CENTER_SCREEN = 0.045F;
            MOVE_LEFT = 0.06F;
            MOVE_RIGHT = 0.06F;
            ZOOM_IN_AND_OUT = 0.06F;
            MOVE_BOTTOM_AND_TOP = 0.06F;
        }

		/**
		 * Mutable and shared: the constructor scales them, and isCheckInPlace overwrites the move
		 * and zoom values for two specific device names until the next init.
		 */
		public static float DISTANCE_FROM_CENTER_SCREEN = 0.045F;
		public static float MOVE_LEFT = 0.060F;
		public static float MOVE_RIGHT = 0.060F;
		public static float ZOOM_IN_AND_OUT = 0.060F;
		public static float MOVE_BOTTOM_AND_TOP = 0.060F;

		/**
		 * Weights that turn softCaptureThreshold into extra tolerance in the constructor below.
		 */
		public static final float MAX_THRESHOLD_RATIO_Y_DISTANCE_FROM_CENTER_SCREEN = 0.1F;
		public static final float MAX_THRESHOLD_RATIO_X_DISTANCE_FROM_CENTER_SCREEN = 0.1F;
		public static final float MAX_THRESHOLD_RATIO_LEFT = 0.1F;
		public static final float MAX_THRESHOLD_RATIO_RIGHT = 0.1F;

		public static final float ZOOM_IN_AND_OUT_PORTRAIT = 0.3F;
		public static final float MAX_ZOOM_IN_AND_OUT_PORTRAIT = 0.4F;
		public static final float THRESHOLD_RATIO_MOVE_BOTTOM_AND_TOP_PORTRAIT = 0.4F;

		/**
		 * Example with soft capture on and a threshold of 0.5: MOVE_LEFT becomes 0.06 × 2.5 =
		 * 0.15, plus 0.5 × 0.1 = 0.2. MOVE_BOTTOM_AND_TOP and ZOOM_IN_AND_OUT become 0.15 + 0.5 ×
		 * 0.4 = 0.35.
		 */
		public TISStaticCaptureSettings() {
			initDefaultValues();

			if (CameraManagerController.enableSoftCaptureAndImageAligment) {
				DISTANCE_FROM_CENTER_SCREEN *= 2.5;
				// The chained assignment scales MOVE_RIGHT first and then copies it into
				// MOVE_LEFT, so both start from the same value before their own threshold terms
				// are added.
				MOVE_LEFT = MOVE_RIGHT *= 2.5;
				ZOOM_IN_AND_OUT *= 2.5;
				MOVE_BOTTOM_AND_TOP *= 2.5;
				DISTANCE_FROM_CENTER_SCREEN += CameraManagerController.softCaptureThreshold * MAX_THRESHOLD_RATIO_Y_DISTANCE_FROM_CENTER_SCREEN;
				DISTANCE_FROM_CENTER_SCREEN += CameraManagerController.softCaptureThreshold * MAX_THRESHOLD_RATIO_X_DISTANCE_FROM_CENTER_SCREEN;
				MOVE_RIGHT += CameraManagerController.softCaptureThreshold * MAX_THRESHOLD_RATIO_RIGHT;
				MOVE_LEFT += CameraManagerController.softCaptureThreshold * MAX_THRESHOLD_RATIO_LEFT;
				MOVE_BOTTOM_AND_TOP += CameraManagerController.softCaptureThreshold * THRESHOLD_RATIO_MOVE_BOTTOM_AND_TOP_PORTRAIT;
				ZOOM_IN_AND_OUT += CameraManagerController.softCaptureThreshold * MAX_ZOOM_IN_AND_OUT_PORTRAIT;
			}
		}
	}


	/**
	 * Tolerances for the frame-to-frame comparison in dynamic capture; they are static and reset
	 * by each construction.
	 */
	public static class TISDynamicCaptureSettings {

		/**
		 * How many consecutive matches must be counted before a frame counts as in place outside
		 * still mode.
		 */
		private static int NUM_OF_IDENTICAL_RECTANGLES = 3;
		private static int MAX_NUM_OF_IDENTICAL_RECTANGLES = 5;

		private static float HEIGHT_DISTANCE_THRESHOLD = 0.4F;
		private static float MAX_HEIGHT_DISTANCE_THRESHOLD = 0.7F;

		private static float CURRENT_PREV_COMPARISON_THRESHOLD = 0.6F;
		private static final float MAX_CURRENT_PREV_COMPARISON_THRESHOLD = 1F;

		/**
		 * Example with soft capture on and a threshold of 0.5: HEIGHT_DISTANCE_THRESHOLD becomes
		 * 0.5 + 0.25 = 0.75 and CURRENT_PREV_COMPARISON_THRESHOLD becomes 0.7 + 0.35 = 1.05. For
		 * BACK captures isCheckInPlace later caps the latter at 0.7.
		 */
		TISDynamicCaptureSettings() {
			NUM_OF_IDENTICAL_RECTANGLES = 3;
			HEIGHT_DISTANCE_THRESHOLD = 0.4F;
			CURRENT_PREV_COMPARISON_THRESHOLD = 0.6F;
			if (CameraManagerController.enableSoftCaptureAndImageAligment) {
				NUM_OF_IDENTICAL_RECTANGLES = 3;
				HEIGHT_DISTANCE_THRESHOLD = 0.5F;
				CURRENT_PREV_COMPARISON_THRESHOLD = 0.7F;
				// A zero or negative threshold leaves the soft-capture base values of 0.5 and 0.7
				// as they are.
				if (CameraManagerController.softCaptureThreshold > 0) {
					HEIGHT_DISTANCE_THRESHOLD += CameraManagerController.softCaptureThreshold * HEIGHT_DISTANCE_THRESHOLD;
					CURRENT_PREV_COMPARISON_THRESHOLD += CameraManagerController.softCaptureThreshold * CURRENT_PREV_COMPARISON_THRESHOLD;
				}
			}
		}
	}

	private final Context context;

	/**
	 * Public and shared with PreviewCallback; it supplies the screen resolution and the camera
	 * parameters that the open methods apply.
	 */
	public CameraConfigurationManager configManager;
	/**
	 * Used only on the openDriver path.
	 */
	private final CameraConfigurationManagerNew configManagerNew;

	/**
	 * Null until one of the open methods sets it, and null again after closeCamera.
	 */
	private Camera camera;
	/**
	 * Built lazily by getVideoRect and cleared by closeCamera, so the next session picks up the
	 * current video resolution.
	 */
	private Rect videoRect;
	/**
	 * Set by every open method and never cleared here, so openDriver runs its one-time parameter
	 * initialisation at most once per instance.
	 */
	private boolean initialized;
	/**
	 * Guards startPreview and stopPreview so the legacy camera is not started or stopped twice.
	 */
	private boolean previewing;
	private CheckBoundaries validCheckBoundariesRect;
	/**
	 * Guide boundaries clamped to the screen by initMinMaxBoundaries.
	 */
	private int minBoundaryX;
	private int maxBoundaryX;
	private int minBoundaryY;
	private int maxBoundaryY;

	/**
	 * Open interval for the detected rectangle's height-to-width ratio in the static placement
	 * check.
	 */
	private float minimumRatioHeightWidth;
	private float maxRatioHeightWidth;

	public final PreviewCallback previewCallback;
	private final ErrorCallback errorCallback;
	private final PeriodicAutoFocusCallback periodicAutoFocusCallback;
	/**
	 * Computed in openCamera and handed to previewCallback by requestPreviewFrame.
	 */
	private int bufferSize;
	/**
	 * Copied once, when the instance is built; later changes to the controller flag do not reach
	 * it.
	 */
	private boolean isDebug = CameraManagerController.isDebug;

	public static CameraSessionManager getInstance() {
		return instance;
	}

	/**
	 * Only drops the reference and does not release the camera; closeCamera does that.
	 */
	public static void clearCameraSessionManager() {
		instance = null;
	}

	/**
	 * The preview callback receives the same configManager, so both see the same screen and camera
	 * resolution.
	 */
	private CameraSessionManager(Activity context, CheckBoundaries checkBoundaries, float minimumRatioHeightWidth, float maxRatioHeightWidth) {
		this.context = context;
		this.configManager = new CameraConfigurationManager(context);
		validCheckBoundariesRect = checkBoundaries;
		previewCallback = new PreviewCallback(configManager);
		periodicAutoFocusCallback = new PeriodicAutoFocusCallback();
		errorCallback = new ErrorCallback();
		this.minimumRatioHeightWidth = minimumRatioHeightWidth;
		this.maxRatioHeightWidth = maxRatioHeightWidth;
		configManagerNew = new CameraConfigurationManagerNew(context);
	}

	/**
	 * Clamps each guide boundary into the screen, e.g. a minimum X of -20 becomes 0 and a maximum
	 * X of 2000 on a 1920-wide screen becomes 1920. It relies on getScreenResolution, so it runs
	 * after configManager has read the camera parameters.
	 */
	private void initMinMaxBoundaries() {
		minBoundaryX = Math.max(0, validCheckBoundariesRect.getMinBoundaryX(true));
		maxBoundaryX = Math.min(getScreenResolution().x, validCheckBoundariesRect.getMaxBoundaryX(true));
		minBoundaryY = Math.max(0, validCheckBoundariesRect.getMinBoundaryY(true));
		maxBoundaryY = Math.min(getScreenResolution().y, validCheckBoundariesRect.getMaxBoundaryY(true));
	}

	/**
	 * True when currentRect, enlarged by the given fraction, is wider or taller than rectToCompare
	 * and, if rectToCompare has a non-zero origin, the enlarged origin also reaches it. For
	 * example, width 400 with 0.5 gives 600, which beats a width of 500. A null rectToCompare, as
	 * on the first dynamic frame, gives false.
	 */
	private boolean compareRects(Rect currentRect, Rect rectToCompare, float aspectRatio) {

		if (rectToCompare == null) {
			return false;
		}
		// In portrait sessions or for full-page documents, a wider-than-tall rectToCompare is
		// turned upright by swapping its fields in place, so the caller's object is changed.
		if ((CameraManagerController.sessionType == CaptureIntent.SessionType.PORTRAIT || CameraManagerController.imageType == CaptureIntent.TISDocumentType.FULL_PAGE) &&
				rectToCompare.width > rectToCompare.height) {
			int tmp = rectToCompare.width;
			rectToCompare.width = rectToCompare.height;
			rectToCompare.height = tmp;
		}
		float widthDiffMax = currentRect.width * (1 + aspectRatio);
		float heightDiffMax = currentRect.height * (1 + aspectRatio);
		float xDiffMax = currentRect.x * (1 + aspectRatio);
		float yDiffMax = currentRect.y * (1 + aspectRatio);

		if (widthDiffMax > rectToCompare.size().width || heightDiffMax > rectToCompare.size().height) {
			// If either origin coordinate is zero, the position test is skipped and the size
			// result alone decides.
			if (rectToCompare.x != 0 && rectToCompare.y != 0) {
				// A landscape-shaped current rectangle in portrait or full-page mode fails when
				// its enlarged origin falls short of the other rectangle on both axes.
				if ((CameraManagerController.sessionType == CaptureIntent.SessionType.PORTRAIT || CameraManagerController.imageType == CaptureIntent.TISDocumentType.FULL_PAGE) &&
						currentRect.width > currentRect.height &&
						xDiffMax < rectToCompare.x && yDiffMax < rectToCompare.y) {
					return false;
				} else if (xDiffMax >= rectToCompare.x && yDiffMax >= rectToCompare.y) {
					return true;
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public CheckBoundaries getCheckBoundariesRect() {

		return validCheckBoundariesRect;
	}


	public void setCheckBoundariesRect(Rect checkBoundariesRect) {
		this.validCheckBoundariesRect.setValidationRect(checkBoundariesRect);
	}


	public void resetRectComapreCounter() {
		this.matchRectsCounter = 0;
	}


	public int getMatchRectsCounter() {
		return this.matchRectsCounter;
	}


	/**
	 * Reuses an already open camera and otherwise opens the default one. The order matters: the
	 * preview display is attached, configManager reads the parameters, the boundaries are clamped
	 * using the resulting screen size, and then the desired parameters and torch are applied.
	 * bufferSize is preview width × height × bits per pixel; for example, 640 × 480 at 12 bits
	 * gives 3686400.
	 */
	public void openCamera(SurfaceHolder holder, boolean isTorchOn) throws IOException {
		try {
			if (camera == null) {
				Logger.i(TAG, "openCamera Camera was null");
				camera = Camera.open();
				if (camera == null) {
					throw new IOException();
				}
			} else {
				Logger.i(TAG, "openCamera Camera not null dont open");
			}

			// Every exception, including the IOException above, is caught below and handed on to
			// the caller as an IOException.
			camera.setPreviewDisplay(holder);
			// Marked before configuration, so a failure further down still leaves initialized set.
			initialized = true;
			configManager.initFromCameraParameters(camera);
			initMinMaxBoundaries();
			configManager.setDesiredCameraParameters(camera, isTorchOn);

			Camera.Parameters parameters = camera.getParameters();
			bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height;
			bufferSize *= ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
		} catch (Exception e) {
			Logger.e(TAG, "Failed open camera");
			throw new IOException("Failed open camera", e);
		}
	}

	/**
	 * Runs the same configuration steps as openCamera on whatever the camera field currently
	 * holds, without opening or attaching a display.
	 */
	public void openCamera2Api(boolean isTorchOn) {
		initialized = true;
		configManager.initFromCameraParameters(camera);
		initMinMaxBoundaries();
		configManager.setDesiredCameraParameters(camera, isTorchOn);
	}

	/**
	 * Opens through OpenCameraInterface and keeps the flattened parameters as a snapshot. If the
	 * desired settings are rejected, it restores the snapshot and retries in safe mode (true). If
	 * that also fails, it only logs, and the preview display is still attached.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Logger.i(TAG, "openDriver for camera");

		cameraInstance = OpenCameraInterface.open(requestedCameraId);
		if (cameraInstance == null) {
			throw new IOException("Camera.open() failed to return object from driver");
		}

		camera = cameraInstance.getCamera();

		// One-time read of the camera parameters by configManagerNew; later calls skip it once any
		// open method has set initialized.
		if (!initialized) {
			initialized = true;
			configManagerNew.initFromCameraParameters(cameraInstance);
		}

		Camera cameraObject = cameraInstance.getCamera();
		Camera.Parameters parameters = cameraObject.getParameters();
		String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save these, temporarily
		try {
			configManagerNew.setDesiredCameraParameters(cameraInstance, false, configManager);
		} catch (RuntimeException re) {
			// Reset:
			Log.w(TAG, "Camera rejected parameters. Setting only minimal safe-mode parameters");
			Log.i(TAG, "Resetting to saved camera params: " + parametersFlattened);
			if (parametersFlattened != null) {
				parameters = cameraObject.getParameters();
				// On this path the boundaries are clamped only when the first configuration
				// attempt failed.
				initMinMaxBoundaries();
				parameters.unflatten(parametersFlattened);
				try {
					cameraObject.setParameters(parameters);
					configManagerNew.setDesiredCameraParameters(cameraInstance, true, configManager);
				} catch (RuntimeException re2) {
					// Well, darn. Give up
					Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
				}
			}
		}
		// Runs whether or not any configuration attempt succeeded.
		cameraObject.setPreviewDisplay(holder);
	}


	/**
	 * The flashlight is switched off before release. The preview callback is released even when no
	 * camera was open.
	 */
	public void closeCamera() {
		Logger.i(TAG, "closeCamera");
		if (camera != null) {
			FlashlightManager.disableFlashlight();
			camera.release();
			camera = null;
			videoRect = null;
		}
		if (previewCallback != null) {
			previewCallback.release();
		}
	}

	/**
	 * With the Camera2 instance present, the work is delegated and PreviewCallback.processingVideo
	 * is cleared first. On the legacy path nothing happens unless a camera is open and not yet
	 * previewing.
	 */
	public void startPreview(boolean isTorchOn) {
		Logger.i(TAG, "startPreview");
		if (CameraManagerController.useCameraAPI2 && CameraController.getInstance().camera2Instance != null) {
			PreviewCallback.processingVideo = false;
			CameraController.getInstance().camera2Instance.startCamera();
		} else {


			if (camera != null && !previewing) {
				state = State.PREVIEW;
				if (isTorchOn) {
					Camera.Parameters p = camera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					isFlashOn = true;
				} else if (!isTorchOn && isFlashOn) {
					Camera.Parameters p = camera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
				}
				camera.startPreview();
				previewing = true;
			}
		}
	}

	/**
	 * The legacy path stops frames, releases the preview callback and detaches the autofocus
	 * callback's handler, so later autofocus results are not posted, and then clears previewing.
	 */
	public void stopPreview() {
		if (CameraManagerController.useCameraAPI2 && CameraController.getInstance().camera2Instance != null) {
			CameraController.getInstance().camera2Instance.closeSession();
		} else {
			Logger.i(TAG, "stopPreview");
			if (camera != null && previewing) {
				camera.stopPreview();
				previewCallback.release();
				periodicAutoFocusCallback.setHandler(null, 0);
				previewing = false;
			}
			previewCallback.release();
		}
	}

	/**
	 * Stops frames only: previewing stays true and the callbacks stay attached, so startPreview
	 * will not restart the legacy preview until stopPreview runs.
	 */
	public void stopPreviewOnly() {

		if (CameraManagerController.useCameraAPI2 && CameraController.getInstance().camera2Instance != null) {
			CameraController.getInstance().camera2Instance.closeSession();
		} else {
			if (camera != null && previewing) {
				camera.stopPreview();
			}
		}
	}


	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return this.state;
	}

	/**
	 * Arms a one-shot callback, so exactly one frame is delivered per call and the caller
	 * re-requests for the next frame. Camera errors are routed to the controller's handler as
	 * CAMERA_ERROR. The state becomes PREVIEW even when no camera is previewing and nothing is
	 * armed.
	 */
	public void requestPreviewFrame(CameraController cameraController, MobiCHECKOCR mobiReaderCHECK) {
		state = State.PREVIEW;
		if (camera != null && previewing) {
			previewCallback.setActivity(cameraController, mobiReaderCHECK, null, bufferSize);
			errorCallback.setHandler(cameraController.getHandler(), CameraController.CAMERA_ERROR);
			camera.setErrorCallback(errorCallback);
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	boolean takingPicture = false;

	/**
	 * On the legacy path, the capture waits for autofocus and is skipped if back was pressed; the
	 * camera must already be open. Failures inside the focus callback are reported to the handler
	 * as CAMERA_ERROR with localised text.
	 */
	public void requestCaptureStillImage(final Handler handler, final int message, final CameraTypes.CaptureMode captureMode) {


		if (CameraManagerController.useCameraAPI2 && CameraController.getInstance().camera2Instance != null) {
			CameraController.getInstance().camera2Instance.takePicture();
		} else {
			if (CameraController.backPressed) {
				return;
			}

			camera.autoFocus(
					new Camera.AutoFocusCallback() {
						@SuppressLint("NewApi")
						@Override
						public void onAutoFocus(boolean success, Camera focusCamera) {
							try {
								Logger.i(TAG, "on Auto focus");

								if (CameraManagerController.isDebug) {
									FileUtils.addToLogFile("focus mode passed? ", success ? "PASS" : "FAIL", context);
								}

								// The capture goes ahead even if focusing failed; success is only
								// written to the debug log.
								hasFocus = false;
								Logger.i(TAG, "taking stills");
								// The sleep blocks the thread delivering the autofocus callback
								// for TAKE_PICTURE_INTERVAL before the shot.
								SystemClock.sleep(CameraConfigurationManager.TAKE_PICTURE_INTERVAL);
								takePicture(handler, message, captureMode);

							} catch (Exception e) {
								String errorMessageText = StringUtils.dynamicString(context, "failedToTakePicture");
								Logger.e(TAG, errorMessageText, e);
								Message errorMessage = handler.obtainMessage(CameraController.CAMERA_ERROR);
								errorMessage.obj = errorMessageText;
								errorMessage.sendToTarget();
							}

						}
					});
		}
	}

	/**
	 * startPreview(false) makes sure a preview is running, which the legacy takePicture needs. The
	 * repeating preview callback is cleared so no frame analysis overlaps the capture. The JPEG
	 * arrives in PictureCallbackImpl as the third callback argument.
	 */
	private void takePicture(Handler handler, int message, CameraTypes.CaptureMode captureMode) {

		startPreview(false);
		state = State.CAPTURING_IMAGE;
		camera.setPreviewCallback(null);
		try {
			Logger.i(TAG, "takePicture");
			camera.takePicture(null, null, new PictureCallbackImpl(handler, message, captureMode));
		} catch (Exception e) {
			// For devices whose name contains this string, the failure is dropped without posting
			// CAMERA_ERROR.
			if (FileUtils.getDeviceName().contains("WIKO"))
				return;
			String errorMessageText = StringUtils.dynamicString(context, "failedToTakePicture");
			Logger.e(TAG, errorMessageText, e);
			Message errorMessage = handler.obtainMessage(CameraController.CAMERA_ERROR);
			errorMessage.obj = errorMessageText;
			errorMessage.sendToTarget();
		}
	}

	/**
	 * Converts the Mat from RGB to BGR in place, so the caller's Mat is changed, then JPEG-encodes
	 * it at quality 1.0. The bytes are stored as the front or back original according to the
	 * session's capture mode, and STILL_CAPTURED is posted with the image path and the capture
	 * resolution. TEST sessions post nothing.
	 */
	public void startStillsFlow(Mat image) {

		Imgproc.cvtColor(image, image, Imgproc.COLOR_RGB2BGR);
		Logger.e(TAG, "onPictureTaken");
		boolean isFront = true;
		Point cameraResolution = CameraConfigurationManager.getCameraCaptureResolution();
		byte[] data = FileUtils.convertJpgMatToByte(image, 1.0F);


		if (CameraController.getInstance().getHandler() == null) {
			Logger.d(TAG, "In picture callback, handler is null");
		} else if (data == null) {
			Logger.d(TAG, "In picture callback, received data is null");
		} else if (CameraManagerController.sessionType == CaptureIntent.SessionType.TEST) {
			// Camera Test: nothing is sent
		} else {

			Message message = CameraController.getInstance().getHandler().obtainMessage(CameraController.STILL_CAPTURED);
			if (CameraManagerController.getOcrAnalyzeSession(context).captureMode == CameraTypes.CaptureMode.FRONT) {
				SessionResultParams.originalFront = data;
				isFront = true;
			} else {
				SessionResultParams.originalBack = data;
				isFront = false;
			}
			// Only the path is sent; the image bytes stay in the static SessionResultParams field.
			String filePath = PreviewCallback.getImagePath(isFront);
			message.obj = filePath;
			message.arg1 = cameraResolution.x;
			message.arg2 = cameraResolution.y;
			message.sendToTarget();
		}
	}

	/**
	 * One instance per takePicture call. handler is cleared after a message is posted, so any
	 * later callback on the same instance only logs.
	 */
	class PictureCallbackImpl implements Camera.PictureCallback {
		private Handler handler;
		private int captureMessage;
		private CameraTypes.CaptureMode captureMode;
		private Point cameraResolution;

		public PictureCallbackImpl(Handler handler, int captureMessage, final CameraTypes.CaptureMode captureMode) {
			this.handler = handler;
			this.captureMessage = captureMessage;
			this.captureMode = captureMode;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera pictureCamera) {
			Logger.i(TAG, "onPictureTaken");
			boolean isFront = true;
			cameraResolution = CameraConfigurationManager.getCameraCaptureResolution();
			if (handler == null) {
				Logger.d(TAG, "In picture callback, handler is null");
			} else if (data == null) {
				Logger.d(TAG, "In picture callback, received data is null");
				handler = null;
			} else if (CameraManagerController.sessionType == CaptureIntent.SessionType.TEST) {
				// Camera Test
				new StoreDataTask().execute(data);
			} else {

				Message message = handler.obtainMessage(captureMessage);
				if (CameraManagerController.getOcrAnalyzeSession(context).captureMode == CameraTypes.CaptureMode.FRONT) {
					SessionResultParams.originalFront = data;
					isFront = true;
				} else {
					SessionResultParams.originalBack = data;
					isFront = false;
				}
				String filePath = PreviewCallback.getImagePath(isFront);
				message.obj = filePath;
				// This path sends the video resolution fields, while the test path and
				// startStillsFlow send the capture resolution.
				message.arg1 = CameraConfigurationManager.videoResolutionWidth;
				message.arg2 = CameraConfigurationManager.videoResolutionHeight;
				message.sendToTarget();
				handler = null;
			}
		}


		/**
		 * Writes the JPEG bytes in the background and posts the resulting path using the outer
		 * callback's handler and message code.
		 */
		private class StoreDataTask extends AsyncTask<byte[], Void, String> {

			@Override
			protected String doInBackground(byte[]... params) {
				byte[] image = params[0];

				// The file name is built from a fixed prefix plus the capture mode's name, and the
				// debug flag is passed along.
				return FileUtils.storeByteArrayImageInTempFolder(context,
						image,
						"capturedImage_" + captureMode.name(), isDebug);
			}

			@Override
			protected void onPostExecute(String result) {
				Message message = handler.obtainMessage(captureMessage);
				message.obj = result;
				message.arg1 = cameraResolution.x;
				message.arg2 = cameraResolution.y;
				message.sendToTarget();
				handler = null;
			}

		}
	}

	/**
	 * Acts only while no still capture has started, back has not been pressed and a handler is
	 * given. Errors from autofocus are logged, not rethrown. When OCR, blur checking or an active
	 * capture or process is on, the callback's message code is replaced with 0 right after the
	 * request.
	 */
	public void requestAutoFocus(Handler handler, int message) {

		if (!CameraController.captureStillStarted && !CameraController.backPressed && handler != null) {
			try {

				periodicAutoFocusCallback.setHandler(handler, message);
				camera.autoFocus(periodicAutoFocusCallback);


			} catch (Exception e) {
				if (CameraManagerController.isDebug)
					FileUtils.addToLogFile("requestAutoFocus Callback auto focus Error: ", e.getMessage(), context);
				Logger.e(TAG, "requestAutoFocus Callback auto focus Error");
			}
			if ((CameraManagerController.ocrType != Common.OCRType.OFF) ||
					CameraManagerController.isBlurEnabled || CameraController.captureStillStarted || CameraController.processStart) {

				periodicAutoFocusCallback.setHandler(handler, 0);
			}
		}
	}


	/**
	 * Cached after the first call until closeCamera, so a later change to the video resolution is
	 * not seen before then.
	 */
	public Rect getVideoRect() {

		if (videoRect == null) {
			videoRect = new Rect(0, 0, CameraConfigurationManager.videoResolutionWidth, CameraConfigurationManager.videoResolutionHeight);
		}
		return videoRect;
	}


	public Point getScreenResolution() {
		return configManager.getScreenResolution();
	}


	public Camera getCamera() {
		return camera;
	}

	/**
	 * Defaults are false and null until a check fills them in.
	 */
	public static class CheckInPLaceResult {
		boolean isInPlace;
		CameraTypes.HintIndicator hintIndicator;
	}

	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * A zero-sized rectangle gives Align. Otherwise the height may differ from comparedTo by
	 * heightThreshold × its height: with height 500 and 0.1, a found height of 440 differs by 60 >
	 * 50 and gives ZoomIn in either direction. The y position is checked the same way and gives
	 * Align; passing both gives Hold.
	 */
	public CheckInPLaceResult customViewInstructions(Rect comparedTo, Rect rectFound, double widthThreshold, double heightThreshold, double yThreshold) {
		CheckInPLaceResult result = new CheckInPLaceResult();
		if (rectFound.width != 0 && rectFound.height != 0) {
			// different size
			if (Math.abs(comparedTo.height - rectFound.height) > (heightThreshold * comparedTo.height)) {
				Logger.i(TAG, "fail on rectFound.height");
				result.hintIndicator = CameraTypes.HintIndicator.ZoomIn;
				result.isInPlace = false;
				return result;
			} else if (Math.abs(comparedTo.y - rectFound.y) > (yThreshold * comparedTo.y)) {
				Logger.i(TAG, "fail on rectFound.y");
				result.hintIndicator = CameraTypes.HintIndicator.Align;
				result.isInPlace = false;
				return result;
			}
			result.hintIndicator = CameraTypes.HintIndicator.Hold;
			result.isInPlace = true;
			return result;
		} else {
			result.hintIndicator = CameraTypes.HintIndicator.Align;
			result.isInPlace = false;
			return result;
		}
	}

	/**
	 * Uses multiplicative bounds: 1.25 for y and width, 1.45 for x. With boundary y = 100, a found
	 * y of 70 gives 87.5 < 100, so CheckToTop; a found y of 130 > 125 gives CheckToBottom. Success
	 * returns Align with isInPlace true.
	 */
	public CheckInPLaceResult portraitCustomViewInstructions(Rect boundariesRect, Rect rectFound) {

		double widthThreshold = 1.45;
		double heightThreshold = 1.25;

		CheckInPLaceResult result = new CheckInPLaceResult();
		if (rectFound.width != 0 && rectFound.height != 0) {
			if (rectFound.y * heightThreshold < boundariesRect.y) {
				Logger.i(TAG, "fail on rectFound.y");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToTop;
				result.isInPlace = false;
				return result;
			} else if (rectFound.y > boundariesRect.y * heightThreshold) {
				Logger.i(TAG, "fail on rectFound.y");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToBottom;
				result.isInPlace = false;
				return result;
			}
			if (rectFound.width * heightThreshold < boundariesRect.width) {
				Logger.i(TAG, "fail on rectFound.height");
				result.hintIndicator = CameraTypes.HintIndicator.ZoomIn;
				result.isInPlace = false;
				return result;
			} else if (rectFound.width > boundariesRect.width * heightThreshold) {
				Logger.i(TAG, "fail on rectFound.height");
				result.hintIndicator = CameraTypes.HintIndicator.ZoomOut;
				result.isInPlace = false;
				return result;
			}
			if (rectFound.x > boundariesRect.x * widthThreshold) {
				Logger.i(TAG, "fail on rectFound.x");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToRight;
				result.isInPlace = false;
				return result;
			} else if (rectFound.x * widthThreshold < boundariesRect.x) {
				Logger.i(TAG, "fail on rectFound.x");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToLeft;
				result.isInPlace = false;
				return result;
			}

			result.hintIndicator = CameraTypes.HintIndicator.Align;
			result.isInPlace = true;
			return result;
		} else {
			Logger.i(TAG, "fail on found rectangle is 0");
			result.hintIndicator = CameraTypes.HintIndicator.Align;
			result.isInPlace = false;
			return result;
		}
	}

	/**
	 * The boundary height and y are scaled by 2.0, or by 1.2 in portrait sessions. For a portrait
	 * boundary height of 500, the target is 600 with a tolerance of 0.15 × 600 = 90, so a found
	 * height of 500 (short by 100) gives ZoomIn. The y test, with a 10% tolerance, applies only to
	 * full-page documents.
	 */
	public CheckInPLaceResult portraitViewInstructions(Rect boundariesRect, Rect rectFound) {

		double widthThreshold = 0.2;
		double heightThreshold = 0.15;

		float sizeCorrection = 2.0F;
		if (CameraManagerController.sessionType == CaptureIntent.SessionType.PORTRAIT) {
			sizeCorrection = 1.2F;
		}
		float fixedHeight = boundariesRect.height * sizeCorrection;
		float fixedY = boundariesRect.y * sizeCorrection;

		CheckInPLaceResult result = new CheckInPLaceResult();
		if (rectFound.width != 0 && rectFound.height != 0) {

			if (fixedHeight - rectFound.height > heightThreshold * fixedHeight) {
				Logger.e(TAG, "fail on rectFound.height");
				result.hintIndicator = CameraTypes.HintIndicator.ZoomIn;
				result.isInPlace = false;
				return result;
			} else if (rectFound.height - fixedHeight > heightThreshold * fixedHeight) {
				Logger.e(TAG, "fail on rectFound.height");
				result.hintIndicator = CameraTypes.HintIndicator.ZoomOut;
				result.isInPlace = false;
				return result;
			}
			if (fixedY - rectFound.y > 0.1 * fixedY && CameraManagerController.imageType == CaptureIntent.TISDocumentType.FULL_PAGE) {
				Logger.e(TAG, "fail on rectFound.y");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToTop;
				result.isInPlace = false;
				return result;
			} else if (rectFound.y - fixedY > 0.1 * fixedY && CameraManagerController.imageType == CaptureIntent.TISDocumentType.FULL_PAGE) {
				Logger.e(TAG, "fail on rectFound.y");
				result.hintIndicator = CameraTypes.HintIndicator.CheckToBottom;
				result.isInPlace = false;
				return result;
			}

			result.hintIndicator = CameraTypes.HintIndicator.Align;
			result.isInPlace = true;
			return result;
		} else {
			Logger.e(TAG, "fail on found rectangle is 0");
			result.hintIndicator = CameraTypes.HintIndicator.Align;
			result.isInPlace = false;
			return result;
		}
	}

	/**
	 * Hold when both the top and bottom edges are within the threshold in degrees. Otherwise the
	 * sign of the top edge alone chooses the hint: with top corners (0,0) and (100,10), the angle
	 * is about 5.71°, so with a threshold of 3 the result is RotateRight.
	 */
	public static CameraTypes.HintIndicator validateImageOreintation(float[] topLeft, float[] bottomLeft, float[] topRight, float[] bottomRight, float threshold) {
		double angleTopLine = calAngleBetweenPoints(topLeft, topRight);
		double angleBottomLine = calAngleBetweenPoints(bottomLeft, bottomRight);
		if (CameraManagerController.isDebug) {
			Logger.i(TAG, "angleTopLine is " + angleTopLine);
			Logger.i(TAG, "angleBottomLine is " + angleBottomLine);
		}
		if (Math.abs(angleTopLine) < threshold && Math.abs(angleBottomLine) < threshold) {
			return CameraTypes.HintIndicator.Hold;
		} else if (angleTopLine < 0) {
			return CameraTypes.HintIndicator.RotateLeft;
		} else {
			return CameraTypes.HintIndicator.RotateRight;
		}
	}


	/**
	 * Points are [x, y]; atan2 of the deltas is converted to degrees in the range -180 to 180,
	 * e.g. (0,0) to (0,5) gives 90.
	 */
	public static double calAngleBetweenPoints(float[] p1, float[] p2) {
		float height = p2[1] - p1[1];
		float width = p2[0] - p1[0];
		float rads = (float) Math.atan2(height, width);
		return (180 * rads) / Math.PI;
	}

	/**
	 * Dynamic capture compares each frame against the screen rectangle and then against the
	 * previous frame; other document types use fixed tolerances around the guide rectangle, and
	 * custom or full-page documents are delegated to portraitCustomViewInstructions.
	 */
	public CheckInPLaceResult isCheckInPlace(Rect checkRect, int sizeIndicator, final int width, final int height) {

		CheckInPLaceResult result = new CheckInPLaceResult();

		Rect validCheckRect = validCheckBoundariesRect.getValidationRect();

		Logger.i(TAG, "Rect Found is  width " + checkRect.width
				+ " height " + checkRect.height
				+ " x " + checkRect.x
				+ " y " + checkRect.y);


		Logger.i(TAG, "validCheckRect is  width " + validCheckRect.width
				+ " height " + validCheckRect.height
				+ " x " + validCheckRect.x
				+ " y " + validCheckRect.y);

		if (CameraManagerController.isDynamicCapture) {
			// The very first frame only becomes the reference, since rectTocompare is null. With
			// NUM_OF_IDENTICAL_RECTANGLES = 3, the counter reaches 1, 2 and 3 on the next three
			// matching frames, and only the third is in place outside still mode.
			Rect scaleCheckRect = MobiCHECKOCR.convertRectToCorrectAspectRatio(checkRect, 1);

			float prevRectToCurrentAR = TISDynamicCaptureSettings.CURRENT_PREV_COMPARISON_THRESHOLD;
			// BACK captures cap the frame-to-frame tolerance at 0.7, whatever the soft-capture
			// settings raised it to.
			if (CameraManagerController.getOcrAnalyzeSession(context).captureMode == CameraTypes.CaptureMode.BACK
					&& prevRectToCurrentAR > 0.7F){
				prevRectToCurrentAR = 0.7F;
			}
			// A frame too small against the screen yields ZoomIn and restarts the count.
			if (compareRects(scaleCheckRect, CameraConfigurationManager.getScreenRect(), TISDynamicCaptureSettings.HEIGHT_DISTANCE_THRESHOLD)) {
				if (compareRects(scaleCheckRect, rectTocompare, prevRectToCurrentAR)) {
					matchRectsCounter++;
					result.hintIndicator = CameraTypes.HintIndicator.Hold;
					result.isInPlace = true;

					if (!CameraManagerController.isStillMode &&
							matchRectsCounter < TISDynamicCaptureSettings.NUM_OF_IDENTICAL_RECTANGLES) {
						result.isInPlace = false;
					}
				} else {
					result.hintIndicator = CameraTypes.HintIndicator.None;
					result.isInPlace = false;
					matchRectsCounter = 0;
				}
			} else {
				matchRectsCounter = 0;
				result.hintIndicator = CameraTypes.HintIndicator.ZoomIn;
				result.isInPlace = false;
			}
			// Stored whatever the outcome, so each frame is always judged against the one just
			// before it.
			rectTocompare = scaleCheckRect;
		} else {

			Logger.i(TAG, "validCheckRect is  width " + validCheckRect.width
					+ " height " + validCheckRect.height
					+ " x " + validCheckRect.x
					+ " y " + validCheckRect.y);

			// Size, center and aspect limits around the guide rectangle apply only to the
			// remaining document types.
			if (CameraManagerController.imageType != CaptureIntent.TISDocumentType.CUSTOM &&
					CameraManagerController.imageType != CaptureIntent.TISDocumentType.FULL_PAGE) {

				SizeIndicator validCheckSize = SizeIndicator.instanceOf(sizeIndicator);

				boolean isCheckSize = validCheckSize == SizeIndicator.MATCH;

				float checkWidth = checkRect.width;
				float checkHeight = checkRect.height;
				// width / 2 is integer division, so an odd width rounds the center down.
				float centerX = checkRect.x + checkRect.width / 2;
				float centerY = checkRect.y + checkRect.height / 2;

				float checkWidthValidation = validCheckRect.width;
				float checkHeightValidation = validCheckRect.height;
				float centerXValidation = validCheckRect.x + validCheckRect.width / 2;
				float centerYValidation = validCheckRect.y + validCheckRect.height / 2;

				// A zero width gives Infinity or NaN, and both comparisons in isAspectOK are then
				// false.
				float aspectRatio = checkHeight / checkWidth;
				// With the default 0.045, the width or height must fall strictly between 0.955 and
				// 1.045 times the guide's.
				float szErrMin = 1 - TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN;
				float szErrMax = 1 + TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN;

				Logger.i(TAG, "prev: centerX: " + "|" + centerX + "-" + ((float) width / 2) + "|" + "<" + (TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN * width));

				// Only an upper limit is tested here; for example, with a guide center X of 500,
				// centerX must be below 522.5.
				boolean isCenterX = (centerX < ((1 + TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN) * centerXValidation));

				Logger.i(TAG, "prev: centerY: " + "|" + centerY + "-" + ((float) height / 2) + "|" + "<" + (TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN * (validCheckRect.x - (validCheckRect.width / 2))));
				boolean isCenterY = (centerY < ((1 + TISStaticCaptureSettings.DISTANCE_FROM_CENTER_SCREEN) * centerYValidation));

				boolean isWidthOK = checkWidth > (checkWidthValidation * szErrMin) && checkWidth < (checkWidthValidation * szErrMax);

				boolean isHeightOK = checkHeight > (checkHeightValidation * szErrMin) && checkHeight < (checkHeightValidation * szErrMax);

				Logger.i(TAG, "prev: aspect: " + aspectRatio + " [" + minimumRatioHeightWidth + "; " + maxRatioHeightWidth + "]");

				// check aspect ratio
				boolean isAspectOK = aspectRatio > minimumRatioHeightWidth && aspectRatio < maxRatioHeightWidth;

				boolean isInPlace = isCenterX && isCenterY && (isWidthOK || isHeightOK) && isAspectOK;

				boolean resultInPlaceFound = false;
				Logger.i(TAG, "prev: isInPlace=" + isInPlace);

				CameraTypes.HintIndicator hintIndicator = CameraTypes.HintIndicator.None;
				// A sizeIndicator other than MATCH sets a zoom hint: BIGGER gives ZoomOut,
				// anything else gives ZoomIn. A rectangle centered at the origin gives Align
				// instead.
				if (!isCheckSize && !resultInPlaceFound) {
					//failed size test!
					if (centerX == 0 && centerY == 0) {
						hintIndicator = CameraTypes.HintIndicator.Align;
					} else {
						hintIndicator = validCheckSize == SizeIndicator.BIGGER ? CameraTypes.HintIndicator.ZoomOut : CameraTypes.HintIndicator.ZoomIn;
					}
				}

				if (CameraManagerController.imageType == CaptureIntent.TISDocumentType.CUSTOM) {
					TISStaticCaptureSettings.MOVE_RIGHT = 0.12F;
					TISStaticCaptureSettings.MOVE_LEFT = 0.12F;
				}

				// These writes go to the shared static settings and remain until the next init
				// resets them.
				if (CameraManagerController.deviceName.equals("LGE Nexus 4") ||
						CameraManagerController.deviceName.equals("Samsung Nexus S")) {
					TISStaticCaptureSettings.MOVE_RIGHT = 0.17F;
					TISStaticCaptureSettings.MOVE_LEFT = 0.17F;
					TISStaticCaptureSettings.ZOOM_IN_AND_OUT = TISStaticCaptureSettings.MOVE_LEFT;
				}

				// Checks are ordered and the first failure overrides the size hint; for example,
				// with a guide center X of 500 and MOVE_RIGHT at 0.06, a centerX above 530 gives
				// CheckToRight. Passing every check sets resultInPlaceFound and keeps the size
				// hint.
				if (centerY != 0 && centerX != 0) {
					resultInPlaceFound = false;
					if (centerX > ((1 + TISStaticCaptureSettings.MOVE_RIGHT) * centerXValidation)) {
						hintIndicator = CameraTypes.HintIndicator.CheckToRight;//drag from right
					} else if (centerX < ((1 - TISStaticCaptureSettings.MOVE_LEFT) * centerXValidation)) {
						hintIndicator = CameraTypes.HintIndicator.CheckToLeft;//drag from left
					} else if (centerY < ((1 - TISStaticCaptureSettings.MOVE_BOTTOM_AND_TOP) * centerYValidation)) {
						hintIndicator = CameraTypes.HintIndicator.CheckToTop;// drag from up
					} else if (centerY > ((1 + TISStaticCaptureSettings.MOVE_BOTTOM_AND_TOP) * centerYValidation)) {
						hintIndicator = CameraTypes.HintIndicator.CheckToBottom;// drag from bottom
					} else if (checkWidth < (checkWidthValidation * (1 - TISStaticCaptureSettings.ZOOM_IN_AND_OUT))) {
						hintIndicator = CameraTypes.HintIndicator.ZoomIn;// move closer
					} else if (checkWidth > (checkWidthValidation * (1 + TISStaticCaptureSettings.ZOOM_IN_AND_OUT))) {
						hintIndicator = CameraTypes.HintIndicator.ZoomOut;// move further
					} else {
						resultInPlaceFound = true;
					}
				}
				Logger.i(TAG, "sizeIndicator:" + isInPlace);

				result.hintIndicator = hintIndicator;
				// Both the broad tolerance test and the ordered hint checks must pass.
				result.isInPlace = isInPlace && resultInPlaceFound;

				if (result.isInPlace && hasFocus == false && FileUtils.isSamsungS5()) {
				}
			} else {
				// The guide rectangle from validCheckBoundariesRect is the reference for these
				// document types.
				return portraitCustomViewInstructions(validCheckRect, checkRect);
			}
		}
		return result;
	}


}
