/*
 * Describes the Category table with its column names, the content URI and cursor MIME types built
 * from the table name, and the SQL the database helper runs to create it. It also holds a plain
 * bean for one category's id, expanded flag, editable flag and name.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class PMSQLCategory {

	public static final String TABLE_NAME = "Category";
	public static final Integer Version = 1;

	/**
	 * COL_ID reuses BaseColumns._ID, so the key column is named _id, the name Android cursor
	 * adapters look for.
	 */
	public static final String COL_ID = BaseColumns._ID, COL_EXPANDED = "expanded",
			COL_CANBEDITED = "editable", COL_NAME = "name", COL_NB_CONTACT = "nbContact",
			COL_POSITION = "position";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.Category";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.Category";
	public static final Uri CONTENT_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);

	/**
	 * Uses plain CREATE TABLE, so it only succeeds when the table is absent; name is NOT NULL, and
	 * the two flags are stored as INTEGER.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE "
			+ TABLE_NAME
			+ "("
			+ COL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_EXPANDED
			+ " INTEGER,"
			+ COL_CANBEDITED
			+ " INTEGER,"
			+ COL_NAME
			+ " TEXT NOT NULL,"
			+ COL_POSITION
			+ " INTEGER, "
			+ COL_NB_CONTACT
			+ " INTEGER);";

	/**
	 * The bean has no fields for position or nbContact; those values exist only as columns.
	 */
	Integer category_id;
	Boolean expanded;
	Boolean canBeEdited;
	String name;

	public Integer getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Integer category_id) {
		this.category_id = category_id;
	}

	public Boolean getExpanded() {
		return expanded;
	}

	public void setExpanded(Boolean expanded) {
		this.expanded = expanded;
	}

	public Boolean getCanBeEdited() {
		return canBeEdited;
	}

	public void setCanBeEdited(Boolean canBeEdited) {
		this.canBeEdited = canBeEdited;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
