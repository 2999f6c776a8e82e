/*
 * Base of the login screens, holding static sign-in state that outlives any one activity. A screen
 * writes the state and the next screen reads it; for example, PMAddActivity fills peopleData and
 * peemGoogleUsers before PMAddByGooglePlus reads them. Each instance also owns one progress
 * dialog: progressDialog builds it, and the other two methods show and hide it.
 */
package com.alvovik.peeem.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.alvovik.peeem.R;
import com.alvovik.peeem.model.TwitterUser;
import com.alvovik.peeem.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the login screens (and of PMShare): the social sign-in state they share, one progress
 * dialog, and the connection check.
 */
public class BaseActivity extends FragmentActivity {

	/** Facebook user of the last me-request. */
	public static GraphUser user;
	/** Google+ user of the last connection, and the people that user sees. */
	public static Person currentUser;
	/**
	 * Holds the whole load result; its person buffer is what PMAddByGooglePlus walks.
	 */
	public static People.LoadPeopleResult peopleData;
	/** Which network the social login went through (sent with the token). */
	public static boolean isFacebook, isGoogle;
	/** True once the Twitter lists below are split for the current look-up. */
	public static boolean isTwitter;
	/** Login screen that is resumed (0 NewAppInstallation, 1 Credentials, 2 SignIn). */
	public static int page;

	/** The user's Twitter friends, and the same split into app users and others. */
	public static List<TwitterUser> twitterUser = new ArrayList<TwitterUser>();
	/**
	 * Start empty rather than null, so readers can iterate before any split.
	 */
	public static List<TwitterUser> app_users = new ArrayList<TwitterUser>();
	public static List<TwitterUser> not_app_users = new ArrayList<TwitterUser>();
	/** Twitter / Google+ id to hex pmid of the friends who use the app (GTW / GGP replies). */
	public static HashMap<String, String> peemTwitterUsers;
	/**
	 * Null until the first reply; PMAddByGooglePlus treats null as an empty map.
	 */
	public static HashMap<String, String> peemGoogleUsers;

	private ProgressDialog mProgress;

	/**
	 * Prepares the progress dialog of this screen without showing it.
	 */
	protected void progressDialog(Context context) {
		// The old dialog is closed before it is replaced, so no showing dialog is lost.
		hideProgressDialog();
		mProgress = new ProgressDialog(context);
		mProgress.setMessage(Util.getString(R.string.pm_loading, context));
		mProgress.setIndeterminate(true);
		// Not cancelable, so the screen itself must call hideProgressDialog.
		mProgress.setCancelable(false);
	}

	protected void showProgressDialog() {
		// Not shown once the activity is finishing, when its window may already be going away.
		if (mProgress != null && !isFinishing()) {
			mProgress.show();
		}
	}

	/**
	 * Safe to call with no dialog, and from any thread.
	 */
	protected void hideProgressDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	protected boolean checkInternet(Context context) {
		// Delegates to Util, which calls IsConnectionAvailable with true.
		return Util.checkInternet(context);
	}
}
