/*
 * Describes the Groups table with its column names, the content URI and MIME types, and the
 * creation SQL that the database helper runs from both onCreate and onUpgrade. It also holds a
 * plain bean for one group, whose id getter and setter are named after gid.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

@SuppressWarnings("unused")
public class PMSQLGroups {

	public static final String TABLE_NAME = "Groups";
	public static final Integer version = 1;

	/**
	 * The group id lives in _id through COL_GID, and the column is BIGINT, so groups are keyed by
	 * a gid supplied from outside and not by a generated rowid.
	 */
	public static final String COL_GID = BaseColumns._ID, COL_CREATOR = "creator",
			COL_ACTIVATED = "activated", COL_DESCRIPTION = "description",
			COL_NAME = "name", COL_ICON = "icon", COL_DATE = "date";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.Groups";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.Groups";
	public static final Uri CONTENT_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);

	/**
	 * This string already includes date, so a table built from it makes the helper's ALTER TABLE
	 * that adds date throw, and the helper logs that error.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COL_GID + " BIGINT PRIMARY KEY,"
			+ COL_CREATOR + " INTEGER," + COL_ACTIVATED + " INTEGER," +

			COL_DESCRIPTION + " TEXT," + COL_NAME + " TEXT," + COL_ICON + " TEXT,"
			+ COL_DATE + " BIGINT);";

	/**
	 * imCreator corresponds to the creator column, and icon is a byte array while the icon column
	 * is TEXT.
	 */
	Long _id;
	Integer imCreator;
	Boolean activated;
	String description;
	String name;
	byte[] icon;
	Date date;

	public Long getGid() {
		return _id;
	}

	public void setGid(Long _id) {
		this._id = _id;
	}

	public Integer getImCreator() {
		return imCreator;
	}

	public void setImCreator(Integer imCreator) {
		this.imCreator = imCreator;
	}

	public Boolean getActivated() {
		return activated;
	}

	public void setActivated(Boolean activated) {
		this.activated = activated;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
