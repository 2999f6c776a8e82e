/*
 * Sends and receives video messages through one MediaChat. A picked video goes up either as it is
 * or through compression, and each case ends in a VDO frame to the contact carrying the md5 under
 * which the media server holds the upload. An incoming video is downloaded on tap and played by
 * PMVideoViewer from the path that Util.getVdoFile gives. A failed download leaves no file, so a
 * later tap retries it. The last steps cover a source that cannot be read and a video too large
 * for VDO.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.VideoView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PMVideoViewer;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.util.Util;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoMessageTest {

    // The videos are random bytes: nothing on these paths decodes them, and the MediaComposer
    // replacement copies its source to the target.
    @Test
    public void pickedVideoIsSentAsIsOrCompressedAndIncomingVideoPlays() throws Exception {
        final MediaChat chat = new MediaChat("vdo-a@mail.example", "vdo-b@mail.example");
        File clip = MediaChat.write(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"),
                MediaChat.bytes(30000, 1));

        // "Compress?" No: the original goes up and the contact gets VDO with its md5.
        chat.pickVideo(clip);
        MediaChat.answer(DialogInterface.BUTTON_NEGATIVE);
        // Field 3 of VDO is the md5 that names the upload; the bytes stored under it match the
        // picked file.
        String md5 = chat.contactGets("VDO").str(3);
        assertArrayEquals(MediaChat.read(clip), chat.media().file("videos/" + md5));
        assertEquals("clip.mp4", chat.media().uploadedName("videos/" + md5));
        chat.lastBubble(5);

        // Yes, then a quality: the MediaComposer replacement writes clip_transcoded.mp4, which goes up (S15).
        chat.pickVideo(clip);
        MediaChat.answer(DialogInterface.BUTTON_POSITIVE);
        // Item 1, the second entry in the quality list, starts the compression.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        md5 = chat.contactGets("VDO").str(3);
        // The uploaded name shows that the transcoded file went up, not the picked one.
        assertEquals("clip_transcoded.mp4", chat.media().uploadedName("videos/" + md5));
        assertEquals(PeeeM.getAppContext().getString(R.string.pm_transcoding_done), ShadowToast.getTextOfLatestToast());

        // The contact sends a video: a video bubble; tapping it downloads and plays the saved file.
        byte[] theirs = MediaChat.bytes(20000, 2);
        String stored = chat.contactSends("VDO", "upload-video.php", theirs);
        // Tapping the bubble's image opens the viewer, and started() gives the activity it opened.
        chat.lastBubble(4).findViewById(R.id.img).performClick();
        final VideoView video = (VideoView) ((PMVideoViewer) chat.started()).findViewById(R.id.videoViewer);
        // Waits up to 20 s for the viewer to be given a path; the checks below then show that the
        // path is the saved download.
        assertTrue("the viewer plays nothing", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(video).getVideoPath() != null;
            }
        }, 20000));
        File saved = Util.getVdoFile(Frame.hex(chat.contactPmid), stored);
        assertEquals(saved.getPath(), shadowOf(video).getVideoPath());
        assertArrayEquals(theirs, MediaChat.read(saved));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The test expects the server's copy to be deleted once the app has downloaded the video.
        chat.assertDeleted("videos/" + stored);

        // A video the server has not at the moment: the failed download leaves no file behind, so the
        // next tap downloads it once it is there.
        final byte[] late = MediaChat.bytes(10000, 4);
        String missing = chat.sendsLost(new Callable<String>() {
            public String call() throws Exception {
                return chat.contactSends("VDO", "upload-video.php", late);
            }
        }, 4, "Video download interrupted");
        File lateFile = Util.getVdoFile(Frame.hex(chat.contactPmid), missing);
        // The failed download left no file, which is what lets the next tap download again.
        assertFalse(lateFile.exists());
        // Uploading the same bytes gives the same stored name that the bubble refers to, so the
        // retry finds the file.
        assertEquals(missing, MediaChat.upload("upload-video.php", late));
        chat.lastBubble(4).findViewById(R.id.img).performClick();
        final VideoView again = (VideoView) ((PMVideoViewer) chat.started()).findViewById(R.id.videoViewer);
        assertTrue("the viewer plays nothing", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(again).getVideoPath() != null;
            }
        }, 20000));
        assertArrayEquals(late, MediaChat.read(lateFile));

        // Compressing a video that cannot be read fails at once: the progress dialog closes.
        chat.pickVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/gone.mp4"));
        MediaChat.answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse("the transcoding dialog stays open", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(PeeeM.getAppContext().getString(R.string.pm_transcoding_failed), ShadowToast.getTextOfLatestToast());

        // Over 7800 KB the video goes to the file transfer, which first asks for the rendezvous (P2P).
        File big = MediaChat.write(new File(Environment.getExternalStorageDirectory(), "DCIM/long.mp4"),
                MediaChat.bytes(7900 * 1024, 3));
        // The file is 7900 * 1024 = 8,089,600 bytes, which is over the 7800 KB limit of 7,987,200
        // bytes, so sending it as it is takes the file-transfer path.
        chat.pickVideo(big);
        MediaChat.answer(DialogInterface.BUTTON_NEGATIVE);
        final Frame[] p2p = new Frame[1];
        assertTrue("no P2P", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll waits 10 ms on the server for a P2P frame from vdo-a, and waitFor
                // repeats the poll for up to 20 s.
                p2p[0] = chat.server.waitFrame("vdo-a@mail.example", "P2P", "", 10);
                return p2p[0] != null;
            }
        }, 20000));
        // No VDO reaches the contact within half a second, so the large video did not go the usual
        // way.
        assertNull(chat.contact.next("VDO", 500));
    }
}
