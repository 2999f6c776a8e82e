/*
 * Checks image messages both ways. An image picked through ACTION_GET_CONTENT is uploaded, and the
 * contact receives IMG with the upload's md5 and a JPEG thumbnail. An IMG from the contact shows a
 * thumbnail bubble. Tapping it opens PMImageViewer, which saves the full image, shows it and
 * removes it from the server. Through MediaChat.sendsLost, an image missing from the server fails
 * to download, leaves no file, and downloads on a later tap once it is uploaded again.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.PMImageViewer;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMessageTest {

    @Test
    public void pickedImageIsUploadedSentAndIncomingImageOpensInViewer() throws Exception {
        final MediaChat chat = new MediaChat("img-a@mail.example", "img-b@mail.example");
        // The fake content resolver gets a new stream over the same red 400x300 JPEG each time the
        // uri is opened.
        final byte[] picked = MediaChat.jpeg(400, 300, Color.RED);
        Uri uri = Uri.parse("content://gallery.example/images/7");
        shadowOf(chat.view.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            public InputStream get() {
                return new ByteArrayInputStream(picked);
            }
        });

        chat.option(R.id.btnChooseImage);
        Intent pick = shadowOf(chat.view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery's answer is sent to the chat as if the user had picked this uri.
        shadowOf(chat.view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The contact gets IMG: the md5 of the uploaded image, then the JPEG thumbnail.
        Frame img = chat.contactGets("IMG");
        // The 5-digit length covers the 32-char md5 plus the thumbnail. For example, 1032 leaves
        // 1000 thumbnail bytes after the md5.
        int length = img.num(5);
        String md5 = new String(img.bytes(32), Frame.UTF8);
        byte[] thumb = img.bytes(length - 32);
        // The md5 in the frame must name a file that the app uploaded to the server's media store.
        assertNotNull("nothing uploaded under " + md5, chat.media().file("images/" + md5));
        // The first two bytes are the JPEG start-of-image marker, so the thumbnail is a real JPEG.
        assertEquals((byte) 0xFF, thumb[0]);
        assertEquals((byte) 0xD8, thumb[1]);
        // View type 3 is the user's own image bubble, and it must already hold a thumbnail
        // drawable.
        assertNotNull(((ImageView) chat.lastBubble(3).findViewById(R.id.img)).getDrawable());

        // The contact sends an image: a thumbnail bubble; tapping it opens the viewer, which
        // downloads the full image, keeps it where it reads it, shows it and deletes it on the server.
        byte[] full = MediaChat.jpeg(640, 480, Color.BLUE);
        // The thumbnail received from the app is sent back as the contact's thumbnail; only the
        // full image differs.
        String stored = chat.contactSendsImage(full, thumb);
        // View type 2 is an incoming image bubble. Tapping its image starts the viewer.
        chat.lastBubble(2).findViewById(R.id.img).performClick();
        final ImageView shown = (ImageView) ((PMImageViewer) chat.started()).findViewById(R.id.image);
        assertTrue("the viewer shows nothing", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown.getDrawable() instanceof BitmapDrawable;
            }
        }, 20000));
        // A width of 640 shows the full image is displayed, not the thumbnail.
        assertEquals(640, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The file stored under the contact's hex pmid and the md5 must match the full image byte
        // for byte.
        assertArrayEquals(full, MediaChat.read(Util.getImgFile(Frame.hex(chat.contactPmid), stored)));
        chat.assertDeleted("images/" + stored);

        // An image that the server has not at the moment: the failed download leaves no file behind,
        // so the next tap downloads it once it is there.
        final byte[] late = MediaChat.jpeg(320, 240, Color.GREEN);
        // sendsLost deletes the type-2 file on the server after the bubble appears. The tap must
        // then show the viewer's interrupted-download message.
        String missing = chat.sendsLost(new Callable<String>() {
            public String call() throws Exception {
                return chat.contactSendsImage(late, thumb);
            }
        }, 2, "Image download interrupted");
        // No partial file may remain, or the next tap could read it instead of downloading.
        assertFalse(Util.getImgFile(Frame.hex(chat.contactPmid), missing).exists());
        // Uploading the same bytes again gives the same md5, so the existing bubble points at a
        // file that exists again.
        assertEquals(missing, MediaChat.upload("upload-image.php", late));
        chat.lastBubble(2).findViewById(R.id.img).performClick();
        final ImageView again = (ImageView) ((PMImageViewer) chat.started()).findViewById(R.id.image);
        assertTrue("the viewer shows nothing", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.getDrawable() instanceof BitmapDrawable;
            }
        }, 20000));
        // A width of 320 proves that the late image was really downloaded on the second tap.
        assertEquals(320, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());
    }
}
