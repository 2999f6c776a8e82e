/* Stand-in for Crashlytics (crash reporting service, not served): writes to android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	/**
	 * Here the message only reaches logcat; the real library keeps it for crash reports.
	 */
	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logged exception", throwable);
	}
}
