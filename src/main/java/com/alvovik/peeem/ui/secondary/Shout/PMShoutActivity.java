/*
 * Lists shout activity for the user, such as comments on subscribed shouts and likes, newest
 * first. A cursor loader queries the content URI and hands the cursor to a cursor adapter; that
 * adapter shows unread rows in bold italic and opens the shout's comments when a row's button is
 * tapped. The trash button asks the database handler to remove this activity.
 */
package com.alvovik.peeem.ui.secondary.Shout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLShoutActivity;
import com.alvovik.peeem.tools.PMFragmentActivity;
import com.alvovik.peeem.tools.PMLog;

public class PMShoutActivity extends PMFragmentActivity
		implements
			LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Starts with no cursor; rows appear once onLoadFinished supplies one.
	 */
	ShoutActivityCursorAdapter mAdapter = new ShoutActivityCursorAdapter(this,
			null, true);
	LayoutInflater mInflater;

	ListView listView;
	ImageView trashBtn;

	// Main
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_shout_activity);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(mAdapter);

		trashBtn = (ImageView) findViewById(R.id.trashBtn);
		trashBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PMSQLHandler.getInstance().removeAllTierActivity();
			}
		});

		// Loader id 0 is reused: a live loader is restarted so the query runs again, otherwise a
		// new one is created.
		Loader<?> activities = getSupportLoaderManager().getLoader(0);
		if (activities != null && !activities.isReset())
			getSupportLoaderManager().restartLoader(0, null, this);
		else
			getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Keeps only rows whose type is below ACTIVITIES, newest date first.
		return new CursorLoader(PeeeM.getAppContext(),
				PMSQLShoutActivity.CONTENT_URI, null, "type < ?",
				new String[] { Integer
						.toString(PMSQLShoutActivity.ACTIVITIES) },
				"date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		PMLog.d("PeeeM", "Shout Activity Cursor size: " + data.getCount());
		// Binding the cursor to this URI lets a change notified there, such as the trash button's
		// removal, reload the list.
		data.setNotificationUri(getContentResolver(),
				PMSQLShoutActivity.CONTENT_URI);
		mAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops reading it once the loader releases it.
		mAdapter.changeCursor(null);
	}

	// Listview adapter
	private class ShoutActivityCursorAdapter extends CursorAdapter {
		public ShoutActivityCursorAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			viewHolder holder = new viewHolder();
			View view = mInflater.inflate(R.layout.row_shout_activity, parent,
					false);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.button = (Button) view.findViewById(R.id.button);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, final Context context,
				final Cursor cursor) {
			viewHolder holder = (viewHolder) view.getTag();

			String action = "";
			// Types 0, 1 and 2 add a description of the action; any other type leaves the title as
			// just the name.
			switch (cursor.getInt(cursor.getColumnIndex("type"))) {
			case 0:
				action = " commented a Shout you are subscribed to";
				break;
			case 1:
				action = " liked your Shout";
				break;
			case 2:
				action = " liked your comment";
				break;
			}

			holder.title.setText(cursor.getString(cursor.getColumnIndex("name"))
					+ action);
			holder.description.setText(cursor.getString(cursor
					.getColumnIndex("value")));

			// Dates are stored in seconds; a stored 120 becomes 120000 ms for the relative-time
			// text.
			long time = cursor.getLong(cursor.getColumnIndex("date")) * 1000;
			long now = System.currentTimeMillis();
			CharSequence timeAgo = DateUtils
					.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS);
			holder.date.setText(timeAgo);
			
			if (cursor.getInt(cursor.getColumnIndex("read")) == 0) {
				holder.title.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.description.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.date.setTypeface(null, Typeface.BOLD_ITALIC);
			} else {
				// Recycled rows can arrive still styled as unread, so read rows need the normal
				// typeface set explicitly.
				holder.title.setTypeface(null, Typeface.NORMAL);
				holder.description.setTypeface(null, Typeface.NORMAL);
				holder.date.setTypeface(null, Typeface.NORMAL);
			}

			// Read the id now; the cursor moves on to other rows before a click
			final String shoutId = cursor.getString(cursor
					.getColumnIndex("shout_id"));
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the comment view for this row's shout, passing its id under the
					// "shout_id" extra.
					Intent intent = new Intent(PMShoutActivity.this,
							ShoutCommentsView.class);
					Bundle b = new Bundle();
					b.putString("shout_id", shoutId);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
		}
	};

	/**
	 * Holds a row's views so bindView reads them from the tag instead of looking them up on each
	 * bind.
	 */
	private static class viewHolder {
		TextView title, description, date;
		Button button;
	}
}
