/*
 * Describes the GroupsRef table, which records membership of a pmid in a group under a composite
 * key. It defines the column names, the content URI and MIME types, the creation SQL, and an ALTER
 * statement that adds the status column. It also holds a plain bean for one membership row.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class PMSQLGroupsRef {

	public static final String TABLE_NAME = "GroupsRef";
	public static final Integer version = 2;

	public static final String COL_ID = BaseColumns._ID, COL_GID = "gid",
			COL_PMID = "pmid", COL_NAME = "name", COL_STATUS = "status";

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.GroupsRef";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.GroupsRef";
	public static final Uri CONTENT_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);

	/**
	 * The primary key is the pair (gid, pmid), so a pmid appears at most once per group; _id is a
	 * plain INTEGER column here, not a generated key.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS  "
			+ TABLE_NAME + " (" + COL_ID + " INTEGER," + COL_GID + " BIGINT NOT NULL,"
			+ COL_STATUS + " INTEGER," + COL_PMID + " BIGINT NOT NULL," + COL_NAME
			+ " TEXT, " + "PRIMARY KEY ( " + COL_GID + ", " + COL_PMID + " ));";

	/**
	 * Adds status to a GroupsRef table built before that column existed; running it on a table
	 * that already has status makes SQLite raise a duplicate column error.
	 */
	public static final String COLUMN_UPGRADE = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ "COLUMN " + COL_STATUS + " INTEGER";

	Integer _id;
	Long gid;
	Long pmid;
	Integer status;
	String name;

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
