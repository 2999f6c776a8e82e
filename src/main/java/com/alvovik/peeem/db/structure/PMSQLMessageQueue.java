/*
 * Describes a message-queue table for SQLite and a row object that holds a server id, the raw
 * message bytes and a date. The static strings give the content MIME types, the content URI, the
 * table and column names and the CREATE TABLE statement. The accessors only read and write the
 * fields.
 */
package com.alvovik.peeem.db.structure;

import android.net.Uri;

import java.util.Date;

public class PMSQLMessageQueue {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hsware.MessageQueue";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hsware.MessageQueue";
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hsware.peeem.db/MessageQueue");

	public final static String TABLE_NAME = "MessageQueue";
	public final static String COL_ID = "_id";
	public final static String COL_MESSAGE = "message";
	public final static String COL_DATE = "date";
	public final static String COL_TRANSIENT = "transient";
	public final static Integer version = 1;

	/**
	 * The _id column is declared "BIG INT PRIMARY KEY" rather than INTEGER PRIMARY KEY, so SQLite
	 * does not make it a rowid alias and inserts must supply the id themselves. The message column
	 * is NOT NULL, so a row with no payload is rejected.
	 */
	public final static String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME
			+ "(" + COL_ID + " BIG INT PRIMARY KEY," + COL_MESSAGE
			+ " BLOB NOT NULL," + COL_DATE + " BIGINT," + COL_TRANSIENT
			+ " INT);";

	/*
	 * Attributes
	 */
	Long serv_adler;
	byte[] message;
	Date date;
	Integer category_id;
	
	
	public Long get_servAdler() {
		return serv_adler;
	}

	/**
	 * Stores the given value in serv_adler unchanged. A null is accepted because the field is a
	 * boxed Long.
	 */
	public void set_servAdler(Long servId) {
		this.serv_adler = servId;
	}

	public byte[] get_message() {
		return message;
	}

	public void set_message(byte[] message) {
		this.message = message;
	}

	public Date get_date() {
		return date;
	}

	public void set_date(Date date) {
		this.date = date;
	}

}
