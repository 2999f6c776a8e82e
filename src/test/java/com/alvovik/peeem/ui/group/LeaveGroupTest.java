/*
 * Covers leaving a group in two ways and seeing another member leave. Kay leaves Go through a long
 * press in the groups list. A Chess message reloads that list while the menu is open, and the test
 * checks that the menu still acts on Go. Moe then leaves Chess, and Kay's chat must show the left
 * line and drop Moe from the member list. Finally Kay leaves Chess from the group menu. The app
 * must send RGR, return to MainActivity and delete the group's rows and messages from the local
 * provider.
 */
package com.alvovik.peeem.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLGroups;
import com.alvovik.peeem.db.structure.PMSQLGroupsMessage;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaveGroupTest {

    /**
     * The query matches one column against the group id, and the cursor is closed before the count
     * is returned.
     */
    private static int rows(android.net.Uri uri, long gid, String column) {
        Cursor c = com.alvovik.peeem.PeeeM.getAppContext().getContentResolver().query(uri, null, column + " = ?",
                new String[] { Long.toString(gid) }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void leaveGroupFromListOrMenuSendsRgrDropsTheGroupAndShowsOthersLeaving() throws Exception {
        long kay = AppHarness.user("kay");
        AppHarness.user("lee");
        long moe = AppHarness.user("moe");
        AppHarness.friends("kay", "lee");
        PeeeMClient lee = AppHarness.client("lee");
        PeeeMClient moeApp = AppHarness.client("moe");
        // Chess has Kay and Moe besides Lee, while Go has only Kay, so each group is used in a
        // separate step.
        long gid = AppHarness.group(lee, "Chess", kay, moe);
        long go = AppHarness.group(lee, "Go", kay);
        MainActivity main = AppHarness.logIn("kay@mail.example", "kay-pw");

        // Kay leaves Go by a long press in the opened chats' groups list.
        main.findViewById(R.id.btn_groups).performClick();
        final ListView groups = (ListView) main.findViewById(R.id.openchats_list);
        assertTrue(AppHarness.waitFor(AppHarness.showing(main, R.id.openchats_list, "Go"), 10000));
        // A child index becomes an adapter position only after adding the first visible position;
        // the long-click listener is called directly with both values.
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (AppHarness.shows(groups.getChildAt(i), "Go")) {
                int pos = groups.getFirstVisiblePosition() + i;
                groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getChildAt(i), pos, groups.getItemIdAtPosition(pos));
            }
        }
        // A message in Chess reloads the list while the menu is open; Leave still leaves Go.
        lee.send("GRM" + Frame.hex(gid) + Frame.s(4, "Your move") + "\n");
        assertTrue(AppHarness.waitFor(AppHarness.showing(main, R.id.openchats_list, "Your move"), 10000));
        // Item 0 of the long-press menu is Leave; the RGR frame for Go checked next shows that the
        // reload did not move the choice to another group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(AppHarness.sent("kay@mail.example", "RGR", Frame.hex(go), 10000));
        assertTrue(AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !AppHarness.shows(groups, "Go");
            }
        }, 10000));
        // Lee is told that Kay left Go; only the group id field is checked here.
        assertEquals(go, lee.next("RGR", 5000).hex());
        final PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class,
                new Intent().putExtra("groupid", gid).putExtra("groupname", "Chess")).setup().get();
        assertTrue(AppHarness.waitFor(AppHarness.showing(chat, R.id.group_chat_contacts, "Moe"), 10000));

        // Moe leaves: Kay sees the line, and Moe is no longer listed.
        moeApp.send("RGR" + Frame.hex(gid) + "\n");
        // The left line must appear along with Moe's name, and separately Moe must disappear from
        // the member list.
        assertTrue("no left line", AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, chat.getString(R.string.pm_left_msg)), 10000));
        assertTrue(AppHarness.shows(chat.findViewById(R.id.chatview_message_list), "Moe"));
        assertTrue(AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !AppHarness.shows(chat.findViewById(R.id.group_chat_contacts), "Moe");
            }
        }, 10000));
        Frame moeLeft = lee.next("RGR", 5000);
        assertEquals(gid, moeLeft.hex());
        assertEquals(moe, moeLeft.hex());

        // Kay leaves from the group menu.
        chat.findViewById(R.id.btnRemoveSelf).performClick();
        // Confirms the leave dialog opened from the group menu.
        AppHarness.answer(null, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(AppHarness.sent("kay@mail.example", "RGR", Frame.hex(gid), 10000));
        Intent back = AppHarness.nextStarted(chat, 5000);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Leaving deletes the group's row, matched by _id, and every message row, matched by gid.
        assertEquals(0, rows(PMSQLGroups.CONTENT_URI, gid, "_id"));
        assertEquals(0, rows(PMSQLGroupsMessage.CONTENT_URI, gid, "gid"));
        // After leaving, groupAvailability must return true for the group id.
        assertTrue(PMSQLHandler.getInstance().groupAvailability(gid));
        Frame kayLeft = lee.next("RGR", 10000);
        assertNotNull("Lee was not told", kayLeft);
        assertEquals(gid, kayLeft.hex());
        assertEquals(kay, kayLeft.hex());
        lee.close();
        moeApp.close();
    }
}
