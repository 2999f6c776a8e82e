/*
 * Covers an outgoing call placed from the call button on Bob's row. The recorded call screen is
 * built and must show "Calling" and Bob's name. Bob receives VOI and answers RVO with the address
 * of a test Peer, which must then receive voice frames while the screen's timer runs.
 * CallScreen.hangUp ends the call through the screen's reject button.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Peer;
import com.alvovik.peeem.server.PeeeMClient;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {

    @Test
    public void callButtonDialsThenTalksOverUdpAndEndSendsEvo() throws Exception {
        CallScreen.deviceAudio();
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        // Alice's pmid is fetched from the test server so that frames and audio headers can be
        // matched against it.
        final long alice = AppHarness.server().account("alice@mail.example").pmid;

        // The call button on Bob's row: the app probes the rendezvous, then shows the call screen.
        Intent toCall = CallScreen.tapCall(main);
        assertNotNull("no call screen", toCall);
        assertEquals("Bob: Calling", ShadowToast.getTextOfLatestToast());
        final PMRecieveCall screen = Robolectric.buildActivity(PMRecieveCall.class, toCall).setup().get();
        assertEquals("Calling", ((TextView) screen.findViewById(R.id.lbl_elapsed_time)).getText().toString());
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());

        // Bob gets VOI, probes and answers; the server starts both sides with SVO.
        Frame voi = AppHarness.next(bob, "VOI", 10000);
        assertNotNull("no VOI reached Bob", voi);
        assertEquals(alice, voi.hex());
        // Reads advance through the frame in order. The first address pair is read and dropped to
        // reach the second, which gives the Peer its host and port.
        voi.str(2);
        voi.str(1);
        final Peer peer = new Peer(voi.str(2), Integer.parseInt(voi.str(1)));
        // Bob answers with the Peer's own address, so the voice the app sends must arrive at that
        // socket.
        bob.send("RVO" + Frame.hex(alice) + peer.address() + "\n");
        // The 20 s outer limit is longer than receiveAudio's own 15 s, so the receive's own
        // timeout is reached first.
        List<ByteBuffer> frames = AppHarness.meanwhile(new Callable<List<ByteBuffer>>() {
            public List<ByteBuffer> call() throws Exception {
                return peer.receiveAudio(5, 15000);
            }
        }, 20000);
        assertEquals("Bob got no voice frames", 5, frames.size());
        // getLong reads the first eight bytes of the first voice frame.
        assertEquals("the header names the caller", alice, frames.get(0).getLong());
        assertTrue("the timer does not run", CallScreen.timerRuns(screen));

        CallScreen.hangUp(screen, R.id.btn_reject_call, bob, alice);
        peer.close();
        bob.close();
    }
}
