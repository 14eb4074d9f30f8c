package com.zenrivik.controllers.imageanalyze;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of a capture: Robolectric stands for the device and its camera. It starts the
 * capture screen, raises its surface, hands the camera one frame made from the image file named by
 * -Dimage, finishes the focus and prints the hint and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	@Test
	public void capture() {
		CameraController screen = startScreen();
		ShadowCamera camera = shadowOf(CameraSessionManager.getInstance().getCamera());
		camera.invokePreviewCallback(toNv21(Imgcodecs.imread(System.getProperty("image"), Imgcodecs.IMREAD_GRAYSCALE)));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("hint: " + hintView(screen).getText());
		camera.invokeAutoFocusCallback(true, null);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadowScreen = shadowOf(screen);
		System.out.println(screen.isFinishing()
				? "result: " + shadowScreen.getResultCode() + " " + shadowScreen.getResultIntent().getData()
				: "not in place: the next frame is requested");
	}

	static CameraController startScreen() {
		CameraController screen = Robolectric.buildActivity(CameraController.class).setup().get();
		SurfaceView surfaceView = (SurfaceView) content(screen).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surfaceView.getHolder());
		}
		return screen;
	}

	static TextView hintView(CameraController screen) {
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
		byte[] nv21 = new byte[width * height * 3 / 2];
		frame.get(0, 0, nv21);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		return nv21;
	}
}
