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
    private static final String FOOTBALL = "\uD83C\uDFC8";

    @Test
    public void smileyKeyboardPutsThePickedEmojiAtTheCursorAndBubblesShowItAsImage() throws Exception {
        AppHarness.logInAliceWith("Bob");
        PeeeMClient b = AppHarness.connect("Bob");
        final ChatView chat = AppHarness.openChat("Bob");
        EditText box = (EditText) chat.findViewById(R.id.chatview_message_text);
        box.setText("Go  team");
        box.setSelection(3);

        chat.findViewById(R.id.smileys).performClick();
        assertTrue("no emoji keyboard", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.pager) != null;
            }
        }, 5000));
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(2).performClick();
        final ViewPager shown = pager;
        assertTrue("the third tab did not show its page", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown.getCurrentItem() == 2;
            }
        }, 5000));
        GridView grid = (GridView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2)
                .getView().findViewById(R.id.gridView);
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Integer) grid.getAdapter().getItem(i)) == R.drawable.u1f3c8) {
                at = i;
            }
        }
        assertTrue("no football on the third page", at >= 0);
        grid.performItemClick(null, at, grid.getAdapter().getItemId(at));
        assertEquals("Go " + FOOTBALL + " team", box.getText().toString());
        assertEquals(3 + FOOTBALL.length(), box.getSelectionStart());
        assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);

        chat.findViewById(R.id.chatview_send).performClick();
        Frame mga = AppHarness.got(b, "MGA");
        assertTrue(mga.toString().endsWith(Frame.s(4, "Go " + FOOTBALL + " team")));
        assertTrue(AppHarness.waitShows(chat, "Go " + FOOTBALL + " team"));
        TextView bubble = (TextView) AppHarness.row(chat.getWindow().getDecorView(), R.id.msg,
                "Go " + FOOTBALL + " team").findViewById(R.id.msg);
        assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);
        b.close();
    }
}
