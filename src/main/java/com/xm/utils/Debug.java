/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.xm.utils;

import android.util.Log;

public class Debug {
	private static final String TAG = "XMTexas";

	public static void show(String msg) {
		Log.d(TAG, msg);
	}
}
