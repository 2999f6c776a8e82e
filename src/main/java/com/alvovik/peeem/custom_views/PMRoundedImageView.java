/*
 * Rounded image view that becomes a circle when the layout sets no corner radius.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * The served RoundedImageView; drawn as a circle unless the layout gives it a corner radius.
 */
public class PMRoundedImageView extends RoundedImageView {

	public PMRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A zero maximum radius means no corner radius was given in the attributes.
		if (getMaxCornerRadius() == 0) {
			setOval(true);
		}
	}
}
