/*
 * Checks that the call button in a ChatView's options panel still reaches the chat's contact after
 * the activity is recreated, as when the phone turns. Alice opens Bob's chat, opens and closes the
 * panel, recreates the activity, reopens the panel and taps call. The test then builds the
 * recorded call screen and waits for Bob to receive a VOI that names Alice.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.ui.secondary.ChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat's options panel ("+") after the phone turned, which makes the chat anew. */
@RunWith(RobolectricTestRunner.class)
public class OptionsAfterTurnTest {

    @Test
    public void callButtonCallsTheContactOfTheChat() throws Exception {
        CallScreen.deviceAudio();
        AppHarness.account("alice@mail.example", "alice-pw", "Alice");
        PeeeMClient bob = AppHarness.friend("bob@mail.example", "Bob", "alice@mail.example");
        MainActivity main = AppHarness.logIn("alice@mail.example", "alice-pw");
        ActivityController<ChatView> chat = AppHarness.openChat(main, "Bob");
        // The options are opened and closed again, then the phone turns.
        chat.get().findViewById(R.id.plus).performClick();
        // Idling the main looper after each click lets the UI work posted by the click finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        chat.get().findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate tears the activity down and makes a fresh instance, so chat.get() then returns
        // the new ChatView and every view is looked up again.
        chat.recreate();
        chat.get().findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chat.get().findViewById(R.id.btnCall).performClick();
        Intent toCall = CallScreen.started(15000);
        assertNotNull("no call screen", toCall);
        // Robolectric only records the started call screen, so it is built from that Intent by
        // hand.
        Robolectric.buildActivity(PMRecieveCall.class, toCall).setup();
        Frame voi = AppHarness.next(bob, "VOI", 10000);
        assertNotNull("no VOI reached Bob", voi);
        // A VOI reaching Bob and carrying Alice's pmid shows the call went to the chat's contact.
        assertEquals(AppHarness.server().account("alice@mail.example").pmid, voi.hex());
        bob.close();
    }
}
