/*
 * Creates and migrates the app's SQLite schema through the onCreate and onUpgrade callbacks of
 * Android's SQLiteOpenHelper. Most of the SQL comes from the TABLE_CREATION strings of the
 * structure classes. Three tables, MessageQueue, Notification and ShoutActivity, are defined
 * inline here. onCreate builds the tables in a single pass. onUpgrade does more: for old databases
 * it drops the group tables, then re-runs IF NOT EXISTS statements so missing tables come back,
 * tries to add the Groups date column, adds ShoutActivity when the upgrade crosses version 7, and
 * ends by creating indexes. On each open the framework calls only the callback that matches the
 * stored version.
 */
package com.alvovik.peeem.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLContact;
import com.alvovik.peeem.db.structure.PMSQLFiles;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.tools.PMLog;

public class PMSQLiteHelper extends SQLiteOpenHelper {

	public PMSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	/**
	 * A null name makes SQLiteOpenHelper use an in-memory database fixed at version 1, so
	 * onUpgrade never runs for it and its contents disappear when it is closed.
	 */
	public PMSQLiteHelper(Context context) {
		super(context, null, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Contact, Category and Message use plain CREATE TABLE, so this relies on the framework
		// calling onCreate only for a database that has no tables yet.
		db.execSQL(PMSQLContact.TABLE_CREATION);
		db.execSQL(PMSQLCategory.TABLE_CREATION);
		db.execSQL(PMSQLMessage.TABLE_CREATION);
		db.execSQL(PMSQLGroups.TABLE_CREATION);
		db.execSQL(PMSQLGroupsRef.TABLE_CREATION);
		// MessageQueue is created only here; onUpgrade has no statement for it.
		db.execSQL("CREATE TABLE MessageQueue(_id BIG INT PRIMARY KEY,message BLOB NOT NULL,date BIGINT,transient INT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Notification (_id  INTEGER PRIMARY KEY AUTOINCREMENT,pmid INTEGER,notification_type INTEGER,notification_change TEXT,status INTEGER,date_added BIGINT);");
		db.execSQL(PMSQLFiles.TABLE_CREATION);
		db.execSQL(PMSQLGroupsMessage.TABLE_CREATION);
		db.execSQL("CREATE TABLE IF NOT EXISTS ShoutActivity (_id  INTEGER PRIMARY KEY AUTOINCREMENT,pmid BIGINT,type INTEGER,date BIGINT,name TEXT,read INTEGER,shout_id TEXT NOT NULL,value TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below version 4, the three group tables are dropped so that the CREATE statements below
		// rebuild them with the current columns, including the GroupsRef composite key on gid and
		// pmid.
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS " + PMSQLGroupsRef.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PMSQLGroupsMessage.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PMSQLGroups.TABLE_NAME);
		}

		// Each of these statements uses IF NOT EXISTS, so on a current schema they do nothing, and
		// any table that is missing or was just dropped gets recreated.
		db.execSQL("CREATE TABLE IF NOT EXISTS Notification (_id  INTEGER PRIMARY KEY AUTOINCREMENT,pmid INTEGER,notification_type INTEGER,notification_change TEXT,status INTEGER,date_added BIGINT);");
		db.execSQL(PMSQLFiles.TABLE_CREATION);
		db.execSQL(PMSQLGroups.TABLE_CREATION);
		db.execSQL(PMSQLGroupsRef.TABLE_CREATION);
		db.execSQL(PMSQLGroupsMessage.TABLE_CREATION);

		// Add the date column to the Groups table; fails and is logged
		// when the column already exists.
		String sqlGroupsDate = "ALTER TABLE Groups ADD COLUMN date BIGINT;";
		// If Groups was rebuilt above, its creation SQL already has date, so this throws and only
		// the message is logged; an older Groups table gains the column.
		try {
			db.execSQL(sqlGroupsDate);

		} catch (Exception e) {
			PMLog.e("PeeeM", e.getLocalizedMessage());
		}

		// Logic to add the Shout Activity Table
		if (oldVersion < 7 && newVersion >= 7) {
			PMLog.d("PeeeM", "Creating new Shout Activity Table...");
			db.execSQL("CREATE TABLE IF NOT EXISTS ShoutActivity (_id  INTEGER PRIMARY KEY AUTOINCREMENT,pmid BIGINT,type INTEGER,date BIGINT,name TEXT,read INTEGER,shout_id TEXT NOT NULL,value TEXT);");
		}
		// Runs last because shout_activity_index and group_message_index need ShoutActivity and
		// GroupMessage to exist; IF NOT EXISTS lets every upgrade call it again.
		createIndexes(db);
	}

	/**
	 * This method is used to check if a column exists or not in a table in a
	 * SQLite database.
	 */
	private boolean existsColumnInTable(SQLiteDatabase inDatabase,
			String inTable, String columnToCheck) {
		boolean mExist = false;
		// LIMIT 0 returns no rows but still carries the column names, so getColumnIndex gives -1
		// exactly when the column is absent.
		Cursor mCursor = inDatabase.rawQuery(
				"SELECT * FROM " + inTable + " LIMIT 0", null);
		try {
			mExist = mCursor.getColumnIndex(columnToCheck) != -1;
		} catch (Exception Exp) {
			PMLog.d("... - existsColumnInTable",
					"When checking whether a column exists in the table, an error occurred: "
							+ Exp.getMessage());

		} finally {
			// Closed in finally so the cursor is released even when the lookup throws; in that
			// case the method returns false.
			mCursor.close();
		}
		return mExist;
	}

	private void createIndexes(SQLiteDatabase db) {
		// The column order pmid, adler, read means this index serves lookups that filter on pmid
		// first, for example all read flags for one pmid.
		String MessageIndex = "CREATE INDEX IF NOT EXISTS messages_index ON "
				+ PMSQLMessage.TABLE_NAME + "(" + PMSQLMessage.COL_PMID + ","
				+ PMSQLMessage.COL_ADLER + "," + PMSQLMessage.COL_READ + ")";
		db.execSQL(MessageIndex);

		// Leads with shout_id, followed by read and type, for lookups by shout.
		String ShoutActivityIndex = "CREATE INDEX IF NOT EXISTS shout_activity_index ON ShoutActivity(shout_id,read,type)";
		db.execSQL(ShoutActivityIndex);

		// Leads with gid, so per-group reads filtered by read and type can use it.
		String GroupMessageIndex = "CREATE INDEX IF NOT EXISTS group_message_index ON "
				+ PMSQLGroupsMessage.TABLE_NAME
				+ "("
				+ PMSQLGroupsMessage.COL_GID
				+ ","
				+ PMSQLGroupsMessage.COL_READ
				+ "," + PMSQLGroupsMessage.COL_TYPE + ")";
		db.execSQL(GroupMessageIndex);

		// Covers nickname and then category_id on the Contact table.
		String ContactsIndex = "CREATE INDEX IF NOT EXISTS contacts_index ON "
				+ PMSQLContact.TABLE_NAME + "(" + PMSQLContact.COL_NICKNAME
				+ "," + PMSQLContact.COL_CATEGORY + ")";
		db.execSQL(ContactsIndex);
	}

}
