/*
 * Forwards every broadcast it gets, whatever its action, to GCMIntentService through
 * startWakefulService, which holds a wake lock until that service calls completeWakefulIntent. The
 * action is only logged, and the service intent is built new, so the broadcast's extras are not
 * passed on.
 */
package com.alvovik.peeem;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alvovik.peeem.tools.PMLog;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GCMIntentService will handle the intent.
		Intent service = new Intent(context, GCMIntentService.class);
		String action = intent.getAction();
		PMLog.d("C2DM", "GCMBroadcastReceiver - GOT ACTION: "+action);
		// Start the service, keeping the device awake while it is launching.
		PMLog.d("C2DM",
				"###888888888888!!!### Starting service @ " + SystemClock.elapsedRealtime());
		startWakefulService(context, service);
	}
}
