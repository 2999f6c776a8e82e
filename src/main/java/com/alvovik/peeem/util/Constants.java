/*
 * Two int codes that mark a stored notification as not viewed (0) or viewed (1).
 */
package com.alvovik.peeem.util;

/**
 * Values of the Notification table's status column.
 */
public class Constants {
	public static final int NOTIFICATION_NOT_VIEWED = 0;
	public static final int NOTIFICATION_VIEWED = 1;
}
