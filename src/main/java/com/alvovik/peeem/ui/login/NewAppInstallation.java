/*
 * Runs the first screen for a device with no stored credentials, sending the user to an account
 * login screen, a sign-up screen, or through a Facebook or Google+ social login. Each social path
 * gets a provider token (the Facebook session token, or a Google OAuth token fetched for the
 * connected account), reports the provider id through PMOutProtocol, then runs SocialIntegration
 * on that token. A PMNotification under "FBL" or "GPL" then carries a password, which CheckLoging
 * uses with the account email to get a session; on success the login is stored and ProfileChange
 * opens. The flags loginCalled, isProcessing and mResolveOnFail stop repeated callbacks from
 * starting work twice, and onPause and onDestroy remove the observers again.
 */
package com.alvovik.peeem.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People.LoadPeopleResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient.OnAccessRevokedListener;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.SessionGetter;
import com.alvovik.peeem.service.protocol.CMD;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.FBL;
import com.alvovik.peeem.service.protocol.GPL;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.io.IOException;
import java.util.Arrays;

public class NewAppInstallation extends BaseActivity implements ConnectionCallbacks,
		OnAccessRevokedListener,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<LoadPeopleResult> {

	/**
	 * Facebook session token, captured in onSessionStateChange and handed to SocialIntegration.
	 */
	private String accessToken;
	private GoogleApiClient mPlusClient;
	/**
	 * Google OAuth token, written by RetrieveTokenTask on its worker thread and again in
	 * onPostExecute; null means no token was obtained.
	 */
	private String token;
	/**
	 * mResolveOnFail is true only while a user-started Google sign-in wants a resolvable failure
	 * resolved at once; isProcessing keeps a second Facebook SocialIntegration from starting while
	 * one is running.
	 */
	private boolean mResolveOnFail, isProcessing = false;

	private LoginButton loginButton;
	/**
	 * Last Google connection failure that had a resolution, kept so the next button press starts
	 * that resolution instead of connecting blindly.
	 */
	private ConnectionResult mConnectionResult;
	private static final String TAG = "SignInTestActivity";
	/**
	 * Request codes that let onActivityResult tell the connection-resolution result apart from the
	 * token-consent result.
	 */
	private static final int OUR_REQUEST_CODE = 49404;
	private static final int REQ_SIGN_IN_REQUIRED = 55664;

	private UiLifecycleHelper uiHelper;
	Context context;

	/**
	 * Starts false, so the first session callback after creation only arms the flag and is not
	 * handled; the Graph response resets it, so the next callback is skipped too.
	 */
	private boolean loginCalled = false;

	private String msg;
	private Dialog progressDialog;
	private final Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (loginCalled) {
				onSessionStateChange(session, state, exception);
			}
			loginCalled = true;
		}
	};

	private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(PendingCall pendingCall, Exception error,
				Bundle data) {
		}

		@Override
		public void onComplete(PendingCall pendingCall, Bundle data) {
		}
	};

	/**
	 * Keeps the user fetched by the login button in the user field shared with BaseActivity.
	 */
	LoginButton.UserInfoChangedCallback userCall = new LoginButton.UserInfoChangedCallback() {

		@Override
		public void onUserInfoFetched(GraphUser user) {

			BaseActivity.user = user;

		}
	};

	/**
	 * Does nothing; it is registered in onCreate and removed in onDestroy.
	 */
	private final PMNotificationObserver lgd = new PMNotificationObserver() {

		@Override
		public void notification(Object obj) {
		}
	};

	/**
	 * Runs once the FBL notification arrives with a password, reopening isProcessing and checking
	 * the login.
	 */
	private final PMNotificationObserver fbl = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			PMMyself.getInstance().setFacebookStatus();
			isProcessing = false;
			FBL fbl = (FBL) obj;
			// The email comes from the user stored by the Graph callback, which registers this
			// observer only when the email exists.
			new CheckLoging().execute(
					user.getProperty("email").toString(), fbl.password);
		}
	};

	/**
	 * Needs currentUser, set in onConnected, and mPlusClient still connected, so that the account
	 * name can be read.
	 */
	private final PMNotificationObserver gpl = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			GPL gpl = (GPL) obj;
			PMMyself.getInstance().setGoogleStatus();
			PMMyself.getInstance().setGoogleId(currentUser.getId());
			PMMyself.getInstance().setGoogleName(currentUser.getDisplayName());
			PMLog.i("Username", Plus.AccountApi.getAccountName(mPlusClient));
			new CheckLoging().execute(Plus.AccountApi.getAccountName(mPlusClient),
					gpl.password);
		}
	};

	private LinearLayout googleLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A returning user skips this screen: the service starts and MainActivity opens, or
		// ProfileChange if contacts were never loaded.
		if (PMMyself.getInstance().hasCredentials()) {
			PeeeM.startService();
			Intent next = new Intent(this, MainActivity.class);
			if (!PMMyself.getInstance().getContactLoaded()) {
				next = new Intent(this, ProfileChange.class);
				next.putExtra("NewInstallation", false);
			}
			startActivity(next);
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_installation);
		context = this;
		progressDialog(this);
		// The helper forwards Facebook session changes to callback and must see the lifecycle
		// calls made below.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		LinearLayout existing = (LinearLayout) findViewById(R.id.new_install_existing);
		LinearLayout new_user = (LinearLayout) findViewById(R.id.new_install_new);
		loginButton = (LoginButton) findViewById(R.id.login_button);		
		loginButton.setBackgroundResource(R.drawable.fb);	
		loginButton.setUserInfoChangedCallback(userCall);
		// The email permission is what the Graph callback later requires before it registers the
		// FBL observer.
		loginButton.setReadPermissions(Arrays.asList("basic_info", "email"));
		
		
		existing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(NewAppInstallation.this, Credentials.class);
				startActivity(i);

				finish();
			}
		});

		new_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(NewAppInstallation.this, SignIn.class);
				startActivity(i);
				finish();
			}
		});

		PMNotification.getInstance().addObserver("LGD", lgd);

	
	
		googleLogin = (LinearLayout) findViewById(R.id.google_login);
		
		googleLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The toast does not stop the attempt; loginWithGooglePlus runs either way.
				if (!checkInternet(NewAppInstallation.this)) {
					PMTools.showToastMessage(
							PeeeM.getAppContext(),
							Util.getString(R.string.pm_internet_not_available,
									NewAppInstallation.this));
				}
				loginWithGooglePlus();

			}
		});

		// Lets network calls on the main thread pass without StrictMode penalties.
		if (Build.VERSION.SDK_INT > 11) {
			ThreadPolicy policy = new ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}

		// Built here but not connected; a connection starts only from the Google button or a
		// resolution result.
		mPlusClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		mResolveOnFail = false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches the Facebook callback and drops the GPL observer so neither fires while the
		// screen is paused.
		Session.getActiveSession().removeCallback(callback);
		hideProgressDialog();
		
		PMNotification.getInstance().removeObserver("GPL", gpl);

	}

	@Override
	protected void onDestroy() {

		PMNotification.getInstance().removeObserver("LGD", lgd);
		PMNotification.getInstance().removeObserver("FBL", fbl);
		PMNotification.getInstance().removeObserver("GPL", gpl);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets page to 0, the only value for which onSessionStateChange acts on an opened
		// session.
		page = 0;
		uiHelper.onResume();

	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		// Only an opened session starts the Graph request; closed or opening states are ignored.
		if (page == 0 && state.isOpened()) {
			accessToken = session.getAccessToken();
			Request request = Request
					.newMeRequest(session, new Request.GraphUserCallback() {

						// callback after Graph API response with user object
						@Override
						public void onCompleted(GraphUser user, Response response) {

							loginCalled = false;
							BaseActivity.user = user;
							// The FBL observer logs in with this email, so it is registered only
							// when the email is present (a failed request brings no user).
							if (user != null && user.getProperty("email") != null) {
								PMNotification.getInstance().addObserver(
										"FBL", fbl);

								PMMyself.getInstance().setFBid(user.getId());
								PMMyself.getInstance().setUserName(
										user.getName());

								// Stops a second opened-state callback from starting another
								// social login; SocialIntegration.onPostExecute clears the flag
								// again.
								if (!isProcessing) {
									isProcessing = true;
									isFacebook = true;
									msg = Util.getString(R.string.pm_sign_with_fb, context);
									// The Facebook id is sent before the token check, so the FBL
									// reply can arrive once the server knows the id.
									PMOutProtocol.FBS(user.getId());
									new SocialIntegration().execute(accessToken);
								}

							} else {
								PMTools.showToastMessage(
										PeeeM.getAppContext(),
										Util.getString(
												R.string.pm_cannot_login_facebook,
												NewAppInstallation.this));
								session.closeAndClearTokenInformation();
							}
						}
					});
			// Requests only the id, name, picture and email fields, sent as the comma-joined value
			// of the fields parameter.
			@SuppressWarnings("unused")
			String NAME = "name", ID = "id", PICTURE = "picture", EMAIL = "email", FIELDS = "fields", REQUEST_FIELDS = TextUtils
					.join(",", new String[] { ID, NAME, PICTURE, EMAIL });

			Bundle parameters = new Bundle();
			parameters.putString(FIELDS, REQUEST_FIELDS);
			request.setParameters(parameters);

			Request.executeBatchAsync(request);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

		Session session = Session.getActiveSession();
		// Stores the active Facebook session in the saved state so it can be restored with the
		// activity.
		Session.saveSession(session, outState);

	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		// A successful resolution turns mResolveOnFail back on, so a further resolvable failure on
		// this connect is resolved at once.
		if (requestCode == OUR_REQUEST_CODE
				&& responseCode == RESULT_OK) {
			mResolveOnFail = true;
			mPlusClient.connect();
		} else if (requestCode == OUR_REQUEST_CODE
				&& responseCode != RESULT_OK) {
			// A cancelled resolution ends the attempt by closing any progress dialog.
			hideProgressDialog();
		} else if (requestCode == REQ_SIGN_IN_REQUIRED
				&& responseCode == RESULT_OK) {
			// Consent to the token's scopes was given: a new connection fetches the token again.
			mPlusClient.disconnect();
			mPlusClient.connect();
		}

		// The Facebook session only sees results that carry an intent, while the helper sees every
		// result.
		if (intent != null)
			Session.getActiveSession().onActivityResult(this, requestCode,
					responseCode, intent);

		uiHelper.onActivityResult(requestCode, responseCode, intent,dialogCallback);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(callback);
		// Disconnecting in onStop means a new Google attempt must connect again, which the button
		// does.
		mPlusClient.disconnect();
	}

	private void loginWithGooglePlus() {
		// Set before connecting so a resolvable failure on this attempt goes straight to its
		// resolution.
		mResolveOnFail = true;
		// resolve an earlier connection failure if there is one, else connect
		if (mConnectionResult != null) {
			startResolution();
		} else {
			mPlusClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Failures without a resolution are ignored, and mConnectionResult keeps the older
		// resolvable one.
		if (result.hasResolution()) {
			mConnectionResult = result;
			if (mResolveOnFail) {
				startResolution();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Once connected, a later failure should not pop up a resolution by itself.
		mResolveOnFail = false;
		// Loads visible people in the background; onResult keeps the list only on SUCCESS.
		Plus.PeopleApi.loadVisible(mPlusClient, null).setResultCallback(this);

		currentUser = Plus.PeopleApi.getCurrentPerson(mPlusClient);		
		PMOutProtocol.SGP(currentUser.getId());
		msg = Util.getString(R.string.pm_loading, this);
		// The token is fetched off the main thread because GoogleAuthUtil.getToken blocks.
		new RetrieveTokenTask().execute(Plus.AccountApi
				.getAccountName(mPlusClient));

	}

	@Override
	public void onAccessRevoked(ConnectionResult status) {
		mPlusClient.connect(); // login flow

	}

	private void startResolution() {

		try {
			// Cleared before starting, so a failure reported while the resolution screen is up
			// does not start a second one.
			mResolveOnFail = false;
			mConnectionResult.startResolutionForResult(this, OUR_REQUEST_CODE);
		} catch (SendIntentException e) {

			// If the resolution intent cannot be sent, connecting again gives a fresh result to
			// onConnectionFailed.
			mPlusClient.connect();

		}
	}

	@Override
	public void onResult(LoadPeopleResult peopleResult) {
		if (peopleResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
			peopleData = peopleResult;
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Non-cancellable dialog, kept open until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(NewAppInstallation.this, msg,
					Util.getString(R.string.pm_loading, NewAppInstallation.this),
					true);
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String accountName = params[0];
			// The "oauth2:" prefix followed by space-separated scopes asks for a token with
			// profile and email access.
			String scopes = "oauth2:profile email";

			token = null;
			try {

				token = GoogleAuthUtil.getToken(
						getApplicationContext(), accountName, scopes);

			} catch (IOException transientEx) {
				// Network or server error, try later
				PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(
						R.string.pm_internet_not_available, NewAppInstallation.this));

			} catch (UserRecoverableAuthException e) {
				// onActivityResult connects again once consent is given.
				startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);

			} catch (GoogleAuthException authEx) {
				PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(
						R.string.pm_invalid_credentials, NewAppInstallation.this));
			}

			// After any exception no token is returned, and onPostExecute skips the social login.
			return token;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			token = result;

			// Registered even when no token came back; onPause and onDestroy remove it.
			PMNotification.getInstance().addObserver("GPL", gpl);

			// isFacebook false makes SocialIntegration log in through the Google path.
			isFacebook = false;
			isGoogle = true;
			msg = Util.getString(R.string.pm_sign_with_google_plus,
					NewAppInstallation.this.context);
			if (token != null) {
				new SocialIntegration().execute(token);
			}
		}

	}

	// class for checking the login credentials of the account
	private class CheckLoging extends AsyncTask<String, Integer, Long> {

		/**
		 * Written in doInBackground and read in onPostExecute.
		 */
		boolean goodCredentials;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Long doInBackground(String... params) {
			String login = params[0];
			String password = params[1];
			CMD res = null;
			try {
				// An IOException leaves res null, which counts as bad credentials below.
				res = SessionGetter.getSessionFromLogin(login, password);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any non-null reply that is not an ERR counts as success, and only then are the login
			// and password stored.
			goodCredentials = (res != null && !(res instanceof ERR));
			if (goodCredentials) {
				PMMyself.getInstance().setLogin(login);
				PMMyself.getInstance().setPassword(password);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {

			// On success the service starts and ProfileChange opens with NewInstallation false,
			// replacing this screen.
			if (goodCredentials) {
				PeeeM.startService();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Intent myIntent = new Intent(NewAppInstallation.this,
						ProfileChange.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putBoolean("NewInstallation", false);
				myIntent.putExtras(bundle);
				startActivity(myIntent);
				finish();
			} else { // Non existent account
				progressDialog.dismiss();
				PMTools.showToastMessage(
						PeeeM.getAppContext(),
						Util.getString(R.string.pm_invalid_credentials,
								NewAppInstallation.this));
				return;
			}

		}
	}

	private class SocialIntegration extends AsyncTask<String, Integer, Long> {

		boolean goodCredentials;

		@Override
		protected void onPreExecute() {
			// Skips the dialog if the activity is finishing; a showing dialog is closed first so
			// only one stays on screen.
			if (!((Activity) context).isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(NewAppInstallation.this, msg,
						Util.getString(R.string.pm_loading, NewAppInstallation.this),
						true);
				progressDialog.setCancelable(false);

			}
		}

		@Override
		protected Long doInBackground(String... params) {
			String accesss = params[0];
			// isFacebook picks the provider for the token, as set by the Facebook callback or
			// RetrieveTokenTask.
			goodCredentials = SessionGetter.socialLogin(accesss, isFacebook);

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Clearing isProcessing here lets a later Facebook callback start a new attempt,
			// whatever the outcome.
			isProcessing = false;
			if (goodCredentials) {
				// CheckLoging starts the service once the FBL/GPL password is stored.
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				PMTools.showToastMessage(
						PeeeM.getAppContext(),
						Util.getString(R.string.pm_invalid_credentials,
								NewAppInstallation.this));
			}

		}
	}
}
