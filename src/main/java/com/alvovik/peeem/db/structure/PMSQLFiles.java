/*
 * Describes the File table, which holds transfer records. It defines the column names, the URIs
 * and MIME types for File and for a GroupedFiles path, the integer codes stored in transfer_type
 * and file_status, and the creation SQL that the database helper runs from both onCreate and
 * onUpgrade. It also holds a plain bean whose fields only partly match the columns.
 */
package com.alvovik.peeem.db.structure;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

@SuppressWarnings("unused")
public class PMSQLFiles {

	public static final String TABLE_NAME = "File";
	public static final Integer version = 1;

	/**
	 * The row key is a generated _id, while pmid and adler are plain BIGINT columns, so several
	 * rows can share the same pmid.
	 */
	public static final String COL_ID = BaseColumns._ID, COL_PMID = "pmid",
			COL_ADLER = "adler", COL_TRANSFER_STATUS = "file_status",
			COL_TRANSFER_TYPE = "transfer_type", COL_FILENAME = "file_name",
			COL_FILEPATH = "file_path", COL_PERCENT_DONE = "percent",
			COL_DATE = "date", COL_TYPE = "type", COL_FILE_SIZE = "size";

	public static final String FILE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.hsware.File";

	public static final String FILE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.hsware.File";

	public static final Uri FILE_URI = Uri.parse("content://com.hsware.peeem.db/"
			+ TABLE_NAME);
	/**
	 * GroupedFiles has no table of its own; it is only a URI path under the same authority as
	 * File.
	 */
	public static final Uri GROUPED_FILES_URI = Uri
			.parse("content://com.hsware.peeem.db/GroupedFiles");

	/**
	 * Values for transfer_type
	 */
	public static final int FT_TYPE_DOWNLOAD = 0, FT_TYPE_UPLOAD = 1;

	/**
	 * Values for file_status
	 */
	public static final int FT_STATUS_WAITING = 0, FT_STATUS_STOPPED = 1,
			FT_STATUS_CONNECTING = 2, FT_STATUS_CONNECTED = 3,
			FT_STATUS_REFUSED = 4, FT_STATUS_COMPLETE = 5;

	/**
	 * IF NOT EXISTS lets onUpgrade reuse this same statement on databases that already have the
	 * table.
	 */
	public static final String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_PMID + " BIGINT," + COL_ADLER + " BIGINT," +

			COL_TRANSFER_STATUS + " INTEGER," + COL_TRANSFER_TYPE + " INTEGER,"
			+ COL_FILENAME + " TEXT," + COL_FILEPATH + " TEXT," +

			COL_PERCENT_DONE + " INTEGER," + COL_DATE + " BIGINT," + COL_TYPE
			+ " INTEGER," + COL_FILE_SIZE + " BIGINT);";

	/**
	 * Fields and columns do not match one to one: status and fileStatus are separate fields, read
	 * has no column, and file_path and percent have no field.
	 */
	Long pmid;
	Long adler;
	Integer status;
	Boolean read;
	/**
	 * The bean holds a java.util.Date while the date column is BIGINT, so the conversion happens
	 * elsewhere.
	 */
	Date date;
	Integer type;
	String name;
	Long size;
	Integer fileStatus;
	Integer fileType;

	public Long getPmid() {
		return pmid;
	}

	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}

	public Long getAdler() {
		return adler;
	}

	public void setAdler(Long adler) {
		this.adler = adler;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Integer getFileStatus() {
		return fileStatus;
	}

	/**
	 * Writes fileStatus, not the status field, even though the parameter is named status.
	 */
	public void setFileStatus(Integer status) {
		this.fileStatus = status;
	}

	public Integer getFileType() {
		return fileType;
	}

	/**
	 * Stores into fileType, which corresponds to the transfer_type column codes FT_TYPE_DOWNLOAD
	 * and FT_TYPE_UPLOAD.
	 */
	public void setFileType(Integer file_type) {
		this.fileType = file_type;
	}
}
