/*
 * A sign-in screen with three routes to a server session: email and password, Facebook, and
 * Google+. The password route runs CheckLoging, which asks SessionGetter for a session. A reply
 * that is neither null nor ERR stores the credentials in PMMyself, opens ProfileChange and starts
 * the service. The social routes first get a provider token: the Facebook session token after a
 * me-request that checks the email, or a Google token from RetrieveTokenTask. SocialIntegration
 * sends that token to SessionGetter.socialLogin, and the server's FBL or GPL notification then
 * hands a password to the matching observer, which feeds it into CheckLoging. The tasks share the
 * progressDialog and msg fields, and isProcessing stops a second Facebook sign-in from starting
 * while one runs.
 */
package com.alvovik.peeem.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.SessionGetter;
import com.alvovik.peeem.service.protocol.CMD;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.FBL;
import com.alvovik.peeem.service.protocol.GPL;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implements the Google API callbacks itself, so connection, failure, revoke and people-load
 * results all arrive as methods of this activity.
 */
public class Credentials extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        PlusClient.OnAccessRevokedListener, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {

    /**
     * Forwards lifecycle and activity results to the Facebook session. It is built in onCreate
     * around callback, so session state changes reach that callback.
     */
    private UiLifecycleHelper uiHelper;
    private LoginButton loginButton;
    private LinearLayout googleLogin;
    String userEmail;
    /**
     * Facebook token saved when the session opens and handed to SocialIntegration from the
     * me-request's callback.
     */
    private String accessToken;
    Context context;
    Activity _parent;
    /**
     * Shared by the tasks. Each one that shows a dialog first dismisses the one showing, then
     * replaces this reference, so only the latest dialog is held here.
     */
    private Dialog progressDialog;

    /**
     * Set when a Facebook social sign-in starts. It is cleared by SocialIntegration.onPostExecute
     * and by the fbl observer, so repeated me-request replies send FBS only once per attempt.
     */
    private boolean isProcessing = false;
    private boolean loginCalled = false;

    private final Session.StatusCallback callback = new Session.StatusCallback() {

        public void call(Session session, SessionState state, Exception exception) {
            // The first status callback after this flag is cleared is swallowed and only sets the
            // flag again. Later calls reach onSessionStateChange. The me-request's reply clears the
            // flag, so the next change after a completed request is also skipped.
            if (loginCalled) {
                onSessionStateChange(session, state, exception);
            }
            loginCalled = true;
        }
    };

    // Google
    private static final int OUR_REQUEST_CODE = 49404;
    /**
     * Request code of the consent screen opened when the token fetch throws
     * UserRecoverableAuthException.
     */
    private static final int REQ_SIGN_IN_REQUIRED = 55664;
    /**
     * Last failed connection result that had a resolution. While it is set, loginWithGooglePlus
     * opens that resolution instead of connecting.
     */
    private ConnectionResult mConnectionResult;

    private GoogleApiClient mPlusClient;
    Button button_login;
    TextView text_login;
    TextView text_password;

    View.OnClickListener button_login_listener;
    private LinearLayout lostPassword;

    /**
     * Passed to uiHelper.onActivityResult. Both handlers are empty, so errors and completions of
     * FacebookDialog calls have no effect here.
     */
    private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
        }

        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
        }
    };

    public static GraphUser user;
    /**
     * Keeps the user that the login button fetched in BaseActivity.user. The fbl observer reads
     * the email from that field.
     */
    LoginButton.UserInfoChangedCallback userCall = new LoginButton.UserInfoChangedCallback() {
        public void onUserInfoFetched(GraphUser user) {
            BaseActivity.user = user;
        }
    };

    /**
     * Google token of the latest fetch, set to null at the start of each fetch and read in
     * RetrieveTokenTask.onPostExecute.
     */
    private String token;

    private static final String TAG = "SignInTestActivity";
    /**
     * True only while a user-started Google sign-in should open a resolution on failure. It is
     * cleared when a resolution starts and when a connection succeeds.
     */
    private boolean mResolveOnFail;
    /**
     * Title for the next progress dialog. It is set before RetrieveTokenTask and before
     * SocialIntegration, and each task reads it in onPreExecute.
     */
    private String msg;

    /**
     * Handles the server's FBL reply by running a normal password login with the Facebook email
     * and the password in the reply. It is registered only after the me-request checked that email. It
     * is removed in onDestroy.
     */
    private final PMNotificationObserver fbl = new PMNotificationObserver() {
        public void notification(Object obj) {
            isProcessing = false;
            FBL fbl = (FBL) obj;
            new CheckLoging().execute(BaseActivity.user.getProperty("email").toString(), fbl.password);
        }
    };

    /**
     * Handles the server's GPL reply. It saves the Google id and name from currentUser, which
     * onConnected set, then runs a password login with the account name and the reply's password.
     * It is registered in RetrieveTokenTask.onPostExecute and removed in onPause and onDestroy.
     */
    private final PMNotificationObserver gpl = new PMNotificationObserver() {
        public void notification(Object obj) {
            GPL gpl = (GPL) obj;
            PMMyself.getInstance().setGoogleId(currentUser.getId());
            PMMyself.getInstance().setGoogleName(currentUser.getDisplayName());
            new CheckLoging().execute(Plus.AccountApi.getAccountName(mPlusClient), gpl.password);
        }
    };

    // ************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The keyboard stays hidden when the screen opens, even though the email field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_peeem);

        context = this;
        button_login = (Button) findViewById(R.id.cred_login);
        text_login = (TextView) findViewById(R.id.email);

        text_password = (TextView) findViewById(R.id.password);

        progressDialog(this);

        lostPassword = (LinearLayout) findViewById(R.id.lost_password);
        lostPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // LostPassword gets the page to open in the "url" extra.
                Intent i = new Intent(getApplicationContext(), LostPassword.class);
                i.putExtra("url", "http://www.login-help.example/lostPassword.php");
                startActivity(i);
            }
        });

        button_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The keyboard closes first, so it is gone whichever branch below runs.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text_login.getWindowToken(), 0);

                // When no connection is reported, the click does nothing more here.
                if (PMTools.IsConnectionAvailable(Credentials.this, false)) {
                    if (PMTools.isEmailValid(text_login.getText().toString().trim())) {
                        // Both fields are trimmed, the password too: " abc " is sent as "abc". The
                        // task runs on a background thread, so the dialog below shows while it
                        // works.
                        new CheckLoging().execute(text_login.getText().toString().trim(),
                                text_password.getText().toString().trim());
                        showProgressDialog();
                    } else {
                        PMTools.showToastMessage(PeeeM.getAppContext(),
                                Util.getString(R.string.pm_bad_email, Credentials.this));
                    }
                }
            }
        });

        // Set when the last session ended because another device logged in. Only the negative
        // button clears it, so a dialog closed any other way shows again on the next onCreate.
        if (PMMyself.getInstance().getLogoutByPeer()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(Util.getString(R.string.pm_loged_in_by_another_device, this));
            adb.setMessage(Util.getString(R.string.pm_loged_in_by_another_device_msg, this));
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.setNegativeButton(Util.getString(R.string.pm_no, this), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    PMMyself.getInstance().setLogoutByPeer(false);
                }
            });
            adb.show();
        }
        progressDialog(this);

        // Must exist before uiHelper.onCreate and before the lifecycle calls in onResume,
        // onActivityResult and onSaveInstanceState, which all use it.
        uiHelper = new UiLifecycleHelper(this, callback);

        uiHelper.onCreate(savedInstanceState);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setBackgroundResource(R.drawable.fb);
        loginButton.setUserInfoChangedCallback(userCall);
        // The email permission is needed: without an email the me-request callback clears the
        // session.
        loginButton.setReadPermissions(Arrays.asList("basic_info", "email"));

        googleLogin = (LinearLayout) findViewById(R.id.google_login);
        googleLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The warning does not stop the attempt; loginWithGooglePlus runs in both cases.
                if (!checkInternet(Credentials.this)) {
                    PMTools.showToastMessage(PeeeM.getAppContext(),
                            Util.getString(R.string.pm_internet_not_available, Credentials.this));
                }
                loginWithGooglePlus();
            }
        });

        // For SDK levels above 11, the main thread may do any operation, disk and network access
        // included, without a StrictMode penalty.
        if (Build.VERSION.SDK_INT > 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Initializing google plus api client
        mPlusClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
        // With the flag false, connection failures before a sign-in click only record their result
        // and open no resolution.
        mResolveOnFail = false;
    }

    /**
     * Opens ProfileChange with NewInstallation set to false and finishes this screen. CheckLoging
     * calls it once the credentials are stored.
     */
    private void openWelcomeScreen() {
        hideProgressDialog();
        Intent myIntent = new Intent(this, ProfileChange.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putBoolean("NewInstallation", false);
        myIntent.putExtras(bundle);
        startActivity(myIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both observers go, so no FBL or GPL reply reaches a destroyed activity.
        PMNotification.getInstance().removeObserver("FBL", fbl);
        PMNotification.getInstance().removeObserver("GPL", gpl);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgressDialog();
        // Only the GPL observer is removed here; the FBL one stays registered until onDestroy.
        PMNotification.getInstance().removeObserver("GPL", gpl);
    }

    /**
     * Password sign-in task shared by the login button and both observers. params[0] is the login
     * and params[1] the password.
     */
    private class CheckLoging extends AsyncTask<String, Integer, Long> {
        boolean goodCredentials;

        protected void onPreExecute() {
        }

        protected Long doInBackground(String... params) {
            String login = params[0];
            String password = params[1];

            CMD res = null;

            try {
                res = SessionGetter.getSessionFromLogin(login, password);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // res is null after an IOException or when no reply came. ERR means the server
            // refused; any other CMD counts as success.
            goodCredentials = (res == null || res instanceof ERR ? false : true);

            if (goodCredentials) {
                // The credentials are stored before the welcome screen opens, so the screen and
                // the service find them.
                PMMyself.getInstance().setLogin(login);
                PMMyself.getInstance().setPassword(password);
                openWelcomeScreen();
            }

            return null;
        }

        /**
         * Success starts the service. Failure hides the dialogs and shows the invalid-credentials
         * toast.
         */
        protected void onPostExecute(final Long result) {
            if (goodCredentials) {
                PeeeM.startService();
            } else {
                hideProgressDialog();
                // After an FBL or GPL, the social sign-in's dialog is the one showing.
                if (progressDialog != null)
                    progressDialog.dismiss();
                PMTools.showToastMessage(PeeeM.getAppContext(),
                        Util.getString(R.string.pm_invalid_credentials, Credentials.this));

            }
        }
    }

    // ************************************************************************
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // The user finished the resolution, so the client connects again. The flag is true again,
        // so another failure with a resolution opens the next screen.
        if (requestCode == OUR_REQUEST_CODE && responseCode == RESULT_OK) {
            mResolveOnFail = true;
            mPlusClient.connect();
        } else if (requestCode == OUR_REQUEST_CODE && responseCode != RESULT_OK) {
            // A cancelled resolution only hides the progress dialog; mConnectionResult stays, so
            // the next click opens the same resolution.
            hideProgressDialog();

        } else if (requestCode == REQ_SIGN_IN_REQUIRED && responseCode == RESULT_OK) {
            // Consent to the token's scopes was given: a new connection fetches the token again.
            mPlusClient.disconnect();
            mPlusClient.connect();
        }
        // Every result, Google's request codes too, also reaches the Facebook session (when an
        // intent came back) and uiHelper.
        if (intent != null)
            Session.getActiveSession().onActivityResult(this, requestCode, responseCode, intent);

        uiHelper.onActivityResult(requestCode, responseCode, intent, dialogCallback);
    }

    @Override
    public void onBackPressed() {
        // Back leads to NewAppInstallation, and this screen finishes so it is not left on the
        // stack.
        super.onBackPressed();
        Intent newInstallationIntent = new Intent(Credentials.this, NewAppInstallation.class);
        startActivity(newInstallationIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    // ************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
        // onSessionStateChange acts only while page is 1, so resuming this screen re-enables
        // Facebook handling.
        page = 1;
        uiHelper.onResume();
    }

    // ************************************************************************
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        // Changes arriving while page is not 1 are dropped, without a me-request.
        if (page != 1)
            return;
        // Only opened states start a sign-in; closed or failed states are ignored.
        if (state.isOpened()) {
            accessToken = session.getAccessToken();
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                public void onCompleted(GraphUser _user, Response response) {
                    loginCalled = false;
                    BaseActivity.user = _user;
                    // A Facebook account without an email cannot be used, nor a failed request (no
                    // user). The fbl observer needs that email for the password login, so the
                    // session and its token are cleared instead.
                    if (_user != null && _user.getProperty("email") != null) {
                        PMNotification.getInstance().addObserver("FBL", fbl);
                        PMMyself.getInstance().setFBid(_user.getId());
                        PMMyself.getInstance().setUserName(_user.getName());
                        if (!isProcessing) {
                            isProcessing = true;
                            isFacebook = true;
                            msg = Util.getString(R.string.pm_sign_with_fb, context);
                            // The FBS message with the Facebook id goes out before the token is
                            // sent to the server.
                            PMOutProtocol.FBS(_user.getId());
                            new SocialIntegration().execute(accessToken);
                        }
                    } else {
                        PMTools.showToastMessage(PeeeM.getAppContext(),
                                Util.getString(R.string.pm_cannot_login_facebook, Credentials.this));
                        session.closeAndClearTokenInformation();
                    }
                }
            });

            // Builds the Graph "fields" parameter "id,name,picture,email". Email must be listed,
            // or the check in the callback above fails.
            final String NAME = "name", ID = "id", PICTURE = "picture", EMAIL = "email";
            final String FIELDS = "fields";
            final String REQUEST_FIELDS = TextUtils.join(",", new String[] { ID, NAME, PICTURE, EMAIL });

            Bundle parameters = new Bundle();
            parameters.putString(FIELDS, REQUEST_FIELDS);
            request.setParameters(parameters);

            // The request runs asynchronously; the callback above handles its reply.
            Request.executeBatchAsync(request);
        }
    }

    // ************************************************************************
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Facebook session is written into outState along with uiHelper's state, so it can be
        // restored with the activity.
        uiHelper.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    // ************************************************************************
    @Override
    protected void onStart() {
        super.onStart();
    }

    // ************************************************************************
    @Override
    protected void onStop() {
        super.onStop();
        // The callback is removed from the session and the Google client disconnects. The next
        // sign-in click or activity result connects again.
        Session.getActiveSession().removeCallback(callback);
        mPlusClient.disconnect();
    }

    // ************************************************************************
    private void loginWithGooglePlus() {
        // The flag makes a failed connect open its resolution in onConnectionFailed. A stored
        // result opens its resolution at once.
        mResolveOnFail = true;
        if (mConnectionResult != null) {
            startResolution();
        } else {
            mPlusClient.connect();
        }
    }

    /**
     * Failures without a resolution are ignored: no message appears and any progress dialog stays.
     */
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            mConnectionResult = result;
            if (mResolveOnFail) {
                startResolution();
            }
        }
    }

    /**
     * A connection ends the resolve phase. It loads the visible people (onResult receives them)
     * and sets currentUser, which the gpl observer needs. It sends SGP with the person id, then
     * fetches a token for the account.
     */
    public void onConnected(Bundle connectionHint) {
        mResolveOnFail = false;
        Plus.PeopleApi.loadVisible(mPlusClient, null).setResultCallback(this);
        currentUser = Plus.PeopleApi.getCurrentPerson(mPlusClient);
        PMOutProtocol.SGP(currentUser.getId());

        msg = Util.getString(R.string.pm_loading, this);
        new RetrieveTokenTask().execute(Plus.AccountApi.getAccountName(mPlusClient));
    }

    /**
     * A revoked access makes the client connect again, which sends the sign-in through
     * onConnectionFailed or onConnected.
     */
    public void onAccessRevoked(ConnectionResult status) {
        mPlusClient.connect();
    }

    /**
     * Fetches a Google token for the account name in params[0]. The result is the token, or null
     * on any failure.
     */
    private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

            // No dialog is shown over an activity that is finishing.
            if (!((Activity) context).isFinishing()) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = ProgressDialog.show(Credentials.this, msg,
                        Util.getString(R.string.pm_loading, Credentials.this), true);
                progressDialog.setCancelable(false);
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            // Token scopes: profile and email through OAuth2.
            String scopes = "oauth2:profile email";

            // A failed fetch returns no token, not the one of an earlier attempt.
            token = null;
            try {
                token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scopes);
            } catch (IOException transientEx) {
                // Network or server error, try later
                PMTools.showToastMessage(PeeeM.getAppContext(),
                        Util.getString(R.string.pm_internet_not_available, Credentials.this));
            } catch (UserRecoverableAuthException e) {
                // Recover (with e.getIntent()); onActivityResult connects again once it is granted.
                startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
            } catch (GoogleAuthException authEx) {
                // Failure. The call is not expected to work.
                PMTools.showToastMessage(PeeeM.getAppContext(),
                        Util.getString(R.string.pm_invalid_credentials, Credentials.this));
            }
            return token;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            token = s;
            // The GPL observer is registered whether or not a token came back.
            PMNotification.getInstance().addObserver("GPL", gpl);
            isFacebook = false;
            isGoogle = true;
            msg = Util.getString(R.string.pm_sign_with_google_plus, context);
            // Without a token no server sign-in is attempted, and the fetch's dialog goes.
            if (token != null) {
                new SocialIntegration().execute(token);
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    // ************************************************************************
    private void startResolution() {
        // The flag is cleared first, so a failure reported during the resolution does not open a
        // second one. If the intent cannot be sent, a fresh connect runs and may store a new
        // result.
        try {
            mResolveOnFail = false;
            mConnectionResult.startResolutionForResult(this, OUR_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            mPlusClient.connect();
        }
    }

    /**
     * Suspensions are ignored; the connection is not retried here.
     */
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Only a successful load replaces peopleData; other results leave the earlier value.
     */
    public void onResult(People.LoadPeopleResult loadResult) {
        if (loadResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
            peopleData = loadResult;
        }
    }

    /**
     * Sends a provider token in params[0] to the server with a dialog titled msg. Success only
     * means the server took the token; the FBL or GPL reply finishes the sign-in.
     */
    private class SocialIntegration extends AsyncTask<String, Integer, Long> {
        boolean goodCredentials;

        protected void onPreExecute() {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = ProgressDialog.show(Credentials.this, msg,
                    Util.getString(R.string.pm_loading, Credentials.this), true);
            progressDialog.setCancelable(false);
        }

        protected Long doInBackground(String... params) {
            String accesss = params[0];

            // isFacebook tells the server which provider the token came from. The me-request sets it for
            // the Facebook path.
            goodCredentials = SessionGetter.socialLogin(accesss, isFacebook);

            return null;
        }

        protected void onPostExecute(final Long result) {

            isProcessing = false;
            if (goodCredentials) {
                // CheckLoging starts the service once the FBL/GPL password is stored.
            } else {
                // progressDialog is not null here, since onPreExecute set it.
                progressDialog.dismiss();
                PMTools.showToastMessage(PeeeM.getAppContext(),
                        Util.getString(R.string.pm_invalid_credentials, Credentials.this));

            }
        }
    }

}
