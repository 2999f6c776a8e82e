/*
 * Runs the app's main screen: a four-page tab pager, a left sliding menu for the user's own id,
 * name, status and group actions, and a right sliding menu listing contact change notifications.
 * Two cursors over unread direct and group messages are watched by content observers, which
 * rebuild the tab strip so the Opened Chats title and icon reflect unread state. Notification rows
 * and, for file sending, contact rows come from CursorLoaders, whose callbacks swap cursors into
 * the two CursorAdapter subclasses. Picked or captured profile pictures are decoded, squared, fit
 * to 200 by 200, rotated per EXIF and sent as PNG bytes, while other picked files are sent to a
 * chosen contact. PMNotification observers are added in onCreate, implementLeftNav or the join
 * dialog and removed when they fire or in onDestroy.
 */
package com.alvovik.peeem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravio.library.Fenravio;
import com.alvovik.peeem.custom_animations.ZoomOutPageTransformer;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.db.PMLocalNotifications;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.db.structure.PMSQLNotification;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.protocol.GRC;
import com.alvovik.peeem.tools.FileTransfer.PMFileSender;
import com.alvovik.peeem.tools.OpenUDID_manager;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMNotificationObserver;
import com.alvovik.peeem.tools.PMShare;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.add.PMAddActivity;
import com.alvovik.peeem.ui.group.PMChooseContacts;
import com.alvovik.peeem.ui.group.PMGroupChatView;
import com.alvovik.peeem.ui.main.PMContactList;
import com.alvovik.peeem.ui.main.PMFiles;
import com.alvovik.peeem.ui.main.PMOpenChats;
import com.alvovik.peeem.ui.main.PMProfile;
import com.alvovik.peeem.ui.main.PMShoutView;
import com.alvovik.peeem.ui.preferences.PMPreferences;
import com.alvovik.peeem.ui.secondary.BroadcastMessage;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Constants;
import com.alvovik.peeem.util.Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public class MainActivity extends PMShare implements OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Log tag used by the pager adapter's title logging.
	 */
	final String TAG = "MainActivity";

	/**
	 * Static; each onCreate replaces it with a fresh menu attached to the newest instance, and
	 * onActivityResult toggles it after a profile picture is set.
	 */
	public static SlidingMenu slidingMenu;

	private LinearLayout btnAddContact;
	private LinearLayout btnCreateGroup;
	private LinearLayout btnBroadcastMessage;
	private LinearLayout btnPreferences;
	private LinearLayout btnJoinGroup;

	/**
	 * Request codes that tell onActivityResult which flow a result belongs to; any other code that
	 * returns RESULT_OK with data is treated, when online, as a file to send.
	 */
	public static final int RESULT_CAPTURE_IMAGE = 3124;
	public static final int RESULT_LOAD_IMAGE = 3125;
	public static int RESULT_LOAD_IMAGE_PICTURE = 31243;
	/**
	 * The camera or picker output file; kept across recreation through onSaveInstanceState so a
	 * result delivered to a new instance can still find it.
	 */
	private File tempImage;

	public static Twitter twitter;
	/**
	 * True between onResume and onPause, so it reports whether this screen is in the foreground.
	 */
	public static boolean isViewd;
	private static RequestToken requestToken;


	/**
	 * Created once per activity instance and handed out by MyPagerAdapter.getItem for pages 0 to
	 * 3, in tab order.
	 */
	private final Fragment ContactList = new PMContactList();
	private final Fragment OpenChats = new PMOpenChats();
	private final Fragment files = new PMFiles();
	private final Fragment shoutView = new PMShoutView();

	/**
	 * Share request observers; onCreate registers each under its SHARE_*_FROM_REQUEST key and
	 * onDestroy removes them again.
	 */
	PMNotificationObserver fb_share_not = new PMNotificationObserver() {

		@Override
		public void notification(Object o) {
			loginWithFB();
		}
	};

	PMNotificationObserver tw_share_not = new PMNotificationObserver() {

		@Override
		public void notification(Object o) {
			loginToTwitter();
		}
	};

	PMNotificationObserver gp_share_not = new PMNotificationObserver() {

		@Override
		public void notification(Object o) {
			loginWithGooglePlus();
		}
	};

	private LinearLayout online;
	private LinearLayout busy;
	private LinearLayout offline;

	private TextView statusMessage;
	private ImageView icon;



	LayoutInflater mInflater = null;


	/**
	 * Backs the right menu's list; it starts without a cursor and receives one from the
	 * notifications loader.
	 */
	private NotificationListAdapter notificationAdapter;
	private ListView notificationList;

	private Bitmap iconImage;
	

	Long PMiD;
	Dialog dialog;
	Button shareBtn;
	/**
	 * Loader ids, routed by onCreateLoader, onLoadFinished and onLoaderReset.
	 */
	private static final int LOAD_CONTACTS = 3;
	private static final int LOAD_NOTIFICATIONS = 4;
	ListView contactList;
	ContactList adapter;
	/**
	 * The data string of the last picked file, kept in a field so the contact chooser's click
	 * handler can send it after the dialog opens.
	 */
	String filePath;
	/**
	 * Contact to send picked files to; 0 means none is chosen, which makes onActivityResult show
	 * the contact chooser instead of sending.
	 */
	static public long selectedPeeemId =0;
	private PagerSlidingTabStrip tabs;
	/**
	 * Static so onActivityResult can switch pages; page indices are 0 contact list, 1 opened
	 * chats, 2 files, 3 shout.
	 */
	public static ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		OpenUDID_manager.sync(PeeeM.getAppContext());
		setContentView(R.layout.activity_main);
		// Restores the camera or picker file saved by onSaveInstanceState.
		if (savedInstanceState != null)
			tempImage = (File) savedInstanceState.getSerializable("tempImage");

		// Observing the PMSQLMessage changes
		messageCount = getContentResolver().query(PMSQLMessage.CONTENT_URI, null,"read = ?",new String[] { "0" }, null);
		// Each cursor holds only unread rows (read = 0), so its getCount is the unread number read
		// by the tab title and icon.
		groupMessageCount = getContentResolver().query(PMSQLGroupsMessage.CONTENT_URI,	null,"read = ?",new String[] { "0" }, null);
		// The observers run on Handlers of the main thread; both cursors stay open and registered
		// until onDestroy unregisters them.
		mMessageObserver = new MessageObserver(new Handler());
		groupMessageObserver = new GroupMessageObserver(new Handler());
		messageCount.registerContentObserver(mMessageObserver);
		groupMessageCount.registerContentObserver(groupMessageObserver);

		//Adding the pagers
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// With state saving off the pager does not restore its own saved page; the offscreen limit
		// of 5 exceeds the four pages, so all of them stay created while swiping.
		pager.setSaveEnabled(false);
		pager.setOffscreenPageLimit(5);
		
		// A true "tab" extra opens the Files page. The notification extras handled below can still change
		// the page.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.getBoolean("tab")) {
				pager.setCurrentItem(2);
			}
		}
		// The tab strip reads titles and icons from the pager's adapter, so it is bound only after
		// setAdapter.
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		
		tabs.setDividerColor(0xFFffffff);
		tabs.setBackgroundResource(R.color.tab_background_color);
		tabs.setTextColor(0xFFffffff);
		tabs.setIndicatorColor(0xFFcccccc);

		// Page transformers need API 11 or later.
		if (Build.VERSION.SDK_INT >= 11) {
			pager.setPageTransformer(true, new ZoomOutPageTransformer());
		}

		//check if opened by notification
		if(getIntent().hasExtra("From")){
			// A notification tap first shows Opened Chats; a "contact" page then moves to the
			// contact list, "group" opens the group chat for groupId, and any other page value
			// opens the one-to-one chat for pmid on top of this screen.
			if(getIntent().getStringExtra("From").equals("Notification")){
				pager.setCurrentItem(1);
				if(getIntent().getStringExtra("page").equals("contact")){
					pager.setCurrentItem(0);
				}else if(getIntent().getStringExtra("page").equals("group")){
					Intent i = new Intent(PeeeM.getAppContext(),PMGroupChatView.class);
					Bundle b1 = new Bundle();
					b1.putLong("groupid", getIntent().getLongExtra("groupId",0));
					b1.putString("groupname", getIntent().getStringExtra("name"));
					i.putExtras(b1);
					startActivity(i);
				}
				else {
					Intent notifyChat = new Intent(PeeeM.getAppContext(), ChatView.class);
					Bundle b1 = new Bundle();
					b1.putLong("_id", getIntent().getLongExtra("pmid", 0));
					b1.putString("nickname", getIntent().getStringExtra("name"));
					b1.putString("From","Notification");
					notifyChat.putExtras(b1);
					startActivity(notifyChat);
				}
			}
			// Coming back from a chat also lands on Opened Chats.
			if(getIntent().getStringExtra("From").equals("ChatView")){
				pager.setCurrentItem(1);
			}
		}
		
		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);

		// The left menu holds the profile and actions, the right menu the notification list;
		// full-screen touch mode lets a swipe anywhere on the content open them.
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		slidingMenu.setMenu(R.layout.activity_left_layout);
		slidingMenu.setSecondaryMenu(R.layout.activity_right_layout);


		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// Menus cover 80 percent of the screen width: for a width of 1080 pixels, 1080 -
		// 1080*20/100 = 864 pixels, leaving 216 pixels of content visible.
		slidingMenu.setBehindWidth(width-(width*20/100));
		
		// Must run before anything touches online, busy, offline, statusMessage or icon, since it
		// looks them up.
		implementLeftNav();

		// Both adapters' newView inflate rows with this inflater, so it is set before any adapter
		// binds.
		mInflater = LayoutInflater.from(PeeeM.getAppContext());

		// Load Notifications
		Loader<Object> loader = getLoaderManager().getLoader(LOAD_NOTIFICATIONS);
		// Restarts a loader that is still live so it queries again; otherwise creates it.
		if (loader != null && !loader.isReset()) {

			getLoaderManager().restartLoader(LOAD_NOTIFICATIONS, null, this);
		} else {
			getLoaderManager().initLoader(LOAD_NOTIFICATIONS, null, this);
		}

		notificationList = (ListView) findViewById(R.id.notification_list);
		btnJoinGroup = (LinearLayout) findViewById(R.id.btn_joinGroup);
		btnJoinGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mode 2 is offline, as setStatusImage maps it; joining is refused while offline.
				if (PMMyself.getInstance().getMode() == 2) {
					PMTools.showToastMessage(PeeeM.getAppContext(),
							R.string.pm_you_offline);

				} else {

					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
					final EditText input = new EditText(MainActivity.this);
					input.setHint(R.string.pm_group);

					// The group id is limited to 8 characters, matching the 8-hex-digit check done
					// when Yes is pressed.
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(8);
					input.setFilters(FilterArray);
					
					input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

					alert.setView(input);

					alert.setTitle(Util.getString(R.string.app_name, MainActivity.this));
					alert.setMessage(Util.getString(R.string.pm_joining_question, MainActivity.this));
					alert.setPositiveButton(Util.getString(R.string.pm_yes, MainActivity.this), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// check internet connection
							if (!Util.checkInternet(MainActivity.this)) {
								PMTools.showToastMessage(PeeeM .getAppContext(),
										R.string.pm_internet_not_available);
							} else {

								// get the group id
								String value = input.getText().toString().trim();
							
								
								// The id is parsed as base 16 only after the 8-hex-digit check
								// passes, so "1A2B3C4D" becomes 439041101; groupAvailability
								// returning false means that group is already joined.
								if((!PMTools.isValid8HexDigit(value))){
									PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_gid_not_valid);
								}
								else{
									if(!PMSQLHandler.getInstance().groupAvailability(Long.parseLong(value, 16))){
										
										PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_already_in_group);
									}
									else{
										
										if (value.length() == 0) {
											PMTools.showToastMessage(
													PeeeM.getAppContext(),
													R.string.pm_gid_not_valid);
										} else {

											// Hides the keyboard opened for the dialog's text
											// field.
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(input
													.getWindowToken(), 0);

											if (PMTools
													.isValid8HexDigit(value)) {
												
												// Sends the join request, then registers grc under
												// "GRC" so the group confirmation opens the chat;
												// grc removes itself after one reply.
												PMOutProtocol.JGR(value);
												PMNotification
														.getInstance()
														.addObserver(
																"GRC",
																grc);

											} else {
												PMTools.showToastMessage(PeeeM
														.getAppContext(),
														R.string.pm_gid_not_valid);
											}
										}
									}

								}
							
							}
						
						}
					});

					alert.setNegativeButton(Util.getString(R.string.pm_no, MainActivity.this),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});

					alert.show();
				}
			}
		});

		notificationList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter cursor is positioned at the clicked notification; its pmid
						// is looked up in contacts so the profile opens only for a contact that
						// still exists.
						Cursor c = (Cursor) (notificationAdapter
								.getItem(position));
						Cursor cursor = getBaseContext().getContentResolver()
								.query(PMSQLContact.CONTENT_URI, null,
										"_id= ?",
										new String[] { c.getLong(c.getColumnIndex("pmid"))+"" },
										null);
						if (cursor != null && cursor.moveToFirst()) {
							
							Intent i = new Intent(MainActivity.this,
									PMProfile.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("pmid", c.getLong(c
									.getColumnIndex("pmid")));
							i.putExtra("notificationId",c.getInt(c
									.getColumnIndex("_id")));
							startActivity(i);

						} else {
							PMTools.showToastMessage(PeeeM.getAppContext(),
									R.string.pm_contact_not_available);
						}
						// The lookup cursor is closed on both branches, found or not.
						if (cursor != null) {
							cursor.close();
						}

					}

				});

		//setting the custom Adapters
		notificationAdapter = new NotificationListAdapter(getApplicationContext(), null);
		notificationList.setAdapter(notificationAdapter);

		btnCreateGroup = (LinearLayout) findViewById(R.id.btnfaq);
		btnCreateGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Offline users (mode 2) cannot create groups; otherwise a name is asked for and
				// PMChooseContacts is opened with it under "groupname".
				if (PMMyself.getInstance().getMode() == 2) {
					PMTools.showToastMessage(PeeeM.getAppContext(),
							R.string.pm_you_offline);

				} else {


					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

					final EditText input = new EditText(MainActivity.this);
					input.setHint(Util.getString(R.string.pm_set_groupname, MainActivity.this));
					alert.setView(input);

					alert.setTitle(Util.getString(R.string.app_name, MainActivity.this));
					alert.setMessage(Util.getString(R.string.pm_create_group, MainActivity.this));


					alert.setPositiveButton(Util.getString(R.string.pm_yes,
							MainActivity.this),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									// get the group name
									String value = input.getText().toString().trim();
									// The text is trimmed first, so a name of only spaces counts
									// as empty.
									if (value.length() == 0) {
										PMTools.showToastMessage(PeeeM.getAppContext(),
												R.string.pm_add_group_name);
									} else {

										InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(input
												.getWindowToken(), 0);

										Intent in = new Intent(MainActivity.this, PMChooseContacts.class);
										Bundle b11 = new Bundle();
										b11.putString("groupname",value);
										in.putExtras(b11);
										startActivity(in);

									}

								}
							});

					alert.setNegativeButton(Util.getString(R.string.pm_no, MainActivity.this),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});

					alert.show();

				}
			}
		});

		btnPreferences = (LinearLayout) findViewById(R.id.btnPreferences);
		btnPreferences.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this.getBaseContext(),
						PMPreferences.class);
				startActivity(i);

			}
		});

		shareBtn = (Button) findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(this);
		// From API 12 up, replaces this thread's StrictMode policy with one that permits every
		// operation.
		if (Build.VERSION.SDK_INT > 11) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Fenravio is initialised only when getUser throws IllegalStateException. The own pmid in
		// hex serves as the user id.
		try {
			Fenravio.get().getUser();
		} catch (IllegalStateException ex) {
			Fenravio.init(this.getApplicationContext(), "www.chatapp.example", PMTools.toHexString(PMMyself.getInstance().getPmid()));
		}

		// The share observers are added on each create and removed in onDestroy, one registration
		// per instance.
		PMNotification.getInstance().addObserver("SHARE_FB_FROM_REQUEST",fb_share_not);
		PMNotification.getInstance().addObserver("SHARE_TW_FROM_REQUEST",tw_share_not);
		PMNotification.getInstance().addObserver("SHARE_GP_FROM_REQUEST",gp_share_not);


	}

	/**
	 * Copies src into dst in 1024-byte chunks; each loop writes exactly the number of bytes read,
	 * so a final read of 700 bytes writes 700, and the loop ends when read reports no more bytes.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	/**
	 * Fires on the group confirmation after a join request: opens the group chat with the
	 * confirmed gid and name, then unregisters itself so one join opens one chat; onDestroy also
	 * removes it if no reply came.
	 */
	PMNotificationObserver grc = new PMNotificationObserver() {

		@Override
		public void notification(Object o) {

			GRC grc = (GRC) o;

			Intent i = new Intent(MainActivity.this, PMGroupChatView.class);
			Bundle b11 = new Bundle();
			b11.putLong("groupid", grc.gid);
			b11.putString("groupname", grc.groupName);
			i.putExtras(b11);
			startActivity(i);
			PMNotification.getInstance().removeObserver("GRC", this);
		}
	};

	/**
	 * Fills the left menu from PMMyself: the id as upper-case hex after '#', the name, the mode
	 * highlight, the status message and the picture. It runs in onCreate and again in each
	 * onResume, so the menu shows current profile data; listeners are simply set again each time.
	 */
	public void implementLeftNav() {


		((TextView) findViewById(R.id.peeem_id)).setText("#"
				+ PMTools.toHexString(PMMyself.getInstance().getPmid())
				.toUpperCase(Locale.ENGLISH));

		((TextView) findViewById(R.id.peeem_name)).setText(PMMyself.getInstance().getName());


		online = (LinearLayout) findViewById(R.id.btn_online_state);
		online.setOnClickListener(this);

		busy = (LinearLayout) findViewById(R.id.btn_busy_state);
		busy.setOnClickListener(this);

		offline = (LinearLayout) findViewById(R.id.btn_offiline_state);
		offline.setOnClickListener(this);

		// Only draws the highlight; unlike setStatusImage it sends nothing to the server.
		setInittalStatusMode(PMMyself.getInstance().getMode());

		statusMessage = (EditText) findViewById(R.id.statsuMessage);

		statusMessage.setText(PMMyself.getInstance().getSS());
		// Enter or IME Done sends the edited status message with STM when a connection exists;
		// returning false lets the widget's default action run as well.
		statusMessage
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								|| (actionId == EditorInfo.IME_ACTION_DONE)) {
							if (!Util.checkInternet(MainActivity.this)) {
								PMTools.showToastMessage(PeeeM.getAppContext(),
										R.string.pm_internet_not_available);
							} else {

								PMOutProtocol.STM(statusMessage.getText()
										.toString());

								statusMessage.setText(statusMessage.getText()
										.toString());

							}
						}
						return false;
					}
				});

		icon = (ImageView) findViewById(R.id.icon);
		icon.setOnClickListener(this);

		// The observer is registered before the lookup and kept only while no picture is returned;
		// when getIconForPMiD gives a bitmap it is removed at once.
		PMNotification.getInstance().addObserver(
				"refresh_icon", refresh_icon);

		iconImage = PMTools.getIconForPMiD(
				PMMyself.getInstance().getPmid(),
				"refresh_icon", icon);
		if (iconImage != null) {
			// Every rounded icon in this file uses corner radius 10.
			icon.setImageBitmap(PMTools.getRoundedCornerBitmap(iconImage, 10));
			PMNotification.getInstance().removeObserver(
					"refresh_icon", refresh_icon);
		} else {
			icon.setImageResource(R.drawable.no_icon);
		}

		btnAddContact = (LinearLayout) findViewById(R.id.btnAddContact);
		btnAddContact.setOnClickListener(this);

		btnBroadcastMessage = (LinearLayout) findViewById(R.id.btnbroadcast);
		btnBroadcastMessage.setOnClickListener(this);
	}

	/**
	 * Redraws the own picture when a "refresh_icon" notification comes, falling back to no_icon,
	 * then unregisters itself; implementLeftNav registers it again on the next resume if the
	 * picture is still missing.
	 */
	PMNotificationObserver refresh_icon = new PMNotificationObserver() {

		@Override
		public void notification(Object o) {

			iconImage = PMTools.getIconForPMiD(PMMyself.getInstance().getPmid(), null, icon);
			if (iconImage != null) {
				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(iconImage, 10));
			} else {
				icon.setImageResource(R.drawable.no_icon);
			}
			PMNotification.getInstance().removeObserver("refresh_icon", refresh_icon);
		}

	};
	
	public void implementRightViewController() {
		notificationList = (ListView) findViewById(R.id.notification_list);
	}

	/**
	 * Dispatches by view identity: the three status rows set mode 0, 1 or 2, the picture opens the
	 * upload chooser, and the other buttons start add-contact, broadcast with an empty message, or
	 * the share popup.
	 */
	@Override
	public void onClick(View v) {
		if (v == online) {
			setStatusImage(0);
		} else if (v == busy) {

			setStatusImage(1);

		} else if (v == offline) {

			setStatusImage(2);

		} else if (icon == v) {

			uploadUserProfileImage();

		} else if (v == this.btnAddContact) {
			Intent i = new Intent(this, PMAddActivity.class);
			startActivity(i);
		} else if (v == this.btnBroadcastMessage) {

			Intent i = new Intent(this, BroadcastMessage.class);
			i.putExtra("message", "");
			startActivity(i);

		}else if(v == this.shareBtn){
			showSharePopUp();
		}
	}

	/**
	 * Index 0 is the camera and index 1 the library, matching the order of the items array.
	 */
	private void uploadUserProfileImage() {
		CharSequence[] items = { Util.getString(R.string.pm_camera, this), Util.getString(R.string.pm_library, this) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(Util.getString(R.string.pm_upload_profile_pic, this));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Camera
				case 0:
					takePicture();
					break;
				case 1:
					loadPicture();
					break;
				default:
					break;

				}

			}
		});
		builder.show();

	}

	/**
	 * Creates the Peeem/temp folder on external storage and asks the camera to write temp.jpg
	 * there; onActivityResult reads that file when the result carries no data.
	 */
	public void takePicture() {
		File tempFileFolder = new File(Environment.getExternalStorageDirectory()
				+ "/Peeem/temp/");


		if (!tempFileFolder.exists()) {
			tempFileFolder.mkdirs();
		}
			
		tempImage = new File(tempFileFolder, "temp.jpg");
		Uri outputFileUri = Uri.fromFile(tempImage);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		startActivityForResult(camera, RESULT_CAPTURE_IMAGE);
	}

	/**
	 * Opens a content picker for images; the result arrives under RESULT_LOAD_IMAGE and is decoded
	 * from the returned URI, or, below API 19 with no data, from tempImage.
	 */
	public void loadPicture() {
		File tempFileFolder = new File(Environment.getExternalStorageDirectory()
				+ "/Peeem/temp/");

		if (!tempFileFolder.exists()) {
			tempFileFolder.mkdirs();
		}
		
		tempImage = new File(tempFileFolder, "temp.jpg");
		Uri outputFileUri = Uri.fromFile(tempImage);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		Intent.createChooser(intent, "File");
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_LOAD_IMAGE);

	}

	/**
	 * Requires a connection: clears all three highlights, highlights the chosen row and sends the
	 * mode with STT. Without a connection nothing changes; a mode outside 0 to 2 leaves every
	 * highlight cleared and sends nothing.
	 */
	private void setStatusImage(int mode) {
		if (!Util.checkInternet(this)) {
			PMTools.showToastMessage(PeeeM.getAppContext(),
					R.string.pm_internet_not_available);
		} else {

			setDefaultImage();
			switch (mode) {

			case 0:
				online.setBackgroundResource(R.drawable.status_bg_online_selected);
				PMOutProtocol.STT(0);

				break;
			case 1:
				busy.setBackgroundResource(R.drawable.status_bg_busy_selected);
				PMOutProtocol.STT(1);
				break;
			case 2:
				offline.setBackgroundResource(R.drawable.status_bg_offline_selected);

				PMOutProtocol.STT(2);

				break;
			}

		}
	}

	private void setInittalStatusMode(int mode) {
		setDefaultImage();
		switch (mode) {

		case 0:
			online.setBackgroundResource(R.drawable.status_bg_online_selected);
			break;
		case 1:
			busy.setBackgroundResource(R.drawable.status_bg_busy_selected);
			break;
		case 2:
			offline.setBackgroundResource(R.drawable.status_bg_offline_selected);
			break;
		}
	}

	/**
	 * Resource 0 removes the background, so at most one status row looks selected once the caller
	 * sets one.
	 */
	private void setDefaultImage() {

		online.setBackgroundResource(0);
		busy.setBackgroundResource(0);
		offline.setBackgroundResource(0);
	}

	/**
	 * Undoes the registrations: both content observers and the four PMNotification observers,
	 * including grc when a join never got its reply.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		
		
		// Unregister the observers 
		if(messageCount != null)
			messageCount.unregisterContentObserver(mMessageObserver);
		if(groupMessageCount!=null)
			groupMessageCount.unregisterContentObserver(groupMessageObserver);
	
		PMNotification.getInstance().removeObserver("GRC",grc);
		PMNotification.getInstance().removeObserver("SHARE_FB_FROM_REQUEST",fb_share_not);
		PMNotification.getInstance().removeObserver("SHARE_TW_FROM_REQUEST",tw_share_not);
		PMNotification.getInstance().removeObserver("SHARE_GP_FROM_REQUEST",gp_share_not);
		
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera or picker file across recreation; onCreate reads it back.
		outState.putSerializable("tempImage", tempImage);
	}

	@Override
	protected void onPause() {
		// Paired with addActivity in onResume, so PeeeM holds this activity only while it is in
		// the foreground.
		PeeeM.removeActivity(MainActivity.class);
		isViewd = false;
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onResume() {
		
		// clear the local notifications
		PMLocalNotifications.getInstance().clearAllNotification();
		PeeeM.addActivity(MainActivity.class, this);
		
		isViewd = true;
		// Refreshes the left menu each time the screen comes back.
		implementLeftNav();
		super.onResume();
		uiHelper.onResume();
	}

	/**
	 * Fires when the unread direct-message rows change: requeries the cursor so getCount is
	 * current, then on the UI thread rebuilds the tab strip, which reads the title count and icon
	 * from the pager adapter, and refreshes the open chats list when it exists.
	 */
	class MessageObserver extends ContentObserver {
		public MessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			PMLog.d("MainActivity",
					"Number of unread message changed !!!");
			messageCount.requery();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tabs.notifyDataSetChanged();
					if(PMOpenChats.mAdapter != null){
						PMOpenChats.mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		/**
		 * The two-argument form's default implementation calls onChange(boolean), so changes
		 * reported this way still reach the requery above.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	}
	/**
	 * Same refresh as MessageObserver, for unread group messages; the group count affects only the
	 * tab icon, not the title.
	 */
	class GroupMessageObserver extends ContentObserver {
		public GroupMessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			PMLog.i("MainActivity","Number of unread message changed !!!");
			groupMessageCount.requery();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tabs.notifyDataSetChanged();
					if(PMOpenChats.mAdapter != null){
						PMOpenChats.mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@TargetApi(16)
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	}
	
	/**
	 * Created in onCreate and kept until onDestroy; MyPagerAdapter reads their counts and the
	 * observers requery them.
	 */
	private MessageObserver mMessageObserver;
	private GroupMessageObserver groupMessageObserver;
	private Cursor messageCount;
	private Cursor groupMessageCount;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a connection every result is dropped, including file picks meant to be sent.
		super.onActivityResult(requestCode, resultCode, data);
		if (!Util.checkInternet(this)) {
			PMTools.showToastMessage(PeeeM.getAppContext(),
					R.string.pm_internet_not_available);
			return;
		}
		Bitmap myBitmap = null;
		String picturePath = "";
		// Library pick: below API 19 the path comes from the DATA column of the returned URI, or
		// from the URI's own path when the query yields no cursor, and is decoded with a 1024 by
		// 1024 bound.
		if (requestCode == RESULT_LOAD_IMAGE
				&& resultCode == RESULT_OK) {
			if(Build.VERSION.SDK_INT < 19){
				// Do this for interface pre KitKat
				if (data != null) {

					// if there is a result from the intent, load the image
					// from the intent
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor == null)
						picturePath = selectedImage.getPath();
					else {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();
					}
					myBitmap = PMTools.decodeFile(new File(picturePath), 1024,
							1024);

				} else if (tempImage != null) {

					// if no return from data, check if file is available in
					// temp
					myBitmap = PMTools.decodeFile(tempImage, 1024, 1024);

				}

			} else {
				// Do this for KitKat and up.
				Uri selectedImageUri = data.getData();
				ParcelFileDescriptor parcelFileDescriptor;
				try {
					// From API 19 up the image is read through a file descriptor, so picturePath
					// stays empty; the decoded bitmap is then scaled down with a bound of 1000.
					parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();

					// Scale the image down to 1000
					myBitmap = PMTools.scaleDown(image, 1000, true);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// make it square
			myBitmap = PMTools.squareImage(myBitmap);
			// Squared first, then fit to 200 by 200, before the rotation below.
			Bitmap scaledBitmap = PMTools.scaleToFill(myBitmap, 200, 200);
			try {
				ExifInterface exif;
				// An empty picturePath marks the descriptor route above, so on API 24 and up EXIF
				// is read from a stream on the same URI; with data present it uses the resolved
				// path, and otherwise the temp file.
				if (Build.VERSION.SDK_INT >= 24 && picturePath.length() == 0) {
					InputStream exifIn = getContentResolver().openInputStream(data.getData());
					exif = new ExifInterface(exifIn);
					exifIn.close();
				} else if (data != null) {
					PMLog.d("PeeeM", "Image from data");
					exif = new ExifInterface(picturePath);
				} else {
					PMLog.d("PeeeM", "Image from tempImage");
					exif = new ExifInterface(tempImage.getPath());
				}
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				int rotate = 0;
				// Cases fall through to add 90 per step: ROTATE_270 gives 90+90+90 = 270,
				// ROTATE_180 gives 180, ROTATE_90 gives 90, and any other orientation leaves 0.
				switch (orientation) {

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate += 90;
					PMLog.d("PeeeM", "Orientation rotate 270");

				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate += 90;
					PMLog.d("PeeeM", "Orientation rotate 180");

				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate += 90;
					PMLog.d("PeeeM", "Orientation rotate 90");
					break;
				}

				PMLog.d("PeeeM", "Full rotation: " + rotate);

				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
						scaledBitmap.getWidth(), scaledBitmap.getHeight(),
						matrix, true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 90 has no effect; the bytes are sent as
				// the new profile picture with STI.
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
				PMOutProtocol.STI(stream.toByteArray());

				// The temp folder used by takePicture and loadPicture is deleted once the bytes
				// are sent.
				PMTools.deleteTempImageDirectory(new File(
						Environment.getExternalStorageDirectory()
								+ "/Peeem/temp"));

				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(
						scaledBitmap, 10));

				// Toggles the sliding menu, which was open when the picture was tapped, so it
				// closes after the new picture is shown.
				slidingMenu.toggle();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (requestCode == RESULT_CAPTURE_IMAGE
				&& resultCode == RESULT_OK) {

			// Camera capture: uses the returned URI when the camera provides data, otherwise the
			// temp.jpg that takePicture named as output.
			if (data != null) {

				// if there is a result from the intent, load the image
				// from the intent
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor == null)
					picturePath = selectedImage.getPath();
				else {
					cursor.moveToFirst();
					int columnIndex = cursor
							.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
				}
				myBitmap = PMTools.decodeFile(new File(picturePath), 1024, 1024);


			} else if (tempImage != null) {

				// if no return from data, check if file is available in
				// temp
				//Resize image to 1024px before creating it.
				myBitmap = PMTools.decodeFile(tempImage, 1024,1024);
			}

			try {
				ExifInterface exif;
				// EXIF comes from the same source as the bitmap, the resolved path or the temp
				// file.
				if (data != null) {
					exif = new ExifInterface(picturePath);
				} else
					exif = new ExifInterface(tempImage.getPath());
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				int rotate = 0;
				switch (orientation) {

				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate += 90;

				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate += 90;

				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate += 90;
					break;
				}


				// Same steps as the library branch: square, fit to 200 by 200, rotate, PNG, STI,
				// delete the temp folder, show the icon and toggle the menu.
				myBitmap = PMTools.squareImage(myBitmap);
				Bitmap scaledBitmap = PMTools.scaleToFill(myBitmap, 200, 200);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
						scaledBitmap.getWidth(), scaledBitmap.getHeight(),
						matrix, true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
				PMOutProtocol.STI(stream.toByteArray());

				PMTools.deleteTempImageDirectory(new File(
						Environment.getExternalStorageDirectory()
								+ "/Peeem/temp"));

				icon.setImageBitmap(PMTools.getRoundedCornerBitmap(
						scaledBitmap, 10));

				slidingMenu.toggle();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		else if (resultCode == RESULT_OK && data != null ){
			/*
			 * Handle the file sending here.
			 */
			filePath = data.getDataString();
			if (filePath != null) {
				PMLog.d("PeeeM", "Got file Info: " + filePath);

				// A selectedPeeemId of 0 means no contact is chosen yet, so the user is asked to
				// pick one. Otherwise the file is sent at once and the pager moves to the Files page.
				if(selectedPeeemId != 0){
					PMFileSender pmfs = new PMFileSender();
					try {
						if (pmfs.prepareFileForContact(filePath, selectedPeeemId))
							pmfs.start();
						// The pager moves to the Files page whether or not prepareFileForContact
						// accepted the file.
						pager.setCurrentItem(2);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					promptChooseContactPrompt();
				}
			}
		}
	}

	/**
	 * Shows a dialog listing contacts for the picked file; the contacts loader is restarted when
	 * one already exists, so the list reflects the current table.
	 */
	@SuppressLint("NewApi")
	public void promptChooseContactPrompt() {
		LayoutInflater li = LayoutInflater.from(this);

		Loader<Object> loader = getLoaderManager().getLoader(LOAD_CONTACTS);
		if (loader != null && !loader.isReset()) {
			getLoaderManager().restartLoader(LOAD_CONTACTS, null, this);
		} else {
			getLoaderManager().initLoader(LOAD_CONTACTS, null, this);
		}
		View promptsView = li.inflate(R.layout.activity_choose_contact, null);
		contactList = (ListView) promptsView
				.findViewById(R.id.conatact_list);

		// Created without a cursor; onLoadFinished for LOAD_CONTACTS swaps one in, so contacts
		// appear once the query completes.
		adapter = new ContactList(this, null);
		contactList.setAdapter(adapter);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();


		// The item id is the row's _id, which ContactList also reads as the contact pmid, so the
		// file goes to the tapped contact; the dialog closes whether or not sending started.
		contactList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PMFileSender pmfs = new PMFileSender();
				boolean status = false;
				try {
					status = pmfs.prepareFileForContact(filePath, id);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (status){
					pmfs.start();
				}
				alertDialog.dismiss();

			}
		});
	}

	/**
	 * Builds the query for each loader id: all contacts, or all notifications newest first by
	 * date_added. Any other id gets null.
	 */
	@SuppressLint("NewApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case LOAD_CONTACTS:
			cursorLoader = new CursorLoader(this, PMSQLContact.CONTENT_URI,
					null, null, null, null);
			break;
		case LOAD_NOTIFICATIONS:
			cursorLoader = new CursorLoader(this,
					PMSQLNotification.CONTENT_URI, null, null, null,
					"date_added DESC");
			break;

		}
		return cursorLoader;
	}

	/**
	 * changeCursor closes the cursor it replaces; a null notifications cursor is ignored so the
	 * list keeps its rows.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOAD_CONTACTS:
			adapter.changeCursor(cursor);
			break;
		case LOAD_NOTIFICATIONS:
			if (cursor != null) {
				notificationAdapter.changeCursor(cursor);
			}
			break;

		}

	}

	/**
	 * Drops the cursors when the loader resets, so neither adapter keeps a cursor the loader is
	 * about to close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOAD_CONTACTS:
			adapter.changeCursor(null);
			break;
		case LOAD_NOTIFICATIONS:
			notificationAdapter.changeCursor(null);
		}
	}

	/**
	 * Rows of the contact chooser; each row's _id is the contact pmid used for its picture and by
	 * the click handler's send.
	 */
	public class ContactList extends CursorAdapter {
		Context context;

		public ContactList(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {

			Long pmid = c.getLong(c.getColumnIndex("_id"));

			TextView name = (TextView) view
					.findViewById(R.id.contact_row_name);
			TextView ss = (TextView) view
					.findViewById(R.id.contact_row_detail);
			ImageView im = (ImageView) view
					.findViewById(R.id.contact_row_icon);
			ImageView mode = (ImageView) view.findViewById(R.id.ack);

			// The status column picks the small mode icon shown in the row.
			mode.setImageResource(PMTools.getImageForMode(c.getInt(c.getColumnIndex("status"))));

			Bitmap mCurrentIcon = PMTools.getIconForPMiD(pmid, null,im);
			mCurrentIcon = PMTools.getRoundedCornerBitmap(mCurrentIcon, 10);
			im.setImageBitmap(mCurrentIcon);

			name.setText(PMEmojiSpannable.getSpannable(c.getString(c.getColumnIndex("nickname")),name.getTextSize()));

			// A negative accepted value marks a contact that has not accepted yet, and that text
			// replaces the status; otherwise the status string is shown with emoji spans.
			if(c.getInt(c.getColumnIndex("accepted"))<0){
				ss.setText("Contact has not accepted you yet...");
			}else
				ss.setText(PMEmojiSpannable.getSpannable(c.getString(c.getColumnIndex("stringStatus")),ss.getTextSize()));
		}


		/**
		 * Inflates with the activity's mInflater, set in onCreate, rather than the context passed
		 * in.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return  mInflater.inflate(
					R.layout.activity_choose_contact_row, null);
		}
	}

	
	/**
	 * Rows of the right-menu notification list, one per notification row; the nickname comes from
	 * a contact lookup by the row's pmid.
	 */
	public class NotificationListAdapter extends CursorAdapter {
		public NotificationListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {

			// setting notification icon
			Long pmid = c.getLong(c.getColumnIndex("pmid"));

			ImageView userPic = (ImageView) view
					.findViewById(R.id.contact_row_icon);
			Bitmap mCurrentIcon = PMTools
					.getRoundedCornerBitmap(PMTools.getIconForPMiD(pmid,
									null, userPic), 10);
			userPic.setImageBitmap(mCurrentIcon);

			TextView userName = (TextView) view
					.findViewById(R.id.notification_name);

			// One contact query per bound row; the row's name, text, time and badge are set only
			// when the contact exists, and the lookup cursor is closed afterwards.
			Cursor cursor = getBaseContext().getContentResolver().query(
					PMSQLContact.CONTENT_URI, null,
					"_id= ?",
					new String[] { "" + pmid }, null);

			if (cursor.moveToFirst()){
				userName.setText(cursor.getString(cursor
						.getColumnIndex("nickname")));



				// setting notification text
				TextView change = (TextView) view
						.findViewById(R.id.notification_change);
				String text = "";
				int notificationType = c
						.getInt(c.getColumnIndex("notification_type"));
				// Type 1 is a nickname change and 2 a status text change, both shown as a label
				// plus the new value; 3 is a mode change whose notification_change holds the mode
				// number as text, parsed to pick the mode icon and name; 4 is a picture change
				// with fixed text. Any other type shows empty text.
				switch (notificationType) {
				case 1:
					text = Util.getString(R.string.pm_notification_nickname,
							MainActivity.this)
							+ " "
							+ c.getString(c
							.getColumnIndex("notification_change"));

					break;
				case 2:

					text = Util
							.getString(R.string.pm_notification_string_status,
									MainActivity.this)
									+ " "
									+ c.getString(c
									.getColumnIndex("notification_change"));

					break;
				case 3:

					ImageView image = (ImageView) view.findViewById(R.id.ack);
					image.setVisibility(View.VISIBLE);
					image.setImageResource(PMTools.getImageForMode(Integer.parseInt(c
							.getString(c
									.getColumnIndex("notification_change")))));

					text = Util.getString(
							PMTools.getMode(Integer.parseInt(c.getString(
									c.getColumnIndex(
											"notification_change")))),
							MainActivity.this);

					break;
				case 4:

					text = Util
							.getString(R.string.pm_notification_profile_pic,
									MainActivity.this);

					break;

				}

				change.setText(text);


		
				TextView time = (TextView) view
						.findViewById(R.id.notification_time);
				Date msgDate = new Date(c.getLong(c
						.getColumnIndex("date_added")));
				// Relative time such as "5 minutes ago", computed from the date_added
				// milliseconds.
				time.setText(DateUtils.getRelativeTimeSpanString(PeeeM.getAppContext(),msgDate.getTime(), true));
				
				ImageView status = (ImageView) view
						.findViewById(R.id.status_button);
				// The unread badge is made visible first and hidden unless status equals
				// NOTIFICATION_NOT_VIEWED, so a reused row view does not keep the previous row's
				// state.
				status.setVisibility(View.VISIBLE);
				if (c.getInt(c
						.getColumnIndex("status")) != Constants.NOTIFICATION_NOT_VIEWED) {

					status.setVisibility(View.INVISIBLE);
				}

			}
			cursor.close();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(
					R.layout.activity_notification_row, null);
		}
	}

	/**
	 * Supplies the four pages, their titles and their icons to the ViewPager and
	 * PagerSlidingTabStrip; the tab strip asks it again whenever an observer rebuilds the strip.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider, PagerSlidingTabStrip.TopArrowProvider {
		private final String[] TITLES = { "List","Opened Chats", "Files","Shout" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			PMLog.i(TAG,"getPageTitle Called for position: "+position);
			// Setting tab titles with message count
			switch(position){
			// Only Opened Chats shows a count, taken from unread direct messages: 3 unread gives
			// "Opened Chats (3)". With 0 the case falls through to default and returns the plain
			// title.
			case 1://For Opened Chats title
				int count = messageCount.getCount();
				if(count > 0){
					return TITLES[position]+" ("+count+")";
				}
			default :
				return TITLES[position];
			}  

		}

		/**
		 * Hands back the activity's prebuilt fragments for positions 0 to 3; FragmentPagerAdapter
		 * calls this only for pages it has not already created.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment FragmentToReturn = null;
			switch(position){
			case 0:
				FragmentToReturn = ContactList;
				break;
			case 1:
				FragmentToReturn = OpenChats;
				break;
			case 2:
				FragmentToReturn = files;
				break;
			case 3:
				FragmentToReturn = shoutView;
				break;
			default:
				FragmentToReturn = SuperAwesomeCardFragment.newInstance(position, TITLES[position]);
				break;
			}

			return FragmentToReturn;
		}

		@Override
		public int getPageIconResId(int position) {
			switch (position) {

			case 0:         //ContactList
				return R.drawable.list;
			case 1:         //OpenChats
				// The red icon shows when either unread direct or unread group messages exist, so
				// 0 direct and 2 group messages still turn it red.
				if((messageCount.getCount() > 0 | groupMessageCount.getCount() > 0))
					//If count of messages/message groups > 0 show red notification tab
					return R.drawable.opened_chats_red;
				else
					return R.drawable.opened_chats;
			case 2:         //Files
				return R.drawable.file_transfer;
			case 3:         //ShoutView
				return R.drawable.tab_shout_off;
			}
			return 0; 
		}

		@Override
		public int getArrowResId() {
			return R.drawable.selected_tab;
		}

	}
}
