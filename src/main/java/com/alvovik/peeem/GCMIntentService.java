/*
 * Runs on the IntentService worker thread for each intent the receiver hands over. If PeeeMService
 * has no live instance, it is started through the application context; otherwise its connection is
 * checked. The wake lock the receiver took is released after either branch.
 */
package com.alvovik.peeem;

import android.app.IntentService;
import android.content.Intent;

import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.tools.PMLog;

public class GCMIntentService extends IntentService {

	/**
	 * The system creates the service through this no-argument constructor; the name only labels
	 * the worker thread.
	 */
	public GCMIntentService() {
		super("GCMIntentService");
	}

	public GCMIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PMLog.d("C2DM", "###########@@@@@@@@@ --- GCMInetentService --- @@@@@@@@@@@############");
		if(PeeeMService.getInstance() == null){
			PMLog.d("C2DM", "PeeeMService is null, creating it");
			PeeeM.getAppContext().startService(new Intent(PeeeM.getAppContext(), PeeeMService.class));
		}else{
			PMLog.d("C2DM", "PeeeMService exists, testing connection");
			PeeeMService.getInstance().checkConnection();
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
