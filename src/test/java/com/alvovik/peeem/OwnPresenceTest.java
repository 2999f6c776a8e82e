/*
 * Drives the presence controls of a Robolectric-built MainActivity logged in as one account, while
 * a mutual contact listens through a raw PeeeMClient connection. Each step acts on the UI, then
 * checks two frames: the one the app sent to PeeeMServer and the one the server relayed to the
 * listening client, read in order with AppHarness.next. The nested Gallery provider serves a
 * single file from its static image field, so the test writes that file before delivering the
 * picker result. Registered under a second authority, the same class answers call with a file Uri
 * built from its argument.
 */
package com.alvovik.peeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;
import com.alvovik.peeem.server.PeeeMServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Own presence, status text and picture from the left menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OwnPresenceTest {

    /** A gallery that serves one image file, as a picker's content Uri does. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every registered Gallery instance and must be set before any openFile, because
         * openFile opens whatever file it points to.
         */
        static File image;

        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The Uri is ignored, so every content Uri under a registered authority returns this
            // same file, read-only; only the authority of the picked Uri matters.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        /** As the media scanner, which a camera intent's output file goes through. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Method name and extras are ignored: the arg is taken as a file path and handed back
            // as a file Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void busyStatusTextAndPictureReachContacts() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("pres-bob@mail.example", "bob-pw", "Bob");
        AppHarness.account("pres-amy@mail.example", "amy-pw", "Amy");
        // Both directions are added so each account holds the other as a contact, in the default
        // group.
        server.addContact("pres-amy@mail.example", "pres-bob@mail.example", "default");
        server.addContact("pres-bob@mail.example", "pres-amy@mail.example", "default");
        // Bob connects before Amy logs in, so his connection is already open when her presence
        // frames are relayed to it.
        PeeeMClient bob = PeeeMClient.connect("pres-bob@mail.example", "bob-pw");
        // Amy's pmid in hex, which the relayed STT, STM and RUI frames carry right after their
        // code.
        final String amy = Frame.hex(server.account("pres-amy@mail.example").pmid);
        final MainActivity main = AppHarness.logIn("pres-amy@mail.example", "amy-pw");

        // Busy: highlighted here, sent, and pushed to Bob.
        main.findViewById(R.id.btn_busy_state).performClick();
        // The busy button must take the selected busy drawable and the online button must lose its
        // background, so only one state shows as chosen.
        assertEquals(R.drawable.status_bg_busy_selected,
                shadowOf(main.findViewById(R.id.btn_busy_state).getBackground()).getCreatedFromResId());
        assertEquals(null, main.findViewById(R.id.btn_online_state).getBackground());
        // Waits up to 10000 ms for an STT from Amy whose body starts with 1; the copy relayed to
        // Bob puts her pmid before that 1.
        assertNotNull(AppHarness.sent("pres-amy@mail.example", "STT", "1", 10000));
        assertEquals("STT" + amy + "1", AppHarness.next(bob, "STT").toString());

        // Status text on Done.
        EditText status = (EditText) main.findViewById(R.id.statsuMessage);
        status.setText("At the beach");
        // Sends the Done action as the keyboard would; this is what triggers the STM.
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("STM" + amy + Frame.s(3, "At the beach"), AppHarness.next(bob, "STM").toString());
        // Read only after Bob got the relayed STM, so by then the server has stored the text in
        // the account's ss field.
        assertEquals("At the beach", server.account("pres-amy@mail.example").ss);

        // Picture from the gallery: a 300x200 image becomes a 200x200 PNG, shown in the left menu.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Gallery.image = File.createTempFile("gallery", ".png");
        FileOutputStream out = new FileOutputStream(Gallery.image);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The authority test.gallery matches the content Uri handed back as the pick result below.
        Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
        main.findViewById(R.id.icon).performClick();
        // Item 1 of the icon's choice dialog is the gallery; item 0, used in the camera step, is
        // the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the GET_CONTENT request with the picked Uri, as a picker app would.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/red.png")));
        assertEquals("RUI" + amy, AppHarness.next(bob, "RUI").toString());
        // The icon is fetched from the server's HTTP side under /icons/<pmid>.jpg, only after Bob
        // has received RUI.
        InputStream in = new URL("http://" + PeeeMServer.HTTP + "/icons/" + amy + ".jpg").openStream();
        Bitmap sent = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(200, sent.getWidth());
        assertEquals(200, sent.getHeight());
        final ImageView icon = (ImageView) main.findViewById(R.id.icon);
        // The left-menu icon is not set synchronously, so this polls up to 5000 ms for its
        // drawable to become a BitmapDrawable.
        assertTrue(AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return icon.getDrawable() instanceof BitmapDrawable;
            }
        }, 5000));

        // Picture from the camera, the main screen made anew while the camera was open: it is sent.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        main.findViewById(R.id.icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The camera intent carries its output file in EXTRA_OUTPUT; the test writes a JPEG there
        // itself, as the camera would before returning.
        out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Bundle state = new Bundle();
        // The old screen's saved state is passed to setup on a fresh MainActivity, so the output
        // path must survive save and restore for the result to be handled.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        // A null result Intent, as a camera gives when it wrote to EXTRA_OUTPUT; the new screen
        // has only its restored state to find the file.
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("RUI" + amy, AppHarness.next(bob, "RUI").toString());
        bob.close();
    }
}
