/*
 * Drives the Opened Chats tab of a MainActivity run under Robolectric and logged in as Alice,
 * while Bob and Carol are connected as server clients who write to her. The one test checks each
 * contact's row (last message and unread count), the tab title and icon, and the switch to the
 * groups list and back. It then checks that a tap starts ChatView for Bob and that a long press on
 * Carol's row shows a menu without starting anything. openedChats returns the list only once both
 * rows appear, and detail reads a row's two text fields.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenedChatsTest {
    @Test
    public void oneRowPerContactWithLastMessageAndUnreadBadge_tabCountsThem() throws Exception {
        MainActivity main = AppHarness.logInAliceWith("Bob", "Carol");
        PeeeMClient b = AppHarness.connect("Bob");
        PeeeMClient c = AppHarness.connect("Carol");
        // Bob writes twice and Carol once, so the expected unread counts are 2 and 1, and the tab
        // total is 2 + 1 = 3.
        AppHarness.writeToAlice(b, "00000b01", "b one");
        AppHarness.writeToAlice(b, "00000b02", "b two");
        AppHarness.writeToAlice(c, "00000c01", "c one");

        final ListView list = openedChats(main);
        // A row shows only its newest message, so Bob's row carries "b two", not "b one".
        assertEquals("b two 2", detail(list, "Bob"));
        assertEquals("c one 1", detail(list, "Carol"));
        assertEquals("Opened Chats (3)", MainActivity.pager.getAdapter().getPageTitle(1).toString());
        // The tab strip's first child holds one view per tab, and index 1 is the Opened Chats tab
        // whose icon is checked.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        // getCreatedFromResId reports which drawable resource the icon was loaded from, so this
        // asserts the red variant is shown at this point, with three messages unread.
        assertEquals(R.drawable.opened_chats_red,
                shadowOf(((ImageView) tabs.getChildAt(1)).getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.btn_groups).performClick();
        // The result of this wait is not asserted; the assertNull below gives the failure message
        // if Bob's row stays.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") == null;
            }
        }, 5000);
        assertNull("groups list shows chats", AppHarness.row(list, R.id.contact_row_name, "Bob"));
        main.findViewById(R.id.btn_users).performClick();
        // Switching back must bring the chat rows into the same ListView again, so the list
        // captured earlier is still the one checked.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") != null;
            }
        }, 5000));

        View row = AppHarness.row(list, R.id.contact_row_name, "Bob");
        int position = list.getPositionForView(row);
        // performItemClick goes through the list's item click listener as a tap would, and
        // Robolectric records the started Intent instead of launching it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Intent toChat = shadowOf(main).getNextStartedActivity();
        assertNotNull(toChat);
        assertEquals(ChatView.class.getName(), toChat.getComponent().getClassName());
        // The "_id" extra must hold Bob's pmid; 0 is only the default returned when the extra is
        // missing.
        assertEquals(AppHarness.pmid("Bob"), toChat.getLongExtra("_id", 0));

        // A long press on a row opens its menu only: the chat does not also open behind it.
        row = AppHarness.row(list, R.id.contact_row_name, "Carol");
        long down = SystemClock.uptimeMillis();
        // The touch point is the centre of Carol's row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by the tap timeout plus the long-press timeout, with a 100 ms
        // margin, lets the list's posted tap and long-press checks run while the finger is still
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        assertTrue("no menu", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The up event reuses the same down time, so it ends the same gesture. After a handled
        // long press, the list must not turn this event into an item click.
        list.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the chat opened behind the menu", shadowOf(main).getNextStartedActivity());
        b.close();
        c.close();
    }

    /**
     * Taps the second tab, as the user does after logging in (S19: chats, not groups), and returns
     * its list once it shows Bob's and Carol's chats.
     */
    static ListView openedChats(MainActivity main) throws Exception {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        // The list is looked up by id after the tab tap, and its rows can arrive later, hence the
        // wait of up to 10 s.
        final ListView list = (ListView) main.findViewById(R.id.openchats_list);
        assertTrue("no rows for Bob and Carol", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.row(list, R.id.contact_row_name, "Bob") != null
                        && AppHarness.row(list, R.id.contact_row_name, "Carol") != null;
            }
        }, 10000));
        return list;
    }

    /** The last message and the unread badge of a contact's row. */
    private static String detail(ListView list, String name) {
        View row = AppHarness.row(list, R.id.contact_row_name, name);
        // Joins the detail text and the unread badge with one space, giving for example "b two 2"
        // for Bob's row.
        return ((TextView) row.findViewById(R.id.contact_row_detail)).getText() + " "
                + ((TextView) row.findViewById(R.id.numUnreadMessage)).getText();
    }
}
