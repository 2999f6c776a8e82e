/*
 * Signs the user in or registers them by one of three routes: an email and password form, a
 * Facebook login, or a Google+ login. The form is checked on the UI thread, and then checkSigning
 * registers through SessionGetter and opens ProfileChange. Facebook session changes reach
 * onSessionStateChange, which fetches the user and runs SocialIntegration with the access token.
 * Google connects a GoogleApiClient, resolving failures through startResolutionForResult, and then
 * RetrieveTokenTask fetches an OAuth token for SocialIntegration. In both social routes, a later
 * FBL or GPL notification supplies a password that CheckLoging uses to log in, and the tasks share
 * progressDialog, msg and the isFacebook/isGoogle flags.
 */
package com.alvovik.peeem.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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
 * Implements the Google API client callbacks so that connection success, failure, access
 * revocation and people-load results all come back to this activity.
 */
public class SignIn extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
    PlusClient.OnAccessRevokedListener,GoogleApiClient.OnConnectionFailedListener
    ,ResultCallback<People.LoadPeopleResult> 
{
	
	
	
	Context context;
	private LinearLayout googleLogin;
	 private GoogleApiClient mPlusClient;
	private EditText register_login;
	private EditText register_password;
	private EditText register_password2;
	private Button   register_button;
	private UiLifecycleHelper uiHelper;
    private static final String TAG = "SignInTestActivity";
    /**
     * Request code for the Google connection resolution started by startResolution;
     * onActivityResult reconnects when it returns RESULT_OK and hides the dialog otherwise.
     */
    private static final int OUR_REQUEST_CODE = 49404;
    /**
     * Request code for the consent screen raised by UserRecoverableAuthException in
     * RetrieveTokenTask.
     */
    private static final int REQ_SIGN_IN_REQUIRED = 55664;
    /**
     * Shared by several tasks: RetrieveTokenTask and SocialIntegration replace it with a new
     * dialog, while CheckLoging, checkSigning, openWelcomeScreen and onPause dismiss whichever
     * dialog it currently holds.
     */
    private Dialog progressDialog;
    /**
     * Title of the next progress dialog, so it must be set before a task is started whose
     * onPreExecute reads it.
     */
    private String msg;
    private String accessToken;
    private LoginButton loginButton;
    /**
     * Written on the background thread by RetrieveTokenTask.doInBackground, then set again from
     * the result in onPostExecute.
     */
    private String token ; 
    /**
     * Stops a second Facebook SocialIntegration from starting while one is in flight;
     * SocialIntegration.onPostExecute and the fbl observer clear it.
     */
    private boolean isProcessing = false;
    /**
     * The status callback skips any call made while this is false and then sets it. Starting from
     * false, the first call is ignored and the second is handled. Once the me request completes it
     * is reset, so the next call is ignored again.
     */
    private boolean loginCalled = false;
	/**
	 * Last resolvable Google connection failure; when it is set, loginWithGooglePlus starts its
	 * resolution instead of calling connect again.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * True only while a user-started Google login wants failures resolved; it is cleared when a
	 * resolution starts or a connection succeeds, so background failures are only recorded.
	 */
	private boolean mResolveOnFail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sign_in);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context 		 =	 this;
		register_login 	 = (EditText)findViewById(R.id.register_email);
		register_password= (EditText)findViewById(R.id.register_password);
		
		register_password2= (EditText)findViewById(R.id.register_password2);
		register_button	=	(Button)findViewById(R.id.register);
		
		// Checks run in order (connection, email format, trimmed password longer than 4, both
		// passwords equal), and the first check that fails shows its toast; for example "abcd" has
		// length 4 and is rejected.
		register_button.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(register_login.getWindowToken(), 0);
				if(PMTools.IsConnectionAvailable(SignIn.this, false))
				{
					if(PMTools.isEmailValid(register_login.getText().toString().trim()))
					{
				if(register_password.getText().toString().trim().length()>4)
				{
					if(register_password.getText().toString().trim().equals(register_password2.getText().toString().trim())){
					// Set before execute because checkSigning.onPreExecute uses msg as the dialog
					// title.
					msg = Util.getString(R.string.pm_registring_in,SignIn.this);
					checkSigning login = new checkSigning();
					login.execute(register_login.getText().toString().trim(),register_password.getText().toString().trim());
				   }
				   else {

						  PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_bad_sec_pass);
					}
				}
				else{

					 PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_password_length);
				}
				
					}else{

						 PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_bad_email);
					}
				   
				}
			}
		});
		
		// The helper receives the session callback; its lifecycle calls are forwarded from
		// onResume, onActivityResult and onSaveInstanceState.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
		
	   
	    loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton.setBackgroundResource(R.drawable.fb);
		loginButton.setUserInfoChangedCallback(userCall);

		// The email permission matters because onSessionStateChange continues only when the Graph
		// user carries an email.
		loginButton.setReadPermissions(Arrays.asList("basic_info", "email"));
		
		progressDialog(this);
		
        googleLogin = (LinearLayout) findViewById(R.id.google_login);
        googleLogin.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{
				// The toast only informs; the Google login is attempted whether or not a
				// connection was found.
				if(!checkInternet(SignIn.this))
				{
					PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_internet_not_available);
				}
				SignIn.this.loginWithGooglePlus();
			}
		});
        
        if (Build.VERSION.SDK_INT > 11)
   	    {
   		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   		        StrictMode.setThreadPolicy(policy); 
   	    }
    // Built here but not connected: connect happens from loginWithGooglePlus, onActivityResult,
    // onAccessRevoked or a failed startResolution.
    mPlusClient = new GoogleApiClient.Builder(this)
    .addConnectionCallbacks(this)
    .addOnConnectionFailedListener(this)
    .addApi(Plus.API)
    .addScope(Plus.SCOPE_PLUS_LOGIN)
    .build();
   
    // False at start, so a failure before the user taps the Google button is stored but not
    // resolved.
    mResolveOnFail = false;
	}

	@Override
	protected void onDestroy() 
	{
		// Both observers are removed so notifications no longer reach this activity once it is
		// destroyed.
		PMNotification.getInstance().removeObserver("FBL", fbl);
		PMNotification.getInstance().removeObserver("GPL", gpl);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) 
	{
		super.onActivityResult(requestCode, responseCode, intent);
		// The resolution succeeded, so failures are resolved again and the client reconnects;
		// onConnected then carries the login on.
		if (requestCode == OUR_REQUEST_CODE && responseCode == RESULT_OK) 
        {
			mResolveOnFail = true;
			mPlusClient.connect();
        }
		else if(requestCode == OUR_REQUEST_CODE && responseCode != RESULT_OK)
		{
			hideProgressDialog();
		}
		else if(requestCode == REQ_SIGN_IN_REQUIRED && responseCode == RESULT_OK)
		{
			// Consent to the token's scopes was given: a new connection fetches the token again.
			mPlusClient.disconnect();
			mPlusClient.connect();
		}
		// The Facebook session receives the result only when an intent came back.
		if(intent!=null)
		{
		Session.getActiveSession().onActivityResult(this, requestCode, responseCode, intent);
		}

		// dialogCallback has empty handlers, so Facebook dialog results are passed to the helper
		// but cause no action here.
		uiHelper.onActivityResult(requestCode, responseCode, intent, dialogCallback);
	}
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Back always leaves this screen for NewAppInstallation and finishes this activity.
		Intent newInstallationIntent = new Intent(this, NewAppInstallation.class);
		
		startActivity(newInstallationIntent);
		finish();
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// onSessionStateChange acts only while page is 2, which this screen sets each time it
		// resumes.
		page = 2;
		uiHelper.onResume();
	}


	private final Session.StatusCallback callback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if(loginCalled)
			{
				onSessionStateChange(session, state, exception);
			}
			loginCalled = true;
		}
	};
	
	private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() 
	{
		
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
		{
			
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
		{
			
		}
	};
	
	
	/**
	 * Stores the user fetched by the login button in BaseActivity.user, which the fbl observer
	 * later reads the email from.
	 */
	LoginButton.UserInfoChangedCallback userCall = new LoginButton.UserInfoChangedCallback()
	{
		
		public void onUserInfoFetched(GraphUser user) 
		{
			BaseActivity.user = user;
		}
	};
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The gpl observer is removed on pause, while the fbl observer stays registered until
		// onDestroy.
		Session.getActiveSession().removeCallback(callback);
		hideProgressDialog();
		PMNotification.getInstance().removeObserver("GPL", gpl);
	}
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
		// Only an opened session on this screen starts the Facebook flow; other states are
		// ignored.
		if (page == 2 && state.isOpened())
		{
			accessToken = session.getAccessToken();
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
			         loginCalled = false;
					BaseActivity.user = user;
					// Facebook login goes on only when the user shares an email; the fbl observer
					// later reads that email, so without one (or without a user, when the request
					// failed) the token is cleared and the user is told.
					if(user != null && user.getProperty("email")!= null)
					{
						PMNotification.getInstance().addObserver("FBL", fbl);
					PMMyself.getInstance().setFBid(user.getId());
					PMMyself.getInstance().setUserName(user.getName());
					
					// SocialIntegration starts once per login; a repeated completion while
					// isProcessing is true only refreshes the ids and name.
					if(!isProcessing)
					{
					isProcessing = true;
					isFacebook = true;

					msg =  Util.getString(R.string.pm_sign_with_fb,context);
					// The Facebook id is sent through PMOutProtocol before the social login task
					// starts.
					PMOutProtocol.FBS(user.getId());
					SocialIntegration login = new SocialIntegration();
					login.execute(accessToken);
					}
					}
					else{
						PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_cannot_login_facebook);
						session.closeAndClearTokenInformation();
					}
				}
			});
			String NAME = "name";

			String ID = "id";

			String PICTURE = "picture";
			String EMAIL = "email";
			String FIELDS = "fields";

			// Joins the requested Graph fields into "id,name,picture,email", so the email property
			// is present for the check above.
			String REQUEST_FIELDS =
		    TextUtils.join(",", new String[]{ID, NAME, PICTURE, EMAIL});
			Bundle parameters = new Bundle();
			parameters.putString(FIELDS, REQUEST_FIELDS);
			request.setParameters(parameters);
			// The request runs asynchronously, and its result arrives in the GraphUserCallback
			// above.
			Request.executeBatchAsync(request);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

		// The active Facebook session is saved into the bundle alongside the helper's own state.
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(callback);
		// The Google client is disconnected on stop; the next Google login connects again.
		mPlusClient.disconnect();
	}
	
	/**
	 * Finishes both social routes: it logs in with the email and the password delivered by the FBL
	 * or GPL notification, then starts the service on success.
	 */
	private class CheckLoging extends AsyncTask<String, Integer, Long> 
	{
		boolean goodCredentials;
		

		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected Long doInBackground(String... params)
		{
			String login = params[0];
			String password = params[1];
			CMD res = null;
			try 
			{
				// An IOException leaves res null, and null is treated the same as an ERR reply:
				// invalid credentials.
				res = SessionGetter.getSessionFromLogin(login, password);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			if(res==null || res instanceof ERR)
				goodCredentials = false;
			else
				goodCredentials = true;
			if (goodCredentials) 
			{
				PMMyself.getInstance().setLogin(login);
				PMMyself.getInstance().setPassword(password);
				openWelcomeScreen();
			} 
			return null;
		}

		@Override
		protected void onPostExecute(Long result) 
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (goodCredentials) 
			{
				PeeeM.startService();
			} 
			else 
			{
				PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_invalid_credentials); 
			}
		}	
 
		
	}
	
	/**
	 * Registers a new account from the form's email and password, then on success starts the
	 * service and opens ProfileChange with NewInstallation false.
	 */
	private class checkSigning extends AsyncTask<String, Integer, Long> 
	{
		boolean goodCredentials;
		Dialog register_progress;
		

		@Override
		protected void onPreExecute() 
		{
			
			register_progress = ProgressDialog.show(SignIn.this, msg,Util.getString(R.string.pm_loading,SignIn.this),true);
		}

		@Override
		protected Long doInBackground(String... params)
		{
			String login = params[0];
			String password = params[1];
			
			goodCredentials = SessionGetter.signing(login, password);
			
			if (goodCredentials) 
			{
				// Stores the trimmed form values, which are the same strings passed in as params.
				PMMyself.getInstance().setLogin(register_login.getText().toString().trim());
				PMMyself.getInstance().setPassword(register_password.getText().toString().trim());
				
			} 
			return null;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			register_progress.dismiss();
			if (goodCredentials) 
			{
				PeeeM.startService();
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				Intent myIntent = new Intent(SignIn.this, ProfileChange.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();  
				bundle.putBoolean("NewInstallation",false);     
				myIntent.putExtras(bundle);
				startActivity(myIntent);
				finish();
			} 
			else 
			{
				PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_invalid_credentials); 	
			}
		}	
	}
	
	/**
	 * Opens ProfileChange with NewInstallation false and finishes this screen; CheckLoging calls
	 * it after good credentials.
	 */
	private void openWelcomeScreen() {
		hideProgressDialog();
		Intent myIntent = new Intent(this, ProfileChange.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();  
		bundle.putBoolean("NewInstallation",false);     
		myIntent.putExtras(bundle);
		startActivity(myIntent);
		finish();
	}

	
	/**
	 * Marks failures as resolvable and then either resolves the stored failure or connects; a
	 * failed connect comes back through onConnectionFailed.
	 */
	private void loginWithGooglePlus() 
	{
		  mResolveOnFail = true;
		  if (mConnectionResult != null)
		  {
			  startResolution(); 
		  }
		  else
		  {
		   mPlusClient.connect(); 
		  }
		 }

	/**
	 * Failures without a resolution are not stored and produce no feedback here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result){
		  if (result.hasResolution())
		  {
			  mConnectionResult = result;
			  if (mResolveOnFail) 
			  {
			   startResolution();
			  } 
		  }
	}
	/**
	 * Clears the resolve flag, requests the visible people (delivered to onResult), sends the
	 * Google id, and starts the token fetch for the signed-in account.
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		    mResolveOnFail = false;
		    
			Plus.PeopleApi.loadVisible(mPlusClient, null).setResultCallback(this);
			
			BaseActivity.currentUser = Plus.PeopleApi.getCurrentPerson(mPlusClient);
			PMOutProtocol.SGP(currentUser.getId());
			msg  = Util.getString(R.string.pm_loading,this);
	        new RetrieveTokenTask().execute(Plus.AccountApi.getAccountName(mPlusClient));
	}
	
	@Override
	public void onAccessRevoked(ConnectionResult status)
	{
		// After access is revoked the client connects again.
		mPlusClient.connect();
	}
	 private void startResolution()
	 {
		  try
		  {
			  // Cleared before starting so that a further failure is stored rather than resolved
			  // again in a loop; if the intent cannot be sent, a plain connect is tried.
			  mResolveOnFail = false;
			  mConnectionResult.startResolutionForResult(this, OUR_REQUEST_CODE);
		  } 
		  catch (IntentSender.SendIntentException e) 
		  {
			  mPlusClient.connect();
		  }
	 }

   /**
    * Fetches an OAuth token for the account name on a background thread, then hands it to
    * SocialIntegration on the UI thread.
    */
   private class RetrieveTokenTask extends AsyncTask<String, Void, String> {

		@Override
        protected void onPreExecute()
		{
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(SignIn.this, msg, Util.getString(R.string.pm_loading,SignIn.this),true);
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}
		
		@Override
        protected String doInBackground(String... params) 
		{
			String accountName = params[0];
            String scopes = "oauth2:profile email";
           
            // On any failure the task returns no token.
            token = null;
            try 
            {
                    token = GoogleAuthUtil.getToken(getApplicationContext(),accountName,scopes);
            } 
            catch(IOException e)
            {
                PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_internet_not_available);
            } 
            catch (UserRecoverableAuthException e)
            {
                // onActivityResult connects again once consent is given.
                startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
            } 
            catch (GoogleAuthException e)
            {
                PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_invalid_credentials);
            }
            return token;
    }

        @Override
        protected void onPostExecute(String fetchedToken)
        {

            super.onPostExecute(fetchedToken);
            progressDialog.dismiss();
            token = fetchedToken;
            // The gpl observer must be registered before SocialIntegration runs so that the GPL
            // password notification is caught.
            PMNotification.getInstance().addObserver("GPL", gpl);
            isFacebook = false;
            isGoogle = true;
            msg  = Util.getString(R.string.pm_sign_with_google_plus,context);
            // With no token, no social login is attempted (doInBackground told of a failed fetch).
            if(token != null){
            SocialIntegration login = new SocialIntegration();
    		login.execute(token);
            }
        }
}
/**
 * Sends the Facebook or Google token to SessionGetter.socialLogin, with isFacebook choosing the
 * provider. A failure dismisses the dialog and shows a toast, and a success waits for the FBL or
 * GPL notification.
 */
private class SocialIntegration extends AsyncTask<String, Integer, Long> 
{
	boolean goodCredentials;
	

	@Override
	protected void onPreExecute()
	{
		// A dialog is shown only while the activity is not finishing, and any dialog still showing
		// is dismissed first so only one remains.
		if (!((Activity) context).isFinishing())
		{
			  
			if(progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			  progressDialog = ProgressDialog.show(SignIn.this, msg, Util.getString(R.string.pm_loading,SignIn.this ),true);
			  progressDialog.setCancelable(false);
		}
	}

	@Override
	protected Long doInBackground(String... params)
	{
		
		String accesss = params[0];
		
		goodCredentials = SessionGetter.socialLogin(accesss,isFacebook);
			
		
		return null;
	}

	@Override
	protected void onPostExecute(Long result) 
	{
		// Cleared on either outcome so that a later Facebook session change can start a new
		// attempt.
		isProcessing = false;
		if (goodCredentials) 
		{
			// CheckLoging starts the service once the FBL/GPL password is stored.
		}
		else
		{
			if(progressDialog!=null)
				progressDialog.dismiss();
			PMTools.showToastMessage(PeeeM.getAppContext(),R.string.pm_invalid_credentials); 	
		}
	}	

}
/**
 * Receives the FBL reply and logs in with the Facebook email (stored on BaseActivity.user by the
 * me request) and the password it carries.
 */
private final PMNotificationObserver fbl = new PMNotificationObserver()
{

	@Override
	public void notification(Object obj) {
		isProcessing = false;
		FBL fbl = (FBL)obj;
		CheckLoging login = new CheckLoging();
		login.execute(user.getProperty("email").toString(),fbl.password);
		
	}
};
/**
 * Receives the GPL reply, stores the Google id and name from the current person, and logs in with
 * the account email and the delivered password.
 */
private final PMNotificationObserver gpl = new PMNotificationObserver()
{
	
	@Override
	public void notification(Object obj) {
		
		GPL gpl = (GPL)obj;
		PMMyself.getInstance().setGoogleId(currentUser.getId());
		PMMyself.getInstance().setGoogleName(currentUser.getDisplayName());
		String email = Plus.AccountApi.getAccountName(mPlusClient);
		CheckLoging login = new CheckLoging();
		login.execute(email,gpl.password);
	}
};
@Override
public void onConnectionSuspended(int cause) {
	
	
}
/**
 * peopleData is replaced only on a successful load; a failed load leaves the previous value.
 */
@Override
public void onResult(People.LoadPeopleResult loadResult) 
{
	if (loadResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
        peopleData = loadResult;
    }
	
}
}
