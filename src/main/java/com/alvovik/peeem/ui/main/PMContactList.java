/*
 * Shows the user's contacts grouped by category in an expandable list, fed by two cursor loaders:
 * id -1 loads every category that has contacts, and id 2 loads categories filtered by the nickname
 * prefix typed in the search field. The isSearchText flag decides which loader's result is shown
 * and which child query the adapter runs. Before loading, onCreate repairs the categories so that
 * rows with no category are moved into a "default" category. Observers registered with
 * PMNotification refresh the badges or the adapter, and onDestroy removes them. Tapping a child
 * row slides an option panel (call, chat, file transfer) over it; lastRowClick tracks the open
 * panel so that opening another row or scrolling closes it, and closing the secondary sliding menu
 * marks unviewed notifications as viewed in a background task.
 */
package com.alvovik.peeem.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_views.PMRoundedImageView;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLNotification;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.service.protocol.RUI;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.add.PMViewRequests;
import com.alvovik.peeem.ui.secondary.BroadcastMessage;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Constants;
import com.alvovik.peeem.util.Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;

/**
 * Serves as the callback for its own two loaders and as the open and close listener of
 * MainActivity.slidingMenu, which onCreate registers only when that static menu is not null.
 */
public class PMContactList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener {

	/**
	 * Request code for the ACTION_GET_CONTENT file pick started from a contact row's file-transfer
	 * button; MainActivity.selectedPeeemId is set to the row's contact id just before that
	 * activity starts.
	 */
	public static int REQUEST_CODE = 367;

	/**
	 * Loader ids: onLoadFinished compares the delivering loader's id with isSearchText to decide
	 * whether its cursor is shown.
	 */
	private final static int LOAD_SEARCH_CATEGORY = 2;
	private final static int LOADER_CATEGORY_ID = -1;

	ExpandableListView menuList = null;
	CursorTreeAdapter mAdapter = null;
	SharedPreferences sp;
	LinearLayout logo;
	LinearLayout btnSideView;
	LinearLayout btnNotification;
	LinearLayout btnSearch;
	LinearLayout btnBroadcast;
	EditText searchText;
	LayoutInflater mInflater = null;
	boolean isSearchText;
	/**
	 * Child cursors opened by getChildrenCursor outside search mode, stored under the category
	 * _id; onGroupCollapsed closes and removes an entry.
	 */
	HashMap<Integer, Cursor> childCursorOpened = new HashMap<Integer, Cursor>();
	TextView requests_badge;
	/**
	 * Icon view of the row whose option panel is open, or null when none is open; calling
	 * performClick on it runs the icon listener, which slides that panel closed.
	 */
	View lastRowClick = null;
	Animation translateRightAnim;
	Animation translateLeftAnim;
	boolean isPageOpen = false;
	LinearLayout badgeView;
	TextView unreadNotifications;
	/**
	 * Captured in onOpened and read in onClosed, so only closing the secondary menu triggers
	 * marking notifications as viewed.
	 */
	boolean secondaryMenuStatus;
	ProgressDialog dialog;

	/**
	 * On an RUI event, deletes the cached profile picture for that pmid and redraws the rows, so
	 * bindChildView asks getIconForPMiD for the icon again.
	 */
	PMNotificationObserver rui = new PMNotificationObserver() {

		@Override
		public void notification(Object object) {
			RUI rui = (RUI) object;
			PMTools.deleteUserProfielPic(rui.pmid);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Both the ADD and NB_REQUESTS_RESET events only re-read the request count that
	 * reloadBadgeRequest takes from preferences.
	 */
	PMNotificationObserver add = new PMNotificationObserver() {

		@Override
		public void notification(Object object) {
			reloadBadgeRequest();
		}
	};

	PMNotificationObserver nb_requests_reset = new PMNotificationObserver() {

		@Override
		public void notification(Object object) {
			reloadBadgeRequest();

		}
	};

	/**
	 * Shows the unread notification count in the badge, or hides the badge when the count is 0;
	 * this uses views that onCreateView assigns.
	 */
	PMNotificationObserver notification = new PMNotificationObserver() {

		@Override
		public void notification(Object obj) {
			if (PMSQLHandler.getInstance().getNBUnreadNotifications() != 0) {
				badgeView.setVisibility(View.VISIBLE);
				unreadNotifications.setText("" + PMSQLHandler.getInstance().getNBUnreadNotifications());
			} else {
				badgeView.setVisibility(View.INVISIBLE);
			}
		}	
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(PeeeM.getAppContext());

		// Runs before the category loader is started or restarted below, so the loader's first
		// query follows the repair.
		fixCategoryDatabase();
		sp = PeeeM.getAppContext().getSharedPreferences("PeeeM", Context.MODE_PRIVATE);
		// initialize loader manager
		Loader<?> loader = getLoaderManager().getLoader(LOADER_CATEGORY_ID);
		if (loader != null && !loader.isReset()) {
			getLoaderManager().restartLoader(LOADER_CATEGORY_ID, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);
		}

		// add observers
		PMNotification.getInstance().addObserver("Notification", notification);
		PMNotification.getInstance().addObserver("ADD", add);
		PMNotification.getInstance().addObserver("NB_REQUESTS_RESET", nb_requests_reset);

		if (MainActivity.slidingMenu != null) {
			MainActivity.slidingMenu.setOnOpenedListener(this);
			MainActivity.slidingMenu.setOnClosedListener(this);
		}

	}

	/**
	 * Deletes the category named by the localized pm_group_default string when it exists (-1 means
	 * no match). If getUncategorizedUsers returns any rows, it adds a category named "default" and
	 * moves each of those users into it, looking up that category's id by name for every user.
	 */
	private void fixCategoryDatabase() {
		// remove the stale category data here

		// remove the default category
		int categoryId = PMSQLHandler.getInstance().getCategoryIdFromName(PeeeM.getAppContext().getResources().getString(R.string.pm_group_default));
		PMLog.d("Category", "d: " + categoryId);
		if (categoryId != -1) {
			PMSQLHandler.getInstance().removeCategory(categoryId);
		}

		Cursor uncatUsers = PMSQLHandler.getInstance().getUncategorizedUsers();

		// With zero uncategorized rows no category is added; the cursor is still closed below.
		if (uncatUsers.getCount() != 0) {
			PMSQLHandler.getInstance().addCategory("default", false, -1, true);

			do {
				Long pmid = uncatUsers.getLong(uncatUsers.getColumnIndex("_id"));
				PMLog.d("Category", "Users: " + PMTools.hexString(pmid, 8) + " has no category");
				PMSQLHandler.getInstance().moveUser(pmid, PMSQLHandler.getInstance().getCategoryIdFromName("default").intValue());
			} while(uncatUsers.moveToNext());
		}

		uncatUsers.close();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputes the notification badge on every resume with the same rule as the notification
		// observer, then reruns the category query.
		if (PMSQLHandler.getInstance().getNBUnreadNotifications() != 0) {
			badgeView.setVisibility(View.VISIBLE);
			unreadNotifications.setText("" + PMSQLHandler.getInstance().getNBUnreadNotifications());
		} else {
			badgeView.setVisibility(View.INVISIBLE);
		}
		// initialize loader manager
		Loader<?> loader = getLoaderManager().getLoader(LOADER_CATEGORY_ID);
		if (loader != null && !loader.isReset()) {
			getLoaderManager().restartLoader(LOADER_CATEGORY_ID, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);
		}

	}

	/**
	 * A missing NB_REQUESTS key reads as 0, which removes the badge with GONE; a stored 3 shows
	 * the badge with the text "3".
	 */
	private void reloadBadgeRequest() {
		int nb_badge = sp.getInt("NB_REQUESTS", 0);
		if (nb_badge == 0) {
			requests_badge.setVisibility(View.GONE);
		} else {
			requests_badge.setVisibility(View.VISIBLE);
			requests_badge.setText(""+sp.getInt("NB_REQUESTS", 0));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on onCreate having created the category loader; forceLoad makes it query again
		// even if it already holds a result.
		getLoaderManager().getLoader(LOADER_CATEGORY_ID).forceLoad();

		View mainView = inflater.inflate(R.layout.activity_contact_list, container, false);
		menuList = (ExpandableListView) mainView.findViewById(R.id.expandableListView1);
		//initialize The ContactListAdapterCursor with null cursor
		mAdapter = new ContactListAdapterCursor(null, PeeeM.getAppContext());

		View requestView = inflater.inflate(R.layout.row_requests, null);
		TextView tv = (TextView) requestView.findViewById(R.id.row_request_text);
		tv.setText(R.string.pm_friend_requests);
		requests_badge = (TextView) requestView.findViewById(R.id.row_request_badge);
		reloadBadgeRequest();

		// The header is added before setAdapter, which older ListView versions require. It also
		// shifts flat positions by one, which the long-click handler resolves through
		// getExpandableListPosition.
		menuList.addHeaderView(requestView);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewRequestIntent = new Intent(getActivity(), PMViewRequests.class);
				startActivity(viewRequestIntent);
			}
		});
		menuList.setAdapter(mAdapter);
		logo = (LinearLayout) mainView.findViewById(R.id.logo);

		btnSideView = (LinearLayout) mainView.findViewById(R.id.btnSideView);
		btnSideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.slidingMenu.toggle();
			}
		});
		btnNotification = (LinearLayout) mainView.findViewById(R.id.btnNotification);
		btnNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.slidingMenu.showSecondaryMenu(true);
			}
		});
		unreadNotifications = (TextView) mainView.findViewById(R.id.numUnreadMessage);
		badgeView = (LinearLayout) mainView.findViewById(R.id.badge);
		searchText = (EditText) mainView.findViewById(R.id.searchText);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either a hardware Enter key or the IME Done action runs the search and hides the
				// keyboard; returning false leaves the default editor handling in place.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					searchContacts();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				}
				return false;
			}
		});
		btnBroadcast = (LinearLayout) mainView.findViewById(R.id.btnBradCastMessage);
		btnBroadcast.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), BroadcastMessage.class);
				i.putExtra("message", "");
				startActivity(i);

			}
		});
		// Gaining focus opens the keyboard. Losing focus restores the logo and broadcast button,
		// hides the field and clears the text, which through afterTextChanged also switches back
		// to the category loader.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					imm.showSoftInput(searchText, 0);
				} else {
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

					logo.setVisibility(View.VISIBLE);
					btnBroadcast.setVisibility(View.VISIBLE);
					searchText.setVisibility(View.INVISIBLE);
					searchText.setText("");
					searchContacts();

				}
			}
		});

		// Every edit reruns searchContacts, so each typed character restarts the search loader
		// with the new prefix, and emptying the field returns to the full category list.
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				searchContacts();
			}
		});
		btnSearch = (LinearLayout) mainView.findViewById(R.id.searchButton);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles between the logo with the broadcast button and the search field. Showing
				// the field requests focus, which opens the keyboard through the focus listener;
				// hiding it here does not clear the text.
				if (logo.getVisibility() == View.VISIBLE) {
					logo.setVisibility(View.INVISIBLE);
					btnBroadcast.setVisibility(View.INVISIBLE);
					searchText.setVisibility(View.VISIBLE);
					searchText.requestFocus();
				} else {
					logo.setVisibility(View.VISIBLE);
					btnBroadcast.setVisibility(View.VISIBLE);
					searchText.setVisibility(View.INVISIBLE);

				}
			}
		});

		// The RUI observer is registered here, not in onCreate; onDestroy removes it together with
		// the others.
		PMNotification.getInstance().addObserver("RUI", rui);


		menuList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Touch scroll and fling both pass this test, while idle does not, so any scroll
				// that starts closes an open option panel.
				if(scrollState >= AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ){
					if (lastRowClick != null) {
						lastRowClick.performClick();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// Sets the arrow drawable from the state before the toggle and stores the opposite of that
		// state in the category row through the content provider; the id is the group's _id, which
		// CursorTreeAdapter takes from the category cursor. Returning false lets the list expand
		// or collapse the group itself.
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				TextView categoryText = (TextView) v.findViewById(R.id.CategoryRowTextView);
				if(menuList.isGroupExpanded(groupPosition)){
					categoryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_tile_close, 0);
				}else{
					categoryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_tile_open, 0);
				}

				ContentValues cv = new ContentValues();
				// A group that is collapsed now stores expanded = true and is then expanded by the
				// list; onLoadFinished reads this column to restore expansion after each reload.
				cv.put("expanded", !menuList.isGroupExpanded(groupPosition));

				Uri uri = ContentUris.withAppendedId(PMSQLCategory.CONTENT_URI, id);
				getActivity().getContentResolver().update(uri, cv, "_id = ?", new String[]{Long.toString(id)});

				return false;
			}
		});

		menuList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View childView, int flatPos, long id) {
				// Only child rows open the profile and consume the long-click; group and header
				// rows return false.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					// flatPos counts the header row, so it is converted into a group and child
					// pair before reading the adapter's child cursor.
					long packedPos = menuList.getExpandableListPosition(flatPos);
					int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
					int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
					Cursor c = mAdapter.getChild(groupPosition, childPosition);
					openInfo(c.getLong(c.getColumnIndex("_id")));	
					return true;
				}
				return false;
			}
		});

		return mainView;
	}

	/**
	 * Empty text selects the category loader and any other text selects the search loader. The
	 * search loader is restarted rather than reused because onCreateLoader reads the search text
	 * only when it builds the loader.
	 */
	public void searchContacts() {
		Loader<?> loader;
		// isSearchText is set before the loader calls because onLoadFinished and getChildrenCursor
		// both read it.
		if (searchText.getText().toString().equals("")) {
			isSearchText = false;
			loader = getLoaderManager().getLoader(LOADER_CATEGORY_ID);
			if (loader != null && !loader.isReset()) {
				getLoaderManager().restartLoader(LOADER_CATEGORY_ID, null, this);
			} else {
				getLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);
			}
		} else {
			isSearchText = true;
			loader = getLoaderManager().getLoader(LOAD_SEARCH_CATEGORY);
			if (loader != null && !loader.isReset()) {
				getLoaderManager().restartLoader(LOAD_SEARCH_CATEGORY, null, this);
			} else {
				getLoaderManager().initLoader(LOAD_SEARCH_CATEGORY, null, this);
			}
		}
	}

	/**
	 * Passes the contact id as the "pmid" extra; the empty bundle adds no extras.
	 */
	private void openInfo(long id) {
		Intent intent = new Intent(getActivity(), PMProfile.class);
		Bundle b = new Bundle();
		intent.putExtra("pmid", id);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Id -1 queries categories with nbContact > 0 ordered by position. Id 2 queries the
	 * category-contact join, limited to nicknames that start with the typed text, so "al" becomes
	 * "al%" and matches "alice". Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		switch (id) {

		case LOADER_CATEGORY_ID:
			loader = new CursorLoader(
					PeeeM.getAppContext(),
					PMSQLCategory.CONTENT_URI, 
					null,
					"nbContact > 0",
					null,
					"position ASC");
			break;

		case LOAD_SEARCH_CATEGORY:
			// The typed text goes into a LIKE pattern, so % and _ in it act as SQL wildcards.
			loader = new CursorLoader(PeeeM.getAppContext(),
					PMSQLContact.CATEGORY_CONTACT_URI, 
					null,
					"nbContact > 0  AND Contact.nickname LIKE ? ",
					new String[]{searchText.getText().toString()+"%"},
					"position ASC");
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Both loaders stay active, so a delivery from the one that does not match the current
		// search state is ignored rather than replacing the shown groups.
		if ((loader.getId() == LOAD_SEARCH_CATEGORY) != isSearchText) {
			return;
		}
		// Both branches hand the cursor to changeCursor, which closes the previous group cursor.
		// Each group whose expanded column is 1 is then re-expanded, with pos counting from 0 in
		// cursor order, which matches the group positions.
		switch (loader.getId()) {
		case LOADER_CATEGORY_ID:
			mAdapter.changeCursor(cursor);

			// Guards an empty cursor; the loop ends when pos reaches getCount or moveToNext fails.
			if (!cursor.isAfterLast()) {
				cursor.moveToFirst();
				int pos = 0;

				do {
					if (cursor.getInt(cursor.getColumnIndex("expanded")) == 1) {
						menuList.expandGroup(pos);
					}
					pos++;
				} while (pos < cursor.getCount() && cursor.moveToNext());
			}
			break;

		case LOAD_SEARCH_CATEGORY:
			mAdapter.changeCursor(cursor);
			if (!cursor.isAfterLast()) {
				cursor.moveToFirst();
				int pos = 0;
				do {
					if (cursor.getInt(cursor.getColumnIndex("expanded")) == 1) {
						menuList.expandGroup(pos);
					}
					pos++;
				} while (pos < cursor.getCount() && cursor.moveToNext());
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the loader's cursor from the adapter, because the loader is about to release it.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onDestroy() {
		// Removing all four observers here stops callbacks from touching this fragment's views and
		// adapter after it is destroyed.
		PMNotification.getInstance().removeObserver("RUI", rui);
		PMNotification.getInstance().removeObserver("Notification", notification);
		PMNotification.getInstance().removeObserver("ADD", add);
		PMNotification.getInstance().removeObserver("NB_REQUESTS_RESET", nb_requests_reset);
		super.onDestroy();
	}

	@Override
	public void onOpened() {
		// Records whether the menu that just opened is the secondary one.
		secondaryMenuStatus = MainActivity.slidingMenu.isSecondaryMenuShowing();	
	}

	@Override
	public void onClosed() {

		// Only after the secondary menu was open: an empty result is closed at once, and a
		// non-empty one goes to UpdateNotifications, which closes it after use.
		if(secondaryMenuStatus){
			Cursor notificationList = getActivity().getContentResolver().query(PMSQLNotification.CONTENT_URI, null,
					"status= ?", new String[] { "" + Constants.NOTIFICATION_NOT_VIEWED },
					null);
			if (notificationList.getCount() == 0) {
				notificationList.close();
			} else {
				new UpdateNotifications().execute(notificationList);
			}
		}	
	}

	/**
	 * doInBackground updates each row of the given cursor to NOTIFICATION_VIEWED by its _id, one
	 * update per row, then closes the cursor; its return value of 1 is not read. onPostExecute
	 * runs on the UI thread and recomputes the notification badge.
	 */
	private class UpdateNotifications extends AsyncTask<Cursor, Void, Integer> {

		@Override
		protected Integer doInBackground(Cursor... params) {
			Cursor notificationList = params[0];
			ContentValues cv = new ContentValues();
			cv.put("status", Constants.NOTIFICATION_VIEWED);

			if (notificationList.getCount() != 0) {
				// The first row is updated after moveToFirst and the loop covers the rest; with
				// three rows, row 0 is updated here and rows 1 and 2 in the while loop.
				if (notificationList.moveToFirst()) {
					PeeeM.getAppContext().getContentResolver().update(PMSQLNotification.CONTENT_URI, cv,
							"_id= ?",
							new String[] { "" + notificationList.getInt(notificationList.getColumnIndex("_id")) });

				}

				while (notificationList.moveToNext()) {
					PeeeM.getAppContext().getContentResolver().update(PMSQLNotification.CONTENT_URI, cv,
							"_id= ?",
							new String[] { "" + notificationList.getInt(notificationList.getColumnIndex("_id")) });

				}

			}
			notificationList.close();
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (PMSQLHandler.getInstance().getNBUnreadNotifications() != 0) {
				badgeView.setVisibility(View.VISIBLE);
				unreadNotifications.setText("" + PMSQLHandler.getInstance().getNBUnreadNotifications());
			} else {
				badgeView.setVisibility(View.INVISIBLE);

			}
		}

		@Override
		protected void onPreExecute() { 
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

	/**
	 * Groups are rows of the category cursor and children come from getChildrenCursor for each
	 * group; views are inflated once and reuse the holders stored in their tags.
	 */
	public class ContactListAdapterCursor extends CursorTreeAdapter {

		public ContactListAdapterCursor(Cursor cursor, Context context) {
			super(cursor, context);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			PMLog.d("PeeeM", "Collapsing group: " + groupPosition);

			// Closes the child cursor recorded for this key before the superclass handles the
			// collapse.
			Cursor c = childCursorOpened.get(groupPosition);
			if (c != null && !c.isClosed()) {
				c.close();
			}

			childCursorOpened.remove(groupPosition);
			super.onGroupCollapsed(groupPosition);
		}

		/**
		 * Reads the contact's id, status, accepted value and nickname into finals captured by this
		 * row's listeners. A negative accepted value shows a pending text:
		 * CONTACT_WAITING_FOR_YOU_ACCEPT shows the accept prompt and any other negative value
		 * shows the not-accepted text. Otherwise the row shows stringStatus with emoji spans.
		 */
		@Override
		protected void bindChildView(View view, Context context, final Cursor cursor, boolean isLastChild) {
			final ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();
			final Long pmid = cursor.getLong(cursor.getColumnIndex("_id"));
			final int statusMode = cursor.getInt(cursor.getColumnIndex("status"));
			final int contactAcceptStatus =  cursor.getInt(cursor.getColumnIndex("accepted"));
			final String nickname = cursor.getString(cursor.getColumnIndex("nickname"));

			contactViewHolder.info_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openInfo(pmid); 
				}
			});
			contactViewHolder.ack.setImageResource(PMTools.getImageForMode(cursor.getInt(cursor
					.getColumnIndex("status"))));
			contactViewHolder.contact_row_icon.setImageBitmap(PMTools.getIconForPMiD(pmid, null, contactViewHolder.contact_row_icon));
			contactViewHolder.contact_row_name.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("nickname")),contactViewHolder.contact_row_name.getTextSize()));
			if(cursor.getInt(cursor.getColumnIndex("accepted")) < 0){
				if(cursor.getInt(cursor.getColumnIndex("accepted")) == PMSQLContact.CONTACT_WAITING_FOR_YOU_ACCEPT){
					contactViewHolder.contact_row_detail.setText(Util.getString(R.string.pm_accept_this_contact,getActivity()));	
				}else{
					contactViewHolder.contact_row_detail.setText(Util.getString(R.string.pm_contact_not_accepted, getActivity()));
				}
			}else{
				contactViewHolder.contact_row_detail.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("stringStatus")),contactViewHolder.contact_row_detail.getTextSize()));
			}


			// Views are recycled, so a reused row may still have its panel open; it is reset to
			// closed before new listeners are attached.
			contactViewHolder.cell_option_view.setVisibility(View.GONE);
			contactViewHolder.cell_view.setVisibility(View.VISIBLE);
			contactViewHolder.cell_option_view.setRight(0);

			contactViewHolder.call.setOnClickListener(new View.OnClickListener() {
				//Call Button
				@Override
				public void onClick(View v) {
					// Each action button first clicks the icon to close the panel; a status of 2
					// then refuses the action with a toast.
					contactViewHolder.contact_row_icon.performClick();
					if (statusMode == 2) {
						PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cant_send_msg);
					} else {
						// call the contact
						PeeeMService.getInstance().startCall(pmid);
						PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_voip_calling, contactViewHolder.contact_row_name.getText()
								.toString());
					}

				}
			});

			contactViewHolder.chat.setOnClickListener(new View.OnClickListener() {
				//Chat Button
				@Override
				public void onClick(View v) {
					contactViewHolder.contact_row_icon.performClick();
					if (statusMode == 2) {
						PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cant_send_msg);
					} else {
						Intent intent = new Intent(getActivity(), ChatView.class);
						Bundle b = new Bundle();
						b.putLong("_id", pmid);
						b.putString("nickname", nickname);
						intent.putExtras(b);
						startActivity(intent);
					}

				}
			});

			contactViewHolder.file_transfer.setOnClickListener(new View.OnClickListener() {
				//Transfer Button
				@Override
				public void onClick(View v) {
					contactViewHolder.contact_row_icon.performClick();
					if (statusMode == 2) {
						PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_cant_send_msg);
					} else {
						// Stores the contact id in the static field before the picker starts,
						// since the picker's result carries no contact id.
						MainActivity.selectedPeeemId = pmid;	
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
						intent.setType("*/*");
						startActivityForResult(intent,REQUEST_CODE);
					}

				}
			});
			
			// Pending contacts get a dialog on tap. For CONTACT_WAITING_FOR_YOU_ACCEPT, choice 0
			// sends AOK, choice 1 sends RMU and Cancel (2) only dismisses. For CONTACT_WAITING,
			// choice 0 sends RMU. Any other negative value shows nothing.
			if(contactAcceptStatus < 0){
				//Not Accepted 

				contactViewHolder.cell_option_view.setActivated(false);
				contactViewHolder.cell_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(contactAcceptStatus == PMSQLContact.CONTACT_WAITING_FOR_YOU_ACCEPT){
							final CharSequence[] items = {Util.getString(R.string.pm_accept, getActivity()), Util.getString(R.string.pm_delete, getActivity()), Util.getString(R.string.pm_cancel, getActivity())};
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(Util.getString(R.string.app_name, getActivity()));

							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										PMOutProtocol.AOK(pmid);
										break;
									case 1:
										PMOutProtocol.RMU(pmid);
										break;
									}
								}
							});

							builder.show();
						}else if(contactAcceptStatus == PMSQLContact.CONTACT_WAITING){
							final CharSequence[] items = {Util.getString(R.string.pm_delete, getActivity()), Util.getString(R.string.pm_cancel, getActivity())};
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(Util.getString(R.string.app_name, getActivity()));

							builder.setItems(items, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										PMOutProtocol.RMU(pmid);
										break;
									}
								}
							});

							builder.show();	
						}
					}
				});
			}else{
				//normal contact
				View.OnClickListener onClickView = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						contactViewHolder.cell_option_view.setVisibility(View.VISIBLE);
						contactViewHolder.cell_option_view.bringToFront();
						slide(contactViewHolder.cell_view.getRight(), 0, contactViewHolder.cell_option_view,
								new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								contactViewHolder.call.setVisibility(View.VISIBLE);
								contactViewHolder.chat.setVisibility(View.VISIBLE);
								contactViewHolder.file_transfer.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								contactViewHolder.cell_view.setVisibility(View.GONE);
								contactViewHolder.cell_option_view.invalidate();
							}
						}, 300);

						if (lastRowClick != null) {
							lastRowClick.performClick();
							lastRowClick = null;
						}
						lastRowClick = contactViewHolder.contact_row_icon;
					}

				};
				contactViewHolder.cell_view.setOnClickListener(onClickView);
				// Shows cell_view again and, only if the panel is visible, slides it back to the
				// right edge and hides it and its buttons when the animation ends; lastRowClick is
				// cleared.
				contactViewHolder.contact_row_icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						contactViewHolder.cell_view.setVisibility(View.VISIBLE);
						if (contactViewHolder.cell_option_view.getVisibility() == View.VISIBLE) {
							slide(0, contactViewHolder.cell_view.getRight(), contactViewHolder.cell_option_view,
									new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									contactViewHolder.cell_option_view.setVisibility(View.GONE);
									contactViewHolder.call.setVisibility(View.GONE);
									contactViewHolder.chat.setVisibility(View.GONE);
									contactViewHolder.file_transfer.setVisibility(View.GONE);
								}
							}, 300);

							lastRowClick = null;
						}
					}
				});
				//end normal contact
			}
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			final GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();

			groupViewHolder.CategoryRowTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Cursor c = null;
			if (groupCursor != null) {
				if (isSearchText) {

					c = getActivity().getContentResolver().query(
							PMSQLContact.CONTENT_URI,
							new String[] {
									"Contact._id",
									"Contact.nickname",
									"Contact.status",
									"Contact.stringStatus", 
									"Contact.accepted"
							},
							"Contact.nickname LIKE ? AND Contact.category_id = ?", 
									new String[] {
									searchText.getText().toString()+"%",
									Integer.toString(groupCursor.getInt(groupCursor.getColumnIndex("_id")))}, 
									"status ASC, nickname ASC");
				} else {
					c = getActivity()
							.getContentResolver()
							.query(PMSQLContact.CONTENT_URI,
									null,
									"category_id = ?",
									new String[] { Integer.toString(groupCursor.getInt(groupCursor.getColumnIndex("_id"))) },
									"status ASC, nickname ASC");

					childCursorOpened.put(groupCursor.getInt(groupCursor.getColumnIndex("_id")), c);
				}
			}

			return c;
		}

		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.activity_contact_row, parent, false);
			ContactViewHolder viewHolder = new ContactViewHolder();
			viewHolder.contact_row_icon = (PMRoundedImageView) view.findViewById(R.id.contact_row_icon);
			viewHolder.cell_view = (RelativeLayout) view.findViewById(R.id.cell_view);
			viewHolder.contact_row_name = (TextView) view.findViewById(R.id.contact_row_name);
			viewHolder.ack = (ImageView) view.findViewById(R.id.ack);
			viewHolder.contact_row_detail = (TextView) view.findViewById(R.id.contact_row_detail);
			viewHolder.info_button = (ImageView) view.findViewById(R.id.info_button);

			viewHolder.cell_option_view = (RelativeLayout) view.findViewById(R.id.cell_option_view);

			viewHolder.call = (LinearLayout) view.findViewById(R.id.call);
			viewHolder.chat = (LinearLayout) view.findViewById(R.id.chat);
			viewHolder.file_transfer = (LinearLayout) view.findViewById(R.id.file_transfer);

			view.setTag(viewHolder);
			return view;

		}

		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.activity_category_row, parent, false);

			GroupViewHolder groupViewHolder = new GroupViewHolder();
			groupViewHolder.CategoryRowTextView = (TextView) view.findViewById(R.id.CategoryRowTextView);


			view.setTag(groupViewHolder);

			return view;
		}

		/**
		 * Moves the view horizontally from one x offset in pixels to another with acceleration;
		 * setFillAfter keeps it at the end offset after the animation finishes.
		 */
		public void slide(int from, int to, View option, Animation.AnimationListener listener, int duration) {
			TranslateAnimation anim = new TranslateAnimation(from, to, 0.0f, 0.0f);
			anim.setAnimationListener(listener);
			anim.setDuration(duration);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setFillAfter(true);
			option.startAnimation(anim);
		}
	}

	private static class GroupViewHolder {
		TextView CategoryRowTextView;
	}

	private static class ContactViewHolder {
		PMRoundedImageView contact_row_icon;
		RelativeLayout cell_view;
		TextView contact_row_name;
		ImageView ack;
		TextView contact_row_detail;
		ImageView info_button;
		RelativeLayout cell_option_view;
		LinearLayout call;
		LinearLayout chat;
		LinearLayout file_transfer;

	}

}
