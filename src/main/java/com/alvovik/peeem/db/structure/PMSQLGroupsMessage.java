/*
 * Describes the GroupMessage table with its column names, the content URI and MIME types, and the
 * creation SQL that the helper runs on create and on upgrade. It also holds a plain bean for one
 * group message, whose text field and column are both named _message.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

public class PMSQLGroupsMessage {

	public static final String TABLE_NAME = "GroupMessage";
	public static final Integer version = 1;

	/**
	 * The message text column is named _message, and the helper's group_message_index is built on
	 * gid, read and type.
	 */
	public static final String COL_ID = BaseColumns._ID, COL_GID = "gid",
			COL_PMID = "pmid", COL_READ = "read", COL_MESSAGE = "_message",
			COL_TYPE = "type", COL_DATE = "date";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.GroupMessage";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.GroupMessage";
	public static final Uri CONTENT_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);

	/**
	 * Each row gets a generated _id; gid holds the group's key, so many messages can share one
	 * group and one pmid.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS  "
			+ TABLE_NAME + " (" + COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_GID + " BIGINT,"
			+ COL_PMID + " BIGINT," + COL_READ + " INTEGER," + COL_MESSAGE
			+ " TEXT," + COL_TYPE + " INTEGER," + COL_DATE + " BIGINT);";

	Integer messageId;
	Long gid;
	Long pmid;
	Boolean read;
	Integer type;
	Date date;
	/**
	 * Read and written through getMessage and setMessage, which drop the underscore from the field
	 * name.
	 */
	String _message;

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public Long getGid() {
		return gid;
	}

	public void setGid(Long gid) {
		this.gid = gid;
	}

	public Long getPmid() {
		return pmid;
	}

	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}

	public Boolean getRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}
}
