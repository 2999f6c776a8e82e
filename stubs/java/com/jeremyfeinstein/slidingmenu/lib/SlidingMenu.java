/*
 * Replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served), with the members
 * PeeeM calls. attachToActivity moves the activity's content into this view; the left and right
 * menus are inflated behind it, in the activity's view tree, and stay attached (invisible) while
 * closed. Opening one slides the content aside by the behind width. A horizontal drag anywhere on
 * the content opens or closes a menu, unless a view under the finger can scroll that way.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	/** The only touch mode: drags anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The only attach style: the activity's content slides, not its whole window. */
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private static final int CONTENT = 0, SHOW_LEFT = 1, SHOW_RIGHT = 2;

	private final FrameLayout menu, secondaryMenu, above;
	private final int touchSlop;
	private int mode = LEFT;
	private int behindWidth;
	private int showing = CONTENT;
	private boolean slidingEnabled = true;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;
	private float downX, downY;
	private boolean dragging;

	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		menu = addPanel(Gravity.LEFT);
		secondaryMenu = addPanel(Gravity.RIGHT);
		above = new FrameLayout(activity);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behindWidth = activity.getResources().getDisplayMetrics().widthPixels;
	}

	private FrameLayout addPanel(int gravity) {
		FrameLayout panel = new FrameLayout(getContext());
		panel.setVisibility(INVISIBLE);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return panel;
	}

	/**
	 * Any value is stored unchecked, whereas the library's setMode throws IllegalStateException
	 * for anything but LEFT, RIGHT or LEFT_RIGHT; here only LEFT_RIGHT lets the right menu open.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child, child.getLayoutParams());
		}
		content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
	}

	public void setSecondaryMenu(int layoutResId) {
		secondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenu, true);
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		menu.getLayoutParams().width = width;
		secondaryMenu.getLayoutParams().width = width;
		requestLayout();
		above.setTranslationX(offset(showing));
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	/** Closes the open menu, or opens the left one when none is open. */
	public void toggle() {
		show(showing == CONTENT ? SHOW_LEFT : CONTENT);
	}

	/** Opens the right menu at once (no animation). */
	public void showSecondaryMenu(boolean animate) {
		if (mode == LEFT_RIGHT)
			show(SHOW_RIGHT);
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOW_RIGHT;
	}

	private int offset(int state) {
		return state == SHOW_LEFT ? behindWidth : state == SHOW_RIGHT ? -behindWidth : 0;
	}

	/**
	 * Jumps straight to the state with no slide animation, so the listeners run at once; the
	 * library animates the slide and calls them when it ends.
	 */
	private void show(int state) {
		above.setTranslationX(offset(state));
		if (state == showing)
			return;
		int was = showing;
		showing = state;
		menu.setVisibility(state == SHOW_LEFT ? VISIBLE : INVISIBLE);
		secondaryMenu.setVisibility(state == SHOW_RIGHT ? VISIBLE : INVISIBLE);
		if (was != CONTENT && closedListener != null)
			closedListener.onClosed();
		if (state != CONTENT && openedListener != null)
			openedListener.onOpened();
	}

	/** Where a drag by dx leads from the current state. */
	private int target(float dx) {
		if (dx > 0)
			return showing == SHOW_RIGHT ? CONTENT : SHOW_LEFT;
		return showing == SHOW_LEFT ? CONTENT : mode == LEFT_RIGHT ? SHOW_RIGHT : showing;
	}

	private static boolean canScroll(View view, int direction, float x, float y) {
		if (view.canScrollHorizontally(direction))
			return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float cx = x + view.getScrollX() - child.getLeft(), cy = y + view.getScrollY() - child.getTop();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth()
						&& cy < child.getHeight() && canScroll(child, direction, cx, cy))
					return true;
			}
		}
		return false;
	}

	/** Follows one gesture; true while it is a menu drag, which this view then takes over. */
	private boolean track(MotionEvent ev) {
		if (!slidingEnabled)
			return dragging = false;
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
					&& target(dx) != showing
					&& (showing != CONTENT || !canScroll(above, dx > 0 ? -1 : 1, downX, downY)))
				dragging = true;
			if (dragging)
				above.setTranslationX(Math.max(-behindWidth, Math.min(behindWidth, offset(showing) + dx)));
			break;
		// A tap without a drag leaves an open menu open, whereas the library closes the menu on a
		// tap on the content.
		case MotionEvent.ACTION_UP:
			// Any drag past the slop commits, however short, whereas the library settles by drag
			// distance and fling speed.
			if (dragging)
				show(target(dx));
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			above.setTranslationX(offset(showing));
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return slidingEnabled;
	}
}
