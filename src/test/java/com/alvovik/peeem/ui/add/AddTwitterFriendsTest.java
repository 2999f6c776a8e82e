/*
 * Exercises the Twitter add-contact screen in two stages. In the first stage, Alice signs in with
 * Twitter, and tapping the app user sends ADD and NFO while tapping the non-user posts a tweet
 * addressed to her. In the second stage, the screen is opened again and only created, not started.
 * This lets the friend lists arrive before the tabs exist, and the test checks that they still
 * fill the list views once the activity is made visible.
 */
package com.alvovik.peeem.ui.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SocialHarness;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddTwitterFriendsTest {

    @Test
    public void friendWhoUsesTheAppGetsARequestOthersATweet() throws Exception {
        PeeeMServer server = AppHarness.server();
        SocialHarness.twitterSignIn(server);
        // Bob's Twitter account is 9002.
        com.alvovik.peeem.MainActivity main = SocialHarness.bobBoundThenAliceIn("STW" + Frame.s(2, "9002"));
        Activity friends = SocialHarness.friendLists(main, R.id.add_twitter, PMAddByTwitter.class, "Bob Bird", "Carol Bird");
        // The STW payload ends in 9001, the same account number whose tweets are read below to
        // find the invitation.
        assertNotNull(server.waitFrame("alice@mail.example", "STW", "049001", 1));

        SocialHarness.tapAndConfirm(friends, 0);
        String bob = SocialHarness.bobInAdd(server);
        assertNotNull("no ADD", SocialHarness.sent(server, "alice@mail.example", "ADD", bob));
        assertNotNull("no NFO", SocialHarness.sent(server, "alice@mail.example", "NFO", bob.toLowerCase()));

        // Carol does not use the app: the invitation is tweeted at her.
        SocialHarness.tapAndConfirm(friends, 1);
        // The expected tweet is "@carolbird", a space, the join text, a space and the share
        // message; get(0) requires it to be the first tweet recorded for account 9001.
        assertEquals("@carolbird " + friends.getString(R.string.pm_join_peeem) + " "
                + friends.getString(R.string.pm_join_share_msg), Social.of(server).tweets(9001).get(0));

        // The lists can be ready before the screen has laid out its tabs: they show all the same.
        main.findViewById(R.id.btnAddContact).performClick();
        Activity add = Robolectric.buildActivity(PMAddActivity.class, AppHarness.nextStarted(main, 5000)).setup().get();
        add.findViewById(R.id.add_twitter).performClick();
        // Only create() runs here, so the activity has no laid-out tabs yet when the server
        // answers with the lists.
        ActivityController<PMAddByTwitter> again = Robolectric.buildActivity(PMAddByTwitter.class, AppHarness.nextStarted(add, 10000)).create();
        // The latest dialog right after create is taken as the loading dialog; its decor view
        // stops being VISIBLE once the lists have been handed to the screen.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("the lists were not handed over", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loading.getWindow().getDecorView().getVisibility() != View.VISIBLE;
            }
        }, 5000));
        // The rest of the lifecycle runs only after the lists arrived, and idling the main looper
        // runs any layout work that was posted meanwhile.
        again.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        List<ListView> lists = AppHarness.views(again.get().getWindow().getDecorView(), ListView.class);
        // The two ListViews are app users first and others second; the first must have an adapter
        // with exactly one row, Bob.
        assertEquals(2, lists.size());
        assertNotNull("the app users' list is empty", lists.get(0).getAdapter());
        assertEquals(1, lists.get(0).getAdapter().getCount());
    }
}
