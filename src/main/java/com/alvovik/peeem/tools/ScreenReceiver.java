/*
 * Logs screen broadcasts. On screen-on, it asks Communication2 to test the server link, but only
 * when PMTools reports a usable connection.
 */
package com.alvovik.peeem.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvovik.peeem.service.Communication2;

/**
 * Registered by PeeeMService for screen on/off: when the screen comes on, the server connection is
 * tested, as the other receivers do on a wake-up or a network change.
 */
public class ScreenReceiver extends BroadcastReceiver {
	final String TAG = "ScreenReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every action other than screen-on, including screen-off, goes to the else branch and is
		// only logged.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			PMLog.i(TAG, "Screen on");
			if (PMTools.IsConnectionAvailable(context, true)) {
				Communication2.getInstance().testConnection();
			}
		} else {
			PMLog.i(TAG, "Screen off");
		}
	}
}
