/*
 * Stand-in for the Facebook SDK 3 LoginButton: a plain Button. A click opens the active Session
 * (which only opens when a test signed a user in) and hands the user to the UserInfoChangedCallback;
 * a click on an open session closes it.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logInOrOut();
			}
		});
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	/** The stand-in's user always hands over id, name and email. */
	public void setReadPermissions(List<String> permissions) {
	}

	private void logInOrOut() {
		Session session = Session.getActiveSession();
		// On a click while open, the SDK's button by default first asks the user to confirm
		// logging out; this stub closes the session at once.
		if (session.getState().isOpened()) {
			session.closeAndClearTokenInformation();
			if (userInfoChangedCallback != null)
				userInfoChangedCallback.onUserInfoFetched(null);
			return;
		}
		Context context = getContext();
		session = Session.openActiveSession(context instanceof Activity ? (Activity) context : null, true, null);
		if (session.getState().isOpened())
			Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (userInfoChangedCallback != null)
						userInfoChangedCallback.onUserInfoFetched(user);
				}
			}));
	}
}
