/* Stand-in for Google Play services' Plus entry point (see GoogleApiClient). */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

	public static final Object API = new Object();
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	public static final class Account {

		/** The signed-in account's name while the client is connected, else null. */
		public String getAccountName(GoogleApiClient client) {
			GoogleApiClient.SignedInAccount account = client.isConnected() ? GoogleApiClient.signedInAccount() : null;
			return account == null ? null : account.accountName;
		}
	}

	private Plus() {
	}
}
