/*
 * Exercises incoming calls on the call screen. Alice is logged in, and Bob first asks the server
 * with P2P for the rendezvous address, on which a test Peer is built. ring sends VOI and builds
 * the recorded screen, checking it says "Incoming call" with Bob's name. The test answers and
 * exchanges voice, lets Bob end the call with EVO, then rings again and rejects. It also takes a
 * call from a non-contact and finally checks the device's ringtone setting.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Peer;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.R;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiveCallTest {

    /** Bob calls: the app probes the rendezvous and rings; returns the ringing screen. */
    private static PMRecieveCall ring(PeeeMClient bob, Peer peer, long alice) throws Exception {
        // VOI carries Alice's pmid followed by the Peer's address.
        bob.send("VOI" + Frame.hex(alice) + peer.address() + "\n");
        Intent toCall = CallScreen.started(15000);
        assertNotNull("no call screen", toCall);
        // Robolectric only records the started call screen, so it is built from the Intent here,
        // and each caller works on that instance.
        PMRecieveCall screen = Robolectric.buildActivity(PMRecieveCall.class, toCall).setup().get();
        assertEquals("Incoming call", ((TextView) screen.findViewById(R.id.lbl_elapsed_time)).getText().toString());
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        return screen;
    }

    @Test
    public void incomingCallRingsAnswerTalksCallerEndsThenRejectSendsEvo() throws Exception {
        CallScreen.deviceAudio();
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        AppHarness.logIn("alice@mail.example", "alice-pw");
        final long alice = AppHarness.server().account("alice@mail.example").pmid;
        bob.send("P2P\n");
        Frame rdv = bob.next("P2P", 5000);
        // The reply's two fields give the rendezvous host and port; the port arrives as a string
        // and is parsed.
        final Peer peer = new Peer(rdv.str(2), Integer.parseInt(rdv.str(1)));

        // Answer: RVO goes to Bob, SVO starts both sides, the timer runs and voice flows.
        final PMRecieveCall screen = ring(bob, peer, alice);
        screen.findViewById(R.id.btn_answer).performClick();
        // Answering must send RVO to Bob naming Alice before any voice frames are awaited.
        Frame rvo = AppHarness.next(bob, "RVO", 10000);
        assertNotNull("no RVO reached Bob", rvo);
        assertEquals(alice, rvo.hex());
        List<ByteBuffer> frames = AppHarness.meanwhile(new Callable<List<ByteBuffer>>() {
            public List<ByteBuffer> call() throws Exception {
                return peer.receiveAudio(3, 15000);
            }
        }, 20000);
        assertEquals("Bob got no voice frames", 3, frames.size());
        // The first voice frame begins with the sender's pmid, which here is Alice's.
        assertEquals(alice, frames.get(0).getLong());
        // Three frames headed with Bob's pmid go back, so voice flows in both directions.
        peer.sendAudio(AppHarness.server().account("bob@mail.example").pmid, 3);
        assertTrue("the timer does not run", CallScreen.timerRuns(screen));

        // Bob hangs up: the screen closes.
        bob.send("EVO" + Frame.hex(alice) + "\n");
        // After EVO the screen must finish by itself within 10 s.
        assertTrue("the call screen stays", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        }, 10000));

        // Bob calls again and the user rejects: EVO goes to Bob and the screen closes.
        PMRecieveCall second = ring(bob, peer, alice);
        // Rejecting uses btn_reject on the incoming screen, while the outgoing screen in
        // PlaceCallTest uses btn_reject_call.
        CallScreen.hangUp(second, R.id.btn_reject, bob, alice);

        // A user who is not among the contacts calls: the screen rings, with no name.
        AppHarness.account("cal@mail.example", "cal-pw", "Cal");
        // Cal connects directly instead of through AppHarness.friend, so Cal is not among Alice's
        // contacts and the name field must stay empty.
        PeeeMClient cal = PeeeMClient.connect("cal@mail.example", "cal-pw");
        cal.send("VOI" + Frame.hex(alice) + peer.address() + "\n");
        Intent toCall = CallScreen.started(15000);
        assertNotNull("no call screen", toCall);
        PMRecieveCall third = Robolectric.buildActivity(PMRecieveCall.class, toCall).setup().get();
        assertEquals("", ((TextView) third.findViewById(R.id.user_name)).getText().toString());
        CallScreen.hangUp(third, R.id.btn_reject, cal, alice);

        // The call's tones leave the device's own ringtone as it was.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        cal.close();
        peer.close();
        bob.close();
    }
}
