/* Stand-in for the Facebook SDK 3 FacebookDialog: only the callback types; no dialog is ever shown. */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
	}

	private FacebookDialog() {
	}
}
