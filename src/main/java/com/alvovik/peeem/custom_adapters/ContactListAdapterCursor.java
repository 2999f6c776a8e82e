/*
 * Expandable list adapter whose groups are rows of a category cursor and whose children are
 * queried per group from the contacts provider. Each child row shows a contact's icon, presence,
 * nickname and status text. Its check box is visible only for contacts that can be picked; the
 * list owns the checked state and the taps, and the rows only reflect them.
 */
package com.alvovik.peeem.custom_adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.tools.PMEmojiSpannable;
import com.alvovik.peeem.tools.PMTools;

/**
 * Contacts grouped by category, for picking several of them (BroadcastMessage). Groups are the
 * category rows of the given cursor; children are the contacts of each category. The list's
 * checked state marks the picked contacts, so the rows' check boxes only show it.
 */
public class ContactListAdapterCursor extends CursorTreeAdapter {

	/**
	 * Made once from the application context and reused for every group and child view.
	 */
	private final LayoutInflater mInflater;

	public ContactListAdapterCursor(Cursor cursor, Context context) {
		super(cursor, context);
		mInflater = LayoutInflater.from(PeeeM.getAppContext());
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Runs one query per expanded group: contacts whose category_id equals the group row's
		// _id. Sorting by status puts online (0) before busy (1) and offline (2), then orders by
		// nickname.
		return PeeeM.getAppContext().getContentResolver().query(PMSQLContact.CONTENT_URI, null, "category_id = ?",
				new String[] { Integer.toString(groupCursor.getInt(groupCursor.getColumnIndex("_id"))) },
				"status ASC, nickname ASC");
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return mInflater.inflate(R.layout.activity_category_row, parent, false);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		TextView tv = (TextView) view.findViewById(R.id.CategoryRowTextView);
		tv.setText(cursor.getString(cursor.getColumnIndex("name")));
		// The group arrow sits on the right edge: the open tile when expanded, the closed one
		// otherwise.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				isExpanded ? R.drawable.group_tile_open : R.drawable.group_tile_close, 0);
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.broadcast_contact_view, parent, false);
		// The list handles the taps; the box must not take them.
		CheckBox box = (CheckBox) v.findViewById(R.id.chkBox);
		box.setFocusable(false);
		box.setClickable(false);
		box.setButtonDrawable(R.drawable.customcheckbox);
		return v;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		// The contact row's _id is the pmid used to look up its icon.
		Long pmid = cursor.getLong(cursor.getColumnIndex("_id"));

		TextView name = (TextView) view.findViewById(R.id.contact_row_name);
		TextView ss = (TextView) view.findViewById(R.id.contact_row_detail);
		ImageView im = (ImageView) view.findViewById(R.id.contact_row_icon);
		ImageView mode = (ImageView) view.findViewById(R.id.ack);
		CheckBox selected = (CheckBox) view.findViewById(R.id.chkBox);

		// Same rule as the group contact chooser: only accepted contacts that are not offline.
		if (cursor.getInt(cursor.getColumnIndex("accepted")) == PMSQLContact.CONTACT_ACCEPTED && cursor.getInt(cursor.getColumnIndex("status")) != 2)
			selected.setVisibility(View.VISIBLE);
		else
			selected.setVisibility(View.INVISIBLE);

		mode.setImageResource(PMTools.getImageForMode(cursor.getInt(cursor.getColumnIndex("status"))));

		// Passing im registers the view with PMTools, so an icon not yet on disk is downloaded and
		// set on this view when it arrives, unless the view has since been rebound to another
		// pmid. Meanwhile the placeholder shows. The 15 is the corner radius in pixels.
		Bitmap ic = PMTools.getRoundedCornerBitmap(PMTools.getIconForPMiD(pmid, null, im), 15);
		if (ic != null)
			im.setImageBitmap(ic);
		else
			im.setImageResource(R.drawable.no_icon);

		name.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("nickname")), name.getTextSize()));
		// A negative accepted value means a pending request: a fixed text replaces the contact's
		// status line.
		if (cursor.getInt(cursor.getColumnIndex("accepted")) < 0)
			ss.setText("Contact has not accepted you yet...");
		else
			ss.setText(PMEmojiSpannable.getSpannable(cursor.getString(cursor.getColumnIndex("stringStatus")), ss.getTextSize()));
	}
}
