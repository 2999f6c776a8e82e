/*
 * Restarts PeeeMService from any broadcast this receiver gets, but only when PMTools reports the
 * service is not running; otherwise it just logs that the service is already up.
 */
package com.alvovik.peeem.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvovik.peeem.service.PeeeMService;

public class PMBroadcastReceiver extends BroadcastReceiver {
    final String TAG = "PeeeM";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!PMTools.isPeeeMServiceRunning()) {
            Intent myIntent = new Intent(context, PeeeMService.class);
            context.startService(myIntent);
            PMLog.i(TAG, "SERVICE START AGAIN WITH BROADCAST RECEIVER !!!!!!!!!!!!!!");
        } else {
            PMLog.i(TAG, "SERVICE ALREADY RUNNING..");
        }
    }
}
