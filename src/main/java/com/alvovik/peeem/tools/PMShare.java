/*
 * Activity base that shares a text on one of three networks picked in a dialog. Facebook and
 * Google+ may need a sign-in first: the request is remembered in a flag, the sign-in runs through
 * the Facebook session callback or the Google API client callbacks, and the share happens in the
 * callback that sees success. Subclasses change the text by overriding getShareMessage. They must
 * let onCreate, onActivityResult and onSaveInstanceState reach this class so the Facebook helper
 * follows the activity.
 */
package com.alvovik.peeem.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.model.Share;
import com.alvovik.peeem.ui.add.PMAddActivity;
import com.alvovik.peeem.ui.login.BaseActivity;
import com.alvovik.peeem.util.Util;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Base of the screens with a share button (MainActivity, PMGroupChatView): posts
 * getShareMessage() on Facebook (app request), Twitter (status) or Google+ (share), signing in
 * first where the network allows it. A network the user is not signed in to is reported so.
 */
public class PMShare extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final int REQUEST_GOOGLE_RESOLUTION = 49404;

	/**
	 * Facebook's lifecycle helper, created in onCreate; it needs the activity's result and
	 * saved-state calls forwarded to it.
	 */
	protected UiLifecycleHelper uiHelper;
	protected GoogleApiClient mPlusClient;
	/** True while a Google+ share waits for the connection, so a failure may be resolved. */
	protected boolean mResolveOnFail;

	/** A Facebook share waiting for the session to open. */
	private boolean mFacebookSharePending;

	private final Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The session callback also fires for changes that no share waits for; those are
			// ignored.
			if (!mFacebookSharePending) {
				return;
			}
			if (state.isOpened()) {
				// The flag is cleared before sharing so a later callback for the same open session
				// does not share twice.
				mFacebookSharePending = false;
				shareOnFacebook(session);
			} else if (exception != null) {
				// Only a failure that carries an exception ends the wait; states such as opening
				// keep the share pending.
				mFacebookSharePending = false;
				PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cannot_login_facebook);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, mFacebookCallback);
		uiHelper.onCreate(savedInstanceState);
		progressDialog(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GOOGLE_RESOLUTION) {
			// After a resolved sign-in, connect again; onConnected then shares because
			// mResolveOnFail is still set. A cancelled resolution drops the pending share.
			if (resultCode == RESULT_OK) {
				mPlusClient.connect();
			} else {
				mResolveOnFail = false;
				hideProgressDialog();
			}
		}
		// Every result also goes to the Facebook helper, which uses it to finish its own login
		// activity.
		uiHelper.onActivityResult(requestCode, resultCode, data, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * The text that is shared: an invitation to the app. PMGroupChatView shares its group instead.
	 */
	protected String getShareMessage() {
		return Util.getString(R.string.pm_join_peeem, this) + " " + Util.getString(R.string.pm_join_share_msg, this);
	}

	/**
	 * Asks which network to share on.
	 */
	protected void showSharePopUp() {
		// The order of this array must match the cases below: 0 Facebook, 1 Twitter, 2 Google+.
		final Share[] shares = { new Share("Facebook", R.drawable.share_facebook),
				new Share("Twitter", R.drawable.share_twitter), new Share("Google+", R.drawable.share_google) };
		ArrayAdapter<Share> adapter = new ArrayAdapter<Share>(this, android.R.layout.select_dialog_item, shares) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The default row text would be Share's toString; each row gets the network's name
				// and icon instead.
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setText(shares[position].getName());
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setCompoundDrawablesWithIntrinsicBounds(shares[position].getImg(), 0, 0, 0);
				tv.setCompoundDrawablePadding(PMTools.dpToPixel(getContext(), 12));
				return tv;
			}
		};
		new AlertDialog.Builder(this).setTitle("Share").setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					loginWithFB();
					break;
				case 1:
					loginToTwitter();
					break;
				case 2:
					loginWithGooglePlus();
					break;
				}
			}
		}).setNegativeButton(Util.getString(R.string.pm_cancel, this), null).show();
	}

	/**
	 * Opens the Facebook session if needed, then sends the share message as an app request.
	 */
	protected void loginWithFB() {
		Session session = Session.getActiveSession();
		// A session with an access token shares at once; otherwise the share waits for
		// mFacebookCallback after the login UI opened below.
		if (session.getAccessToken() != null) {
			shareOnFacebook(session);
			return;
		}
		mFacebookSharePending = true;
		Session.openActiveSession(this, true, mFacebookCallback);
	}

	private void shareOnFacebook(Session session) {
		Bundle params = new Bundle();
		params.putString("title", Util.getString(R.string.pm_join_peeem, this));
		params.putString("message", getShareMessage());
		new WebDialog.RequestsDialogBuilder(this, session, params).build().show();
	}

	/**
	 * Posts the share message as a status of the Twitter account that PMAddActivity.twitter is
	 * signed in to (twitter4j's own configuration).
	 */
	protected void loginToTwitter() {
		final Twitter twitter = PMAddActivity.twitter;
		// Without OAuth credentials twitter4j cannot post, so the user is told and nothing is
		// sent.
		if (!twitter.getAuthorization().isEnabled()) {
			PMTools.showToastMessage(PeeeM.getAppContext(), "Not signed in to Twitter");
			return;
		}
		final String message = getShareMessage();
		// The status update is a network call, so it runs on a new thread; PMTools posts the
		// toasts to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					twitter.updateStatus(message);
					PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_twitter_wall_updated);
				} catch (TwitterException e) {
					PMLog.e("PMShare", "Twitter status update failed", e);
					PMTools.showToastMessage(PeeeM.getAppContext(), "Could not post on Twitter");
				}
			}
		}).start();
	}

	/**
	 * Connects the Google+ client if needed, then hands the share message to the Google+ share.
	 */
	protected void loginWithGooglePlus() {
		if (mPlusClient == null) {
			// Built once and reused; its callbacks are this activity.
			mPlusClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
		}
		if (mPlusClient.isConnected()) {
			shareOnGooglePlus();
			return;
		}
		// Set before connecting so onConnected shares and onConnectionFailed may start a
		// resolution.
		mResolveOnFail = true;
		showProgressDialog();
		mPlusClient.connect();
	}

	private void shareOnGooglePlus() {
		Intent shareIntent = new PlusShare.Builder(this).setType("text/plain").setText(getShareMessage()).getIntent();
		startActivity(shareIntent);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		hideProgressDialog();
		if (mResolveOnFail) {
			mResolveOnFail = false;
			shareOnGooglePlus();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is simply restarted.
		mPlusClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures while no share is waiting are ignored.
		if (!mResolveOnFail) {
			return;
		}
		if (result.hasResolution()) {
			try {
				// The resolution activity's result arrives in onActivityResult under
				// REQUEST_GOOGLE_RESOLUTION.
				result.startResolutionForResult(this, REQUEST_GOOGLE_RESOLUTION);
				return;
			} catch (IntentSender.SendIntentException e) {
				PMLog.e("PMShare", "Google+ resolution failed", e);
			}
		}
		// There is no resolution, or it could not start: the pending share is dropped.
		mResolveOnFail = false;
		hideProgressDialog();
		PMTools.showToastMessage(PeeeM.getAppContext(), "Not signed in to Google+");
	}
}
