/*
 * Checks that an outgoing call falls back to a relay when hole punching gets no reply. The user
 * calls a friend whose raw client answers VOI with RVO, naming a Peer that never answers punches.
 * The app must then send TUR with a relay port on the rendezvous host. Audio sent through that
 * port must reach the Peer, and hanging up must send EVO.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class CallRelayTest {

    @Test
    public void callerFallsBackToTheRelayWhenPunchingFails() throws Exception {
        CallScreen.deviceAudio();
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        long alice = AppHarness.server().account("alice@mail.example").pmid;
        PMRecieveCall screen = Robolectric.buildActivity(PMRecieveCall.class, CallScreen.tapCall(main)).setup().get();

        // Bob answers but his side never answers the punches (a NAT that drops them).
        Frame voi = AppHarness.next(bob, "VOI", 10000);
        // Fields must be read in order to advance through the frame; only the fourth and fifth,
        // the rendezvous host and its port, are kept.
        voi.hex();
        voi.str(2);
        voi.str(1);
        final String rdvIp = voi.str(2);
        final Peer peer = new Peer(rdvIp, Integer.parseInt(voi.str(1)));
        bob.send("RVO" + Frame.hex(alice) + peer.address() + "\n");

        // After five tries the caller opens a relay port on the rendezvous host and names it with TUR.
        Frame tur = AppHarness.next(bob, "TUR", 20000);
        assertNotNull("no TUR reached Bob", tur);
        assertEquals(alice, tur.hex());
        final int port = Integer.parseInt(tur.str(1));
        // The relay setup and audio wait run off the test thread, with a 15 s limit that is longer
        // than the 10 s audio wait inside it.
        List<ByteBuffer> frames = AppHarness.meanwhile(new Callable<List<ByteBuffer>>() {
            public List<ByteBuffer> call() throws Exception {
                peer.relay(rdvIp, port);
                return peer.receiveAudio(3, 10000);
            }
        }, 15000);
        assertEquals("no voice through the relay", 3, frames.size());
        // Each relayed buffer starts with the caller's pmid as a long, which is read from the
        // first one.
        assertEquals(alice, frames.get(0).getLong());
        CallScreen.hangUp(screen, R.id.btn_reject_call, bob, alice);
        peer.close();
        bob.close();
    }
}
