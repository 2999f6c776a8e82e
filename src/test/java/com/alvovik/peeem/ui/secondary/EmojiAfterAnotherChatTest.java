/*
 * Checks that a chat the user returns to after visiting another chat still sends emoji picks into
 * its own message box. The ActivityController calls follow the order of going back from another
 * chat: Bob's chat is paused and stopped, Cat's chat runs its full lifecycle to destroy, and then
 * Bob's chat is restarted and resumed. The second keyboard tab is then opened and its first cell
 * tapped.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The emoji keyboard of a chat that the user comes back to from another chat. */
@RunWith(RobolectricTestRunner.class)
public class EmojiAfterAnotherChatTest {

    @Test
    public void pickedEmojiGoesIntoTheChatOnScreen() throws Exception {
        AppHarness.logInAliceWith("Bob", "Cat");
        // The _id extra picks the contact by the pmid the harness gives for that name.
        ActivityController<ChatView> bob = Robolectric.buildActivity(ChatView.class,
                new Intent(PeeeM.getAppContext(), ChatView.class).putExtra("_id", AppHarness.pmid("Bob"))).setup();
        // The chat with Cat is opened over it and closed again.
        bob.pause().stop();
        Robolectric.buildActivity(ChatView.class,
                new Intent(PeeeM.getAppContext(), ChatView.class).putExtra("_id", AppHarness.pmid("Cat")))
                .setup().pause().stop().destroy();
        // Restart and resume bring back the same ChatView instance rather than a new one, so its
        // keyboard is the one under test.
        bob.restart().resume();
        final ChatView chat = bob.get();
        chat.findViewById(R.id.smileys).performClick();
        // The keyboard is built after the tap, so the test polls for up to 5000 ms until the pager
        // exists.
        assertTrue("no emoji keyboard", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.pager) != null;
            }
        }, 5000));
        final ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue("the tab did not show its page", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 1;
            }
        }, 5000));
        // The adapter's getItem(1) gives the fragment of page 1, and its gridView holds the cells.
        GridView grid = (GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.gridView);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        // The box was empty before the pick, so only this tap can have put the emoji string there.
        assertEquals("\uD83D\uDC36", ((EditText) chat.findViewById(R.id.chatview_message_text)).getText().toString());
    }
}
