/*
 * Follows reading a chat opened from a contact row's chat button while another contact also has
 * unread messages. Bob's two messages and Carol's one reach Alice first. Opening Bob's chat must
 * list them in order, send a RED for each to Bob, clear his unread count and show Carol's count in
 * the strip of other chats. The chat is then closed, Bob writes again and it is reopened: only the
 * new message gets a RED, and Alice's own answer keeps its "S" mark.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {
    @Test
    public void chatButtonShowsHistoryReadsItAndStripCountsOtherChats() throws Exception {
        MainActivity main = AppHarness.logInAliceWith("Bob", "Carol");
        final long bob = AppHarness.pmid("Bob");
        PeeeMClient b = AppHarness.connect("Bob");
        PeeeMClient c = AppHarness.connect("Carol");
        AppHarness.writeToAlice(b, "00000b01", "first");
        AppHarness.writeToAlice(b, "00000b02", "second");
        AppHarness.writeToAlice(c, "00000c01", "from Carol");

        ActivityController<ChatView> controller = openFromContactList(main, "Bob");
        final ChatView chat = controller.get();
        assertTrue(AppHarness.waitShows(chat, "second"));
        ViewGroup list = (ViewGroup) chat.findViewById(R.id.chatview_message_list);
        // indexOfChild compares positions in the message list, so "first" must sit above "second".
        assertTrue("history out of order", list.indexOfChild(AppHarness.row(list, R.id.msg, "first"))
                < list.indexOfChild(AppHarness.row(list, R.id.msg, "second")));
        // The two RED frames may come in either order, so the ids go into a set and are sorted
        // through a TreeSet before comparing; characters 11 to 18 of each frame's text must be the
        // message id.
        HashSet<String> red = new HashSet<String>();
        red.add(AppHarness.got(b, "RED").toString().substring(11, 19));
        red.add(AppHarness.got(b, "RED").toString().substring(11, 19));
        assertEquals("[00000b01, 00000b02]", new java.util.TreeSet<String>(red).toString());
        assertTrue("Bob's messages stay unread", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMSQLHandler.getInstance().getNbUnreadMessageFor(bob) == 0;
            }
        }, 5000));
        // Carol's single unread message shows as 1 beside her name.
        assertEquals("1", badge(chat, "Carol"));

        // Carol writes while Bob's chat is open: hers stay unread (S4).
        AppHarness.writeToAlice(c, "00000c02", "again");
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(badge(chat, "Carol"));
            }
        }, 5000));

        // My answer, unread by Bob, stays "S" when the chat is opened again to read his next one (S3).
        ((EditText) chat.findViewById(R.id.chatview_message_text)).setText("my answer");
        chat.findViewById(R.id.chatview_send).performClick();
        // Waits for the answer to reach ack state "S" before leaving the chat.
        AppHarness.waitAck(chat, "my answer", "S");
        chat.onBackPressed();
        // The first controller is driven through pause, stop and destroy, so the chat opened next
        // is a new activity rather than the old one resumed.
        controller.pause().stop().destroy();
        AppHarness.writeToAlice(b, "00000b03", "third");
        ChatView again = openFromContactList(main, "Bob").get();
        // On reopening, only the new message gets a RED: the next frame ends with its id.
        assertTrue(AppHarness.got(b, "RED").toString().endsWith("00000b03"));
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMSQLHandler.getInstance().getNbUnreadMessageFor(bob) == 0;
            }
        }, 5000));
        AppHarness.waitAck(again, "my answer", "S");
        b.close();
        c.close();
    }

    /**
     * Waits for the contact's row, clicks its chat button and builds ChatView from the started
     * intent with setup, so the returned activity is already resumed.
     */
    private static ActivityController<ChatView> openFromContactList(MainActivity main, String name) throws Exception {
        assertTrue(AppHarness.waitShows(main, name));
        AppHarness.row(main.getWindow().getDecorView(), R.id.contact_row_name, name).findViewById(R.id.chat).performClick();
        Intent toChat = AppHarness.nextStarted(main, 5000);
        assertNotNull(toChat);
        assertEquals(ChatView.class.getName(), toChat.getComponent().getClassName());
        return Robolectric.buildActivity(ChatView.class, toChat).setup();
    }

    /** The unread count beside a name in the chat's strip of other opened chats, or null. */
    private static String badge(ChatView chat, String name) {
        // The strip is searched for a user_name_text holding the name, and the unread-count text
        // of that item is returned; null means the contact has no entry in the strip.
        View item = AppHarness.row(chat.findViewById(R.id.horizantal_layout), R.id.user_name_text, name);
        return item == null ? null : ((TextView) item.findViewById(R.id.numUnreadMessageForChat)).getText().toString();
    }
}
