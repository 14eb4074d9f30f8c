/*
 * Resolves hint enum names to string resources; an unknown name gives identifier 0, and getString
 * throws.
 */
package com.zenrivik.util;

import android.content.Context;

public final class StringUtils {

	/**
	 * The string resource named name, looked up at run time.
	 */
	public static String dynamicString(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
