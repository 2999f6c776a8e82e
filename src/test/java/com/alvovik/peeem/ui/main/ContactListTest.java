/*
 * Drives the main activity's contact page against the test server: four accounts are created,
 * three become Amy's contacts in two categories, and Amy logs in. The helpers listed and
 * waitListed lay out the expandable list before each lookup and poll up to ten seconds, because
 * the list fills from the server's data after login. The single test walks one ordered scenario:
 * collapse state, search, pause and resume, the row panel, then long-press. Each step depends on
 * the list state the previous one left.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Account;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.ChatView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Page 0: categories and contacts from the server's LST, expand state, search, the row panel, long-press. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    /**
     * Measures and lays out the list at 480 by 800 before searching it, because an
     * ExpandableListView only has child views for visible rows after layout; without this a newly
     * loaded row would not be found.
     */
    private static boolean listed(ExpandableListView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return AppHarness.shows(list, name);
    }

    /**
     * Polls listed until the name's presence equals shown. On failure the message names the entry
     * and says whether it was missing or still shown; the ten-second limit covers the round trip
     * to the server.
     */
    private static void waitListed(final ExpandableListView list, final String name, final boolean shown) throws Exception {
        assertTrue(name + (shown ? " missing" : " still shown"), AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listed(list, name) == shown;
            }
        }, 10000));
    }

    @Test
    public void categoriesSearchPanelAndProfile() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("list-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("list-carl@mail.example", "carl-pw", "Carl");
        AppHarness.account("list-dora@mail.example", "dora-pw", "Dora");
        AppHarness.account("list-amy@mail.example", "amy-pw", "Amy");
        server.addContact("list-amy@mail.example", "list-bob@mail.example", "Friends");
        server.addContact("list-amy@mail.example", "list-carl@mail.example", "Friends");
        server.addContact("list-amy@mail.example", "list-dora@mail.example", "default");
        Account dora = server.account("list-dora@mail.example");
        // Changed while holding the server's monitor and before login, so the data delivered at
        // login already carries them; the assertions below expect mode 2 to show the
        // presence_offline icon and the status text as the row's detail.
        synchronized (server) {
            dora.mode = 2;
            dora.ss = "Away for a week";
        }
        MainActivity main = AppHarness.logIn("list-amy@mail.example", "amy-pw");
        final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView1);

        // Each category with its contacts: mode icon, name, status text.
        waitListed(list, "Friends", true);
        View doraRow = AppHarness.row(list, "Dora");
        assertEquals("Away for a week", ((TextView) doraRow.findViewById(R.id.contact_row_detail)).getText().toString());
        assertEquals(R.drawable.presence_offline,
                shadowOf(((ImageView) doraRow.findViewById(R.id.ack)).getDrawable()).getCreatedFromResId());
        assertTrue(listed(list, "Bob") && listed(list, "Carl") && listed(list, "default"));

        // Collapsing "Friends" is kept when the list loads again.
        View friends = AppHarness.row(list, "Friends");
        // The group index is taken from the flat position now so that isGroupExpanded can be
        // checked once the click has collapsed it.
        int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getPositionForView(friends)));
        // Clicking a group row toggles it; here it collapses Friends, which hides Bob.
        list.performItemClick(friends, list.getPositionForView(friends), list.getAdapter().getItemId(list.getPositionForView(friends)));
        waitListed(list, "Bob", false);
        assertFalse(list.isGroupExpanded(group));
        main.findViewById(R.id.searchButton).performClick();
        EditText search = (EditText) main.findViewById(R.id.searchText);
        // An empty search text reloads the list; Dora showing again while Bob stays hidden shows
        // the collapse survived the reload.
        search.setText("");
        waitListed(list, "Dora", true);
        assertFalse(listed(list, "Bob"));
        // A second click on the same row expands Friends again, so Bob returns.
        list.performItemClick(friends, list.getPositionForView(friends), list.getAdapter().getItemId(list.getPositionForView(friends)));
        waitListed(list, "Bob", true);

        // Search by the start of a name.
        search.setText("Ca");
        waitListed(list, "Bob", false);
        assertTrue(listed(list, "Carl"));
        // Dora sits in another category, so her absence shows the prefix filter applies to every
        // group, not only Friends.
        assertFalse(listed(list, "Dora"));
        // Leaving the screen and coming back during a search keeps its results.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        // performResume is called through reflection with the reason "back" to mimic returning to
        // the screen; the three-second wait then expects the default category never to reappear
        // while "Ca" is still in the search box.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
        assertFalse("search results replaced", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listed(list, "default");
            }
        }, 3000));
        assertTrue(listed(list, "Carl"));
        // Clearing the search restores the full list for the panel steps.
        search.setText("");
        waitListed(list, "Bob", true);

        // The row's panel: chat opens ChatView; a contact in offline mode can't be reached.
        View bobRow = AppHarness.row(list, "Bob");
        // Tapping the cell opens the row's option panel, which must be visible before its chat
        // button is used.
        bobRow.findViewById(R.id.cell_view).performClick();
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.cell_option_view).getVisibility());
        bobRow.findViewById(R.id.chat).performClick();
        Intent chat = AppHarness.nextStarted(main, 5000);
        assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
        // ChatView receives the contact's pmid under "_id" and the nickname; 0 is the default, so
        // a missing extra fails the check.
        assertEquals(server.account("list-bob@mail.example").pmid, chat.getLongExtra("_id", 0));
        assertEquals("Bob", chat.getStringExtra("nickname"));
        // Dora's row is looked up again because list rows can be recycled; in mode 2 her chat
        // button shows the can't-send toast instead of starting an activity.
        doraRow = AppHarness.row(list, "Dora");
        doraRow.findViewById(R.id.cell_view).performClick();
        doraRow.findViewById(R.id.chat).performClick();
        assertEquals(main.getString(R.string.pm_cant_send_msg), ShadowToast.getTextOfLatestToast());

        // Long-press opens the profile.
        int flat = list.getPositionForView(AppHarness.row(list, "Carl"));
        list.getOnItemLongClickListener().onItemLongClick(list, AppHarness.row(list, "Carl"), flat,
                list.getAdapter().getItemId(flat));
        Intent profile = AppHarness.nextStarted(main, 5000);
        assertEquals(PMProfile.class.getName(), profile.getComponent().getClassName());
        // PMProfile gets the pmid under "pmid", unlike ChatView's "_id".
        assertEquals(server.account("list-carl@mail.example").pmid, profile.getLongExtra("pmid", 0));
    }
}
