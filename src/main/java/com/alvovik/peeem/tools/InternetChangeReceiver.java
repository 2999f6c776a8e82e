/*
 * Reacts to a network change broadcast by asking the system for the active network. If there is
 * one, it logs and asks the shared Communication2 instance to test its connection; otherwise it
 * only logs the loss.
 */
package com.alvovik.peeem.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvovik.peeem.service.Communication2;

public class InternetChangeReceiver extends BroadcastReceiver {
    final String TAG = "InternetChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Any active network counts as connected here.
        if (activeNetwork != null) { // connected to the internet

            PMLog.i(TAG, "Internet connected");
            Communication2.getInstance().testConnection();
        } else {

            PMLog.i(TAG, "Internet disconnected");
        }
    }
}
