/*
 * Checks a shout that Alice types and posts from the Shout page: the frame the app sends and the
 * list that follows. Bob posts an older shout first, so after Alice's post the list has two rows,
 * with hers at index 0. A second post checks that a quote and a line break are escaped in the sent
 * JSON and shown unescaped in the row.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostShoutTest {

    @Test
    public void typedShoutIsSentAndListedFirst() throws Exception {
        PeeeMClient bob = ShoutPage.user("bob@post.example", "Bob");
        // This shout exists before Alice opens the page, which gives the list one row to start
        // with.
        ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Older shout\"}");

        PMShoutView page = ShoutPage.open("alice@post.example", "Alice");
        View root = page.getView();
        ListView list = (ListView) root.findViewById(R.id.list_shout);
        assertNotNull(ShoutPage.row(list, "Older shout"));
        TextView box = (TextView) root.findViewById(R.id.chatview_message_text);
        View send = root.findViewById(R.id.chatview_send);

        // An empty text is not sent.
        box.setText("   ");
        send.performClick();
        // Leading and trailing spaces are trimmed: the frame checked below carries the text
        // without them.
        box.setText("  Ça va, tout le monde ?  ");
        send.performClick();
        Frame ads = ShoutPage.sent("alice@post.example", "SHT", "ADS");
        assertNotNull(ads);
        assertTrue(ads.toString(), ads.toString().endsWith("{\"Category\":\"FR\", \"Description\":\"Ça va, tout le monde ?\"}\n"));
        // The box is emptied after a send.
        assertEquals("", box.getText().toString());

        // The server's SHT makes the list reload with the new shout first.
        assertNotNull(ShoutPage.row(list, "Ça va, tout le monde ?"));
        // The two rows are Bob's older shout and Alice's new one.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHarness.shows(list.getAdapter().getView(0, null, list), "Ça va, tout le monde ?"));
        assertTrue(AppHarness.shows(list.getAdapter().getView(0, null, list), "Alice"));

        // A quote and a line break are escaped inside the JSON string, and the shout shows them.
        box.setText("He said \"hi\"\nto me");
        send.performClick();
        // The expected frame is ADS followed by the JSON wrapped with Frame.s(12, …), where the
        // quote appears as \" and the line break as \n inside the JSON string.
        assertNotNull(ShoutPage.sent("alice@post.example", "SHT", "ADS"
                + Frame.s(12, "{\"Category\":\"FR\", \"Description\":\"He said \\\"hi\\\"\\nto me\"}")));
        assertNotNull(ShoutPage.row(list, "He said \"hi\"\nto me"));
        bob.close();
    }
}
