/*
 * Shows one group chat. The activity takes a group id and name from its intent extras, then starts
 * three loaders whose cursors feed three views: the message list, the member list in a left
 * sliding menu, and a strip of tiles for other open chats. MessageListAdapter picks a row layout
 * from each message's type and fills it from the group messages table, looking up sender names and
 * icons for each row. Sending and leaving the group go through PMOutProtocol. readAllMessages
 * marks the group's messages read on a background thread when the user backs out or the activity
 * is destroyed. getShareMessage overrides a PMShare hook to build the invite text.
 */
package com.alvovik.peeem.ui.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.model.Share;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.PMConstants;
import com.alvovik.peeem.tools.PMEmoKeyboard;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMShare;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Date;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * The activity itself serves as loader callback, animation listener and click listener for the
 * notification button, so each callback routes its work by loader id or by the view or animation
 * it receives.
 */
public class PMGroupChatView extends PMShare implements LoaderManager.LoaderCallbacks<Cursor>, 
	Animation.AnimationListener, OnClickListener {
	
	/**
	 * Binds member rows for the left menu from the contacts loader cursor, which must provide name
	 * and pmid columns.
	 */
	public class GroupChatContacts extends CursorAdapter {

		public GroupChatContacts(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int nameIdx = cursor.getColumnIndex("name");
			int pmidIdx = cursor.getColumnIndex("pmid");
			Long pmid = cursor.getLong(pmidIdx);
			ImageView userPic = ((ImageView) view
					.findViewById(R.id.contact_row_icon));
			// The pmid selects the avatar, which is then rounded with radius 10, the same radius
			// the message rows use.
			Bitmap mCurrentIcon = PMTools.getRoundedCornerBitmap(PMTools
					.getIconForPMiD(pmid, null, userPic), 10);
			userPic.setImageBitmap(mCurrentIcon);

			TextView userName = ((TextView) view
					.findViewById(R.id.notification_name));
			userName.setText(cursor.getString(nameIdx));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.activity_group_chat_contact, null);
		}

	}

	private static RequestToken requestToken;
	public static Twitter twitter;

	LayoutInflater mInflater = null;

	TextView groupId;
	private TextView groupName;

	TextView topText;
	TextView bottomText;

	LinearLayout messages;
	LinearLayout slideDown;
	Animation animSideDown;
	Animation animSideUp;

	/**
	 * Built once per instance from the user's own pmid; every outgoing message row shows this
	 * bitmap.
	 */
	Bitmap mMyIcon = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(),
			null, null);

	EditText messageText;

	CursorAdapter mAdapter = null;
	ListView messageList;

	ImageView emojiButton;

	PMEmoKeyboard emojiFrag;

	private Long groupiD;
	private String groupNameText;
	ImageView mSendButton;
	Context context;

	Bitmap mCurrentIcon;

	String mCurrentName;

	/**
	 * Third loader id, distinct from 0 and 1 below, so onLoadFinished can tell the three cursors
	 * apart by id alone.
	 */
	private final int OPENED_CHATS = 2;

	// Loader ID
	static final int LOADER_MESSAGE_ID = 0x0;
	static final int LOAD_CONTACTS_GROUP_CHAT = 0x1;
	int notificationCount;
	/**
	 * Tracks whether the notification strip is slid down; onClick flips it on each accepted tap.
	 */
	Boolean notificationSlideViewed = false;

	Share[] share;

	// SlidingMenu
	Dialog dialog;
	SlidingMenu leftMenu;
	private LinearLayout btnAddNewContact;
	private LinearLayout btnRemoveSelf;

	GroupChatContacts contactAdapter;
	ListView groupChatContactList;
	
	Button shareBtn;

	/**
	 * Order matters here: window features first, then the views, then the loaders, adapters, menu
	 * and listeners that refer to those views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which is why the title bar is
		// removed first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_group_chat_view);

	
		// Get the intent with all the information to display
		groupiD = (Long) getIntent().getExtras().get("groupid");
		// Both extras are required: groupid must be stored as a long for the cast above, and
		// groupname must be present because toString is called on it directly.
		groupNameText = getIntent().getExtras().get("groupname").toString();
		context = this;
		mInflater = LayoutInflater.from(this.context);

		messageList = (ListView) findViewById(R.id.chatview_message_list);
		messageText = (EditText) findViewById(R.id.chatview_message_text);
		mSendButton = (ImageView) findViewById(R.id.chatview_send);

		emojiButton = (ImageView) findViewById(R.id.smileys);

		// An existing loader that is not reset is restarted rather than reused, so onCreateLoader
		// runs again and the query picks up this instance's groupiD.
		Loader<?> messageLoader = getSupportLoaderManager().getLoader(
				LOADER_MESSAGE_ID);
		if (messageLoader == null || messageLoader.isReset())
			getSupportLoaderManager().initLoader(LOADER_MESSAGE_ID, null, this);
		else
			getSupportLoaderManager().restartLoader(LOADER_MESSAGE_ID, null,
					this);

		// The adapter starts with no cursor; rows arrive later through onLoadFinished.
		mAdapter = new MessageListAdapter(this, null, true);

		messageList.setAdapter(mAdapter);

		messageList.setItemsCanFocus(false);

		// Set Name Of Group
		groupName = (TextView) findViewById(R.id.lbl_typing_notification);
		groupName.setText(groupNameText);

		messageText.clearFocus();

		// ************** Left Menu ************** //
		leftMenu = new SlidingMenu(this);
		leftMenu.setMode(SlidingMenu.LEFT);
		leftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		leftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		leftMenu.setMenu(R.layout.activity_group_chat_left_layout);

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// The menu opens to 70 percent of the screen width: for a 1080 pixel display, 1080 - 324 =
		// 756 pixels.
		leftMenu.setBehindWidth(width - ((width * 30) / 100));

		// Same init-or-restart choice as the message loader, for the member list.
		Loader<?> contactsLoader = getSupportLoaderManager().getLoader(
				LOAD_CONTACTS_GROUP_CHAT);
		if (contactsLoader == null || contactsLoader.isReset())
			getSupportLoaderManager().initLoader(LOAD_CONTACTS_GROUP_CHAT,
					null, this);
		else
			getSupportLoaderManager().restartLoader(LOAD_CONTACTS_GROUP_CHAT,
					null, this);

		contactAdapter = new GroupChatContacts(
				PeeeM.getAppContext(), null);
		groupChatContactList = (ListView) findViewById(R.id.group_chat_contacts);

		groupChatContactList.setAdapter(contactAdapter);

		topText = (TextView) findViewById(R.id.textView1);
		// This label and the add-contact row both open PMChooseContacts. The extra key here is
		// groupId, while this activity reads groupid.
		topText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent broadcastIntent = new Intent(PMGroupChatView.this,
						PMChooseContacts.class);
				Bundle b = new Bundle();
				b.putLong("groupId", groupiD);
				b.putString("groupname", groupNameText);
				broadcastIntent.putExtras(b);
				startActivity(broadcastIntent);

			}
		});
		btnAddNewContact = (LinearLayout) findViewById(R.id.btnAddNewContact);

		btnAddNewContact.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent broadcastIntent = new Intent(PMGroupChatView.this,
						PMChooseContacts.class);
				Bundle b = new Bundle();
				b.putLong("groupId", groupiD);
				b.putString("groupname", groupNameText);
				broadcastIntent.putExtras(b);
				startActivity(broadcastIntent);
			}
		});

		bottomText = (TextView) findViewById(R.id.btnRemoveSelf_text);

		// Confirms leaving the group. On yes, RGR is sent with the group id and the user returns
		// to MainActivity with CLEAR_TOP, which drops the activities above it on the back stack.
		bottomText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PMGroupChatView.this);
				builder.setTitle(Util
						.getString(R.string.app_name, PMGroupChatView.this));

				builder.setMessage(Util
						.getString(
								R.string.pm_leave_group_message,
								PMGroupChatView.this));

				builder.setPositiveButton(
						Util.getString(R.string.pm_yes,
								PMGroupChatView.this),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PMOutProtocol.RGR(groupiD);

								Intent intent = new Intent(
										PMGroupChatView.this,
										MainActivity.class);

								intent.putExtra("From", "ChatView");

								intent.putExtra("isFromChat", false);

								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								startActivity(intent);

							}
						});
				builder.setNegativeButton(
						Util.getString(R.string.pm_no, PMGroupChatView.this),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();

			}
		});

		btnRemoveSelf = (LinearLayout) findViewById(R.id.btnRemoveSelf);

		// Same confirmation as the label above, but the yes branch checks connectivity first. With
		// no connection it only shows a toast and stays on this screen.
		btnRemoveSelf.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PMGroupChatView.this);
				builder.setTitle(Util
						.getString(R.string.app_name, PMGroupChatView.this));

				builder.setMessage(Util
						.getString(
								R.string.pm_leave_group_message,
								PMGroupChatView.this));

				builder.setPositiveButton(
						Util.getString(R.string.pm_yes,
								PMGroupChatView.this),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (!Util.checkInternet(PMGroupChatView.this)) {
									PMTools.showToastMessage(PeeeM
											.getAppContext(), Util.getString(
											R.string.pm_internet_not_available,
											PMGroupChatView.this));
								} else {
									PMOutProtocol.RGR(groupiD);

									Intent intent = new Intent(
											PMGroupChatView.this,
											MainActivity.class);

									intent.putExtra("From", "ChatView");

									intent.putExtra("isFromChat", false);

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									startActivity(intent);
								}

							}
						});
				builder.setNegativeButton(
						Util.getString(R.string.pm_no, PMGroupChatView.this),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();

			}

		});

		// ************** Chat Notifications ************** //

		Loader<?> loaderNotification = getSupportLoaderManager().getLoader(
				OPENED_CHATS);
		// The open-chats loader feeds appendNotifications and uses the same init-or-restart
		// choice.
		if (loaderNotification == null || loaderNotification.isReset())
			getSupportLoaderManager().initLoader(OPENED_CHATS, null, this);
		else
			getSupportLoaderManager().restartLoader(OPENED_CHATS, null, this);

		// Both animations report to this activity's listener methods, which hide the strip once
		// the slide-up has ended.
		animSideDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_down);
		animSideUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_up);
		messages = (LinearLayout) findViewById(R.id.btnMessages);
		messages.setOnClickListener(this);
		animSideDown.setAnimationListener(this);
		animSideUp.setAnimationListener(this);

		// ************** Emoticons Keyboard ************** //
		emojiFrag = new PMEmoKeyboard();
		// The emoji keyboard fragment inserts into the message field and is toggled by the smiley
		// button.
		emojiFrag.setFragmentManager(getSupportFragmentManager());
		emojiFrag.setRelatedView(messageText);
		emojiFrag.setToggleOnClick(emojiButton);

		// Tapping the text field closes the emoji keyboard if it is open and scrolls to the newest
		// message.
		messageText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (PMEmoKeyboard.isEmojKeyboardOn) {
					emojiFrag.hide();
				}
				scrollMyListViewToBottom();
			}
		});

		mSendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!Util.checkInternet(PMGroupChatView.this)) {
					PMTools.showToastMessage(PeeeM.getAppContext(), Util
							.getString(
									R.string.pm_internet_not_available,
									PMGroupChatView.this));
				} else {

					// Whitespace-only input such as three spaces trims to an empty string and
					// sends nothing; non-empty text is sent trimmed.
					if (messageText.getText().toString().trim().equals(""))
						return;
					// Mode 2: user is offline
					if (PMMyself.getInstance().getMode() == 2) {
						PMTools.showToastMessage(PMGroupChatView.this, Util
								.getString(
										R.string.pm_you_offline,
										PMGroupChatView.this));
					} else {
						// The field is cleared only after GRM is called, so a user in offline mode
						// keeps the draft.
						PMOutProtocol.GRM(groupiD, messageText.getText()
								.toString().trim(), PMMyself.getInstance()
								.getPmid());

						messageText.setText("");
					}

				}
			}
		});

		// The share button opens the share popup provided by PMShare.
		shareBtn = (Button) findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSharePopUp();
			}
		});

		// /////////for Google Plus

		// initialize the plus client for the share button
		mPlusClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(
				this).addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		// prevent the plus client from resolving any failed connection attempt
		// on click
		mResolveOnFail = false;
		progressDialog(this);

        // For API levels above 11, all StrictMode thread checks are lifted, so disk and network
        // calls on the UI thread raise no policy violation.
        if (android.os.Build.VERSION.SDK_INT > 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // group id
        groupId = (TextView) findViewById(R.id.groupId);
        // Shown as # plus the hex form from PMTools; getShareMessage uses the same conversion in
        // upper case.
        groupId.setText("#"+PMTools.toHexString(groupiD));
	}
	 
	@Override
	public void onBackPressed() {

		// super.onBackPressed runs first, and the read marking and navigation in goBack follow it.
		super.onBackPressed();
		readAllMessages();
		goBack(false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Messages are also marked read here, so leaving without the back button still updates the
		// read flags.
		readAllMessages();

		uiHelper.onDestroy();
	}

	/**
	 * Returns to MainActivity and finishes this screen, except when the emoji keyboard status is
	 * set and isSent is false. In that case the only effect is clearing the status below.
	 */
	private void goBack(boolean isSent) {

		if (!emojiFrag.getEmojiKeyboardStatus() || isSent) {
			Intent intent = new Intent(this, MainActivity.class);

			intent.putExtra("From", "ChatView");

			intent.putExtra("isFromChat", false);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
			finish();
		}
		emojiFrag.setEmojiKeyboardStatus(false);

	}

	/**
	 * Runs on a new thread so the provider query and update stay off the UI thread.
	 */
	private void readAllMessages() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Cursor cSent = getContentResolver().query(
						PMSQLGroupsMessage.CONTENT_URI, null,
						"gid = ? AND read < ?  ",
						new String[] { Long.toString(groupiD), "false" },
						"date DESC");

				// An empty result means no row matches the unread filter, so no update is issued.
				if (cSent.isAfterLast()) {
					cSent.close();
					return;
				}
				cSent.close();
				ContentValues cv = new ContentValues();

				// The update covers every row with this gid, not only the rows the query returned.
				cv.put("read", true);
				getContentResolver().update(PMSQLGroupsMessage.CONTENT_URI, cv,
						"gid = ? ", new String[] { Long.toString(groupiD) });

			}
		}).start();
	}

	/**
	 * Posted to the list's message queue so it runs after the current pass and sees the adapter's
	 * latest count.
	 */
	private void scrollMyListViewToBottom() {

		messageList.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				messageList.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Each row is built from the group messages cursor; the type column chooses both the layout
	 * and which fields are filled.
	 */
	public class MessageListAdapter extends CursorAdapter {

		public MessageListAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		/**
		 * The scroll is queued before the superclass refresh, but it runs later on the UI thread,
		 * so it selects the last row of the new data.
		 */
		public void notifyDataSetChanged() {
			scrollMyListViewToBottom();
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows never accept clicks or selection.
			return false;
		}

		/**
		 * The type column doubles as the view type, so every stored type must lie between 0 and
		 * ROW_TYPE_COUNT - 1 for ListView recycling to work.
		 */
		public int getItemViewType(int position) {
			Cursor c = (Cursor) getItem(position);
			return c.getInt(c
					.getColumnIndex("type"));
		}

		public int getViewTypeCount() {
			return PMConstants.ROW_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		/**
		 * Runs only when no recycled view of the same type exists. Bubble, font and size
		 * preferences are applied here, so a reused row keeps the settings it had when it was
		 * created.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			int message_type = cursor
					.getInt(cursor
							.getColumnIndex("type"));

			View v;
			switch (message_type) {
			// Received message
			case PMConstants.PM_GROUP_MESSAGE_IN:
				v = mInflater.inflate(R.layout.group_chat_msg_in, parent,
						false);
				TextView t = (TextView) v.findViewById(R.id.msg);
				
				// Bubble Preference
				t.setBackgroundResource(R.drawable.outgoing_green);
				// A bubble value of 0 means no custom choice and keeps the green drawable; any
				// other value is used as a drawable resource id.
				if (PMMyself.getInstance().getBubble() == 0) {
					t.setBackgroundResource(R.drawable.outgoing_green);
				} else {
					t.setBackgroundResource(PMMyself.getInstance().getBubble());
				}

				// Font Style Preference
				t.setTypeface(Typeface.create(PMMyself.getInstance().getFont(),
						Typeface.NORMAL));

				// Font Size Preference
				t.setTextSize(Integer.parseInt(PMMyself.getInstance()
						.getFontSize()));
				
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				icon.setImageBitmap(PMGroupChatView.this.mCurrentIcon);
				break;
			// Sent message
			case PMConstants.PM_GROUP_MESSAGE_OUT:
				v = mInflater.inflate(R.layout.chat_msg_out, parent, false);
				TextView out = (TextView) v.findViewById(R.id.msg);
				// The font size preference is stored as a string and parsed here, so it must be a
				// decimal integer.
				out.setTextSize(Integer.parseInt(PMMyself.getInstance()
						.getFontSize()));
				out.setTypeface(Typeface.create(PMMyself.getInstance().getFont(),
						Typeface.NORMAL));
				ImageView icon2 = (ImageView) v.findViewById(R.id.icon);
				// The rounded bitmap is written back into the shared mMyIcon field, which every
				// outgoing row then displays.
				PMGroupChatView.this.mMyIcon = PMTools
						.getRoundedCornerBitmap(PMGroupChatView.this.mMyIcon,
								10);
				icon2.setImageBitmap(PMGroupChatView.this.mMyIcon);
				break;
			// Member joined / member left
			case PMConstants.PM_GROUP_USER_JOIN:
			// Join and leave events share one layout; bindView fills in the text, icon and name.
			case PMConstants.PM_GROUP_USER_LEFT:
				v = mInflater.inflate(R.layout.group_chat_event_row, parent,
						false);
				break;
			default:
				v = null;
				break;
			}

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int message_type = cursor
					.getInt(cursor
							.getColumnIndex("type"));

			switch (message_type) {
			case PMConstants.PM_GROUP_MESSAGE_IN:
				// A received row fetches the sender's icon by the row's pmid and rounds it before
				// setting the text, date and sender name.
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				Bitmap receivedIcon = PMTools.getIconForPMiD(cursor.getLong(cursor
						.getColumnIndex("pmid")), null,
						icon);
				receivedIcon = PMTools.getRoundedCornerBitmap(receivedIcon, 10);
				icon.setImageBitmap(receivedIcon);
				setMessage(view, context, cursor);
				setDate(view, context, cursor);
				setUsername(view, context, cursor);
				break;
			case PMConstants.PM_GROUP_MESSAGE_OUT:
				// Outgoing rows keep the ack indicator hidden.
				TextView tv = ((TextView) view.findViewById(R.id.ack));
				tv.setVisibility(View.INVISIBLE);
				setMessage(view, context, cursor);
				setDate(view, context, cursor);
				break;
			case PMConstants.PM_GROUP_USER_JOIN:
				ImageView icon2 = (ImageView) view.findViewById(R.id.icon);
				Bitmap joinIcon = PMTools.getIconForPMiD(cursor.getLong(cursor
						.getColumnIndex("pmid")), null,
						icon2);
				joinIcon = PMTools.getRoundedCornerBitmap(joinIcon, 10);
				icon2.setImageBitmap(joinIcon);
				TextView tv2 = ((TextView) view.findViewById(R.id.msg));
				// Join and leave rows show a fixed string run through the emoji spannable; only
				// the icon and name come from the row.
				Spannable spa2 = PMEmojiSpannable.getSpannable(Util.getString(
						R.string.pm_join_msg, PMGroupChatView.this));
				tv2.setText(spa2);

				setUsername(view, context, cursor);
				break;
			case PMConstants.PM_GROUP_USER_LEFT:
				ImageView left_icon = (ImageView) view.findViewById(R.id.icon);
				Bitmap leftIcon = PMTools.getIconForPMiD(cursor.getLong(cursor
						.getColumnIndex("pmid")), null,
						left_icon);
				leftIcon = PMTools.getRoundedCornerBitmap(leftIcon, 10);
				left_icon.setImageBitmap(leftIcon);
				TextView tvleft = ((TextView) view.findViewById(R.id.msg));
				Spannable spaleft = PMEmojiSpannable.getSpannable(Util
						.getString(R.string.pm_left_msg, PMGroupChatView.this));
				tvleft.setText(spaleft);

				setUsername(view, context, cursor);
				break;
			}

		}

		/**
		 * Text from the _message column is converted to a Spannable so that emoji render inline.
		 */
		private void setMessage(View view, Context context, Cursor cursor) {
			TextView tv = ((TextView) view.findViewById(R.id.msg));
			String str = cursor
					.getString(cursor
							.getColumnIndex("_message"));
			Spannable spa = PMEmojiSpannable.getSpannable(str);
			tv.setText(spa);

		}

		private void setDate(View view, Context context, Cursor cursor) {
			TextView date = ((TextView) view.findViewById(R.id.date));
			// The date column holds epoch milliseconds; a message sent five minutes ago reads as a
			// relative span such as 5 minutes ago.
			Date msgDate = new Date(
					cursor.getLong(cursor
							.getColumnIndex("date")));
			date.setText(DateUtils.getRelativeTimeSpanString(
					PeeeM.getAppContext(), msgDate.getTime(), true));

		}

		/**
		 * Looks up the sender by pmid alone in the group reference table and shows the first name
		 * found, or a not-available string when no row matches. The query runs on the UI thread
		 * once for each bind.
		 */
		private void setUsername(View view, Context context, Cursor cursor) {
			TextView name = ((TextView) view.findViewById(R.id.name));
			Cursor user = getContentResolver()
					.query(PMSQLGroupsRef.CONTENT_URI,
							new String[] { "name" },
							"pmid= ?",
							new String[] { ""
									+ cursor.getLong(cursor
											.getColumnIndex("pmid")) },
							null);

			if (user.moveToFirst()) {
				name.setText(user.getString(user
						.getColumnIndex("name")));
			} else {
				name.setText(Util.getString(
						R.string.pm_contact_not_available,
						PMGroupChatView.this));
			}

			// The lookup cursor is closed on both paths.
			user.close();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_MESSAGE_ID:
			// This group's messages, oldest first, so the newest sits at the bottom where the list
			// scrolls.
			return new CursorLoader(PeeeM.getAppContext(),
					PMSQLGroupsMessage.CONTENT_URI, null,
					"gid = ?",
					new String[] { Long.toString(groupiD) },
					"date ASC");

		case LOAD_CONTACTS_GROUP_CHAT:
			// Members of this group other than the user, limited to status 1.
			return new CursorLoader(PeeeM.getAppContext(),
					PMSQLGroupsRef.CONTENT_URI, null,
					"gid = ? AND pmid != ?  AND status= ?",
					new String[] { Long.toString(groupiD),
							PMMyself.getInstance().getPmid().toString(),
							Integer
									.toString(1) },
					null);

		case OPENED_CHATS:
			// Open chats, newest first; the row for this group is skipped later in
			// appendNotifications.
			return new CursorLoader(PeeeM.getAppContext(),
					PMSQLMessage.OPENED_GROUPED_CHATS_URI, null, null, null,
					"date DESC");
		}

		// Any other id yields no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Each finished cursor goes to its consumer by loader id; open chats rebuild the tile
		// strip instead of swapping an adapter cursor.
		if (loader.getId() == LOADER_MESSAGE_ID) {
			mAdapter.changeCursor(cursor);
		} else if (loader.getId() == LOAD_CONTACTS_GROUP_CHAT) {
			contactAdapter.changeCursor(cursor);
		} else if (loader.getId() == OPENED_CHATS) {
			appendNotifications(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the message loader id clears the message adapter; every other id, the open-chats
		// loader included, clears the member list adapter.
		if (loader.getId() == LOADER_MESSAGE_ID) {
			mAdapter.changeCursor(null);

		} else {
			contactAdapter.changeCursor(null);
		}
	}

	/**
	 * Replaces whatever sits in fragment_container with the given fragment in a single commit.
	 */
	public void initRecordFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Removes the current container fragment in one transaction, then places the new one with a
	 * second replace transaction.
	 */
	public void switchContent(Fragment fragment, String tag) {
		getSupportFragmentManager()
				.beginTransaction()
				.remove(
						getSupportFragmentManager().findFragmentById(
								R.id.fragment_container)).commit();
		getSupportFragmentManager().beginTransaction().replace(
				R.id.fragment_container, fragment).commit();
	}
	 

	@Override
	protected void onPause() {
		// PeeeM.removeActivity is called on each pause and matched by addActivity with this
		// instance on each resume.
		PeeeM.removeActivity(PMGroupChatView.class);
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		PeeeM.addActivity(PMGroupChatView.class, this);
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	// Chat Notification slide in/out
	@Override
	public void onClick(View v) {
		// The strip toggles only when the last open-chats cursor had rows. The first tap slides it
		// down and highlights the button; the next tap slides it up and restores the normal
		// background.
		if (v == messages && notificationCount != 0) {
			if (notificationSlideViewed == false) {
				findViewById(R.id.chat_notification).setVisibility(
						View.VISIBLE);
				findViewById(R.id.chat_notification).startAnimation(
						animSideDown);

				notificationSlideViewed = true;
				messages.setBackgroundResource(R.drawable.incomming_chat_highlighted);
			} else {
				findViewById(R.id.chat_notification).startAnimation(animSideUp);
				notificationSlideViewed = false;
				messages.setBackgroundResource(R.drawable.incomming_chat_normal);
			}

		}
	}

	@SuppressWarnings("deprecation")
	private void appendNotifications(Cursor cursor) {

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.horizantal_layout);

		// Previous tiles are removed, so each load rebuilds the strip from scratch.
		parentLayout.removeAllViewsInLayout();

		Long id;

		// The count includes this group's own row: with rows for chat A, this group and chat B, it
		// is 3 while two tiles are shown.
		if (cursor != null)
			notificationCount = cursor.getCount();

		int idIdx;
		int isGroupIdx;

		// moveToFirst also rewinds a cursor that an earlier delivery left past the end. The loop
		// below then handles the rows after the first with the same steps.
		if (cursor.moveToFirst()) {
			idIdx = cursor
					.getColumnIndex("_id");
			id = cursor.getLong(idIdx);

			isGroupIdx = cursor
					.getColumnIndex("isGroup");
			final Boolean isGroup = (cursor.getInt(isGroupIdx) == 1);

			// Comparing the decimal strings gives the same result as comparing the two longs; the
			// current group gets no tile.
			if (Long.toString(groupiD).equals(Long.toString(id)) == false) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.layout_recieved_notification_view,
						null);
				final TextView userName = ((TextView) v
						.findViewById(R.id.user_name_text));
				final Long chatId = id;

				// A tile click runs goBack first. It then opens either a one-to-one ChatView keyed
				// by _id with PanelUp set, or a new PMGroupChatView with that group's id and the
				// tile's name.
				v.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						goBack(false);
						if (isGroup == false) {
							Intent intent = new Intent(
									PMGroupChatView.this, ChatView.class);

							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

							Bundle b = new Bundle();
							b.putLong("_id", chatId);
							b.putBoolean("PanelUp", true);
							intent.putExtras(b);
							startActivity(intent);
						} else {

							Intent broadcastIntent = new Intent(
									PMGroupChatView.this,
									PMGroupChatView.class);
							Bundle b = new Bundle();
							b.putLong("groupid", chatId);
							b.putString("groupname", userName.getText()
									.toString());
							broadcastIntent.putExtras(b);
							startActivity(broadcastIntent);
						}
					}

				});
				ImageView image = (ImageView) v
						.findViewById(R.id.contact_image);

				// One-to-one chats show the contact's rounded avatar; groups show the fixed group
				// icon.
				if (isGroup == false) {
					Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools
							.getIconForPMiD(id, null, image), 12);
					image.setImageBitmap(ic);
				} else {
					image.setImageResource(R.drawable.groupicon);
				}

				int nameIdx = cursor
						.getColumnIndex("name");
				userName.setText(cursor.getString(nameIdx));
				userName.setGravity(Gravity.CENTER);
				TextView messages = (TextView) v
						.findViewById(R.id.numUnreadMessageForChat);
				LinearLayout badge = (LinearLayout) v
						.findViewById(R.id.badge);
				// Lookup errors are caught, leaving num at 0, which hides the badge.
				int num = 0;
				try {
					if (isGroup == false) {
						// Non-Group Chat
						num = PMSQLHandler.getInstance()
								.getNbUnreadMessageFor(id);
					} else {
						// Group Chat
						num = PMSQLHandler.getInstance()
								.getNbUnreadGroupMessageFor(id);
					}

				} catch (Exception e) {
				}
				// A count of 0 hides the whole badge; with 4 unread messages the text reads 4.
				if (num > 0) {
					messages.setVisibility(View.VISIBLE);
					messages.setText("" + num);
				} else {
					badge.setVisibility(View.INVISIBLE);
					messages.setVisibility(View.INVISIBLE);
					messages.setText("");

				}

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins are in pixels: 15 on the left and 5 above and below.
				param.setMargins(15, 5, 0, 5);
				v.setLayoutParams(param);

				parentLayout.addView(v);

			}
		}

		// Handles the second row onward, building each tile exactly as for the first row.
		while (cursor.moveToNext()) {
			idIdx = cursor
					.getColumnIndex("_id");
			id = cursor.getLong(idIdx);

			isGroupIdx = cursor
					.getColumnIndex("isGroup");
			final Boolean isGroup = (cursor.getInt(isGroupIdx) == 1);

			if (Long.toString(groupiD).equals(Long.toString(id)) == false) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.layout_recieved_notification_view,
						null);
				final TextView userName = ((TextView) v
						.findViewById(R.id.user_name_text));
				final Long chatId = id;

				v.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						goBack(false);
						if (isGroup == false) {
							Intent intent = new Intent(
									PMGroupChatView.this, ChatView.class);

							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

							Bundle b = new Bundle();
							b.putLong("_id", chatId);
							b.putBoolean("PanelUp", true);
							intent.putExtras(b);
							startActivity(intent);
						} else {

							Intent broadcastIntent = new Intent(
									PMGroupChatView.this,
									PMGroupChatView.class);
							Bundle b = new Bundle();
							b.putLong("groupid", chatId);
							b.putString("groupname", userName.getText()
									.toString());
							broadcastIntent.putExtras(b);
							startActivity(broadcastIntent);
						}
					}

				});
				ImageView image = (ImageView) v
						.findViewById(R.id.contact_image);

				if (isGroup == false) {
					Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools
							.getIconForPMiD(id, null, image), 12);
					image.setImageBitmap(ic);
				} else {
					image.setImageResource(R.drawable.groupicon);
				}

				int nameIdx = cursor
						.getColumnIndex("name");
				userName.setText(cursor.getString(nameIdx));
				userName.setGravity(Gravity.CENTER);
				TextView messages = (TextView) v
						.findViewById(R.id.numUnreadMessageForChat);
				LinearLayout badge = (LinearLayout) v
						.findViewById(R.id.badge);
				int num = 0;
				try {
					if (isGroup == false) {
						// Non-Group Chat
						num = PMSQLHandler.getInstance()
								.getNbUnreadMessageFor(id);
					} else {
						// Group Chat
						num = PMSQLHandler.getInstance()
								.getNbUnreadGroupMessageFor(id);
					}

				} catch (Exception e) {
				}
				if (num > 0) {
					messages.setVisibility(View.VISIBLE);
					messages.setText("" + num);
				} else {
					badge.setVisibility(View.INVISIBLE);
					messages.setVisibility(View.INVISIBLE);
					messages.setText("");

				}

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.setMargins(15, 5, 0, 5);
				v.setLayoutParams(param);

				parentLayout.addView(v);

			}
		}
	}	 

	@Override
	public void onAnimationEnd(Animation animation) {
		// Hiding waits until the slide-up has played, and only that animation hides the strip; the
		// slide-down leaves it visible.
		if (animation == animSideUp) {
			findViewById(R.id.chat_notification).setVisibility(
					View.GONE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Builds the share text from the displayed group name and the group id in upper-case hex, in
	 * that order, into the pm_share_join_group format.
	 */
	@Override
	protected String getShareMessage() {
		String roomName = groupName.getText().toString();
		String roomid = PMTools.toHexString(groupiD).toUpperCase(Locale.ENGLISH);	
		
		String text = String.format(getResources().getString(R.string.pm_share_join_group), roomName,roomid);
		// A fixed hashtag and handle are appended after the formatted text.
		text+= " #PeeeM @SampleChatApp";
		return text;
	}

}
