/*
 * Checks the emoji keyboard and how emoji are drawn. A pick goes in at the cursor, not at the end,
 * and turns into an ImageSpan. The MGA frame sent to Bob carries the raw characters. Bubbles for
 * sent and incoming messages show each emoji sequence as one image, including two-character keycap
 * sequences. The pick helper taps a tab, waits for the pager to show that page, finds the grid
 * cell whose adapter item equals the drawable id and clicks it.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
    /**
     * FOOTBALL is a surrogate pair, so its length is 2 and the cursor moves by 2 after inserting
     * it.
     */
    private static final String FOOTBALL = "\uD83C\uDFC8";
    /**
     * Both keycap constants are two chars long, yet each is expected to show as a single image.
     */
    private static final String KEYCAP_1 = "1\u20E3";
    private static final String KEYCAP_C = "\u00A9\u20E3";

    @Test
    public void smileyKeyboardPutsThePickedEmojiAtTheCursorAndBubblesShowItAsImage() throws Exception {
        AppHarness.logInAliceWith("Bob");
        PeeeMClient b = AppHarness.connect("Bob");
        final ChatView chat = AppHarness.openChat("Bob");
        EditText box = (EditText) chat.findViewById(R.id.chatview_message_text);
        // The text has two spaces, and the cursor at 3 sits between them, so the pick gives "Go "
        // + FOOTBALL + " team".
        box.setText("Go  team");
        box.setSelection(3);

        chat.findViewById(R.id.smileys).performClick();
        assertTrue("no emoji keyboard", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.pager) != null;
            }
        }, 5000));
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        // Five pages and five tab views must match, so that pick can use the same index for a tab
        // and its page.
        assertEquals(5, pager.getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        pick(pager, tabs, 2, R.drawable.u1f3c8);
        assertEquals("Go " + FOOTBALL + " team", box.getText().toString());
        // The cursor lands just after the emoji: 3 + 2 = 5.
        assertEquals(3 + FOOTBALL.length(), box.getSelectionStart());
        assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);
        // The Symbols tab's keycap 1 is an image too.
        box.append(" ");
        // Moving the cursor to the end makes the next pick land after the added space.
        box.setSelection(box.length());
        pick(pager, tabs, 4, R.drawable.u0031);
        assertEquals("Go " + FOOTBALL + " team " + KEYCAP_1, box.getText().toString());
        // Two spans, not three, means the two-character keycap became one image.
        assertEquals(2, box.getText().getSpans(0, box.length(), ImageSpan.class).length);

        chat.findViewById(R.id.chatview_send).performClick();
        Frame mga = AppHarness.got(b, "MGA");
        // Frame.s(4, text) builds the field the app must have written, so endsWith proves the raw
        // characters went out rather than image markup.
        assertTrue(mga.toString().endsWith(Frame.s(4, "Go " + FOOTBALL + " team " + KEYCAP_1)));
        assertTrue(AppHarness.waitShows(chat, "Go " + FOOTBALL + " team " + KEYCAP_1));
        TextView bubble = (TextView) AppHarness.row(chat.getWindow().getDecorView(), R.id.msg,
                "Go " + FOOTBALL + " team " + KEYCAP_1).findViewById(R.id.msg);
        // The bubble of the sent message draws the same two images.
        assertEquals(2, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
        AppHarness.writeToAlice(b, "00000e01", "Table " + KEYCAP_1 + " please");
        assertTrue(AppHarness.waitShows(chat, "Table " + KEYCAP_1 + " please"));
        bubble = (TextView) AppHarness.row(chat.getWindow().getDecorView(), R.id.msg, "Table " + KEYCAP_1 + " please")
                .findViewById(R.id.msg);
        // An incoming message is turned into images the same way: one keycap gives one span.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
        // A two-character code other than a digit's keycap is one image too.
        AppHarness.writeToAlice(b, "00000e02", "Copyright " + KEYCAP_C + " me");
        assertTrue(AppHarness.waitShows(chat, "Copyright " + KEYCAP_C + " me"));
        bubble = (TextView) AppHarness.row(chat.getWindow().getDecorView(), R.id.msg, "Copyright " + KEYCAP_C + " me")
                .findViewById(R.id.msg);
        // KEYCAP_C does not start with a digit, yet it still gives exactly one span.
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
        b.close();
    }

    /** Shows the keyboard's tab and taps the emoji's cell on its page. */
    private static void pick(final ViewPager pager, ViewGroup tabs, final int tab, int emoji) throws Exception {
        tabs.getChildAt(tab).performClick();
        assertTrue("the tab did not show its page", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == tab;
            }
        }, 5000));
        GridView grid = (GridView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab)
                .getView().findViewById(R.id.gridView);
        // A value of -1 means no match. If a drawable appears twice, the loop keeps the last
        // position.
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter items are Integer drawable ids, and the cast unboxes them for the int
            // comparison.
            if (((Integer) grid.getAdapter().getItem(i)) == emoji) {
                at = i;
            }
        }
        assertTrue("no such emoji on the page", at >= 0);
        // No row view is passed. The click uses the adapter's id for that position, as a real tap
        // would.
        grid.performItemClick(null, at, grid.getAdapter().getItemId(at));
    }
}
