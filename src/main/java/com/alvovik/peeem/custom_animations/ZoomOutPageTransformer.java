/*
 * Per-frame page transform for a ViewPager: pages off screen are hidden, and the others are
 * scaled, pulled toward the centre and faded by their distance from it.
 */
package com.alvovik.peeem.custom_animations;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer that shrinks and fades the pages beside the current one while swiping.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// Off screen on either side.
			page.setAlpha(0);
			return;
		}
		// 1 for the centred page, MIN_SCALE for a page one full width away.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vMargin = page.getHeight() * (1 - scale) / 2;
		float hMargin = page.getWidth() * (1 - scale) / 2;
		// Pull the shrunk page back towards the centre so the gap between pages stays small.
		if (position < 0) {
			page.setTranslationX(hMargin - vMargin / 2);
		} else {
			page.setTranslationX(-hMargin + vMargin / 2);
		}
		page.setScaleX(scale);
		page.setScaleY(scale);
		// Alpha follows scale linearly, from MIN_ALPHA at MIN_SCALE to 1 at full size. Because
		// scale never falls below 0.85, any page more than 0.15 widths away gets both minimums.
		// Example: position 0.1 gives scale 0.9 and alpha 0.5 + (0.05/0.15)*0.5 ≈ 0.67.
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
