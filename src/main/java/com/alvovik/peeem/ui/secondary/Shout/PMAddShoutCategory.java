/*
 * Lets the user browse, search and manage their shout category subscriptions across two swipeable
 * tabs: a search tab and a "Manage" tab for the categories already subscribed. The subscribed list
 * comes from the MY_CATEGORIES preference at start and is replaced whenever a "CAT" notification
 * delivers new JSON, which also updates the preference. The search tab shows featured categories
 * for the user's country when the box is empty and remote search results otherwise. Each tab's
 * views and adapter are built only when the pager creates that page, so the adapter fields and
 * search box stay null until then. Add and delete buttons only send a request; the lists change
 * when the next CAT notification arrives.
 */
package com.alvovik.peeem.ui.secondary.Shout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_animations.ZoomOutPageTransformer;
import com.alvovik.peeem.custom_views.PMRoundedImageView;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.CAT;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.download.PMDownload;
import com.alvovik.peeem.ui.main.PMShoutView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PMAddShoutCategory extends PMActivity {

	SharedPreferences sp;
	Gson gson;
	LayoutInflater mInflater;

	ListView listViewSubSearch, listViewSubMine;

	BaseAdapter mAdapterSearch, mAdapterMine;

	/**
	 * Subscribed categories shown in the Manage tab; swapped for a new array on each CAT
	 * notification.
	 */
	PMShoutView.CategoryWrapper[] Categories;
	/**
	 * Rows of the search tab: either the featured list or the latest remote search result, and
	 * null while neither is available (getCount then reports 0).
	 */
	PMShoutView.CategoryWrapper[] SearchCategories = null;
	PMShoutView.CategoryWrapper[] featured = null;
	/**
	 * Codes of the subscribed categories, rebuilt from Categories so each search row can choose
	 * between an add and a delete button.
	 */
	List<String> subscribedCodes = new ArrayList<String>();

	EditText mSearchbox;
	ProgressBar mProgressBar;

	/**
	 * Registered in onCreate and removed in onDestroy, so it receives CAT updates only while this
	 * screen exists.
	 */
	PMNotificationObserver cat = new PMNotificationObserver() {
		@Override
		public void notification(Object obj) {
			CAT cat = (CAT) obj;
			Gson gson = new Gson();
			SharedPreferences.Editor editor = sp.edit();
			// Saving the raw JSON lets the next onCreate start from the latest list before any new
			// notification arrives.
			editor.putString("MY_CATEGORIES", cat.json);
			editor.commit();
			Categories = gson.fromJson(cat.json,
					PMShoutView.CategoryWrapper[].class);
			reloadCategories();
		}
	};

	/**
	 * Redraws both lists and rebuilds subscribedCodes from Categories. Either adapter may still be
	 * null if its tab has not been created yet, hence the checks.
	 */
	private void reloadCategories() {
		if (mAdapterSearch != null)
			mAdapterSearch.notifyDataSetChanged();
		if (mAdapterMine != null)
			mAdapterMine.notifyDataSetChanged();
		subscribedCodes.clear();
		for (int i = 0; i < Categories.length; i++)
			subscribedCodes.add(Categories[i].Code);
	}

	// Main
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = PeeeM.getAppContext().getSharedPreferences("PeeeM", Context.MODE_PRIVATE);
		gson = new Gson();
		// The "[]" default gives an empty array on first run, so getCount and the loop over
		// Categories see zero items.
		Categories = gson.fromJson(sp.getString("MY_CATEGORIES", "[]"),
				PMShoutView.CategoryWrapper[].class);
		PMNotification.getInstance().addObserver("CAT", cat);

		mInflater = getLayoutInflater();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_add_shout_category);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		ShoutCatPager pagerAdapter = new ShoutCatPager();
		pager.setAdapter(pagerAdapter);
		// The true flag makes the pager draw pages in reverse order while the zoom-out transformer
		// animates them.
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
		tabs.setViewPager(pager);
		tabs.setDividerColor(0xFFCCCCCC);
		tabs.setBackgroundColor(0xFF444444);
		tabs.setTextColor(0xFFffffff);
		tabs.setIndicatorColor(0xFFCCCCCC);

		// Fetches the featured categories once per screen; a failure is ignored and leaves the
		// search tab empty until the user types.
		PMDownload getFeaturedCat = new PMDownload(this) {
			@Override
			public void downloadFailed(String e) {

			}

			@Override
			public void downloadUpdate(int percent) {
			}

			@Override
			public void downloadFinished(byte[] data) {
				featured = gson.fromJson(new String(data),
						PMShoutView.CategoryWrapper[].class);
				// Featured results only take over the list if the search box does not exist yet or
				// is empty, so a slow reply cannot overwrite search results the user is already
				// looking at.
				if (mSearchbox == null || mSearchbox.getText().toString().equals(""))
					SearchCategories = featured;
				if (mAdapterSearch != null)
					mAdapterSearch.notifyDataSetChanged();
			}
		};
		getFeaturedCat.execute(new String[] {
				"http://service.example:4444/categories/sub/"
						+ sp.getString("MY_COUNTRY", "PeeeM") });
		reloadCategories();
	}

	// Searchbox & Adapter Binding
	private void bindSearchView(View view) {
		mSearchbox = (EditText) view.findViewById(R.id.search_box);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mProgressBar.setVisibility(View.GONE);

		// Losing focus hides the soft keyboard through the app-wide input method service.
		mSearchbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) PeeeM
							.getAppContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		mSearchbox.addTextChangedListener(new TextWatcher() {
			// The download for the current edit; each edit replaces it, so only one search is live
			// at a time.
			PMDownload remoteSearch;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Cancels the previous search before building a new one, so an older reply is not
				// meant to replace newer results.
				if (remoteSearch != null)
					remoteSearch.cancel(true);
				remoteSearch = new PMDownload(PeeeM.getAppContext()) {
					@Override
					public void downloadFailed(String e) {
						PMLog.e("PeeeM", "Download failed: " + e);
						mProgressBar.setVisibility(View.GONE);
						// On failure, the list falls back to the featured categories if the box is
						// now empty, otherwise it is cleared.
						SearchCategories = null;
						if (mSearchbox.getText().toString().equals(""))
							SearchCategories = featured;
						mAdapterSearch.notifyDataSetChanged();
					}

					@Override
					public void downloadUpdate(int percent) {
					}

					@Override
					public void downloadFinished(byte[] data) {
						PMLog.d("PeeeM", "Result: " + new String(data));
						mProgressBar.setVisibility(View.GONE);
						SearchCategories = gson.fromJson(new String(data),
								PMShoutView.CategoryWrapper[].class);
						mAdapterSearch.notifyDataSetChanged();
					}
				};
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the spinner as soon as there is text; it is hidden again when a search
				// finishes or fails.
				if (s.toString().equalsIgnoreCase(""))
					mProgressBar.setVisibility(View.GONE);
				else
					mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box returns to the featured list without a request; any other text
				// starts the download built in beforeTextChanged.
				if (mSearchbox.getText().toString().equalsIgnoreCase("")) {
					SearchCategories = featured;
					mProgressBar.setVisibility(View.GONE);
					mAdapterSearch.notifyDataSetChanged();
				} else
					remoteSearch.execute(new String[] {
							"http://service.example:4444/search/"
									+ mSearchbox.getText().toString()
											.replaceAll(" ", "%20") });
			}
		});

		listViewSubSearch = (ListView) view.findViewById(R.id.listSearch);
		mAdapterSearch = new BaseAdapter() {
			@Override
			public int getCount() {
				return SearchCategories == null ? 0 : SearchCategories.length;
			}

			@Override
			public Object getItem(int position) {
				return SearchCategories[position];
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				catViewHolder vh;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.row_category_chooser, parent, false);
					vh = new catViewHolder();
					vh.icon = (PMRoundedImageView) convertView
							.findViewById(R.id.icon);
					vh.name = (TextView) convertView.findViewById(R.id.name);
					vh.button = (ImageView) convertView
							.findViewById(R.id.button);
					convertView.setTag(vh);
				} else {
					vh = (catViewHolder) convertView.getTag();
				}

				// Resets a recycled row to a placeholder image first, so the previous row's icon
				// does not show while the new one loads.
				vh.icon.setImageResource(R.drawable.pixel);
				ImageLoader.getInstance().displayImage(
						SearchCategories[position].ImgUrl, vh.icon);
				vh.name.setText(SearchCategories[position].Name);
				// A category already subscribed shows a delete button, any other an add button;
				// the choice is redone each time the row is bound.
				if (subscribedCodes.contains(SearchCategories[position].Code)) {
					vh.button.setImageResource(R.drawable.delshoutcat);
					vh.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only sends the request; SearchCategories and subscribedCodes stay as
							// they are until a CAT notification reloads them.
							PMOutProtocol.SHTCAT(
									SearchCategories[position].Code, "Delete");
						}
					});
				} else {
					vh.button.setImageResource(R.drawable.addshoutcat);
					vh.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PMOutProtocol
									.SHTCAT(SearchCategories[position].Code,
											"Add");
						}
					});
				}

				return convertView;
			}

			class catViewHolder {
				PMRoundedImageView icon;
				TextView name;
				ImageView button;
			}
		};
		listViewSubSearch.setAdapter(mAdapterSearch);
	}

	// Manage Categories Binding
	private void bindMyCategoriesView(View view) {
		listViewSubMine = (ListView) view.findViewById(R.id.listManage);
		mAdapterMine = new BaseAdapter() {
			@Override
			public int getCount() {
				return Categories.length;
			}

			@Override
			public Object getItem(int position) {
				return Categories[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				catViewHolder vh;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.row_category_chooser, parent, false);
					vh = new catViewHolder();
					vh.icon = (PMRoundedImageView) convertView
							.findViewById(R.id.icon);
					vh.name = (TextView) convertView.findViewById(R.id.name);
					vh.button = (ImageView) convertView
							.findViewById(R.id.button);
					convertView.setTag(vh);
				} else {
					vh = (catViewHolder) convertView.getTag();
				}

				vh.icon.setImageResource(R.drawable.pixel);
				ImageLoader.getInstance().displayImage(
						Categories[position].ImgUrl, vh.icon);
				vh.name.setText(Categories[position].Name);
				vh.button.setImageResource(R.drawable.delshoutcat);
				vh.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends a delete request for this row's code; the row disappears only
						// after a CAT notification replaces Categories.
						PMOutProtocol.SHTCAT(Categories[position].Code,
								"Delete");
					}
				});

				return convertView;
			}

			class catViewHolder {
				PMRoundedImageView icon;
				TextView name;
				ImageView button;
			}
		};
		listViewSubMine.setAdapter(mAdapterMine);
	}

	// Destroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PMNotification.getInstance().removeObserver("CAT", cat);
	}

	// Tabs Pager Adapter
	public class ShoutCatPager extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page itself as the key, so a page matches when
			// it is that same view.
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout view = null;
			switch (position) {
			case 0:
				view = (RelativeLayout) mInflater.inflate(
						R.layout.activity_add_shout_category_sub_search,
						container, false);
				bindSearchView(view);
				break;
			case 1:
				view = (RelativeLayout) mInflater.inflate(
						R.layout.activity_add_shout_category_mine, container,
						false);
				bindMyCategoriesView(view);
				break;
			}
			container.addView(view);
			return view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String s = "";
			switch (position) {
			case 0:
				s = "Categories";
				break;
			case 1:
				s = "Manage";
				break;
			}
			return s;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view does not clear the adapter fields, which keep pointing at the old
			// page until it is created again.
			container.removeView(((RelativeLayout) object));
		}
	}
}
