/*
 * Tests sending a file from the file button on Bob's row, with the picker's activity result fed in
 * by hand. A content Uri the app can't resolve must give a toast and no send. A file Uri must
 * switch to the Files page and send P2C to Bob. Bob then answers P2R from a test Peer, which must
 * receive the exact bytes, and a D2C from Bob must bring the Files row to 100 %. A second send
 * checks that Bob's P2R is answered once, not by the first transfer as well.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Peer;
import com.alvovik.peeem.server.PeeeMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendFileTest {

    @Test
    public void fileButtonSendsTheFileOverUdpAndFilesShowsItDone() throws Exception {
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        final MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        // Bob's row must be drawn before its file button can be tapped.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(main.getWindow().getDecorView(), "Bob");
            }
        }, 10000));

        // The user taps the file button on Bob's row and picks a file of 60 123 bytes (ten parts).
        byte[] content = new byte[60123];
        new Random(7).nextBytes(content);
        File file = new File(main.getCacheDir(), "notes.bin");
        // The file is written to the activity's cache directory so that Uri.fromFile gives the
        // picker result a real path.
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        // A first pick that the app can't resolve to a path gets the code's message and sends nothing.
        main.findViewById(R.id.file_transfer).performClick();
        // receiveResult hands the recorded picker Intent back to the activity, as if the picker
        // had returned this Uri with RESULT_OK.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.example/document/7")));
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Could not read this file".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
        main.findViewById(R.id.file_transfer).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("the Files page shows", 2, MainActivity.pager.getCurrentItem());

        // Bob gets the offer, probes the rendezvous and accepts from his UDP port.
        Frame offer = AppHarness.next(bob, "P2C", 20000);
        assertNotNull("no P2C reached Bob", offer);
        long alice = offer.hex();
        // Reads advance through the frame in order. The first address pair is read and dropped,
        // and the second gives the Peer its host and port.
        offer.str(2);
        offer.str(1);
        final Peer peer = new Peer(offer.str(2), Integer.parseInt(offer.str(1)));
        assertEquals("notes.bin", offer.str(3));
        assertEquals(content.length, offer.num(12));
        // The offer's last field is kept as adler and sent back in the D2C below, where it names
        // this transfer.
        long adler = offer.hex();
        bob.send("P2R" + Frame.hex(alice) + peer.address() + "\n");
        // After Bob's P2R the app must send its own P2R and then P2S before any data is read.
        assertNotNull(AppHarness.next(bob, "P2R", 10000));
        assertNotNull(AppHarness.next(bob, "P2S", 10000));

        final int size = content.length;
        // The 35 s outer limit exceeds receiveFile's own 30 s, so the receive's own timeout is
        // reached first.
        byte[] got = AppHarness.meanwhile(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return peer.receiveFile(size, 30000);
            }
        }, 35000);
        // The Peer is closed before the comparison, so its socket is released even when the bytes
        // differ.
        peer.close();
        assertArrayEquals("Bob got other bytes", content, got);
        assertTrue("Files does not show the upload", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Any value from 0 upward counts as the row being shown while the upload runs.
                return FilesPage.percentShown(main, "notes.bin", "Bob") >= 0;
            }
        }, 5000));
        // This D2C names Alice and the transfer's adler value, and ends in "3" like the frame
        // ReceiveFileTest expects from the app.
        bob.send("D2C" + Frame.hex(alice) + Frame.hex(adler) + "3\n");
        assertTrue("Files does not show the upload done", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FilesPage.percentShown(main, "notes.bin", "Bob") == 100;
            }
        }, 10000));

        // A second file: Bob's acceptance is answered by its own sender only, not by the first one too.
        main.findViewById(R.id.file_transfer).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Frame second = AppHarness.next(bob, "P2C", 20000);
        assertNotNull("no second P2C reached Bob", second);
        second.hex();
        second.str(2);
        second.str(1);
        Peer peer2 = new Peer(second.str(2), Integer.parseInt(second.str(1)));
        bob.send("P2R" + Frame.hex(alice) + peer2.address() + "\n");
        assertNotNull(AppHarness.next(bob, "P2R", 10000));
        // No second P2R may follow within 3 s; one would come from the first, already finished
        // transfer.
        assertNull("the first sender answered as well", AppHarness.next(bob, "P2R", 3000));
        peer2.close();
        bob.close();
    }
}
