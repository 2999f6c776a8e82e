/*
 * Describes the Message table, which holds direct messages. It defines the column names, the
 * content URI and MIME types, the URIs and types for the OpenedChats and OpenedGroupedChats paths,
 * and the creation SQL the helper runs only in onCreate. It also holds a plain bean covering most
 * of the message columns.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

@SuppressWarnings("unused")
public class PMSQLMessage {

	public static final String TABLE_NAME = "Message";
	public static final Integer version = 1;

	/**
	 * The message body has two columns: message for text and data for raw bytes stored as a BLOB.
	 */
	public static final String COL_ID = BaseColumns._ID, COL_PMID = "pmid",
			COL_ADLER = "adler", COL_MESSAGE = "message", COL_STATUS = "status",
			COL_DATA = "data", COL_READ = "read", COL_DATE = "date",
			COL_TYPE = "type", COL_SERV_ADLER = "serv_adler";
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.Message";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.Message";
	public static final String OPENED_CHATS_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.OpenedChats";

	/**
	 * OpenedChats and OpenedGroupedChats have no table of their own; only their MIME types and
	 * URIs are defined here.
	 */
	public static final String OPENED_CHATS_GROUPED__TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.OpenedGroupedChats";

	public static final Uri CONTENT_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);
	public static final Uri OPENED_CHATS_URI = Uri
			.parse("content://com.hsware.peeem.db/OpenedChats");

	public static final Uri OPENED_GROUPED_CHATS_URI = Uri
			.parse("content://com.hsware.peeem.db/OpenedGroupedChats");

	/**
	 * Both pmid and adler are NOT NULL, so every insert must supply them; the helper's
	 * messages_index leads with these two columns, followed by read.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME + " ("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_PMID
			+ " BIGINT NOT NULL," + COL_ADLER + " BIGINT NOT NULL," +

			COL_STATUS + " INTEGER," + COL_DATA + " BLOB," + COL_MESSAGE + " TEXT,"
			+ COL_READ + " INTEGER," + COL_DATE + " BIGINT," + COL_TYPE + " INTEGER,"
			+ COL_SERV_ADLER + " BIGINT);";

	/**
	 * serv_adler has a column but no field, and the generated _id is not kept in the bean.
	 */
	Long pmid;
	Long adler;
	Integer status;
	byte[] data;
	String message;
	Boolean read;
	Date date;
	Integer type;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Boolean getRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getAdler() {
		return adler;
	}

	public void setAdler(Long adler) {
		this.adler = adler;
	}

	public Long getPmid() {
		return pmid;
	}

	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}

}
