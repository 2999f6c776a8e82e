package com.alvovik.peeem.global;

import android.database.Cursor;

public class Constants {
	public static final boolean isDebugble = false;
	/**
	 * Shared mutable cursor that starts null, so callers must check it before use.
	 */
	public static Cursor cursor = null;

	/**
	 * This controls the duration of one animation cycle
	 */
	public static final int BLINK_ANIM_DURATION = 1000;

	public static final int BLINK_ANIM_OFF_SET = 200;

}
