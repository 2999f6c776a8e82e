/*
 * Exposes the messaging SQLite database through content URIs under one authority. A static
 * UriMatcher turns each path into an int code, and each of delete, getType, insert, query and
 * update switches on that code to choose a table, a join or a raw query. One static
 * PMSQLiteHelper, created in onCreate, supplies the database for every call, so the other methods
 * need onCreate to have run first. Writes call notifyChange on the requested URI and, for some
 * tables, on related list URIs, which refreshes cursors that query registered with
 * setNotificationUri.
 */
package com.alvovik.peeem.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.alvovik.peeem.db.structure.PMSQLCategory;
import com.alvovik.peeem.db.structure.PMSQLFiles;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.db.structure.PMSQLGroupsRef;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.db.structure.PMSQLNotification;
import com.alvovik.peeem.db.structure.PMSQLShoutActivity;

public class PMSQLContentProvider extends ContentProvider {

    /**
     * Every path is registered under this authority, so a URI with any other authority gets
     * NO_MATCH from URI_MATCHER.
     */
    public static final String AUTHORITY = "com.hsware.peeem.db";
    public final static String SCHEME = "content://";
    /**
     * Match codes returned by URI_MATCHER.match and used as switch labels; they only need to be
     * distinct from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int MESSAGES = 0;
    private static final int MESSAGE = 1;
    private static final int CONTACTS = 2;
    private static final int CONTACT = 3;
    private static final int CATEGORIES = 4;
    private static final int CATEGORY = 5;
    private static final int OPENED_CHATS = 6;
    private static final int MESSAGE_QUEUE = 12;
    private static final int MESSAGES_QUEUE = 13;
    private static final int FILE = 14;
    private static final int FILES = 15;
    private static final int GROUPED_FILES = 16;
    private static final int SEARCH_CONTACTS = 17;
    private static final int NOTIFICATION = 18;
    private static final int NOTIFICATIONS = 19;
    private static final int GROUP_MESSAGE = 20;
    private static final int GROUP_MESSAGES = 21;
    private static final int GROUP = 22;
    private static final int GROUPS = 23;
    private static final int GROUP_REF = 24;
    private static final int GROUP_REFS = 25;
    private static final int CATEGORY_CONTACT = 26;
    private static final int OPENED_GROUPED_USER_CHATS = 27;
    private static final int SHOUTACTIVITY = 28;
    private static final int SHOUTACTIVITIES = 29;
    /**
     * Built once in the static block below and read-only afterwards, so all provider instances
     * share the same path table.
     */
    private static final UriMatcher URI_MATCHER;
    private static final String DB_NAME = "pMessenger.sql";
    /**
     * Passed with DB_NAME to the PMSQLiteHelper constructor in onCreate.
     */
    private static final int DB_VERSION = 7;
    /**
     * Static and public, so every instance and any outside caller shares one helper; it stays null
     * until onCreate runs, and each CRUD method dereferences it without a null check.
     */
    public static PMSQLiteHelper mOpenHelper = null;

    static {

        // NO_MATCH as the root code makes any unregistered path return -1, which hits no case
        // label and leaves results at their initial values (0 rows, or the input URI from insert).
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // "#" matches only a numeric segment, so Message/abc matches nothing while Message/42
        // yields MESSAGE.
        URI_MATCHER.addURI(AUTHORITY, "Message", MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "Message/#", MESSAGE);

        URI_MATCHER.addURI(AUTHORITY, "Contact", CONTACTS);
        URI_MATCHER.addURI(AUTHORITY, "Contact/#", CONTACT);
        URI_MATCHER.addURI(AUTHORITY, "CategoryContact", CATEGORY_CONTACT);

        URI_MATCHER.addURI(AUTHORITY, "Category", CATEGORIES);
        URI_MATCHER.addURI(AUTHORITY, "Category/#", CATEGORY);

        URI_MATCHER.addURI(AUTHORITY, "OpenedChats", OPENED_CHATS);
        URI_MATCHER.addURI(AUTHORITY, "OpenedGroupedChats", OPENED_GROUPED_USER_CHATS);
        URI_MATCHER.addURI(AUTHORITY, "MessageQueue", MESSAGES_QUEUE);
        URI_MATCHER.addURI(AUTHORITY, "MessageQueue/#", MESSAGE_QUEUE);

        URI_MATCHER.addURI(AUTHORITY, "File", FILES);
        URI_MATCHER.addURI(AUTHORITY, "File/#", FILE);
        URI_MATCHER.addURI(AUTHORITY, "GroupedFiles", GROUPED_FILES);
        URI_MATCHER.addURI(AUTHORITY, "Notification"
                , NOTIFICATIONS);
        URI_MATCHER.addURI(AUTHORITY,
                "Notification/#", NOTIFICATION);

        URI_MATCHER.addURI(AUTHORITY, "GroupMessage",
                GROUP_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "GroupMessage/#",
                GROUP_MESSAGE);

        URI_MATCHER.addURI(AUTHORITY, "Groups", GROUPS);
        URI_MATCHER.addURI(AUTHORITY, "Groups/#", GROUP);

        URI_MATCHER.addURI(AUTHORITY, "GroupsRef", GROUP_REFS);
        URI_MATCHER.addURI(AUTHORITY, "GroupsRef/#",
                GROUP_REF);

        URI_MATCHER.addURI(AUTHORITY, "ShoutActivity", SHOUTACTIVITIES);
        // "*" matches any text, so ShoutActivity rows are addressed by a string segment rather
        // than only a numeric id.
        URI_MATCHER.addURI(AUTHORITY, "ShoutActivity/*", SHOUTACTIVITY);
    }

    /**
     * Returns the row count from the delete that sets count; single-row codes build their own _id
     * or pmid filter from path segment 1 and ignore the caller's selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        switch (URI_MATCHER.match(uri)) {

            case MESSAGE:
                // For Message/42 this runs DELETE FROM Message WHERE _id = 42.
                count = mOpenHelper.getWritableDatabase().delete("Message",
                        "_id = ?",
                        new String[]{uri.getPathSegments().get(1)});
                break;
            case MESSAGES:
                // Removing messages can change which chats appear in the opened-chats list, so
                // that list's URI is notified too.
                count = mOpenHelper.getWritableDatabase().delete("Message", selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(
                        PMSQLMessage.OPENED_CHATS_URI,
                        null);

                break;
            case CONTACT:
                // Deletes the contact and then every message whose pmid equals the same id; count
                // holds only the message total, so a contact with no messages returns 0 and skips
                // the generic notify at the end.
                mOpenHelper.getWritableDatabase().delete("Contact",
                        "_id = ?", new String[]{uri.getPathSegments().get(1)});
                count = mOpenHelper.getWritableDatabase().delete("Message",
                        "pmid = ?", new String[]{uri.getPathSegments().get(1)});

                getContext().getContentResolver().notifyChange(
                        PMSQLMessage.OPENED_CHATS_URI,
                        null);
                // Contacts carry a category_id, so observers of the category URI are refreshed
                // after a contact is removed.
                getContext().getContentResolver().notifyChange(PMSQLCategory.CONTENT_URI, null);
                break;
            case CATEGORY:
                count = mOpenHelper.getWritableDatabase().delete("Category",
                        "_id = ?", new String[]{uri.getPathSegments().get(1)});
                break;
            case MESSAGE_QUEUE:
                count = mOpenHelper.getWritableDatabase().delete("MessageQueue",
                        "_id = ?", new String[]{uri.getPathSegments().get(1)});
                break;
            case FILE:
                // No break: FILE replaces the caller's filter with the id from the path and then
                // falls through to the FILES delete below.
                selection = "_id= ?";
                selectionArgs = new String[]{uri.getPathSegments().get(1)};
            case FILES:
                count = mOpenHelper.getWritableDatabase().delete("File",
                        selection, selectionArgs);


                // Refreshes the per-transfer_type view that query serves for GroupedFiles.
                getContext().getContentResolver().notifyChange(PMSQLFiles.GROUPED_FILES_URI,
                        null);
                break;
            case NOTIFICATION:
                // The id segment here is matched against the pmid column, not _id, so
                // Notification/5 deletes every notification row with pmid 5.
                count = mOpenHelper.getWritableDatabase().delete("Notification",
                        "pmid= ?", new String[]{uri.getPathSegments().get(1)});

                getContext().getContentResolver().notifyChange(
                        PMSQLNotification.CONTENT_URI, null);
                break;
            case GROUP_MESSAGE:
            // Both codes use the caller's selection as given; the path id is not added to the
            // filter.
            case GROUP_MESSAGES:
                count = mOpenHelper.getWritableDatabase().delete(
                        "GroupMessage", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(PMSQLGroupsMessage.CONTENT_URI,
                        null);
                break;
            case GROUP:
                // Same fall-through pattern as FILE: the path id becomes the filter for the GROUPS
                // delete below.
                selection = "_id= ?";
                selectionArgs = new String[]{uri.getPathSegments().get(1)};
            case GROUPS:
                count = mOpenHelper.getWritableDatabase().delete("Groups",
                        selection, selectionArgs);

                getContext().getContentResolver().notifyChange(PMSQLGroups.CONTENT_URI,
                        null);
                break;
            case GROUP_REF:
            // No table-specific notification here; only the generic notify at the end fires.
            case GROUP_REFS:
                count = mOpenHelper.getWritableDatabase().delete(
                        "GroupsRef", selection, selectionArgs);
                break;
            case SHOUTACTIVITY:
            case SHOUTACTIVITIES:
                count = mOpenHelper.getWritableDatabase().delete("ShoutActivity",
                        selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(PMSQLShoutActivity.CONTENT_URI,
                        null);
                break;
        }
        // The generic notify fires only when rows were removed; an unmatched URI leaves count at 0
        // and returns without error.
        if (count > 0) {

            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Maps each match code to a MIME type string; under the Android convention
     * vnd.android.cursor.dir/ denotes a set of rows and vnd.android.cursor.item/ a single row.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                type = "vnd.android.cursor.dir/vnd.hsware.Message";
                break;
            case MESSAGE:
                type = "vnd.android.cursor.item/vnd.hsware.Message";
                break;
            case CONTACTS:
                type = "vnd.android.cursor.dir/vnd.hsware.Contact";
                break;
            case CONTACT:
                type = "vnd.android.cursor.item/vnd.hsware.Contact";
                break;
            case CATEGORIES:
                type = "vnd.android.cursor.dir/vnd.hsware.Category";
                break;
            case CATEGORY:
                type = "vnd.android.cursor.item/vnd.hsware.Category";
                break;
            case OPENED_CHATS:
                type = "vnd.android.cursor.dir/vnd.hsware.OpenedChats";
                break;

            case MESSAGE_QUEUE:
                type = "vnd.android.cursor.item/vnd.hsware.MessageQueue";
                break;
            case MESSAGES_QUEUE:
                type = "vnd.android.cursor.dir/vnd.hsware.MessageQueue";
                break;
            case FILE:
                type = "vnd.android.cursor.item/vnd.hsware.File";
                break;
            case FILES:
                type = "vnd.android.cursor.dir/vnd.hsware.File";
                break;
            case SEARCH_CONTACTS:
                // The explicit null keeps SEARCH_CONTACTS from reaching the default branch, so it
                // returns no type instead of throwing.
                type = null;
                break;
            case NOTIFICATION:
                type = "vnd.android.cursor.item/vnd.hsware.Notification";
                break;
            case NOTIFICATIONS:
                type = "vnd.android.cursor.dir/vnd.hsware.Notification";
                break;
            case GROUP_MESSAGE:
                type = "vnd.android.cursor.dir/vnd.hsware.GroupMessage";
                break;
            case GROUP_MESSAGES:
                type = "vnd.android.cursor.item/vnd.hsware.GroupMessage";
                break;
            case GROUP:
                type = "vnd.android.cursor.dir/vnd.hsware.Groups";
                break;
            case GROUPS:
                type = "vnd.android.cursor.item/vnd.hsware.Groups";
                break;
            case GROUP_REF:
                type = "vnd.android.cursor.dir/vnd.hsware.GroupsRef";
                break;
            case GROUP_REFS:
                type = "vnd.android.cursor.item/vnd.hsware.GroupsRef";
                break;
            case CATEGORY_CONTACT:
                type = "vnd.android.cursor.dir/vnd.hsware.CategoryContact";
                break;
            case OPENED_GROUPED_USER_CHATS:
                type = "vnd.android.cursor.dir/vnd.hsware.OpenedChats";
                break;
            case SHOUTACTIVITIES:
                type = "vnd.android.cursor.item/vnd.hsware.ShoutActivity";
                break;
            case SHOUTACTIVITY:
                type = "vnd.android.cursor.dir/vnd.hsware.ShoutActivity";
                break;
            default:
                // Unlike the other methods, which quietly do nothing for an unknown URI, getType
                // rejects it with an exception.
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return type;
    }

    /**
     * Returns the input URI with the new row id appended when the insert succeeds;
     * SQLiteDatabase.insert returns -1 on failure, and then the URI comes back unchanged.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long id = -1;

        // Pick the table for the requested uri
        switch (URI_MATCHER.match(uri)) {
            // Single-row and collection codes write to the same table; any id in the path is
            // ignored and the row content comes only from values.
            case MESSAGE_QUEUE:
            case MESSAGES_QUEUE:
                id = mOpenHelper.getWritableDatabase().insert("MessageQueue", null,
                        values);
                break;
            case MESSAGES:
                // A new message can change the latest entry of both chat lists, so both the
                // private list URI and the combined private-and-group list URI are notified.
                id = mOpenHelper.getWritableDatabase().insert("Message", null, values);

                getContext().getContentResolver().notifyChange(
                        PMSQLMessage.OPENED_CHATS_URI, null);
                getContext().getContentResolver().notifyChange(PMSQLMessage.OPENED_GROUPED_CHATS_URI,
                        null);

                break;
            case CONTACTS:
                id = mOpenHelper.getWritableDatabase().insert("Contact", null, values);
                // Contacts hold a category_id, so the category URI is refreshed when one is added.
                getContext().getContentResolver().notifyChange(
                        PMSQLCategory.CONTENT_URI, null);
                break;
            case CATEGORIES:
                id = mOpenHelper.getWritableDatabase().insert("Category", null, values);
                break;
            case FILE:
            case FILES:
                id = mOpenHelper.getWritableDatabase().insert("File", null, values);

                getContext().getContentResolver().notifyChange(PMSQLFiles.GROUPED_FILES_URI,
                        null);
                break;
            case NOTIFICATION:
            case NOTIFICATIONS:
                id = mOpenHelper.getWritableDatabase().insert("Notification", null,
                        values);

                getContext().getContentResolver().notifyChange(
                        PMSQLNotification.CONTENT_URI, null);
                break;
            case GROUP_MESSAGE:
            case GROUP_MESSAGES:
                id = mOpenHelper.getWritableDatabase().insert("GroupMessage", null,
                        values);
                // A group message changes the combined chat list and the group list, so both are
                // notified.
                getContext().getContentResolver().notifyChange(PMSQLMessage.OPENED_GROUPED_CHATS_URI,
                        null);
                getContext().getContentResolver().notifyChange(PMSQLGroups.CONTENT_URI,
                        null);
                break;
            case GROUP:
            case GROUPS:
                id = mOpenHelper.getWritableDatabase().insert("Groups", null, values);
                getContext().getContentResolver().notifyChange(PMSQLGroups.CONTENT_URI,
                        null);
                break;
            case GROUP_REF:
            case GROUP_REFS:
                id = mOpenHelper.getWritableDatabase().insert("GroupsRef", null,
                        values);
                getContext().getContentResolver().notifyChange(
                        PMSQLGroupsRef.CONTENT_URI, null);
                break;
            // Last case in the switch, so reaching the closing brace ends it without a break.
            case SHOUTACTIVITY:
            case SHOUTACTIVITIES:
                id = mOpenHelper.getWritableDatabase().insert("ShoutActivity", null,
                        values);
                getContext().getContentResolver().notifyChange(
                        PMSQLShoutActivity.CONTENT_URI, null);

        }

        if (id > 0) {
            uri = ContentUris.withAppendedId(uri, id);
        }
        // Runs even when id is -1 or the URI matched nothing, so observers of the requested URI
        // are told about every insert attempt.
        getContext().getContentResolver().notifyChange(uri, null);

        return uri;
    }

    /**
     * Only constructs the shared helper from DB_NAME and DB_VERSION; the database itself is
     * obtained later by the getWritableDatabase calls in the other methods.
     */
    @Override
    public boolean onCreate() {

        mOpenHelper = new PMSQLiteHelper(getContext(), DB_NAME, null, DB_VERSION);
        return false;
    }

    /**
     * Most codes only set the table, join or GROUP BY on a SQLiteQueryBuilder and share the query
     * run at the end; OPENED_GROUPED_USER_CHATS instead returns early with a raw UNION query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Left null, groupBy adds no GROUP BY clause; limit is never changed, so no LIMIT clause
        // is added either.
        String groupBy = null;
        String limit = null;

        // Sets the tables for the requested uri
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
            // MESSAGE reads the same table as MESSAGES; the path id is not added, so row selection
            // depends on the caller's selection.
            case MESSAGE:
                qb.setTables("Message");
                break;
            case CONTACTS:
                qb.setTables("Contact");
                break;
            case CATEGORIES:
                qb.setTables("Category");
                break;
            case CATEGORY:
                qb.setTables("Category");
                break;
            case OPENED_CHATS:
                // The left join keeps messages whose pmid has no Contact row, with the contact
                // columns null; grouping by pmid yields one row per chat partner.
                qb.setTables("Message LEFT JOIN Contact ON Message.pmid = Contact._id");
                qb.setDistinct(true);
                groupBy = "Message.pmid";
                break;
            case MESSAGES_QUEUE:
                qb.setTables("MessageQueue");

                break;
            case MESSAGE_QUEUE:
                qb.setTables("MessageQueue");
                break;
            case FILE:
                qb.setTables("File");
                break;
            case FILES:
                qb.setTables("File");
                break;
            case GROUPED_FILES:
                qb.setTables("File");
                // One result row per distinct transfer_type; an aggregate in the caller's
                // projection such as count(*) gives a total for each type.
                groupBy = "File.transfer_type";
                break;
            case NOTIFICATION:
                qb.setTables("Notification");
                break;
            case NOTIFICATIONS:
                qb.setTables("Notification");
                break;
            case GROUP_MESSAGE:
                qb.setTables("GroupMessage");
                break;
            case GROUP_MESSAGES:
                qb.setTables("GroupMessage LEFT JOIN GroupsRef ON GroupMessage.pmid = GroupsRef.pmid");
                qb.setTables("GroupMessage");
                break;
            case GROUP:
                qb.setTables("Groups");
                break;
            case GROUPS:
                qb.setTables("Groups");
                break;
            case GROUP_REF:
                qb.setTables("GroupsRef");
                break;
            case GROUP_REFS:
                qb.setTables("GroupsRef");
                break;
            case CONTACT:
                qb.setTables("Contact");
                break;
            case CATEGORY_CONTACT:
                // One row per category_id; the left join keeps contacts whose category_id matches
                // no Category row, with the category columns null.
                qb.setTables("Contact LEFT JOIN Category ON Contact.category_id = Category._id");
                qb.setDistinct(true);
                groupBy = "Contact.category_id";
                break;
            case OPENED_GROUPED_USER_CHATS:

                // Latest entry of every private chat and every group chat, newest first
                String query_chats = "SELECT Message.date as date, Message.message as message, "
                        + "Message.status as status,Contact._id as _id, Contact.nickname as name, "
                        + "Message.type as type, 0 as isGroup FROM Message JOIN Contact ON "
                        + "Message.pmid = Contact._id GROUP BY Message.pmid";
                // Columns are aliased to the same names and order as query_chats so the UNION
                // lines them up; isGroup is 0 for private chats and 1 for groups, telling the rows
                // apart.
                String query_groups = "SELECT GroupMessage.date as date, GroupMessage._message as message, "
                        + "GroupMessage.read as status, Groups._id as _id, Groups.name as name, "
                        + "GroupMessage.type as type, 1 as isGroup FROM Groups JOIN GroupMessage ON "
                        + "GroupMessage.gid = Groups._id GROUP BY Groups._id";

                // UNION also drops rows that are identical in every column; the outer ORDER BY
                // puts the newest first, so a group with date 300 lists before a private chat with
                // date 200.
                String query = "SELECT * FROM (" + query_chats + " UNION " + query_groups + ") ORDER BY " +
                        "date DESC";
                // The caller's projection, selection, selectionArgs and sortOrder do not reach
                // this query; the result is always the fixed column set above.
                Cursor c = mOpenHelper.getWritableDatabase().rawQuery(query, null);
                // Bound to OPENED_GROUPED_CHATS_URI rather than the requested URI; insert notifies
                // it for both Message and GroupMessage rows, which refreshes this list.
                c.setNotificationUri(getContext().getContentResolver(),
                        PMSQLMessage.OPENED_GROUPED_CHATS_URI);

                return c;
            case SHOUTACTIVITIES:
            case SHOUTACTIVITY:
                qb.setTables("ShoutActivity");
                break;
            default:

        }

        Cursor c = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Passes the caller's projection, selection, args and sort order, plus the groupBy chosen
        // above and no HAVING clause.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null,
                sortOrder, limit);

        // Moves to the first row ahead of the caller; on an empty result it returns false, which
        // is ignored here.
        c.moveToFirst();
        // A later notifyChange on this URI from any write method tells observers of this cursor
        // that its data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;

    }

    /**
     * Returns the number of rows changed; for every code the caller's selection alone picks the
     * rows, and unmatched codes, including CONTACTS and OPENED_CHATS, return 0 without touching
     * the database.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db;
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
            case MESSAGE:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Message", values, selection,
                        selectionArgs);
                // When rows changed, the per-row URI is built from selectionArgs[0], so callers
                // must pass the message id as the first argument; for example "42" notifies
                // Message/42, while null args or a non-numeric first value throw here.
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(
                                    PMSQLMessage.CONTENT_URI,
                                    Long.decode(selectionArgs[0])), null);
                }
                // Notified even when no row changed, so the opened-chats list is refreshed after
                // every message update call.
                getContext().getContentResolver().notifyChange(
                        PMSQLMessage.OPENED_CHATS_URI, null);
                break;
            case CONTACT:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Contact", values, selection,
                        selectionArgs);

                // Only the category URI is notified for a contact update; the contact URI itself
                // is not.
                getContext().getContentResolver().notifyChange(
                        PMSQLCategory.CONTENT_URI, null);
                break;
            case CATEGORIES:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Category", values, selection,
                        selectionArgs);
                // CATEGORIES notifies the requested URI, while CATEGORY below sends no
                // notification at all.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CATEGORY:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Category", values, selection,
                        selectionArgs);
                break;
            case FILE:
            case FILES:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("File", values, selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);

                // Besides the requested URI, the GroupedFiles view is refreshed because a changed
                // transfer_type can move a row into another group.
                getContext().getContentResolver().notifyChange(PMSQLFiles.GROUPED_FILES_URI,
                        null);
                break;
            case NOTIFICATION:
            case NOTIFICATIONS:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Notification", values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case GROUP_MESSAGE:
            case GROUP_MESSAGES:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("GroupMessage", values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case GROUP:
            case GROUPS:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("Groups", values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case GROUP_REF:
            case GROUP_REFS:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("GroupsRef", values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                // Also refreshes group message observers after a group reference changes.
                getContext().getContentResolver().notifyChange(PMSQLGroupsMessage.CONTENT_URI,
                        null);
                break;
            case SHOUTACTIVITY:
            case SHOUTACTIVITIES:
                db = mOpenHelper.getWritableDatabase();
                count = db.update("ShoutActivity", values,
                        selection, selectionArgs);
                getContext().getContentResolver().notifyChange(PMSQLShoutActivity.CONTENT_URI, null);
                break;
        }

        return count;
    }

}
