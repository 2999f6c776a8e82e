/*
 * Forwards debug, error and info messages to android.util.Log unchanged, so every app log passes
 * through one class.
 */
package com.alvovik.peeem.tools;

import android.util.Log;

/**
 * Static wrapper around android.util.Log used by the whole application.
 */
public class PMLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
