/*
 * Replacement for Keen's Android client builder (io.keen:keen-client-api-android, not served): the
 * served Java client, with its event queue in the app's cache directory and the device's network
 * state deciding when to send.
 */
package io.keen.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.keen.client.java.FileEventStore;
import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenEventStore;
import io.keen.client.java.KeenNetworkStatusHandler;

import java.io.File;

public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {

	private final Context context;

	public AndroidKeenClientBuilder(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	@Override
	protected KeenEventStore getDefaultEventStore() throws Exception {
		File root = new File(context.getCacheDir(), "keen");
		root.mkdirs();
		return new FileEventStore(root);
	}

	@Override
	protected KeenNetworkStatusHandler getDefaultNetworkStatusHandler() {
		return new KeenNetworkStatusHandler() {
			@Override
			public boolean isNetworkConnected() {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		};
	}
}
