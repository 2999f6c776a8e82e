/*
 * Checks the sticker pack library against the chat's pack picker. From the picker, Eve opens
 * PackListActivity, which lists three packs. The first pack opens PackDetailActivity, where Add
 * stores the pack on the sticker API and the button changes to Remove. The picker then shows a
 * third tab. Remove empties the user's pack list, and the picker goes back to two tabs. The chat
 * window is hidden while the library is on top and shown again on return, because the picker's
 * tabs change only through that.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.fenravio.ui.packs.PackDetailActivity;
import com.fenravio.ui.packs.PackListActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackLibraryTest {

    /**
     * Polls for up to 15 s until the group has exactly count children and the checked button's id
     * is 0.
     */
    private static void tabs(final RadioGroup tabs, final int count) throws Exception {
        assertTrue("the picker has not " + count + " tabs", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tabs.getChildCount() == count && tabs.getCheckedRadioButtonId() == 0;
            }
        }, 15000));
    }

    /**
     * Polls the activity's whole view tree for up to 15 s until some view shows the text.
     */
    private static void shows(final Activity activity, final String text) throws Exception {
        assertTrue(activity.getLocalClassName() + " does not show " + text, AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(activity.getWindow().getDecorView(), text);
            }
        }, 15000));
    }

    @Test
    public void libraryListsPacksAndAddAndRemoveChangeThePickersTabs() throws Exception {
        StickerPickerTest.friends("eve", "fay");
        MainActivity main = AppHarness.logIn("eve@mail.example", "eve-pw");
        ChatView chat = AppHarness.openChat(main, "Fay").get();
        chat.findViewById(R.id.fenravio_button).performClick();
        RadioGroup tabs = (RadioGroup) chat.picker.findViewById(com.fenravio.ui.R.id.fenravio_pack_container);
        // Two tabs before any pack is added.
        tabs(tabs, 2);

        chat.picker.findViewById(com.fenravio.ui.R.id.fenravio_pack_gallery).performClick();
        Intent toList = AppHarness.nextStarted(chat, 5000);
        assertEquals(PackListActivity.class.getName(), toList.getComponent().getClassName());
        // The chat's window is hidden while the library is on top, as when another activity covers
        // it.
        AppHarness.showWindow(chat, false);
        PackListActivity list = Robolectric.buildActivity(PackListActivity.class, toList).setup().get();
        shows(list, "Faces");
        shows(list, "Hearts");
        shows(list, "Stars");

        ListView packs = AppHarness.views(list.getWindow().getDecorView(), ListView.class).get(0);
        // The first row is the pack "Faces", which the detail's title confirms below.
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        Intent toDetail = AppHarness.nextStarted(list, 5000);
        assertNotNull("no pack detail", toDetail);
        final PackDetailActivity detail = Robolectric.buildActivity(PackDetailActivity.class, toDetail).setup().get();
        assertEquals("Faces", detail.getTitle().toString());
        final Button action = (Button) detail.findViewById(com.fenravio.ui.R.id.fenravio_pack_action);
        assertEquals("Add", action.getText().toString());
        // Add turns into Remove once the pack is stored, and the API list then has to contain it
        // by name.
        action.performClick();
        shows(detail, "Remove");
        assertTrue(AppHarness.stickerApi("GET", "eve@mail.example", "/user_sticker_packs", null).contains("\"name\":\"Faces\""));

        // Back in the chat, the picker has a tab for the pack.
        AppHarness.showWindow(chat, true);
        tabs(tabs, 3);
        // The new tab at index 2 is labelled with the text the pack's tab uses.
        assertEquals("\u263a", ((TextView) tabs.getChildAt(2)).getText().toString());
        StickerPickerTest.page(chat, 2, 4);
        // The picker showed the cached pack list; its network refresh, which saves that list
        // again, ends before the user leaves (else it could overwrite the removal in the cache).
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 2000);

        AppHarness.showWindow(chat, false);
        // The same button now removes the pack, and the API must return an empty pack list.
        action.performClick();
        shows(detail, "Add");
        assertEquals("{\"user_sticker_packs\":[]}", AppHarness.stickerApi("GET", "eve@mail.example", "/user_sticker_packs", null));
        AppHarness.showWindow(chat, true);
        // With the window shown again, the picker must go back to two tabs.
        tabs(tabs, 2);
    }
}
