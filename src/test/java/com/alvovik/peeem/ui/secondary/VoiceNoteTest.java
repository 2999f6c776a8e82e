/*
 * Sends voice notes both ways. A note recorded from given bytes plays back, is sent as MEO and
 * lands unchanged on the media server. A note from the contact is downloaded on tap to the path
 * that Util.getMeoFile gives, and then plays.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    @Test
    public void recordedVoiceNoteIsSentAndIncomingNoteDownloadsAndPlays() throws Exception {
        MediaChat chat = new MediaChat("meo-a@mail.example", "meo-b@mail.example");
        byte[] sound = MediaChat.bytes(6000, 4);
        File note = chat.record(sound);
        assertTrue("the note does not play back", chat.play(note));
        // Stopping it midway shows the play icon again.
        ImageView button = (ImageView) chat.view.findViewById(R.id.btnStartProcess);
        button.performClick();
        // The first click starts playback and the second stops it midway.
        button.performClick();
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.play_rec, shadowOf(button.getDrawable()).getCreatedFromResId());
        chat.view.findViewById(R.id.btnSend).performClick();
        String md5 = chat.contactGets("MEO").str(3);
        assertArrayEquals(sound, chat.media().file("memos/" + md5));
        chat.lastBubble(7);

        // The contact sends a note: a voice bubble; tapping it downloads the memo, then plays it.
        final byte[] theirs = MediaChat.bytes(5000, 5);
        String stored = chat.contactSends("MEO", "upload-memo.php", theirs);
        chat.lastBubble(6).findViewById(R.id.img).performClick();
        final File saved = Util.getMeoFile(Frame.hex(chat.contactPmid), stored);
        // Waiting for the full 5000 bytes first keeps the byte comparison from reading a file that
        // is still being written.
        assertTrue("not downloaded", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.length() == theirs.length;
            }
        }, 20000));
        assertArrayEquals(theirs, MediaChat.read(saved));
        chat.assertDeleted("memos/" + stored);
        // The downloaded note is then played back like the recorded one.
        assertTrue("the received note does not play", chat.play(saved));
    }
}
