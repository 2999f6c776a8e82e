/* Stand-in for Flurry analytics (service, not served): writes to android.util.Log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		// The apiKey is not used.
		Log.i("FlurryAgent", "session started for " + context.getPackageName());
	}
}
