/*
 * Reports whether the device runs Honeycomb or later.
 */
package com.dradetro.contactslist.util;

import android.os.Build;

public class Utils {
	/** True on Android 3.0 (API 11) and later. */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
