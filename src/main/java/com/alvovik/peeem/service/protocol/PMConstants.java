/*
 * Holds integer codes shared by the parsers. Message kinds pair IN and OUT values; group event
 * kinds and message statuses form separate scales.
 */
package com.alvovik.peeem.service.protocol;

public class PMConstants {
	public static final int PM_MSG_IN = 0;
	public static final int PM_MSG_OUT = 1;
	public static final int PM_IMG_IN = 2;
	public static final int PM_IMG_OUT = 3;
	public static final int PM_VDO_IN = 4;
	public static final int PM_VDO_OUT = 5;
	public static final int PM_MEO_IN = 6;
	public static final int PM_MEO_OUT = 7;
	public static final int PM_FIL_IN = 8;
	public static final int PM_FIL_OUT = 9;
	public static final int PM_INV_IN = 10;
	public static final int PM_FLS_OUT = 11;
	public static final int PM_FLS_IN = 12;
	
	/**
	 * Group event codes restart at 0, so they overlap the message kinds above; compare them only
	 * with a group message's type field.
	 */
	public static final int PM_GROUP_MESSAGE_IN = 0;
	public static final int PM_GROUP_MESSAGE_OUT = 1;
	public static final int PM_GROUP_USER_JOIN = 2;
	public static final int PM_GROUP_USER_LEFT = 3;
	
	public static final int PM_MSG_STATUS_SENT = 0;
	public static final int PM_MSG_STATUS_RECEIVED = 1;
	public static final int PM_MSG_STATUS_READ = 2;
	/**
	 * -1 sits outside the 0 to 2 status range.
	 */
	public static final int PM_MSG_STATUS_NONE = -1;		
	
	/**
	 * Value 3 continues the status scale after PM_MSG_STATUS_READ.
	 */
	public static final int PM_INV_STATUS_READ = 3;
	
	public static final int ROW_TYPE_COUNT = 20;
}
