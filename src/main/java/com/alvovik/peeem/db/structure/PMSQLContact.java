/*
 * Describes the Contact table with its column names, the content URIs and MIME types for Contact
 * and for a CategoryContact path, and the SQL the database helper runs to create it. It also
 * defines the three values of the accepted column and a plain bean for one contact row.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class PMSQLContact {

	public static final String TABLE_NAME = "Contact";
	public static final Integer version = 1;

	/**
	 * Values stored in the accepted column: zero means accepted, and the two negative values mark
	 * a request pending in either direction.
	 */
	public static final int CONTACT_ACCEPTED = 0;
	public static final int CONTACT_WAITING = -1;
	public static final int CONTACT_WAITING_FOR_YOU_ACCEPT = -2;

	/**
	 * The contact's pmid is stored in the _id column, so each row is keyed by the pmid itself and
	 * not by a generated number.
	 */
	public static final String COL_PMID = BaseColumns._ID,
			COL_SS = "stringStatus", COL_CATEGORY = "category_id",
			COL_ACCEPTED = "accepted", COL_ISMYSELF = "isMyself",
			COL_NICKNAME = "nickname", COL_STATUS = "status",
			COL_IMASKING = "imAsking";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.Contact";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.Contact";
	/**
	 * CategoryContact has no table of its own here; only its MIME type and URI are defined, under
	 * the same authority as Contact.
	 */
	public static final String CATEGORY_CONTACT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.CategoryContact";
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hsware.peeem.db/" + TABLE_NAME);
	public static final Uri CATEGORY_CONTACT_URI = Uri
			.parse("content://com.hsware.peeem.db/CategoryContact");

	/**
	 * The key is BIGINT PRIMARY KEY, not INTEGER PRIMARY KEY, so SQLite does not alias it to the
	 * rowid, and inserting an existing pmid fails the uniqueness check.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME
			+ " (" + COL_PMID + " BIGINT PRIMARY KEY," + COL_SS + " TEXT,"
			+ COL_CATEGORY + " INTEGER," + COL_ACCEPTED + " INTEGER,"

			+ COL_ISMYSELF + " INTEGER," + COL_NICKNAME + " TEXT NOT NULL,"
			+ COL_STATUS + " INTEGER," + COL_IMASKING + " INTEGER);";

	Long pmid;
	String stringStatus;
	Integer category_id;
	Integer accepted;
	/**
	 * isMyself is a Boolean here while the isMyself column is INTEGER, so converting between them
	 * happens outside this class.
	 */
	Boolean isMyself;
	String nickname;
	Integer status;
	Integer imAsking;

	public Long getPmid() {
		return pmid;
	}

	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}

	public String getStringStatus() {
		return stringStatus;
	}

	public void setStringStatus(String stringStatus) {
		this.stringStatus = stringStatus;
	}

	public Integer getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Integer category_id) {
		this.category_id = category_id;
	}

	public Integer getAccepted() {
		return accepted;
	}

	public void setAccepted(Integer accepted) {
		this.accepted = accepted;
	}

	public Boolean getIsMyself() {
		return isMyself;
	}

	public void setIsMyself(Boolean isMyself) {
		this.isMyself = isMyself;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getImAsking() {
		return imAsking;
	}

	public void setImAsking(Integer imAsking) {
		this.imAsking = imAsking;
	}
}
