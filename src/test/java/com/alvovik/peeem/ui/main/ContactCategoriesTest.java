/*
 * Drives the category chooser opened from a contact's profile, and checks both the list order and
 * what reaches the server. Two accounts are made contacts of each other, and the user logs in,
 * opens the contact's profile, then opens the chooser. A new category is added, moved up, and
 * another category moved down. Selecting it must send MVU, close the chooser, and update the
 * server's contact entry, the profile label and the main list. find, names and pick are the shared
 * view helpers.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.PMCategoryChooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Categories from the contact's profile: create one, reorder, move the contact there. */
@RunWith(RobolectricTestRunner.class)
public class ContactCategoriesTest {

    /** The first view of that class under the view, or null. */
    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first, the view itself before its children, so the first match in child
        // order is returned.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Category names as the chooser lists them. */
    private static List<String> names(ListView list) {
        // Runs pending main-looper work so the adapter's latest data is bound before the rows are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A ListView creates child rows only when laid out, so without measuring and layout at 480
        // by 800 getChildCount would stay zero; only rows that fit are listed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.categoryName)).getText().toString());
        }
        return names;
    }

    /** Taps the category and picks an item of its menu (0 select, 1 up, 2 down). */
    private static void pick(ListView list, String name, int item) throws Exception {
        // AppHarness.row finds the row shown with that name; its position supplies both the click
        // and the adapter id.
        View row = AppHarness.row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // The item click opens the category's menu dialog, and clickOnItem picks by index within
        // it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void createReorderAndMoveContact() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("cat-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("cat-amy@mail.example", "amy-pw", "Amy");
        server.addContact("cat-amy@mail.example", "cat-bob@mail.example", "Friends");
        // Each account gets the other as a contact; the user's own list files the friend under
        // Friends.
        server.addContact("cat-bob@mail.example", "cat-amy@mail.example", "default");
        long bob = server.account("cat-bob@mail.example").pmid;
        final MainActivity main = AppHarness.logIn("cat-amy@mail.example", "amy-pw");

        AppHarness.clickRow((ListView) main.findViewById(R.id.expandableListView1), "Bob", R.id.info_button);
        ActivityController<PMProfile> profile = Robolectric.buildActivity(PMProfile.class,
                AppHarness.nextStarted(main, 5000)).setup();
        profile.get().findViewById(R.id.user_category_select).performClick();
        Activity chooser = Robolectric.buildActivity(PMCategoryChooser.class,
                AppHarness.nextStarted(profile.get(), 5000)).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.listCategory);
        AppHarness.row(list, "Friends"); // the loader queries on its own thread
        assertEquals(Arrays.asList("default", "Friends"), names(list));

        chooser.findViewById(R.id.add_category).performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        View form = create.getWindow().getDecorView();
        find(form, EditText.class).setText("Work");
        // The first EditText and the first Button in the dialog's view tree are taken as the name
        // field and the confirm button.
        find(form, Button.class).performClick();
        AppHarness.row(list, "Work");
        assertEquals(Arrays.asList("default", "Friends", "Work"), names(list));
        pick(list, "Work", 1);
        // Moving Work up from third place swaps it with Friends: default, Friends, Work becomes
        // default, Work, Friends.
        assertEquals(Arrays.asList("default", "Work", "Friends"), names(list));
        pick(list, "default", 2);
        // Moving default down swaps it with Work below it, which gives Work, default, Friends.
        assertEquals(Arrays.asList("Work", "default", "Friends"), names(list));

        pick(list, "Work", 0);
        // The expected MVU payload is the contact's hex id followed by the category text, sent
        // from the user's connection within 10 s.
        assertNotNull(AppHarness.sent("cat-amy@mail.example", "MVU", AppHarness.hex("cat-bob@mail.example") + "04Work", 10000));
        assertTrue(chooser.isFinishing());
        assertEquals("Work", server.account("cat-amy@mail.example").contacts.get(bob));
        // The label is read after a pause and resume, once the move has been stored, so the
        // profile shows the new category.
        profile.pause().resume();
        assertEquals("Work", ((TextView) profile.get().findViewById(R.id.user_category)).getText().toString());
        // The main list must also show the new category, within 5 s, without being rebuilt.
        assertTrue(AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(main.getWindow().getDecorView(), "Work");
            }
        }, 5000));
    }
}
