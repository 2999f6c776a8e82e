/*
 * Drives the Facebook add-contact screen end to end against the in-process test server. Bob is
 * bound with a Facebook id and Alice signs in with a friend list of one app user and one non-user.
 * Each friend-list row is then tapped in turn. The app user's row must produce an FBG lookup
 * followed by an ADD frame. The other row must open a Facebook request dialog that carries the
 * invitation text.
 */
package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.PeeeMServer;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFacebookFriendsTest {

    @Test
    public void friendWhoUsesTheAppGetsARequestOthersAnInvite() throws Exception {
        PeeeMServer server = AppHarness.server();
        // Bob signed in with Facebook (id 777) on his phone.
        com.alvovik.peeem.MainActivity main = SocialHarness.bobBoundThenAliceIn("FBS" + "03" + "777");
        Session.signOut(); // a fresh session: the log-in screen that opened the old one is gone
        // The JSON friend list marks 777 as installed and 888 as not, so row 0 is the app user and
        // row 1 is the non-user; friendLists checks both names before returning.
        Session.signIn("500", "Alice A", "alice@mail.example", "fb-token-alice",
                "{\"data\":[{\"id\":\"777\",\"name\":\"Bob Book\",\"installed\":true},"
                        + "{\"id\":\"888\",\"name\":\"Carol Nobody\",\"installed\":false}]}");
        Activity friends = SocialHarness.friendLists(main, R.id.add_facebook, PMAddByFb.class, "Bob Book", "Carol Nobody");

        // Bob uses the app: FBG finds his pmid, and the app asks him to be a contact.
        SocialHarness.tapAndConfirm(friends, 0);
        // The FBG payload expected here is the same "03" + "777" text that followed FBS when Bob
        // was bound, so the lookup must send the friend's id exactly as the server stored it.
        assertNotNull("FBG never came", server.waitFrame("alice@mail.example", "FBG", "03777", 10000));
        assertNotNull("no ADD after FBG", SocialHarness.sent(server, "alice@mail.example", "ADD", SocialHarness.bobInAdd(server)));

        // Carol does not: the Facebook request dialog opens with the invitation.
        SocialHarness.tapAndConfirm(friends, 1);
        // Taking the latest dialog assumes that the request dialog is the last one shown after the
        // second tap; any dialog opened later would make this check fail.
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof WebDialog && invite.isShowing());
        assertTrue(AppHarness.shows(invite.getWindow().getDecorView(), friends.getString(R.string.pm_join_share_msg)));
    }
}
