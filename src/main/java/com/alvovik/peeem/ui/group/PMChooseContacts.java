/*
 * Lets the user tick contacts, listed by category, and then either adds them to an existing chat
 * group or creates a new group from them. A CursorLoader supplies the category rows, and the tree
 * adapter runs one contact query per category for its children. Each category's expanded flag is
 * written back to the provider when its header is clicked and is re-applied when the categories
 * load. A nonzero "groupId" extra sends an AGR call for each ticked contact not yet in the group
 * and then opens PMGroupChatView at once. Without that extra, a GRC call is sent, and the chat
 * opens only when the createGroup observer receives the GRC notification.
 */
package com.alvovik.peeem.ui.group;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.GRC;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PMChooseContacts extends PMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Loader id for the category cursor. onCreateLoader and onLoadFinished act only on this id.
	 */
	private static final int LOADER_CATEGORY_ID = -1;
	Context _mContext;
	LinearLayout btnNext;
	String groupName;
	/**
	 * pmids already in the existing group, used as a set with key equal to value. It is filled
	 * only when groupId is nonzero and read only under the same condition.
	 */
	Map<Long, Long> insertedContacts;
	/**
	 * Maps a flat list position to the pmid ticked there. Only the child click handler writes it.
	 */
	Map<Integer, Long> selectedContacts;
	GrouChatContactListAdapterCursor contactAdapter;
	ExpandableListView lstContacts;
	/**
	 * Zero means a new group is to be created. Otherwise it holds the id of the group the contacts
	 * are added to.
	 */
	long groupId = 0;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_choose_contact);

		_mContext = this;
		getSupportLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);

		selectedContacts = new HashMap<Integer, Long>();

		// When the extra is absent, groupId stays 0 and the new-group path is used.
		if (getIntent().getExtras().get("groupId") != null)
			groupId = (Long) getIntent().getExtras().get("groupId");

		if (groupId != 0)
		{
			// Excludes the user's own pmid, so only other members count as already inserted.
			Cursor cursor = getContentResolver().query(PMSQLGroupsRef.CONTENT_URI, null, "gid = ?  AND pmid != ?",
					new String[] { Long.toString(groupId), PMMyself.getInstance().getPmid().toString() }, null);

			insertedContacts = new HashMap<Long, Long>();
			while (cursor.moveToNext())
			{
				Long pmid = cursor.getLong(cursor.getColumnIndex("pmid"));
				insertedContacts.put(pmid, pmid);
			}

			cursor.close();
		}

		// The "groupname" extra must be present. It becomes the new group's name or is passed on
		// to the chat view.
		groupName = getIntent().getExtras().get("groupname").toString();

		lstContacts = (ExpandableListView) findViewById(R.id.lstContactList);

		lstContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Starts with no cursor. onLoadFinished hands it the category cursor.
		contactAdapter = new GrouChatContactListAdapterCursor(null, PeeeM.getAppContext());
		lstContacts.setAdapter(contactAdapter);

		lstContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				ContentValues cv = new ContentValues();
				// The listener runs before the list toggles the group, so isGroupExpanded still
				// reports the old state and its negation is the state after the click. For
				// example, a collapsed group stores expanded = true.
				cv.put("expanded", !lstContacts.isGroupExpanded(groupPosition));
				Uri uri = ContentUris.withAppendedId(PMSQLCategory.CONTENT_URI, id);

				getContentResolver().update(uri, cv, "_id = ?", new String[] { Long.toString(id) });

				TextView image = (TextView) v.findViewById(R.id.CategoryRowTextView);

				// The arrow is picked from the pre-click state, so a group that is expanded now
				// gets the close tile.
				if (lstContacts.isGroupExpanded(groupPosition))
					image.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_tile_close, 0);
				else
					image.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_tile_open, 0);

				// Returning false lets the list perform the expand or collapse itself.
				return false;
			}
		});

		lstContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// The child cursor comes back positioned on the clicked contact's row.
				Cursor c = contactAdapter.getChild(groupPosition, childPosition);
				// Selections are keyed by flat list position at the time of the click. The list
				// moves its own checks when a category above expands or collapses, so the Next
				// handler reads the contacts from the list's checked positions, not from these keys.
				int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
				Long PMId = c.getLong(c.getColumnIndex("_id"));
				// Only a row whose checkbox bindChildView shows can be ticked.
				if (v.findViewById(R.id.chkBox).getVisibility() != View.VISIBLE)
					return true;

				if (!parent.isItemChecked(index))
				{
					parent.setItemChecked(index, true);
					selectedContacts.put(index, PMId);
				}
				else
				{
					parent.setItemChecked(index, false);
					selectedContacts.remove(index);
				}
				
				return true;
			}
		});

		btnNext = (LinearLayout) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without a connection nothing is sent, and no selection is required.
				if (!Util.checkInternet(PMChooseContacts.this))
					PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(R.string.pm_internet_not_available, PMChooseContacts.this));
				else if (lstContacts.getCheckedItemCount() == 0)
					PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(R.string.pm_select_contact, PMChooseContacts.this));
				else
				{
					SparseBooleanArray contactList = lstContacts.getCheckedItemPositions();
					// Sized to the number of checked contacts. Only checked positions are written
					// into it.
					Long[] PMIds = new Long[lstContacts.getCheckedItemCount()];
					int count = 0;

					for (int i = 0; i < contactList.size(); i++)
					{
						// unchecked positions stay in the array with a false value
						if (!contactList.valueAt(i))
							continue;

						// Turns the checked flat position back into group and child indexes under
						// the current expansion, so the contact is read from the row now at that
						// place.
						long packed = lstContacts.getExpandableListPosition(contactList.keyAt(i));
						Cursor c = contactAdapter.getChild(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
						Long PMId = c.getLong(c.getColumnIndex("_id"));
						
						PMLog.i("Broadcast Message", "Contact id : " + PMId);
						PMIds[count++] = PMId;

						// An existing group gets an AGR call only for contacts that are not
						// members yet. A new group sends no AGR.
						if (groupId != 0 && !insertedContacts.containsKey(PMId))
							PMOutProtocol.AGR(groupId, PMId);
					}

					// Adding to an existing group opens the chat at once. Creating a group waits
					// for the server's GRC reply.
					if (groupId != 0)
					{
						Intent broadcastIntent = new Intent(PMChooseContacts.this, PMGroupChatView.class);

						Bundle b = new Bundle();
						b.putLong("groupid", groupId);
						b.putString("groupname", groupName);
						broadcastIntent.putExtras(b);
						PMChooseContacts.this.startActivity(broadcastIntent);
					}
					else
					{
						if (!Util.checkInternet(PMChooseContacts.this))
							PMTools.showToastMessage(PeeeM.getAppContext(), Util.getString(R.string.pm_internet_not_available, PMChooseContacts.this));
						else
						{
							// The observer is registered before GRC is sent, so the reply cannot
							// arrive before anything is listening. onDestroy removes it.
							PMNotification.getInstance().addObserver("GRC", createGroup);
							PMOutProtocol.GRC(PMIds, groupName);
						}
					}
				}
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		CursorLoader loader = null;

		switch (id)
		{
			case LOADER_CATEGORY_ID:
				// Only categories holding at least one contact, in stored position order. The
				// adapter shows groups in cursor order, so a group index equals the cursor row.
				loader = new CursorLoader(PeeeM.getAppContext(), PMSQLCategory.CONTENT_URI, null, "nbContact > 0", null, "position ASC");
				break;
		}

		return (loader);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		switch (loader.getId())
		{
			case LOADER_CATEGORY_ID:
				// Hands the new category cursor to the adapter, which then requests each group's
				// children through getChildrenCursor.
				contactAdapter.changeCursor(cursor);

				if (!cursor.isAfterLast())
				{
					cursor.moveToFirst();
					int pos = 0;
					do
					{
						PMLog.d("pMessenger", "Group: " + cursor.getString(cursor.getColumnIndex("name")) + " / id : " + cursor.getLong(cursor.getColumnIndex("_id"))
								+ " // pos: " + cursor.getLong(cursor.getColumnIndex("position")) + " is Expanded: "
								+ cursor.getInt(cursor.getColumnIndex("expanded")));

						// Restores the stored expanded state. pos is the group index, which
						// matches the cursor row because the adapter uses this same cursor.
						if (cursor.getInt(cursor.getColumnIndex("expanded")) == 1)
							lstContacts.expandGroup(pos);

						pos++;
					}
					while (pos < cursor.getCount() && cursor.moveToNext());
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
		// Drops the category cursor when the loader is reset.
		contactAdapter.changeCursor(null);
	}

	/**
	 * Tree adapter whose groups are category rows and whose children are the contacts in each
	 * category.
	 */
	public class GrouChatContactListAdapterCursor extends CursorTreeAdapter
	{
		LayoutInflater mInflater = null;

		public GrouChatContactListAdapterCursor(Cursor cursor, Context context)
		{
			super(cursor, context);
			mInflater = LayoutInflater.from(PeeeM.getAppContext());
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			// Returns null when there is no group row. Otherwise it lists that category's
			// contacts, sorted by status and then by nickname.
			Cursor cursor = null;
			if (groupCursor != null)
				cursor = PeeeM.getAppContext().getContentResolver().query(PMSQLContact.CONTENT_URI, null, "category_id = ?",
						new String[] { Integer.toString(groupCursor.getInt(groupCursor.getColumnIndex("_id"))) }, "status ASC, nickname ASC");

			return (cursor);
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
		{
			return (mInflater.inflate(R.layout.activity_category_row, parent, false));
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
		{
			TextView tv = (TextView) view.findViewById(R.id.CategoryRowTextView);

			tv.setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
		{
			return (mInflater.inflate(R.layout.broadcast_contact_view, parent, false));
		}

		@Override
		protected void bindChildView(View view, Context context, final Cursor cursor, boolean isLastChild)
		{
			Long pmid = cursor.getLong(cursor.getColumnIndex("_id"));

			TextView name = (TextView) view.findViewById(R.id.contact_row_name);
			TextView ss = (TextView) view.findViewById(R.id.contact_row_detail);
			ImageView im = (ImageView) view.findViewById(R.id.contact_row_icon);
			ImageView mode = (ImageView) view.findViewById(R.id.ack);
			CheckBox selected = (CheckBox) view.findViewById(R.id.chkBox);

			// The box is shown only when accepted is 0 and status is not 2. For example, accepted
			// 0 with status 2 hides it. The group check below can hide it further but never makes
			// it visible again.
			selected.setVisibility(View.VISIBLE);
			if (cursor.getInt(cursor.getColumnIndex("accepted")) == 0 & cursor.getInt(cursor.getColumnIndex("status")) != 2)
				selected.setButtonDrawable(R.drawable.customcheckbox);
			else selected.setVisibility(View.INVISIBLE);

			// With groupId 0 (a new group), this asks about group 0.
			Cursor groupUser = PMSQLHandler.getInstance().contactAvailabilityinGroup(groupId, pmid);
			if (groupUser != null)
			{
				// A membership row with status 1 hides the box, so that contact cannot be ticked
				// again.
				if (groupUser.getInt(groupUser.getColumnIndex("status")) == 1)
					selected.setVisibility(View.INVISIBLE);
				else selected.setButtonDrawable(R.drawable.customcheckbox);
				groupUser.close();
			}
			else selected.setButtonDrawable(R.drawable.customcheckbox);

			mode.setImageResource(PMTools.getImageForMode(cursor.getInt(cursor.getColumnIndex("status"))));

			// Rounds the contact's icon with a radius of 15. The view keeps its current image if
			// null is returned.
			Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools.getIconForPMiD(pmid, null, im), 15);
			if (ic != null)
				im.setImageBitmap(ic);

			name.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("nickname")), name.getTextSize()));
			// A negative accepted value shows the pending text in place of the contact's status
			// string.
			if (cursor.getInt(cursor.getColumnIndex("accepted")) < 0)
				ss.setText("Contact has not accepted you yet...");
			else ss.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("stringStatus")), ss.getTextSize()));
		}
	}

	/**
	 * Receives the server's reply to GRC and opens the chat with the group id and name taken from
	 * that reply.
	 */
	PMNotificationObserver createGroup = new PMNotificationObserver()
	{
		@Override
		public void notification(Object obj)
		{
			GRC cgr = (GRC) obj;

			Intent broadcastIntent = new Intent(PMChooseContacts.this, PMGroupChatView.class);

			Bundle b = new Bundle();
			b.putLong("groupid", cgr.gid);
			b.putString("groupname", cgr.groupName);
			broadcastIntent.putExtras(b);
			PMChooseContacts.this.startActivity(broadcastIntent);
		}
	};

	@Override
	protected void onDestroy()
	{
		// Unregisters the GRC observer, so a late reply does not start an activity from a
		// destroyed one.
		PMNotification.getInstance().removeObserver("GRC", createGroup);
		super.onDestroy();
	}
}
