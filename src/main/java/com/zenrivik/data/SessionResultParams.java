/*
 * Static front and back image bytes, which PreviewCallback.getImagePath stores as files.
 */
package com.zenrivik.data;

/**
 * The images a capture session produced.
 */
public final class SessionResultParams {

	public static byte[] originalFront;
	public static byte[] originalBack;
}
