/*
 * An activity that sends one typed message to several contacts at once. A cursor loader fetches
 * the categories that have contacts and feeds them to an expandable list. A group click writes the
 * group's new expanded flag back through the content resolver, and onLoadFinished re-expands every
 * group whose stored flag is 1. A child click toggles that row's checked state and records the
 * row's _id in selectedContacts, keyed by its flat position. The send button collects the ids of
 * the checked positions, passes them with the text to PMOutProtocol.MGA and closes the activity.
 */
package com.alvovik.peeem.ui.secondary;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_adapters.ContactListAdapterCursor;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMEmoKeyboard;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMTools;

import java.util.HashMap;

public class BroadcastMessage extends PMFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	/**
	 * Loader id used by both onCreateLoader and onLoadFinished; only this one loader is started.
	 */
	private static final int LOADER_CATEGORY_ID = -1;
	ContactListAdapterCursor contactAdapter;
	ExpandableListView lstContacts;
	/**
	 * Flat list position of each checked child row, mapped to that row's _id; entries are removed
	 * on uncheck, and onClick sizes its outgoing id array from this map's size.
	 */
	HashMap<Integer, Long> selectedContacts;
	EditText _message;
	ImageView _sendMessage;
	ImageView emojiButton;
	Context _mContext;
	PMEmoKeyboard emojiFrag;
	LayoutInflater mInflater = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInflater = LayoutInflater.from(PeeeM.getAppContext());
		
		// Inflate the layout for this activity
        setContentView(R.layout.broadcast_message);
        
        _mContext = this;
        
		// Results arrive in onLoadFinished, which is where the adapter gets its cursor.
		getSupportLoaderManager().initLoader(LOADER_CATEGORY_ID, null, this);
        
		selectedContacts = new HashMap<Integer, Long>();
		lstContacts  = (ExpandableListView)findViewById(R.id.lstContactList);
		// Multiple choice mode lets setItemChecked in the child listener hold several positions at
		// once, which onClick reads back with getCheckedItemPositions.
		lstContacts.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		
		contactAdapter = new ContactListAdapterCursor(null, PeeeM.getAppContext());
		lstContacts.setAdapter(contactAdapter);
		
		
		emojiButton = (ImageView) findViewById(R.id.plus);
		_message = (EditText)findViewById(R.id.chatview_message_text);
		
		String message = getIntent().getExtras().get("message").toString();
		
		_sendMessage = (ImageView) findViewById(R.id.chatview_send);
		_sendMessage.setOnClickListener(this);

		if (message != null) {
			_message.setText(message);
		}
		
		lstContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				ContentValues cv = new ContentValues();
    			// The listener runs before the list toggles the group, so the stored flag is the
    			// inverse of the state at the moment of the click.
    			cv.put("expanded", !lstContacts.isGroupExpanded(groupPosition));
    			
    			 Uri uri = ContentUris.withAppendedId(PMSQLCategory.CONTENT_URI, id);
    			 getContentResolver().update(uri, cv, "_id = ?", new String[] {Long.toString(id)});
    
    			 TextView image = (TextView)v.findViewById(R.id.CategoryRowTextView);
    			// The icon is chosen from the state before the click, which is the state the group
    			// is about to leave.
    			if (lstContacts.isGroupExpanded(groupPosition))
    				image.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.group_tile_close,0);
    			else
    				image.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.group_tile_open,0);
				// Returning false lets the list carry out its own expand or collapse.
				return false;
			}
			
		});
		
		lstContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Cursor c = contactAdapter.getChild(groupPosition, childPosition);
				
				// The flat position keys both the check state and selectedContacts, so the two
				// stay in step. For example, if group 0 is expanded with 3 children, group 1 sits
				// at flat position 4 and its first child at 5.
				int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
				Long PMId = c.getLong(c.getColumnIndex("_id"));
				if (!parent.isItemChecked(index)) {
					//ajout du contact à la liste
					parent.setItemChecked(index, true);
					selectedContacts.put(index, PMId);
					
				}
				else {
					//suppression du contact
					parent.setItemChecked(index, false);
					selectedContacts.remove(index);
				}
				return true;
			}
			
		});
	
        emojiFrag = new PMEmoKeyboard();
        emojiFrag.setFragmentManager(getSupportFragmentManager());
        emojiFrag.setRelatedView(_message);
        emojiFrag.setToggleOnClick(emojiButton);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_CATEGORY_ID:
			loader = new CursorLoader(PeeeM.getAppContext(), PMSQLCategory.CONTENT_URI, null,
					"nbContact > 0", null, "position ASC");
			break;
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_CATEGORY_ID:
			contactAdapter.changeCursor(cursor);
			// An empty cursor reports isAfterLast as true, so the loop is skipped when no category
			// has contacts.
			if (cursor.isAfterLast() == false) {
				cursor.moveToFirst();
				// pos counts rows from 0 and is passed to expandGroup as the group position,
				// matching the position ASC order of the query.
				int pos = 0;
				do {
					PMLog.d("pMessenger", "Group: "
							+ cursor.getString(cursor
									.getColumnIndex("name"))
							+ " / id : "
							+ cursor.getLong(cursor
									.getColumnIndex("_id"))
							+ " // pos: "
							+ cursor.getLong(cursor
									.getColumnIndex("position"))
							+ " is Expanded: "
							+ cursor.getInt(cursor
									.getColumnIndex("expanded")));
					// A value of 1 is what the group click listener stores for an expanded group.
					if (cursor.getInt(cursor
							.getColumnIndex("expanded")) == 1)
						lstContacts.expandGroup(pos);
					pos++;

				} while (pos < cursor.getCount() && cursor.moveToNext());
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		contactAdapter.changeCursor(null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.chatview_send:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_message.getWindowToken(), 0);
			
			SparseBooleanArray contactList = lstContacts.getCheckedItemPositions();
			// Filled only from positions that are still checked; count tracks the next free slot.
			Long[] PMIds = new Long[selectedContacts.size()];
			int count = 0;
			for(int i = 0; i < contactList.size(); i++) {
				// unchecked positions stay in the array with a false value
				if (!contactList.valueAt(i))
					continue;
				// Looks up the contact id by the same flat position that was stored in
				// onChildClick.
				Long PMId = selectedContacts.get(contactList.keyAt(i));
				PMLog.i("Broadcast Message","Contact id : " + PMId);
				PMIds[count++] = PMId;
			}
			
			// A blank or whitespace-only message sends nothing and leaves the activity open.
			if (!_message.getText().toString().trim().equals("")) {
				// When PMMyself reports mode 2, a toast is shown and nothing is sent.
				if (PMMyself.getInstance().getMode() == 2) {
					PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_you_offline);
					return;
				}
				else if (PMTools.IsConnectionAvailable(_mContext, false)) {
					if (PMIds.length == 0) {
						PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_select_contact);
						return;
					}
					// Sends the untrimmed text, then clears the field and closes the activity.
					PMOutProtocol.MGA(PMIds, _message.getText().toString());
					_message.setText("");
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
}
