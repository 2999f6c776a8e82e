/*
 * Checks the main screen's share button and the request list's Twitter icon against a PeeeMServer
 * whose Social side records tweets. Sign-ins for the three networks are set up first. Each share
 * choice is then checked by its own effect: a request dialog, a posted tweet with a toast, or an
 * ACTION_SEND intent. The tweet count of account 9001 is a running tally that later steps build
 * on, so the steps must keep this order.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.server.Social;
import com.alvovik.peeem.ui.add.PMViewRequests;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Builds a waitFor poll that is true once account 9001 has exactly n tweets. It checks exactly
     * n rather than at least n, so the last check can tell one share from two.
     */
    private static Callable<Boolean> tweets(final PeeeMServer server, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Social.of(server).tweets(9001).size() == n;
            }
        };
    }

    /**
     * Opens the share choices and checks there are three. It taps the one at index network, then
     * idles the main looper so the chosen handler has run before the caller looks for its effect.
     */
    private static void choose(MainActivity main, int network) {
        main.findViewById(R.id.share_btn).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(network);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void shareChoicesHandTheInvitationToEachNetwork() throws Exception {
        final PeeeMServer server = AppHarness.server();
        SocialHarness.twitterSignIn(server);
        GoogleApiClient.signIn("alice@mail.example", "g-alice", "Alice G", "g-token-alice");
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        Session.signOut(); // a fresh session: the log-in screen that opened the old one is gone
        Session.signIn("500", "Alice A", "alice@mail.example", "fb-token-alice");
        // Two strings joined by one space; every network's check compares against this same text.
        String message = main.getString(R.string.pm_join_peeem) + " " + main.getString(R.string.pm_join_share_msg);

        choose(main, 0); // Facebook: logs in, then the request dialog
        Dialog facebook = null;
        // The shown-dialog list also holds the choice dialogs, so the loop keeps the last
        // WebDialog found.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            facebook = d instanceof WebDialog ? d : facebook;
        }
        assertTrue("no Facebook request dialog", facebook != null && facebook.isShowing());
        assertTrue(AppHarness.shows(facebook.getWindow().getDecorView(), message));

        choose(main, 1); // Twitter: a status through twitter4j
        assertTrue(AppHarness.waitFor(tweets(server, 1), 10000));
        assertEquals(message, Social.of(server).tweets(9001).get(0));
        final String posted = main.getString(R.string.pm_twitter_wall_updated);
        assertTrue("no toast for the tweet", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(posted);
            }
        }, 5000));

        choose(main, 2); // Google+: connects, then the share
        // Waits up to 5000 ms for the next started activity, which must be ACTION_SEND carrying
        // the message as its text.
        Intent share = AppHarness.nextStarted(main, 5000);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));

        // The request list's Twitter icon shares the same way.
        PMViewRequests requests = Robolectric.buildActivity(PMViewRequests.class).setup().get();
        requests.findViewById(R.id.twitter).performClick();
        // The request screen closes on the tap itself; the second tweet comes later and is polled
        // for.
        assertTrue(requests.isFinishing());
        assertTrue(AppHarness.waitFor(tweets(server, 2), 10000));

        // Once the main screen is made anew (a rotation), the icon shares once, not once per screen made.
        main.recreate();
        requests = Robolectric.buildActivity(PMViewRequests.class).setup().get();
        requests.findViewById(R.id.twitter).performClick();
        assertTrue(AppHarness.waitFor(tweets(server, 3), 10000));
        // A false waitFor after 2000 ms shows no fourth tweet arrived, so one tap after the
        // recreate shared exactly once.
        assertFalse(AppHarness.waitFor(tweets(server, 4), 2000));
    }
}
