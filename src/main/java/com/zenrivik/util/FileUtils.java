/*
 * Provides the device name and file helpers: JPEG encoding of Mats, writing bytes into the cache
 * folder as captured images, and appending lines to a log file in the files folder. Write failures
 * are logged and reported as false or null rather than thrown.
 */
package com.zenrivik.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class FileUtils {

	private static final String TAG = Logger.makeLogTag("FileUtils");
	private static final String LOG_FILE_NAME = "capture_log.txt";

	/**
	 * The manufacturer with a capital first letter, a space and the model, e.g. "LGE Nexus 4".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		// For example, manufacturer "maker" and model "M1" give "Maker M1".
		return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + Build.MODEL;
	}

	// Galaxy S5 models are named SM-G900 followed by the variant letter.
	public static boolean isSamsungS5() {
		return Build.MODEL.startsWith("SM-G900");
	}

	public static void addToLogFile(String title, String text, Context context) {
		// Appends one line per call; a failed write is only logged.
		writeFile(new File(context.getFilesDir(), LOG_FILE_NAME), (title + text + "\n").getBytes(), true);
	}

	/**
	 * JPEG bytes of a BGR image, scaled by sizeFactor first unless it is 1.
	 */
	public static byte[] convertJpgMatToByte(Mat image, float sizeFactor) {
		Mat scaled = image;
		if (sizeFactor != 1.0F) {
			scaled = new Mat();
			// An empty Size tells resize to use the factors; for example, 0.5 turns 640 by 480
			// into 320 by 240.
			Imgproc.resize(image, scaled, new Size(), sizeFactor, sizeFactor);
		}
		MatOfByte jpeg = new MatOfByte();
		return Imgcodecs.imencode(".jpg", scaled, jpeg) ? jpeg.toArray() : null;
	}

	/**
	 * Writes the image to the app's cache folder as name.jpg and returns its path, or null when it
	 * could not be written.
	 */
	public static String storeByteArrayImageInTempFolder(Context context, byte[] image, String name, boolean isDebug) {
		// append is false, so a new image under the same name replaces the old file.
		File file = new File(context.getCacheDir(), name + ".jpg");
		if (!writeFile(file, image, false)) {
			return null;
		}
		if (isDebug) {
			Logger.d(TAG, "stored " + image.length + " bytes in " + file);
		}
		return file.getPath();
	}

	private static boolean writeFile(File file, byte[] data, boolean append) {
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "Failed to write " + file, e);
			return false;
		}
	}
}
