/*
 * Subclass of ProgressWheel that adds nothing, so layouts can name the wheel by this class.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.alvovik.peeem.util.ProgressWheel;

/**
 * The download wheel of the image and video viewers: the same view as util.ProgressWheel, under
 * the name their layouts use.
 */
public class customProgressWheel extends ProgressWheel {

	public customProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
