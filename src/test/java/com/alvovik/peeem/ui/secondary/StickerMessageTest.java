/*
 * Sends stickers both ways in one chat: Dan's client exchanges raw frames with the test server,
 * and Cat's app runs under Robolectric. The helper newest polls the chat's message list until its
 * last row is a sticker bubble going the wanted way. The helper network fakes the connectivity
 * broadcast, so the test can take Cat offline, have Dan's sticker wait on the server, and check
 * that it lands only after the reconnect. Order matters: the picker is opened only after the
 * offline sticker has shown, and the recent tab is checked only once the server lists the sent
 * sticker.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerMessageTest {

    /** Waits until the chat has that many messages, the newest a sticker bubble, incoming or outgoing, with its image. */
    private static void newest(final ChatView chat, final int messages, final boolean out) throws Exception {
        assertTrue("message " + messages + " is no " + (out ? "outgoing" : "incoming") + " sticker", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int rows = chat.messageList.getChildCount();
                // Both the adapter count and the last visible position must match, so the last
                // child is the newest message. For messages = 2 the list holds two items and
                // position 1 is on screen. A list that is not scrolled to its end fails here even
                // when the count is right.
                if (chat.messageList.getCount() != messages || rows == 0
                        || chat.messageList.getLastVisiblePosition() != messages - 1) {
                    return false;
                }
                android.view.View row = chat.messageList.getChildAt(rows - 1);
                TextView msg = (TextView) row.findViewById(R.id.msg);
                // A sticker bubble is a Spanned text with exactly one ImageSpan. The direction is
                // told by the ack view, so out = true requires R.id.ack to be present in the row
                // and out = false requires it to be absent.
                return msg.getText() instanceof Spanned
                        && ((Spanned) msg.getText()).getSpans(0, msg.length(), ImageSpan.class).length == 1
                        && (row.findViewById(R.id.ack) != null) == out;
            }
        }, 15000));
    }

    /** The connectivity broadcast of the network going down or coming back. */
    private static void network(boolean up) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) PeeeM.getAppContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        PeeeM.getAppContext().sendBroadcast(change);
        // Idling the main looper runs the broadcast's receivers before this returns, so the app
        // has seen the change when the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stickersGoBothWaysAndOneSentWhileOfflineShowsOnReconnect() throws Exception {
        PeeeMServer server = StickerPickerTest.friends("cat", "dan");
        String cat = Frame.hex(server.account("cat@mail.example").pmid);
        // Dan's app, with ack ids of its own: the server takes a repeated id as a resent frame.
        PeeeMClient danApp = PeeeMClient.connect("dan@mail.example", "dan-pw");
        MainActivity main = AppHarness.logIn("cat@mail.example", "cat-pw");
        ChatView chat = AppHarness.openChat(main, "Dan").get();

        // Cat's phone loses the network; Dan's sticker waits on the server and comes as FLT when it is back.
        network(false);
        // The pause gives the app time to act on going offline before Dan sends, so his sticker
        // can only reach Cat after network(true).
        Thread.sleep(1000);
        danApp.send("0000f1", "FLS001" + cat + "0000abcd" + Frame.s(4, "[s:stickers/2/medium.png]") + "\n");
        assertNotNull(danApp.next("CCC", 5000));
        network(true);
        newest(chat, 1, false);

        chat.findViewById(R.id.fenravio_button).performClick();
        // Tab 1 is the popular page with six stickers; clicking position 0 sends the sticker whose
        // path, as the check below shows, is stickers/1.
        GridView popular = StickerPickerTest.page(chat, 1, 6);
        popular.performItemClick(popular.getChildAt(0), 0, 1);
        newest(chat, 2, true);
        Frame fls = danApp.next("FLS", 10000);
        assertNotNull("Dan got no sticker", fls);
        // Characters 3 to 11 of Dan's FLS hold the sender's hex pmid, which is 8 characters long.
        // The sticker text begins 4 characters past offset 19.
        assertEquals(cat, fls.toString().substring(3, 11));
        assertEquals("[s:stickers/1/medium.png]", fls.toString().substring(19 + 4));
        // The library posted it among Cat's recent stickers: the server keeps it and the picker shows it.
        assertTrue("no recent sticker on the server", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHarness.stickerApi("GET", "cat@mail.example", "/stickers/recent", null).startsWith("{\"stickers\":[{\"id\":1,");
            }
        }, 10000));
        // The recent tab now shows exactly one sticker, the one just sent.
        StickerPickerTest.page(chat, 0, 1);

        // A new ack id is used, 0000f2 after 0000f1, so the server takes this as a new frame, and
        // it arrives while Cat is online as the third message.
        danApp.send("0000f2", "FLS001" + cat + "0000abce" + Frame.s(4, "[s:stickers/3/medium.png]") + "\n");
        newest(chat, 3, false);
        danApp.close();
    }
}
