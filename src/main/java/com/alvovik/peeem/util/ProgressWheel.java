/*
 * A custom View that draws progress as an arc over a full rim, with a line of text centred inside.
 * setProgress, setText and resetCount only change state and invalidate. onDraw recomputes the
 * bounds from the current size and padding on every pass. isSpinning is a plain public flag for
 * callers; the drawing never reads it.
 */
package com.alvovik.peeem.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey rim with a blue arc of the given number of degrees, clockwise
 * from the top, and an optional text in the middle.
 */
public class ProgressWheel extends View {

	/**
	 * The spinning flag the viewers test before a download; stopSpinning clears it.
	 */
	public boolean isSpinning = false;

	private int mProgress = 0;
	private String mText = "";
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Strokes and text are scaled by density: a 4 dp rim and bar, and 12 dp text.
		float density = getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(4 * density);
		mRimPaint.setColor(Color.LTGRAY);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(4 * density);
		mBarPaint.setColor(0xFF00BAFF);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(12 * density);
	}

	/**
	 * @param degrees 0 to 360
	 */
	public void setProgress(int degrees) {
		// Clamped to one turn; for example, 400 becomes 360 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(360, degrees));
		invalidate();
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		invalidate();
	}

	public void resetCount() {
		mProgress = 0;
		mText = "";
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The box is inset by half the stroke, so the whole line falls inside the padding;
		// otherwise half of it would be cut off at the edges.
		float half = mRimPaint.getStrokeWidth() / 2;
		mBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// -90 starts at the top, since 0 is the right side, and a positive sweep goes clockwise;
		// for example, 90 draws a quarter from 12 to 3 o'clock.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		// ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
		// the text sits centred vertically.
		float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
	}
}
