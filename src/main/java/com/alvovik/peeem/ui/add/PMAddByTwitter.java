/*
 * Shows the user's Twitter contacts in two swipeable tabs: one for contacts who already have a
 * peeem id and one for the rest. onCreate builds the pager and tab strip, shows a progress dialog
 * and starts a worker thread. On the first visit that thread splits BaseActivity.twitterUser into
 * the shared static app_users and not_app_users lists. Back on the UI thread it hides the dialog,
 * hands both lists to the two pages and sets BaseActivity.isTwitter, so later visits skip the
 * split.
 */
package com.alvovik.peeem.ui.add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;

import com.facebook.Session;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.model.TwitterUser;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.ui.login.BaseActivity;
import com.alvovik.peeem.util.Util;

import java.util.HashMap;

public class PMAddByTwitter extends PMFragmentActivity {

	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	/**
	 * Holds the two page fragments; setLists is only called from the UI thread, once the shared
	 * lists are filled.
	 */
	private MyPagerAdapter adapter;

	/**
	 * Created in onCreate and hidden once the pages have their lists; onPause dismisses it if it
	 * is still showing.
	 */
	ProgressDialog dialog;

	@Override
	protected void onPause() {
		if (dialog != null & dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the Facebook screen's layout, so the pager and the tab strip are found by their
		// fb_ ids.
		setContentView(R.layout.activity_pmadd_by_fb);

		pager = (ViewPager) findViewById(R.id.fb_pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		// Bind the tabs to the ViewPager
		tabs = (PagerSlidingTabStrip) findViewById(R.id.fb_tab_sliding);
		tabs.setViewPager(pager);

		tabs.setDividerColor(0xFFCCCCCC);
		tabs.setBackgroundColor(0xFF444444);
		tabs.setTextColor(0xFFFFFFFF);
		tabs.setIndicatorColor(0xFFCCCCCC);

		dialog = ProgressDialog.show(
				PMAddByTwitter.this,
				Util.getString(R.string.add_by_twitter_loading,
						PMAddByTwitter.this),
				Util.getString(R.string.pm_loading, PMAddByTwitter.this), true);
		
		dialog.show();

		// The pass over every Twitter contact runs off the UI thread; only the dialog and adapter
		// work is posted back with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Set after the first split, so returning to this screen reuses the lists
				// BaseActivity already holds instead of rebuilding them.
				if (BaseActivity.isTwitter) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialog.hide();
							adapter.setLists();

						}
					});
				} else {
					loadTwitterFriends();
				}

			}
		}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result on to the active Facebook session as well.
		Session.getActiveSession().onActivityResult(PMAddByTwitter.this,
				requestCode, resultCode, data);
	}

	/**
	 * Runs on the worker thread and clears both shared lists first. A contact whose gid is a key
	 * of peemTwitterUsers is marked as an app user, gets the mapped peeem id and goes to
	 * app_users; any other contact goes to not_app_users. For example, a contact with gid "42",
	 * when the map holds "42" -> "a1f", gets peeemId "a1f".
	 */
	private void loadTwitterFriends() {
		HashMap<String, String> peemUsers = BaseActivity.peemTwitterUsers;
		if (peemUsers != null) {
			BaseActivity.not_app_users.clear();
			BaseActivity.app_users.clear();
			for (TwitterUser tw_user : BaseActivity.twitterUser) {
				if (peemUsers.get(tw_user.gid) != null) {
					tw_user.is_app_user = true;
					tw_user.peeemId = peemUsers.get(tw_user.gid);
					BaseActivity.app_users.add(tw_user);
				} else {
					tw_user.is_app_user = false;
					BaseActivity.not_app_users.add(tw_user);
				}
			}
		} else {
			// With no map nobody can be matched, so not_app_users is pointed at the very same list
			// object as twitterUser, and app_users is left as it was.
			BaseActivity.not_app_users = BaseActivity.twitterUser;
		}
		
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.hide();
				adapter.setLists();
				// Set only after the pages have their lists, so the fast path in onCreate follows
				// a finished split.
				BaseActivity.isTwitter = true;
				
			}
		});
		
	}
	
	/**
	 * Has two fixed pages: position 0 shows app users and position 1 the others. Titles are read
	 * from string resources when the adapter is built.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = {
				Util.getString(R.string.pm_seg_users, PMAddByTwitter.this),
				Util.getString(R.string.pm_seg_others, PMAddByTwitter.this) };

		/**
		 * getItem hands back these same two instances, and setLists fills them.
		 */
		PMAddTwitterFragment users = new PMAddTwitterFragment();
		PMAddTwitterFragment not_users = new PMAddTwitterFragment();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setLists() {
			users.setTwitterList(BaseActivity.app_users);
			not_users.setTwitterList(BaseActivity.not_app_users);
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
			Fragment f = null;
			switch (position) {
			case 0:
				f = users;

				break;
			case 1:
				f = not_users;
				break;
			}
			// Any position other than 0 or 1 yields null; getCount keeps the pager to these two.
			return f;
		}
	}
}
