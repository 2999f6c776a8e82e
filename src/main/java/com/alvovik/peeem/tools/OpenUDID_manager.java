/*
 * Gives the app a stable random device id: sync loads it from private preferences or creates and
 * saves one, and the getters read it from a static field.
 */
package com.alvovik.peeem.tools;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device id sent with SES: made once, kept in the app's preferences.
 */
public class OpenUDID_manager {

	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	/**
	 * Null until sync has run; volatile so getters on other threads see the value sync sets.
	 */
	private static volatile String openUDID = null;

	public static synchronized void sync(Context context) {
		if (openUDID != null)
			return;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY, null);
		if (id == null) {
			// A random UUID without its dashes gives 32 hex characters. commit writes it before
			// sync returns.
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
