/*
 * Checks a group chat seen by Hal, who logs in only after a message has been written. Ivy creates
 * the group with Hal and Jon, and Jon writes first. Hal's chat must then show that message and
 * fetch Jon's name, even though Jon is not one of Hal's contacts. Messages from Ivy and from Hal
 * himself are checked in both directions, with the GRM fields read in order. Leaving the screen
 * must bring the group's unread count to zero.
 */
package com.alvovik.peeem.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void groupChatSendsGrmShowsMembersMessagesWithNamesAndMarksThemRead() throws Exception {
        long hal = AppHarness.user("hal");
        AppHarness.user("ivy");
        long jon = AppHarness.user("jon");
        AppHarness.friends("hal", "ivy");
        PeeeMClient ivy = AppHarness.client("ivy");
        PeeeMClient jonApp = AppHarness.client("jon");
        // While Hal is away: Ivy makes the group, Jon (no contact of Hal's) writes in it.
        final long gid = AppHarness.group(ivy, "Woods", hal, jon);
        // Jon waits for GRC, which confirms he is a member, before writing in the group.
        assertNotNull(jonApp.next("GRC", 5000));
        jonApp.send("GRM" + Frame.hex(gid) + Frame.s(4, "Hi from Jon") + "\n");
        Frame fromJon = ivy.next("GRM", 5000);
        assertEquals(gid, fromJon.hex());
        assertEquals(jon, fromJon.hex());
        // Hal logs in only after Jon's message, so that message must reach him as a late delivery.
        AppHarness.logIn("hal@mail.example", "hal-pw");

        Intent open = new Intent().putExtra("groupid", gid).putExtra("groupname", "Woods");
        PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class, open).setup().get();
        assertTrue("Jon's late message not shown", AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, "Hi from Jon"), 10000));
        assertTrue("Jon's name not fetched", AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, "Jon"), 10000));
        assertTrue(AppHarness.shows(chat.findViewById(R.id.group_chat_contacts), "Ivy"));
        assertTrue(AppHarness.shows(chat.findViewById(R.id.group_chat_contacts), "Jon"));

        ivy.send("GRM" + Frame.hex(gid) + Frame.s(4, "Hello all") + "\n");
        assertTrue(jonApp.next("GRM", 5000).toString().endsWith("Hello all"));
        assertTrue("Ivy's message not shown", AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, "Hello all"), 10000));
        assertTrue(AppHarness.shows(chat.findViewById(R.id.chatview_message_list), "Ivy"));

        ((TextView) chat.findViewById(R.id.chatview_message_text)).setText("Hi both ");
        chat.findViewById(R.id.chatview_send).performClick();
        assertTrue("own bubble not shown", AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, "Hi both"), 10000));
        // Each other member must receive one GRM frame with the group id, then Hal as sender, then
        // the text.
        for (PeeeMClient member : new PeeeMClient[] { ivy, jonApp }) {
            Frame grm = member.next("GRM", 10000);
            assertNotNull("a member got no GRM", grm);
            assertEquals(gid, grm.hex());
            assertEquals(hal, grm.hex());
            assertEquals("Hi both", grm.str(4));
        }

        // Two messages are unread, Jon's and Ivy's; Hal's own message is not counted, and going
        // back must mark the two as read.
        assertEquals(2, (int) PMSQLHandler.getInstance().getNbUnreadGroupMessageFor(gid));
        chat.onBackPressed();
        assertTrue("messages still unread", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PMSQLHandler.getInstance().getNbUnreadGroupMessageFor(gid) == 0;
            }
        }, 10000));
        ivy.close();
        jonApp.close();
    }
}
