/*
 * Image view that clips its own drawing to a rounded rectangle the size of the view, and can
 * switch its layout size to follow its image.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView drawn with rounded corners (chat picture bubbles).
 */
public class PMRoundedCornerImage extends ImageView {

	private static final float RADIUS_DP = 10;
	/**
	 * The path and rect are reused on every draw, so onDraw allocates nothing.
	 */
	private final Path mClip = new Path();
	private final RectF mRect = new RectF();

	public PMRoundedCornerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sizes the view to its image: wrap content on both axes, within the layout's maxWidth and
	 * maxHeight, keeping the image's aspect (callers set adjustViewBounds).
	 */
	public void setWrapWithContent() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			setLayoutParams(lp);
		}
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Radius in pixels: 10 dp at density 2 gives 20 px. The clip is set before super.onDraw so
		// the image itself is cut at the corners.
		float r = RADIUS_DP * getResources().getDisplayMetrics().density;
		mRect.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		mClip.addRoundRect(mRect, r, r, Path.Direction.CW);
		canvas.clipPath(mClip);
		super.onDraw(canvas);
	}
}
