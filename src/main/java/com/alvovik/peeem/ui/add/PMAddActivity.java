/*
 * Lets the user add a contact in one of two ways: by typing an 8-hex-digit PMiD, which goes
 * straight out as an ADD request, or by looking up social friends who already use the app. For
 * Facebook, this screen only makes sure a session is open, then PMAddByFb takes over. For Google+
 * and Twitter, it gathers the friends' ids here, sends them with GGP or GTW, and waits for the
 * reply through a one-shot observer on PMNotification. The reply becomes a social-id-to-pmid map,
 * which is stored with the friend lists in BaseActivity's static fields before the matching list
 * screen starts. A progress dialog covers each look-up from the click until the reply or the
 * failure.
 */
package com.alvovik.peeem.ui.add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.Gson;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.model.TwitterUser;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.GGP;
import com.alvovik.peeem.service.protocol.GTW;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.login.BaseActivity;
import com.alvovik.peeem.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;

/**
 * Add-contact screen: send a request to a PMiD, or look up which Facebook, Google+ or Twitter
 * friends use the app and open their list. A network the user is not signed in to is reported so.
 */
public class PMAddActivity extends PMFragmentActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult> {

	/**
	 * Twitter account of the app, signed in through twitter4j's own configuration
	 * (twitter4j.properties or twitter4j.oauth.* system properties); without one it is not
	 * authorized.
	 */
	public static Twitter twitter = new TwitterFactory().getInstance();

	private EditText pmidText;
	private ProgressDialog dialog;
	/**
	 * Built on the first Google+ look-up and reused by later ones; onDestroy disconnects it.
	 */
	private GoogleApiClient mPlusClient;

	/**
	 * GTW reply: Twitter id to hex pmid of the friends who use the app.
	 */
	PMNotificationObserver twitterObserver = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			// Removed before anything else, so one request gets one handling; lookUpTwitterFriends
			// registers it again before every GTW.
			PMNotification.getInstance().removeObserver("GTW", this);
			// Parsing needs no views, so only the dialog and the screen start are posted to the UI
			// thread.
			final HashMap<String, String> users = parseIds(((GTW) obj).json);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideDialog();
					// A null map means the reply could not be read: the dialog still closes but no
					// list opens. An empty map, from a "[]" reply, still opens the list with no
					// app users.
					if (users != null) {
						BaseActivity.peemTwitterUsers = users;
						// Clearing isTwitter marks the Twitter lists as not yet split for this new
						// reply.
						BaseActivity.isTwitter = false;
						startActivity(new Intent(PMAddActivity.this, PMAddByTwitter.class));
					}
				}
			});
		}
	};

	/**
	 * GGP reply: Google+ id to hex pmid of the friends who use the app.
	 */
	PMNotificationObserver googleObserver = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			// One-shot, like the Twitter observer; onResult registers it again before each GGP.
			PMNotification.getInstance().removeObserver("GGP", this);
			final HashMap<String, String> users = parseIds(((GGP) obj).json);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideDialog();
					// As with Twitter, an unreadable reply only closes the dialog.
					if (users != null) {
						BaseActivity.peemGoogleUsers = users;
						startActivity(new Intent(PMAddActivity.this, PMAddByGooglePlus.class));
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pmadd);
		pmidText = (EditText) findViewById(R.id.add_pmid);
		findViewById(R.id.add_pmid_send).setOnClickListener(this);
		findViewById(R.id.add_facebook).setOnClickListener(this);
		findViewById(R.id.add_google).setOnClickListener(this);
		findViewById(R.id.add_twitter).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Dropping both observers here keeps a late reply from starting a screen from a destroyed
		// activity.
		PMNotification.getInstance().removeObserver("GTW", twitterObserver);
		PMNotification.getInstance().removeObserver("GGP", googleObserver);
		hideDialog();
		if (mPlusClient != null)
			mPlusClient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_pmid_send:
			// Trimmed so stray spaces around a pasted id don't fail the 8-digit check.
			addByPmid(pmidText.getText().toString().trim());
			break;
		case R.id.add_facebook:
			openFacebookFriends();
			break;
		case R.id.add_google:
			lookUpGoogleFriends();
			break;
		case R.id.add_twitter:
			lookUpTwitterFriends();
			break;
		}
	}

	private void addByPmid(String pmid) {
		// The format is checked first, so parseLong below only sees a pmid that passed
		// isValid8HexDigit; for example, "00ab12cd" parses to 11211469, which fits a long with
		// room to spare.
		if (!PMTools.isValid8HexDigit(pmid)) {
			PMTools.showToastMessage(PeeeM.getAppContext(), "A PMiD is 8 hex digits");
		} else if (PMSQLHandler.getInstance().userExistOnFriends(Long.parseLong(pmid, 16))) {
			PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_contact_exist);
		} else if (PMTools.IsConnectionAvailable(this, false)) {
			PMOutProtocol.ADD(pmid);
			pmidText.setText("");
			PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_request_sent);
		}
	}

	// ---------------------------------------------------------------- Facebook

	private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The callback can fire several times as the session changes state. It is removed on
			// the first open or error, so later changes don't start PMAddByFb again. Any other
			// state is ignored and the callback stays registered.
			if (state.isOpened()) {
				session.removeCallback(this);
				startActivity(new Intent(PMAddActivity.this, PMAddByFb.class));
			} else if (exception != null) {
				session.removeCallback(this);
				PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cannot_login_facebook);
			}
		}
	};

	/**
	 * PMAddByFb asks Facebook for the friends itself; this only makes sure the session is open.
	 */
	private void openFacebookFriends() {
		// A non-null access token counts as an open session. Otherwise openActiveSession, with
		// true to allow the login UI, reports back through facebookCallback.
		if (Session.getActiveSession().getAccessToken() != null) {
			startActivity(new Intent(this, PMAddByFb.class));
		} else {
			Session.openActiveSession(this, true, facebookCallback);
		}
	}

	// ---------------------------------------------------------------- Google+

	/**
	 * Connects to Google+, loads the people the user sees and sends their ids with GGP.
	 */
	private void lookUpGoogleFriends() {
		if (!PMTools.IsConnectionAvailable(this, false))
			return;
		// The client is built lazily, with this activity as its connection and failure listener.
		if (mPlusClient == null) {
			mPlusClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
		}
		// The dialog is shown before connecting so that onConnectionFailed or onResult can close
		// it.
		showDialog();
		// An already-connected client gets no new onConnected, so it is called directly to load
		// the people again.
		if (mPlusClient.isConnected())
			onConnected(null);
		else
			mPlusClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// A null page token asks for the first page only; the result arrives in onResult on this
		// activity.
		Plus.PeopleApi.loadVisible(mPlusClient, null).setResultCallback(this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Closes the dialog opened in lookUpGoogleFriends; nothing is sent.
		hideDialog();
		PMTools.showToastMessage(PeeeM.getAppContext(), "Not signed in to Google+");
	}

	@Override
	public void onResult(People.LoadPeopleResult result) {
		// On any status other than SUCCESS, the dialog closes and no GGP goes out.
		if (result.getStatus().getStatusCode() != CommonStatusCodes.SUCCESS) {
			hideDialog();
			PMTools.showToastMessage(PeeeM.getAppContext(), "Could not load your Google+ people");
			return;
		}
		// The whole result is kept, because PMAddByGooglePlus rebuilds both tabs from this buffer
		// together with the GGP reply.
		BaseActivity.peopleData = result;
		List<String> ids = new ArrayList<String>();
		PersonBuffer people = result.getPersonBuffer();
		for (int i = 0; i < people.getCount(); i++)
			ids.add(people.get(i).getId());
		// The observer is registered just before the request so a quick reply can't be missed.
		PMNotification.getInstance().addObserver("GGP", googleObserver);
		PMOutProtocol.GGP(PMMyself.getInstance().getPmid(), new Gson().toJson(ids));
	}

	// ---------------------------------------------------------------- Twitter

	/**
	 * Reads the friends of the signed-in Twitter account into BaseActivity.twitterUser, binds the
	 * account to this user (STW) and sends the friends' ids with GTW.
	 */
	private void lookUpTwitterFriends() {
		// Checked before anything else: when not authorized, no dialog appears and the connection
		// is not tested.
		if (!twitter.getAuthorization().isEnabled()) {
			PMTools.showToastMessage(PeeeM.getAppContext(), "Not signed in to Twitter");
			return;
		}
		if (!PMTools.IsConnectionAvailable(this, false))
			return;
		showDialog();
		// The Twitter calls are network calls, which Android does not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long myId = twitter.getId();
					List<TwitterUser> friends = new ArrayList<TwitterUser>();
					List<String> ids = new ArrayList<String>();
					// A cursor of -1 asks for the first page, and each page holds up to 200
					// friends. The loop follows getNextCursor until hasNext is false; for example,
					// 450 friends take three calls returning 200, 200 and 50.
					long cursor = -1;
					PagableResponseList<User> page;
					do {
						page = twitter.getFriendsList(myId, cursor, 200);
						for (User u : page) {
							TwitterUser tu = new TwitterUser(u.getName(), Long.toString(u.getId()),
									u.getProfileImageURL(), false);
							tu.twiterName = u.getScreenName();
							friends.add(tu);
							// ids carries the same decimal id strings as each TwitterUser's gid.
							ids.add(tu.gid);
						}
						cursor = page.getNextCursor();
					} while (page.hasNext());
					// Sorted by TwitterUser's own ordering before it is published for the next
					// screen.
					Collections.sort(friends);
					BaseActivity.twitterUser = friends;
					BaseActivity.isTwitter = false;
					// STW goes out before GTW. The observer is added between the two, right before
					// the request whose reply it waits for.
					PMOutProtocol.STW(Long.toString(myId));
					PMNotification.getInstance().addObserver("GTW", twitterObserver);
					PMOutProtocol.GTW(PMMyself.getInstance().getPmid(), new Gson().toJson(ids));
				} catch (TwitterException e) {
					PMLog.e("PMAddActivity", "Twitter friends look-up failed", e);
					// On failure the dialog is closed and a toast shown on the UI thread; no
					// request is sent.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideDialog();
							PMTools.showToastMessage(PeeeM.getAppContext(), "Could not load your Twitter friends");
						}
					});
				}
			}
		}).start();
	}

	/**
	 * A GTW/GGP reply: a JSON object from social id to hex pmid, or "[]" when none uses the app.
	 * Null when the reply can't be read.
	 */
	private static HashMap<String, String> parseIds(String json) {
		// An empty reply comes as a JSON array rather than an object, so it is matched as text
		// before JSONObject could reject it. For example, {"123":"00ab12cd"} yields one entry, 123
		// to 00ab12cd.
		HashMap<String, String> users = new HashMap<String, String>();
		if (json.equals("[]"))
			return users;
		try {
			JSONObject ob = new JSONObject(json);
			Iterator<?> iter = ob.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				// getString throws for a null value, which sends the whole reply down the
				// JSONException path.
				users.put(key, ob.getString(key));
			}
			return users;
		} catch (JSONException e) {
			PMLog.e("PMAddActivity", "Bad look-up reply: " + json, e);
			// null, not an empty map, so callers can tell an unreadable reply apart from "no
			// friend uses the app".
			return null;
		}
	}

	private void showDialog() {
		// Any earlier dialog is closed first, so a second click doesn't leave one on screen. The
		// two trues make the dialog indeterminate and cancelable.
		hideDialog();
		dialog = ProgressDialog.show(this, Util.getString(R.string.app_name, this),
				Util.getString(R.string.pm_loading, this), true, true);
	}

	private void hideDialog() {
		// Only dismisses; the field keeps the old dialog until showDialog replaces it.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
