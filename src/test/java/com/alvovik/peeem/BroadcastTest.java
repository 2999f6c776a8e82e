/*
 * Drives the broadcast screen end to end against the in-process server. Alice ticks Bob and Carol
 * and sends one text. The test then checks three things: a single MGA frame carrying both
 * recipients' ids leaves her login, and both clients receive the same frame. Each chat's mark
 * moves from S to D only when that recipient acknowledges its own copy. Finally the server's
 * received frames are counted under its lock to prove one MGA served everyone.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.BroadcastMessage;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @Test
    public void tickedContactsGetOneMgaAndEachChatTicksOnItsOwn() throws Exception {
        PeeeMServer server = AppHarness.server();
        MainActivity main = AppHarness.logInAliceWith("Bob", "Carol");
        String alice = Frame.hex(AppHarness.pmid("Alice"));
        long bob = AppHarness.pmid("Bob");
        long carol = AppHarness.pmid("Carol");
        PeeeMClient b = AppHarness.connect("Bob");
        PeeeMClient c = AppHarness.connect("Carol");

        main.findViewById(R.id.btnbroadcast).performClick();
        // Robolectric does not launch started activities by itself, so the intent is read back and
        // built into a real BroadcastMessage below.
        Intent toBroadcast = AppHarness.nextStarted(main, 5000);
        assertEquals(BroadcastMessage.class.getName(), toBroadcast.getComponent().getClassName());
        BroadcastMessage broadcast = Robolectric.buildActivity(BroadcastMessage.class, toBroadcast).setup().get();
        final ExpandableListView list = (ExpandableListView) broadcast.findViewById(R.id.lstContactList);
        // Contacts load asynchronously and the Friends group may start collapsed; each poll
        // expands it only while Bob's row is missing, so a later poll never collapses it again.
        assertTrue("no contacts to tick", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View friends = AppHarness.row(list, R.id.CategoryRowTextView, "Friends");
                if (friends != null && AppHarness.row(list, R.id.contact_row_name, "Bob") == null) {
                    tap(list, friends);
                }
                return AppHarness.row(list, R.id.contact_row_name, "Bob") != null;
            }
        }, 10000));
        tap(list, AppHarness.row(list, R.id.contact_row_name, "Bob"));
        tap(list, AppHarness.row(list, R.id.contact_row_name, "Carol"));
        ((EditText) broadcast.findViewById(R.id.chatview_message_text)).setText("party at 9");
        broadcast.findViewById(R.id.chatview_send).performClick();
        // Sending finishes the broadcast activity, so a send that failed or was ignored shows up
        // here.
        assertTrue(broadcast.isFinishing());

        Frame mga = AppHarness.sent(AppHarness.login("Alice"), "MGA", "002");
        assertNotNull(mga);
        // Characters 0 to 2 are "MGA" and 3 to 5 the field matched by "002", so 6 to 22 are the
        // two 8-character hex ids side by side.
        String to = mga.toString().substring(6, 22).toLowerCase();
        // The recipient order is not fixed by the code, so either concatenation passes, and the
        // string itself is the failure message.
        assertTrue(to, to.equals(Frame.hex(bob) + Frame.hex(carol)) || to.equals(Frame.hex(carol) + Frame.hex(bob)));
        Frame toBob = AppHarness.got(b, "MGA");
        Frame toCarol = AppHarness.got(c, "MGA");
        // The received frame starts with the code and Alice's 8-character id and ends with the
        // text encoded by Frame.s(4, ...).
        assertTrue(toBob.toString().startsWith("MGA" + alice) && toBob.toString().endsWith(Frame.s(4, "party at 9")));
        assertEquals(toBob.toString(), toCarol.toString());

        ChatView bobChat = AppHarness.openChat("Bob");
        ChatView carolChat = AppHarness.openChat("Carol");
        AppHarness.waitAck(bobChat, "party at 9", "S");
        AppHarness.waitAck(carolChat, "party at 9", "S");
        // Characters 11 to 19 come right after "MGA" plus Alice's 8-character id; Bob echoes them
        // back in his ACK, so only his copy is acknowledged.
        b.send("ACK" + alice + toBob.toString().substring(11, 19) + "\n");
        AppHarness.waitAck(bobChat, "party at 9", "D");
        // Carol's chat must still show S after Bob's ACK: delivery marks are kept per chat, not
        // per broadcast.
        AppHarness.waitAck(carolChat, "party at 9", "S");
        c.send("ACK" + alice + toCarol.toString().substring(11, 19) + "\n");
        AppHarness.waitAck(carolChat, "party at 9", "D");
        int mgas = 0;
        // The server's account frames are shared with its connection threads, so they are read
        // while holding the server's lock.
        synchronized (server) {
            for (Frame f : server.account(AppHarness.login("Alice")).received) {
                mgas += f.code().equals("MGA") ? 1 : 0;
            }
        }
        assertEquals("one MGA for all", 1, mgas);
        b.close();
        c.close();
    }

    /**
     * performItemClick needs the flat position and its id, so a row view is turned into both; on a
     * group row this expands or collapses it, on a child row it ticks the contact.
     */
    private static void tap(ExpandableListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
