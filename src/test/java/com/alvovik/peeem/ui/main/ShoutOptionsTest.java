/*
 * Checks the options dialog of shout rows, both for one's own shout and for another user's. Alice
 * posts "Mine" through the page's send box and deletes it. On Bob's shout she then adds Bob as a
 * contact, reports the shout and shares it. The options helper reopens the dialog before each
 * action and returns button1, button2 and button3 in that order, so indexes 0, 1 and 2 map to
 * them.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShoutOptionsTest {

    @Test
    public void ownShoutIsDeletedOthersAreAddedReportedAndTweeted() throws Exception {
        PeeeMClient bob = ShoutPage.user("bob@options.example", "Bob");
        String bobs = ShoutPage.send(bob, "ADS", "{\"Category\":\"FR\", \"Description\":\"Bob says hi\"}");
        PMShoutView page = ShoutPage.open("alice@options.example", "Alice");
        View root = page.getView();
        final ListView list = (ListView) root.findViewById(R.id.list_shout);
        ((TextView) root.findViewById(R.id.chatview_message_text)).setText("Mine");
        // Sending from the page's own box makes Alice the owner of "Mine", so the list holds two
        // shouts.
        root.findViewById(R.id.chatview_send).performClick();

        // One's own shout: no "add", and Delete removes it.
        Button[] b = options(ShoutPage.row(list, "Mine"));
        // On one's own shout, the add button is hidden and the third button reads Delete.
        assertEquals(View.GONE, b[0].getVisibility());
        assertEquals("Delete", b[2].getText().toString());
        b[2].performClick();
        assertTrue("the deleted shout is still listed", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One row left means only Bob's shout remains.
                return list.getAdapter().getCount() == 1;
            }
        }, 10000));

        // Another user's: add this contact (ADD), report (SHTSIG), tweet (ACTION_SEND with the link).
        b = options(ShoutPage.row(list, "Bob says hi"));
        assertEquals("Add this contact", b[0].getText().toString());
        b[0].performClick();
        // The ADD frame must carry Bob's pmid in upper-case hex, read from the server's account.
        String pmid = Frame.hex(AppHarness.server().account("bob@options.example").pmid).toUpperCase();
        assertNotNull(ShoutPage.sent("alice@options.example", "ADD", pmid));
        // The dialog is reopened before each action, so every click acts on a dialog built for
        // that row.
        b = options(ShoutPage.row(list, "Bob says hi"));
        assertEquals("Signal", b[2].getText().toString());
        b[2].performClick();
        assertNotNull(ShoutPage.sent("alice@options.example", "SHT", "SIG" + Frame.s(12, "{\"Id\":\"" + bobs + "\"}")));
        b = options(ShoutPage.row(list, "Bob says hi"));
        b[1].performClick();
        Intent tweet = AppHarness.nextStarted(page.getActivity(), 5000);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The shared text is the description, " ... #PeeeM #Shout ", and a link that ends with the
        // shout's id.
        assertEquals("Bob says hi ... #PeeeM #Shout http://s.messenger.example/s/?id=" + bobs,
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        bob.close();
    }

    /** Opens the row's options and returns its three buttons. */
    private static Button[] options(View row) {
        row.findViewById(R.id.shoutOption).performClick();
        // The buttons are looked up by id in the dialog most recently shown, which is the one the
        // click just opened.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return new Button[] { (Button) d.findViewById(R.id.button1), (Button) d.findViewById(R.id.button2),
                (Button) d.findViewById(R.id.button3) };
    }
}
