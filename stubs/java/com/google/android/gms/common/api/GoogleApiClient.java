/*
 * Stand-in for Google Play services' GoogleApiClient (sign-in service, not rebuilt): signed out
 * unless a test's own call to signIn(...) signs an account in. connect() then reports onConnected
 * on the main thread and the Plus and GoogleAuthUtil stand-ins hand out that account, the people it
 * sees and its token; signed out, it reports a failure that has no resolution.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/** The account a test signed in. */
	public static final class SignedInAccount {
		public final String accountName, personId, displayName, token;
		public final List<Person> visiblePeople;

		SignedInAccount(String accountName, String personId, String displayName, String token, Person[] visiblePeople) {
			this.accountName = accountName;
			this.personId = personId;
			this.displayName = displayName;
			this.token = token;
			this.visiblePeople = Arrays.asList(visiblePeople);
		}
	}

	private static volatile SignedInAccount signedIn;

	/** Test hook: signs a Google account in, seeing the given people (PlusShare.createPerson). */
	public static void signIn(String accountName, String personId, String displayName, String token, Person... visiblePeople) {
		signedIn = new SignedInAccount(accountName, personId, displayName, token, visiblePeople);
	}

	/** Test hook: back to signed out. */
	public static void signOut() {
		signedIn = null;
	}

	public static SignedInAccount signedInAccount() {
		return signedIn;
	}

	private ConnectionCallbacks connectionCallbacks;
	private OnConnectionFailedListener failedListener;
	private boolean connected;

	public static final class Builder {

		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.connectionCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		/**
		 * The API is ignored here, so any API passes and every client behaves alike.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		/**
		 * Ignored here, whereas Play services asks for the scope when the client signs in.
		 */
		public Builder addScope(String scope) {
			return this;
		}

		/**
		 * Returns the same client on every call, whereas Play services builds a new client each
		 * time.
		 */
		public GoogleApiClient build() {
			return client;
		}
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connected)
					return;
				if (signedIn == null) {
					if (failedListener != null)
						failedListener.onConnectionFailed(new ConnectionResult(CommonStatusCodes.SIGN_IN_REQUIRED));
				} else {
					connected = true;
					if (connectionCallbacks != null)
						connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
