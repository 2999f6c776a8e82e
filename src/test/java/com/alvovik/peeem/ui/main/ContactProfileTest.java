/*
 * Checks the profile screen opened from a contact row's info button, with Amy and Bob listing each
 * other on the server and one stored message from Bob. The profile activity is built from the
 * intent the main activity started. Its copy, open-conversation and delete buttons are then
 * pressed in that order, since delete finishes the activity. Deletion is verified end to end: the
 * RMU frame sent, the local user and message rows, the server's contact map and the main screen.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.db.structure.PMSQLMessage;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.secondary.ChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact's profile from its row's info button: copy id, open the chat, delete. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    @Test
    public void profileCopiesIdOpensChatAndDeletes() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("prof-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("prof-amy@mail.example", "amy-pw", "Amy");
        server.addContact("prof-amy@mail.example", "prof-bob@mail.example", "Friends");
        server.addContact("prof-bob@mail.example", "prof-amy@mail.example", "default");
        // Bob's pmid is the key for the local database, the intent extras and the server's contact
        // map; bobHex is the text form the profile shows and copies.
        final long bob = server.account("prof-bob@mail.example").pmid;
        String bobHex = AppHarness.hex("prof-bob@mail.example");
        MainActivity main = AppHarness.logIn("prof-amy@mail.example", "amy-pw");
        // A stored message from Bob gives the delete step something to remove, so its absence
        // later shows messages go with the contact.
        PMSQLHandler.getInstance().addMessage(bob, 7L, 1, 0, true, System.currentTimeMillis(), "hello");

        AppHarness.clickRow((ListView) main.findViewById(R.id.expandableListView1), "Bob", R.id.info_button);
        Intent open = AppHarness.nextStarted(main, 5000);
        assertEquals(PMProfile.class.getName(), open.getComponent().getClassName());
        // setup runs create, start and resume, so the profile's views are filled before they are
        // read.
        PMProfile profile = Robolectric.buildActivity(PMProfile.class, open).setup().get();
        assertEquals("Bob", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Friends", ((TextView) profile.findViewById(R.id.user_category)).getText().toString());
        assertEquals(bobHex, ((TextView) profile.findViewById(R.id.user_pmid)).getText().toString());

        profile.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) PeeeM.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(bobHex, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.btn_open_conversation).performClick();
        // The profile itself starts ChatView, so the intent is read from the profile's shadow
        // rather than from the main activity.
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatView.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getLongExtra("_id", 0));

        profile.findViewById(R.id.delete_contact).performClick();
        // Delete first asks for confirmation; only the positive button carries on to removal.
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to ten seconds for Amy's session to send RMU carrying Bob's hex id.
        assertNotNull(AppHarness.sent("prof-amy@mail.example", "RMU", bobHex, 10000));
        assertTrue(profile.isFinishing());
        assertFalse(PMSQLHandler.getInstance().userExist(bob));
        // The query filters on pmid, so it counts only Bob's messages.
        Cursor messages = PeeeM.getAppContext().getContentResolver().query(PMSQLMessage.CONTENT_URI, null,
                "pmid = ?", new String[] { Long.toString(bob) }, null);
        assertEquals(0, messages.getCount());
        messages.close();
        assertFalse(server.account("prof-amy@mail.example").contacts.containsKey(bob));
        // The whole decor view is searched, so Bob must be gone from every page of the main
        // activity, not only the contact list.
        assertFalse(AppHarness.shows(main.getWindow().getDecorView(), "Bob"));
    }
}
