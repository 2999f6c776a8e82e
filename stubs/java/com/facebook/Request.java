/*
 * Stand-in for the Facebook SDK 3 Request (Graph API, not rebuilt): a me-request on an open session
 * answers, on the main thread, with the user the test signed in. On any other session it is never
 * answered. No network.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** The stand-in's user has only id, name, email and friends, whatever fields are asked for. */
	public void setParameters(Bundle parameters) {
	}

	public static void executeBatchAsync(Request... requests) {
		Handler main = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			final GraphUser user = request.session == null ? null : request.session.user;
			if (user == null)
				continue;
			main.post(new Runnable() {
				public void run() {
					// This Response is empty, whereas the SDK's Response carries the Graph result
					// and any error.
					request.callback.onCompleted(user, new Response());
				}
			});
		}
	}
}
