/*
 * Holds a shared user-facing message for when no network connection is available.
 */
package com.alvovik.peeem.global;

public class Messages {
	public  static String noInternetConnection = "No internet connection available";
}
