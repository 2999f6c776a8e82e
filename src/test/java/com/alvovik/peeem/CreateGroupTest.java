/*
 * Exercises group creation from the main screen. An empty name only shows a toast. A named group
 * opens the contact chooser, where Cid, who set himself offline, cannot be ticked, so the GRC
 * names Bob alone and Bob's copy carries the name and a member count of 2. The group chat then
 * opens with Bob listed and Cid not. A second group checks that ticking Dan in the Work category
 * survives collapsing the Friends category above him.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.group.PMChooseContacts;
import com.alvovik.peeem.ui.group.PMGroupChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void createGroupTicksReachableContactsSendsGrcAndOpensTheChat() throws Exception {
        AppHarness.user("ann");
        AppHarness.user("bob");
        AppHarness.user("cid");
        AppHarness.friends("ann", "bob");
        AppHarness.friends("ann", "cid");
        AppHarness.user("dan");
        // Dan is put in the Work category rather than the default one, so he is listed under a
        // second group header.
        AppHarness.server().addContact("ann@mail.example", "dan@mail.example", "Work");
        AppHarness.server().addContact("dan@mail.example", "ann@mail.example", "Work");
        PeeeMClient dan = AppHarness.client("dan");
        PeeeMClient cid = AppHarness.client("cid");
        cid.send("STT2\n"); // Cid is offline by choice: he cannot be ticked
        // Waiting for CCC makes sure the server has taken Cid's mode before Ann logs in and loads
        // her contacts.
        cid.next("CCC", 5000);
        PeeeMClient bob = AppHarness.client("bob");
        MainActivity main = AppHarness.logIn("ann@mail.example", "ann-pw");

        // An empty name gets the code's message and opens nothing.
        main.findViewById(R.id.btnfaq).performClick();
        AppHarness.answer("", AlertDialog.BUTTON_POSITIVE);
        // The toast is the only effect; nothing is started.
        assertEquals(main.getString(R.string.pm_add_group_name), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnfaq).performClick();
        AppHarness.answer("Climbers", AlertDialog.BUTTON_POSITIVE);
        Intent toChoose = AppHarness.nextStarted(main, 5000);
        assertEquals(PMChooseContacts.class.getName(), toChoose.getComponent().getClassName());
        PMChooseContacts choose = Robolectric.buildActivity(PMChooseContacts.class, toChoose).setup().get();
        final ExpandableListView list = (ExpandableListView) choose.findViewById(R.id.lstContactList);
        assertTrue("contacts not listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(list, "Bob") && AppHarness.shows(list, "Cid");
            }
        }, 10000));
        // clickRow returns false when no row shows the text, so Bob's row must exist; Cid's click
        // is allowed to do nothing.
        assertTrue("no row for Bob", AppHarness.clickRow(list, "Bob"));
        AppHarness.clickRow(list, "Cid");
        choose.findViewById(R.id.btnNext).performClick();

        // "008Climbers001" is the name's length, 8, then the name, then one member: only Bob was
        // ticked.
        assertNotNull("GRC with Bob alone not sent", AppHarness.sent("ann@mail.example", "GRC", "008Climbers001", 10000));
        Frame bobGot = bob.next("GRC", 10000);
        assertNotNull("Bob got no GRC", bobGot);
        // hex() reads the group id first, so the following reads start at the name.
        long gid = bobGot.hex();
        assertEquals("Climbers", bobGot.str(3));
        // Bob's copy counts 2 members, one more than Ann's request listed.
        assertEquals(2, bobGot.num(3));

        Intent toChat = AppHarness.nextStarted(choose, 10000);
        assertNotNull("the group chat did not open", toChat);
        assertEquals(gid, toChat.getLongExtra("groupid", 0));
        PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class, toChat).setup().get();
        // The typing label is where the chat shows the group's name.
        assertTrue(AppHarness.shows(chat.findViewById(R.id.lbl_typing_notification), "Climbers"));
        assertTrue("Bob not among the members", AppHarness.waitFor(AppHarness.showing(chat, R.id.group_chat_contacts, "Bob"), 10000));
        assertFalse(AppHarness.shows(chat.findViewById(R.id.group_chat_contacts), "Cid"));

        // Dan (category Work) is ticked, then Friends above him is collapsed: Dan moves up two rows.
        main.findViewById(R.id.btnfaq).performClick();
        AppHarness.answer("Hikers", AlertDialog.BUTTON_POSITIVE);
        choose = Robolectric.buildActivity(PMChooseContacts.class, AppHarness.nextStarted(main, 5000)).setup().get();
        final ExpandableListView hikers = (ExpandableListView) choose.findViewById(R.id.lstContactList);
        assertTrue("contacts not listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(hikers, "Bob") && AppHarness.shows(hikers, "Dan");
            }
        }, 10000));
        assertTrue(AppHarness.clickRow(hikers, "Dan"));
        // Clicking a category header collapses it, which moves Dan's row up.
        assertTrue(AppHarness.clickRow(hikers, "Friends"));
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !AppHarness.shows(hikers, "Bob");
            }
        }, 5000));
        choose.findViewById(R.id.btnNext).performClick();
        // "006Hikers001" is the name's length, 6, then the name and one member, so the tick stayed
        // on Dan after the rows moved.
        assertNotNull("GRC with Dan alone not sent", AppHarness.sent("ann@mail.example", "GRC", "006Hikers001", 10000));
        Frame danGot = dan.next("GRC", 10000);
        assertNotNull("Dan got no GRC", danGot);
        // The result is dropped; the call only moves past the group id, so the next read gets the
        // name.
        danGot.hex();
        assertEquals("Hikers", danGot.str(3));
        bob.close();
        cid.close();
        dan.close();
    }
}
