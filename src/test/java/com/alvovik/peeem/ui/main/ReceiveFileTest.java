/*
 * Tests an incoming file offer, shown as an overlay window that the app adds outside any activity.
 * Bob fetches the rendezvous address and then sends two P2C offers for the same random content.
 * The first is rejected and must leave no database record. The second is accepted and switches to
 * the Files page; it must lead to P2R, a transfer from a test Peer, D2C back to Bob, the exact
 * bytes on disk and 100 % in the Files row. windowViews and popup find the overlay through
 * Robolectric's window manager shadow.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMSQLHandler;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Peer;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.tools.PMTools;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTest {

    /** The views the app has put in windows of its own (the service's overlays). */
    private static List<View> windowViews() {
        WindowManager wm = (WindowManager) PeeeM.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // The window manager's shadow lists every view added to it, which is how overlays that
        // belong to no activity are found.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The service's "incoming file" overlay, once shown; null after the timeout. */
    private static View popup() throws Exception {
        // A one-element array lets the anonymous Callable hand back what it finds, since it can
        // only capture final locals.
        final View[] found = new View[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The slot is reset on each poll so that a view removed between polls is not
                // returned; if several overlays have an accept button, the last one wins.
                found[0] = null;
                for (View v : windowViews()) {
                    if (v.findViewById(R.id.btn_accept) != null) {
                        found[0] = v;
                    }
                }
                return found[0] != null;
            }
        }, 15000);
        return found[0];
    }

    @Test
    public void incomingFilePopupRejectsThenAcceptsAndStoresTheFile() throws Exception {
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        final MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        final long alice = AppHarness.server().account("alice@mail.example").pmid;

        bob.send("P2P\n");
        Frame rdv = bob.next("P2P", 5000);
        String rdvIp = rdv.str(2);
        String rdvPort = rdv.str(1);
        // The rendezvous fields are encoded again with the same Frame.s widths they were read
        // with, ready for the offers below.
        String rdvField = Frame.s(2, rdvIp) + Frame.s(1, rdvPort);
        final Peer peer = new Peer(rdvIp, Integer.parseInt(rdvPort));
        final byte[] content = new byte[12345];
        // A fixed seed gives the same 12345 bytes on every run.
        new Random(3).nextBytes(content);

        // A first offer is rejected: the popup goes, nothing is stored.
        bob.send("P2C" + Frame.hex(alice) + peer.address() + rdvField + Frame.s(3, "old.bin")
                + Frame.pad(content.length, 12) + Frame.hex(0x1111));
        final View rejected = popup();
        assertNotNull("no incoming-file popup", rejected);
        assertEquals("Bob wants to send you old.bin", ((TextView) rejected.findViewById(R.id.username)).getText().toString());
        rejected.findViewById(R.id.btn_reject).performClick();
        // Clicking reject must remove the overlay from the window manager at once, without any
        // wait.
        assertFalse("the popup stays", windowViews().contains(rejected));
        // queryP2P, asked with Bob's pmid and the rejected offer's id 0x1111, must find nothing.
        assertFalse(PMSQLHandler.getInstance().queryP2P(AppHarness.server().account("bob@mail.example").pmid, 0x1111));

        // The second is accepted: the app probes the rendezvous and answers P2R, Bob answers back.
        bob.send("P2C" + Frame.hex(alice) + peer.address() + rdvField + Frame.s(3, "photo.bin")
                + Frame.pad(content.length, 12) + Frame.hex(0x2222));
        View popup = popup();
        assertNotNull(popup);
        popup.findViewById(R.id.btn_accept).performClick();
        assertEquals("the Files page shows", 2, MainActivity.pager.getCurrentItem());
        assertNotNull("no P2R from the app", AppHarness.next(bob, "P2R", 15000));
        // Bob's P2R gives the Peer's address, and the Peer then serves the content.
        bob.send("P2R" + Frame.hex(alice) + peer.address() + "\n");
        peer.serveFile(content);
        // The row's first change from 0 % is a share received, never below zero.
        final int[] shown = new int[1];
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = FilesPage.percentShown(main, "photo.bin", "Bob");
                // Both 0 and -1 keep the wait going, so it ends on the first other value; any
                // other negative value then fails the next assertion.
                return shown[0] != 0 && shown[0] != -1;
            }
        }, 30000));
        assertTrue("the row showed " + shown[0] + " %", shown[0] > 0);

        Frame done = AppHarness.next(bob, "D2C", 30000);
        assertNotNull("no D2C from the app", done);
        // substring(3) drops the three-letter command, leaving Alice's pmid, the accepted offer's
        // id 0x2222 and a final "3".
        assertEquals(Frame.hex(alice) + Frame.hex(0x2222) + "3", done.toString().substring(3));
        final File stored = new File(PMTools.rootPath + "Files/photo.bin");
        // The stored length is polled rather than read once, so the check does not depend on the
        // write having ended when D2C arrives.
        assertTrue("the file is not stored", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored.length() == content.length;
            }
        }, 5000));
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        assertTrue("Files does not show the download done", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilesPage.percentShown(main, "photo.bin", "Bob") == 100;
            }
        }, 10000));
        peer.close();
        bob.close();
    }
}
