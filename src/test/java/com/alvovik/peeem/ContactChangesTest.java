/*
 * Covers what happens when a contact changes his profile. Bob sends four changes from his own
 * client: a nickname, a mode, a status text and a PNG picture. Amy's contact list follows them and
 * her badge counts 4, and the picture is stored under her files directory. The right menu lists
 * one row per change, and closing the menu hides the badge. Tapping a row starts the contact's
 * profile for Bob's pmid.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.ui.main.PMProfile;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A contact's name, mode, status text and picture changes: the list, the right menu and its badge. */
@RunWith(RobolectricTestRunner.class)
public class ContactChangesTest {

    @Test
    public void changesListedInRightMenuAndMarkedViewed() throws Exception {
        PeeeMServer server = AppHarness.server();
        AppHarness.account("chg-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("chg-amy@mail.example", "amy-pw", "Amy");
        // Both directions are added so each account sees the other as a contact.
        server.addContact("chg-amy@mail.example", "chg-bob@mail.example", "default");
        server.addContact("chg-bob@mail.example", "chg-amy@mail.example", "default");
        final MainActivity main = AppHarness.logIn("chg-amy@mail.example", "amy-pw");
        final ListView contacts = (ListView) main.findViewById(R.id.expandableListView1);
        // The list is loaded before any change is sent, so the changes arrive as updates to an
        // existing row.
        AppHarness.row(contacts, "Bob");

        PeeeMClient bob = PeeeMClient.connect("chg-bob@mail.example", "bob-pw");
        // STP sets the nickname, STT1 the mode and STM the status text; the menu later lists them
        // as the nickname, the busy presence and the status.
        bob.send(Frame.NO_ACK, "STP" + Frame.s(2, "Robert") + "\n");
        bob.send(Frame.NO_ACK, "STT1\n");
        bob.send(Frame.NO_ACK, "STM" + Frame.s(3, "Out") + "\n");
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An STI frame is "STI", the PNG's byte length padded to five characters, the raw PNG
        // bytes and a newline, sent as bytes because the picture is not text.
        ByteArrayOutputStream sti = new ByteArrayOutputStream();
        sti.write(("STI" + Frame.pad(png.size(), 5)).getBytes(Frame.UTF8));
        png.writeTo(sti);
        sti.write('\n');
        bob.send(sti.toByteArray());

        // The contact list follows, and its badge counts the four changes.
        final TextView unread = (TextView) main.findViewById(R.id.numUnreadMessage);
        // Each of the four changes counts once, so the badge must read exactly "4".
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "4".equals(unread.getText().toString());
            }
        }, 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.badge).getVisibility());
        final View row = AppHarness.row(contacts, "Robert");
        assertEquals("Out", ((TextView) row.findViewById(R.id.contact_row_detail)).getText().toString());
        final byte[] avatar = png.toByteArray();
        // The picture is kept in the "icons" directory under a name made from the hex of Bob's
        // login, and the wait compares it byte for byte with what was sent.
        final java.io.File icon = new java.io.File(main.getFilesDir(), "icons/" + AppHarness.hex("chg-bob@mail.example"));
        assertTrue("the new picture is not fetched", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return icon.exists() && java.util.Arrays.equals(avatar, java.nio.file.Files.readAllBytes(icon.toPath()));
            }
        }, 10000));

        // The right menu lists them; closing it marks them viewed.
        main.findViewById(R.id.btnNotification).performClick();
        ListView changes = (ListView) main.findViewById(R.id.notification_list);
        AppHarness.row(changes, "changed nickname to Robert");
        AppHarness.row(changes, "changed status to Out");
        AppHarness.row(changes, "changed profile picture");
        // Mode 1 from STT1 is shown with the busy presence string.
        AppHarness.row(changes, main.getString(R.string.pm_presence_busy));
        // The menu is open after the button click, so toggling closes it, which marks the changes
        // viewed and hides the badge.
        MainActivity.slidingMenu.toggle();
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.badge).getVisibility() == View.INVISIBLE;
            }
        }, 10000));

        // Tapping a row opens the contact's profile.
        View nickname = AppHarness.row(changes, "changed nickname to Robert");
        int position = changes.getPositionForView(nickname);
        // The adapter supplies the row id that a real tap would pass.
        changes.performItemClick(nickname, position, changes.getAdapter().getItemId(position));
        Intent profile = AppHarness.nextStarted(main, 5000);
        assertEquals(PMProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(server.account("chg-bob@mail.example").pmid, profile.getLongExtra("pmid", 0));
        bob.close();
    }
}
