/*
 * Follows a group invitation from end to end across three users. Oli invites Ned, the invitation
 * appears as a bubble in Ned's chat with Oli, and accepting it sends JGR and opens the group chat.
 * Ned then uses the add-members screen, where Oli cannot be chosen but Pat can, so only Pat gets
 * an AGR. Pat receives INV and joins. Ned's chat then shows the joined line, and Oli is told
 * through AGR. The two helpers search the window's view tree for an exact text and poll for it.
 */
package com.alvovik.peeem.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddMembersTest {

    /** The TextView under the view that shows the text, or null. */
    private static TextView find(View view, String text) {
        // A TextView matches only on exact text, and a non-matching TextView ends that branch with
        // null.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString()) ? (TextView) view : null;
        }
        // The instanceof check sits in the loop condition, so a view that is neither a TextView
        // nor a ViewGroup gets zero passes and returns null; the search is depth-first, and the
        // first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Chat lines arrive asynchronously from the server, so each check polls the whole window for
     * up to 10000.
     */
    private static boolean showsLine(final Activity chat, final String text) throws Exception {
        return AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(chat.getWindow().getDecorView(), text) != null;
            }
        }, 10000);
    }

    @Test
    public void invitationBubbleJoinsThenAddMembersInvitesAContactWhoseJoiningShows() throws Exception {
        long ned = AppHarness.user("ned");
        long oli = AppHarness.user("oli");
        long pat = AppHarness.user("pat");
        AppHarness.friends("ned", "oli");
        AppHarness.friends("ned", "pat");
        PeeeMClient oliApp = AppHarness.client("oli");
        PeeeMClient patApp = AppHarness.client("pat");
        long gid = AppHarness.group(oliApp, "Band");
        AppHarness.logIn("ned@mail.example", "ned-pw");
        // AGR carries the group id and then Ned's id; this is what appears as the invitation
        // bubble in Ned's chat with Oli.
        oliApp.send("AGR" + Frame.hex(gid) + Frame.hex(ned) + "\n");

        // The invitation is a bubble in Oli's chat; accepting it joins and opens the group chat.
        ChatView withOli = Robolectric.buildActivity(ChatView.class,
                new Intent().putExtra("_id", oli).putExtra("nickname", "Oli")).setup().get();
        assertTrue("no invitation bubble", showsLine(withOli, "You are invited to join the group Band"));
        find(withOli.getWindow().getDecorView(), "You are invited to join the group Band").performClick();
        // Confirms the dialog that opens when the bubble is tapped.
        AppHarness.answer(null, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(AppHarness.sent("ned@mail.example", "JGR", Frame.hex(gid).toUpperCase(), 10000));
        Intent toGroup = AppHarness.nextStarted(withOli, 5000);
        assertEquals(PMGroupChatView.class.getName(), toGroup.getComponent().getClassName());
        PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class, toGroup).setup().get();
        assertTrue(AppHarness.waitFor(AppHarness.showing(chat, R.id.group_chat_contacts, "Oli"), 10000));
        // Each hex() call reads the next field, so the first call must give the group id and the
        // second must give Ned's id.
        Frame nedJoined = oliApp.next("AGR", 5000);
        assertEquals(gid, nedJoined.hex());
        assertEquals(ned, nedJoined.hex());

        // Add members from the group menu: Oli is in already and cannot be ticked, Pat can.
        chat.findViewById(R.id.btnAddNewContact).performClick();
        Intent toChoose = AppHarness.nextStarted(chat, 5000);
        PMChooseContacts choose = Robolectric.buildActivity(PMChooseContacts.class, toChoose).setup().get();
        final ExpandableListView list = (ExpandableListView) choose.findViewById(R.id.lstContactList);
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(list, "Oli") && AppHarness.shows(list, "Pat");
            }
        }, 10000));
        // Oli is clicked too so the test can show an existing member is not ticked: only Pat's AGR
        // goes out, and a wait of 1 for Oli's AGR returns null.
        AppHarness.clickRow(list, "Oli");
        AppHarness.clickRow(list, "Pat");
        choose.findViewById(R.id.btnNext).performClick();
        String agr = Frame.hex(gid).toUpperCase();
        assertNotNull(AppHarness.sent("ned@mail.example", "AGR", agr + Frame.hex(pat).toUpperCase(), 10000));
        assertNull(AppHarness.server().waitFrame("ned@mail.example", "AGR", agr + Frame.hex(oli).toUpperCase(), 1));
        assertEquals(PMGroupChatView.class.getName(), AppHarness.nextStarted(choose, 5000).getComponent().getClassName());

        // Pat gets the invitation, joins; Ned sees the line, Oli is told.
        Frame inv = patApp.next("INV", 10000);
        assertNotNull("Pat got no invitation", inv);
        assertEquals(gid, inv.hex());
        assertEquals(ned, inv.hex());
        assertEquals("Band", inv.str(3));
        patApp.send("JGR" + Frame.hex(gid).toUpperCase() + "\n");
        Frame grc = patApp.next("GRC", 5000);
        assertEquals(gid, grc.hex());
        assertEquals("Band", grc.str(3));
        // The GRC count is 3: Oli, Ned and Pat.
        assertEquals(3, grc.num(3));
        assertTrue("no joined line", showsLine(chat, chat.getString(R.string.pm_join_msg)));
        assertTrue(AppHarness.waitFor(AppHarness.showing(chat, R.id.chatview_message_list, "Pat"), 10000));
        Frame patJoined = oliApp.next("AGR", 5000);
        assertEquals(gid, patJoined.hex());
        assertEquals(pat, patJoined.hex());
        // Pat's joining adds a line to the message list, but Oli, who was never a newly joined
        // member, must not be named there.
        assertFalse(AppHarness.shows(chat.findViewById(R.id.chatview_message_list), "Oli"));
        oliApp.close();
        patApp.close();
    }
}
