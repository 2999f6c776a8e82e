/*
 * Builds the emoji panel from a layout: a ViewPager whose adapter creates one GridView per emoji
 * category, a tab strip showing each category's icon, and a backspace button. Emoji taps and
 * backspace both act on the EditText set through setRelatedView, editing its text and cursor
 * directly. With no EditText set, both do nothing.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alvovik.peeem.R;
import com.alvovik.peeem.emojis.EmojiFragmentAdapter;
import com.alvovik.peeem.emojis.EmojiFragmentNature;
import com.alvovik.peeem.emojis.EmojiFragmentObject;
import com.alvovik.peeem.emojis.EmojiFragmentPeoples;
import com.alvovik.peeem.emojis.EmojiFragmentPlace;
import com.alvovik.peeem.emojis.EmojiFragmentSymbols;
import com.alvovik.peeem.tools.PMEmojiSpannable;

/**
 * Emoji panel that PMKeyboard adds as a view: five grids of emoji in a pager with icon tabs, and
 * a backspace key. A tap puts the emoji's text at the cursor of the related EditText.
 */
public class PMEmojiKeyboard extends LinearLayout {

	/**
	 * PAGES and ICONS are parallel: index i is both the i-th page's drawable ids and its tab icon,
	 * so the two arrays must keep the same length and order.
	 */
	private static final Integer[][] PAGES = { EmojiFragmentPeoples.people, EmojiFragmentNature.nature,
			EmojiFragmentObject.object, EmojiFragmentPlace.place, EmojiFragmentSymbols.symbols };
	private static final int[] ICONS = { R.drawable.emoji_cat1, R.drawable.emoji_cat2, R.drawable.emoji_cat3,
			R.drawable.emoji_cat4, R.drawable.emoji_cat5 };

	private EditText mRelatedView;

	public PMEmojiKeyboard(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.emoji_keyboard, this);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The chat screen may hold the fragment keyboard's pager under the same id.
		pager.setSaveEnabled(false);
		pager.setAdapter(new EmojiPagerAdapter());
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		tabs.setDividerColor(Color.LTGRAY);
		tabs.setBackgroundColor(Color.DKGRAY);
		tabs.setTextColor(Color.WHITE);
		tabs.setIndicatorColor(Color.LTGRAY);

		findViewById(R.id.backspace).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRelatedView != null) {
					// Only a key-down is sent; the EditText handles it like the delete key and
					// removes the character before the cursor or the selection.
					mRelatedView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				}
			}
		});
	}

	public void setRelatedView(EditText view) {
		mRelatedView = view;
	}

	/**
	 * Replaces the selection (or inserts at the cursor, or appends when there is none) with the
	 * emoji's text and puts the cursor after it.
	 */
	private void insertEmoji(Integer drawableId) {
		if (mRelatedView == null) {
			return;
		}
		String str = PMEmojiSpannable.emoticons_lookup.get(drawableId);
		String origin = mRelatedView.getText().toString();
		// Start and end are ordered because a selection made backwards has its start after its
		// end; -1 means there is no selection at all.
		int start = Math.min(mRelatedView.getSelectionStart(), mRelatedView.getSelectionEnd());
		int end = Math.max(mRelatedView.getSelectionStart(), mRelatedView.getSelectionEnd());
		if (start < 0) {
			start = end = origin.length();
		}
		// The whole text is rebuilt and re-spanned, so emoji already typed render as images again.
		// Example: text "abc" with the cursor at 2 and an emoji text of length 3 gives "ab" +
		// emoji + "c" and a cursor at 5.
		Spannable span = PMEmojiSpannable.getSpannable(origin.substring(0, start) + str + origin.substring(end));
		mRelatedView.setText(span);
		mRelatedView.setSelection(start + str.length());
	}

	private class EmojiPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public int getPageIconResId(int position) {
			return ICONS[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView grid = new GridView(getContext());
			grid.setNumColumns(GridView.AUTO_FIT);
			// Columns are 40 dp wide, converted to pixels with the screen density; AUTO_FIT fits
			// as many as the width allows.
			grid.setColumnWidth((int) (40 * getResources().getDisplayMetrics().density));
			grid.setAdapter(new EmojiFragmentAdapter(getContext(), PAGES[position]));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// The grid's items are the drawable ids, which insertEmoji maps back to the
					// emoji's text.
					insertEmoji((Integer) parent.getItemAtPosition(pos));
				}
			});
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
