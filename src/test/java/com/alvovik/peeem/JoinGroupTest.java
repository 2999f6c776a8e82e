/*
 * Exercises joining a group by its id through the left menu. An id that is too short is rejected
 * in the app, a well-formed id of no group gets the server's message, and an upper-case valid id
 * sends JGR and opens the group chat. The chat lists Eve and also Fay, who is not Dan's contact.
 * Eve, who made the group, receives an AGR naming the group and Dan.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.group.PMGroupChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    /** Opens the join dialog from the left menu and answers it with the id. */
    private static void join(MainActivity main, String id, final String toast) throws Exception {
        // Without the reset an earlier toast with the same text would satisfy the wait at once.
        ShadowToast.reset();
        main.findViewById(R.id.btn_joinGroup).performClick();
        AppHarness.answer(id, AlertDialog.BUTTON_POSITIVE);
        // A null toast means no message is expected, and nothing is waited for.
        if (toast != null) {
            assertTrue("no toast " + toast, AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return toast.equals(ShadowToast.getTextOfLatestToast());
                }
            }, 10000));
        }
    }

    @Test
    public void joinGroupByIdChecksTheIdSendsJgrAndOpensTheChat() throws Exception {
        long dan = AppHarness.user("dan");
        AppHarness.user("eve");
        long fay = AppHarness.user("fay");
        AppHarness.friends("dan", "eve");
        PeeeMClient eve = AppHarness.client("eve");
        // Eve creates the group with Fay as a member, and Dan is never Fay's contact.
        long gid = AppHarness.group(eve, "Hike", fay);
        MainActivity main = AppHarness.logIn("dan@mail.example", "dan-pw");

        // "12ab" is too short to be a group id and is rejected before anything is sent.
        join(main, "12ab", main.getString(R.string.pm_gid_not_valid));
        // XOR with 0x10000000 flips one bit, giving an id of the right form that names no group.
        join(main, Frame.hex(gid ^ 0x10000000L), "This group does not exist.");
        // An upper-case id is accepted, and JGR carries it as typed.
        join(main, Frame.hex(gid).toUpperCase(), null);
        assertNotNull(AppHarness.sent("dan@mail.example", "JGR", Frame.hex(gid).toUpperCase(), 10000));

        Intent toChat = AppHarness.nextStarted(main, 10000);
        assertNotNull("the group chat did not open", toChat);
        assertEquals(gid, toChat.getLongExtra("groupid", 0));
        PMGroupChatView chat = Robolectric.buildActivity(PMGroupChatView.class, toChat).setup().get();
        assertTrue(AppHarness.shows(chat.findViewById(R.id.lbl_typing_notification), "Hike"));
        // Fay is no contact of Dan's: NFO brings her name.
        assertTrue("members not listed", AppHarness.waitFor(AppHarness.showing(chat, R.id.group_chat_contacts, "Eve"), 10000)
                && AppHarness.waitFor(AppHarness.showing(chat, R.id.group_chat_contacts, "Fay"), 10000));
        Frame agr = eve.next("AGR", 10000);
        assertNotNull("Eve was not told", agr);
        // AGR is read in order: the first hex() gives the group id, the second the id of the
        // member who joined.
        assertEquals(gid, agr.hex());
        assertEquals(dan, agr.hex());
        eve.close();
    }
}
