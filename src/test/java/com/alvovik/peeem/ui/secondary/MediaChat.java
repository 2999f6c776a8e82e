/*
 * Sets up a user and a contact on the test's PeeeMServer and offers the steps the media tests
 * chain together. The user is logged in with the chat open, and the contact is driven by a
 * PeeeMClient. The constructor must run first: it creates both accounts and the contacts between
 * them, logs in, and opens the ChatView that every other method uses. The other methods tap
 * through the "+" panel, read frames the contact receives, make the contact upload and send media,
 * wait for the last bubble of a given view type, and build the activity the chat started. The
 * static helpers make JPEGs and seeded bytes, read and write files, and switch the network; most
 * waits poll through AppHarness.waitFor for 10 to 20 s.
 */
package com.alvovik.peeem.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.Media;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;
import com.alvovik.peeem.tools.PMTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper for the media messages: the user logged in with a friend (played by a PeeeMClient)
 * and their chat open, as the contact list's chat button opens it.
 */
final class MediaChat {
    /**
     * The server, the contact client and both pmids are shared by all steps. Frames address the
     * user as myPmid, and the chat is opened on contactPmid.
     */
    final PeeeMServer server;
    final PeeeMClient contact;
    final long myPmid, contactPmid;
    final ChatView view;

    MediaChat(String me, String other) throws Exception {
        server = AppHarness.server();
        AppHarness.account(me, "pw-" + me, "Me");
        // The contact's client stays connected, so its queue ids go on from its first frame.
        PeeeMClient.gateway("SIG", other, "pw-" + other);
        // The STP frame carries the same name, "Contact", that the chat's intent passes as
        // nickname.
        contact = PeeeMClient.connect(other, "pw-" + other);
        contact.send("STP" + Frame.s(2, "Contact") + "\n");
        // Contacts are added both ways in "Friends", so each account lists the other.
        server.addContact(me, other, "Friends");
        server.addContact(other, me, "Friends");
        myPmid = server.account(me).pmid;
        contactPmid = server.account(other).pmid;
        MainActivity main = AppHarness.logIn(me, "pw-" + me);
        Intent intent = new Intent(main, ChatView.class);
        intent.putExtra("_id", contactPmid);
        intent.putExtra("nickname", "Contact");
        // setup runs create, start and resume, so the chat is in the foreground when the
        // constructor returns.
        view = Robolectric.buildActivity(ChatView.class, intent).setup().get();
    }

    /** The user taps "+" and then one of the options. */
    void option(int id) {
        view.findViewById(R.id.plus).performClick();
        // Idling between the two taps lets the panel opened by "+" appear before the option is
        // looked up in it.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(id).performClick();
    }

    /** The next frame of that code the contact receives, the app running meanwhile; null after 20 s. */
    Frame contactGets(final String code) throws Exception {
        // A one-element array lets the anonymous Callable hand the frame back out.
        final Frame[] got = new Frame[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll asks briefly for the next frame with that code, and waitFor repeats
                // this until 20000 ms have passed.
                got[0] = contact.next(code, 10);
                return got[0] != null;
            }
        }, 20000);
        assertNotNull("the contact got no " + code, got[0]);
        // The first hex field must be the sender, which is the user's pmid.
        assertEquals(myPmid, got[0].hex());
        // The next hex field is read and dropped, so callers continue at the fields after it, as
        // ImageMessageTest does with num(5).
        got[0].hex();
        return got[0];
    }

    /** The contact uploads a file as its app does, then sends VDO or MEO for it; returns the md5. */
    String contactSends(String code, String endpoint, byte[] data) throws Exception {
        String md5 = upload(endpoint, data);
        // The frame addresses the user by hex pmid and ends with the md5 that names the upload;
        // the "001" and "0000abcd" fields go out as they stand.
        contact.send(code + "001" + Frame.hex(myPmid) + "0000abcd" + Frame.s(3, md5));
        return md5;
    }

    /** The contact uploads an image, then sends IMG with its thumbnail; returns the md5. */
    String contactSendsImage(byte[] full, byte[] thumb) throws Exception {
        String md5 = upload("upload-image.php", full);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The length field is pad(32 + thumb.length, 5). For example, a 1000-byte thumbnail gives
        // 1032 in five digits. The thumbnail is raw bytes, so the frame is built in a byte stream,
        // not a String.
        frame.write(("IMG001" + Frame.hex(myPmid) + "0000abce" + Frame.pad(32 + thumb.length, 5) + md5).getBytes(Frame.UTF8));
        frame.write(thumb);
        // The newline ends the frame, as in the STP frame the constructor sends.
        frame.write('\n');
        contact.send(frame.toByteArray());
        return md5;
    }

    /**
     * Fills a bitmap with one colour and compresses it as a JPEG at quality 90. Tests tell images
     * apart by their width.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * Writes the bytes to a temp file and posts its path as the "file" form field to the endpoint.
     * Callers use the returned string as the md5.
     */
    static String upload(String endpoint, byte[] data) throws Exception {
        File f = write(File.createTempFile("upload", ".bin"), data);
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("file", f.getPath()));
        return PMTools.upload("http://upload.chatapp.example/" + endpoint, form);
    }

    /** The bubble of the last message, as the chat's list builds it, once it has that type. */
    View lastBubble(final int type) throws Exception {
        final ListView list = (ListView) view.findViewById(R.id.chatview_message_list);
        assertTrue("no bubble of type " + type, AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter a = list.getAdapter();
                // Only the last row's type is checked. An empty list counts as not ready, so the
                // index is never -1.
                return a.getCount() > 0 && a.getItemViewType(a.getCount() - 1) == type;
            }
        }, 20000));
        // A null convertView makes the adapter build a new row view for the last position.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The contact sends a file that the server then loses: a tap on its bubble shows the viewer's failure; returns the md5. */
    String sendsLost(Callable<String> send, int type, final String failure) throws Exception {
        final ListView list = (ListView) view.findViewById(R.id.chatview_message_list);
        // The row count is taken before sending, so the wait below is satisfied only by a new row.
        final int rows = list.getAdapter().getCount();
        String md5 = send.call();
        assertTrue("no new bubble", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > rows;
            }
        }, 20000));
        // Deleting after the bubble exists means the tap's download finds nothing. The stream is
        // closed at once, because only the request matters.
        new URL("http://upload.chatapp.example/delete-media.php?type=" + type + "&md5=" + md5).openStream().close();
        lastBubble(type).findViewById(R.id.img).performClick();
        // The failure dialog comes from the viewer, so it has to be built from the intent the tap
        // started.
        started();
        assertTrue("no failure shown", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && failure.equals(shadowOf(d).getMessage().toString());
            }
        }, 20000));
        return md5;
    }

    /** The activity the chat started last, created as the system would. */
    Activity started() throws Exception {
        // Each call takes the next launched intent, and the assertion fails if the chat launched
        // nothing.
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertNotNull(intent);
        // The activity is built from the same intent, so it gets the extras the chat put in.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    Media media() {
        // The server's Media part holds the uploaded files under keys such as "images/" + md5.
        return server.part(Media.class);
    }

    /**
     * Polls for up to 10000 ms, because the removal comes after the download and display that the
     * caller waited for.
     */
    void assertDeleted(final String key) throws Exception {
        assertTrue(key + " is still on the server", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return media().file(key) == null;
            }
        }, 10000));
    }

    /** The user picks a video file from the gallery ("+", send video). */
    void pickVideo(File video) {
        option(R.id.btnSendVideo);
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        // Video is picked with ACTION_PICK, while ImageMessageTest's image uses
        // ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the "compress this video?" question with that button. */
    static void answer(int button) {
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first makes a different dialog fail the test instead of getting its
        // button pressed.
        assertEquals(PeeeM.getAppContext().getString(R.string.pm_comperss_video), shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user opens the voice note panel ("+", vocal note), records, and stops; the recorder's
     * shadow writes nothing, so what the microphone gave (if any) is written to its file here.
     */
    File record(byte[] sound) throws Exception {
        option(R.id.btnSendVocal);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.btnStartProcess).performClick();
        // The file goes in between the start and stop taps, so it already exists when the stop is
        // handled.
        File note = new File(PMTools.rootPath, "tempRecoring.pmv");
        // A null sound leaves the file as it is; FailedUploadTest relies on this.
        if (sound != null) {
            write(note, sound);
        }
        view.findViewById(R.id.btnStartProcess).performClick();
        return note;
    }

    /** Taps the panel's play button for that file; true once the player ran to its end. */
    boolean play(File note) {
        // Registers a 1000 ms duration for this file's path, so the shadow player can prepare it
        // and run it to the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageView button = (ImageView) view.findViewById(R.id.btnStartProcess);
        button.performClick();
        // The stop_rec icon right after the tap means playback started. Idling 2 s, past the 1000
        // ms duration, must bring back play_rec.
        boolean started = shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.stop_rec;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return started && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.play_rec;
    }

    /**
     * Keeps the last active NetworkInfo, so network(true) can restore it after network(false) set
     * the active info to null.
     */
    private static android.net.NetworkInfo network;

    /** The phone loses or gets back its network; the system's broadcast of it is sticky. */
    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) PeeeM.getAppContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // It is only stored while a network is active. Repeated network(false) calls therefore
        // keep the saved info and do not overwrite it with null.
        if (cm.getActiveNetworkInfo() != null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both states carry the saved info, and EXTRA_NO_CONNECTIVITY tells receivers whether it
        // is up or down.
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network);
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        // Being sticky, the broadcast also reaches receivers registered later. Idling delivers it
        // to the receivers already registered.
        PeeeM.getAppContext().sendStickyBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * The fixed seed gives the same bytes on every run; for example, bytes(3000, 6) always gives
     * the same 3000 bytes.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }
}
