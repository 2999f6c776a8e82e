/*
 * Describes the ShoutActivity table, its integer type codes and a row object for one activity
 * entry. StringTypeToInt turns a textual activity type into one of the three TIER codes, and
 * actionIsAnAdd tests an action string. The nested activityWrapper holds the same kind of entry
 * with string and Long fields. The remaining accessors just read and write the row fields.
 */
package com.alvovik.peeem.db.structure;

import android.net.Uri;

import java.util.Date;

public class PMSQLShoutActivity {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.hsware.ShoutActivity";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.hsware.ShoutActivity";
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hsware.peeem.db/ShoutActivity");

	public final static String TABLE_NAME = "ShoutActivity";

	public final static String COL_ID = "_id";
	public final static String COL_PMID = "pmid";
	public final static String COL_TYPE = "type";
	public final static String COL_DATE = "date";
	public final static String COL_NAME = "name";
	public final static String COL_READ = "read";
	public final static String COL_SHOUTID = "shout_id";
	public final static String COL_VALUE = "value";
	
	/**
	 * These three values, 0 to 2, are the only results StringTypeToInt can produce.
	 */
	public final static Integer TIER_REACTION = 0;
	public final static Integer TIER_LIKE_SHOUT = 1;
	public final static Integer TIER_LIKE_REACT = 2;
	
	public final static Integer ACTIVITIES = 10;
	public final static Integer LIKE_SHOUT = 11;
	public final static Integer LIKE_REACT = 12;
	public final static Integer SUBSCRIBED = 20;
	public final static Integer version = 1;


	/**
	 * shout_id is TEXT NOT NULL, so an insert that leaves it out fails. _id is autoincremented by
	 * SQLite, which is why the row object has no _id field to fill.
	 */
	public final static String TABLE_CREATION = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" 
			+ COL_ID + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COL_PMID + " BIGINT,"
			+ COL_TYPE + " INTEGER,"
			+ COL_DATE + " BIGINT,"
            + COL_NAME + " TEXT,"
            + COL_READ + " INTEGER,"
			+ COL_SHOUTID + " TEXT NOT NULL,"
			+ COL_VALUE + " TEXT" + ");";
	/*
	 * Attributes
	 */
	Long pmid;
	Integer type;
	Date date;
	String name;
	/**
	 * Held as a Boolean while the read column is INTEGER, so callers have to map between the two
	 * when reading or writing a row.
	 */
	Boolean read;
	String shout_id;
	String value;

	/**
	 * This is a non-static inner class, so creating one needs an enclosing PMSQLShoutActivity
	 * instance. Its pmid is a String and its date a Long, unlike the Long and Date fields of the
	 * outer row.
	 */
	public class activityWrapper {
		public String type;
		public String action;
		public Long date;
		public String pmid;
		public String Id;
		public String name;
	}
	
	/**
	 * The match ignores case, so "PM_SHOUT_LIKE" returns 1. Any unrecognised string also returns
	 * TIER_REACTION (0), which makes it indistinguishable from "pm_shout_react". A null argument
	 * throws NullPointerException.
	 */
	public static int StringTypeToInt(String stringType) {
		if (stringType.equalsIgnoreCase("pm_shout_react")) {
			return TIER_REACTION;
		} else if (stringType.equalsIgnoreCase("pm_shout_like")) {
			return TIER_LIKE_SHOUT;
		} else if (stringType.equalsIgnoreCase("pm_react_like")) {
			return TIER_LIKE_REACT;
		} else {
			return TIER_REACTION;
		}
	}
	
	/**
	 * Returns true only for "added" in any letter case, so "add" or " added" give false. A null
	 * argument throws NullPointerException.
	 */
	public static boolean actionIsAnAdd(String action) {
		return action.equalsIgnoreCase("added");
	}
	
	public Long getPmid() {
		return pmid;
	}
	public Integer getType() {
		return type;
	}
	public Date getDate() {
		return date;
	}
	public String getName() {
		return name;
	}
	public Boolean getRead() {
		return read;
	}
	public String getShout_id() {
		return shout_id;
	}
	public String getValue() {
		return value;
	}
	
	public void setPmid(Long pmid) {
		this.pmid = pmid;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRead(Boolean read) {
		this.read = read;
	}
	public void setShout_id(String Id) {
		this.shout_id = Id;
	}
	public void setValue(String value) {
		this.value = value;
	}	
}
