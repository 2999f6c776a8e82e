/*
 * Checks page 3's first load. The app stores the user's country, requests the categories, titles
 * the page with the country's name, and lists only that country's shouts with their like and reply
 * counts. Pull to refresh and the title's strip toggle are then checked. The pull helper sends
 * real touch events, so the SwipeRefreshLayout's own gesture handling starts the spinner. Its
 * refresh listener is then called directly.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutFeedTest {

    @Test
    public void pageThreeLooksUpTheCountryAndListsItsShouts() throws Exception {
        PeeeMServer server = AppHarness.server();
        PeeeMClient bob = ShoutPage.user("bob@shout.example", "Bob");
        // The description holds escaped quotes, so the row must show them as plain quote
        // characters.
        String first = ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Bonjour \\\"tout\\\" le monde\"}");
        ShoutPage.send(bob, "ADR", "{\"ShoutId\":\"" + first + "\", \"Description\":\"moi\", \"Type\":\"text\"}");
        // This US shout must stay off France's list; the adapter count of 1 below enforces that.
        ShoutPage.send(bob, "ADS", "{\"Category\":\"US\", \"Description\":\"Hello\"}");

        PMShoutView page = ShoutPage.open("alice@shout.example", "Alice");
        assertEquals("FR", PeeeM.getAppContext().getSharedPreferences("PeeeM", 0).getString("MY_COUNTRY", null));
        // The app's SHT CAT request must reach the server within 1 s of the page opening.
        assertNotNull(server.waitFrame("alice@shout.example", "SHT", "CAT", 1000));
        View root = page.getView();
        TextView title = (TextView) root.findViewById(R.id.shoutCategorie);
        assertEquals("France", title.getText().toString());

        ListView list = (ListView) root.findViewById(R.id.list_shout);
        View row = ShoutPage.row(list, "Bonjour \"tout\" le monde");
        assertNotNull("the country's shout is not listed", row);
        assertTrue(AppHarness.shows(row, "Bob"));
        assertEquals("0", ((TextView) row.findViewById(R.id.plusButton)).getText().toString());
        // Bob's single reply gives a count of 1 and the singular label "reply".
        assertEquals("1", ((TextView) row.findViewById(R.id.nb_replies)).getText().toString());
        assertEquals("reply", ((TextView) row.findViewById(R.id.nb_replies_text)).getText().toString());
        assertEquals("another category's shout is listed", 1, list.getAdapter().getCount());

        // Pull to refresh reloads.
        ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Encore\"}");
        // Robolectric runs no view animation, so the listener that the spinner's end calls is called here.
        SwipeRefreshLayout pulled = (SwipeRefreshLayout) root.findViewById(R.id.shout_refresh_layout);
        pull(pulled);
        // The gesture alone must start the spinner; only then is the listener run by hand.
        assertTrue(pulled.isRefreshing());
        page.refreshListener.onRefresh();
        assertNotNull(ShoutPage.row(list, "Encore"));
        // The reload that found "Encore" must also have stopped the spinner.
        assertFalse(pulled.isRefreshing());

        // The title toggles the strip.
        View strip = root.findViewById(R.id.categoriesLayout);
        assertEquals(View.GONE, strip.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        title.performClick();
        assertEquals(View.GONE, strip.getVisibility());
        bob.close();
    }

    /** A finger pulls the view down 400 px and lets go. */
    private static void pull(View v) {
        // One timestamp t is used as both the down time and the event time of every event in the
        // gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves run from y 20 to 410 in 30 px steps (20, 50, …, 410), which is 14 moves. Lifting
        // at 410 ends 400 px below the touch at 10.
        for (int y = 20; y <= 410; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
    }
}
