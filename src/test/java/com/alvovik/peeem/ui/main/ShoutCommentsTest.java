/*
 * Walks a shout's comment screen, entered by tapping the shout's row in the feed. Bob posts a
 * shout and a text reply. Alice then likes the reply, posts a text reply, deletes it, and posts a
 * sticker reply from the keyboard's sticker panel. Finally, pull to refresh fails once Bob has
 * removed the shout. Alice's frames are checked with ShoutPage.sent and Bob's activity frames with
 * bob.next. The comment list is re-read from the adapter after each action, because it is reloaded
 * rather than edited in place.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.Shout.ShoutCommentsView;
import com.alvovik.peeem.ui.secondary.StickerPickerTest;
import com.fenravio.ui.picker.PickerView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShoutCommentsTest {

    @Test
    public void rowOpensCommentsWhereRepliesAreLikedPostedAndDeleted() throws Exception {
        PeeeMClient bob = ShoutPage.user("bob@comments.example", "Bob");
        // id is the shout's id that ShoutPage.send pulls from the server's answer; the reply and
        // all later frames refer to it.
        String id = ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Talk to me\"}");
        ShoutPage.send(bob, "ADR", "{\"ShoutId\":\"" + id + "\", \"Description\":\"first!\", \"Type\":\"text\"}");

        PMShoutView page = ShoutPage.open("alice@comments.example", "Alice");
        ShoutPage.row((ListView) page.getView().findViewById(R.id.list_shout), "Talk to me")
                .findViewById(R.id.shoutLayout).performClick();
        Intent open = AppHarness.nextStarted(page.getActivity(), 5000);
        assertEquals(ShoutCommentsView.class.getName(), open.getComponent().getClassName());
        ShoutCommentsView comments = Robolectric.buildActivity(ShoutCommentsView.class, open).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.commentsListView);
        assertNotNull("the shout is not shown", ShoutPage.row(list, "Talk to me"));
        View first = ShoutPage.row(list, "first!");
        assertTrue(AppHarness.shows(first, "Bob"));

        // Like a comment: SHTLIR, and the count changes at once.
        first.findViewById(R.id.plusButton).performClick();
        // The test expects the reply's id to be the shout's id plus one, since the reply is the
        // next thing posted after the shout. For example, shout "41" gives reply "42".
        String react = Integer.toString(Integer.parseInt(id) + 1);
        assertNotNull(ShoutPage.sent("alice@comments.example", "SHT", "LIR" + Frame.s(12, "{\"Id\":\"" + react + "\"}")));
        // The row is fetched again because ShoutPage.row builds a fresh view from the adapter each
        // time, and the earlier first view would not show the new count.
        TextView plus = (TextView) ShoutPage.row(list, "first!").findViewById(R.id.plusButton);
        assertEquals("1", plus.getText().toString());
        assertEquals(Color.parseColor("#00caff"), plus.getCurrentTextColor());
        // Bob must receive an SGA frame for the like within 10 s.
        assertNotNull("the reaction's owner got no activity", bob.next("SGA", 10000));

        // A text reply: SHTADR, then the list reloads with it; the shout's owner gets the activity.
        ((TextView) comments.findViewById(R.id.chatview_message_text)).setText("nice \"one\"");
        comments.findViewById(R.id.chatview_send).performClick();
        // The expected description has backslash-escaped quotes, so the typed text nice "one" must
        // go out JSON-escaped.
        assertNotNull(ShoutPage.sent("alice@comments.example", "SHT", "ADR"
                + Frame.s(12, "{\"ShoutId\":\"" + id + "\", \"Description\":\"nice \\\"one\\\"\", \"Type\":\"text\"}")));
        View mine = ShoutPage.row(list, "nice \"one\"");
        assertNotNull(mine);
        // This second SGA is the one for the reply, and its JSON must carry the pm_shout_react
        // type.
        Frame sga = bob.next("SGA", 10000);
        assertTrue(sga.toString().contains("\"type\":\"pm_shout_react\""));

        // Options on one's own reply: Delete sends SHTRMR and the list reloads without it.
        mine.findViewById(R.id.shoutOption).performClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // On one's own reply, button1 is hidden and button3 acts as Delete, matching the own-shout
        // dialog in ShoutOptionsTest.
        assertEquals(View.GONE, options.findViewById(R.id.button1).getVisibility());
        options.findViewById(R.id.button3).performClick();
        final ListView shown = list;
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two rows remain, the shout and Bob's "first!", so a count of 2 means Alice's
                // reply is gone after the reload.
                return shown.getAdapter().getCount() == 2;
            }
        }, 10000));

        // A sticker reply, picked among Alice's recent ones (tab 0: the picker goes back to it once its tabs load)
        // in the keyboard's sticker panel: SHTADR of type fls, and the list shows it as an image.
        AppHarness.stickerApi("POST", "alice@comments.example", "/stickers/recent", "{\"sticker\":{\"id\":9}}");
        AppHarness.showWindow(comments, true);
        comments.findViewById(R.id.fenravio_button).performClick();
        GridView recent = StickerPickerTest.page(AppHarness.views(comments.getWindow().getDecorView(), PickerView.class).get(0), 0, 1);
        // Clicks the first cell at position 0 with id 9, matching the seeded sticker.
        recent.performItemClick(recent.getChildAt(0), 0, 9);
        // The extra panel must be closed once the sticker is sent.
        assertEquals(View.GONE, comments.findViewById(R.id.extra_view).getVisibility());
        // This tag is both the description the app sends for sticker 9 and the row text used to
        // find the reply before its image shows.
        String tag = "[s:stickers/9/medium.png]";
        assertNotNull(ShoutPage.sent("alice@comments.example", "SHT", "ADR"
                + Frame.s(12, "{\"ShoutId\":\"" + id + "\", \"Description\":\"" + tag + "\", \"Type\":\"fls\"}")));
        final TextView sticker = (TextView) ShoutPage.row(list, tag).findViewById(R.id.description);
        assertTrue("the sticker reply shows no image", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one ImageSpan means the tag was rendered as a single image. The 15 s
                // wait leaves time for the image to arrive.
                return ((Spanned) sticker.getText()).getSpans(0, sticker.length(), ImageSpan.class).length == 1;
            }
        }, 15000));

        // Bob deletes his shout; Alice's pull to refresh then fails, and the spinner stops.
        ShoutPage.send(bob, "RMS", "{\"Id\":\"" + id + "\"}");
        final SwipyRefreshLayout pulled = (SwipyRefreshLayout) comments.findViewById(R.id.comments_refresh_layout);
        pulled.setRefreshing(true);
        // Robolectric runs no view animation, so the listener that the spinner's end calls is called here.
        java.lang.reflect.Field listener = ShoutCommentsView.class.getDeclaredField("refreshListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(comments)).onRefresh(SwipyRefreshLayoutDirection.TOP);
        assertTrue("the spinner keeps spinning", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the failed refresh has turned the spinner off.
                return !pulled.isRefreshing();
            }
        }, 10000));
        bob.close();
    }
}
