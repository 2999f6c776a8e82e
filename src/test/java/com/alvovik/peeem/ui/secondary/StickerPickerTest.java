/*
 * Checks the sticker picker inside a chat and gives the other chat tests their helpers. friends
 * creates two accounts that list each other as contacts. page waits on the picker's tabs and pager
 * until the grid of a tab holds the wanted number of loaded stickers. sent waits for a frame that
 * a user's app sent. The test seeds the sticker API before log-in, so the picker must show the
 * pack and recent sticker that it fetched from the server; picking a sticker must then send an FLS
 * frame to the contact.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMServer;
import com.fenravio.library.api.model.Sticker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerPickerTest {

    /** Two users, each in the other's contacts: login <name>@mail.example, password <name>-pw, shown as Name. */
    static PeeeMServer friends(String one, String other) throws Exception {
        PeeeMServer server = AppHarness.server();
        for (String name : new String[] { one, other }) {
            // The shown name is the name with its first letter upper-cased, so "cat" becomes Cat,
            // the name that openChat looks up.
            AppHarness.account(name + "@mail.example", name + "-pw", name.substring(0, 1).toUpperCase() + name.substring(1));
        }
        server.addContact(one + "@mail.example", other + "@mail.example", "Friends");
        // Contacts are added in both directions, so each user has the other, in a group named
        // Friends.
        server.addContact(other + "@mail.example", one + "@mail.example", "Friends");
        return server;
    }

    /** The grid of the picker's page for a tab, once it shows that many stickers with their images. */
    static GridView page(ChatView chat, int tab, int stickers) throws Exception {
        return page(chat.picker, tab, stickers);
    }

    /** The same for any shown picker (a PMKeyboard's sticker panel). */
    public static GridView page(final View picker, final int tab, final int stickers) throws Exception {
        final RadioGroup tabs = (RadioGroup) picker.findViewById(com.fenravio.ui.R.id.fenravio_pack_container);
        // The picker checks a tab by itself once all its tabs are in (its packs came or failed),
        // and that puts the pager back on page 0: a tap before then is undone.
        assertTrue("no tab " + tab, AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the tab alone is not enough: the checked id stays -1 until the
                // picker checks a tab itself, and only after that will the click below stick.
                return tabs.getChildCount() > tab && tabs.getCheckedRadioButtonId() != -1;
            }
        }, 15000));
        tabs.getChildAt(tab).performClick();
        final ViewPager pager = (ViewPager) picker.findViewById(com.fenravio.ui.R.id.fenravio_pager);
        // ViewPager keeps neighbouring pages as children too, so several grids exist at once. The
        // position field of each child's ViewPager.LayoutParams is not public, so it is read by
        // reflection to find the grid of this tab.
        final Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        // A one-element array lets the polling callback hand the grid out of the anonymous class.
        final GridView[] grid = new GridView[1];
        assertTrue("page " + tab + " does not show " + stickers + " stickers", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The grid is reset on every poll, so a grid found on an earlier try that no
                // longer matches is not returned.
                grid[0] = null;
                for (GridView g : AppHarness.views(pager, GridView.class)) {
                    // The pager itself must be on the tab too, since the picker can still move it
                    // back to page 0. If several grids match, the last one wins.
                    if (pager.getCurrentItem() == tab && position.getInt(g.getLayoutParams()) == tab
                            && g.getChildCount() == stickers) {
                        grid[0] = g;
                    }
                }
                if (grid[0] == null) {
                    return false;
                }
                // Counting children is not enough: a sticker whose image has not loaded yet has an
                // ImageView with no drawable, so the wait goes on.
                for (ImageView image : AppHarness.views(grid[0], ImageView.class)) {
                    if (image.getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        }, 15000));
        return grid[0];
    }

    /** The first frame with the code that the user's app sent, waiting for it while the app runs. */
    static Frame sent(final PeeeMServer server, final String login, final String code) throws Exception {
        Frame f = AppHarness.sent(login, code, "", 10000);
        // Fails with "no <code>" rather than handing null to callers that read the frame.
        assertNotNull("no " + code, f);
        return f;
    }

    @Test
    public void pickerShowsRecentPopularAndOwnPacksAndPickingSendsTheSticker() throws Exception {
        PeeeMServer server = friends("ann", "ben");
        // Ann's other device added the Hearts pack and sent sticker 9.
        AppHarness.stickerApi("POST", "ann@mail.example", "/user_sticker_packs", "{\"user_sticker_pack\":{\"sticker_pack_id\":2}}");
        AppHarness.stickerApi("POST", "ann@mail.example", "/stickers/recent", "{\"sticker\":{\"id\":9}}");

        MainActivity main = AppHarness.logIn("ann@mail.example", "ann-pw");
        ChatView chat = AppHarness.openChat(main, "Ben").get();
        chat.findViewById(R.id.fenravio_button).performClick();
        assertEquals(View.VISIBLE, chat.picker.getVisibility());

        RadioGroup tabs = (RadioGroup) chat.picker.findViewById(com.fenravio.ui.R.id.fenravio_pack_container);
        // A swipe to the popular page before its tab is in.
        ((ViewPager) chat.picker.findViewById(com.fenravio.ui.R.id.fenravio_pager)).setCurrentItem(1);
        // After the early swipe to page 1, finding tab 0's grid here shows that the picker went
        // back to page 0. Its one sticker is sticker 9, the one posted as recent before log-in.
        GridView recent = page(chat, 0, 1);
        assertEquals(9, ((Sticker) recent.getAdapter().getItem(0)).id);
        page(chat, 1, 6);
        // The Hearts pack, added as pack 2 before log-in, is the third tab with four stickers; the
        // first is sticker 5 and the second is sticker 6.
        GridView hearts = page(chat, 2, 4);
        assertEquals("recent, popular and Hearts", 3, tabs.getChildCount());
        assertEquals("\u2665", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals(5, ((Sticker) hearts.getAdapter().getItem(0)).id);
        // The tabs' glyphs come from the pack font that the library fetched from static.stickers.example.
        assertEquals(new File("src/main/assets/fenravio_pack_font.ttf").length(),
                chat.getFileStreamPath("fenravio_pack_font.ttf").length());

        // The click is on position 1 with id 6, so the FLS must end with sticker 6's path.
        hearts.performItemClick(hearts.getChildAt(1), 1, 6);
        Frame fls = sent(server, "ann@mail.example", "FLS");
        // The header is FLS001 followed by Ben's pmid in upper-case hex: 14 characters, 6 for the
        // prefix and 8 for the pmid.
        assertEquals("FLS001" + Frame.hex(server.account("ben@mail.example").pmid).toUpperCase(),
                fls.toString().substring(0, 14));
        assertTrue(fls.toString(), fls.toString().endsWith("[s:stickers/6/medium.png]\n"));
    }
}
