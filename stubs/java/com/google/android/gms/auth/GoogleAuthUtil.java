/*
 * Stand-in for Google Play services' GoogleAuthUtil (sign-in service, not rebuilt): hands out the
 * token of the account a test signed in (GoogleApiClient.signIn); any other account fails.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/**
	 * Unlike Play services, scope is not used and a call on the main thread is not rejected.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		GoogleApiClient.SignedInAccount account = GoogleApiClient.signedInAccount();
		if (account == null || !account.accountName.equals(accountName))
			throw new GoogleAuthException("No Google account " + accountName + " is signed in");
		return account.token;
	}
}
