/*
 * Follows one text conversation between Alice's app and Bob's raw client. Alice's text waits on
 * the server while Bob is away and is delivered when he connects; her bubble then moves through
 * the S, D and R ticks as Bob's ACK and RED arrive. Bob's answer then shows in the open chat and
 * is marked read back to him. Two refused sends follow: one while Bob is set offline, one while
 * Alice sets herself offline.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextMessagesTest {

    @Test
    public void sentTextReachesContactLaterAndTicksSDR_hisTextIsAckedAndRead() throws Exception {
        com.alvovik.peeem.MainActivity main = AppHarness.logInAliceWith("Bob");
        long alice = AppHarness.pmid("Alice");
        long bob = AppHarness.pmid("Bob");
        final ChatView chat = AppHarness.openChat("Bob");

        // Bob is not connected: the text waits on the server.
        String text = "Hi Bob\nsecond line \uD83D\uDE00";
        ((EditText) chat.findViewById(R.id.chatview_message_text)).setText(text);
        // The text holds a line break and a surrogate pair, so the MGT check below shows that both
        // come through unchanged.
        chat.findViewById(R.id.chatview_send).performClick();
        assertNotNull(AppHarness.sent("alice@mail.example", "MGA", "001" + Frame.hex(bob).toUpperCase()));
        AppHarness.waitAck(chat, text, "S");

        PeeeMClient b = AppHarness.connect("Bob");
        Frame mgt = b.next("MGT", 5000);
        assertNotNull("no MGT after Bob's log-in", mgt);
        assertEquals(alice, mgt.hex());
        // Frame reads its fields in order. The first hex() gave the sender; this one gives the
        // value that ACK and RED must echo, kept as hex. The third read skips a field that comes
        // before the text.
        String adler = Frame.hex(mgt.hex());
        mgt.hex();
        assertEquals(text, mgt.str(4));
        b.send("ACK" + Frame.hex(alice) + adler + "\n");
        AppHarness.waitAck(chat, text, "D");
        b.send("RED" + Frame.hex(alice) + adler + "\n");
        AppHarness.waitAck(chat, text, "R");

        // Bob answers while the chat is open: a bubble, then ACK and RED back to him.
        AppHarness.writeToAlice(b, "0000abcd", "Hello Alice");
        assertTrue(AppHarness.waitShows(chat, "Hello Alice"));
        Frame red = AppHarness.got(b, "RED");
        // Both reads go into one string, so a failure shows the pair: Alice's pmid, then 0xabcd =
        // 43981, the id Bob gave his message.
        assertEquals(alice + ":" + 0xabcd, red.hex() + ":" + red.hex());

        // Bob goes offline (mode 2): sending is refused with the code's message.
        b.send("STT2\n");
        b.next("CCC", 5000);
        // The wait's result is not asserted; the toast check below is what fails if the mode never
        // reaches 2.
        AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return chat.getUserOnlineMode() == 2;
            }
        }, 5000);
        ((EditText) chat.findViewById(R.id.chatview_message_text)).setText("refused");
        chat.findViewById(R.id.chatview_send).performClick();
        assertEquals(chat.getString(R.string.pm_cant_send_msg), ShadowToast.getTextOfLatestToast());

        // Bob is back, but Alice sets herself offline in the left menu: refused too.
        b.send("STT0\n");
        AppHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return chat.getUserOnlineMode() == 0;
            }
        }, 5000);
        main.findViewById(R.id.btn_offiline_state).performClick();
        // The STT frame with 2 shows that the app told the server Alice is offline before the send
        // is tried.
        assertNotNull(AppHarness.sent("alice@mail.example", "STT", "2"));
        chat.findViewById(R.id.chatview_send).performClick();
        assertEquals(chat.getString(R.string.pm_you_offline), ShadowToast.getTextOfLatestToast());
        b.close();
    }
}
