/*
 * Tab strip subclass that remembers its pager. When the pager's adapter supplies an arrow
 * drawable, the strip draws it after its normal content, at the bottom centre of the selected tab.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The served com.astuetz tab strip, plus an arrow drawn under the selected tab when the pager's
 * adapter implements TopArrowProvider.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	public interface TopArrowProvider {
		public int getArrowResId();
	}

	private ViewPager mPager;
	private Drawable mArrow;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mArrow = null;
		// The arrow is taken from the adapter only here, so the adapter must be set on the pager
		// before this call; a later adapter change is not seen.
		if (pager.getAdapter() instanceof TopArrowProvider) {
			mArrow = getResources().getDrawable(((TopArrowProvider) pager.getAdapter()).getArrowResId());
		}
		super.setViewPager(pager);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mArrow == null || isInEditMode() || getChildCount() == 0) {
			return;
		}
		// The tabs are the children of the strip's only child, in page order.
		ViewGroup tabs = (ViewGroup) getChildAt(0);
		View tab = tabs.getChildAt(mPager.getCurrentItem());
		if (tab == null) {
			return;
		}
		// Without an intrinsic size, the arrow is a quarter of the tab's height wide and half that
		// high: a 48 px tab gives 12 x 6.
		int w = mArrow.getIntrinsicWidth() > 0 ? mArrow.getIntrinsicWidth() : tab.getHeight() / 4;
		int h = mArrow.getIntrinsicHeight() > 0 ? mArrow.getIntrinsicHeight() : w / 2;
		int left = (tab.getLeft() + tab.getRight() - w) / 2;
		mArrow.setBounds(left, getHeight() - h, left + w, getHeight());
		mArrow.draw(canvas);
	}
}
