/*
 * Handles two alarm broadcasts. The service wake-up re-registers the next alarm through the
 * running PeeeMService. The connection wake-up calls Communication2.testConnection only when
 * PMTools reports a connection. Any other action is just logged.
 */
package com.alvovik.peeem.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;

public class WakeUpBroadcastReceiver extends BroadcastReceiver {
    final String TAG = "WakeUpBroadcastReceiver";
    
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PMLog.i(TAG, "RECEIVER GOT ACTION: " + action);

        if ("com.alvovik.peeem.service.wake_up".equals(action)) {
        	// If the service is not running when the alarm fires, nothing schedules the next alarm
        	// from here.
        	if(PeeeMService.getInstance() == null)
        	{
        		PMLog.e(TAG, "Error PeeeMService does not exist...");
        	}else{
        		PeeeMService.getInstance().registerAlarm();//Reregister next wake up
        	}
        	
        }else if("com.alvovik.peeem.connection.wake_up".equals(action)){
        	PMLog.d(TAG, "Trying connection...");
            //Check connection
        	if(PMTools.IsConnectionAvailable(PeeeM.getAppContext(), true)){
        		Communication2.getInstance().testConnection();
        	}
        }
        else{
        	PMLog.e(TAG, "HUMMMM...?");
        }
    }
}
