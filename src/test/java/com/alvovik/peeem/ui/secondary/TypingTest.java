/*
 * Checks typing notices both ways. Alice's app sends BWR for the first character typed and EWR
 * when the box is emptied; BWR or EWR from Bob sets or clears the chat's typing label. Notices
 * that Alice sends while Bob is away are not kept for him, which the scan of received() confirms
 * once he connects.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {

    @Test
    public void firstCharSendsBwrClearingSendsEwr_contactsShowAndClearTheLabel() throws Exception {
        AppHarness.logInAliceWith("Bob");
        String alice = Frame.hex(AppHarness.pmid("Alice"));
        String bob = Frame.hex(AppHarness.pmid("Bob"));
        ChatView chat = AppHarness.openChat("Bob");
        EditText box = (EditText) chat.findViewById(R.id.chatview_message_text);

        // Bob is not connected: the server keeps neither for him.
        box.setText("h");
        // Outgoing notices carry the contact's pmid in upper-case hex.
        assertNotNull(AppHarness.sent("alice@mail.example", "BWR", bob.toUpperCase()));
        box.setText("");
        assertNotNull(AppHarness.sent("alice@mail.example", "EWR", bob.toUpperCase()));

        PeeeMClient b = AppHarness.connect("Bob");
        final TextView label = (TextView) chat.findViewById(R.id.lbl_typing_notification);
        b.send("BWR" + alice + "\n");
        assertTrue(label(label, chat.getString(R.string.pm_isWritting)));
        b.send("EWR" + alice + "\n");
        assertTrue(label(label, ""));
        // These are all frames Bob's client has received so far; Alice's earlier notices must not
        // be among them.
        for (Frame f : b.received()) {
            assertTrue("kept for Bob: " + f, !f.code().equals("BWR") && !f.code().equals("EWR"));
        }

        box.setText("he");
        // Bob gets the notice with Alice's pmid in Frame.hex form and nothing after it.
        assertEquals("BWR" + alice, AppHarness.got(b, "BWR").toString());
        box.setText("");
        assertEquals("EWR" + alice, AppHarness.got(b, "EWR").toString());
        b.close();
    }

    private static boolean label(final TextView label, final String text) throws Exception {
        // Polls for up to 10 s and returns false when the label never matches, so the callers
        // assert the result.
        return AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(label.getText().toString());
            }
        }, 10000);
    }
}
