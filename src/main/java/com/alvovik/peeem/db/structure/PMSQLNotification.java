/*
 * Describes the Notification table and a matching row object. The constants give the content
 * types, the URI, the column names and the CREATE statement. The instance fields mirror the pmid,
 * type, change text, status, added date and _id columns, each with a plain getter and setter. Any
 * conversion between these fields and a Cursor or ContentValues happens outside this class.
 */
package com.alvovik.peeem.db.structure;

import android.net.Uri;

import java.util.Date;

public class PMSQLNotification {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hsware.Notification";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hsware.Notification";
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hsware.peeem.db/Notification");

	public final static String TABLE_NAME = "Notification";

	public final static String COL_ID = "_id";
	public final static String COL_PMID = "pmid";
	public final static String COL_TYPE = "notification_type";
	public final static String COL_CHANGE = "notification_change";
	public final static String COL_STATUS = "status";
	public final static String COL_ADDED_DATE = "date_added";
	public final static Integer version = 1;

	/**
	 * IF NOT EXISTS makes re-running this statement on an existing database a no-op instead of an
	 * error. INTEGER PRIMARY KEY AUTOINCREMENT lets SQLite assign _id on insert and never reuse an
	 * id after deletion. The stray extra space before INTEGER does not change the type.
	 */
	public final static String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COL_ID + " " + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_PMID
			+ " INTEGER," + COL_TYPE + " INTEGER," + COL_CHANGE
			+ " TEXT," + COL_STATUS + " INTEGER," + COL_ADDED_DATE
			+ " BIGINT" + ");";
	/*
	 * Attributes
	 */

	Long pmid;
	Integer notification_type;
	String notification_change;
	Integer status;
	Date date_added;
	/**
	 * This is boxed, so it stays null for a row built in memory until an id is read back or set
	 * explicitly.
	 */
	Integer _id;
	public Long getPmid() {
		return pmid;
	}
	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}
	public Integer getNotification_type() {
		return notification_type;
	}
	public void setNotification_type(Integer notification_type) {
		this.notification_type = notification_type;
	}
	public String getNotification_change() {
		return notification_change;
	}
	public void setNotification_change(String notification_change) {
		this.notification_change = notification_change;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	/**
	 * Returns the date_added field, which is backed by the date_added column even though the
	 * accessor is just getDate.
	 */
	public Date getDate() {
		return date_added;
	}
	public void setDate(Date date_added) {
		this.date_added = date_added;
	}
	public Integer getId() {
		return _id;
	}
	public void setId(Integer _id) {
		this._id = _id;
	}	
}
