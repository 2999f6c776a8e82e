/*
 * Checks the Shout page's activity icon and the activity list. Alice posts a shout and leaves, and
 * while she is away Bob likes it with LIS and comments with ADR. When Alice opens the page it must
 * send GAC, and the icon must turn to the unread drawable. The shout's "+" changes colour only for
 * Alice's own like. The activity list shows Bob's comment first and his like second, a row opens
 * ShoutCommentsView for the shout, and the trash button empties the list.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.Shout.PMShoutActivity;
import com.alvovik.peeem.ui.secondary.Shout.ShoutCommentsView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutActivityTest {

    @Test
    public void activitiesWhileAwayMarkTheIconAndListNewestFirst() throws Exception {
        PeeeMClient alice = ShoutPage.user("alice@activity.example", "Alice");
        // send returns the new shout's id, which the later requests and the comments Intent refer
        // to.
        String id = ShoutPage.send(alice, "ADS", "{\"Category\":\"FR\", \"Description\":\"Anyone?\"}");
        alice.close();
        PeeeMClient bob = ShoutPage.user("bob@activity.example", "Bob");
        ShoutPage.send(bob, "LIS", "{\"Id\":\"" + id + "\"}");
        // The pause puts the comment more than a second after the like, so the newest-first order
        // checked below puts the comment at row 0.
        Thread.sleep(1100);
        ShoutPage.send(bob, "ADR", "{\"ShoutId\":\"" + id + "\", \"Description\":\"me\", \"Type\":\"text\"}");

        // The page asks for the activity each time it shows; the server's SGA marks the icon unread.
        PMShoutView page = ShoutPage.open("alice@activity.example", "Alice");
        assertNotNull(ShoutPage.sent("alice@activity.example", "SHT", "GAC"));
        final ImageView icon = (ImageView) page.getView().findViewById(R.id.activity);
        assertTrue("the icon is not unread", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getCreatedFromResId tells which drawable resource the icon was loaded from.
                return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.shoutactivityunread;
            }
        }, 10000));

        // Only her own like marks the "+": Bob's does not, and her like and unlike leave his activities.
        ListView shouts = (ListView) page.getView().findViewById(R.id.list_shout);
        // plus finds the shout's "+" showing the given count. "1" is Bob's like alone, and the "+"
        // stays black because that like isn't Alice's.
        TextView plus = ShoutPage.plus(shouts, "Anyone?", "1");
        assertEquals(Color.parseColor("#000000"), plus.getCurrentTextColor());
        plus.performClick();
        plus = ShoutPage.plus(shouts, "Anyone?", "2");
        // Alice's like raises the count to 2 and colours the "+" #00caff; her unlike brings back 1
        // and black.
        assertEquals(Color.parseColor("#00caff"), plus.getCurrentTextColor());
        plus.performClick();
        assertEquals(Color.parseColor("#000000"), ShoutPage.plus(shouts, "Anyone?", "1").getCurrentTextColor());

        icon.performClick();
        // nextStarted waits up to 5 s for the page's activity to start an Intent.
        Intent open = AppHarness.nextStarted(page.getActivity(), 5000);
        assertEquals(PMShoutActivity.class.getName(), open.getComponent().getClassName());
        PMShoutActivity activity = Robolectric.buildActivity(PMShoutActivity.class, open).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        assertNotNull(ShoutPage.row(list, "Bob liked your Shout"));
        assertTrue(AppHarness.shows(list.getAdapter().getView(0, null, list), "Bob commented a Shout you are subscribed to"));
        // Alice's like and unlike added no rows, so only Bob's two activities remain.
        assertEquals(2, list.getAdapter().getCount());

        // A row opens the shout's comments.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
        Intent comments = AppHarness.nextStarted(activity, 5000);
        assertEquals(ShoutCommentsView.class.getName(), comments.getComponent().getClassName());
        assertEquals(id, comments.getStringExtra("shout_id"));

        // The trash button clears them.
        activity.findViewById(R.id.trashBtn).performClick();
        // The list is polled for up to 10 s until it holds no rows.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        }, 10000));
        bob.close();
    }
}
