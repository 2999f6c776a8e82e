/*
 * Checks the two long-press actions on an incoming chat bubble. Bob's client writes to Alice, and
 * Alice opens the chat. The first item of the actions dialog copies the bubble text to the
 * clipboard and shows a toast. The second item starts BroadcastMessage with the text already in
 * its message box. The helper long-presses the bubble again before each action, so every item is
 * picked from a newly opened dialog.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CopyForwardTest {

    @Test
    public void longPressOnABubbleCopiesItOrForwardsItToBroadcast() throws Exception {
        AppHarness.logInAliceWith("Bob");
        PeeeMClient b = AppHarness.connect("Bob");
        AppHarness.writeToAlice(b, "00000b01", "meet at 8");
        ChatView chat = AppHarness.openChat("Bob");
        // The bubble has to be on screen before the helper can find its row and long-press it.
        assertTrue(AppHarness.waitShows(chat, "meet at 8"));

        // Item 0 is the copy action: the clipboard's first item must hold exactly the bubble text.
        actions(chat, "meet at 8").clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("meet at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.pmid_has_copied), ShadowToast.getTextOfLatestToast());

        actions(chat, "meet at 8").clickOnItem(1);
        // The forward action is checked through the intent it started. The activity is then built
        // from that same intent, so its extras fill the message box.
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(BroadcastMessage.class.getName(), forward.getComponent().getClassName());
        BroadcastMessage broadcast = Robolectric.buildActivity(BroadcastMessage.class, forward).setup().get();
        assertEquals("meet at 8", ((EditText) broadcast.findViewById(R.id.chatview_message_text)).getText().toString());
        b.close();
    }

    /** Long-presses the bubble showing the text and returns the actions dialog it opens. */
    private static ShadowAlertDialog actions(ChatView chat, String text) {
        // The long press goes to the row's inner layout, not the text view itself; the row is
        // found by the text in its msg view.
        AppHarness.row(chat.getWindow().getDecorView(), R.id.msg, text).findViewById(R.id.chat_msg_in_layout).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title check makes sure the latest dialog is the actions dialog and not some other
        // one.
        assertEquals(chat.getString(R.string.pm_actions), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog);
    }
}
