/*
 * Answers each C2DM receive intent by having Communication2 test its connection, throttled by a
 * static timestamp; other actions are only logged.
 */
package com.alvovik.peeem.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvovik.peeem.tools.PMLog;

public class C2DMMessageReceiver  extends BroadcastReceiver {
	static long lastTimeWeGotPush = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		PMLog.d("C2DM", "GOT ACTION: " + action);
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)){
			PMLog.d("C2DM", "GOT A PUSH MESSAGE !!");
			
			if (lastTimeWeGotPush == 0){
				lastTimeWeGotPush = System.currentTimeMillis() / 1000;
				
				Communication2.getInstance().testConnection();
				
			} else {
				// Times are whole seconds and the check is strictly greater: after a test at 100,
				// pushes at 105 and 110 are skipped and one at 111 tests again.
				long now 		= System.currentTimeMillis() / 1000;
				
				// test the connection at most once every 10 seconds
				if (now > lastTimeWeGotPush+10){
					lastTimeWeGotPush = now;
					
					Communication2.getInstance().testConnection();
				}
			}
			
		}
	}
}
