package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddTwitterFriendsTest {

    @Test
    public void friendWhoUsesTheAppGetsARequestOthersATweet() throws Exception {
        PeeeMServer server = AppHarness.server();
        SocialHarness.twitterSignIn(server);
        // Bob's Twitter account is 9002.
        com.alvovik.peeem.MainActivity main = SocialHarness.bobBoundThenAliceIn("STW" + Frame.s(2, "9002"));
        Activity friends = SocialHarness.friendLists(main, R.id.add_twitter, PMAddByTwitter.class, "Bob Bird", "Carol Bird");
        assertNotNull(server.waitFrame("alice@mail.example", "STW", "049001", 1));

        SocialHarness.tapAndConfirm(friends, 0);
        String bob = SocialHarness.bobInAdd(server);
        assertNotNull("no ADD", SocialHarness.sent(server, "alice@mail.example", "ADD", bob));
        assertNotNull("no NFO", SocialHarness.sent(server, "alice@mail.example", "NFO", bob.toLowerCase()));

        // Carol does not use the app: the invitation is tweeted at her.
        SocialHarness.tapAndConfirm(friends, 1);
        assertEquals("@carolbird " + friends.getString(R.string.pm_join_peeem) + " "
                + friends.getString(R.string.pm_join_share_msg), Social.of(server).tweets(9001).get(0));
    }
}
