package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFacebookFriendsTest {

    @Test
    public void friendWhoUsesTheAppGetsARequestOthersAnInvite() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("bob@mail.example", "bob-pw", "Bob");
        PeeeMClient bob = PeeeMClient.connect("bob@mail.example", "bob-pw");
        bob.send("00b0b1", "FBS" + "03" + "777\n"); // a fresh ack id: Bob signed in with Facebook on his phone
        assertNotNull(bob.next("CCC", 5000));
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");

        Session.signIn("500", "Alice A", "alice@mail.example", "fb-token-alice",
                "{\"data\":[{\"id\":\"777\",\"name\":\"Bob Book\",\"installed\":true},"
                        + "{\"id\":\"888\",\"name\":\"Carol Nobody\",\"installed\":false}]}");
        main.findViewById(R.id.btnAddContact).performClick();
        PMAddActivity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        add.findViewById(R.id.add_facebook).performClick();
        Intent toFriends = AppHarness.nextStarted(add, 5000);
        assertEquals(PMAddByFb.class.getName(), toFriends.getComponent().getClassName());
        final PMAddByFb friends = Robolectric.buildActivity(PMAddByFb.class, toFriends).setup().get();
        assertTrue("no friends listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<ListView> lists = AppHarness.listViews(friends.getWindow().getDecorView());
                return lists.size() == 2 && lists.get(0).getAdapter() != null && lists.get(1).getAdapter() != null;
            }
        }, 5000));
        List<ListView> lists = AppHarness.listViews(friends.getWindow().getDecorView());
        assertEquals(1, lists.get(0).getAdapter().getCount());
        assertTrue(AppHarness.shows(lists.get(0).getAdapter().getView(0, null, lists.get(0)), "Bob Book"));
        assertTrue(AppHarness.shows(lists.get(1).getAdapter().getView(0, null, lists.get(1)), "Carol Nobody"));

        // Bob uses the app: FBG finds his pmid, and the app asks him to be a contact.
        AppHarness.tapAndConfirm(lists.get(0), 0);
        String bobId = Frame.hex(server.account("bob@mail.example").pmid).toUpperCase();
        assertNotNull("FBG never came", server.waitFrame("alice@mail.example", "FBG", "03777", 10000));
        assertNotNull("no ADD after FBG", AppHarness.sent(server, "alice@mail.example", "ADD", bobId));

        // Carol does not: the Facebook request dialog opens with the invitation.
        AppHarness.tapAndConfirm(lists.get(1), 0);
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof WebDialog);
        assertTrue(invite.isShowing());
        assertTrue(AppHarness.shows(invite.getWindow().getDecorView(), friends.getString(R.string.pm_join_share_msg)));
        bob.close();
    }
}
