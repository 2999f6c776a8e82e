package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PMImageViewer;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Media;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Image, video and voice-note messages, from the chat screen (issue 16). */
@RunWith(RobolectricTestRunner.class)
public class MediaMessagesTest {
    private PeeeMServer server;
    private PeeeMClient contact;
    private long contactPmid;

    /** me and the contact are friends; the user logs in and opens the chat as the contact list does. */
    private ChatView openChat(String me, String other) throws Exception {
        server = AppHarness.server();
        AppHarness.account(me, "pw-" + me, "Me");
        // The contact's client stays connected, so its queue ids go on from its first frame.
        PeeeMClient.gateway("SIG", other, "pw-" + other);
        contact = PeeeMClient.connect(other, "pw-" + other);
        contact.send("STP" + Frame.s(2, "Contact") + "\n");
        server.addContact(me, other, "Friends");
        server.addContact(other, me, "Friends");
        contactPmid = server.account(other).pmid;
        MainActivity main = AppHarness.logIn(me, "pw-" + me);
        Intent intent = new Intent(main, ChatView.class);
        intent.putExtra("_id", contactPmid);
        intent.putExtra("nickname", "Contact");
        return Robolectric.buildActivity(ChatView.class, intent).setup().get();
    }

    /** The user taps "+" and then one of the options. */
    private static void option(ChatView chat, int id) throws Exception {
        chat.findViewById(R.id.plus).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 100);
        chat.findViewById(id).performClick();
    }

    /** The bubble of the last message, as the chat's list builds it. */
    private static View lastBubble(final ChatView chat, final int type) throws Exception {
        final ListView list = (ListView) chat.findViewById(R.id.chatview_message_list);
        assertTrue("no bubble of type " + type, AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter a = list.getAdapter();
                return a.getCount() > 0 && a.getItemViewType(a.getCount() - 1) == type;
            }
        }, 20000));
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static byte[] httpGet(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static Activity start(Intent intent) {
        assertNotNull(intent);
        try {
            return (Activity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pickedImageIsUploadedSentAndIncomingImageOpensInViewer() throws Exception {
        final ChatView chat = openChat("img-a@mail.example", "img-b@mail.example");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] jpegBytes = jpeg.toByteArray();
        Uri uri = Uri.parse("content://gallery.example/images/7");
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            public InputStream get() {
                return new ByteArrayInputStream(jpegBytes);
            }
        });

        option(chat, R.id.btnChooseImage);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The contact gets the image: the md5 of the upload and the thumbnail.
        Frame img = null;
        for (long end = System.currentTimeMillis() + 20000; img == null && System.currentTimeMillis() < end; ) {
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            }, 200);
            img = contact.next("IMG", 10);
        }
        assertNotNull("the contact got no IMG", img);
        assertEquals(server.account("img-a@mail.example").pmid, img.hex());
        img.hex();
        int length = img.num(5);
        String md5 = new String(img.bytes(32), Frame.UTF8);
        byte[] thumb = img.bytes(length - 32);
        assertNotNull("nothing uploaded under " + md5, server.part(Media.class).file("images/" + md5));
        assertEquals((byte) 0xFF, thumb[0]);
        assertEquals((byte) 0xD8, thumb[1]);
        View out = lastBubble(chat, 3);
        assertNotNull(((ImageView) out.findViewById(R.id.img)).getDrawable());

        // The contact sends one back: a thumbnail bubble, then the viewer downloads the full image.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream photoJpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 80, photoJpeg);
        final byte[] full = photoJpeg.toByteArray();
        String stored = upload("upload-image.php", full);
        assertEquals(Media.md5(full), stored);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(("IMG001" + Frame.hex(server.account("img-a@mail.example").pmid) + "0000abcd"
                + Frame.pad(32 + thumb.length, 5) + stored).getBytes(Frame.UTF8));
        frame.write(thumb);
        frame.write('\n');
        contact.send(frame.toByteArray());
        View in = lastBubble(chat, 2);
        in.findViewById(R.id.img).performClick();
        final PMImageViewer viewer = (PMImageViewer) start(shadowOf(chat).getNextStartedActivity());
        final File saved = Util.getImgFile(Frame.hex(contactPmid), stored);
        assertTrue("the viewer shows nothing", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) viewer.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable;
            }
        }, 20000));
        assertArrayEquals(full, java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue("not deleted on the server", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.part(Media.class).file("images/" + Media.md5(full)) == null;
            }
        }, 10000));
    }

    /** Posts a file to an upload endpoint as the app's PMTools.upload does; returns the answer. */
    private static String upload(String endpoint, byte[] data) throws Exception {
        File f = File.createTempFile("upload", ".bin");
        java.nio.file.Files.write(f.toPath(), data);
        java.util.List<org.apache.http.NameValuePair> form = new java.util.ArrayList<org.apache.http.NameValuePair>();
        form.add(new org.apache.http.message.BasicNameValuePair("file", f.getPath()));
        return com.alvovik.peeem.tools.PMTools.upload("http://upload.chatapp.example/" + endpoint, form);
    }
}
