/*
 * Stand-in for the Facebook SDK 3 Session (sign-in service, not rebuilt): signed out unless a
 * test's own call to signIn(...) signs a user in. Opening the session then hands that user and
 * token to the project's callbacks. No network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static GraphUser signedInUser;
	private static String signedInToken;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	GraphUser user;

	/** Test hook: the next login opens with this user (email may be null) and token. */
	public static void signIn(String id, String name, String email, String token) {
		signIn(id, name, email, token, null);
	}

	/**
	 * Test hook: as above, with the user's friends as the Graph "friends" field gives them
	 * ({"data":[{"id","name","installed"}]}, installed when the friend uses the app).
	 */
	public static void signIn(String id, String name, String email, String token, String friends) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("id", id);
		properties.put("name", name);
		properties.put("email", email);
		properties.put("friends", friends);
		signedInUser = new GraphUser() {
			public String getId() { return (String) properties.get("id"); }
			public String getName() { return (String) properties.get("name"); }
			public Object getProperty(String key) { return properties.get(key); }
		};
		signedInToken = token;
	}

	/** Test hook: back to signed out, with a fresh active session. */
	public static void signOut() {
		signedInUser = null;
		signedInToken = null;
		activeSession = null;
	}

	public static Session getActiveSession() {
		// This stub never returns null, whereas the SDK's getActiveSession can return null when no
		// session is set.
		if (activeSession == null)
			activeSession = new Session();
		return activeSession;
	}

	/** Opens the active session with the signed-in user; signed out, it closes with an error. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// The activity and allowLoginUI are ignored, so no login screen is ever shown, unlike the
		// SDK, which can show its login activity. Here the callbacks have already run before this
		// method returns.
		Session session = getActiveSession();
		if (callback != null)
			session.addCallback(callback);
		if (signedInUser == null) {
			session.setState(SessionState.CLOSED, new Exception("No Facebook user is signed in"));
		} else {
			session.setState(SessionState.OPENING, null);
			session.user = signedInUser;
			session.accessToken = signedInToken;
			session.setState(SessionState.OPENED, null);
		}
		return session;
	}

	/** Nothing to store: the stand-in's session lives in memory. */
	public static void saveSession(Session session, Bundle bundle) {
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		// signedInUser stays set, so the next openActiveSession opens again with the same user
		// without any login.
		accessToken = null;
		user = null;
		setState(SessionState.CLOSED, null);
	}

	/** No Facebook login activity is ever started here, so no result is ours. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, exception);
	}
}
