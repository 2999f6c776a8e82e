/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push service, not rebuilt): register
 * hands back a registration id the stand-in makes, the same one for the life of the process.
 * No push message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;
	private String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * The senderIds are not used and no server is contacted, so no IOException arises here.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null)
			registrationId = "gcm-" + UUID.randomUUID().toString();
		return registrationId;
	}
}
