/*
 * Shows an array of drawable resource ids as a list of ImageViews, one per array entry. getItem
 * and getItemId both return the resource id itself, so ids are stable while the array is
 * unchanged. getView reuses a recycled view when one is passed in.
 */
package com.alvovik.peeem.emojis;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class EmojiFragmentAdapter extends BaseAdapter {

	private final Context mContext;
	Integer[] mDrawables;

	public EmojiFragmentAdapter(Context c, Integer[] drawables) {
		mDrawables = drawables;
		mContext = c;
	}

	@Override
	public int getCount() {
		return mDrawables.length;
	}

	@Override
	public Object getItem(int position) {
		return mDrawables[position];
	}

	@Override
	public long getItemId(int position) {
		return mDrawables[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imv;
		if (convertView == null) {
			imv = new ImageView(mContext);
		} else {
			// The cast assumes recycled views come only from this adapter, which creates nothing
			// but ImageViews.
			imv = (ImageView) convertView;
		}
		
		imv.setImageResource((Integer) getItem(position));
		return imv;
	}

}
