/*
 * Shows the user's open conversations in one list that switches between one-to-one chats and group
 * chats. onCreateView builds both cursor adapters and starts two loaders; onLoadFinished hands
 * each result to the matching adapter. The two tab buttons swap which adapter the single list
 * shows. isUserPressed records the visible tab, and the item click, long press and onResume all
 * branch on it, so it must change together with the list's adapter. Tapping a row opens the chat
 * or group screen, and a long press offers to delete the conversation or leave the group.
 */
package com.alvovik.peeem.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.group.PMGroupChatView;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Util;

import java.io.File;

public class PMOpenChats extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set in onCreateView and used by both adapters' newView to inflate rows, so rows can only be
	 * built after the view exists.
	 */
	LayoutInflater mInflater = null;
	ListView mListView;
	ListView mGroupChatListView;
	/**
	 * Static, so one adapter object is shared by every instance of this fragment, and each
	 * onCreateView replaces it with a new one.
	 */
	public static CursorAdapter mAdapter;

	private OpenedGroupedChatAdapter groupAdapter;
	private PMOpenChats context;
	/**
	 * Loader ids. onCreateLoader, onLoadFinished and onLoaderReset route queries and cursors to an
	 * adapter by these values.
	 */
	private final int OPENED_CHATS = 1;
	private final int OPENED_GROUP_CHATS = 2;
	/**
	 * True while the chats tab is shown and false for groups. The click handlers read it to decide
	 * whether a row's position and id refer to a chat or a group.
	 */
	private Boolean isUserPressed = true;
	public ImageView btnUsers;
	public ImageView btnGroups;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		mInflater = inflater;
		View mainView = inflater.inflate(R.layout.open_chats, container, false);
		mListView = (ListView) mainView.findViewById(R.id.openchats_list);
		mGroupChatListView = (ListView) mainView
				.findViewById(R.id.group_chat_list);
		btnUsers = (ImageView) mainView.findViewById(R.id.btn_users);
		btnGroups = (ImageView) mainView.findViewById(R.id.btn_groups);
		context = this;
		isUserPressed = true;
		Bundle b = getActivity().getIntent().getExtras();
		// Both adapters start with no cursor, so rows appear only once the loaders deliver one in
		// onLoadFinished.
		groupAdapter = new OpenedGroupedChatAdapter(PeeeM.getAppContext(), null,
				true);
		mAdapter = new OpenedChatAdapter(PeeeM.getAppContext(),

		null, true);
		// Extras on the host activity's intent pick the first tab. "isFromChat" true selects
		// chats, false selects groups, and without it chats.
		if (b != null && b.containsKey("isFromChat")) {
			if (b.getBoolean("isFromChat")) {
				btnUsers.setImageResource(R.drawable.solo_selected);
				mListView.setAdapter(mAdapter);
				isUserPressed = true;
			} else {
				btnGroups.setImageResource(R.drawable.group_selected);
				mListView.setAdapter(groupAdapter);
				isUserPressed = false;
			}
		} else {
			btnUsers.setImageResource(R.drawable.solo_selected);
			mListView.setAdapter(mAdapter);
		}
		// If a loader with this id exists and is not reset, it is restarted so the query runs
		// again. Otherwise initLoader creates it through onCreateLoader.
		Loader<?> loader = getLoaderManager().getLoader(OPENED_CHATS);
		if ((loader != null) && !loader.isReset()) {
			getLoaderManager().restartLoader(OPENED_CHATS, null, context);
		} else {

			getLoaderManager().initLoader(OPENED_CHATS, null, context);
		}
		// Same create-or-restart step for the group list, so both cursors are loading whichever
		// tab is shown first.
		loader = getLoaderManager().getLoader(OPENED_GROUP_CHATS);
		if ((loader != null) && !loader.isReset()) {
			getLoaderManager().restartLoader(OPENED_GROUP_CHATS, null, context);
		} else {
			getLoaderManager().initLoader(OPENED_GROUP_CHATS, null, context);
		}
		btnUsers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isUserPressed = true;
				mListView.setAdapter(mAdapter);
				// changeButtonColours first sets both icons to unselected, so the selected icon
				// has to be set after it.
				changeButtonColours();
				btnUsers.setImageResource(R.drawable.solo_selected);
			}
		});
		btnGroups.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isUserPressed = false;
				mListView.setAdapter(groupAdapter);
				changeButtonColours();
				btnGroups.setImageResource(R.drawable.group_selected);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
                                    long id) {
				// The id is the row's _id from the visible adapter's cursor: for chats it is the
				// contact's pmid, passed on as "_id".
				if (isUserPressed) {
					Intent intent = new Intent(getActivity(), ChatView.class);
					Bundle b = new Bundle();
					b.putLong("_id", id);
					// getItem returns the adapter's cursor moved to this position, so the nickname
					// is read from the clicked row.
					Cursor c = (Cursor) mAdapter.getItem(position);
					b.putString(
							"nickname",
							c.getString(c
									.getColumnIndex("nickname")));
					intent.putExtras(b);
					startActivity(intent);
				} else {
					// The group's name comes from the group adapter's cursor at this position and
					// its id from the row id.
					final Cursor cursor = (Cursor) groupAdapter.getItem(position);
					Intent groupChatIntent = new Intent(getActivity(),
							PMGroupChatView.class);
					Bundle b = new Bundle();
					b.putLong("groupid", id);
					b.putString("groupname", cursor.getString(cursor
							.getColumnIndex("name")));
					groupChatIntent.putExtras(b);
					startActivity(groupChatIntent);
				}
			}
		});
		// Returning true consumes the long press, so the item click does not also fire.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                           int position, final long id) {
				if (isUserPressed) {
					// Index 0 is the delete entry and index 1 is cancel, which the switch below
					// maps to doing nothing.
					final CharSequence[] items = {
							Util.getString(R.string.pm_delete_conversation,
									getActivity()),
							Util.getString(R.string.pm_cancel, getActivity()) };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(Util.getString(R.string.pm_conversation,
							getActivity()));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									// id is final in the listener signature so this inner listener
									// can use it after the long press returns.
									deleteConversation(id);
									break;
								default:
									break;
							}
						}
					});
					builder.show();
				} else {
					final CharSequence[] items = {
							Util.getString(R.string.pm_leave_group,
									getActivity()),
							Util.getString(R.string.pm_cancel, getActivity()) };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(Util.getString(R.string.pm_conversation,
							getActivity()));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int pos) {
							switch (pos) {
								// Leaving sends RGR with the pressed row's id, the group's _id.
								case 0:
									dialog.dismiss();
									PMOutProtocol.RGR(id);
									mAdapter.notifyDataSetChanged();
									break;
								default:
									break;
							}
						}
					});
					builder.show();
				}
				return true;

			}
		});
		return mainView;
	}

	@Override
	public void onResume() {
		// Reapplies the adapter for the remembered tab, so coming back to the fragment keeps the
		// tab the user chose.
		if (isUserPressed) {
			mListView.setAdapter(mAdapter);
		} else {
			mListView.setAdapter(groupAdapter);
		}
		super.onResume();
	}

	private void changeButtonColours() {
		btnGroups.setImageResource(R.drawable.group_unselected);
		btnUsers.setImageResource(R.drawable.solo_unselected);
	}

	/**
	 * Deletes every message row with this pmid from the message provider. It then recursively
	 * removes the folder under PeeeM on external storage named by the hex form of pmid.
	 */
	private void deleteConversation(long pmid) {
		getActivity().getContentResolver().delete(PMSQLMessage.CONTENT_URI,
				"pmid = ?", new String[] { Long.toString(pmid) });
		String path = Environment.getExternalStorageDirectory() + "/PeeeM/"
				+ PMTools.toHexString(pmid);
		File folder = new File(path);
		Util.DeleteRecursive(folder);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Stays null for an id other than the two constants.
		Loader<Cursor> loader = null;
		switch (id) {
			case OPENED_CHATS:
				// With max(date), SQLite takes each chat's other columns from its last message.
				loader = new CursorLoader(PeeeM.getAppContext(),
						PMSQLMessage.OPENED_CHATS_URI, new String[] { "*", "max(Message.date)" }, null, null,
						"date DESC");
				break;
			case OPENED_GROUP_CHATS:
				// All group rows, newest date first. Each row's last message is fetched separately
				// in the group adapter's bindView.
				loader = new CursorLoader(PeeeM.getAppContext(),
						PMSQLGroups.CONTENT_URI, null, null, null,
						"date DESC");
				break;
			default:
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == OPENED_CHATS) {
			// CursorAdapter.changeCursor closes the previous cursor, so each new load replaces the
			// old one without leaving it open.
			mAdapter.changeCursor(cursor);
		} else if (loader.getId() == OPENED_GROUP_CHATS) {
			groupAdapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == OPENED_CHATS) {
			// Drops the cursor when the loader's data is reset, so the list stops reading a cursor
			// the loader is releasing.
			mAdapter.changeCursor(null);
		} else if (loader.getId() == OPENED_GROUP_CHATS) {
			groupAdapter.changeCursor(null);
		}
	}

	/**
	 * Binds one chat row from the opened-chats cursor: avatar for the pmid, nickname, unread badge
	 * and a one-line preview of the last message chosen by its type.
	 */
	class OpenedChatAdapter extends CursorAdapter {

		public OpenedChatAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View contentView, Context context, Cursor cursor) {
			Long pmid = cursor.getLong(cursor
					.getColumnIndex("_id"));
			TextView name = (TextView) contentView.findViewById(R.id.contact_row_name);
			TextView ss = (TextView) contentView.findViewById(R.id.contact_row_detail);
			ImageView im = (ImageView) contentView
					.findViewById(R.id.contact_row_icon);
			TextView numUnread = (TextView) contentView
					.findViewById(R.id.numUnreadMessage);
			Bitmap ic = (PMTools.getRoundedCornerBitmap(
					PMTools.getIconForPMiD(pmid, null, im), 15));
			im.setImageBitmap(ic);
			int num = 0;
			// Any failure while counting is swallowed and leaves num at 0, which hides the badge.
			try {
				num = PMSQLHandler.getInstance().getNbUnreadMessageFor(pmid);
			} catch (Exception e) {
			}
			if (num > 0) {
				numUnread.setVisibility(View.VISIBLE);
				numUnread.setText("" + num);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so rows keep the same layout
				// with or without unread messages.
				numUnread.setVisibility(View.INVISIBLE);
				numUnread.setText("");
			}
			name.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor
					.getColumnIndex("nickname")), name
					.getTextSize()));
			int message_type = cursor.getInt(cursor
					.getColumnIndex("type"));
			// 0/1 text, 2/3 picture, 4/5 video, 6/7 audio note, 10 invitation
			switch (message_type) {

				case PMConstants.PM_MSG_IN:
				case PMConstants.PM_MSG_OUT:
					ss.setText(PMEmojiSpannable.getSpannable(
							cursor.getString(cursor
									.getColumnIndex("message")),
							ss.getTextSize()));
					break;
				case PMConstants.PM_IMG_IN:
				case PMConstants.PM_IMG_OUT:
					ss.setText(Util.getString(R.string.pm_picture,
							getActivity()));
					break;
				case PMConstants.PM_VDO_IN:
				case PMConstants.PM_VDO_OUT:
					ss.setText(Util.getString(R.string.pm_video, getActivity()));
					break;
				case PMConstants.PM_MEO_IN:
				case PMConstants.PM_MEO_OUT:
					ss.setText(Util.getString(R.string.pm_audionote,
							getActivity()));
					break;
				case PMConstants.PM_INV_IN:
					ss.setText(String.format(getResources().getString(
							R.string.pm_invited_msg), cursor.getString(cursor
							.getColumnIndex("message"))));
					break;
				default:
					break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Both adapters inflate the same row layout, and bindView fills it.
			return mInflater
					.inflate(R.layout.activity_open_chat_row, parent, false);
		}

	}

	/**
	 * Binds one group row. For each bind it queries that group's messages ordered by date and uses
	 * the last one as the preview. When that message is a join or leave event, it runs one more
	 * query for the member's name.
	 */
	class OpenedGroupedChatAdapter extends CursorAdapter {

		public OpenedGroupedChatAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View contentView, Context context, Cursor cursor) {
			TextView name = (TextView) contentView.findViewById(R.id.contact_row_name);
			ImageView im = (ImageView) contentView
					.findViewById(R.id.contact_row_icon);
			TextView ss = (TextView) contentView.findViewById(R.id.contact_row_detail);
			TextView numUnread = (TextView) contentView
					.findViewById(R.id.numUnreadMessage);
			Cursor messageCursor = getActivity().getContentResolver().query(
					PMSQLGroupsMessage.CONTENT_URI,
					new String[] {
							"_message",
							"type",
							"pmid" },
					"gid=?", new String[] { ""
							+ cursor.getLong(cursor.getColumnIndex("_id")) },
					"date");
			// moveToLast on the date-ordered result picks the most recent message. With no
			// messages the preview text is not set.
			if ((messageCursor != null) && messageCursor.moveToLast()) {
				// type 2: member joined, type 3: member left
				if (messageCursor.getInt(messageCursor
						.getColumnIndex("type")) == PMConstants.PM_GROUP_USER_JOIN) {
					// Looks up the name for the message's pmid in PMSQLGroupsRef.
					Cursor user = getActivity().getContentResolver().query(
							PMSQLGroupsRef.CONTENT_URI,
							new String[] { "name" },
							"pmid= ?",
							new String[] { ""
									+ messageCursor.getLong(messageCursor
											.getColumnIndex("pmid")) },
							null);
					// Concatenation turns the spannable into plain text, followed by a space and
					// the joined text.
					ss.setText(PMEmojiSpannable.getSpannable(
							user.getString(user
									.getColumnIndex("name")),
							ss.getTextSize())
							+ " "
							+ Util.getString(R.string.pm_join_msg,
									getActivity()));
					user.close();
				} else if (messageCursor.getInt(messageCursor
						.getColumnIndex("type")) == PMConstants.PM_GROUP_USER_LEFT) {
					Cursor user = getActivity().getContentResolver().query(
							PMSQLGroupsRef.CONTENT_URI,
							new String[] { "name" },
							"pmid= ?",
							new String[] { ""
									+ messageCursor.getLong(messageCursor
											.getColumnIndex("pmid")) },
							null);
					ss.setText(PMEmojiSpannable.getSpannable(
							user.getString(user
									.getColumnIndex("name")),
							ss.getTextSize())
							+ " "
							+ Util.getString(R.string.pm_left_msg,
									getActivity()));
					user.close();
				} else {
					ss.setText(PMEmojiSpannable.getSpannable(messageCursor
							.getString(messageCursor
									.getColumnIndex("_message")), ss
							.getTextSize()));
				}
			}
			messageCursor.close();
			int num = 0;
			// Like the chat adapter, a failed count leaves num at 0 and hides the badge.
			try {
				num = PMSQLHandler.getInstance().getNbUnreadGroupMessageFor(
						cursor.getLong(cursor.getColumnIndex("_id")));
			} catch (Exception e) {
			}
			if (num > 0) {
				numUnread.setVisibility(View.VISIBLE);
				numUnread.setText("" + num);
			} else {
				numUnread.setVisibility(View.INVISIBLE);
				numUnread.setText("");
			}
			// Groups always get the fixed group icon rather than a per-id avatar.
			im.setImageResource(R.drawable.groupicon);
			name.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor
					.getColumnIndex("name")), name.getTextSize()));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater
					.inflate(R.layout.activity_open_chat_row, parent, false);
		}
	}
}
