/*
 * Drives the shout page's category flow against the server. Bob posts a shout in the country and
 * one in a movie category before Alice opens page 3. Alice then opens the add-category screen from
 * the strip, adds Movies through search, views its shouts from the strip, and deletes it again in
 * Manage. Each step is checked twice: on screen (search list, Manage list, strip, shout list,
 * title) and in the frames the app sent. The local shown helper only finds rows that are laid out
 * as list children, unlike ShoutPage.row, which builds rows from the adapter.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.Shout.PMAddShoutCategory;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutCategoriesTest {

    @Test
    public void featuredShowAtOnceSearchAddsAndManageDeletes() throws Exception {
        PeeeMClient bob = ShoutPage.user("bob@categories.example", "Bob");
        // Both shouts exist before Alice logs in, so France's list holds "Bonjour" and the movie
        // category holds "Film night" from the first load.
        ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Bonjour\"}");
        ShoutPage.send(bob, "ADS", "{\"Category\":\"US-movies\", \"Description\":\"Film night\"}");
        PMShoutView page = ShoutPage.open("alice@categories.example", "Alice");
        final ViewGroup strip = (ViewGroup) page.getView().findViewById(R.id.categoriesLayout);
        // Clicking the title makes the strip visible, since it starts GONE. The strip's last child
        // is then clicked as the cell that starts the add-category screen, which the next intent
        // check confirms.
        page.getView().findViewById(R.id.shoutCategorie).performClick();
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        Intent open = AppHarness.nextStarted(page.getActivity(), 5000);
        assertEquals(PMAddShoutCategory.class.getName(), open.getComponent().getClassName());
        // The recorded intent is replayed into a built activity, so the screen it names actually
        // runs in this test.
        PMAddShoutCategory add = Robolectric.buildActivity(PMAddShoutCategory.class, open).setup().get();
        ListView search = (ListView) add.findViewById(R.id.listSearch);
        ListView manage = (ListView) add.findViewById(R.id.listManage);

        // The country's featured categories show before anything is typed.
        assertNotNull("featured categories never showed", shown(search, "Cuisine"));
        // Manage starts with the country alone; the later wait for a single France child relies on
        // this.
        assertNotNull(shown(manage, "France"));

        // Typing searches; Add sends SHTCAT Add and the server's CAT updates Manage and the strip.
        ((TextView) add.findViewById(R.id.search_box)).setText("movie");
        shown(search, "Movies").findViewById(R.id.button).performClick();
        assertNotNull(ShoutPage.sent("alice@categories.example", "SHT",
                "CAT" + Frame.s(12, "{\"Category\":\"US-movies\", \"Action\":\"Add\"}")));
        assertNotNull("Manage does not list the added category", shown(manage, "Movies"));
        // The strip changes only after the server's CAT answer comes back, so it is polled for up
        // to 10 s instead of being checked at once.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(strip, "Movies");
            }
        }, 10000));

        // The strip's Movies shows its shouts.
        ListView shouts = (ListView) page.getView().findViewById(R.id.list_shout);
        // Every strip child showing Movies gets its icon clicked; there is no break, so duplicates
        // would each be clicked.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (AppHarness.shows(strip.getChildAt(i), "Movies")) {
                strip.getChildAt(i).findViewById(R.id.icon).performClick();
            }
        }
        // "Film night" was posted only in the movie category, so finding it proves the list
        // switched away from France.
        assertNotNull(ShoutPage.row(shouts, "Film night"));

        // An empty box shows the featured list again.
        ((TextView) add.findViewById(R.id.search_box)).setText("");
        // Cuisine was the featured entry before anything was typed; seeing it again shows that an
        // empty query falls back to the featured list.
        assertNotNull(shown(search, "Cuisine"));

        // Delete in Manage: SHTCAT Delete, and the CAT leaves the country alone.
        shown(manage, "Movies").findViewById(R.id.button).performClick();
        // A final copy is needed because the anonymous Callable below can only capture final
        // locals.
        final ListView mine = manage;
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one child, and it shows France, means Movies left Manage while the
                // country stayed.
                return mine.getChildCount() == 1 && AppHarness.shows(mine, "France");
            }
        }, 10000));
        assertNotNull(ShoutPage.sent("alice@categories.example", "SHT",
                "CAT" + Frame.s(12, "{\"Category\":\"US-movies\", \"Action\":\"Delete\"}")));
        // The CAT's first category shows with its own shouts.
        assertNotNull("the list kept the deleted category's shouts", ShoutPage.row(shouts, "Bonjour"));
        // After the delete, the title goes back to the country name and the list goes back to its
        // shouts.
        assertEquals("France", ((TextView) page.getView().findViewById(R.id.shoutCategorie)).getText().toString());
        bob.close();
    }

    /** The row the list shows (laid out, not only in its adapter) with the text; null after 10 s. */
    private static View shown(final ListView list, final String text) throws Exception {
        // The one-element array lets the Callable hand the row back. The loop keeps the last
        // matching child, not the first.
        final View[] row = new View[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (AppHarness.shows(list.getChildAt(i), text)) {
                        row[0] = list.getChildAt(i);
                    }
                }
                // The wait's own result is ignored, so on timeout row[0] is still null, and the
                // callers' assertNotNull reports it.
                return row[0] != null;
            }
        }, 10000);
        return row[0];
    }
}
