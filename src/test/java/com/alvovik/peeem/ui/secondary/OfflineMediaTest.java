/*
 * Checks that media sent to a user who is offline arrives when the phone reconnects. The network
 * is dropped until the server no longer sees the user online. The contact then sends an image and
 * a voice note. After the network comes back, the chat must hold exactly two rows: the image
 * first, and the voice note as the last bubble, of view type 6.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvovik.peeem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMediaTest {

    // S5: a voice note that waited on the server comes as MET when the phone is back online; an
    // image that waited comes as IMT.
    @Test
    public void voiceNoteAndImageSentWhileOfflineArriveOnReconnect() throws Exception {
        String me = "met-a@mail.example";
        MediaChat chat = new MediaChat(me, "met-b@mail.example");
        // The app may still try once with a connect request it queued while connected: drop that too.
        for (int tries = 0; tries < 5 && chat.server.online(me); tries++) {
            MediaChat.network(false);
            Thread.sleep(2000);
        }
        assertFalse(chat.server.online(me));
        // Both messages go out while the user is offline, so the server keeps them until the phone
        // comes back.
        chat.contactSendsImage(MediaChat.jpeg(64, 48, Color.GREEN), MediaChat.jpeg(32, 24, Color.GREEN));
        chat.contactSends("MEO", "upload-memo.php", MediaChat.bytes(3000, 6));
        // Waits until the server has handled the contact's MEO, so that it is already waiting when
        // the network returns.
        assertNotNull(chat.server.waitFrame("met-b@mail.example", "MEO", "", 5000));
        MediaChat.network(true);
        // The last row must become view type 6, the voice note that waited, and have an img view.
        assertNotNull(chat.lastBubble(6).findViewById(R.id.img));
        ListAdapter messages = ((ListView) chat.view.findViewById(R.id.chatview_message_list)).getAdapter();
        // Exactly two rows: each waiting message is shown once, and the image is in row 0 with
        // type 2.
        assertEquals(2, messages.getCount());
        assertEquals(2, messages.getItemViewType(0));
    }
}
