/*
 * Shows the user's Facebook friends in two tabs of a ViewPager: friends who use the app and
 * friends who don't. onCreate sets up the pager and, when the active session has a token, sends
 * one me-request for each friend's id, name and installed flag. The reply's "friends" property
 * goes to the adapter. The adapter splits it and hands each list to its fragment once both
 * fragments have views, whether the reply or the views come last. A progress dialog covers the
 * request and is dropped on pause.
 */
package com.alvovik.peeem.ui.add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's Facebook friends in two tabs: those with an app account and those without. The
 * friends come from a me-request on the open Facebook session.
 */
public class PMAddByFb extends PMFragmentActivity {

	/**
	 * One Facebook friend; is_app_user when the friend has the app.
	 */
	public static class fB_users {
		public String id;
		public String name;
		public String icon_url;
		public boolean is_app_user;

		public fB_users(String id, String name, boolean isAppUser) {
			this.id = id;
			this.name = name;
			// The picture address is built from the id alone, so no extra request is made per
			// friend.
			this.icon_url = "https://graph.facebook.com/" + id + "/picture";
			this.is_app_user = isAppUser;
		}

		public String getName() {
			return name;
		}
	}

	private MyPagerAdapter adapter;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pmadd_by_fb);

		ViewPager pager = (ViewPager) findViewById(R.id.fb_pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.fb_tab_sliding);
		tabs.setViewPager(pager);
		tabs.setDividerColor(0xFFCCCCCC);
		tabs.setBackgroundColor(0xFF444444);
		tabs.setTextColor(0xFFFFFFFF);
		tabs.setIndicatorColor(0xFFCCCCCC);

		Session session = Session.getActiveSession();
		// Without a token the tabs stay empty: no dialog is shown and no request is sent.
		if (session.getAccessToken() == null) {
			PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cannot_login_facebook);
			return;
		}
		dialog = ProgressDialog.show(this, Util.getString(R.string.app_name, this),
				Util.getString(R.string.pm_loading, this), true, true);

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser me, Response response) {
				// The dialog closes whatever the outcome.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// A null me, from a failed request, leaves the adapter without lists, so the tabs
				// stay empty.
				if (me != null)
					adapter.setLists(me.getProperty("friends"));
			}
		});
		Bundle params = new Bundle();
		// Asks only for the fields setLists reads; installed is what decides the tab.
		params.putString("fields", "friends.fields(id,name,installed)");
		request.setParameters(params);
		// Runs off the UI thread; onCompleted is called back when the reply arrives.
		Request.executeBatchAsync(request);
	}

	@Override
	protected void onPause() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the session, so a Facebook login started from this screen can
		// complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Order must match getItem: 0 is app users, 1 is others.
		 */
		private final String[] TITLES = { Util.getString(R.string.pm_seg_users, PMAddByFb.this),
				Util.getString(R.string.pm_seg_others, PMAddByFb.this) };

		/**
		 * Both fragments are created once with the adapter; getItem always returns these same
		 * instances.
		 */
		PMAddFBFragment users = new PMAddFBFragment();
		PMAddFBFragment not_users = new PMAddFBFragment();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Both stay null until the reply arrives, which showLists checks for.
		 */
		private List<fB_users> appUsers, others;
		private boolean shown;

		/**
		 * Splits the "friends" property of the me-request ({"data":[{id, name, installed}]}).
		 */
		public void setLists(Object friends) {
			appUsers = new ArrayList<fB_users>();
			others = new ArrayList<fB_users>();
			if (friends != null) {
				try {
					// The property's toString is parsed as JSON; a missing "data" array gives two
					// empty lists. For example, {"data":[{"id":"1","installed":true},{"id":"2"}]}
					// puts 1 in appUsers and 2 in others, because optBoolean defaults to false.
					JSONArray data = new JSONObject(friends.toString()).optJSONArray("data");
					for (int i = 0; data != null && i < data.length(); i++) {
						JSONObject f = data.getJSONObject(i);
						// getString("id") throws on an entry without an id. The catch then stops
						// the loop, keeping only the friends read before that entry.
						fB_users u = new fB_users(f.getString("id"), f.optString("name"), f.optBoolean("installed"));
						if (u.is_app_user)
							appUsers.add(u);
						else
							others.add(u);
					}
				} catch (JSONException e) {
					PMLog.e("PMAddByFb", "Bad friends list", e);
				}
			}
			// Reset so that a new reply replaces lists that were already shown.
			shown = false;
			showLists();
		}

		/**
		 * The fragments take a list only once their list views exist.
		 */
		private void showLists() {
			// Lists go out once, and only when both the lists and both fragment views exist.
			if (!shown && appUsers != null && users.getView() != null && not_users.getView() != null) {
				shown = true;
				users.setFBList(appUsers);
				not_users.setFBList(others);
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Runs after each pager update, which covers a reply that arrived before the fragments
			// had views.
			showLists();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? users : not_users;
		}
	}
}
