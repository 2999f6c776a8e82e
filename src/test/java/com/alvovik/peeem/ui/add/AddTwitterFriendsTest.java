package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddTwitterFriendsTest {

    @Test
    public void friendWhoUsesTheAppGetsARequestOthersATweet() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.twitterSignIn(server);
        AppHarness.account("bob@mail.example", "bob-pw", "Bob");
        PeeeMClient bob = PeeeMClient.connect("bob@mail.example", "bob-pw");
        bob.send("00b0b1", "STW" + Frame.s(2, "9002") + "\n"); // a fresh ack id: Bob's Twitter account
        assertNotNull(bob.next("CCC", 5000));
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");

        main.findViewById(R.id.btnAddContact).performClick();
        PMAddActivity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        add.findViewById(R.id.add_twitter).performClick();
        Intent toFriends = AppHarness.nextStarted(add, 10000);
        assertNotNull("GTW got no answer", toFriends);
        assertEquals(PMAddByTwitter.class.getName(), toFriends.getComponent().getClassName());
        assertNotNull(server.waitFrame("alice@mail.example", "STW", "049001", 1));
        final PMAddByTwitter friends = Robolectric.buildActivity(PMAddByTwitter.class, toFriends).setup().get();
        assertTrue("no friends listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<ListView> lists = AppHarness.listViews(friends.getWindow().getDecorView());
                return lists.size() == 2 && lists.get(0).getAdapter() != null && lists.get(1).getAdapter() != null;
            }
        }, 5000));
        List<ListView> lists = AppHarness.listViews(friends.getWindow().getDecorView());
        assertEquals(1, lists.get(0).getAdapter().getCount());
        assertTrue(AppHarness.shows(lists.get(0).getAdapter().getView(0, null, lists.get(0)), "Bob Bird"));
        assertTrue(AppHarness.shows(lists.get(1).getAdapter().getView(0, null, lists.get(1)), "Carol Bird"));

        AppHarness.tapAndConfirm(lists.get(0), 0);
        String bobId = Frame.hex(server.account("bob@mail.example").pmid);
        assertNotNull("no ADD", AppHarness.sent(server, "alice@mail.example", "ADD", bobId.toUpperCase()));
        assertNotNull("no NFO", AppHarness.sent(server, "alice@mail.example", "NFO", bobId));

        // Carol does not use the app: the invitation is tweeted at her.
        AppHarness.tapAndConfirm(lists.get(1), 0);
        assertEquals("@carolbird " + friends.getString(R.string.pm_join_peeem) + " "
                + friends.getString(R.string.pm_join_share_msg), Social.of(server).tweets(9001).get(0));
        bob.close();
    }
}
