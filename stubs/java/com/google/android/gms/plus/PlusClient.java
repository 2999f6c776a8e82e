/* Stand-in for Google Play services' PlusClient: only the listener type the callers implement. */
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;

public class PlusClient {

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	private PlusClient() {
	}
}
