/*
 * Checks the plus button on a shout. Bob posts an ADS shout through ShoutPage, Alice opens the
 * shout page and likes it, and the test follows the SHT request, the updated count and colour, and
 * the SGA activity delivered to Bob. A second click removes the like, bringing the count back to 0
 * and the text colour to black.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LikeShoutTest {

    @Test
    public void plusLikesAndUnlikesAndTellsTheOwner() throws Exception {
        PeeeMClient bob = ShoutPage.user("bob@like.example", "Bob");
        String id = ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Like me\"}");

        PMShoutView page = ShoutPage.open("alice@like.example", "Alice");
        ListView list = (ListView) page.getView().findViewById(R.id.list_shout);
        TextView plus = (TextView) ShoutPage.row(list, "Like me").findViewById(R.id.plusButton);
        assertEquals("0", plus.getText().toString());
        plus.performClick();
        // The exact SHT body is compared: LIS followed by the shout's id in JSON as built by
        // Frame.s.
        assertNotNull(ShoutPage.sent("alice@like.example", "SHT", "LIS" + Frame.s(12, "{\"Id\":\"" + id + "\"}")));

        // The server's SHT (added) updates the count and the button's state.
        plus = ShoutPage.plus(list, "Like me", "1");
        assertEquals(Color.parseColor("#00caff"), plus.getCurrentTextColor());
        Frame sga = bob.next("SGA", 10000);
        assertNotNull("the owner got no activity", sga);
        // The frame's JSON from str(12) must name the like type, the shout's id and the liker's
        // name.
        String activity = sga.str(12);
        assertTrue(activity, activity.contains("\"type\":\"pm_shout_like\"") && activity.contains("\"Id\":\"" + id + "\"")
                && activity.contains("\"name\":\"Alice\""));

        // Again: removed.
        plus.performClick();
        assertEquals(Color.parseColor("#000000"), ShoutPage.plus(list, "Like me", "0").getCurrentTextColor());
        bob.close();
    }
}
