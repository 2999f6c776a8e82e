/*
 * Builds two tabs from data PMAddActivity leaves in BaseActivity: the Google+ people the user
 * sees, and the GGP map from Google+ id to pmid. onCreate splits the people into app users and
 * others before the pager exists. The adapter then hands each list to its fragment the first time
 * both fragment views exist.
 */
package com.alvovik.peeem.ui.add;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.ui.login.BaseActivity;
import com.alvovik.peeem.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Google+ people the user sees (BaseActivity.peopleData) in two tabs: those with an app
 * account (keys of BaseActivity.peemGoogleUsers, from the GGP reply) and those without.
 */
public class PMAddByGooglePlus extends PMFragmentActivity {

	/**
	 * One Google+ person; peeemId is the hex pmid when is_app_user.
	 */
	public static class GoogleUser {
		public String id;
		public String name;
		public String icon_url;
		public boolean is_app_user;
		public String peeemId;

		public GoogleUser(String id, String name, String peeemId) {
			this.id = id;
			this.name = name;
			// The icon address depends only on the id; no request is made here.
			this.icon_url = "https://plus.google.com/s2/photos/profile/" + id + "?sz=100";
			this.peeemId = peeemId;
			// A person counts as an app user exactly when a pmid was found for them.
			this.is_app_user = peeemId != null;
		}
	}

	private final List<GoogleUser> appUsers = new ArrayList<GoogleUser>();
	private final List<GoogleUser> others = new ArrayList<GoogleUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pmadd_by_fb);

		// A missing map is treated as empty, so every person lands in others.
		HashMap<String, String> peemUsers = BaseActivity.peemGoogleUsers != null ? BaseActivity.peemGoogleUsers
				: new HashMap<String, String>();
		// Without a people result, both tabs stay empty.
		if (BaseActivity.peopleData != null) {
			PersonBuffer people = BaseActivity.peopleData.getPersonBuffer();
			for (int i = 0; i < people.getCount(); i++) {
				Person p = people.get(i);
				// For example, with the map {"123":"00ab12cd"}, person 123 becomes an app user
				// with peeemId 00ab12cd, and everyone else goes to others.
				GoogleUser u = new GoogleUser(p.getId(), p.getDisplayName(), peemUsers.get(p.getId()));
				if (u.is_app_user)
					appUsers.add(u);
				else
					others.add(u);
			}
		}

		ViewPager pager = (ViewPager) findViewById(R.id.fb_pager);
		// The lists are complete before the adapter is set, so finishUpdate never sees them half
		// filled.
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.fb_tab_sliding);
		tabs.setViewPager(pager);
		tabs.setDividerColor(0xFFCCCCCC);
		tabs.setBackgroundColor(0xFF444444);
		tabs.setTextColor(0xFFFFFFFF);
		tabs.setIndicatorColor(0xFFCCCCCC);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Order must match getItem: 0 is app users, 1 is others.
		 */
		private final String[] TITLES = { Util.getString(R.string.pm_seg_users, PMAddByGooglePlus.this),
				Util.getString(R.string.pm_seg_others, PMAddByGooglePlus.this) };

		/**
		 * Created once; getItem returns these same instances.
		 */
		PMAddGoogleFragment users = new PMAddGoogleFragment();
		PMAddGoogleFragment not_users = new PMAddGoogleFragment();
		private boolean shown;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The fragments take a list only once their list views exist.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Runs once: the lists are final and already full, so there is nothing to hand over
			// again.
			if (!shown && users.getView() != null && not_users.getView() != null) {
				shown = true;
				users.setGoogleList(appUsers);
				not_users.setGoogleList(others);
			}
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
